package com.zenrotec.coppercubeplayer;

/**
 * Base handler whose hooks do nothing. Boolean hooks return false, and copyFor and getComponent
 * return null, so subclasses override what they use.
 */
public class InputHandler {
	public boolean onDrag(int x, int y, int id) {
		return false;
	}

	public boolean onMouseUp(int mouseX, int mouseY, int button, int pointerId) {
		return false;
	}

	public InputHandler copyFor(SceneManager manager, int oldId, int newId)
	{
		return null;
	}


	public boolean onMouseDown(int mouseX, int mouseY, int button, int pointerId) {
		return false;
	}

	public void onKeyPressed(char keyCode) {

	}

	public void onKeyReleased(char keyCode) {

	}

	public void onScroll(int amount) {

	}

	public boolean update(SceneNode node, int time) {
		return false;
	}

	public void reset() 
	{

	}

	public Behavior getComponent(Class componentClass) {		
		return null;
	}
}
