package com.zenrotec.coppercubeplayer;

/**
 * Mutable vector. Methods returning a new Vector3 leave this unchanged; the InPlace, scaleBy,
 * scaleThis, addBy, setLength and normalize methods change this.
 */
public final class Vector3
{
	public float x;
	public float y;
	public float z;

	public Vector3()
	{
		x = 0;
		y = 0;
		z = 0;
	}

	public Vector3(float sx, float sy, float sz)
	{
		x = sx;
		y = sy;
		z = sz;
	}

	public final Vector3 copy()
	{
		return new Vector3(x, y, z);
	}

	/**
	 * Rescales in place to newlength, e.g. (3,4,0) with newlength 10 becomes (6,8,0). A squared
	 * length under 1e-07 is left as is to avoid dividing by near zero.
	 */
	public final Vector3 setLength(float newlength)
	{
		float lengthSqr = x*x + y*y + z*z;

		// near-zero length: leave unchanged
		if (lengthSqr > -1e-07f && lengthSqr < 1e-07f)
			return this;

		float f = newlength / (float)Math.sqrt(lengthSqr);
		x *= f;
		y *= f;
		z *= f;

		return this;
	}

	/**
	 * m weights this vector: m=1 gives a copy of this, m=0 gives other, m=0.5 the midpoint.
	 */
	public final Vector3 lerp(Vector3 other, float m)
	{
		return new Vector3(x*m + other.x*(1.0f-m),
						   y*m + other.y*(1.0f-m),
						   z*m + other.z*(1.0f-m));
	}

	public final void set(float fromx, float fromy, float fromz)
	{
		x = fromx;
		y = fromy;
		z = fromz;
	}

	public final void copyTo(Vector3 target)
	{
		target.x = x;
		target.y = y;
		target.z = z;
	}

	public final Vector3 scaled(float scalar)
	{
		return new Vector3(x*scalar, y*scalar, z*scalar);
	}

	public final Vector3 minus(Vector3 other)
	{
		return new Vector3(x - other.x, y - other.y, z - other.z);
	}

	public final void normalize()
	{
		float magnitude = x*x + y*y + z*z;

		// near-zero length: leave unchanged
		if (magnitude > -1e-07f && magnitude < 1e-07f)
			return;

		// Invert once, then multiply three times.
		magnitude = 1.0f / (float)Math.sqrt(magnitude);
		x *= magnitude;
		y *= magnitude;
		z *= magnitude;        
	}

	public final void scaleBy(float scalar)
	{
		this.x = x*scalar;
		this.y = y*scalar;
		this.z = z*scalar;
	}

	public final void subtractInPlace(Vector3 other)
	{
		this.x = this.x - other.x;
		this.y = this.y - other.y;
		this.z = this.z - other.z;
	}

	@Override
	public final Object clone()
	{
		return this.copy();
	}

	public final boolean isZero()
	{
		return MathUtils.isZero(x) && MathUtils.isZero(y) && MathUtils.isZero(z);
	}

	public final float length()
	{
		return (float)Math.sqrt(x*x + y*y + z*z);
	}

	public final Vector3 scaleThis(float scalar)
	{
		x = x*scalar;
		y = y*scalar;
		z = z*scalar;
		return this;
	}

	public final Vector3 plus(Vector3 other)
	{
		return new Vector3(x + other.x, y + other.y, z + other.z);
	}

	public final float lengthSquared()
	{
		return x*x + y*y + z*z;
	}

	/**
	 * Angle is in degrees; 0.0174532925 is pi/180. Rotates about the Y axis and keeps y, e.g.
	 * (1,0,0) by 90 gives about (0,0,1).
	 */
	public final void rotateY(float angle)
	{
		float angleRadians = 0.0174532925f * angle;

		float c = (float)Math.cos(angleRadians);
		float d = (float)Math.sin(angleRadians);

		// zc is taken before x is overwritten, since both new values need the old x.
		float zc = x*d + z*c;
		x = x*c - z*d;
		z = zc;
	}

	public final void addInPlace(Vector3 other)
	{
		x = x + other.x;
		y = y + other.y;
		z = z + other.z;
	}

	/**
	 * Returns yaw in y and pitch in x, both in degrees wrapped into [0,360); z stays 0. E.g.
	 * (0,0,1) gives (0,0,0), (1,0,0) gives yaw 90, (0,1,0) gives pitch 270.
	 */
	public final Vector3 toAngles()
	{
		final float radToDeg = 57.295776f;

		Vector3 out = new Vector3();
		out.y = (float)Math.atan2(this.x, this.z) * radToDeg;
		if(out.y < 0.0f)
			out.y += 360.0f;
		if(out.y >= 360.0f)
			out.y -= 360.0f;

		out.x = (float)Math.atan2((float)Math.sqrt(this.x*this.x + this.z*this.z), this.y) * radToDeg - 90.0f;
		if(out.x < 0.0f)
			out.x += 360.0f;
		if(out.x >= 360.0f)
			out.x -= 360.0f;

		return out;
	}

	public final Vector3 addBy(Vector3 other)
	{
		x = x + other.x;
		y = y + other.y;
		z = z + other.z;
		return this;
	}		

	public final void copyFrom(Vector3 sourceObject)
	{
		x = sourceObject.x;
		y = sourceObject.y;
		z = sourceObject.z;
	}

	/**
	 * Compares each component with MathUtils.isEqual tolerance.
	 */
	public final boolean approxEquals(Vector3 other)
	{
		return MathUtils.isEqual(x, other.x) && MathUtils.isEqual(y, other.y) && MathUtils.isEqual(z, other.z);
	}

	public final float distanceTo(Vector3 other)
	{
		float sx = other.x - this.x;
		float sy = other.y - this.y;
		float sz = other.z - this.z;
		return (float)Math.sqrt(sx*sx + sy*sy + sz*sz);
	}

	/**
	 * Skips the square root, for comparing distances.
	 */
	public final float distanceSquared(Vector3 other)
	{
		float sx = other.x - this.x;
		float sy = other.y - this.y;
		float sz = other.z - this.z;
		return sx*sx + sy*sy + sz*sz;
	}

	/// <summary>
	/// Multiplies all components of this vector with the matching components of another vector.
	/// </summary>
	/// <param name="other">Other vector for multiplication</param>
	public final void componentMulInPlace(Vector3 other)
	{
		x *= other.x;
		y *= other.y;
		z *= other.z;
	}

	/// <summary>
	/// Multiplies all components of this vector with the matching components of another vector.
	/// </summary>
	/// <param name="other">Other vector for multiplication</param>
	/// <returns>Multiplied vector</returns>
	public final Vector3 componentMul(Vector3 other)
	{
		return new Vector3(other.x * x, other.y * y, other.z * z);
	}

	/// <summary>
	/// Devides all components of this vector with the matching components of another vector.
	/// </summary>
	/// <param name="other">Other vector for componentwise devision</param>
	/// <returns>Devided vector</returns>
	public final Vector3 componentDiv(Vector3 other)
	{
		// A zero component in other gives infinity or NaN, not an exception.
		return new Vector3(x / other.x, y / other.y, z / other.z);
	}


	/// <summary>
	/// Calculates a right handed cross product of two vectors
	/// </summary>
	/// <param name="other">Other vector for cross product</param>
	/// <returns>Result of the cross product</returns>
	public final Vector3 cross(Vector3 other)
	{
		return new Vector3((y * other.z) - (z * other.y),
						   (z * other.x) - (x * other.z),
						   (x * other.y) - (y * other.x));
	}

	/// <summary>
	/// Calculates the dot product of two vectors
	/// </summary>
	/// <param name="other">Other vector for the dot product</param>
	/// <returns>Value of dot product</returns>
	public final float dot(Vector3 other)
	{
		return x * other.x + y * other.y + z * other.z;
	}

	@Override
	public final String toString()
	{
		return "(x: "+x+" y:"+y+" z:"+z+")";
	}
}
