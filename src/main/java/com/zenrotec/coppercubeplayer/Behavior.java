package com.zenrotec.coppercubeplayer;

/**
 * Base behaviour: apply does nothing and copyFor returns null, so subclasses that must be copied
 * override copyFor.
 */
public class Behavior
{
	public void apply(SceneNode node, SceneManager graph)
	{
		
	}

	public Behavior copyFor(int oldId, int newId)
	{
		return null;
	}
}
