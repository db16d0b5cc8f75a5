package com.zenrotec.coppercubeplayer;

public final class SetVariableAction extends Behavior
{
	/**
	 * Name of the value to set
	 */
	public String variableName;

	/*
	 * Type of modification to make (set, add, subtract...)
	 */
	public int operation;

	/*
	 * Where the source value comes from: constant/ another variable
	 */
	public int sourceMode;

	/*
	 * Value used by the operation
	 */
	public String value;

	@Override
	public final Behavior copyFor(final int oldIndex, final int newIndex)
	{
		final SetVariableAction result = new SetVariableAction();
		result.variableName = variableName;
		result.operation = operation;
		result.sourceMode = sourceMode;
		result.value = value;

		return result;
	}

	@Override
	public final void apply(final SceneNode node, final SceneManager sceneManager)
	{
		// Without a variable name nothing is changed.
		if (node == null || sceneManager == null || variableName == null)
			return;

		final DynamicValue target = DynamicValue.getValue(variableName, true, sceneManager);

		if (target == null)
			return;

		DynamicValue secondOperand = null;

		if (sourceMode == 1) // use source variable
		{
			secondOperand = DynamicValue.getValue(value, false, sceneManager);

			// explicitly DO return if the variable could not be resolved
			if (secondOperand == null)
				return;
		}

		if (secondOperand == null)
		{
			// user explicitly assigned a value
			secondOperand = new DynamicValue();
			secondOperand.setString(value);
		}

		switch (operation)
		{
		case 0: // set
			target.copyFrom(secondOperand);
			break;

		case 1: // add
			target.setFloat(target.toFloat() + secondOperand.toFloat());
			break;

		case 2: // subtract
			target.setFloat(target.toFloat() - secondOperand.toFloat());
			break;

		case 3: // divide
			final float operand3 = secondOperand.toFloat();
			// Division by zero stores 0 instead of infinity or NaN.
			target.setFloat(operand3 != 0.0f ? target.toFloat() / operand3 : 0.0f);
			break;

		case 4: // divide, stored as integer
			final float operand4 = secondOperand.toFloat();
			// The target is truncated before dividing, and the quotient is truncated again. For
			// example, 7.9 / 2 gives 7 / 2 = 3.5, which is stored as 3.
			target.setInt((int)(operand4 != 0.0f ? (int)target.toFloat() / operand4 : 0.0f));
			break;

		case 5: // multiply
			final float operand5 = target.toFloat();
			target.setFloat(secondOperand.toFloat() * operand5);
			break;

		case 6: // multiply, stored as integer
			// Only the target is truncated before multiplying. For example, 2.9 * 1.5 gives 2 *
			// 1.5 = 3.0, which is stored as 3.
			final float operand6 = (int)target.toFloat();
			target.setInt((int)(secondOperand.toFloat() * operand6));
			break;

		default:
			break;
		}

		// The target is written back after every operation, including unknown ones, which leave it
		// unchanged.
		DynamicValue.applyValue(target, sceneManager);
	}
}
