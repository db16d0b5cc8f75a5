/*
 * Scene node that keeps a frame size, settings and two helper objects given at construction;
 * render() draws nothing. updateNode() queues it in pass 0 and updates its children only while
 * both enabled and visible are true.
 */
package com.zenrotec.coppercubeplayer;

public final class SpriteNode extends SceneNode
{
	public BoundingBox transform;
	public int frameWidth, frameHeight;
	public ResourceEntry settings;
	private boolean visible = true, enabled2 = false;
	public PropertyHolder renderer;
	private FrameSequence owner2;
	
	public SpriteNode(FrameSequence loader, PropertyHolder drawer)
	{
		renderer = drawer;
		owner2 = loader;
	}
	
	@Override
	public final SceneNode createClone(SceneNode c, int w, int h)
	{
		// The clone shares the loader, drawer and settings by reference; only the box is copied.
		SpriteNode node = new SpriteNode(owner2, renderer);
		cloneInto(node, c, w, h);
		node.frameWidth = frameWidth;
		node.frameHeight = frameHeight;
		node.settings = settings;
		if (transform != null)
			node.transform = transform.copy();
		return node;
	}

	@Override
	public final void render(Renderer r)
	{
	}

	@Override
	public final void updateNode(SceneManager manager)
	{
		if (enabled && visible)
		{
			manager.addToPass(this, 0);
			super.updateNode(manager);
		}
	}

	@Override
	public final BoundingBox createBoundingBox()
	{
		return transform;
	}
}
