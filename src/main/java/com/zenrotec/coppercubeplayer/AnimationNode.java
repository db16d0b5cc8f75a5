/*
 * Holds one node of a skeletal animation hierarchy: its rest transform, child nodes, attached mesh
 * buffer indices, keyframe lists and vertex weights. It also holds the working state that
 * SkeletalAnimator writes each frame: bind, world and local transforms, the sampled pose and the
 * pivot.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

/**
 * Node of a specific animation set form a 3D model.
 */
public final class AnimationNode {
    public String name;
    public Matrix4 restTransform = new Matrix4();
    public ArrayList children = new ArrayList();
    public ArrayList meshIndices = new ArrayList();
    public ArrayList positionKeys = new ArrayList();
    public ArrayList scaleKeys = new ArrayList();
    public ArrayList rotationKeys = new ArrayList();
    public VertexWeight[] weights;

    /**
     * Set by SkeletalAnimator.computeBindTransform to the rest transforms chained down from the
     * root.
     */
    public Matrix4 worldBindTransform = new Matrix4();
    public Matrix4 worldTransform = new Matrix4();
    public Matrix4 localTransform = new Matrix4();
    public Vector3 position = new Vector3(0f,0f,0f);
    public Vector3 scale = new Vector3(1, 1, 1);
    public Quaternion rotation = new Quaternion();
    /**
     * When still identity at binding, it becomes the inverse of worldBindTransform.
     */
    public Matrix4 pivotTransform = new Matrix4();
    /**
     * When true, applyParentTransform ignores the parent and uses localTransform alone as the
     * world transform.
     */
    public boolean dirty = false;

    /**
     * Key index hints for interpolateTracks; -1 skips the hint and forces a linear search.
     */
    public int positionChannel = -1;
    public int scaleChannel = -1;
    public int rotationChannel = -1;
}
