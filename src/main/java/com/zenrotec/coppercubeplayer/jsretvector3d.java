/*
 * A plain holder for x, y and z doubles, filled by its constructor.
 */
package com.zenrotec.coppercubeplayer;

public class jsretvector3d {
	public jsretvector3d(double nx, double ny, double nz) {
		x = nx;
		y = ny;
		z = nz;
	}
	public double x;
	public double y;
	public double z;
}
