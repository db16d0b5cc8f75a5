/*
 * Creates an instance of a named script class in the JavaScript engine, assigns its parameters and
 * calls its execute method with the scene node. The global _ccbScriptTmp carries the instance
 * across three separate executeCode calls, which must run in this order.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class ScriptAction2 extends Behavior
{
	public ArrayList parameters = new ArrayList();	
	public String scriptName;
	
	public ScriptAction2() 
	{
		
	}
	
	@Override
	public final Behavior copyFor(int oldNodeId, int newNodeId)
	{
		final ScriptAction2 cloned = new ScriptAction2();		
		cloned.scriptName = this.scriptName;
		
		for (int i = 0; i < this.parameters.size(); i++) 
		{
			ScriptAction sa = (ScriptAction) this.parameters.get(i);
			// Null parameter slots are kept so that later parameters stay at the same index.
			if (sa != null)
				cloned.parameters.add(sa.cloneAdjusted(oldNodeId, newNodeId));
			else
				cloned.parameters.add(null);
		}
		
		return cloned;
	}
	
	@Override
	public final void apply(SceneNode node, SceneManager sceneManager)
	{
		//check script params
		if (this.scriptName == null || scriptName.length() == 0)
			return;
			
		if (node == null)
			return;
			
		ScriptingInterface si = ScriptingInterface.getScriptingInterface();		

		// create new instance of the script
		String script = "_ccbScriptTmp = new " + scriptName;
		// For scriptName Foo this runs "_ccbScriptTmp = new Foo();" under the label Foo_init.
		si.executeCode(script + "();", scriptName + "_init");	
		
		// set script parameters
		script = "try { ";
		
		// add parameters
		script += ScriptAction.toScript("_ccbScriptTmp.", this.parameters);
		
		si.executeCode(script + "} catch(e) { }", scriptName + "_init2");
		
		// execute the script on the given SceneNode
		
		script = "try { _ccbScriptTmp.execute(ccbGetSceneNodeFromId(" + node.nodeId;
		// For node id 42 the call becomes _ccbScriptTmp.execute(ccbGetSceneNodeFromId(42)).
		script += ")); } catch(e) { }"; // get around possible exceptions on the top-level			
		si.executeCode(script, scriptName);
		
		
	}
}
