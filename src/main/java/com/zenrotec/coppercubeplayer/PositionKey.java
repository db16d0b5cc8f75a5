/*
 * Keyframe pairing a track time with a node position.
 */
package com.zenrotec.coppercubeplayer;

/**
 * Position key.
 */
public final class PositionKey {
    public float time;
    public Vector3 value;
}
