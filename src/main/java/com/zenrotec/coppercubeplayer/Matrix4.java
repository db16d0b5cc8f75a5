package com.zenrotec.coppercubeplayer;

// A 4 x 4 matrix.
public final class Matrix4 
{ 

	//  0   1   2   3
	//  4   5   6   7
	//  8   9  10  11
	// 12  13  14  15
	public float m00, m01, m02, m03;
	public float m10, m11, m12, m13;
	public float m20, m21, m22, m23;
	public float m30, m31, m32, m33;
	
	
	// Constructs a new identity matrix
	public Matrix4() {
		this.identity = false;
		setIdentity();
	}
	
	
	// Constructs a new matrix
	// @param addIdentity can be set to false in case the matrix does not need to be an identity to save time. It's faster this way.
	public Matrix4(boolean addIdentity) {
		// Without addIdentity every element stays 0 and identity stays false, so the caller has to
		// fill in all sixteen values.
		this.identity = false;
		if (addIdentity)
        {
		    setIdentity(); 
        }		
	}

	
	
	// True when the matrix is known to be the identity matrix. Note that it is not 
	// automatically updated on matrix element changes. 
	public boolean identity;
	

	
	
	
	// Makes the matrix the identity matrix.
	public final void setIdentity() 
	{
		m00 = 1;
		m01 = 0;
		m02 = 0;
		m03 = 0;

		m10 = 0;
		m11 = 1;
		m12 = 0;
		m13 = 0;

		m20 = 0;
		m21 = 0;
		m22 = 1;
		m23 = 0;

		
		m30 = 0;
		m31 = 0;
		m32 = 0;
		m33 = 1;

		identity = true;
	}



	// Sets a single matrix element by its index.
	public final void setElement(int i, float f) 
	{
		// Index i maps to row i / 4 and column i % 4, e.g. 13 is m31. An index outside 0..15
		// changes no element but still clears the identity flag.
		identity = false;
		
        switch(i) 
        {
        case 0:
            m00 = f;
            break;

        case 1:
            m01 = f;
            break;

        case 2:
            m02 = f;
            break;

        case 3:
            m03 = f;
            break;

        case 4:
            m10 = f;
            break;

        case 5:
            m11 = f;
            break;

        case 6:
            m12 = f;
            break;

        case 7:
            m13 = f;
            break;

        case 8:
            m20 = f;
            break;

        case 9:
            m21 = f;
            break;

        case 10:
            m22 = f;
            break;

        case 11:
            m23 = f;
            break;

        case 12:
            m30 = f;
            break;

        case 13:
            m31 = f;
            break;

        case 14:
            m32 = f;
            break;

        case 15:
            m33 = f;
            break;
        }
    }
	


	// Transforms the corners of the bounding box by this matrix and updates the box with them.
	public final void transformBox(BoundingBox box) {
		// All eight corners are read and transformed before the box is touched, so each point
		// comes from the original extent. The first corner starts the rebuild and the other seven
		// are then included.
		Vector3[] v = box.corners();
		
		for (int i = 0 ; i < 8 ; i++)
		{
			transformPointInPlace(v[i]);
        }
		
		box.resetTo(v[0]);
		for (int i = 1 ; i < 8 ; i++) 
		{
			box.includePoint(v[i]);	
		}
	}
	
	
	// Rotates a vector by this matrix, ignoring the translation part.
	public final void rotateVector(Vector3 vector) 
	{
		// The copy is needed because vector.x is overwritten before the y and z rows read the old
		// x.
		Vector3 copyVector = vector.copy();
		vector.x = copyVector.x*m00 + copyVector.y*m10 + copyVector.z*m20;
		vector.y = copyVector.x*m01 + copyVector.y*m11 + copyVector.z*m21;
		vector.z = copyVector.x*m02 + copyVector.y*m12 + copyVector.z*m22;
	}

	
	  // Builds a look-at matrix
	public final void setLookAt(Vector3 position, Vector3 target, Vector3 upVector)
	{
			// The z axis points from position toward target. If upVector is parallel to that
			// direction, the cross product is zero and the basis degenerates.
			Vector3 zaxis = target.minus(position);
			zaxis.normalize();
			Vector3 xaxis = upVector.cross(zaxis);
			xaxis.normalize();
			// z and x are unit length and perpendicular, so their cross product is already unit
			// length and needs no normalize.
			Vector3 yaxis = zaxis.cross(xaxis);
			
			
			m00 = xaxis.x;
			m01 = yaxis.x;
			m02 = zaxis.x;
			m03 = 0f;
			
			m10 = xaxis.y;
			m11 = yaxis.y;
			m12 = zaxis.y;
			m13 = 0f;
			
			m20 = xaxis.z;
			m21 = yaxis.z;
			m22 = zaxis.z;
			m23 = 0f;
			
			// The translation is the eye position projected onto each axis and negated, so
			// position maps to the origin.
			m30 = -xaxis.dot(position);
			m31 = -yaxis.dot(position);
			m32 = -zaxis.dot(position);
			m33 = 1f;
			
			identity = false;  // might indeed be identity, but no test is done.
	}
	
	
	// Checks for equality between two matrices with the default tolerance
	public final boolean isEqualTo(Matrix4 m) {
			// The identity flag is not compared, only the sixteen elements within MathUtils'
			// tolerance.
			return MathUtils.isEqual(m00, m.m00) && MathUtils.isEqual(m01, m.m01) && MathUtils.isEqual(m02, m.m02) && MathUtils.isEqual(m03, m.m03)
			     && MathUtils.isEqual(m10, m.m10) && MathUtils.isEqual(m11, m.m11) && MathUtils.isEqual(m12, m.m12) && MathUtils.isEqual(m13, m.m13)
			     && MathUtils.isEqual(m20, m.m20) && MathUtils.isEqual(m21, m.m21) && MathUtils.isEqual(m22, m.m22) && MathUtils.isEqual(m23, m.m23)
			     && MathUtils.isEqual(m30, m.m30) && MathUtils.isEqual(m31, m.m31) && MathUtils.isEqual(m32, m.m32) && MathUtils.isEqual(m33, m.m33);
	}

	



    // Multiplies this matrix by another matrix
    // this will return a new matrix; to apply it to the current matrix, use matrix.copyTo(matrix)
	public final Matrix4 multiply(Matrix4 m) {
	
	// In both shortcuts the other operand is copied, including its identity flag.
	Matrix4 result = new Matrix4(false);
	
	if (identity)
	 {
		m.copyTo(result);
	 }
	else if (m.identity)
	 {
		this.copyTo(result);
	 }
	else
	 {
		// This computes m times this. Transforming a point by the result equals transforming it by
		// m first and then by this matrix.
		result.m00 = m00 * m.m00 + m10 * m.m01 + m20 * m.m02 + m30 * m.m03;
		result.m01 = m01 * m.m00 + m11 * m.m01 + m21 * m.m02 + m31 * m.m03;
		result.m02 = m02 * m.m00 + m12 * m.m01 + m22 * m.m02 + m32 * m.m03;
		result.m03 = m03 * m.m00 + m13 * m.m01 + m23 * m.m02 + m33 * m.m03;

		result.m10 = m00 * m.m10 + m10 * m.m11 + m20 * m.m12 + m30 * m.m13;
		result.m11 = m01 * m.m10 + m11 * m.m11 + m21 * m.m12 + m31 * m.m13;
		result.m12 = m02 * m.m10 + m12 * m.m11 + m22 * m.m12 + m32 * m.m13;
		result.m13 = m03 * m.m10 + m13 * m.m11 + m23 * m.m12 + m33 * m.m13;

		result.m20 = m00 * m.m20 + m10 * m.m21 + m20 * m.m22 + m30 * m.m23;
		result.m21 = m01 * m.m20 + m11 * m.m21 + m21 * m.m22 + m31 * m.m23;
		result.m22 = m02 * m.m20 + m12 * m.m21 + m22 * m.m22 + m32 * m.m23;
		result.m23 = m03 * m.m20 + m13 * m.m21 + m23 * m.m22 + m33 * m.m23;

		result.m30 = m00 * m.m30 + m10 * m.m31 + m20 * m.m32 + m30 * m.m33;
		result.m31 = m01 * m.m30 + m11 * m.m31 + m21 * m.m32 + m31 * m.m33;
		result.m32 = m02 * m.m30 + m12 * m.m31 + m22 * m.m32 + m32 * m.m33;
		result.m33 = m03 * m.m30 + m13 * m.m31 + m23 * m.m32 + m33 * m.m33;
        
	 }

	return result;

  }


    // Transforms a vector by this matrix.
    // Does barely the same as transformPointInPlace, but doesn't change the vector.
   public final Vector3 transformPoint(Vector3 vect)
   {
	   // The point is treated as having w = 1. m03, m13, m23 and m33 are not used and there is no
	   // perspective divide.
	   return new Vector3(
       vect.x * m00 + vect.y * m10 + vect.z * m20 + m30,
       vect.x * m01 + vect.y * m11 + vect.z * m21 + m31,
       vect.x * m02 + vect.y * m12 + vect.z * m22 + m32 );
   }
   
   
   // Determines if the matrix is the identity matrix and remembers a positive result.
   public final boolean isIdentity()
   {
	   // All sixteen elements must match the identity. A match sets the identity flag, so later
	   // calls return early; a mismatch leaves the flag false.
	   if (identity)
       {
	       return true;
       }
	   
       if (
           MathUtils.isOne(m00) && MathUtils.isZero(m01) && MathUtils.isZero(m02) && MathUtils.isZero(m03) &&
           MathUtils.isZero(m10) && MathUtils.isOne(m11) && MathUtils.isZero(m12) && MathUtils.isZero(m13) &&
           MathUtils.isZero(m20) && MathUtils.isZero(m21) && MathUtils.isOne(m22) && MathUtils.isZero(m23) &&
           MathUtils.isZero(m30) && MathUtils.isZero(m31) && MathUtils.isZero(m32) && MathUtils.isOne(m33)
           )
       {
           identity = true;
       }
	   
	    return identity;
   }
   
   
   
   // Determines if the matrix contains no rotation or scaling, only a translation.
   // Does not update the identity flag.
   public final boolean isTranslationOnly()
   {
	   if (identity)
       {
		   return true;
	   }

       // m30, m31 and m32 are not tested, so any translation passes.
       return (
           MathUtils.isOne(m00) && MathUtils.isZero(m01) && MathUtils.isZero(m02) && MathUtils.isZero(m03) &&
           MathUtils.isZero(m10) && MathUtils.isOne(m11) && MathUtils.isZero(m12) && MathUtils.isZero(m13) &&
           MathUtils.isZero(m20) && MathUtils.isZero(m21) && MathUtils.isOne(m22) && MathUtils.isZero(m23) &&
           MathUtils.isOne(m33)
           );
   }
   
   
     // Writes the inverse of this matrix into result. Returns false if the matrix cannot be inverted.
   public final boolean invertInto(Matrix4 result)
   {
	   // For an identity matrix the result is a plain copy and the call always succeeds.
	   if (identity)
	   {
   	     copyTo(result);
	   }
	   else
	   {
        float det = (m00*m11-m01*m10)*(m22*m33 - m23*m32)-
        (m00*m12-m02*m10)*(m21*m33-m23*m31)+ (m00*m13-m03*m10)*(m21*m32-m22*m31)+
        (m01*m12-m02*m11)*(m20*m33-m23*m30)- (m01*m13-m03*m11)*(m20*m32-m22*m30)+
        (m02*m13-m03*m12)*(m20*m31-m21*m30);
		
        // A determinant within 1e-7 of zero counts as singular, and result is then left unchanged.
        if (det > -0.0000001 && det < 0.0000001) 
        {
            return false;
        }
		
        // Dividing once here means the sixteen cofactor terms below only need multiplications.
        det = 1f / det;
        result.m00 = det * ( m11*(m22*m33 - m32*m23) + m12*(m31*m23 - m21*m33) + m13*(m21*m32 - m31*m22));
        result.m01 = det * (m21*(m02*m33 - m32*m03) + m22*(m31*m03-m01*m33) + m23*(m01*m32-m31*m02));
        result.m02 = det * (m31*(m02*m13 - m12*m03) + m32*(m03*m11 - m01*m13) + m33*(m01*m12 - m02*m11));
        result.m03 = det * (m01*(m13*m22 - m23*m12) + m02*(m23*m11 - m21*m13) + m03*(m21*m12 - m22*m11));

        result.m10 = det * (m12*(m20*m33 - m23*m30) + m13*(m22*m30 - m20*m32) + m10*(m23*m32 - m22*m33) );
        result.m11 = det * (m22*(m00*m33-m30*m03) + m23*(m30*m02 - m00*m32) + m20*(m32*m03 - m02*m33));
        result.m12 = det * (m32*(m00*m13-m10*m03) + m33*(m10*m02 - m00*m12) + m30*(m03*m12 - m02*m13));
        result.m13 = det * (m02*(m20*m13 - m23*m10) + m03*(m22*m10-m20*m12) + m00*(m23*m12 - m22*m13));

        result.m20 = det * (m13*(m20*m31-m21*m30) + m10*(m33*m21 - m31*m23) + m11*(m30*m23 - m33*m20));
        result.m21 = det * (m23*(m00*m31-m01*m30) + m20*(m33*m01 - m31*m03) + m21*(m30*m03 - m33*m00));
        result.m22 = det * (m33*(m00*m11-m01*m10) + m30*(m13*m01 - m11*m03) + m31*(m10*m03 - m13*m00));
        result.m23 = det * (m03*(m20*m11-m10*m21) + m00*(m13*m21 - m11*m23) + m01*(m23*m10 - m20*m13));

        result.m30 = det * (m10*(m31*m22-m32*m21) + m11*(m32*m20 - m30*m22) + m12*(m30*m21 - m31*m20));
        result.m31 = det * (m20*(m02*m31-m01*m32) + m21*(m00*m32 - m02*m30) + m22*(m01*m30 - m00*m31));
        result.m32 = det * (m30*(m02*m11-m01*m12) + m31*(m00*m12 - m02*m10) + m32*(m01*m10 - m00*m11));
        result.m33 = det * (m00*(m11*m22-m12*m21) + m01*(m12*m20 - m10*m22) + m02*(m10*m21 - m11*m20));

        // This branch is reached only when identity is false, so the result is never flagged as
        // identity.
        result.identity = identity;
       }
	    return true;
   }

   
   
   // Transforms a point by this matrix, modifying the given vector.
   public final void transformPointInPlace(Vector3 rVect)
   {
	    // Temporaries keep x, y and z intact until all three rows have read them.
	    float vx = rVect.x * m00 + rVect.y * m10 + rVect.z * m20 + m30;
	    float vy = rVect.x * m01 + rVect.y * m11 + rVect.z * m21 + m31;
	    float vz = rVect.x * m02 + rVect.y * m12 + rVect.z * m22 + m32;
	    
	    rVect.x = vx;
	    rVect.y = vy;
	    rVect.z = vz;
   }
   
   
    // [internal] Get the translation part of the matrix and return it as vector
    public final Vector3 getTranslation()
    {
		return new Vector3(m30, m31, m32);
    }
    
    
     // Copies the matrix to another matrix
	public final void copyTo(Matrix4 result )
	{

		result.m00 = m00;
		result.m01 = m01;
		result.m02 = m02;
		result.m03 = m03;

		result.m10 = m10;
		result.m11 = m11;
		result.m12 = m12;
		result.m13 = m13;

		result.m20 = m20;
		result.m21 = m21;
		result.m22 = m22;
		result.m23 = m23;

		
		result.m30 = m30;
		result.m31 = m31;
		result.m32 = m32;
		result.m33 = m33;

		result.identity = identity;
		
	}
    
    
       // Translates a point and returns the translated point.
    public final Vector3 translatePoint(Vector3 v)
    {   
		// Rotation and scale are ignored. The result matches transformPoint only when
		// isTranslationOnly holds.
		return new Vector3(
			v.x + m30,
			v.y + m31,
			v.z + m32);
    }
    
	
    // Get the scaling factor of the matrix.
    // If the matrix also contains rotation or translation parts, this is not guaranteed to work.
    public final Vector3 getScale()
    {
    	// Only the diagonal is read, e.g. for a 90 degree turn about z, m00 and m11 are 0.
    	return new Vector3(m00, m11, m22);
    }



	// Sets the rotation part of the matrix, given in degrees. No translation is affected.
	public final void setRotation(Vector3 rot_val)
	{ 
		float[] cr = new float[3];
		float[] sr = new float[3];
		
		// Degrees are converted to radians by multiplying with pi / 180.
		Vector3 mRot = rot_val.scaled(0.017453292f);
		
		cr[0] = (float)Math.cos( mRot.x );
		sr[0] = (float)Math.sin( mRot.x );
		cr[1] = (float)Math.cos( mRot.y );
		sr[1] = (float)Math.sin( mRot.y );
		cr[2] = (float)Math.cos( mRot.z );
		sr[2] = (float)Math.sin( mRot.z );

		// Only the upper 3x3 is written, so translation and the fourth column keep their values.
		// Any earlier scale on the diagonal is overwritten. Example: (0,0,90) gives m00=0, m01=1,
		// m10=-1, m11=0, which turns point (1,0,0) into (0,1,0).
		m00 = cr[1]*cr[2];
		m01 = cr[1]*sr[2];
		m02 = -sr[1];

		m10 = sr[0]*sr[1]*cr[2] - cr[0]*sr[2];
		m11 = sr[0]*sr[1]*sr[2] + cr[0]*cr[2];
		m12 = sr[0]*cr[1];

		m20 = cr[0]*sr[1]*cr[2] + sr[0]*sr[2];
		m21 = cr[0]*sr[1]*sr[2] - sr[0]*cr[2];
		m22 = cr[0]*cr[1];

		identity = false;  // might indeed be identity, but no test is done.
	}

	

	
	
    // Inverts a matrix. If inversion is not possible, the matrix will keep its original state.
    // The matrix will be the inverted matrix.
    public final boolean invert() 
    {
	    // The inverse goes into a temporary, so a failed inversion leaves this matrix untouched.
	    // The formulas also never read elements they have already overwritten.
	    Matrix4 temp = new Matrix4(false);
		boolean ret = invertInto(temp);
		if (ret) temp.copyTo(this);
		return ret;
    }

    
    // Sets the translation part of the matrix. No rotation is affected.
	public final void setTranslation(Vector3 translate_val) 
	{
	
	    m30 = translate_val.x;
	    m31 = translate_val.y;
	    m32 = translate_val.z;
	
	    identity = false;  // might indeed be identity, but no test is done.
	    
	}
	

	
	
    // Returns the matrix elements as an array.
	public final float[] toArray()
	{
		// The order matches setElement indices, e.g. values[13] is m31 and values[12..14] hold the
		// translation.
		float values[] =
		{
				m00, m01, m02, m03,
				m10, m11, m12, m13,
				m20, m21, m22, m23,
				m30, m31, m32, m33
		};
		
		return values;
	}

	
	
	
	
    // Sets the scaling factor of the matrix.
	public final void setScale(Vector3 scale_val) 
	{
	
	    // Only the three diagonal elements are written; all others keep their values.
	    m00  = scale_val.x;
	    m11  = scale_val.y;
	    m22  = scale_val.z;
	
	    identity = false;  // might indeed be identity, but no test is done.
	}
	


	// Creates a new copy of this matrix4
	public final Matrix4 copy() {
		
			Matrix4 m = new Matrix4(false);
			
			this.copyTo(m);
			
			return m;
	}

	

    // Determines the rotation in degrees contained in a rotation or combined matrix.
    // If the matrix also contains a translation or scaling, this is ignored.
    public final Vector3 getRotation()
    {
		float x,y,z;
		
		// This reverses setRotation, where m02 = -sin(y). The factor 57.295776 is 180 / pi.
		y = -(float)Math.asin( this.m02 );
		float c = (float)Math.cos( y );
		y *= 57.295776f;
		
		float rotx, roty;
		
		// When cos y is near zero (y near plus or minus 90 degrees), x and z cannot be told apart.
		// x is then set to 0 and the whole turn goes into z.
		if ( Math.abs(c) > 0.000001f )
		{
		    float invC = 1.0f / c;
		    rotx = this.m22 * invC;
		    roty = this.m12 * invC;
		    x = (float)Math.atan2( roty, rotx ) * 57.295776f;
		    rotx = this.m00 * invC;
		    roty = this.m01 * invC;
		    z = (float)Math.atan2( roty, rotx ) * 57.295776f;	
		}
		else
		{
			x = 0.0f;
            rotx = this.m11;
            roty = -this.m10;
            z = (float)Math.atan2( roty, rotx ) * 57.295776f;
        }
		
		// Angles are mapped into 0..360, e.g. -90 becomes 270.
		if (x < 0) x += 360;
		if (y < 0) y += 360;
		if (z < 0) z += 360;
	
		return (new Vector3(x, y, z));
}
	
	
	
	
	@Override
	public final Object clone() {
		return copy();		
	}


}
