/*
 * Animates meshes by skinning them to a node hierarchy driven by keyframes. After meshes and nodes
 * are added, finalize finds the root nodes and captures each weighted vertex's bind position and
 * normal. It also builds the bind and pivot transforms and a first bounding box. For each frame,
 * advance samples every track at a time, blends the result with the current pose by a weight and
 * rebuilds local transforms. update then chains these into world transforms, hands them to
 * attached meshes and rewrites vertices as weighted sums of posed bind data. buildPose refreshes
 * the bounds afterwards.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

/**
 * Animation set.
 */
public final class SkeletalAnimator extends ObjectTemplate {
    /**
     * Largest last-key time across all tracks, set by finalize. For example, a position track
     * ending at 2.5 and a rotation track ending at 4.0 give 4.0.
     */
    private float duration = 0;
    /**
     * Indexed by VertexWeight.bufferIndex and by AnimationNode.meshIndices entries, so the order
     * of addMesh calls fixes these indices.
     */
    public MeshBuffer[] meshes;
    public ArrayList nodes = new ArrayList();
    /**
     * Rebuilt by finalize from nodes that appear in no other node's children list; traversals
     * start here.
     */
    public ArrayList rootNodes = new ArrayList();
    public float timeOffset = 0;

    /**
     * Time of the last advance call. advance skips its work when the same time comes again at full
     * weight after a call at full weight.
     */
    private float lastTime;
    private float lastWeight;
    /**
     * Set by finalize when any node has keys or weights. While it is false, advance and update do
     * nothing.
     */
    private boolean hasKeyframes;
    /**
     * getBoundingBox returns this same instance, so callers see later changes made by buildPose
     * and finalize.
     */
    private BoundingBox poseBuffer = new BoundingBox();
    public BoundingBox bindPoseBuffer = new BoundingBox();
    /**
     * One array per mesh and one flag per vertex. A set flag means the vertex already received its
     * first weighted contribution in the current update.
     */
    private boolean[][] writtenFlags;
    /**
     * Makes finalize capture bind positions and normals only once. Later calls would otherwise
     * read vertices that skinning has already overwritten.
     */
    private boolean bindingsResolved;

    /**
     * 0 snaps to the bracketing key, 1 interpolates linearly between keys.
     */
    private int blendMode = 1;

    /**
     * Writes the pose of node at time into position, scale and rotation in place; a track with no
     * key at or after time leaves its output as passed in. Each track finds the first key whose
     * time is at or after time. The channel hint, or the key after it, is tried before a linear
     * scan from the start.
     */
    private void interpolateTracks(float time, AnimationNode node, Vector3 position, int positionChannel, Vector3 scale, int scaleChannel, Quaternion rotation, int rotationChannel) {
        ArrayList posList = node.positionKeys;
        ArrayList scaleList = node.scaleKeys;
        ArrayList rotList = node.rotationKeys;

        if (posList.size() > 0) {
            int index = -1;
            // The hint is accepted only if the key before it is strictly earlier than time and the
            // hint itself is not earlier. This gives the same key the scan would find.
            if (positionChannel >= 0 && positionChannel < posList.size()
                    && positionChannel > 0
                    && ((PositionKey) posList.get(positionChannel)).time >= time
                    && ((PositionKey) posList.get(positionChannel - 1)).time < time)
                index = positionChannel;
            else if (positionChannel >= 0 && positionChannel < posList.size() && positionChannel + 1 < posList.size()
                    && ((PositionKey) posList.get(positionChannel + 1)).time >= time
                    && ((PositionKey) posList.get(positionChannel)).time < time)
                index = positionChannel + 1;

            if (index == -1)
                for (int k = 0; k < posList.size(); k++)
                    if (((PositionKey) posList.get(k)).time >= time) {
                        index = k;
                        break;
                    }

            if (index != -1) {
                // With index 0, time is at or before the first key, so that key is copied and
                // there is no earlier key to blend with.
                if (blendMode == 0 || index == 0) {
                    PositionKey key = (PositionKey) posList.get(index);
                    position.copyFrom(key.value);
                } else if (blendMode == 1) {
                    // The key before a is strictly earlier than time, so end+start equals
                    // b.time-a.time and is never zero. For b.time 2, a.time 4 and time 3, factor
                    // is -0.5, and scaling by start (-1) gives 0.5, the midpoint from a toward b.
                    PositionKey a = (PositionKey) posList.get(index);
                    PositionKey b = (PositionKey) posList.get(index - 1);
                    float end = b.time - time;
                    float start = time - a.time;
                    float factor = 1 / (end + start);
                    position.copyFrom(b.value.minus(a.value).scaleThis(factor).scaleThis(start).addBy(a.value));
                }
            }
        }

        // Scale follows the same key search and interpolation as position.
        if (scaleList.size() > 0) {
            int index = -1;
            if (scaleChannel >= 0 && scaleChannel < scaleList.size()
                    && scaleChannel > 0
                    && ((ScaleKey) scaleList.get(scaleChannel)).time >= time
                    && ((ScaleKey) scaleList.get(scaleChannel - 1)).time < time)
                index = scaleChannel;
            else if (scaleChannel >= 0 && scaleChannel < scaleList.size() && scaleChannel + 1 < scaleList.size()
                    && ((ScaleKey) scaleList.get(scaleChannel + 1)).time >= time
                    && ((ScaleKey) scaleList.get(scaleChannel)).time < time)
                index = scaleChannel + 1;

            if (index == -1)
                for (int k = 0; k < scaleList.size(); k++)
                    if (((ScaleKey) scaleList.get(k)).time >= time) {
                        index = k;
                        break;
                    }

            if (index != -1) {
                if (blendMode == 0 || index == 0) {
                    ScaleKey key = (ScaleKey) scaleList.get(index);
                    scale.copyFrom(key.scale);
                } else if (blendMode == 1) {
                    ScaleKey a = (ScaleKey) scaleList.get(index);
                    ScaleKey b = (ScaleKey) scaleList.get(index - 1);
                    float end = b.time - time;
                    float start = time - a.time;
                    float factor = 1 / (end + start);
                    scale.copyFrom(b.scale.minus(a.scale).scaleThis(factor).scaleThis(start).addBy(a.scale));
                }
            }
        }

        // Rotation uses the same key search, but slerps between the keys instead of interpolating
        // linearly.
        if (rotList.size() > 0) {
            int index = -1;
            if (rotationChannel >= 0 && rotationChannel < rotList.size()
                    && rotationChannel > 0
                    && ((RotationKey) rotList.get(rotationChannel)).time >= time
                    && ((RotationKey) rotList.get(rotationChannel - 1)).time < time)
                index = rotationChannel;
            else if (rotationChannel >= 0 && rotationChannel < rotList.size() && rotationChannel + 1 < rotList.size()
                    && ((RotationKey) rotList.get(rotationChannel + 1)).time >= time
                    && ((RotationKey) rotList.get(rotationChannel)).time < time)
                index = rotationChannel + 1;

            if (index == -1)
                for (int k = 0; k < rotList.size(); k++)
                    if (((RotationKey) rotList.get(k)).time >= time) {
                        index = k;
                        break;
                    }

            if (index != -1) {
                if (blendMode == 0 || index == 0) {
                    RotationKey key = (RotationKey) rotList.get(index);
                    rotation.x = key.rotation.x;
                    rotation.y = key.rotation.y;
                    rotation.z = key.rotation.z;
                    rotation.w = key.rotation.w;
                } else if (blendMode == 1) {
                    RotationKey a = (RotationKey) rotList.get(index);
                    RotationKey b = (RotationKey) rotList.get(index - 1);
                    float end = b.time - time;
                    float start = time - a.time;
                    // The fraction is 0 at a.time and 1 at b.time, as in the position case.
                    rotation.slerp(a.rotation, b.rotation, start / (end + start));
                }
            }
        }
    }

    /**
     * Moves every vertex weighted to this node by the node's current pose, then recurses into its
     * children. The first contribution a vertex gets in an update overwrites it and later ones add
     * to it, so the vertex ends as the weighted sum over all its nodes.
     */
    private void skinNodeVertices(AnimationNode node, boolean skinNormals) {
        if (node.weights != null) {
            // pivotTransform is the inverse world bind transform, so bind-space positions are
            // first brought into node space and then posed by the current world transform.
            Matrix4 pose = node.worldTransform.multiply(node.pivotTransform);
            float pm00 = pose.m00;
            float pm01 = pose.m01;
            float pm02 = pose.m02;
            float pm10 = pose.m10;
            float pm11 = pose.m11;
            float pm12 = pose.m12;
            float pm20 = pose.m20;
            float pm21 = pose.m21;
            float pm22 = pose.m22;
            float pm30 = pose.m30;
            float pm31 = pose.m31;
            float pm32 = pose.m32;
            float nmx = 0, nmy = 0, nmz = 0;

            for (int i = 0; i < node.weights.length; i++) {
                VertexWeight weight = node.weights[i];
                float px = weight.position.x;
                float py = weight.position.y;
                float pz = weight.position.z;
                // Row-vector convention: the translation lives in m30, m31 and m32.
                float pmx = px * pm00 + py * pm10 + pz * pm20 + pm30;
                float pmy = px * pm01 + py * pm11 + pz * pm21 + pm31;
                float pmz = px * pm02 + py * pm12 + pz * pm22 + pm32;

                if (skinNormals) {
                    float nx = weight.normal.x;
                    float ny = weight.normal.y;
                    float nz = weight.normal.z;
                    // Normals use only the 3x3 part, so translation does not affect them; the
                    // result is not renormalized.
                    nmx = nx * pm00 + ny * pm10 + nz * pm20;
                    nmy = nx * pm01 + ny * pm11 + nz * pm21;
                    nmz = nx * pm02 + ny * pm12 + nz * pm22;
                }

                // bufferIndex selects the mesh buffer and vertexIndex the vertex inside it.
                Vertex vertex = meshes[weight.bufferIndex].vertices[weight.vertexIndex];
                float factor = weight.weight;

                // Flags are cleared by update before skinning begins, so they must be allocated by
                // finalize first.
                if (!this.writtenFlags[weight.bufferIndex][weight.vertexIndex]) {
                    this.writtenFlags[weight.bufferIndex][weight.vertexIndex] = true;
                    vertex.position.x = pmx * factor;
                    vertex.position.y = pmy * factor;
                    vertex.position.z = pmz * factor;
                    if (skinNormals) {
                        vertex.normal.x = nmx * factor;
                        vertex.normal.y = nmy * factor;
                        vertex.normal.z = nmz * factor;
                    }
                } else {
                    vertex.position.x += pmx * factor;
                    vertex.position.y += pmy * factor;
                    vertex.position.z += pmz * factor;
                    if (skinNormals) {
                        vertex.normal.x += nmx * factor;
                        vertex.normal.y += nmy * factor;
                        vertex.normal.z += nmz * factor;
                    }
                }
            }
        }

        for (int i = 0; i < node.children.size(); i++) {
            skinNodeVertices((AnimationNode) node.children.get(i), skinNormals);
        }
    }

    /**
     * Called with (null, null), it walks every root. For each node it stores the world bind
     * transform, resets the local transform to rest and the world transform to bind, and derives
     * the pivot. A null node with a non-null parent does nothing.
     */
    private void computeBindTransform(AnimationNode node, AnimationNode parent) {
        if (node != null || parent == null) {
            if (node == null) {
                for (int j = 0; j < this.rootNodes.size(); j++)
                    computeBindTransform((AnimationNode) this.rootNodes.get(j), null);
            } else {
                if (parent == null) {
                    node.worldBindTransform = node.restTransform.copy();
                } else {
                    node.worldBindTransform = parent.worldBindTransform.multiply(node.restTransform);
                }

                node.localTransform = node.restTransform.copy();
                node.worldTransform = node.worldBindTransform.copy();
                // A pivot that is not identity is kept as it is. The inverse bind is computed only
                // when none has been set yet.
                if (node.pivotTransform.isIdentity()) {
                    node.pivotTransform = node.worldBindTransform.copy();
                    node.pivotTransform.invert();
                }

                for (int j = 0; j < node.children.size(); j++)
                    computeBindTransform((AnimationNode) node.children.get(j), node);
            }
        }
    }

    @Override
    public final int getSize() {
        return (int) Math.floor(duration);
    }

    public ArrayList clips = new ArrayList();
    /**
     * Returns the first clip whose name matches case-insensitively, or null for a null name or no
     * match.
     */
    public final NamedVector findClip(String name) {
        if (name != null) {
            int cc = clips.size();
            name = name.toLowerCase();
            for (int c = 0; c < cc; c++) {
                NamedVector clip = (NamedVector) clips.get(c);
                if (clip.name != null && clip.name.toLowerCase().equals(name)) {
                    return clip;
                }
            }
        }
        return null;
    }

    /**
     * Grows the array by exactly one each call and appends, so existing buffer indices stay valid.
     */
    public final void addMesh(MeshBuffer mesh) {
        if (this.meshes == null) {
            this.meshes = new MeshBuffer[1];
            this.meshes[0] = mesh;
        } else {
            MeshBuffer[] scratch = this.meshes;
            this.meshes = new MeshBuffer[scratch.length + 1];
            for (int i = 0; i < scratch.length; i++) {
                this.meshes[i] = scratch[i];
            }
            this.meshes[scratch.length] = mesh;
        }
    }

    /**
     * With a null node it starts from every root. It sets each world transform to the parent's
     * world transform times the local one, or to the local one alone for roots and dirty nodes.
     */
    public final void applyParentTransform(AnimationNode node, AnimationNode parent) {
        if (node == null) {
            for (int j = 0; j < this.rootNodes.size(); j++)
                applyParentTransform((AnimationNode) this.rootNodes.get(j), null);
        } else {
            if (parent != null && node.dirty == false ) {
                node.worldTransform = parent.worldTransform.multiply(node.localTransform);
            } else {
                node.worldTransform = node.localTransform.copy();
            }

            for (int j = 0; j < node.children.size(); j++)
                applyParentTransform((AnimationNode) node.children.get(j), node);
        }
    }

    public boolean upToDate = true;
    /**
     * Needs finalize to have run, since it uses writtenFlags and meshes. Call it after advance so
     * the local transforms are current. It propagates the transforms, gives each attached mesh its
     * node's world transform, clears the flags and reskins from the roots.
     */
    public final void update(boolean normals) {
        if (hasKeyframes) {
            upToDate = false;
            applyParentTransform(null, null);

            for (int j = 0; j < this.nodes.size(); j++) {
                AnimationNode node = (AnimationNode) this.nodes.get(j);
                for (int k = 0; k < node.meshIndices.size(); k++) {
                    // meshIndices holds boxed Integers; each one names a buffer in meshes.
                    MeshBuffer buffer = this.meshes[(Integer) node.meshIndices.get(k)];
                    buffer.transform = node.worldTransform.copy();
                }
            }

            for (int j = 0; j < this.meshes.length; j++) {
                boolean[] flags = this.writtenFlags[j];
                for (int k = 0; k < flags.length; k++)
                    flags[k] = false;
            }

            for (int j = 0; j < this.rootNodes.size(); j++)
                skinNodeVertices((AnimationNode) this.rootNodes.get(j), normals);
        }
    }


    /**
     * Samples all tracks at the given time, blends them into each node by weight, then rebuilds
     * local transforms. Returns false with no changes when there are no keyframes, when the time
     * repeats at weight 1 after a call at weight 1, or when weight is negative. In the negative
     * case lastTime is still updated.
     */
    public final boolean advance(float time, float weight) {
        // finalize sets lastTime and lastWeight to -1, so the first call after it always passes
        // this check.
        if (hasKeyframes && (!MathUtils.isEqual(lastTime, time) || weight != 1.0 || lastWeight != 1.0)) {
            lastTime = time;
            lastWeight = weight;
            // lastTime and lastWeight are recorded before this return, so a negative call still
            // changes what counts as a repeat.
            if (weight < 0)
                return false;

            // At full weight the sampled values replace the node's pose. Because copies of the
            // current values are passed in, tracks past their last key keep the current value.
            if (MathUtils.isEqual(weight, 1)) {
                for (int k = 0; k < nodes.size(); k++) {
                    AnimationNode node = (AnimationNode) nodes.get(k);
                    Vector3 position = node.position.copy();
                    Vector3 scale = node.scale.copy();
                    Quaternion rotation = node.rotation.copy();
                    interpolateTracks(time, node,
                            position, node.positionChannel,
                            scale, node.scaleChannel,
                            rotation, node.rotationChannel);
                    node.position = position.copy();
                    node.scale = scale.copy();
                    node.rotation = rotation.copy();
                }
            } else {
                for (int k = 0; k < nodes.size(); k++) {
                    AnimationNode node = (AnimationNode) nodes.get(k);

                    Vector3 position = node.position.copy();
                    Vector3 scale = node.scale.copy();
                    Quaternion rotation = node.rotation.copy();
                    Vector3 targetPosition = position.copy();
                    Vector3 targetScale = scale.copy();
                    Quaternion targetQuaternion = rotation.copy();
                    // The targets start as the current pose and are overwritten only where a key
                    // at or after time exists.
                    interpolateTracks(time, node,
                            targetPosition, node.positionChannel,
                            targetScale, node.scaleChannel,
                            targetQuaternion, node.rotationChannel);
                    node.position = targetPosition.lerp(position, weight);
                    node.scale = targetScale.lerp(scale, weight);

                    // Rotation blends between the previous rotation and the sampled one by weight,
                    // written into node.rotation in place.
                    node.rotation.slerp(rotation, targetQuaternion, weight);
                }
            }

            for (int k = 0; k < nodes.size(); k++) {
                AnimationNode node = (AnimationNode) nodes.get(k);
                // A node with no tracks at all goes back to its rest transform instead of a
                // transform built from its pose.
                if (node.positionKeys.size() <= 0 && node.scaleKeys.size() <= 0 && node.rotationKeys.size() <= 0)
                    node.localTransform = node.restTransform.copy();
                else {
                    if (node.rotation == null)
                        node.rotation = new Quaternion();
                    if (node.position == null)
                        node.position = new Vector3();
                    Quaternion q = node.rotation;
                    // Writes the rotation of q into the upper 3x3 in the same row-vector layout
                    // that skinNodeVertices reads, with the last column set to (0, 0, 0, 1).
                    Matrix4 mat = new Matrix4(false);
                    mat.m00 = 1.0f - 2.0f * q.y * q.y - 2.0f * q.z * q.z;
                    mat.m10 = 2.0f * q.x * q.y + 2.0f * q.z * q.w;
                    mat.m20 = 2.0f * q.x * q.z - 2.0f * q.y * q.w;
                    mat.m30 = 0.0f;
                    mat.m01 = 2.0f * q.x * q.y - 2.0f * q.z * q.w;
                    mat.m11 = 1.0f - 2.0f * q.x * q.x - 2.0f * q.z * q.z;
                    mat.m21 = 2.0f * q.z * q.y + 2.0f * q.x * q.w;
                    mat.m31 = 0.0f;
                    mat.m02 = 2.0f * q.x * q.z + 2.0f * q.y * q.w;
                    mat.m12 = 2.0f * q.z * q.y - 2.0f * q.x * q.w;
                    mat.m22 = 1.0f - 2.0f * q.x * q.x - 2.0f * q.y * q.y;
                    mat.m32 = 0.0f;

                    mat.m03 = 0;
                    mat.m13 = 0;
                    mat.m23 = 0;
                    mat.m33 = 1;
                    mat.identity = false;
                    node.localTransform = mat;

                    Vector3 vSrc = node.position;
                    float vx = vSrc.x;
                    float vy = vSrc.y;
                    float vz = vSrc.z;
                    // m03, m13 and m23 are 0 and m33 is 1, so only m30, m31 and m32 change. They
                    // receive the position, for example (1, 2, 3) gives a translation row of 1, 2
                    // and 3.
                    node.localTransform.m00 += node.localTransform.m03 * vx;
                    node.localTransform.m01 += node.localTransform.m03 * vy;
                    node.localTransform.m02 += node.localTransform.m03 * vz;
                    node.localTransform.m10 += node.localTransform.m13 * vx;
                    node.localTransform.m11 += node.localTransform.m13 * vy;
                    node.localTransform.m12 += node.localTransform.m13 * vz;
                    node.localTransform.m20 += node.localTransform.m23 * vx;
                    node.localTransform.m21 += node.localTransform.m23 * vy;
                    node.localTransform.m22 += node.localTransform.m23 * vz;
                    node.localTransform.m30 += node.localTransform.m33 * vx;
                    node.localTransform.m31 += node.localTransform.m33 * vy;
                    node.localTransform.m32 += node.localTransform.m33 * vz;
                    node.localTransform.identity = false;

                    // Clearing dirty makes applyParentTransform chain this node under its parent
                    // again.
                    node.dirty = false;

                    // Scale is applied only for nodes with scale keys, by multiplying the first
                    // three rows by x, y and z. A scale of exactly (1, 1, 1) skips the multiply.
                    if (node.scaleKeys.size() > 0)
                        if (node.scale != null) {
                            Vector3 vScale = node.scale;

                            if (!(MathUtils.isEqual(vScale.x, 1) && MathUtils.isEqual(vScale.y, 1) && MathUtils.isEqual(vScale.z, 1))) {
                                node.localTransform.m00 *= vScale.x;
                                node.localTransform.m01 *= vScale.x;
                                node.localTransform.m02 *= vScale.x;
                                node.localTransform.m03 *= vScale.x;
                                node.localTransform.m10 *= vScale.y;
                                node.localTransform.m11 *= vScale.y;
                                node.localTransform.m12 *= vScale.y;
                                node.localTransform.m13 *= vScale.y;
                                node.localTransform.m20 *= vScale.z;
                                node.localTransform.m21 *= vScale.z;
                                node.localTransform.m22 *= vScale.z;
                                node.localTransform.m23 *= vScale.z;
                            }
                        }
                }
            }

            upToDate = true;
            return true;
        }

        return false;
    }

    @Override
    public final Boolean isStatic() {
        return !hasKeyframes;
    }

    /**
     * Refreshes the pose bounding box from the current vertices. The first buffer's bounds are
     * used as they are; later buffers are first moved by their transform when they have one.
     */
    public final void buildPose() {
        poseBuffer.reset();
        if (meshes != null && meshes.length > 0) {
            MeshBuffer buff = meshes[0];
            buff.updateVertices();
            poseBuffer.min = buff.bounds.min.copy();
            poseBuffer.max = buff.bounds.max.copy();

            for (int i = 1; i < meshes.length; i++) {
                buff = meshes[i];
                buff.updateVertices();

                if (buff.transform == null) {
                    poseBuffer.extendBox(buff.bounds);
                } else {
                    BoundingBox cube = buff.bounds.copy();
                    buff.transform.transformBox(cube);
                    poseBuffer.extendBox(cube);
                }
            }
        }
    }

    @Override
    public final BoundingBox getBoundingBox() {
        return poseBuffer;
    }

    @Override
    public final BoundingBox getBindPoseBoundingBox() {
        return bindPoseBuffer;
    }

    /**
     * Prepares the animator after all meshes and nodes are added, and must run before advance or
     * update. It uses meshes.length directly, so at least one mesh must have been added.
     */
    @Override
    public final void finalize() {
        lastTime = -1;
        lastWeight = -1;
        boolean found;

        // A node is a root when no node lists it among its children; this check costs nodes
        // squared times children.
        rootNodes.clear();
        for (int j = 0; j < nodes.size(); j++) {
            found = false;
            for (int k = 0; k < nodes.size(); k++) {
                AnimationNode ank = (AnimationNode) nodes.get(k);
                for (int m = 0; m < ank.children.size(); m++)
                    if (ank.children.get(m) == nodes.get(j)) found = true;
            }
            if (!found) {
                rootNodes.add(nodes.get(j));
            }
        }

        // All flags start false, sized to each buffer's vertex count at this point.
        writtenFlags = new boolean[meshes.length][];
        for (int j = 0; j < meshes.length; j++) {
            int vcount = meshes[j].getVertexCount();
            boolean[] buff = new boolean[vcount];
            writtenFlags[j] = buff;
            for (int k = 0; k < vcount; k++)
                buff[k] = false;
        }

        hasKeyframes = false;

        // Nodes with weights but no keys still count, so skinning runs and the duration stays 0.
        for (int j = 0; j < nodes.size(); j++) {
            AnimationNode ln = (AnimationNode) nodes.get(j);
            if (ln.positionKeys.size() > 0 || ln.scaleKeys.size() > 0 || ln.rotationKeys.size() > 0 || ln.weights != null) {
                hasKeyframes = true;
                break;
            }
        }

        if (hasKeyframes) {
            duration = 0;

            // Only the last key of each list is read; its time sets the duration.
            for (int j = 0; j < nodes.size(); j++) {
                AnimationNode node = (AnimationNode) nodes.get(j);

                if (node.positionKeys.size() > 0) {
                    PositionKey key = (PositionKey) node.positionKeys.get(node.positionKeys.size() - 1);
                    if (key.time > duration) duration = key.time;
                }

                if (node.scaleKeys.size() > 0) {
                    ScaleKey key = (ScaleKey) node.scaleKeys.get(node.scaleKeys.size() - 1);
                    if (key.time > duration) duration = key.time;
                }

                if (node.rotationKeys.size() > 0) {
                    RotationKey key = (RotationKey) node.rotationKeys.get(node.rotationKeys.size() - 1);
                    if (key.time > duration) duration = key.time;
                }
            }
        }

        if (hasKeyframes && !bindingsResolved) {
            bindingsResolved = true;

            for (int j = 0; j < nodes.size(); j++) {
                AnimationNode ln = (AnimationNode) nodes.get(j);

                if (ln.weights != null)
                    for (int k = 0; k < ln.weights.length; k++) {
                        VertexWeight vw = ln.weights[k];
                        int bufferId = vw.bufferIndex;
                        int vertexId = vw.vertexIndex;
                        // The vertex contents at this moment become the bind data that
                        // skinNodeVertices transforms on every update.
                        Vertex vert = meshes[bufferId].vertices[vertexId];
                        vw.position = vert.position.copy();
                        vw.normal = vert.normal.copy();
                    }
            }
        }

        // Mesh transforms are copied right after this, so they get each node's bind world
        // transform.
        computeBindTransform(null, null);

        for (int j = 0; j < nodes.size(); j++) {
            AnimationNode node = (AnimationNode) nodes.get(j);
            for (int k = 0; k < node.meshIndices.size(); k++) {
                MeshBuffer buffer = this.meshes[(Integer) node.meshIndices.get(k)];
                buffer.transform = node.worldTransform.copy();
            }
        }

        // Builds the initial bounds from the stored bounds, without calling updateVertices as
        // buildPose does.
        if (meshes != null && meshes.length != 0) {
            MeshBuffer buffer = meshes[0];
            poseBuffer.min = buffer.bounds.min.copy();
            poseBuffer.max = buffer.bounds.max.copy();

            for (int k = 1; k < meshes.length; k++) {
                buffer = meshes[k];
                if (buffer.transform == null) poseBuffer.extendBox(buffer.bounds);
                else {
                    BoundingBox box = buffer.bounds.copy();
                    buffer.transform.transformBox(box);
                    poseBuffer.extendBox(box);
                }
            }
        } else
            poseBuffer.reset();

        // Prints a one-line summary of keyframe presence, root count and duration to standard
        // output.
        String msg = "HasAnimation:" + hasKeyframes + " Roots:" + rootNodes.size() + " Frames:" + duration;
        System.out.println(msg);
    }
}
