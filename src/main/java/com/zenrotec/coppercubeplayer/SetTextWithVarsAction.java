/*
 * Fills a text template with variable values and shows the result on a 2D overlay node, chosen as
 * the calling node or by id.
 */
package com.zenrotec.coppercubeplayer;

public final class SetTextWithVarsAction extends Behavior
{
	/**
	 * Text template
	 */
	public String template;

	/**
	 * Index of the target overlay node
	 */
	public int targetIndex;

	/**
	 * Overlay; use self
	 */
	public boolean useSelf;


	@Override
	public final Behavior copyFor(final int oldIndex, final int newIndex)
	{
		final SetTextWithVarsAction result = new SetTextWithVarsAction();
		result.template = template;
		result.targetIndex = targetIndex;
		result.useSelf = useSelf;

		if (result.targetIndex == oldIndex)
			result.targetIndex = newIndex;

		return result;
	}

	@Override
	public final void apply(final SceneNode node, final SceneManager sceneManager)
	{
		if (node == null || sceneManager == null)
			return;

		SceneNode targetNode = null;

		if (useSelf) targetNode = node;
		else if (targetIndex != -1) targetNode = sceneManager.findNodeById(targetIndex);

		if (targetNode == null)
			return;

		final Overlay2D overlay = (Overlay2D)targetNode;

		if (overlay == null)
			return;

		// replace $name$ placeholders in the template with variable values
		String result;
		if (template.indexOf('$') != -1)
		{
			result = template;
			boolean variablesLeft = true;
			int startIndex = 0;

			while (variablesLeft)
			{
				final int varStart = result.indexOf('$', startIndex);
				if (varStart == -1)
				{
					// no variables left
					variablesLeft = false;
					break;
				}
				else startIndex = varStart + 1;

				final int varEnd = result.indexOf('$', varStart + 1);
				if (varEnd == -1) // no matching end, can't parse this
				{
					variablesLeft = false;
					break;
				}

				final String varName = result.substring(varStart+1, varEnd);
				
				final DynamicValue dv = DynamicValue.getValue(varName, false, sceneManager);
				// An unknown name is left as written, and its closing $ then serves as the opening
				// of the next placeholder; a lone $ with no partner ends parsing and stays in the
				// text.
				if (dv != null)
				{
					final String prefix = result.substring(0, varStart) + dv.toText();
					// The search resumes after the inserted text, so a value containing $ is never
					// expanded again; for example, "Score: $score$ pts" with score 12 gives
					// "Score: 12 pts", and the next search starts at index 9.
					startIndex = prefix.length();
					result = prefix + result.substring(varEnd + 1, result.length());
				}
			}
		}
		else result = template;

		overlay.setText(result);
	}
}
