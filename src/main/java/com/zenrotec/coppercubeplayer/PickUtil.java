package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class PickUtil {

	/**
	 * Moves a sphere with the given radii through the triangles of a mesh, sliding along the faces it hits.
	 * The vertices of the last hit face are written to the given triangle.
	 */
	public static Vector3 sweepSphereAgainstMesh(SceneNode2 mesh, Vector3 triangleStart, Vector3 triangleSize, Vector3 movement, Triangle hit, DoubleBox timeBox, double iterationDepth, Vector3 secondMovement) {
		// A zero radius would divide by zero in componentDiv and in the inverse-radius matrix, so
		// the start is returned unchanged.
		if (mesh==null || triangleSize.x==0 || triangleSize.y==0 || triangleSize.z==0) {
			return triangleStart;
		}
		PickResult pr = new PickResult();
		pr.hitPoint = triangleStart.copy();
		pr.direction = movement.copy();
		pr.origin = triangleSize.copy();
		pr.distance = 100000000;
		pr.hitObject = mesh;
		pr.depth = iterationDepth;
		pr.faceIndex = 0;
		pr.tangent = new Vector3();
		// call recursive loop to do recursive sphere triangle intersections
		triangleStart = slideAlongCollision(0, pr, triangleStart.componentDiv(pr.origin), movement.componentDiv(pr.origin));
		
		// reset time to zero
		timeBox.value = 0.0;
		
		if (!secondMovement.isFinite()) {
			// second sweep with the additional movement, starting at the new location
			pr.hitPoint = triangleStart.componentMul(pr.origin);
			pr.direction = secondMovement.copy();
			pr.faceIndex = 0;
			// call recursive loop to do recursive sphere triangle intersections
			triangleStart = slideAlongCollision(0, pr, triangleStart, secondMovement.componentDiv(pr.origin));
			// A second sweep that touched nothing gives 1.0, and any contact gives 0.0.
			timeBox.value = pr.faceIndex==0?1.0:0.0;
			
			if (timeBox.value<0.5 && pr.face!=null) {
				Vector3 normal = pr.face.getNormal();
		    	normal.normalize();
				if (!(Math.abs(normal.y)>Math.abs(normal.x) && Math.abs(normal.y)>Math.abs(normal.z))) {
		    		// faces that do not point mostly up or down are not counted as a hit
		    		timeBox.value = 1.0;
		    	}
			}
		}
		
		if (pr.faceIndex>0 && pr.face!=null) {
			hit.vertexA = pr.face.vertexA.copy();
			hit.vertexB = pr.face.vertexB.copy();
			hit.vertexC = pr.face.vertexC.copy();
	    	// The vertices are found in sphere space, so they are scaled back by the radii.
	    	hit.vertexA.componentMulInPlace(pr.origin);
	    	hit.vertexB.componentMulInPlace(pr.origin);
	    	hit.vertexC.componentMulInPlace(pr.origin);
		}
		
		triangleStart.componentMulInPlace(pr.origin);
		return triangleStart;
	}

	/**
	 * Stores the smallest root strictly inside (0, max) in timeBox and returns true. For example,
	 * a=1, b=-3, c=2 has roots 1 and 2: max 1.5 yields 1, and max 1.0 yields false.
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

	private static Vector3 slideAlongCollision(int iterationDepth,
			PickResult pr, Vector3 triangleStart, Vector3 triangleMove) {
		double depth = pr.depth;
		// This caps sliding at six steps (depths 0 to 5), so a sphere wedged between faces cannot
		// recurse forever.
		if (iterationDepth > 5) {
			// too many slide iterations: only move by the minimal distance
			Vector3 limitedMove = triangleMove.copy();
			limitedMove.setLength((float)depth);
			return triangleStart.plus(limitedMove);
		}
		// In this method pr.normal holds the movement in sphere space, pr.start its unit
		// direction, and pr.end the sphere centre.
		pr.normal = triangleMove.copy();
		pr.start = triangleMove.copy();
		pr.start.normalize();
		pr.end = triangleStart.copy();
		pr.valid = false;
		// The closest hit is searched again for every slide step, so the distance restarts high.
		pr.distance = 100000000.0;
		// call triangle selector to find the triangles, with some padding around the path of the sphere
		BoundingBox box = new BoundingBox();
		// The box covers the whole path in world units, padded by the radii, so every face the
		// sphere could touch is returned.
		box.extendPoint(pr.hitPoint);
		box.includePoint(pr.hitPoint.plus(pr.direction));
		box.min.subtractInPlace(pr.origin);
		box.max.addInPlace(pr.origin);
		ArrayList<Triangle> result = new ArrayList<>();
		// scale the triangles into sphere space
		Matrix4 matrix = new Matrix4();
		// The inverse radii put the returned triangles into the same unit-sphere space as the
		// positions.
		float invx = 1/pr.origin.x;
		float invy = 1/pr.origin.y;
		float invz = 1/pr.origin.z;
		matrix.m00 = invx;
		matrix.m11 = invy;
		matrix.m22 = invz;
		matrix.identity = false;
		pr.hitObject.render(box, matrix, result, false);
        for(int i=0; i<result.size(); i++) {
			Triangle tri = (Triangle) result.get(i);
			Plane plane = new Plane();
			Vector3 p1 = tri.vertexA;
			Vector3 p2 = tri.vertexB;
			Vector3 p3 = tri.vertexC;
			plane.normal = p2.minus(p1).cross(p3.minus(p1));
			plane.normal.normalize();
			plane.setFromPoint(p1);
			// only faces facing against the movement
			if (plane.normal.dot(pr.start)<=0.f) {
				double t;
				boolean embedded = false;
				double signedDistFromA = plane.distanceTo(pr.end);
				double normalDotMovement = plane.normal.dot(pr.normal);
				// When moving parallel to the plane, the sphere touches it only if already within
				// one unit; it is then treated as embedded from t=0.
				if (MathUtils.isZero((float)normalDotMovement)) {
					if (Math.abs(signedDistFromA) >= 1.0) continue;
					t = 0f;
					embedded = true;
				} else { 
					double invNormalDotMovement = 1.0/normalDotMovement;
					// These are the times at which the signed distance reaches -1 and +1, so the
					// sphere touches the plane from either side. An interval outside [0,1] means
					// no contact in this step.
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
					// This is the point where the sphere first touches the plane: the centre at
					// time t moved one unit against the normal.
					Vector3 q = pr.end.minus(plane.normal).plus(pr.normal.scaled((float)t));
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
				    denominator = f00 * f11 - f01 * f01;
				    u = f11 * f20 - f01 * f21;
				    v = f21 * f00 - f20 * f01;
				    // This is an unnormalised barycentric test: u and v must not be negative and
				    // u+v must stay below the denominator.
				    if ((u + v) - denominator < 0.f && !(u < 0.f) && !(v < 0.f) )
				    {
				        // inside triangle
						found = true;
						endpointproj = q.copy();
						newT = t;
				    }
				}
				
				// When the plane contact lies outside the triangle, or the sphere is embedded, the
				// sweep is tested against each vertex and edge. Each test solves |centre + t*move
				// - point|^2 = 1 for t.
				if (!found) {
					
					Vector3 nU = pr.normal.copy();
					double a, b, c;
					double velocitySquaredLength = nU.lengthSquared();
					a = velocitySquaredLength;
					DoubleBox timeBox = new DoubleBox();
					timeBox.value = 0.0;
					Vector3 bStart = pr.end.copy();
					Vector3 base = tri.vertexA;
					
					// Intersecting with vertices:
					b = 2.0*nU.dot(bStart.minus(base));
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
					a = -velocitySquaredLength*edgeSquaredLength + edgeDotNU*edgeDotNU;
					b = 2.0*nU.dot(baseToVertex) * edgeSquaredLength - 2.0*edgeDotNU*edgeDotBaseToVertex;
					c = (1.0f - baseToVertex.lengthSquared()) * edgeSquaredLength + edgeDotBaseToVertex*edgeDotBaseToVertex;
					// newT is passed as the limit, so an edge replaces an earlier vertex or edge
					// hit only if it is touched sooner. f is the contact position along the edge,
					// from 0 to 1.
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
		    		// This is the length travelled before contact, in sphere space.
		    		double intersectionDistance = (pr.normal.length() * newT);
					// see if it is closest
		    		if (!pr.valid || intersectionDistance < pr.distance) {
                        pr.distance = intersectionDistance;
                        pr.tangent = endpointproj.copy();
		    			pr.valid = true;
		    			pr.face = tri;
		    			// faceIndex counts updates of the closest face. It is not reset between
		    			// slide steps, so it stays above zero once any step hit something.
		    			pr.faceIndex++;
		    		}
				}
			}
		}
		if (!pr.valid)
			return triangleStart.plus(triangleMove);

		Vector3 destination = triangleStart.plus(triangleMove);
		Vector3 newRefPoint = triangleStart.copy();
		// The sphere advances only to within depth of the contact, and the contact point is pulled
		// back by the same amount. A closer hit leaves the sphere where it was.
		if (pr.distance>=depth)  {
			triangleMove = pr.normal.copy();
			triangleMove.setLength((float)(pr.distance-depth));
			newRefPoint = pr.end.plus(triangleMove);
			triangleMove.normalize();
			pr.tangent.subtractInPlace(triangleMove.scaled((float)depth));
		}
		// slide along the plane through the touching point
		Vector3 tangentDest = pr.tangent.copy();
		// The sliding plane runs through the contact point, with its normal pointing from there to
		// the sphere centre. The remaining movement is the destination projected onto that plane.
		Vector3 tangentPlaneNormal = newRefPoint.minus(pr.tangent);
		tangentPlaneNormal.normalize();
		Plane plane = new Plane();
		plane.setPlane(tangentDest, tangentPlaneNormal);
		double distToPlane = plane.distanceTo(destination);
		Vector3 newDirection = destination.minus(tangentPlaneNormal.scaled((float)distToPlane));
		newDirection = newDirection.minus(pr.tangent);
		// A leftover slide shorter than depth is dropped to stop jitter.
		if (newDirection.length()<depth)
			return newRefPoint;
		return slideAlongCollision(iterationDepth+1, pr, newRefPoint, newDirection);
	}
	
    
    /**
     * Returns null without a renderer or either matrix. x and y are pixels, so x=width/2 lands
     * halfway along xvec.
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
	
	
	public static Vector3 findClosestHitPoint(SceneNode2 mesh, Vector3 rayMin, Vector3 rayMax) {
		Vector3 result = null;
		if (mesh!=null && rayMin!=null && rayMax!=null) {
			BoundingBox box = new BoundingBox();
			box.extendPoint(rayMin);
			box.includePoint(rayMax);
			ArrayList<Triangle> triangles = new ArrayList<Triangle>();
			mesh.render(box, null, triangles, true);
			Vector3 normal = rayMax.minus(rayMin);
			normal.normalize();
			// Distances here are squared, so hits farther than 10000 units from rayMin are never
			// taken.
			double mindist = 100000000;
			double maxdist = rayMax.minus(rayMin).lengthSquared();
			for(Triangle tri : triangles) {
				Vector3 p = tri.getNormal();
				p.normalize();
				// only faces facing against the ray
				if (p.dot(normal)<=0.F) {
					// These axis tests reject triangles that lie wholly on one side of the
					// segment.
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
						Vector3 sphereCenter = rayMin;
						Vector3 point;
						
						 // Ray-Plane intersection
						point = tri.getNormal();
						point.normalize();
				        // This is the cosine between the face normal and the ray, and zero means
				        // the ray runs parallel to the face.
				        float distToPlane = point.dot(normal);
						if (MathUtils.isZero(distToPlane)) {						
							newResult = null;
				        } else {
				        	float point_plane_dist = tri.vertexA.dot(point) - point.dot(sphereCenter);
				        	// The ratio is the distance along the unit ray direction from rayMin
				        	// to the plane.
				        	newResult = sphereCenter.plus(normal.scaled(point_plane_dist / distToPlane));
				        }
						// check if inside the triangle sides
						if (newResult!=null && !(Triangle.sameSide(newResult,tri.vertexA,tri.vertexB,tri.vertexC) && Triangle.sameSide(newResult,tri.vertexB,tri.vertexA,tri.vertexC) && Triangle.sameSide(newResult,tri.vertexC,tri.vertexA,tri.vertexB)))
							newResult = null;
						// check if within segment range
						if (newResult!=null) {
							double newDist = newResult.distanceSquared(rayMin);
							double newDist2 = newResult.distanceSquared(rayMax);
							// The hit must lie no farther than the segment length from both ends,
							// which keeps it on the segment.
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
