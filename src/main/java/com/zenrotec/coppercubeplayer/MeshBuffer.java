package com.zenrotec.coppercubeplayer;

public final class MeshBuffer {
	
	public int[] indices;   // the indices
	
	public Vertex[] vertices;  // The vertices 
	
	public BoundingBox bounds;
	
	public RenderState material;
	
	public MeshBuffers glBuffers;
	
    public Vector3[] normals;
	public Vector3[] tangents;
	
	public boolean indicesChanged;
	public boolean verticesChanged;
	public int type;
	public Matrix4 transform;
	
	public MeshBuffer()
	{
		// A RenderState is created here, so a new buffer always starts with a material.
		this.verticesChanged = false;
		this.indicesChanged = false;
		this.tangents = null;
		this.normals = null;
		
		this.material = new RenderState();
		this.indices = null;
		this.vertices = null;
		this.glBuffers = null;
	}
	
	
	public final int getVertexCount() {
		return (vertices != null ? vertices.length : 0);
	}
	
	
	// Marks the meshbuffer as changed.
	public final void markDirty(boolean verticesChanged, boolean indicesChanged)
	{
		// Only one thing changes per call. indicesChanged takes precedence over verticesChanged,
		// and with both false the GL buffers are dropped.
		if (indicesChanged)
		{
			this.indicesChanged = true;
		}
		else if (verticesChanged)
		{
			this.verticesChanged = true;
		}
		else
		{
			this.glBuffers = null;
		}
	}


	public final MeshBuffer copy()
	{
		MeshBuffer meshBuffer = new MeshBuffer();
		
		// bounds and material get their own copies. Array clone is shallow, so Vertex and Vector3
		// objects are shared with the original. glBuffers, indicesChanged, verticesChanged and
		// transform are not carried over.
		if (bounds != null) meshBuffer.bounds = bounds.copy();
		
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
		// bounds must be set before this call. With no vertices the box is only reset.
		if ((vertices == null) || (vertices.length == 0))
		{
			bounds.reset();
			return;
		}
		
		Vertex current;
		current = vertices[0];
		
		
		// The first vertex starts the box and the rest are included after it.
		bounds.resetTo(current.position);
		for (int i = 1 ; i < this.vertices.length ; i++)
		{
			current = vertices[i];
			bounds.includePoint(current.position);
		}

	}
	
	
	@Override
	public final Object clone() {
		return copy();		
	}

}
