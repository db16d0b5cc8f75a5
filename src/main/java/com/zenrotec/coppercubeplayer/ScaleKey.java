/*
 * Keyframe pairing a track time with a node scale.
 */
package com.zenrotec.coppercubeplayer;

/**
 * Scale key.
 */
public final class ScaleKey {
    public float time;
    public Vector3 scale;
}
