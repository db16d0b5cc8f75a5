/*
 * Ties one mesh vertex to a node, with weight and bind-pose data.
 */
package com.zenrotec.coppercubeplayer;

/**
 * Vertex weight class.
 */
public final class VertexWeight {
    public int bufferIndex;
    public int vertexIndex;
    public float weight;
    public Vector3 position;
    public Vector3 normal;
}
