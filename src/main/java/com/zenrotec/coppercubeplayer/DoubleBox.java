/*
 * Mutable holder for a single public double value.
 */
package com.zenrotec.coppercubeplayer;

public final class DoubleBox {
   public double value;
}
