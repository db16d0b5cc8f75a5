package com.zenrotec.coppercubeplayer;

/**
 * Receives mouse input and detects node hits,
 * optionally firing actions when a node is picked.
 */
public class PickBehavior extends InputHandler {
	/**
	 * If true, the node's bounding box is used for picking
	 * instead of its mesh.
	 */
	public boolean useBoundingBox;
	/**
	 * If true, the node only counts as hit when the collider
	 * does not block the ray in front of it.
	 */
	public boolean precise;
	/**
	 * ActionList executed when the node is clicked.
	 */
	public ActionList onHit;
	/**
	 * Collision geometry that can block the pick ray.
	 */
	public SceneNode2 collider;
	/**
	 * Set when the node was clicked, reported by the next update.
	 */
	private boolean pending = false;
	private SceneNode pickedNode = null;
	private FrameSequence pointer = null;
	protected SceneManager world;

	/**
	 * Creates a PickBehavior with the given scene manager.
	 */
	public PickBehavior(SceneManager sceneManager, FrameSequence pointer){
		world = sceneManager;
		this.pointer = pointer;
		world.addInputListener(this, false);
	}

	/**
	 * Creates a PickBehavior with the given scene manager
	 * and optional input registration.
	 * @param sceneManager SceneManager to use.
	 * @param registerInputListener If set to true, this PickBehavior
	 * will be registered to handle input events.
	 */
	public PickBehavior(SceneManager sceneManager,
			boolean registerInputListener, FrameSequence pointer){
		world = sceneManager;
		this.pointer = pointer;
		if (registerInputListener) {
			world.addInputListener(this, false);
		}
	}

	/**
	 * Measures distance to a collider and returns
	 * large value when missing.
	 */
	public static float distanceToCollider(SceneManager world, Vector3 vStart, Vector3 vEnd, SceneNode2 collisionTarget){
		// 1e12 stands for no hit and is farther than any real hit, so a missing collider never
		// counts as blocking.
		float result = 1e12f;
		if ((collisionTarget != null) && (world != null)) {
			Vector3 point = PickUtil.findClosestHitPoint(
					collisionTarget, vStart, vEnd);
			if (point != null) {
				result = vStart.distanceTo(point);
			}
		}
		return result;
	}

	/**
	 * Tests whether a node is under a screen ray.
	 * @param ray VectorPair with raypoints.
	 * VectorPair.start is the start of the ray, usually the camera position.
	 * VectorPair.end is the end point of the ray.
	 */
	public static boolean hitTest(SceneManager world, SceneNode node, 
			VectorPair ray, boolean useBoundingBox, boolean precise, SceneNode2 collider, DoubleBox distanceHolder){
		boolean collides = false;
		
		boolean useBox = true;
		SceneNode n0 = node;
		BoundingBox boundingBox = n0.createBoundingBox();
		Matrix4 invMatrix = new Matrix4(false);
		float distance = 0;
		// A non-invertible transform, such as a zero scale, never reports a hit.
		boolean invertible = n0.worldTransform.invertInto(invMatrix);
		if (invertible) {
			// The box test runs in the node's local space, so the ray is moved into that space
			// first.
			Vector3 vStart = invMatrix.transformPoint(ray.start);
			Vector3 vEnd = invMatrix.transformPoint(ray.end);
			if (boundingBox.intersectsSegment(vStart, vEnd)) {
				MeshNode mn = null;
				if (n0 instanceof MeshNode)
					mn = (MeshNode) n0;
				useBox = (mn == null) || useBoundingBox;
				SceneNode2 collisionTarget;
				if (!useBox) {
					collisionTarget = mn.nodeLink;
					if (collisionTarget == null) {
						// The built selector is cached in nodeLink. When getTriangleCount() is
						// above 100 an OctTree is used, otherwise a plain triangle selector.
						if (mn.meshBuffers != null && mn.meshBuffers.getTriangleCount() > 100) {
							collisionTarget = new OctTree(mn.meshBuffers, mn, 64, 0, 0);							
						} else
							collisionTarget = new MeshTriangleSelector(mn.meshBuffers, mn, 0, 0);
						mn.nodeLink = collisionTarget;
					}
					if (collisionTarget != null) {
						// The mesh test uses the world-space ray.
						Vector3 colPos = PickUtil.findClosestHitPoint(collisionTarget, 
					    		ray.start, ray.end);
						if (colPos != null) {						
							if (precise) {
								// A hit counts unless the collider is closer than the mesh hit by
								// more than 0.000001. A collider hit at the same distance
								// therefore still counts as a hit.
								collides = !(distanceToCollider(world, ray.start, colPos, collider) + 0.000001f < colPos.distanceTo(ray.start));
								// distanceHolder is written only on a hit.
								if (collides && distanceHolder != null) {
									distance = colPos.distanceTo(ray.start);
									distanceHolder.value = distance;
								}
							} else {
								collides = true;
							    if (distanceHolder != null) {
							    	distance = ray.start.distanceTo(n0.getWorldBounds().center());
							    	distanceHolder.value = distance;
							    }
							}
						}
					} else
						useBox = true;
				}
				if (useBox) {
					if (!precise) {
						distance = ray.start.distanceTo(n0.getWorldBounds().center());
						collides = true;
						if (distanceHolder != null) {
						    distanceHolder.value = distance;
						}
					} else {
					    Vector3 currentPos = ray.start;
					    Vector3 dims = n0.getWorldBounds().size();
						dims.scaleBy(0.5f);
					    float maxAxis = dims.x;
					    if (maxAxis > dims.y) {
					        if (!(maxAxis > dims.z))
					            maxAxis = dims.z;
					    } else if (dims.y > dims.z)
					        maxAxis = dims.y;
					    else
					        maxAxis = dims.z;
					    // This is half the largest box extent times the square root of 2. Half
					    // extents 1, 2 and 3 give about 4.24, which is subtracted from the centre
					    // distance.
					    float diagonal = (float) Math.sqrt(maxAxis * maxAxis + maxAxis * maxAxis);
					    Vector3 midPoint = n0.getWorldBounds().center();
						float colDist = distanceToCollider(world, currentPos, midPoint, collider);
					    distance = (midPoint.distanceTo(currentPos) - diagonal);
					    collides = !(colDist < distance);
						if (collides) {
						    if (distanceHolder != null) {
						    	distanceHolder.value = distance;
						    }
						}
					}
				}
			}
		}
		return collides;
	}

	/**
	 * Returns the matching action from the hit action list.
	 */
	@Override
	public Behavior getComponent(Class componentType) {
		Behavior component = null;
		if (onHit != null) {
			component = onHit.findAction(componentType);
		}
		return component;
	}

	/**
	 * Creates a copy with remapped action ids.
	 */
	@Override
	public InputHandler copyFor(SceneManager other, int oldId, int newId) {
		// The copy registers itself for input and shares the same collider.
		PickBehavior newOne = new PickBehavior(other, true, pointer);
		newOne.useBoundingBox = useBoundingBox;
		newOne.precise = precise;
		newOne.onHit = (onHit != null) ? onHit.remapIds(oldId, newId) : null;
		newOne.collider = collider;
		return newOne;
	}

	/**
	 * Passes mouse presses on to the default handling.
	 */
	@Override
	public final boolean onMouseDown(int x, int y, int mouseButton, int pointerId) {
		return super.onMouseDown(x, y, mouseButton, pointerId);
	}

	/**
	 * Remembers the node and reports whether it was clicked since the last update.
	 */
	@Override
	public boolean update(SceneNode node, int now){
		pickedNode = node;
		// A click is reported once and then cleared.
		boolean canUpdate = pending;
		pending = false;
		return canUpdate;
	}

	/**
	 * Checks if the given screen position falls on the specified node bounds.
	 */
	protected final boolean isNodeUnderPoint(SceneNode node, int x, int y){
		boolean isUnder = false;
		if (node != null) {
			if (node instanceof Overlay2D) {
				IntRect bounds = ((Overlay2D) node).computeBounds(null);
				if ((bounds.left <= x) && (bounds.top <= y)
						&& (bounds.left + bounds.width >= x)
						&& (bounds.top + bounds.height >= y)) {
					return true;
				}
			}
			// An overlay that misses its rectangle still gets the 3D ray test.
			Vector3 mouse3d = PickUtil.unprojectToWorld(world.getRenderer(), x, y);
			if (mouse3d != null) {
				SceneNode camera = world.getCamera();
				if (camera != null) {
					Vector3 camPos = camera.worldTransform.getTranslation();
					VectorPair rays = new VectorPair();
					rays.start = camPos;
					rays.end = mouse3d;
					isUnder = (PickBehavior.hitTest(
							world, node, rays, useBoundingBox, precise, collider, null));
				}
			}
		}
		return isUnder;
	}

	/**
	 * Triggers the behavior if the previously picked node is still under the cursor.
	 */
	@Override
	public final boolean onMouseUp(int x, int y, int mouseButton, int pointerId){
		SceneNode node = pickedNode;
		if (node != null && node.owner == world) {
			// A parentless node is dropped and never fires.
			if (pickedNode.parent == null) {
				pickedNode = null;
			} else if (node.isEnabledInHierarchy()
					&& isNodeUnderPoint(node, x, y)) {
				// pending makes the next update return true, even though onHit has already run
				// here.
				pending = true;
				if (onHit != null) {
					onHit.execute(node);
				}
				world.markRedraw();
			}
		}
		return false;
	}
	
}
