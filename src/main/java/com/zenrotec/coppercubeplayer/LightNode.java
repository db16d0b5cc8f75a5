/*
 * Scene node that passes its light data to the renderer. updateNode() queues it in pass 3 when
 * enabled and refreshes the light position from the world transform. render() then hands the data
 * to the renderer.
 */
package com.zenrotec.coppercubeplayer;

public final class LightNode extends SceneNode
{
	public BoundingBox transform;	
	public AnimKey lightData = new AnimKey();
	
	@Override
	public final SceneNode createClone(SceneNode c, int w, int h)
	{
		LightNode node = new LightNode();
		cloneInto(node, c, w, h);
		if (lightData != null)
			node.lightData = lightData.copy();
		if (transform != null)
			node.transform = transform.copy();
		return node;
	}

	@Override
	public final void render(Renderer r)
	{
		// An enabled light goes to setMainLight; otherwise it goes to addLight.
		if (lightData.enabled)
			r.setMainLight(lightData);
		else
			r.addLight(lightData);
	}

	@Override
	public final void updateNode(SceneManager manager)
	{
		if (enabled)
			manager.addToPass(this, 3);
		super.updateNode(manager);
		// Runs after super.updateNode so the world translation is current; this happens even when
		// the node is disabled.
		lightData.position = worldTransform.getTranslation();
	}

	@Override
	public final String getTypeName()
	{
		return "light";
	}

	@Override
	public final BoundingBox createBoundingBox()
	{
		return transform;
	}
}
