package com.zenrotec.coppercubeplayer;

import org.mozilla.javascript.ScriptRuntime;

import java.util.ArrayList;

/** A named, typed value that can be written out as a
 * script variable assignment.
 */
public final class ScriptAction
{

	/**
	 * Builds one "name = value; " per action after prefix, skipping nulls. For example, type 1
	 * with name "x" and 2.5 gives "x = 2.5; ". Types 2 and 7 write their text as a script string
	 * (quotes, backslashes and line breaks escaped), and type 9 registers the handler again on
	 * each call.
	 */
	public static String toScript(String prefix, ArrayList properties)
	{
		int i = 0;
		String str = "";
		while (i < properties.size())
		{
			ScriptAction action = (ScriptAction) properties.get(i);
			if (action != null)
			{
				str += prefix;
				str += action.name;
				str += " = ";
				switch (action.type)
				{
					case 1:
						str += action.numberValue;
						str += "; ";
						break;
					case 2:
						str += "\"";
						str += ScriptRuntime.escapeString(action.stringValue);
						str += "\"; ";
						break;
					case 3:
						str += (action.intValue != 0) ? "true" : "false";
						str += "; ";
						break;
					case 6:
						str += "new vector3d(";
						str += action.vectorValue.x;
						str += ", ";
						str += action.vectorValue.y;
						str += ", ";
						str += action.vectorValue.z;
						str += "); ";
						break;
					case 7:
						str += "\"";
						str += (action.texture != null) ?
								ScriptRuntime.escapeString(action.texture.name) : "";
						str += "\"; ";
						break;
					case 8:
						str += "ccbGetSceneNodeFromId(";
						str += action.intValue;
						str += "); ";
						break;
					case 9:
						ScriptingInterface s = 
							ScriptingInterface.getScriptingInterface();
						str += s.registerExtensionScriptActionHandler(
								action.extensionHandler) + "; ";
						break;
					default:
						str += action.intValue;
						str += "; ";
						break;
				}
			}
			i++;
		}
		return str;
	}
	
	public int type;

	public String name;

	public String stringValue;

	public Vector3 vectorValue;

	public double numberValue;

	public int intValue;

	public ActionList extensionHandler;

	public Texture texture;

	/**
	 * Copies the vector and remaps extension handler ids from oldId to newId. Other references are
	 * shared.
	 */
	public final ScriptAction cloneAdjusted(int oldId, int newId)
	{
		ScriptAction action = new ScriptAction();
		action.type = type;
		action.name = name;
		action.stringValue = stringValue;
		action.vectorValue = (vectorValue != null) ? vectorValue.copy() : null;
		action.numberValue = numberValue;
		action.intValue = intValue;
		if (extensionHandler != null)
			action.extensionHandler = extensionHandler.remapIds(oldId, newId);
		action.texture = texture;
		return action;
	}
	
}
