/*
 * Static float and int helpers for clamping, sign, and comparisons within a fixed tolerance of
 * 0.000001.
 */
package com.zenrotec.coppercubeplayer;

/** Basic math helper functions.
 */
public final class MathUtils {
	
	/**
	 * Expects minCap <= maxCap; otherwise values below minCap return minCap.
	 */
	public static float clamp(float value, float minCap, float maxCap)
	{
		if (value < minCap) return minCap;
		if (value > maxCap) return maxCap;
		return value;
	}

	public static int clamp(int value, int minCap, int maxCap)
	{
		if (value < minCap) return minCap;
		if (value > maxCap) return maxCap;
		return value;
	}

	public static boolean isZero(float f)
	{
		return f < 0.000001f && f > -0.000001f;
	}

	public static boolean isEqual(float f1, float f2)
	{
		// Both bounds are inclusive: isEqual(1f, 1.0000005f) is true, but a gap of 0.00001 gives
		// false.
		return ((f1 + 0.000001f >= f2) && (f1 - 0.000001f <= f2));
	}

	public static boolean isOne(float f)
	{
		return isEqual(f, 1.f);
	}

	public static float sign(float f)
	{
		return (f > 0) ? 1.f : ((f < 0) ? -1.f : 0.f);
	}

}
