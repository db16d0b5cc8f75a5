/*
 * Orbits a Camera around its target from touch drags. Each update reads the drag distance from the
 * touch-down point and scales it by lookSensitivity and inverse density. It can carry that input
 * on as a decaying velocity, then moves the camera sideways and, unless lockHeight is set,
 * vertically. The position is finally set to exactly stopDistance from the target. Scrolling sets
 * a target field of view, which autoZoom eases the camera toward.
 */
package com.zenrotec.coppercubeplayer;

public final class MouseLookController extends InputHandler {
	/**
	 * It multiplies the drag in pixels and is then divided by 50000; 100 px gives 100 * 0.06 /
	 * 50000 = 0.00012 per ms at density 1.
	 */
	public float lookSensitivity = 0.06f;
	
	/**
	 * Orbit radius enforced at the end of each update. A tenth of it is the closest horizontal
	 * distance to the target that a vertical move may reach.
	 */
	public float stopDistance = 100;
	
	public boolean lockHeight = false;
	public boolean smoothing = false;
	
	/**
	 * Smoothing needs a non-zero damping, which sets both the carried velocity and how fast it
	 * decays per ms.
	 */
	public float damping = 0.0f;
	
	private float velocityX = 0.0f;
	private float velocityY = 0.0f;
	
	public boolean autoZoom = false;
	public float minFov = 50.0f;
	public float maxFov = 100.0f;
	public float zoomSpeed = 1.6f;
	
	protected Camera entity;
	protected FrameSequence pointer;
    private float targetFov = 90;
    /**
     * -66666 marks the locked height as not yet taken; the first update with lockHeight on stores
     * the camera height.
     */
    private float lockedY = -66666;

    private int lastTime = Clock.getTime();
	
	public MouseLookController(Camera controlledEntity, FrameSequence pointer)
	{
		this.entity = controlledEntity;
		this.pointer = pointer;
	}
	
	@Override
	public final void onScroll(int amount) {
        // For example, 3 scroll steps * 1.6 = 4.8 degrees, kept within minFov..maxFov.
        this.targetFov += (float)amount * this.zoomSpeed;
        // The scroll target always stays within minFov and maxFov.
        if (this.targetFov < this.minFov) this.targetFov = this.minFov;
        if (this.targetFov > this.maxFov) this.targetFov = this.maxFov;
	}
	
	@Override
	public final boolean update(SceneNode onNode, int time)
	{
		// Does nothing unless a camera is set and, when the node's scene has an active camera,
		// that camera is this one.
		if ((this.entity == null) || (onNode != null) && (onNode.owner != null) && (onNode.owner.getCamera() != this.entity))
			return false;
		
		int currentTime = Clock.getTime();
        int timeToCalculate = currentTime - this.lastTime;
        if (timeToCalculate > 250) {
        	timeToCalculate = 250;
        }
		this.lastTime = currentTime;
		
		Vector3 newPos = this.entity.position.copy();
        Vector3 target = this.entity.target.copy();
        Vector3 diff = target.minus(this.entity.worldTransform.getTranslation());
        
        float effectiveX = 0.0f;
        float effectiveY = 0.0f;
        
        // Offsets are measured from the pointer's touch-down point, not from the previous frame.
        if (this.pointer.isDragging()) {
            int y = this.pointer.getLastTouchX();
            effectiveX = (float)(y - this.pointer.getTouchDownX()) * this.lookSensitivity / 50000.0f;
            effectiveX *= Settings.inverseDensity;
            
            y = this.pointer.getLastTouchY();
            effectiveY = (float)(y - this.pointer.getTouchDownY()) * this.lookSensitivity / 50000.0f;
            effectiveY *= Settings.inverseDensity;
        }
        
        // With no drag input, the stored velocity is used instead; it is multiplied by 0.9 times
        // inverse density and then moved toward 0 by time/damping. Any drag input replaces the
        // stored velocity.
        if (this.smoothing && this.damping != 0.0f) {
            if (MathUtils.isZero(effectiveX)) {
                effectiveX = this.velocityX;
                this.velocityX *= 0.90f * Settings.inverseDensity;
                if (this.velocityX > 0.0f)
                    this.velocityX = Math.max(0.0f, this.velocityX - (float)timeToCalculate / this.damping);
                else if (this.velocityX < 0.0f)
                    this.velocityX = Math.min(0.0f, this.velocityX + (float)timeToCalculate / this.damping);
            } else {
                this.velocityX = effectiveX * (this.damping / 1000.0f) * Settings.inverseDensity;
            }
            if (MathUtils.isZero(effectiveY)) {
                effectiveY = this.velocityY;
                this.velocityY *= 0.90 * Settings.inverseDensity;
                if (this.velocityY > 0.0f)
                    this.velocityY = Math.max(0.0f, this.velocityY - (float)timeToCalculate / this.damping);
                else if (this.velocityY < 0.0f)
                    this.velocityY = Math.min(0.0f, this.velocityY + (float)timeToCalculate / this.damping);
            } else {
                this.velocityY = effectiveY * (this.damping / 1000.0f) * Settings.inverseDensity;
            }
        }
        
        // The sideways axis is flattened to horizontal before normalizing, so a sideways drag
        // never changes the height.
        Vector3 horizontalDir = diff.cross(this.entity.up);
        horizontalDir.y = 0.0f;
        horizontalDir.normalize();
        if (!MathUtils.isZero(effectiveX))
        {
        	horizontalDir.scaleBy(effectiveX * (float)timeToCalculate);
            newPos.addInPlace(horizontalDir);
        }
        
        if (!this.lockHeight && !MathUtils.isZero(effectiveY)) {
            Vector3 verticalDir = this.entity.up.copy();
            verticalDir.normalize();
            Vector3 newPos2 = newPos.plus(verticalDir.scaled(effectiveY * (float)timeToCalculate));

            // keep target in
            float threshold = this.stopDistance / 10.0f;
            // A vertical step is rejected if it would bring the camera within a tenth of
            // stopDistance of the target horizontally; stopDistance 100 gives 10.
            Vector3 flat = newPos2.copy();
            flat.y = target.y;
            if (flat.distanceTo(target) > threshold)
                newPos = newPos2;
        }
        // With lockHeight on, the first stored height overrides any vertical motion.
        if (this.lockHeight) {
            if (MathUtils.isEqual(this.lockedY, -66666)) 
            	this.lockedY = newPos.y;

            newPos.y = this.lockedY;
        }
        
        // Runs on every update, whether or not a drag is active.
        this.pointer.resetDragStart();
        
        if (this.autoZoom) {
        	// The field of view is stored in radians and handled in degrees. Each frame moves it
        	// toward targetFov by at least zoomSpeed or an eighth of the gap, e.g. 60 toward 90 moves
        	// 3.75.
        	float currentFov = this.entity.fov * (180.0f / (float)Math.PI);
        	
            // Clamped again here because minFov and maxFov are public and can change after
            // onScroll ran.
            if (this.targetFov < this.minFov) this.targetFov = this.minFov;
            if (this.targetFov > this.maxFov) this.targetFov = this.maxFov;
            
            float adjust = Math.abs(this.targetFov - currentFov) / 8.0f;
            if (adjust < this.zoomSpeed) adjust = this.zoomSpeed;

            // No step is taken when it would come within adjust of maxFov or minFov, so the fov
            // stays put near a bound.
            if ((currentFov < this.maxFov - adjust) && (currentFov < this.targetFov)) {
                currentFov += adjust;
                if (currentFov > this.maxFov) currentFov = this.maxFov;
            }
            if ((currentFov > this.minFov + adjust) && (currentFov > this.targetFov)) {
            	currentFov -= adjust;
                if (currentFov < this.minFov) currentFov = this.minFov;
            }
        	this.entity.setFov(currentFov * ((float)Math.PI / 180.0f));
        }

        
        // The final position lies on the line from the target through the moved point, at exactly
        // stopDistance, which turns the sideways step into an orbit.
        Vector3 newDir = newPos.minus(target);
        newDir.setLength(this.stopDistance);
        newPos = target.plus(newDir);
        this.entity.position = newPos;
        
		// Returns false even when the camera moved.
		return false;
	}
}
