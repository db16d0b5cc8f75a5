/*
 * Builds six planes from the entries of a combined matrix and tests bounding boxes against them.
 * The constructor only allocates six Plane objects, so setFromMatrix must run before intersectsBox
 * gives a useful answer. After setFromMatrix, each plane has a unit-length normal with its sign
 * flipped, so a positive signed distance is the side on which a box is rejected.
 */
package com.zenrotec.coppercubeplayer;

public final class FrustumPlanes
{
	public Plane[] planes;

	public FrustumPlanes()
	{
		planes = new Plane[6];

		for (int i=0;i<6;i++)
		{
			planes[i] = new Plane();
		}
	}   

	public final void setFromMatrix(Matrix4 matrix)   
	{
		// Slot 0 (FRONT) receives the far plane and slot 1 (BACK) the near plane, as the comments
		// below show.
		final int RIGHT		= 3;	
		final int LEFT		= 2; 	
		final int BOTTOM	= 5;	
		final int TOP		= 4;	
		final int BACK		= 1;	
		final int FRONT 	= 0;	

		//left
		planes[LEFT].normal.x = matrix.m03 + matrix.m00;
		planes[LEFT].normal.y = matrix.m13 + matrix.m10;
		planes[LEFT].normal.z = matrix.m23 + matrix.m20;
		planes[LEFT].distance = matrix.m33 + matrix.m30;

		//right
		planes[RIGHT].normal.x = matrix.m03 - matrix.m00;
		planes[RIGHT].normal.y = matrix.m13 - matrix.m10;
		planes[RIGHT].normal.z = matrix.m23 - matrix.m20;
		planes[RIGHT].distance = matrix.m33 - matrix.m30;

		planes[BOTTOM].normal.x = matrix.m03 - matrix.m01;
		planes[BOTTOM].normal.y = matrix.m13 - matrix.m11;
		planes[BOTTOM].normal.z = matrix.m23 - matrix.m21;
		planes[BOTTOM].distance = matrix.m33 - matrix.m31;

		planes[TOP].normal.x = matrix.m03 + matrix.m01;
		planes[TOP].normal.y = matrix.m13 + matrix.m11;
		planes[TOP].normal.z = matrix.m23 + matrix.m21;
		planes[TOP].distance = matrix.m33 + matrix.m31;

		//far
		planes[FRONT].normal.x = matrix.m03 - matrix.m02;
		planes[FRONT].normal.y = matrix.m13 - matrix.m12;
		planes[FRONT].normal.z = matrix.m23 - matrix.m22;
		planes[FRONT].distance = matrix.m33 - matrix.m32;

		//near
		planes[BACK].normal.x = matrix.m02;
		planes[BACK].normal.y = matrix.m12;
		planes[BACK].normal.z = matrix.m22;
		planes[BACK].distance = matrix.m32;

		for (Plane p : planes)
		{
			// Dividing by the length makes the normal unit length, so dist in intersectsBox is a
			// true distance. For example, raw normal (0,0,2) with distance 4 gives fac -0.5, so
			// the normal becomes (0,0,-1) and the distance -2.
			float fac = (float)(1.0 / p.normal.length());
			
			fac = -fac;
			
			p.normal = p.normal.scaled(fac);
			p.distance = p.distance * fac;
		}
	}

	public final boolean intersectsBox(BoundingBox b)
	{ 
		final double fudge = 0.000001;

		Vector3 edges[] = b.corners();

		for(int i = 0; i < 6; ++i)
		{					
			int out=0;
			// The loop stops at the first corner that is not clearly positive, so out reaches 8
			// only when all eight corners lie beyond fudge on the positive side.
			for( int j = 0; j < 8; j += 1)
			{					
				// classify the corner against the plane, treating values near zero as on the plane
				Plane pl = planes[i];
				
				float dist = pl.normal.dot(edges[j]) + pl.distance;
				
				int c;
				
				if (dist < -fudge)
				{
					c = -1;
				}
				else if (dist > fudge)
				{
					c = 1;
				}
				else c = 0;				
				
				if(c != 1)
				{
					break;
				}
				out++;
			}
			
			// all corners lie on the positive side of this plane
			if(out==8) return false;
		}
		// The test can return true for a box that is outside, because a box is rejected only when
		// a single plane has every corner on its positive side.
		return true;
	}
}
