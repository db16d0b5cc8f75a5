/*
 * Moves a Camera node to follow another scene node found by targetId. update resolves the target
 * once and aims the camera at the target's world position, raised by half its bounding-box height
 * plus heightOffset. On first use it records the target-to-camera offset as desiredOffset. mode
 * sets how the position follows: 0 keeps it, 1 eases it toward the offset rotated by the target
 * rotation and rotationOffset, and 2 snaps it to the unrotated offset. With avoidWalls on, a ray
 * test against collider pulls the camera in front of any hit, and update returns true when the
 * look-at point or the position changed.
 */
package com.zenrotec.coppercubeplayer;

public class FollowTargetController extends InputHandler {
	/**
	 * -1 means no target. The id is looked up only while targetResolved is false.
	 */
	public int targetId;
	/**
	 * Scales the easing step in mode 1; 0 makes the camera snap.
	 */
	public float followSpeed;
	public Vector3 rotationOffset;
	public int mode;
	public float heightOffset;
	public boolean avoidWalls;
	/**
	 * Geometry ray-tested when avoidWalls is set; copyFor passes the same instance to the copy.
	 */
	public SceneNode2 collider;

	private SceneNode target;
	public boolean targetResolved;
	
	private int lastTime;
	private Vector3 lookAtOffset;

	/**
	 * Zero until the first update with a target, and recomputed only while it is zero.
	 */
	private Vector3 desiredOffset;
	
	/**
	 * True at construction and whenever a new target is found; it makes update recompute
	 * lookAtOffset.
	 */
	protected boolean needsRefresh;

	public FollowTargetController() {
		this.followSpeed = 15;
		this.mode = 0;
		this.heightOffset = 0;
		this.avoidWalls = false;

		this.targetResolved = false;
		this.needsRefresh = true;
		
		this.lastTime = Clock.getTime();
		
		this.lookAtOffset = new Vector3();
		this.rotationOffset = new Vector3();
		this.desiredOffset = new Vector3();
	}

	@Override
	public final InputHandler copyFor(SceneManager graph, int oldId, int newId)
	{
		// The copy starts unresolved, with a fresh clock and zero offsets, so it looks up targetId
		// and measures its own offset on its first update.
		FollowTargetController c = new FollowTargetController();

		c.targetId = this.targetId;
		c.followSpeed = this.followSpeed;
		c.rotationOffset = this.rotationOffset.copy();
		c.mode = this.mode;
		c.heightOffset = this.heightOffset;
		c.avoidWalls = this.avoidWalls;
		c.collider = this.collider;

		return c;
	}

	@Override
	public final boolean update(SceneNode node, int time) {
		if (node == null)
			return false;
		boolean hadUpdate = false;
		
		int currentTime = Clock.getTime();
		int timeToCalculate = currentTime - this.lastTime;
		if (timeToCalculate > 250) {
			timeToCalculate = 250;
		}
		this.lastTime = currentTime;
		
		Camera cam = (node instanceof Camera) ? (Camera) node : null;
		if (cam == null)
			return false;

		SceneManager owner = node.owner;

		// get the target node
		if (!this.targetResolved && this.targetId != -1 && owner != null) {
			// A found node that is already the target does not trigger a refresh. targetResolved
			// is set even when nothing is found, so a missing id is not searched again.
			SceneNode candidate = owner.findNodeById(this.targetId);
			if (candidate != null && candidate != this.target) {
				this.target = candidate;
				this.needsRefresh = true;
			}
			this.targetResolved = true;
		}

		if (this.target == null) {
			// no target, so nothing to achieve here
			return false;
		}
		
		Vector3 oldTarget = cam.target.copy();
		// The camera looks at the target's world position, raised by lookAtOffset and heightOffset.
		cam.target = this.target.worldTransform.getTranslation();
		cam.target.addInPlace(this.lookAtOffset);
		cam.target.y += this.heightOffset;
		if (!cam.target.approxEquals(oldTarget)) {
			hadUpdate = true;
		}

		// Calculate new position
		Vector3 newPosition;

		// Runs after the look-at point is set, so a new offset takes effect on the next call. A
		// bounding box 4 high gives lookAtOffset (0, 2, 0).
		if (this.needsRefresh) {
			this.needsRefresh = false;
			// World transforms are brought up to date first so that the bounding box and the
			// translations used below are current.
			this.target.updateWorldTransform();
			cam.updateWorldTransform();

			this.lookAtOffset = this.target.createBoundingBox().size();
			this.lookAtOffset.y /= 2.0;
			this.lookAtOffset.x = this.lookAtOffset.z = 0.0f;
			this.lastTime = time;
		}

		// Only the scene's active camera is moved; the look-at point above is still updated for
		// other cameras.
		if (cam.owner != null && cam.owner.getCamera() != cam) {
			return false;
		}

		if (this.desiredOffset.isZero()) {
			// The offset points from the camera to the target, so the positions below subtract it
			// from the target.
			this.desiredOffset = this.target.worldTransform
					.getTranslation()
					.minus(cam.worldTransform
							.getTranslation());

			// Rotate the offset to match the target's rotation
			Matrix4 rotMatrix = new Matrix4();
			rotMatrix.setRotation(this.target.rotation);
			Vector3 rotOffset = this.desiredOffset;
			Vector3 original = rotOffset.copy();
			// Multiplies the offset in place by the 3x3 rotation part; rotOffset is the same
			// object as desiredOffset.
			rotOffset.x = original.x * rotMatrix.m00 + original.y * rotMatrix.m01 + original.z * rotMatrix.m02;
			rotOffset.y = original.x * rotMatrix.m10 + original.y * rotMatrix.m11 + original.z * rotMatrix.m12;
			rotOffset.z = original.x * rotMatrix.m20 + original.y * rotMatrix.m21 + original.z * rotMatrix.m22;
		}
	
		Vector3 targetRot = this.target.rotation;

		Matrix4 rotTarget = new Matrix4();
		rotTarget.setRotation(targetRot);

		Matrix4 offsetMatrix = new Matrix4();
		offsetMatrix.setRotation(this.rotationOffset);

		// This target rotation combined with rotationOffset is used only by mode 1.
		Matrix4 mixedRotation = rotTarget.multiply(offsetMatrix);

		newPosition = cam.position.copy();
		
		float newFollowDist;
		Vector3 desiredOffsetRot;
		Vector3 pos;
		float offsetLength;
		
		Vector3 collisionPointOffset;
		Vector3 safePointOffset;
		VectorPair startEnd;
		
		boolean tooFar;
		
		switch (this.mode) {
		
		case 0: // Keep relative
			// The position stays where it is, so only the look-at point follows; any mode value
			// other than 1 or 2 behaves the same way.
			break;
		
		case 1: // Lock rotation
			desiredOffsetRot = desiredOffset.copy();
			mixedRotation.rotateVector(desiredOffsetRot);
			
			newPosition = this.target.worldTransform.getTranslation().minus(desiredOffsetRot);
			
			pos = cam.worldTransform.getTranslation();
			offsetLength = pos.distanceTo(newPosition);
			// The camera snaps instead of easing when followSpeed is 0 or it is more than 2.2
			// times the desired offset away.
			tooFar = offsetLength > this.desiredOffset.length() * 2.2;
			
			if (MathUtils.isEqual(this.followSpeed, 0) || tooFar)
			{
				newPosition = this.target.worldTransform.getTranslation().minus(desiredOffsetRot);
				break;
			}
			float dt = timeToCalculate / 1000.0f;
			// Step = dt * sqrt(distance) * followSpeed, capped at the distance. For example,
			// 100 ms, distance 16 and followSpeed 15 give 0.1 * 4 * 15 = 6 units.
			newFollowDist = dt * ((float)Math.sqrt(offsetLength)) * this.followSpeed;
			if (newFollowDist > offsetLength) newFollowDist = offsetLength;

			newPosition = this.target.worldTransform.getTranslation().minus(desiredOffsetRot);
			// The step starts at the camera's position and points at the goal, so setLength moves
			// the camera exactly newFollowDist along that line.
			newPosition = newPosition.minus(cam.position);
			newPosition.setLength(newFollowDist);
			newPosition = newPosition.plus(cam.position);
			
			break;

		case 2: // Lock all
			// No rotation is applied here, so the camera keeps a fixed world-space offset.
			newPosition = this.target.worldTransform.getTranslation().minus(this.desiredOffset);
			break;
		}

		if (this.avoidWalls && this.collider != null) {

			if (!cam.position.approxEquals(newPosition)) {			
				this.collider.applyMaterial(this.target);
				
				startEnd = new VectorPair();
				startEnd.start = cam.target.copy();
				startEnd.end = newPosition.copy();
				
				collisionPointOffset = startEnd.combine();
				float collisionPointOffsetLength = collisionPointOffset.length();
				
				// For example, a desired offset of length 50 gives a safety margin of 5.
				float safeDist = this.desiredOffset.length();
				safeDist /= 10;

				collisionPointOffset.setLength(safeDist);
				startEnd.end.addInPlace(collisionPointOffset);

				safePointOffset = PickUtil
						.findClosestHitPoint(this.collider, startEnd.start, startEnd.end);
				
				// if there is a safe place to set the camera to:
				if (safePointOffset != null) {

					safePointOffset = safePointOffset.minus(startEnd.start);
					
					float offsetPointOffsetLength = safePointOffset.length();
					
					// The camera ends safeDist short of the hit, never behind start and never
					// farther than the combined vector's length; a hit 30 away with safeDist 5
					// places it 25 from start.
					if (offsetPointOffsetLength < safeDist) 
						offsetPointOffsetLength = safeDist;
					offsetPointOffsetLength -= safeDist;
					
					if (offsetPointOffsetLength > collisionPointOffsetLength)
						offsetPointOffsetLength = collisionPointOffsetLength;
					
					safePointOffset.setLength(offsetPointOffsetLength);
					
					newPosition = startEnd.start.plus(safePointOffset);
				}
				
				this.collider.applyMaterial(null);
			}
		}

		// hadUpdate may already be true because the look-at point moved.
		if (!cam.position.approxEquals(newPosition)) {
			hadUpdate = true;
			cam.position = newPosition;
		}
		
		return hadUpdate;
	}

	public final SceneNode getTarget() {
		return this.target;		
	}
}
