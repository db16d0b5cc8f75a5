/*
 * Keeps an ordered list of Behavior objects tied to one SceneManager. It runs them in insertion
 * order on a node, and can build a copy in which each behavior retargets references from one node
 * id to another.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class ActionList
{	
	private ArrayList actions;	
	private SceneManager context;	
	
	public static PropertyHolder sharedInstance = null;
	
	public ActionList(SceneManager context) 
	{
		this.actions = new ArrayList();
		this.context = context;
	}
	
	/** returns the first action of the given class, or null. */
	public final Behavior findAction(Class type)
	{
		for (int i = 0; i < actions.size(); i++) 
		{
			// The class must match exactly, so a subclass of type is never returned.
			if (((Behavior)actions.get(i)).getClass() == type)
				return (Behavior)actions.get(i);
		}
		
		return null;
	}
	
	public final ActionList remapIds(int oldNodeId, int newNodeId)
	{
		// The copy uses the same SceneManager, and each entry comes from copyFor; a null result is
		// dropped by addAction.
		ActionList clonedLst = new ActionList(this.context);
		
		for (int i = 0; i < this.actions.size(); i++) 
		{
			Behavior clonedobj = ((Behavior)actions.get(i)).copyFor(oldNodeId, newNodeId);
			clonedLst.addAction(clonedobj);
		}
		
		return clonedLst;
	}
	
	public final void addAction(Behavior action)
	{
		if (action != null)
			this.actions.add(action);
	}
	
	public final void execute(SceneNode node)
	{
		for (int i = 0; i < this.actions.size(); i++) 
		{			
			Behavior b = (Behavior)actions.get(i);
			b.apply(node, this.context);
		}
	}
}
