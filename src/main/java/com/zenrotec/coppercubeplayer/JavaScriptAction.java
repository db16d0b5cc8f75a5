/*
 * Runs a stored JavaScript source string through the shared ScriptingInterface, exposing the node
 * the action fires on while the code runs.
 */
package com.zenrotec.coppercubeplayer;

/** Calls a JavaScript function. */
public final class JavaScriptAction extends Behavior
{
	public String code;

	public JavaScriptAction() 
	{
		
	}
	
	@Override
	public final Behavior copyFor(int oldNodeId, int newNodeId)
	{
		final JavaScriptAction cloned = new JavaScriptAction();		
		cloned.code = this.code;		
		return cloned;
	}
	
	/** Here, the scripting interface is required to execute javascript functions. 
	@see com.zenrotec.coppercubeplayer.Behavior#apply(com.zenrotec.coppercubeplayer.SceneNode, com.zenrotec.coppercubeplayer.SceneManager)
	 */ 
	@Override
	public final void apply(SceneNode currentNode, SceneManager sceneManager)
	{
		if (this.code != null && this.code != "")
		{
			try
			{
				ScriptingInterface si = ScriptingInterface.getScriptingInterface();
				// The node is published before executeCode and cleared right after the call
				// returns.
				si.currentNode = currentNode;
				si.executeCode(this.code, "jscript_Action");
				si.currentNode = null;
			}
			catch (Exception e)
			{
				// Script errors are printed and swallowed, so the surrounding action list keeps
				// going.
				System.out.println("Error calling javascript " + e);
			}
		}
	}
}
