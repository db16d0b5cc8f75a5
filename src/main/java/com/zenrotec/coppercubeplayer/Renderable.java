/*
 * Contract for objects that draw themselves with a Renderer through render2.
 */
package com.zenrotec.coppercubeplayer;

public interface Renderable {
   void render2(Renderer renderer);
}
