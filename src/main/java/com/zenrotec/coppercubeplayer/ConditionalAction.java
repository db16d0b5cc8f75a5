/*
 * Compares a named variable with either a literal or a second variable, then runs one of two
 * action lists on the node depending on the result. Copies rebuild both lists through remapIds.
 */
package com.zenrotec.coppercubeplayer;

public final class ConditionalAction extends Behavior
{	
	public String variableName;
	public int compareOperator;
	public int compareToVariable; // 1: compareValue is a variable name
	public String compareValue;
	
	public ActionList trueActions;
	public ActionList falseActions;

	@Override
	public final Behavior copyFor(int oldNodeId, int newNodeId)
	{
		final ConditionalAction cloned = new ConditionalAction();		
		
		cloned.variableName = this.variableName;
		cloned.compareOperator = this.compareOperator;
		cloned.compareToVariable = this.compareToVariable;
		cloned.compareValue = this.compareValue;
		
		if (this.trueActions != null)
			cloned.trueActions = this.trueActions.remapIds(oldNodeId, newNodeId);
		else
			cloned.trueActions = null;

		if (this.falseActions != null)
			cloned.falseActions = this.falseActions.remapIds(oldNodeId, newNodeId);
		else
			cloned.falseActions = null;		
		
		return cloned;
	}
	
	@Override
	public final void apply(SceneNode node, SceneManager sceneManager)
	{
		//check function params
		if (node == null || sceneManager == null)
			return;
					
		//check if variable name is set
		if (variableName == null)
		{
			return;
		}
					
		DynamicValue value1 = DynamicValue.getValue(this.variableName, true, sceneManager);
		
		if (value1 == null) {
			return;
		}
		
		DynamicValue value2 = null;
		
		// If the second variable cannot be found, the whole action stops and neither branch runs.
		if (this.compareToVariable == 1) {
			value2 = DynamicValue.getValue(this.compareValue, false, sceneManager);
			if (value2 == null) {
				return;
			}
		}
		
		boolean conditionResult = false;
		
		// When compareToVariable is not 1, compareValue is wrapped as a string value.
		if (value2 == null) {
			value2 = new DynamicValue();
			value2.setString(compareValue);
		}
		
		switch (this.compareOperator) {
			case 0: // equal
			case 1: // not equal
				// Text equality is used only when both values are strings; otherwise both go
				// through toFloat and MathUtils.isEqual, and operator 1 just inverts that result.
				if (value1.isString() && value2.isString()) {
					conditionResult = value1.toText().equals(value2.toText());
				}
				else
				{
					conditionResult = MathUtils.isEqual(value1.toFloat(), value2.toFloat());
				}
				
				if (compareOperator == 1)
					conditionResult = !conditionResult;
			break;
			
			case 2: // greater
				// Operators 2 and 3 always compare as floats.
				conditionResult = value1.toFloat() > value2.toFloat();
			break;
			
			case 3: // less
				conditionResult = value1.toFloat() < value2.toFloat();
			break;
		}
		
		// An operator outside 0 to 3 leaves conditionResult false, so falseActions run.
		if (conditionResult == true)
		{
			if (this.trueActions != null)
				this.trueActions.execute(node);
		}
		else
		{
			if (this.falseActions != null)
				this.falseActions.execute(node);
		}
		
	}	
}
