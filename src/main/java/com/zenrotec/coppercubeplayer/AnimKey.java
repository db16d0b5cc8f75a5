package com.zenrotec.coppercubeplayer;

public final class AnimKey
{
	public float time;
	public Color4 mode;
	public float speed;
	public Vector3 scale = null;
	public Vector3 position;
	public Boolean enabled = false;
	
	
	// Creates a copy of this object
	public final AnimKey copy() 
	{
		AnimKey copyObj = new AnimKey();
		
		// position and scale get their own copies, so changing them on the copy leaves this key
		// untouched. A null position or scale stays null.
		if (this.position != null)
			copyObj.position = this.position.copy();
		copyObj.mode = this.mode;  // only a pointer
		copyObj.time = this.time;
		copyObj.speed = this.speed;
		copyObj.enabled = enabled;
		
		copyObj.scale = scale != null ? this.scale.copy() : null;

		return copyObj;
	}

	@Override
	public final Object clone() {
		return copy();		
	}

}
