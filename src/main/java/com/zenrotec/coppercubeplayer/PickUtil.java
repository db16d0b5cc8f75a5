/*
 * Collision and picking helpers that work on triangles which a scene node hands out for a bounding
 * box. sweepSphereAgainstMesh divides positions and movement by the radii, so that an ellipsoid
 * becomes a unit sphere. It then calls slideAlongCollision, which calls itself once per slide step
 * and shares one PickResult across the steps for the query box, the closest contact and the hit
 * count. unprojectToWorld turns a pixel into a point on a frustum plane. findClosestHitPoint
 * returns the triangle intersection nearest the start of a segment.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class PickUtil {

	/**
	 * Moves a sphere with the given radii through the triangles of a mesh, sliding along the faces it hits.
	 * The vertices of the last hit face are written to the given triangle.
	 */
	public static Vector3 sweepSphereAgainstMesh(SceneNode2 mesh, Vector3 position, Vector3 radius, Vector3 movement, Triangle hit, DoubleBox timeBox, double closeDistance, Vector3 secondMovement) {
		// Any zero radius component would make the division into sphere space divide by zero, so
		// the same position object comes back unmoved and neither hit nor timeBox is written.
		if (mesh==null || radius.x==0 || radius.y==0 || radius.z==0) {
			return position;
		}
		PickResult pr = new PickResult();
		pr.position = position.copy();
		pr.direction = movement.copy();
		pr.radius = radius.copy();
		// Sentinel that any real contact distance is smaller than.
		pr.distance = 100000000;
		pr.selector = mesh;
		// depth is the gap kept between the sphere and a surface, in sphere units, and also the
		// minimum step a slide must make to go on.
		pr.depth = closeDistance;
		pr.hitCount = 0;
		pr.contactPoint = new Vector3();
		// call recursive loop to do recursive sphere triangle intersections
		position = slideAlongCollision(0, pr, position.componentDiv(pr.radius), movement.componentDiv(pr.radius));
		
		// reset time to zero
		timeBox.value = 0.0;
		
		// The first sweep returned a position still in sphere space. pr.position is set back to
		// world units because slideAlongCollision builds its query box from pr.position and
		// pr.direction in world units.
		if (!secondMovement.isZero()) {
			// second sweep with the additional movement, starting at the new location
			pr.position = position.componentMul(pr.radius);
			pr.direction = secondMovement.copy();
			pr.hitCount = 0;
			// call recursive loop to do recursive sphere triangle intersections
			position = slideAlongCollision(0, pr, position, secondMovement.componentDiv(pr.radius));
			// hitCount was reset just before, so timeBox reports only whether this second sweep
			// touched anything: 1.0 means it moved freely and 0.0 means it hit.
			timeBox.value = pr.hitCount==0?1.0:0.0;
			
			if (timeBox.value<0.5 && pr.face!=null) {
				Vector3 normal = pr.face.getNormal();
		    	normal.normalize();
				// The hit stays counted only when the y component of the normal dominates. For
				// example (0,1,0) keeps 0.0, while (1,0,0) or (0.6,0.6,0.5) set it to 1.0.
				if (!(Math.abs(normal.y)>Math.abs(normal.x) && Math.abs(normal.y)>Math.abs(normal.z))) {
		    		// faces that do not point mostly up or down are not counted as a hit
		    		timeBox.value = 1.0;
		    	}
			}
		}
		
		// With a zero second movement hitCount comes from the first sweep, otherwise only from the
		// second. The face vertices are in sphere space, so they are scaled back by the radii.
		if (pr.hitCount>0 && pr.face!=null) {
			hit.vertexA = pr.face.vertexA.copy();
			hit.vertexB = pr.face.vertexB.copy();
			hit.vertexC = pr.face.vertexC.copy();
	    	hit.vertexA.componentMulInPlace(pr.radius);
	    	hit.vertexB.componentMulInPlace(pr.radius);
	    	hit.vertexC.componentMulInPlace(pr.radius);
		}
		
		// Converts the final position from sphere space back to world units.
		position.componentMulInPlace(pr.radius);
		return position;
	}

	/**
	 * Writes the smallest root lying strictly between 0 and max into timeBox. It returns false
	 * when the discriminant is negative or no root lies in range. Example: a=1, b=-3, c=2 gives
	 * roots 1 and 2, and with max 1.5 the result is 1.
	 */
	private static boolean solveQuadraticRoot(double a, double b, double c, double max, DoubleBox timeBox) {
		double det = b*b - 4.0*a*c;
		if (det<0.0)
			return false; 
		else 
			det = Math.sqrt(det);
		double t2 = (-b + det) / (2.0 * a);
		double t1 = (-b - det) / (2.0 * a);
		
		// t1 becomes the larger, t2 the smaller root
		if (!(t1 > t2)) {
			double tmp = t1;
			t1 = t2;
			t2 = tmp;
		}
		if (t2>0.0 && t2<max) {
			timeBox.value = t2;
			return true;
		}
		if (t1>0.0 && t1<max) {
			timeBox.value = t1;
			return true;
		}
		return false;
	}

	/**
	 * Moves a unit sphere by movement in sphere space and returns the new centre. When a triangle
	 * blocks the path it stops short of the contact and calls itself with the remaining movement
	 * projected onto the plane at the contact point.
	 */
	private static Vector3 slideAlongCollision(int iterationDepth,
			PickResult pr, Vector3 position, Vector3 movement) {
		double depth = pr.depth;
		// Steps 0 through 5 do the full test. Step 6 ends the recursion with a move whose length
		// is only depth.
		if (iterationDepth > 5) {
			// too many slide iterations: only move by the minimal distance
			Vector3 limitedMove = movement.copy();
			limitedMove.setLength((float)depth);
			return position.plus(limitedMove);
		}
		// In this method pr.velocity holds the movement in sphere space, pr.unitVelocity its unit
		// direction, and pr.center the sphere centre.
		pr.velocity = movement.copy();
		pr.unitVelocity = movement.copy();
		pr.unitVelocity.normalize();
		pr.center = position.copy();
		// valid and distance are reset per step so that only this step's contacts compete; pr.face
		// and pr.hitCount are not reset.
		pr.valid = false;
		pr.distance = 100000000.0;
		// call triangle selector to find the triangles, with some padding around the path of the sphere
		BoundingBox box = new BoundingBox();
		// pr.position and pr.direction are set by the caller and not changed here, so every slide
		// step queries the same box, which covers the whole original sweep widened by the radii.
		box.resetTo(pr.position);
		box.includePoint(pr.position.plus(pr.direction));
		box.min.subtractInPlace(pr.radius);
		box.max.addInPlace(pr.radius);
		ArrayList<Triangle> result = new ArrayList<>();
		// scale the triangles into sphere space
		Matrix4 matrix = new Matrix4();
		// A diagonal matrix of inverse radii, passed to the selector so the triangles come back in
		// the same sphere space as position and movement.
		float invx = 1/pr.radius.x;
		float invy = 1/pr.radius.y;
		float invz = 1/pr.radius.z;
		matrix.m00 = invx;
		matrix.m11 = invy;
		matrix.m22 = invz;
		matrix.identity = false;
		pr.selector.render(box, matrix, result, false);
        for(int i=0; i<result.size(); i++) {
			Triangle tri = result.get(i);
			Plane plane = new Plane();
			Vector3 p1 = tri.vertexA;
			Vector3 p2 = tri.vertexB;
			Vector3 p3 = tri.vertexC;
			plane.normal = p2.minus(p1).cross(p3.minus(p1));
			plane.normal.normalize();
			plane.setFromPoint(p1);
			// only faces facing against the movement
			if (plane.normal.dot(pr.unitVelocity)<=0.f) {
				double t;
				boolean embedded = false;
				// In sphere space the sphere touches the plane while this signed distance lies
				// between -1 and 1.
				double signedDistFromA = plane.distanceTo(pr.center);
				double normalDotMovement = plane.normal.dot(pr.velocity);
				// The movement runs parallel to the plane. At 1 or more away the sphere can never
				// touch it; closer than that it is embedded from t=0 and the face test is skipped.
				if (MathUtils.isZero((float)normalDotMovement)) {
					if (Math.abs(signedDistFromA) >= 1.0) continue;
					t = 0f;
					embedded = true;
				} else { 
					double invNormalDotMovement = 1.0/normalDotMovement;
					// These are the times at which the signed distance reaches -1 and +1. Example:
					// distance 3 and normal·velocity -4 give 1 and 0.5, so the sphere first
					// touches at t=0.5. The face is skipped if that time is beyond this step or
					// both times lie in the past.
					double dist1 = (-1.0-signedDistFromA)*invNormalDotMovement;
					double dist2 = (1.0-signedDistFromA)*invNormalDotMovement;
					// dist1 becomes the larger, dist2 the smaller value
					if (!(dist1>dist2)) {
						double tmp = dist1;
						dist1 = dist2;
						dist2 = tmp;
					}
					t = dist2;
					if (t > 1.f || dist1 < 0f) continue;
					if (t<0f) t = 0f;
					if (t>1f) t = 1f;
				} // get new intersection point, with collision with plane taken into account
				Vector3 endpointproj = new Vector3();
				boolean found = false;
				double newT = 1.0;
				if (!embedded) {
					// Point on the sphere surface that touches the plane at time t.
					Vector3 q = pr.center.minus(plane.normal).plus(pr.velocity.scaled((float)t));
					// test, if we are within triangle, only then the movement means intersection
					Vector3 f0 = p2.minus(p1);
					Vector3 f1 = p3.minus(p1);
					Vector3 f2 = q.minus(p1);
					
					float f00, f01, f11, f20, f21, denominator, u, v;

				    f00 = f0.dot(f0);
				    f01 = f0.dot(f1);
				    f11 = f1.dot(f1);
				    f20 = f2.dot(f0);
				    f21 = f2.dot(f1);
				    // Unnormalised barycentric test: q lies inside when u and v are not negative
				    // and u+v is below denominator.
				    denominator = f00 * f11 - f01 * f01;
				    u = f11 * f20 - f01 * f21;
				    v = f21 * f00 - f20 * f01;
				    if ((u + v) - denominator < 0.f && !(u < 0.f) && !(v < 0.f) )
				    {
				        // inside triangle
						found = true;
						endpointproj = q.copy();
						newT = t;
				    }
				}
				
				// The face contact missed the triangle or the sphere is embedded, so the sweep is
				// tested against the three vertices and then the three edges. Each test passes the
				// current newT as the limit, so only an earlier contact replaces the one found so
				// far.
				if (!found) {
					
					Vector3 nU = pr.velocity.copy();
					double a, b, c;
					double velocitySquaredLength = nU.lengthSquared();
					a = velocitySquaredLength;
					DoubleBox timeBox = new DoubleBox();
					timeBox.value = 0.0;
					Vector3 bStart = pr.center.copy();
					Vector3 base = tri.vertexA;
					
					// Intersecting with vertices:
					b = 2.0*nU.dot(bStart.minus(base));
					// The sweep touches the vertex when |center + t·velocity − vertex|² = 1, which
					// gives a=|velocity|², b=2·velocity·(center−vertex) and c=|vertex−center|²−1.
					c = base.minus(bStart).lengthSquared() - 1.0f;
					if (solveQuadraticRoot(a,b,c,1.0,timeBox)) {
						newT = timeBox.value;
						found = true;
						endpointproj = base.copy();
					}
					base = tri.vertexB;
					b = 2.0*nU.dot(bStart.minus(base));
					c = base.minus(bStart).lengthSquared() - 1.0f;
					if (solveQuadraticRoot(a,b,c,newT,timeBox)) {
						newT = timeBox.value;
						found = true;
						endpointproj = base.copy();
					}
					base = tri.vertexC;
					b = 2.0*nU.dot(bStart.minus(base));
					c = base.minus(bStart).lengthSquared() - 1.0f;
					if (solveQuadraticRoot(a,b,c,newT,timeBox)) {
						newT = timeBox.value;
						found = true;
						endpointproj = base.copy();
					}
	
					
					// check edges
					base = tri.vertexA;
					Vector3 edge = tri.vertexB.minus(tri.vertexA);
					Vector3 baseToVertex = base.minus(bStart);
					double edgeSquaredLength = edge.lengthSquared();
					double edgeDotNU = edge.dot(nU);
					double edgeDotBaseToVertex = edge.dot(baseToVertex);
					// Same condition against the infinite line through the edge. f is the position
					// of the contact along the edge, and only 0..1 lies on the segment itself.
					a = -velocitySquaredLength*edgeSquaredLength + edgeDotNU*edgeDotNU;
					b = 2.0*nU.dot(baseToVertex) * edgeSquaredLength - 2.0*edgeDotNU*edgeDotBaseToVertex;
					c = (1.0f - baseToVertex.lengthSquared()) * edgeSquaredLength + edgeDotBaseToVertex*edgeDotBaseToVertex;
					if (solveQuadraticRoot(a,b,c,newT,timeBox)) {
						// edge intersection:
						double f = (timeBox.value*edgeDotNU - edgeDotBaseToVertex) / edgeSquaredLength;
						if (f>=0. && f<=1.0) {
							newT = timeBox.value;
							found = true;
							endpointproj = base.plus(edge.scaled((float)f));
						}
					}
					
					
					base = tri.vertexB;
					edge = tri.vertexC.minus(tri.vertexB);
					baseToVertex = base.minus(bStart);
					edgeSquaredLength = edge.lengthSquared();
					edgeDotNU = edge.dot(nU);
					edgeDotBaseToVertex = edge.dot(baseToVertex);
					a = -velocitySquaredLength*edgeSquaredLength + edgeDotNU*edgeDotNU;
					b = 2.0*nU.dot(baseToVertex) * edgeSquaredLength - 2.0*edgeDotNU*edgeDotBaseToVertex;
					c = (1.0f - baseToVertex.lengthSquared()) * edgeSquaredLength + edgeDotBaseToVertex*edgeDotBaseToVertex;
					if (solveQuadraticRoot(a,b,c,newT,timeBox)) {
						// edge intersection:
						double f = (timeBox.value*edgeDotNU - edgeDotBaseToVertex) / edgeSquaredLength;
						if (f>=0. && f<=1.0) {
							newT = timeBox.value;
							endpointproj = base.plus(edge.scaled((float)f));
							found = true;
						}
					}
					base = tri.vertexC;
					edge = tri.vertexA.minus(tri.vertexC);
					baseToVertex = base.minus(bStart);
					edgeSquaredLength = edge.lengthSquared();
					edgeDotNU = edge.dot(nU);
					edgeDotBaseToVertex = edge.dot(baseToVertex);
					a = -velocitySquaredLength*edgeSquaredLength + edgeDotNU*edgeDotNU;
					b = 2.0*nU.dot(baseToVertex) * edgeSquaredLength - 2.0*edgeDotNU*edgeDotBaseToVertex;
					c = (1.0f - baseToVertex.lengthSquared()) * edgeSquaredLength + edgeDotBaseToVertex*edgeDotBaseToVertex;
					if (solveQuadraticRoot(a,b,c,newT,timeBox)) {
						// edge intersection:
						double f = (timeBox.value*edgeDotNU - edgeDotBaseToVertex) / edgeSquaredLength;
						if (f>=0. && f<=1.0) {
							newT = timeBox.value;
							found = true;
							endpointproj = base.plus(edge.scaled((float)f));
						}
					}
				}
				
				if (found) {
		    		// Speed times time gives the distance travelled to the contact in sphere
		    		// units. The smallest distance over all triangles wins and sets pr.face and
		    		// pr.contactPoint.
		    		double intersectionDistance = (pr.velocity.length() * newT);
					// see if it is closest
		    		if (!pr.valid || intersectionDistance < pr.distance) {
                        pr.distance = intersectionDistance;
                        pr.contactPoint = endpointproj.copy();
		    			pr.valid = true;
		    			pr.face = tri;
		    			// hitCount counts updates of the closest face. It is not reset between
		    			// slide steps, so it stays above zero once any step hit something.
		    			pr.hitCount++;
		    		}
				}
			}
		}
		// Nothing was hit, so the whole movement is applied.
		if (!pr.valid)
			return position.plus(movement);

		Vector3 destination = position.plus(movement);
		Vector3 newRefPoint = position.copy();
		// When the contact is closer than depth the centre stays where it is. Otherwise it
		// advances to depth short of the contact, and the contact point is shifted back by depth
		// along the movement direction to match.
		if (pr.distance>=depth)  {
			movement = pr.velocity.copy();
			movement.setLength((float)(pr.distance-depth));
			newRefPoint = pr.center.plus(movement);
			movement.normalize();
			pr.contactPoint.subtractInPlace(movement.scaled((float)depth));
		}
		// slide along the plane through the touching point
		Vector3 tangentDest = pr.contactPoint.copy();
		// The sliding plane passes through the contact point, with its normal pointing toward the
		// new centre. The intended destination is projected onto this plane, and newDirection is
		// that projection minus the contact point.
		Vector3 tangentPlaneNormal = newRefPoint.minus(pr.contactPoint);
		tangentPlaneNormal.normalize();
		Plane plane = new Plane();
		plane.setPlane(tangentDest, tangentPlaneNormal);
		double distToPlane = plane.distanceTo(destination);
		Vector3 newDirection = destination.minus(tangentPlaneNormal.scaled((float)distToPlane));
		newDirection = newDirection.minus(pr.contactPoint);
		// Recursion stops once the remaining slide is shorter than depth.
		if (newDirection.length()<depth)
			return newRefPoint;
		return slideAlongCollision(iterationDepth+1, pr, newRefPoint, newDirection);
	}
	
    
    /**
     * Combines the two renderer matrices, takes frustum planes from the product, and intersects
     * plane 0 with plane pairs to get three corners. The pixel is then interpolated between them.
     * Example: x=width/2 and y=height/2 gives top_left plus half of each edge vector, the centre
     * of that rectangle. It returns null if the renderer or either matrix is null.
     */
    public static Vector3 unprojectToWorld(Renderer renderer, double x, double y) {
    	Vector3 result = null;
    	if (renderer!=null) {
	    	Matrix4 world = renderer.getProjectionMatrix();
	    	Matrix4 proj = renderer.getViewMatrix();
			if (world!=null && proj!=null) {
				Matrix4 m = world.multiply(proj);
				FrustumPlanes frustum = new FrustumPlanes();
				frustum.setFromMatrix(m);
				Vector3 top_left = new Vector3();
				frustum.planes[0].intersect(frustum.planes[5],frustum.planes[2], top_left );
				Vector3 topright = new Vector3();
				frustum.planes[0].intersect(frustum.planes[5],frustum.planes[3], topright );
				Vector3 xvec = topright.minus(top_left);
				Vector3 bottom_left = new Vector3();
				frustum.planes[0].intersect(frustum.planes[4],frustum.planes[2], bottom_left );
				Vector3 yvec = bottom_left.minus(top_left);
				int width = renderer.getWidth();
				int height = renderer.getHeight();
				Vector3 xOffsetDestination = xvec.scaled((float)(x/width));
				Vector3 yOffsetDestination = yvec.scaled((float)(y/height));
				result = top_left.plus(xOffsetDestination).plus(yOffsetDestination);
			}
    	}
		return result;
    }
	
	
	/**
	 * Gathers the triangles inside the segment's box and returns the intersection point nearest
	 * rayMin, or null when there is none or an argument is null.
	 */
	public static Vector3 findClosestHitPoint(SceneNode2 mesh, Vector3 rayMin, Vector3 rayMax) {
		Vector3 result = null;
		if (mesh!=null && rayMin!=null && rayMax!=null) {
			BoundingBox box = new BoundingBox();
			box.resetTo(rayMin);
			box.includePoint(rayMax);
			ArrayList<Triangle> triangles = new ArrayList<Triangle>();
			mesh.render(box, null, triangles, true);
			Vector3 direction = rayMax.minus(rayMin);
			direction.normalize();
			// mindist holds a squared distance, as it is compared against distanceSquared results.
			double mindist = 100000000;
			// Squared segment length. A hit counts only if it is closer than this to both ends.
			// Example: a segment of length 10 gives 100, so a point 12 from rayMin is rejected.
			double maxdist = rayMax.minus(rayMin).lengthSquared();
			for(Triangle tri : triangles) {
				Vector3 p = tri.getNormal();
				p.normalize();
				// only faces facing against the ray
				if (p.dot(direction)<=0.F) {
					// This chain of empty branches skips triangles lying wholly on one side of the
					// segment along any axis, and triangles whose three vertices are all no nearer
					// to rayMin than the best hit so far.
					if (tri.vertexA.x>rayMin.x && tri.vertexA.x>rayMax.x && tri.vertexB.x>rayMin.x && tri.vertexB.x>rayMax.x && tri.vertexC.x>rayMin.x && tri.vertexC.x>rayMax.x) {
						// all X greater than line
					} else
					if (tri.vertexA.x<rayMin.x && tri.vertexA.x<rayMax.x && tri.vertexB.x<rayMin.x && tri.vertexB.x<rayMax.x && tri.vertexC.x<rayMin.x && tri.vertexC.x<rayMax.x) {
						// all X smaller than line
					} else
					if (tri.vertexA.y>rayMin.y && tri.vertexA.y>rayMax.y && tri.vertexB.y>rayMin.y && tri.vertexB.y>rayMax.y && tri.vertexC.y>rayMin.y && tri.vertexC.y>rayMax.y) {
						// all Y greater than line
					} else
					if (tri.vertexA.y<rayMin.y && tri.vertexA.y<rayMax.y && tri.vertexB.y<rayMin.y && tri.vertexB.y<rayMax.y && tri.vertexC.y<rayMin.y && tri.vertexC.y<rayMax.y) {
						// all Y smaller than line
					} else
					if (tri.vertexA.z>rayMin.z && tri.vertexA.z>rayMax.z && tri.vertexB.z>rayMin.z && tri.vertexB.z>rayMax.z && tri.vertexC.z>rayMin.z && tri.vertexC.z>rayMax.z) {
						// all Z greater than line
					} else
					if (tri.vertexA.z<rayMin.z && tri.vertexA.z<rayMax.z && tri.vertexB.z<rayMin.z && tri.vertexB.z<rayMax.z && tri.vertexC.z<rayMin.z && tri.vertexC.z<rayMax.z) {
						// all Z smaller than line
					} else 
					if (rayMin.distanceSquared(tri.vertexA)>=mindist && rayMin.distanceSquared(tri.vertexB)>=mindist && rayMin.distanceSquared(tri.vertexC)>=mindist) {
						// all too far away
					} else {
						
						Vector3 newResult = null;
						Vector3 faceNormal;
						
						 // Ray-Plane intersection
						faceNormal = tri.getNormal();
						faceNormal.normalize();
				        // This holds the cosine between the normal and the ray, not a distance;
				        // zero means the ray runs parallel to the face.
				        float distToPlane = faceNormal.dot(direction);
						if (MathUtils.isZero(distToPlane)) {						
							newResult = null;
				        } else {
				        	// Normal-wise gap from rayMin to the plane. Dividing it by the cosine
				        	// gives the distance along the ray to the plane.
				        	float point_plane_dist = tri.vertexA.dot(faceNormal) - faceNormal.dot(rayMin);
				        	newResult = rayMin.plus(direction.scaled(point_plane_dist / distToPlane));
				        }
						// check if inside the triangle sides
						if (newResult!=null && !(Triangle.sameSide(newResult,tri.vertexA,tri.vertexB,tri.vertexC) && Triangle.sameSide(newResult,tri.vertexB,tri.vertexA,tri.vertexC) && Triangle.sameSide(newResult,tri.vertexC,tri.vertexA,tri.vertexB)))
							newResult = null;
						// check if within segment range
						if (newResult!=null) {
							double newDist = newResult.distanceSquared(rayMin);
							double newDist2 = newResult.distanceSquared(rayMax);
							if (newDist<maxdist && newDist2<maxdist) {
								if (newDist<mindist) {
									result = newResult;
									mindist = newDist;
								}
							}
						}
					}
				}
			}
		}
		return result;		
	}
}
