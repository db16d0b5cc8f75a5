package com.zenrotec.coppercubeplayer;

public final class MeshBuffer {
	
	public int[] indices;   // the indices
	
	public Vertex[] vertices;  // The vertices 
	
	public BoundingBox owner;
	
	public RenderState material;
	
	public MeshBuffers texture;
	
    public Vector3[] normals;
	public Vector3[] tangents;
	
	public boolean hidden;
	public boolean changed;
	public int type;
	public Matrix4 transform;
	
	public MeshBuffer()
	{
		// A RenderState is created here, so a new buffer always starts with a material.
		this.changed = false;
		this.hidden = false;
		this.tangents = null;
		this.normals = null;
		
		this.material = new RenderState();
		this.indices = null;
		this.vertices = null;
		this.texture = null;
	}
	
	
	public final int getVertexCount() {
		return (vertices != null ? vertices.length : 0);
	}
	
	
	// Marks the meshbuffer as changed.
	public final void markDirty(boolean meshChanged, boolean sceneChanged)
	{
		// Only one thing changes per call. sceneChanged takes precedence over meshChanged, and
		// with both false the texture is cleared.
		if (sceneChanged)
		{
			this.hidden = true;
		}
		else if (meshChanged)
		{
			this.changed = true;
		}
		else
		{
			this.texture = null;
		}
	}


	public final MeshBuffer copy()
	{
		MeshBuffer meshBuffer = new MeshBuffer();
		
		// owner and material get their own copies. Array clone is shallow, so Vertex and Vector3
		// objects are shared with the original. texture, hidden, changed and transform are not
		// carried over.
		if (owner != null) meshBuffer.owner = owner.copy();
		
		if (material != null) meshBuffer.material = this.material.copy();

		if (indices != null) meshBuffer.indices = this.indices.clone();
		if (vertices != null) meshBuffer.vertices = this.vertices.clone();
		
		if (tangents != null) meshBuffer.tangents = this.tangents.clone();
		if (normals != null) meshBuffer.normals = this.normals.clone();
		
		meshBuffer.type = this.type;
		
		return meshBuffer;
	}
	
	
	// Rebuilds the bounding box from the vertex positions
	public final void updateVertices()
	{
		// owner must be set before this call. With no vertices the box is only reset.
		if ((vertices == null) || (vertices.length == 0))
		{
			owner.reset();
			return;
		}
		
		Vertex current;
		current = vertices[0];
		
		
		// The first vertex starts the box and the rest are included after it.
		owner.resetTo(current.position);
		for (int i = 1 ; i < this.vertices.length ; i++)
		{
			current = vertices[i];
			owner.includePoint(current.position);
		}

	}
	
	
	@Override
	public final Object clone() {
		return copy();		
	}

}
