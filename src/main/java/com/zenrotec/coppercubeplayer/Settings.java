/*
 * Public static options any code can read or change; clearColor uses ColorUtils' 0xAARRGGBB
 * layout, giving opaque black.
 */
package com.zenrotec.coppercubeplayer;

public final class Settings
{
   public static boolean logEnabled = false;
   public static boolean profiling = false;
   public static boolean vsync = true;
   public static boolean windowed = false;
   public static float scale = 1.0f;
   public static float inverseDensity = 1.0f;
   public static int clearColor = 0xFF000000;
   public static String loadingText = "";
   public static String defaultFile = "def.ccb";
   public static String title = "";
}
