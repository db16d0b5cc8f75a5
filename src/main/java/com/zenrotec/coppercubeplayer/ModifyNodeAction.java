package com.zenrotec.coppercubeplayer;

// Modifies some properties of a scene node
public final class ModifyNodeAction extends Behavior 
{
    public int mode;
    public int targetIndex;  // The node to be changed
    public Vector3 value;
    public boolean useSelf;

	@Override
	public final Behavior copyFor(int oldIndex, int newIndex)
	{
		// Returns an independent copy. A targetIndex equal to oldIndex is replaced by newIndex;
		// any other index stays.
		ModifyNodeAction result = new ModifyNodeAction();

		result.mode = this.mode;
		result.targetIndex = this.targetIndex;
		result.useSelf = this.useSelf;
		result.value = this.value != null ? this.value.copy() : null;

		if (result.targetIndex == oldIndex)
			result.targetIndex = newIndex;

		return result;
	}

	@Override
	public final void apply(SceneNode ownNode, SceneManager sceneMgr)
	{
		if (ownNode == null || sceneMgr == null)
		   return;

		SceneNode targetNode = ownNode;
		// useSelf always targets the owning node. Otherwise, -1 or an id that
		// findNodeById does not resolve leads to no change.
		if (useSelf == false)
		{
		    if (targetIndex != -1)
            {
			    targetNode = sceneMgr.findNodeById(targetIndex);
            }
		    else
            {
                targetNode = null;
            }
		}

		if (targetNode != null)
		{
			// Modes other than 0 and 1 change nothing. Both handled codes need a non-null
			// value.
			switch (mode)
			{
			case 0: // set the value
				targetNode.scale = value.copy();
				break;
			case 1: // multiply by the value
				targetNode.scale = targetNode.scale.componentMul(value);
				break;
			}
		}
	}
}
