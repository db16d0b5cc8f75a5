/*
 * Draws one textured quad of width by height that faces the active camera, and can optionally
 * stand upright on the node. The constructor builds a fixed four-vertex, two-triangle buffer. On
 * each render, the vertex positions are rewritten in world space from the camera's position,
 * target and up, and the quad is drawn with an identity model matrix. updateNode() queues the node
 * in pass 5 when its material is transparent and in pass 0 otherwise.
 */
package com.zenrotec.coppercubeplayer;

public final class BillboardNode extends SceneNode
{
	public float width;
	public float height;
	public BoundingBox transform;	
	public boolean bottomAligned;

	private RenderState material = new RenderState();
	
	private MeshBuffer meshBuffer = new MeshBuffer();
	private Vertex topRight;
	private Vertex bottomRight;
	private Vertex bottomLeft;
	private Vertex topLeft;
	
	public BillboardNode()
	{
		// Two triangles, 0-2-1 and 0-3-2, share the diagonal from topRight to bottomLeft.
		meshBuffer.indices = new int[6];
		meshBuffer.indices[0] = 0;
		meshBuffer.indices[1] = 2;
		meshBuffer.indices[2] = 1;
		meshBuffer.indices[3] = 0;
		meshBuffer.indices[4] = 3;
		meshBuffer.indices[5] = 2;
		topRight = Vertex.create();
		bottomRight = Vertex.create();
		bottomLeft = Vertex.create();
		topLeft = Vertex.create();
		// u is 1 on the right edge, and v is 1 on the vertices named top.
		topRight.texCoord.x = 1.0f;
		topRight.texCoord.y = 1.0f;
		bottomRight.texCoord.x = 1.0f;
		bottomRight.texCoord.y = 0.0f;
		bottomLeft.texCoord.x = 0.0f;
		bottomLeft.texCoord.y = 0.0f;
		topLeft.texCoord.x = 0.0f;
		topLeft.texCoord.y = 1.0f;		
		meshBuffer.vertices = new Vertex[4];
		meshBuffer.vertices[0] = topRight;
		meshBuffer.vertices[1] = bottomRight;
		meshBuffer.vertices[2] = bottomLeft;
		meshBuffer.vertices[3] = topLeft;
	}
	
	@Override
	public final RenderState getMaterial(int index)
	{
		// The index is ignored: there is only the one material, matching getMaterialCount() of 1.
		return material;
	}

	@Override
	public final SceneNode createClone(SceneNode c, int w, int h)
	{
		// The new node's constructor rebuilds the vertex buffer; only size, alignment, a material
		// copy and the box are carried over.
		BillboardNode node = new BillboardNode();
		cloneInto(node, c, w, h);
		node.width = width;
		node.height = height;
		node.bottomAligned = bottomAligned;
		if (material != null)
			node.material = material.copy();
		if (transform != null)
			node.transform = transform.copy();
		return node;
	}
	
	// Builds a camera-facing quad around the node's position.
	@Override
	public final void render(Renderer r)
	{
		// Assumes owner is set; without a camera nothing is drawn.
		Camera camera = owner.getCamera();
		if (camera != null)
		{
			Vector3 forward;
			Vector3 up;
			Vector3 center;
			Vector3 target;			
			center = worldTransform.getTranslation();
			target = camera.worldTransform.getTranslation();
			forward = camera.target;
			up = camera.up;
			// forward runs from the camera position to the camera's target point and is then
			// normalized.
			forward = forward.minus(target);
			forward.normalize();
			// The right vector is up × forward; if up is parallel to forward this is zero, so up
			// with x and y swapped is used instead, e.g. (0,1,0) becomes (1,0,0).
			target = up.cross(forward);
			if (target.length() == 0)
				target.set(up.y, up.x, up.z);
			target.normalize();
			target.scaleBy(width * 0.5f);
			// up is recomputed perpendicular to right and forward and scaled to half the height.
			up = target.cross(forward);
			up.normalize();
			up.scaleBy(height * 0.5f);
			// A bottom-aligned quad stands upright with its bottom edge on the node.
			if (bottomAligned)
			{
				// Fixes a world-vertical axis; center is raised by half the height, so the
				// vertices named top end at the node's height and those named bottom one full
				// height above it.
				up.set(0, -0.5f * height, 0);
				center.y += 0.5f * height;
			}
			forward.scaleBy(1.0f);
			topRight.position.copyFrom(center);
			topRight.position.addInPlace(target);
			topRight.position.addInPlace(up);
			bottomRight.position.copyFrom(center);
			bottomRight.position.addInPlace(target);
			bottomRight.position.subtractInPlace(up);
			bottomLeft.position.copyFrom(center);
			bottomLeft.position.subtractInPlace(target);
			bottomLeft.position.subtractInPlace(up);
			topLeft.position.copyFrom(center);
			topLeft.position.subtractInPlace(target);
			topLeft.position.addInPlace(up);
			// Positions change every frame, so the buffer is marked dirty before drawing.
			meshBuffer.markDirty(true, false);	
			// Identity model matrix, because the vertices are already in world space.
			r.applyModel(new Matrix4());			
			meshBuffer.material = material;
			r.setMaterial(meshBuffer.material);
			r.drawBuffer(meshBuffer);
		}
	}

	@Override
	public final void updateNode(SceneManager manager)
	{
		if (enabled)
		{
			manager.addToPass(this, material.isTransparent() ? 5 : 0);
			super.updateNode(manager);
		}
	}

	@Override
	public final String getTypeName()
	{
		return "billboard";
	}

	@Override
	public final int getMaterialCount()
	{
		return 1;
	}

	@Override
	public final BoundingBox createBoundingBox()
	{
		return transform;
	}	
}
