/*
 * Builds a spatial tree over triangles taken from a mesh's buffers and hands out the triangles
 * near a query box. The constructor gathers triangles into the root node and into a flat list,
 * skipping buffers whose material type is excluded, and build then splits nodes recursively.
 * render moves the query box into the owner's local space, and collectNode walks the tree and
 * emits the triangles it finds, transformed by the given matrix and the owner's world transform.
 * setMaterial makes a copy bound to another node. The copy shares the triangle lists but has its
 * own node bounds.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class OctTree extends SceneNode2
{
    /**
     * Sum of the triangles each node keeps after splitting, used only in the construction log
     * line.
     */
    private int	triangleCount	= 0;
    private int maxLeafSize = 0;	
    
    /**
     * Counts build calls, so empty child slots, which are never built, add nothing.
     */
    private int	nodeCount		= 0;
    
    /**
     * Flat list of every collected triangle, kept apart from the tree for renderChildren and
     * shared with copies made by setMaterial.
     */
    private ArrayList	triangles;
    private SceneData	root;
    private SceneNode	owner;

    public OctTree(Mesh mesh, MeshNode node, int maxTrianglesPerLeaf, int ignoreType, int ignoreType2)
    {
        int i;
        nodeCount=0;
        triangleCount=0;
        
        maxLeafSize = maxTrianglesPerLeaf;
        if (maxLeafSize<=0)
        		maxLeafSize = 64;
        
        // With a null mesh only the leaf size is set, and root, owner and triangles stay null;
        // setMaterial relies on this and fills them itself.
        if (mesh!=null)
        {
			owner=node;
			root = new SceneData();
			
			triangles = new ArrayList();
			
			for (i=0; i<mesh.buffers.size(); ++i)
			{
				MeshBuffer buf = (MeshBuffer) mesh.buffers.get(i);	
				
				if (buf==null)
					continue;
				
				// A type of 0 disables that exclusion. Buffers whose material has an
				// excluded type add no triangles.
				if (ignoreType!=0 && buf.material!=null && buf.material.type==ignoreType)
					continue;
					
				if (ignoreType2!=0 && buf.material!=null && buf.material.type==ignoreType2)
					continue;			
				
				int l = buf.indices.length;
				
				// Each three consecutive indices name one triangle's corners, so indices
				// 0,1,2,2,3,0 give two triangles sharing an edge.
				for (int j=0; j<l; j+=3)
				{
					Vertex v1 = buf.vertices[buf.indices[j+0]];
					Vertex v2 = buf.vertices[buf.indices[j+1]];
					Vertex v3 = buf.vertices[buf.indices[j+2]];
					
					Triangle t = new Triangle(v1.position, v2.position, v3.position);
					// The same Triangle object goes into the root and into the flat list, so
					// identity-matrix queries and renderChildren see one set of objects.
					root.triangles.add(t);
					triangles.add(t);
				}	
			}
			
			// build seeds the bounds from the first triangle, so it must only see a non-empty
			// list; a mesh with no usable triangles leaves root with no children.
			if (root.triangles.size()>0)
				build(root);
			
			System.out.println("Constructed Octtree with " + nodeCount + " nodes and triangles:" + triangleCount);	
        }	
    }
    
    /**
     * Fits the node's bounds around its triangles, then splits the node when it holds more than
     * maxLeafSize triangles and the bounds have size; each child is built as soon as it is filled,
     * so recursion goes depth first.
     */
    private void build(SceneData n)
    {
		int i;
			
		++nodeCount;
		n.bounds.min = ((Triangle)n.triangles.get(0)).vertexA.copy();
		n.bounds.max = n.bounds.min.copy();
	
		int tri_count = n.triangles.size();
		
		//collect the bounds for this node
		for (i=0; i<tri_count; ++i)
		{
			final Triangle t = (Triangle) n.triangles.get(i);
			n.bounds.includePoint(t.vertexA);
			n.bounds.includePoint(t.vertexB);
			n.bounds.includePoint(t.vertexC);
		}
		
		// When every corner sits at about one point the box has no size and splitting could not
		// separate the triangles, so such a node stays a leaf whatever its count.
		if (!n.bounds.min.approxEquals(n.bounds.max))
		{
			//subdivide if max leaf size exceeded
		
			if (tri_count > maxLeafSize)
			{
				final Vector3 c = n.bounds.center();
				Vector3[] cor = n.bounds.corners();
			
				// r is reused for all eight boxes; each pass rebuilds it from the center and
				// stretches it to one corner, giving one eighth of the parent box.
				BoundingBox r = new BoundingBox();
				ArrayList tris_in = null;
				
				//one child box per corner, spanned by the center and that corner
				for (i=0; i<8; ++i)
				{
					tris_in = new ArrayList();
					
					r.min =c.copy();
					r.max =c.copy();
					r.includePoint(cor[i]);
					
					// A slot is added for every corner so that child i always matches corner i;
					// empty slots become null below, so collectNode and copyNode skip nulls.
					n.children.add(new SceneData());
					
					//triangles fully inside the child box move into it, the rest stay in this node
					int tricount2=n.triangles.size();
					for (int j=0; j<tricount2; ++j)
					{
						Triangle tt = (Triangle) n.triangles.get(j);
						
						boolean contained = 
							r.containsPoint(tt.vertexA) &&
							r.containsPoint(tt.vertexB) &&
							r.containsPoint(tt.vertexC);
						if (contained)
						{
							SceneData child = (SceneData) n.children.get(i);
							child.triangles.add(tt);
						}		
						else
						{
							tris_in.add(tt);
						}				
					}					
					
					// Each corner tests only the triangles that no earlier corner took. For
					// example, with 100 triangles of which 30 fit corner 0, corner 1 tests the
					// remaining 70.
					n.triangles = tris_in;
					
					if (((SceneData)n.children.get(i)).triangles.size()==0)
					{
						n.children.set(i, null);
					}					
					else
					{
						build((SceneData)n.children.get(i));
					}					
				}					
			}			
		}		
	
		// Counts only the triangles left in this node, because each child added its own share
		// during its build, so the final total equals the number of collected triangles.
		if (n.triangles!=null)
			triangleCount+=n.triangles.size();		
    }    
    
    /**
     * Adds the triangles of each node whose bounds meet box, then recurses. A node that misses is
     * skipped with its whole subtree, which holds because a child's triangles also lie inside its
     * parent's bounds.
     */
    private void collectNode(SceneData n, ArrayList out, BoundingBox box, Matrix4 m)
    {
		int i;
			
		if (n.bounds.intersectsBox(box))
		{
			int l = n.triangles.size();			
			
			// With an identity matrix the stored triangles themselves are added, so callers
			// receive shared objects; other matrices produce new triangles, and a translation-only
			// path avoids the full transform.
			if (m.isIdentity())
			{	
				for (i=0; i<l; ++i)
				{
					out.add(n.triangles.get(i));
				}				
			}
			else
			if (m.isTranslationOnly())
			{
				for (i=0; i<l; ++i)
				{
					out.add (new Triangle (
						m.translatePoint(((Triangle)n.triangles.get(i)).vertexA),
						m.translatePoint(((Triangle)n.triangles.get(i)).vertexB),
						m.translatePoint(((Triangle)n.triangles.get(i)).vertexC)
					));						
				}				
			}
			else
			{
				for (i=0; i<l; ++i)
				{
					out .add(new Triangle (
						m.transformPoint(((Triangle)n.triangles.get(i)).vertexA),
						m.transformPoint(((Triangle)n.triangles.get(i)).vertexB),
						m.transformPoint(((Triangle)n.triangles.get(i)).vertexC)
					));						
				}					
			}			
			
			for (i=0; i<n.children.size(); ++i)
			{
				SceneData child = (SceneData) n.children.get(i);
				
				if (child!=null)
					collectNode(child, out, box, m);
			}							
		}		
    }    
    
    /**
     * Copies the structure and the bounds but shares each node's triangle list; null child slots
     * stay null, so child i still matches corner i.
     */
    private SceneData copyNode(SceneData n)
    {
		int i;
		SceneData m = new SceneData();
		
		m.triangles = n.triangles;
		
		m.bounds = n.bounds.copy();
			
		for (i=0; i<n.children.size(); ++i)
		{
			SceneData child = (SceneData) n.children.get(i);
				
			SceneData child2 = null;
			
			if (child!=null)			
				child2 = copyNode(child);
		
			m.children.add(child2);
		}		
		
		return m;
    }    
    
    @Override
    public final SceneNode getNode()
    {
        return owner;
    }
     
    
    @Override
    public final SceneNode2 setMaterial(SceneNode m)
    {
		// A null mesh gives an empty tree whose fields are then set here; the cast requires m to
		// be a MeshNode or null.
		OctTree octTree = new OctTree(null, (MeshNode) m, maxLeafSize, 0,0) ;
		
		octTree.triangles = triangles;
		octTree.owner=m;
		octTree.root=null;
		
		if (root!=null)
			octTree.root=copyNode(root);		
		
		return octTree;
    }    

    
    @Override
    public final void render(BoundingBox box, Matrix4 m, ArrayList tris, boolean checknodeenabled)
    {
		// An owner without a world transform yields no triangles, and a disabled owner is skipped
		// only when checknodeenabled is set.
		if (owner!=null && owner.worldTransform==null)
			return;
		
		if (checknodeenabled && owner!=null && !owner.enabled)		
			return;
		
		Matrix4 invTransform = new Matrix4();
		// The box is copied so that moving it into local space leaves the caller's box unchanged.
		BoundingBox newBox = box.copy();
		
		//transform the box into the node's local space
		if (owner!=null)
		{
			invTransform= owner.worldTransform.copy();
			invTransform.invert();
			invTransform.transformBox(newBox);
		}
		
		//scene node transform 
		invTransform.setIdentity();
		if (m!=null)
			invTransform = m.copy();
		
		if (owner!=null)
			invTransform = invTransform.multiply(owner.worldTransform);
		
		if (root!=null)
			collectNode(root, tris, newBox, invTransform);
    }
    
    @Override
    public final void renderChildren(Matrix4 m, ArrayList tris)
    {
		// Passes the flat list rather than the tree, so every triangle is handed over without any
		// box test.
		MeshTriangleSelector.transformTriangles(m, tris, owner, triangles);				
    }         
}
