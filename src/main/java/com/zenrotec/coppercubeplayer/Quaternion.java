/*
 * Stores a rotation as x, y, z, w, with the identity (0,0,0,1) as default. setEuler builds it from
 * the half-angle sines and cosines of three radian angles and renormalises, and toEuler reads the
 * angles back. slerp overwrites this object with a blend of two others and leaves them unchanged,
 * because flipped copies come from scaleBy.
 */
package com.zenrotec.coppercubeplayer;

public final class Quaternion
{
	public float	x,y,z,w;
	
	public Quaternion()
	{
		x=0;
		y=0;
		z=0;
		w=1;			
	}
	
 	private Quaternion(float xx, float yy, float zz, float ww)
	{
 		x=xx;
 		y=yy;
 		z=zz;
 		w=ww;			
	}
	 
 	private Quaternion scaleBy(float f)
	{
		return new Quaternion(x*f,y*f,z*f,w*f);
	}
	
 	public final Quaternion copy()
	{
		return new Quaternion(x,y,z,w);
	}
	
 	public final void setEuler(float xrad, float yrad, float zrad)
 	{
		float dx = xrad * 0.5f;
		float sx = (float) Math.sin(dx);
		float cx = (float) Math.cos(dx);
		
		float dy = yrad * 0.5f;
		float sy = (float) Math.sin(dy);
		float cy = (float) Math.cos(dy);
		
		float dz = zrad * 0.5f;
		float sz = (float) Math.sin(dz);
		float cz = (float) Math.cos(dz);
		
		float a = cy*cz;
		float b = cz*sy;
		float c = cy*sz;
		float d = sy*sz;
		
		x = sx*a - cx*d;
		y = cx*b + sx*c;
		z = cx*c - sx*b;
		w = cx*a + sx*d;
		
        // Renormalises unless the squared length is exactly 1, so the stored rotation keeps length
        // 1 up to rounding.
        float square = x*x + y*y + z*z + w*w;
        if (square != 1.0f)
        {
            float scale = 1.0f / (float)Math.sqrt(square);
            x *= scale;
            y *= scale;
            z *= scale;
            w *= scale;        	
        }
    }    
    
 	public final void slerp(Quaternion q1, Quaternion q2, float interp)
	{
		float result = q1.x*q2.x + q1.y*q2.y + q1.z*q2.z + q1.w*q2.w;

		// q1 and -q1 encode the same rotation, so negating q1 when the dot is negative makes the
		// blend take the shorter arc and leaves the dot at 0 or above.
		if (result < 0.0f)
		{
			q1 = q1.scaleBy(-1.0f);
			result *= -1.0f;
		}		
		
		float scale0;
		float scale1;
		
		if ((0.05f) < (1.0f + result))
		{ 
			// Dots up to 0.95 use spherical weights: for example, dot 0 gives theta π/2, and
			// interp 0.5 then gives both weights sin(π/4) ≈ 0.707. Above 0.95 the angle is small,
			// and plain linear weights replace the division by a small sin(theta).
			if ((1.0f - result) >= (0.05f))
			{ 
				float theta = (float)Math.acos(result);
				float oneover_sin_theta = 1.0f / (float)Math.sin(theta);
				scale0 = (float)Math.sin((1.0f - interp) * theta) * oneover_sin_theta;
				scale1 = (float)Math.sin((interp * theta)) * oneover_sin_theta;		
			}
			else 
			{
				scale0 = 1.0f - interp;
				scale1 = interp;
			}
		}
		else 
		{
			 q2 = new Quaternion(-q1.y, q1.x, -q1.w, q1.z);
			 
			 scale0 = (float)Math.sin((0.5f - interp) * 3.1415927f);
			 scale1 = (float)Math.sin(interp*3.1415927f);
		}  
		
	    // Every input is read before this object is overwritten, so q1 or q2 may be this very
	    // quaternion.
	    Quaternion scaled0 = q1.scaleBy(scale0);
	    Quaternion scaled1 = q2.scaleBy(scale1);

	    scaled0.x+=scaled1.x; 
	    scaled0.y+=scaled1.y; 
	    scaled0.z+=scaled1.z; 
	    scaled0.w+=scaled1.w;
	    
		x=scaled0.x;    
		y=scaled0.y;
		z=scaled0.z;
		w=scaled0.w;
	}
    
 	public final void toEuler(Vector3 out)
 	{
		float ww=w*w;
		float xx=x*x;
		float yy=y*y;
		float zz=z*z;
		
		out.z=(float)Math.atan2(2.0*(x*y + z*w),(xx - yy - zz + ww));
		out.x=(float)Math.atan2(2.0*(y*z + x*w),(-xx - yy + zz + ww));
		// The argument is clamped to [-1, 1] because rounding can push it just outside, where
		// Math.asin returns NaN.
		out.y=(float)Math.asin(MathUtils.clamp(-2.0f*(x*z - y*w), -1.0f, 1.0f));
 	}

	@Override
	public final Object clone()
	{
		return copy();
	}     	
	
	@Override
	public final String toString()
	{
		return "(x: " + x + " y:" + y + " z:" + z + " w:" + w + ")";
	}

}
