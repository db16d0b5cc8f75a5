/*
 * Plain record for one named resource: group, path, text fields, four flags and a Texture owner,
 * with no behavior.
 */
package com.zenrotec.coppercubeplayer;

public final class ResourceEntry {
   public String name;
   public String group;
   public String path;
   public boolean active;
   public boolean visible;
   public boolean locked;
   public boolean flagged;
   public String hint;
   public String extra;
   public String tag;
   public Texture owner;

   public ResourceEntry() {
      this.active = false;
      this.visible = false;
      this.locked = false;
   }
}
