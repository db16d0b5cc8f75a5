/*
 * Contract for objects that draw themselves onto a given Renderer.
 */
package com.zenrotec.coppercubeplayer;

public interface Drawable {
   void draw(Renderer renderer);
}
