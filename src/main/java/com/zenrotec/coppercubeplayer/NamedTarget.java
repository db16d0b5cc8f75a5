/*
 * Plain pairing of a scene node with a name, with no behavior.
 */
package com.zenrotec.coppercubeplayer;

public final class NamedTarget
{
   public SceneNode target;
   public String name;
}
