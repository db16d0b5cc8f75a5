package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

// A group of SceneNode2 objects which are handled together.
public final class TriangleSelectorGroup extends SceneNode2 
{
	private ArrayList children;
    private SceneNode excludedNode;   // Children whose material is this node are skipped.
    
    
    public TriangleSelectorGroup()
    {
    	this.children = new ArrayList();
    }
    
    
        @Override
        public final void render(BoundingBox boundingBox, Matrix4 transform, ArrayList result,
            boolean enabledOnly)
        {
            // Render all children, except those with the excluded material if one is set.
            for (int i = 0; i < children.size(); ++i)
            {
                SceneNode2 node = (SceneNode2) children.get(i);
                
                // A child is skipped only when an excluded material is set and the child's
                // getNode returns that very object. The test compares references.
                if ((excludedNode == null) || (node.getNode() != excludedNode))
                {
                    node.render(boundingBox, transform, result, enabledOnly);
                }
            }
        }

        @Override
        public final void renderChildren(Matrix4 transform, ArrayList result)
        {
            // Render all children, except those with the excluded material if one is set.
            for (int i = 0; i < children.size(); ++i)
            {
            	SceneNode2 node =(SceneNode2) children.get(i);
                if ((excludedNode == null) || (node.getNode() != excludedNode))
                {
                    node.renderChildren(transform, result);
                }
            }
        }

        public final void addChild(SceneNode2 addNode)
        {
            // Duplicates are not checked, so a child added twice is rendered twice.
            children.add(addNode);
        }

        @Override
        public final void applyMaterial(SceneNode material)
        {
            excludedNode = material;
        }

        public final void removeChild(SceneNode2 remove)
        {
        	
            // Extract the node
            for (int i=0; i<children.size(); i++)
            {
                // Only the first entry identical to remove is taken out. If it is absent, nothing
                // happens.
                if (children.get(i) == remove)
                {
                    children.remove(i);

                    break;
                }
            }
        }
	
}
