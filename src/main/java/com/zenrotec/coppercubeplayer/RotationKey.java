/*
 * Keyframe pairing a track time with a node rotation.
 */
package com.zenrotec.coppercubeplayer;

/**
 * Rotation key.
 */
public final class RotationKey {
    public float time;
    public Quaternion rotation;
}
