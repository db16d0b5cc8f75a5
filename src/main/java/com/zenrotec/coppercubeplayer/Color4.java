/*
 * Mutable float color channels, which ColorUtils.toComponents fills in the range 0 to 1.
 */
package com.zenrotec.coppercubeplayer;

public final class Color4
{
   public float red;
   public float green;
   public float blue;
   public float alpha;
}
