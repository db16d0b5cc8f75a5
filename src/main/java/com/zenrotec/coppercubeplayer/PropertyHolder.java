package com.zenrotec.coppercubeplayer;

/**
 * Properties are addressed by name, and setProperty returns a boolean result.
 */
public interface PropertyHolder {
   void setListener(CameraNode listener);

   boolean hasProperty(String name);

   boolean setProperty(String name, boolean value);
}
