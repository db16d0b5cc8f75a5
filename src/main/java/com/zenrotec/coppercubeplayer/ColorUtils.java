/*
 * Packs, unpacks and blends colors stored as 0xAARRGGBB ints.
 */
package com.zenrotec.coppercubeplayer;

public final class ColorUtils
{
   public static int argb(int alpha, int red, int green, int blue)
   {
      return ((alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255);
   }

   public static Color4 toComponents(int packedColor)
   {
      Color4 components = new Color4();
      components.red = (float)((packedColor & 0xFF0000) >> 16) / 255f;
      components.green = (float)((packedColor & 0x00FF00) >> 8) / 255f;
      components.blue = (float)(packedColor & 0x0000FF) / 255f;
      // The alpha mask yields a negative int, so >>> keeps the sign bit from spreading; 0x80000000
      // gives 128/255.
      components.alpha = (float)((packedColor & 0xFF000000) >>> 24) / 255f;

      return components;
   }

   public static int lerp(int color0, int color1, float t)
   {
      // t weights color0 and 1 - t weights color1, so t = 1 gives color0. Red 200 in color0 and
      // 100 in color1 with t = 0.25 gives 125, truncated by the cast.
      float invAmt = 1f - t;
      int alpha = (int)(invAmt * (float)((color1 & 0xFF000000) >>> 24) + t * (float)((color0 & 0xFF000000) >>> 24));
      int red = (int)(invAmt * (float)((color1 & 0x00FF0000) >> 16) + t * (float)((color0 & 0x00FF0000) >> 16));
      int green = (int)(invAmt * (float)((color1 & 0x0000FF00) >> 8) + t * (float)((color0 & 0x0000FF00) >> 8));
      int blue = (int)(invAmt * (float)(color1 & 0x000000FF) + t * (float)(color0 & 0x000000FF));

      return argb(alpha, red, green, blue);
   }
}
