/*
 * Drives a Camera in first-person style from key flags and touch drags. Key events set direction
 * and jump flags through setKeyState. update runs once per frame and turns those flags into a move
 * of the camera position along its view and side axes, scaled by the elapsed time capped at 250
 * ms, and can ease the move out over smoothFrames ms. It then turns drag deltas from the
 * FrameSequence into yaw and pitch and aims the camera along the resulting direction. A jump is
 * passed as an impulse to the node's PhysicsAnimator, and the constructor sets the starting yaw
 * and pitch from the camera's current target through lookAt.
 */
package com.zenrotec.coppercubeplayer;

public class FirstPersonController extends InputHandler {
	/**
	 * Impulse passed to PhysicsAnimator.startImpulse when a jump fires; it is 0 unless set.
	 */
	public float jumpImpulse;

    protected boolean wasActive;

    /**
     * Bound for yaw, used by the clamp in update and by the wrap in lookAt.
     */
    public float maxYaw = 88.0f;

    /**
     * Distance per millisecond; for example, 0.06 over a 16 ms frame moves the camera 0.96 units.
     */
    public float moveSpeed = 0.06f;

	/**
	 * Scales drag deltas into both yaw and pitch changes in update.
	 */
	public float yawSensitivity = 200.0f;
    /**
     * While true, the next update triples the turn rate and resets the pointer's drag start;
     * pendingReset sets it again.
     */
    public boolean firstFrame = true;
    public boolean pendingReset = false;
    public boolean lockedPitch = false;
    protected final float eyeHeight = 100.0f;
    public boolean flying = false;


    protected boolean leftPressed = false;
    protected boolean rightPressed = false;
    protected boolean forwardPressed = false;
    protected boolean backPressed = false;
    protected boolean jumpPressed = false;

    private float yaw = 0;
    private float pitch = 0;

    public float minPitch = 20.0f;
    public float maxPitch = 100.0f;
    public float pitchSensitivity = (maxPitch - minPitch) / 50.0f;
    public float defaultPitch = 90.0f;

    /**
     * Ease-out window in milliseconds; 0 turns smoothing off.
     */
    public int smoothFrames = 0;


    /**
     * Last movement per millisecond, kept so motion can continue after the keys are released.
     */
    protected Vector3 velocity = new Vector3(0, 0, 0);
    protected int lastMoveTime = 0;


    public boolean mouseLookEnabled;
    protected boolean canJump;
    protected Camera entity;
    protected FrameSequence pointer;
    /**
     * -1 means there is no previous sample, so the first frame of a drag adds no turn.
     */
    protected int lastMouseX;
    protected int lastMouseY;
    protected boolean enabled;

    private int lastTime = 0;

    public FirstPersonController(Camera controlledEntity, FrameSequence pointer)
    {
        this.lastTime = Clock.getTime();
        this.entity = controlledEntity;
        this.pointer = pointer;
        this.enabled = true;
        this.mouseLookEnabled = true;
        this.lastMouseX = -1;
        this.lastMouseY = -1;
        this.canJump = true;
        
        if (this.entity != null)
        {
        	this.lookAt(this.entity.target);	
        }
    }
    
    /**
     * Two codes map to each of the four direction flags and one code maps to jump; any other code
     * changes nothing.
     */
    private void setKeyState(boolean value, int keyCode) {
    	if (keyCode == 37 || keyCode == 65) {
    		this.leftPressed = value;
    	}

    	if (keyCode == 39 || keyCode == 68) {
    		this.rightPressed = value;
    	}

    	if (keyCode == 38 || keyCode == 87) {
    		this.forwardPressed = value;
    	}

    	if (keyCode == 40 || keyCode == 83) {
    		this.backPressed = value;
    	}

    	if (keyCode == 32) {
    		this.jumpPressed = value;
    	}
	}
    
    @Override
    public final void onKeyPressed(char keyCode) {
    	setKeyState(true, keyCode);	
    }
    
    @Override
    public final void onKeyReleased(char keyCode) {
    	setKeyState(false, keyCode);	
	}    
    
    @Override
    public final void onScroll(int amount) {
	}
    
    /**
     * toAngles of the camera-to-target direction supplies yaw from x and pitch from y. A yaw above
     * maxYaw is shifted down by 360, so with maxYaw 88 a yaw of 270 becomes -90.
     */
    public final void lookAt(Vector3 target) {
    	Vector3 diff = target.minus(this.entity.position);
    	Vector3 euler = diff.toAngles();
    
		this.yaw = euler.x;
		this.pitch = euler.y;
		
		if (this.yaw > this.maxYaw) {
			this.yaw = (float)(this.yaw - 360.0);
		}    	
    }
    
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * The pointer hooks only pass the event to the base class and return false; update reads drag
	 * state from the FrameSequence.
	 */
	@Override
	public final boolean onDrag(int x, int y, int id) {
		super.onDrag(x, y, id);
		return false;
	}
	
	@Override
	public final boolean onMouseDown(int mouseX, int mouseY, int left, int orientation)
	{
		super.onMouseDown(mouseX, mouseY, left, orientation);
		return false;
	}
	
	@Override
	public final boolean onMouseUp(int mouseX, int mouseY, int left, int orientation) {
		super.onMouseUp(mouseX, mouseY, left, orientation);	
		return false;
	}
    
	@Override
	public boolean update(SceneNode onNode, int time) {
		
        // Does nothing unless a camera is set and, when the node's scene has an active camera,
        // that camera is this one.
        if (this.entity == null || onNode != null && onNode.owner != null && onNode.owner.getCamera() != this.entity)
            return false;
        this.ensureActive();
        
        
        int currentTime = Clock.getTime();
        int timeToCalculate = currentTime - this.lastTime;
        // The 250 ms cap keeps a long stall between frames from producing one large jump in
        // position or view.
        if (timeToCalculate > 250) {
        	timeToCalculate = 250;
        }
        this.lastTime = currentTime;
        
        if (this.pendingReset) {
            this.pendingReset = false;
            this.firstFrame = true;
        }
        Vector3 newPos = this.entity.position.copy();
        if (this.enabled && (this.forwardPressed || this.backPressed)) {
            // This vector points from the target back to the camera, so forward uses a negative
            // scale. In flying mode its vertical part is dropped before normalizing.
            Vector3 dir = this.entity.position.minus(this.entity.target);
            if (this.flying)
                dir.y = 0.0f;

            dir.normalize();

            if (this.forwardPressed) {
            	newPos.addInPlace(dir.scaled(this.moveSpeed * (-timeToCalculate)));
            }

            if (this.backPressed) {
            	newPos.addInPlace(dir.scaled(this.moveSpeed * (timeToCalculate)));
            }
        }
        if (this.enabled && (this.leftPressed || this.rightPressed)) {
            // The side axis is the view vector crossed with up, and the target is shifted by the
            // same step as the position.
            Vector3 dir = this.entity.position.minus(this.entity.target).cross(this.entity.up);
            dir.normalize();

            if (this.leftPressed) {
                dir = dir.scaled(this.moveSpeed * (-timeToCalculate));
                newPos.addInPlace(dir);
                this.entity.lookAt(this.entity.target.plus(dir));
            }

            if (this.rightPressed) {
                dir = dir.scaled(this.moveSpeed * (timeToCalculate));
                newPos.addInPlace(dir);
                this.entity.lookAt(this.entity.target.plus(dir));
            }
        }
        // A frame with movement stores velocity per ms. A still frame keeps adding a fading step
        // until smoothFrames ms have passed since the last move, then clears velocity. For
        // example, with smoothFrames 200, 50 ms after the last move the factor is 0.75, multiplied
        // by speed and frame time and then halved.
        if (this.smoothFrames != 0) {
            Vector3 dir = newPos.minus(this.entity.position);
            if (!dir.isZero()) {
            	this.velocity = dir;
                this.velocity.scaleBy(1.0f / timeToCalculate);
                this.lastMoveTime = currentTime;
            } else if (this.lastMoveTime != 0 && !this.velocity.isZero()) {
                int diff = currentTime - this.lastMoveTime;
                if (diff > 0 && diff < this.smoothFrames) {
                    float vel = this.velocity.length();
                    float toAdd = (1.0f - (diff / (float)this.smoothFrames)) * vel * timeToCalculate;
                    Vector3 smoothed = this.velocity.copy();
                    smoothed.normalize();
                    smoothed.scaleBy(toAdd * 0.5f);
                    newPos.addInPlace(smoothed);
                } else {
                	this.velocity.set(0, 0, 0);
                }
            }
        }
        
        this.entity.position = newPos;

        // Rotating the unit forward vector by yaw and pitch gives the view direction applied at
        // the end of update.
        Vector3 dir = new Vector3(0, 0, 1);


        Matrix4 rotMat = new Matrix4();
        rotMat.setRotation(new Vector3(this.yaw, this.pitch, 0.0f));

        rotMat.transformPointInPlace(dir);

        // Drag deltas are in pixels, so scaling by inverse density makes a drag of the same
        // physical length turn the view by the same amount on denser screens.
        float delta = 0.00002f * Settings.inverseDensity;
        if (this.firstFrame)
            delta *= 3.0;

        // When the touch point picks a scene node, drag tracking is reset, so touching an object
        // does not turn the view.
        boolean cursorHit = (onNode != null && onNode.owner != null &&
                (  this.pointer != null && onNode.owner.pickNodeAt(this.pointer.getLastTouchX(), this.pointer.getLastTouchY()) != null));

        float effY = 0.0f;
        float effX = 0.0f;
        
        if (cursorHit) {
            this.lastMouseY = -1;
        } else if (this.pointer != null && this.pointer.isDragging()) {
            int y = this.pointer.getLastTouchY();
            // A vertical drag changes yaw and a horizontal drag changes pitch. Each delta is the
            // pixel step since the last frame, clamped to ±300.
            effY = (this.lastMouseY == -1 ? 0 : (y - this.lastMouseY));
            this.lastMouseY = y;
        } else {
        	this.lastMouseY = -1;
        }

        float maxDrag = 300.0f;
        if (effY > maxDrag) effY = maxDrag;
        if (effY < -maxDrag) effY = -maxDrag;
        // For example, a 10 px delta over 16 ms with sensitivity 200 at density 1 adds 10 * 16 *
        // 200 * 0.00002 = 0.64.
        this.yaw += effY * (timeToCalculate * (this.yawSensitivity * delta));
        
        if (this.yaw < -this.maxYaw) this.yaw = -this.maxYaw;
        if (this.yaw > this.maxYaw) this.yaw = this.maxYaw;
    
        if (cursorHit) {
            this.lastMouseX = -1;
        } else if (this.pointer != null && this.pointer.isDragging()) {
            int x = this.pointer.getLastTouchX();
            effX = (this.lastMouseX == -1) ? 0 : (x - this.lastMouseX);
            this.lastMouseX = x;
        } else {
        	this.lastMouseX = -1;
        }
        
        if (effX > maxDrag) effX = maxDrag;
        if (effX < -maxDrag) effX = -maxDrag;
        
        this.pitch += effX * (timeToCalculate * (this.yawSensitivity * delta));
        
        // Clearing the flag after one use limits the tripled turn rate to a single frame.
        if (this.firstFrame) {
            if (this.pointer != null)
                this.pointer.resetDragStart();
            this.firstFrame = false;
        }

        if (this.enabled) {
            if (this.jumpPressed) {
                // One impulse per key press: canJump is restored only after the key is
                // released, and the impulse fires only while not falling.
                if (this.canJump && onNode != null) {
                    PhysicsAnimator physics = (PhysicsAnimator)onNode.getComponent(PhysicsAnimator.class);
                    if (physics != null) {
                        if (!physics.isFalling()) {
                        	this.canJump = false;
                            physics.startImpulse(this.jumpImpulse);
                        }
                    }
                }
            } else {
               	this.canJump = true;
            }
        }

        // Aims the camera one unit along the view direction from its new position.
        this.entity.lookAt(this.entity.position.plus(dir));

        return false;
    }

    /**
     * Marks the controller active once a pointer exists; SimpleWalkController replaces this with
     * an empty body.
     */
    protected void ensureActive() {
        if (!this.wasActive && this.pointer != null) {
            this.wasActive = true;
        }
    }
}
