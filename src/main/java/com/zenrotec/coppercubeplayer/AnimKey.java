package com.zenrotec.coppercubeplayer;

public final class AnimKey
{
	public float radius;
	public Color4 color;
	public float speed;
	public Vector3 direction = null;
	public Vector3 position;
	public Boolean enabled = false;
	
	
	// Creates a copy of this object
	public final AnimKey copy() 
	{
		AnimKey copyObj = new AnimKey();
		
		// position and direction get their own copies, so changing them on the copy leaves this key
		// untouched. A null position or direction stays null.
		if (this.position != null)
			copyObj.position = this.position.copy();
		copyObj.color = this.color;  // only a pointer
		copyObj.radius = this.radius;
		copyObj.speed = this.speed;
		copyObj.enabled = enabled;
		
		copyObj.direction = direction != null ? this.direction.copy() : null;

		return copyObj;
	}

	@Override
	public final Object clone() {
		return copy();		
	}

}
