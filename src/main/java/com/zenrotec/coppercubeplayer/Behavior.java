package com.zenrotec.coppercubeplayer;

/**
 * Base behaviour: apply does nothing and scale returns null, so subclasses that must be copied
 * override scale.
 */
public class Behavior
{
	public void apply(SceneNode node, SceneManager graph)
	{
		
	}

	public Behavior scale(int oldId, int newId)
	{
		return null;
	}
}
