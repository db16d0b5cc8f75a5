/*
 * Draws static mesh buffers, each with its own material, and sorts them into render passes.
 * updateNode() queues the node in pass 5 if any buffer material is transparent and in pass 0 if
 * any is opaque, so a mixed mesh is queued for both passes. render() then draws only the buffers
 * whose transparency matches the current pass.
 */
package com.zenrotec.coppercubeplayer;

public class MeshNode extends SceneNode
{
	public Mesh meshBuffers;
	public boolean transparent;
	public boolean lit = false;
	public BoundingBox transform;
	
	@Override
	public final RenderState getMaterial(int property)
	{		
		// Returns the material of the buffer at that index, or null for an index out of range or
		// when no buffers are set.
		if ((meshBuffers != null) && (property >= 0) && (property < meshBuffers.buffers.size()))
		{
			MeshBuffer buffer = (MeshBuffer) meshBuffers.buffers.get(property);
			return buffer.material;
		}
		else
			return null;
	}

	@Override
	public SceneNode createClone(SceneNode root, int clientW, int clientH)
	{
		MeshNode node = new MeshNode();
		cloneInto(node, root, clientW, clientH);
		if (meshBuffers != null)
			node.meshBuffers = meshBuffers.copy();
		node.transparent = transparent;
		node.lit = lit;
		if (transform != null)
			node.transform = transform.copy();
		return node;
	}

	@Override
	public void render(Renderer r)
	{
		if (meshBuffers != null)
		{
			r.applyModel(worldTransform);
			// Requires owner; pass 5 selects transparent buffers and any other pass selects opaque
			// ones.
			boolean currentPass = owner.getCurrentPass() == 5;
			for (int i = 0; i < meshBuffers.buffers.size(); i++)
			{
				MeshBuffer buffer = (MeshBuffer) meshBuffers.buffers.get(i);
				if (currentPass == buffer.material.isTransparent())
				{
					r.setMaterial(buffer.material);
					r.drawBuffer(buffer);
				}
			}
		}
	}

	@Override
	public void updateNode(SceneManager manager)
	{
		if (enabled)
		{
			boolean needsTransparentPass = false, needsForwardPass = false;
			if (meshBuffers != null)
			{
				for (int i = 0; i < meshBuffers.buffers.size(); i++)
				{
					MeshBuffer buffer = (MeshBuffer) meshBuffers.buffers.get(i);
					if (buffer.material.isTransparent())
						needsTransparentPass = true;
					else
						needsForwardPass = true;
				}
			}
			if (needsTransparentPass)
				manager.addToPass(this, 5);
			if (needsForwardPass)
				manager.addToPass(this, 0);
			super.updateNode(manager);
		}
	}

	@Override
	public String getTypeName()
	{
		return "mesh";
	}

	@Override
	public final int getMaterialCount()
	{
		return (meshBuffers != null) ? meshBuffers.buffers.size() : 0;
	}

	@Override
	public final BoundingBox createBoundingBox()
	{
		return transform;
	}	
}
