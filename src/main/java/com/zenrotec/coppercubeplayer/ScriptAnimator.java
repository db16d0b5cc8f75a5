/*
 * Links a node to an instance of a named script class in the scripting engine. The first update
 * creates the instance in the script-side _ccbScriptCache under a counter id and injects the
 * behaviors as properties. It also registers whether the script defines onMouseEvent and
 * onKeyEvent; after that, every update calls onAnimate with the node id and time. Input callbacks
 * reach the script only after setEventHandlers has turned them on, and the animator is marked as
 * the running one only while update runs.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class ScriptAnimator extends InputHandler
{
	public ScriptAnimator(SceneManager scene)
	{
		behaviors = new ArrayList();
		hasMouseHandler = false;
		hasKeyHandler = false;
		// -1 means the script instance has not been created yet.
		scriptId = -1;
		isEventReceiver = false;
		this.scene = scene;
	}

	public String		scriptClass;
	public ArrayList	behaviors;
	private boolean		hasMouseHandler;
	private boolean		hasKeyHandler;
	private int			scriptId;
	private boolean		isEventReceiver;
	protected SceneManager scene;

	private void fireMouseEvent(int eventType, int params)
	{
		if (hasMouseHandler)
		{
			// Mouse codes are 0 for drag, 1 for scroll, 2 for up and 3 for down; scriptId 7
			// scrolling by 120 builds _ccbScriptCache[7].onMouseEvent(1,120);
			String code = "_ccbScriptCache[" + scriptId + "].onMouseEvent(";
			code = code + eventType;
			code = code + ",";
			code = code + params;
			code = code + ");";
			ScriptingInterface.getScriptingInterface().executeCode(code, scriptClass + "_onmouse");
		}
	}

	private void fireKeyEvent(int key, boolean pressed)
	{
		if (hasKeyHandler)
		{
			String code = "_ccbScriptCache[" + scriptId + "].onKeyEvent(";
			// The char key is widened to its numeric code, so pressing 'A' sends onKeyEvent(65,
			// true).
			code = code + key;
			code = code + ", ";
			code = code + (pressed ? "true);" : "false);");
			ScriptingInterface.getScriptingInterface().executeCode(code, scriptClass + "_onkey");
		}
	}

	@Override
	public final Behavior getComponent(Class cls)
	{
		for (int i = 0; i < behaviors.size(); i++)
		{
			ScriptAction b = (ScriptAction)behaviors.get(i);
			if (b == null)
				continue;
			// Only type 9 actions with an extension handler are searched, and the first match
			// wins.
			if (b.type == 9)
				if (b.extensionHandler != null)
				{
					Behavior c = b.extensionHandler.findAction(cls);
					if (c != null)
						return c;
				}
		}

		return null;
	}

	@Override
	public final InputHandler copyFor(SceneManager context, int oldId, int newId)
	{
		ScriptAnimator newAnim = new ScriptAnimator(context);
		newAnim.scriptClass = scriptClass;
		// Null entries are kept so the copy's list lines up with this one. The copy starts with
		// scriptId -1 and creates its own instance, and its event flags start off.
		for (int i = 0; i < behaviors.size(); i++)
		{
			ScriptAction a = (ScriptAction)behaviors.get(i);
			if (a != null)
				newAnim.behaviors.add(a.cloneAdjusted(oldId, newId));
			else
				newAnim.behaviors.add(null);
		}

		return newAnim;
	}

	@Override
	public final boolean onDrag(int x, int y, int buttonInfo)
	{
		fireMouseEvent(0, 0);
		return false;
	}

	@Override
	public final boolean onMouseDown(int x, int y, int buttonInfo, int button)
	{
		fireMouseEvent(3, 0);
		return false;
	}

	@Override
	public final boolean update(SceneNode node, int time)
	{
		if (node == null)
			return false;
		// A missing or empty class name skips the update and returns false.
		if (scriptClass == null)
			return false;
		if (scriptClass.length() == 0)
			return false;
		ScriptingInterface scripting = ScriptingInterface.getScriptingInterface();
		scripting.setCurrentlyRunningExtensionScriptAnimator(this);
		if (scriptId == -1)
		{
			scriptId = scripting.getUniqueCounterID();
			String compileCode = "";
			compileCode = compileCode + "if (typeof _ccbScriptCache == 'undefined') _ccbScriptCache = new Array(); ";
			compileCode = compileCode + "_ccbScriptCache[";
			compileCode = compileCode + scriptId;
			compileCode = compileCode + "] = new ";
			compileCode = compileCode + scriptClass;
			compileCode = compileCode + "();";
			scripting.executeCode(compileCode, scriptClass + "_init0");
			String injectCode = "";
			injectCode = injectCode + "_ccbScriptCache[";
			injectCode = injectCode + scriptId;
			injectCode = injectCode + "].";
			// Failures while injecting properties are swallowed by the empty catch.
			String initCode = "try {" + ScriptAction.toScript(injectCode, behaviors);
			scripting.executeCode(initCode + "} catch(e) { }", scriptClass + "_init1");
			CameraNode cam = node instanceof CameraNode ? (CameraNode)node : null;
			// This is set before the registration script runs; camera nodes are never added as
			// input listeners in setEventHandlers.
			isEventReceiver = cam != null;
			String registerCode = "ccbRegisterBehaviorEventReceiver(typeof ";
			registerCode = registerCode + injectCode;
			registerCode = registerCode + "onMouseEvent != 'undefined', typeof ";
			registerCode = registerCode + injectCode;
			registerCode = registerCode + "onKeyEvent != 'undefined');";
			scripting.executeCode("try { " + registerCode + " } catch(e) { }", scriptClass + "_register");
		}
		if (scriptId != -1)
		{
			String updateCode = "";
			updateCode = updateCode + "try {  _ccbScriptCache[";
			updateCode = updateCode + scriptId;
			updateCode = updateCode + "].onAnimate(ccbGetSceneNodeFromId(";
			updateCode = updateCode + node.nodeId;
			updateCode = updateCode + "), ";
			updateCode = updateCode + time;
			// Errors from onAnimate are printed rather than thrown, and update still returns true.
			updateCode = updateCode + "); } catch(e) { print('Error running animator: ' + e); }";
			scripting.executeCode(updateCode, scriptClass);
		}
		scripting.setCurrentlyRunningExtensionScriptAnimator(null);
		return true;
	}

	@Override
	public final void onKeyPressed(char keyCode)
	{
		fireKeyEvent(keyCode, true);
	}

	@Override
	public final boolean onMouseUp(int x, int y, int buttonInfo, int button)
	{
		fireMouseEvent(2, 0);
		return false;
	}

	@Override
	public final void onKeyReleased(char keyCode)
	{
		fireKeyEvent(keyCode, false);
	}

	@Override
	public final void onScroll(int delta)
	{
		fireMouseEvent(1, delta);
	}

	public final void setEventHandlers(boolean needsMouse, boolean needsKeys)
	{
		hasMouseHandler = needsMouse;
		hasKeyHandler = needsKeys;
		
		// The flags gate fireMouseEvent and fireKeyEvent; an animator on a non-camera node is also
		// added to the scene's input listeners.
		if (!isEventReceiver && scene != null)
		{
			scene.addInputListener(this, false);
		}
	}
}
