package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

// Triangle selector built from the triangles of a mesh.
public class MeshTriangleSelector extends SceneNode2 {
	
	protected ArrayList triangles;
	protected SceneNode node;


	/**
	 * A null mesh leaves node and triangles unset. setMaterial relies on this to build an empty
	 * copy and fill it in afterwards.
	 */
	public MeshTriangleSelector(Mesh mesh, SceneNode selectionNode, int ignoreType, int ignoreType2)
	{
	    if (mesh != null)
	    {
	        node = selectionNode;
	        triangles = new ArrayList();
	        
	        for (int b=0; b<mesh.buffers.size(); b++)
	        {
	        	MeshBuffer buffer = (MeshBuffer) mesh.buffers.get(b);
	        	// Null buffers are skipped. A filter type of 0 disables that filter, and a buffer
	        	// without a material is never excluded.
	        	if (buffer == null) continue;
	        	
	            // If necessary, exclude some material types. Otherwise create triangle objects and store them.
	            if ((ignoreType == 0 || (buffer.material == null) || (buffer.material.type != ignoreType)) &&  /* 0 means none */
	            	(ignoreType2 == 0 || (buffer.material == null) || (buffer.material.type != ignoreType2)))
	            {
                    // Get the triangles out of the buffer
                    int indexCount = buffer.indices.length;

                    // Each group of three indices forms one triangle, e.g. 0,1,2 then 3,4,5.
                    for (int i = 0; i < indexCount; i+=3)
                    {
	                    // Add triangles
                    	Vertex v1, v2, v3;
                    	
	                    v1 = buffer.vertices[buffer.indices[i]];
	                    v2 = buffer.vertices[buffer.indices[i + 1]];
	                    v3 = buffer.vertices[buffer.indices[i + 2]];

	                    // Triangles are stored in mesh space. The node transform is applied later,
	                    // in transformTriangles.
	                    triangles.add(new Triangle(v1.position, v2.position, v3.position));
                    	
                    }
	            }
	        }
	    }
	}


	@Override
	public final SceneNode getNode()
	{
	    // The owning node doubles as the material that groups compare against.
	    return node;
	}


	@Override
	public SceneNode2 setMaterial(SceneNode node)
	{
	    // Create a copy of this selector
		MeshTriangleSelector copy = new MeshTriangleSelector(null, node, 0, 0);
		
	    // Only copy the triangles reference
	    copy.triangles = triangles;
	    
	    // The copy shares this selector's triangle list, so changes to the list show up in both.
	    copy.node = node;
	    
	    return copy;
	}



	  // Gather all the relevant triangles and put them in the ArrayList.
	@Override
	public final void render(BoundingBox boundingBox, Matrix4 transform,  ArrayList result, boolean enabledOnly)
	{
	    // Get triangles only when the node is active
	    if ((enabledOnly == false) || (node == null) || (node.enabled))
	    {
	        // With enabledOnly set, a disabled node yields nothing, while a null node still
	        // passes. boundingBox is not used.
	        renderChildren(transform, result);
	    }
	}


	  // Transform and render the triangles. Will not check for material.
	@Override
	public final void renderChildren(Matrix4 transform,  ArrayList result)
	{
	    transformTriangles(transform, result, node, triangles);
	}


	// Transforms the triangles by the node's world transformation, combined with the given matrix if any,
	// and adds them to result.
	static public void transformTriangles(Matrix4 matrix, ArrayList result, SceneNode node, ArrayList triangles)
	{
	    // Nothing is added when the node has no world transform.
	    if (node.worldTransform != null)
	    {
	        // Get the transformation matrix
	        Matrix4 trans = null;

	        if (matrix != null)
	        {
	            // The product applies the node's world transform first and then matrix.
	            trans = matrix.multiply(node.worldTransform);
	        }
	        else
	        {
	            trans = node.worldTransform;
	        }

	        // If the transformation is the identity, the triangles can be used as they are
	        if (trans.isIdentity())
	        {
	            // This doesn't copy them.
	        	for (int i=0; i<triangles.size(); i++)
	        	{
	        		// For the identity the stored triangles themselves go into result, so callers
	        		// must not modify them.
	        		result.add(triangles.get(i));
	        	}
	        }

	        // In case this is a pure translation matrix, create the triangles just by translating the values
	        else if (trans.isTranslationOnly())
	        {
	        	// For a pure translation, adding m30..m32 to each vertex is enough and skips the
	        	// full product.
	        	for (int i=0; i<triangles.size(); i++)
	            { 
	                Triangle transformed = new Triangle(
	                    trans.translatePoint(((Triangle)triangles.get(i)).vertexA),
	                    trans.translatePoint(((Triangle)triangles.get(i)).vertexB),
	                    trans.translatePoint(((Triangle)triangles.get(i)).vertexC));
	                result.add(transformed);
	            }
	        }
	        else
	        {
	        	for (int i=0; i<triangles.size(); i++)
	            { 
	                Triangle transformed = new Triangle(
	                    trans.transformPoint(((Triangle)triangles.get(i)).vertexA),
	                    trans.transformPoint(((Triangle)triangles.get(i)).vertexB),
	                    trans.transformPoint(((Triangle)triangles.get(i)).vertexC));
	                result.add(transformed);
	            }
	        }
	    }
	}

}
