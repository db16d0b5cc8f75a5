package com.zenrotec.coppercubeplayer;

// The states used with a material.
public final class RenderState {
   public int type;
   public Texture material;
   public Texture backMaterial;

   public boolean lighting = false;
   public boolean lit = false;
   public boolean backfaceCulling = true;
   public boolean zBuffer = true;
   
   
   
	// Creates a new copy of this object
	public final RenderState copy()
	{
	    // Both texture references are shared with the original. Only type and the four flags are
	    // independent in the copy.
	    RenderState copyObj = new RenderState();

	    copyObj.type = this.type;
	    copyObj.material = this.material;
	    copyObj.backMaterial = this.backMaterial;
	    
	    copyObj.lighting = this.lighting;
	    copyObj.lit = this.lit;
	    copyObj.backfaceCulling = this.backfaceCulling;
	    copyObj.zBuffer = this.zBuffer;

	    return copyObj;
	}




	// Determines if the material type is one of the transparent types.
	public final boolean isTransparent()
	{
		// Only types 12, 13, 14 and 16 count as transparent. Every other value, including 15, does
		// not.
		return (type == 12) || (type == 13) || (type == 16) || (type == 14);
	}


	@Override
	public final Object clone() {
		return copy();		
	}
}
