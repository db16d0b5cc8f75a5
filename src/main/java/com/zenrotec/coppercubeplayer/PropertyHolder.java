package com.zenrotec.coppercubeplayer;

/**
 * Scenes are addressed by name, and switchToScene returns a boolean result.
 */
public interface PropertyHolder {
   void setActiveCamera(CameraNode camera);

   boolean reloadScene(String name);

   boolean switchToScene(String name, boolean exactMatch);
}
