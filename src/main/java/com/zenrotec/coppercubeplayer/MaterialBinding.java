/*
 * Groups a node id, a joint index and a material; both ids start at -1 and the material at null.
 */
package com.zenrotec.coppercubeplayer;

public final class MaterialBinding
{
	public int		nodeId = -1;
	public int 		jointIndex = -1;
	public MaterialNode	material = null;
}
