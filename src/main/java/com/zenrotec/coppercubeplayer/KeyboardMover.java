package com.zenrotec.coppercubeplayer;

/**
 * Enables movement using arrow keys or WASD
 * and optionally jumping with spacebar.
 */
public class KeyboardMover extends InputHandler {
	/**
	 * Speed when walking.
	 */
	public float walkSpeed;
	/**
	 * Speed when running.
	 */
	public float runSpeed;
	/**
	 * Turning speed in degrees per second.
	 */
	public float turnSpeed;
	/**
	 * Jumping force when jumping
	 * (only works if character has a PhysicsAnimator).
	 */
	public float jumpForce;
	/**
	 * Character acceleration.
	 */
	public float acceleration;
	/**
	 * Rotation offset applied to the movement direction.
	 */
	public Vector3 viewOffset;
	/**
	 * Animation name used when standing still.
	 */
	public String idleAnimation;
	/**
	 * Animation name used when walking.
	 */
	public String walkAnimation;
	/**
	 * Animation name used while jumping.
	 */
	public String jumpAnimation;
	/**
	 * Animation name used when running.
	 */
	public String runAnimation;
	/**
	 * Acceleration with momentum.
	 */
	public float accelerate;
	/**
	 * Deceleration with momentum when the movement keys are released.
	 */
	public float decelerate;

	private boolean sprinting;
	private int lastKeyTime;
	private boolean moved;
	/**
	 * Enables a cooldown time that must be reached before jump will work.<br>
	 * Defaults to false.
	 */
	public boolean useCooldown = false;
	/**
	 * Enables momentum for balanced acceleration and deceleration.<br>
	 * Defaults to false.
	 */
	public boolean momentum = false;
	/**
	 * Set while the left input is held.
	 */
	protected boolean leftHeld = false;
	/**
	 * Set while the right input is held.
	 */
	protected boolean rightHeld = false;
	/**
	 * Set while the up input is held.
	 */
	protected boolean forwardHeld = false;
	/**
	 * Set while the back input is held.
	 */
	protected boolean backHeld = false;
	/**
	 * Set while the jump input is held.
	 */
	protected boolean jumpHeld = false;
	/**
	 * Current speed when momentum is enabled.
	 */
	protected float velocity = 0;
	/**
	 * Whether the last movement was forward.
	 */
	protected boolean wasForward = false;
	/**
	 * Time that the character last jumped at.
	 */
	public int lastJumpTime;
	/**
	 * SceneManager to apply keyboard input to.
	 */
	protected SceneManager world;
	private float startTime;
	private boolean active = true;
	/**
	 * Ignores input unless the active camera follows this node.
	 */
	public boolean requireOwner = false;

	/**
	 * Constructs the mover and registers it with the given scene manager.
	 */
	public KeyboardMover(SceneManager sceneManager){
		startTime = Clock.getTime();
		lastJumpTime = (int) startTime;
		world = sceneManager;
		// Registration happens in the constructor, so every copy also listens for input.
		world.addInputListener(this, false);
	}

	/**
	 * Updates movement key flags.
	 */
	private void setKeyState(boolean state, int keycode){
		// left arrow or A
		if ((keycode == 37) || (keycode == 65)) { 
			leftHeld = state;
		}
		// right arrow or D
		if ((keycode == 39) || (keycode == 68)) { 
			rightHeld = state;
		}
		// up arrow or W
		if ((keycode == 38) || (keycode == 87)) { 
			forwardHeld = state;
		}
		// down arrow or S
		if ((keycode == 40) || (keycode == 83)) { 
			backHeld = state;
		}
		// space
		if (keycode == 32) { 
			jumpHeld = state;
		}
	}

	/**
	 * Applies the animation clip for the given state to the animated node,
	 * or only checks whether it is playing.
	 */
	private boolean applyAnimation(SceneNode node, int stateId, boolean reverse, boolean checkOnly){
		AnimatedMeshNode mn = null;
		SkeletalAnimator sa = null;
		boolean result = false;
		if (node != null) {
			if (node instanceof AnimatedMeshNode)
				mn = (AnimatedMeshNode) node;
			if (mn != null) {
				if (mn.mesh instanceof SkeletalAnimator)
					sa = (SkeletalAnimator) mn.mesh;
				if (sa != null) {
					String clipName;
					switch (stateId) {
						case 0: clipName = idleAnimation; break;
						case 1: clipName = walkAnimation; break;
						case 2: clipName = jumpAnimation; break;
						case 3: clipName = runAnimation; break;
						default: clipName = ""; break;
					}
					NamedVector clip = sa.findClip(clipName);
					if (clip != null) {
						float animSpeed = 1.0f;
						animSpeed *= clip.z;
						// A negative speed plays the clip backwards, which is used when walking
						// back.
						if (reverse)
							animSpeed *= -1.0;
						if (checkOnly) {
							// This check compares only the frame range, not the speed.
							result = ((mn.endFrame == clip.y) 
									&& (mn.startFrame == clip.x));
						} else {
							// The clip is reapplied only when the range or speed differ, so
							// calling this every frame does not restart it.
							if (!((mn.endFrame == clip.y) 
									&& (mn.startFrame == clip.x) 
									&& (MathUtils.isEqual(mn.frameStep, animSpeed)))) {
								mn.setRange((int)clip.x, (int)clip.y);
								if (animSpeed != 0.0f) {
									mn.frameStep = animSpeed;
								}
								// Idle, walk and fall loop, while jump plays once.
								mn.looping = (stateId == 0) 
										|| (stateId == 1) 
										|| (stateId == 3);
							}
						}
					} else {
						if (!checkOnly) {
							mn.setRange(1, 1);
							mn.looping = false;
						}
					}
				}				
			}
		}
		return result;
	}

	/**
	 * Checks if the node currently plays a specific animation.
	 */
	private boolean matchesAnimation(SceneNode node, int stateId){
		return applyAnimation(node, stateId, false, true);
	}

	/**
	 * Creates a copy of the mover.
	 */
	@Override
	public final InputHandler copyFor(SceneManager other, int oldId, int newId) {
		KeyboardMover newOne = new KeyboardMover(other);
		newOne.walkSpeed = this.walkSpeed;
		newOne.runSpeed = this.runSpeed;
		newOne.turnSpeed = this.turnSpeed;
		newOne.jumpForce = this.jumpForce;
		newOne.acceleration = this.acceleration;
		newOne.viewOffset = (this.viewOffset != null) ? this.viewOffset.copy() : null;
		newOne.idleAnimation = this.idleAnimation;
		newOne.walkAnimation = this.walkAnimation;
		newOne.jumpAnimation = this.jumpAnimation;
		newOne.runAnimation = this.runAnimation;
		newOne.useCooldown = this.useCooldown;
		newOne.momentum = this.momentum;
		newOne.accelerate = this.accelerate;
		newOne.decelerate = this.decelerate;
		newOne.requireOwner = this.requireOwner;
		return newOne;
	}

	/**
	 * Begins tracking movement input and resets run state each press.
	 */
	@Override
	public final void onKeyPressed(char keycode) {
		sprinting = false;
		setKeyState(true, keycode);
	}

	/**
	 * Applies pending movement, rotation, and jump requests to the node.
	 */
	@Override
	public final boolean update(SceneNode obj, int currentTime) {
		boolean isUpdated = false;
		int delay;
		int maxDelay;
		Vector3 position;
		Vector3 rotation;
		boolean isSprinting;
		float timeDelta;
		PhysicsAnimator pa = null;
		if (obj == null) {
			return false;
		}
		// Elapsed ms since the last update, capped at 250 so a pause does not cause a large step.
		delay = (Clock.getTime() - lastKeyTime);
		maxDelay = 250;
		if (delay > maxDelay) {
			delay = maxDelay;
		}
		lastKeyTime = currentTime;
		if (requireOwner) {
			SceneManager sm = obj.owner;
			SceneNode camera = sm.getCamera();
			// With no camera, input always applies. With a camera, input applies only when the
			// camera's FollowTargetController follows this node.
			if (camera != null) {
				InputHandler i = camera.getComponent(FollowTargetController.class);
				if (i == null) {
					return false;
				}
				if (((FollowTargetController) i).getTarget() != obj) {
					return false;
				}
			}
		}
		position = obj.position;
		rotation = obj.rotation;
		if (leftHeld) {
			// turnSpeed is in degrees per second, so 90 over 100 ms turns 9 degrees.
			rotation.y = (float) (rotation.y - ( delay * turnSpeed) * 0.001);
			isUpdated = true;
		}
		if (rightHeld) {
			rotation.y = (float) (rotation.y + ( delay * turnSpeed) * 0.001);
			isUpdated = true;
		}
		Matrix4 rotationMatrix = new Matrix4();
		rotationMatrix.setRotation(rotation);
		// Forward is +Z, turned by the node rotation and then by viewOffset.
		Vector3 movement = new Vector3(0, 0, 1);
		Matrix4 viewMatrix = new Matrix4();
		viewMatrix.setRotation(viewOffset);
		rotationMatrix.multiply(viewMatrix).rotateVector(movement);
		isSprinting = sprinting;
		// Speeds are in units per ms. A walkSpeed of 0.1 over 16 ms moves 1.6 units.
		timeDelta = delay * (isSprinting ? runSpeed : walkSpeed);
		boolean movingBack = backHeld;
		boolean movingForward = forwardHeld;
		// A delay of 0 skips momentum, so the divisions below never divide by 0.
		if (momentum && delay != 0) {
			if (!movingForward && !movingBack) {
				if (decelerate == 0) {
					velocity = 0;
				} else {
					// timeDelta / delay is the full speed, so decelerate is the fraction of full
					// speed lost per second. A value of 2 stops from full speed in 0.5 s. Velocity
					// is floored at 0.
					velocity -= ( timeDelta / delay ) * decelerate * (delay / 1000.0);
					if (velocity < 0) {
						velocity = 0;
					}
					timeDelta = delay * velocity;
				}
			} else {
				// On a change of direction, velocity flips sign when decelerate is 0 and resets to 0 otherwise.
				if (wasForward != movingForward) {
					if (decelerate == 0) {
						velocity *= -1.0;
					} else {
						velocity = 0;
					}
				}
				wasForward = !movingBack;
				float maxDelta = timeDelta / delay;
				// Velocity grows by accelerate times full speed per second, capped at full speed.
				// An accelerate of 4 reaches full speed in 0.25 s.
				velocity += ( accelerate * maxDelta ) * (delay / 1000.0);
				if (velocity > maxDelta) {
					velocity = maxDelta;
				}
				timeDelta = delay * velocity;
			}
		}
		movement.setLength(timeDelta);
		if (movingForward || movingBack || (momentum && (velocity != 0))) {
			Vector3 stepMove = movement.copy();
			// With no key held, the node coasts in its last direction.
			if (movingBack || (!movingForward && !movingBack && !wasForward)) {
				stepMove.scaleBy(-1);
			}
			position.addInPlace(stepMove);
			moved = true;
			isUpdated = true;
		}
		if (!movingForward && !movingBack) {
			pa = (PhysicsAnimator) obj.getComponent(PhysicsAnimator.class);
			if (pa == null || !pa.isFalling()) {
				if (matchesAnimation(obj, 1) || matchesAnimation(obj, 3) || matchesAnimation(obj, 2)) {
					applyAnimation(obj, 0, false, false);
				}
			}
		} else {
			// Sprinting uses the run clip, and moving back plays the clip reversed.
			applyAnimation(obj, (isSprinting) ? 3 : 1, movingBack, false);
			moved = true;
			isUpdated = true;
		}
		if (jumpHeld) {
			pa = (PhysicsAnimator) obj.getComponent(PhysicsAnimator.class);
			if (pa != null && !pa.isFalling()) {
				float jumpDelay;
				int jumpCooldown;
				jumpDelay = 0;
				jumpCooldown = 0;
				if (world != null) {
					if (world.gravity != 0.0f) {
						// The cooldown in ms is jumpForce / world.gravity * 2000, floored. A
						// jumpForce of 0.5 at scale 1 gives 1000. A scale of 0 leaves the cooldown
						// at 0.
						jumpDelay = jumpForce * (1.0f / world.gravity) * 2000.0f;
						jumpDelay = (float)Math.floor(jumpDelay);
						jumpCooldown = (int) jumpDelay;
					}
				}
				if (!useCooldown || useCooldown && currentTime - lastJumpTime > jumpCooldown) {
					pa.startImpulse(jumpForce);
					applyAnimation(obj, 2, false, false);
					lastJumpTime = currentTime;
					isUpdated = true;
				}
			}
		}
		return isUpdated;
	}

	/**
	 * Stops movement input when a key is released.
	 */
	@Override
	public final void onKeyReleased(char keycode) {
		sprinting = false;
		setKeyState(false, keycode);
	}
}
