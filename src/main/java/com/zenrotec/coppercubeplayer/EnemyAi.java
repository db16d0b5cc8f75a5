/*
 * Drives one enemy node through a per-frame state machine with four states: 0 idle, 1 moving, 2
 * attacking and 3 dead. update moves the node each frame and reads destination, startPos,
 * startTime, stateTime and stateDuration, which startChase, startAttack and startIdle set. While
 * idle in mode 1, 2 or 3 it scans the scene tree at intervals for the nearest live EnemyAi whose
 * searchTag contains targetTag. It attacks that target when it is in range and unblocked, and
 * chases it otherwise. With no target, mode 2 wanders around its home point and mode 3 walks the
 * points of a path node. applyDamage can switch to state 3 at any time, after which update does
 * nothing.
 */
package com.zenrotec.coppercubeplayer;

/**
 * AI-driven enemy behavior that patrols, chases, attacks, and reports state.
 */
public class EnemyAi extends InputHandler {
	/**
	 * Values 1, 2 and 3 enable target searching while idle, 2 adds random wandering and 3 adds
	 * path following; any other value leaves the enemy idle until started from outside.
	 */
	public int mode;
	public float moveSpeed;
	public float searchRadius;
	public boolean flatMovement;
	public int health;
	public String searchTag;
	public String targetTag;
	public int wanderRange;
	public int turnSpeed;
	public Vector3 offset;
	public String idleAnimation;
	public String walkAnimation;
	public String deathAnimation;
	public String attackAnimation;
	public ActionList attackHandler;
	public ActionList spotHandler;
	public ActionList hitHandler;
	public ActionList deathHandler;
	public SceneNode2 collider;
	private int state;
	/**
	 * Milliseconds spent in the current state, advanced by the clamped frame delta in update.
	 */
	private int stateTime;
	private int stateDuration;
	private Vector3 destination;
	private Vector3 startPos;
	private int startTime;
	private SceneNode targetNode;
	private boolean hasTriggered;
	private SceneNode lastNode;
	private int lastTime;
	private Vector3 lastPos;
	private SceneManager world;
	/**
	 * Time before which no new scan runs; 0 means scan on the next idle frame.
	 */
	private int nextSearchTime;
	/**
	 * Set on the first sighting and never cleared, so spotHandler runs at most once per instance.
	 */
	private boolean alertSent;
	/**
	 * Only the wander branch of mode 2 updates this; in mode 3 it stays 0, so a new waypoint is
	 * considered on every idle frame.
	 */
	private int lastIdleTime;
	private boolean attacking;
	private VectorPair lastRay = new VectorPair();
	/**
	 * Scratch result of searchTargets; bestDistance doubles as the shrinking search limit during
	 * one scan.
	 */
	private SceneNode bestTarget = null;
	private float bestDistance = 0;
	/**
	 * Node id of the PathNode followed in mode 3; -1 means none.
	 */
	public int targetId;
	public int idleDelay;
	private int waypointIndex;

	/**
	 * Creates an enemy controller bound to the scene manager.
	 */
	public EnemyAi(SceneManager sm){
		mode = 0;
		moveSpeed = 0;
		searchRadius = 0;
		flatMovement = false;
		health = 100;
		wanderRange = 100;
		bestTarget = null;
		bestDistance = 0f;
		world = sm;
		state = 0;
		nextSearchTime = 0;
		alertSent = false;
		lastIdleTime = 0;
		attacking = false;
		targetId = -1;
		idleDelay = 3000;
		waypointIndex = 0;
	}

	/**
	 * Searches the hierarchy for the closest enemy that matches the tag.
	 */
	private void searchTargets(SceneNode node, Vector3 origin, String tag){
		// Depth-first scan that keeps the closest match strictly nearer than bestDistance, so the
		// caller must first set bestDistance to the radius and bestTarget to null. With radius
		// 300, nodes at 200 and then 150 leave the one at 150; a later node also at 150 does not
		// replace it.
		if (node != null && node.enabled) {
			float dist = origin.distanceTo(node.worldTransform.getTranslation());
			boolean match = false;
			if (dist < bestDistance) {
				EnemyAi ai = (EnemyAi) node.getComponent(EnemyAi.class);
				if (ai != null) {
					// An empty tag never matches, and the enemy never picks itself; a match is a
					// substring test, so a searchTag of "enemy,boss" matches targetTag "boss".
					if (!tag.equals("") && ai != this) {
						if (ai.isAlive())
							match = (ai.searchTag.indexOf(tag) != -1);
					}
				}
			}
			if (match) {
				bestDistance = dist;
				bestTarget = node;
			}
			// Recursion sits inside the enabled check, so a disabled node hides its whole subtree.
			for (int i = 0; i <= (node.children.size() - 1); i++)
				searchTargets((SceneNode) node.children.get(i), origin, tag);
		}
	}

	/**
	 * Rotates the node toward the target direction over time.
	 */
	private boolean faceTarget(SceneNode enemy, int elapsed, Vector3 dir, int duration){
		// Returns true only when the rotation actually changed, so callers can report whether the
		// frame altered the node.
		boolean isChanged = false;
		boolean isAnchor = false;
		if (enemy != null) {
			// nodes of this type are never rotated
			isAnchor = (enemy.sortIndex == 1835098982);
			if (!isAnchor) {
				if (!flatMovement)
					dir.y = 0;
				Matrix4 moveMatrix = new Matrix4();
				moveMatrix.setRotation(dir.toAngles());
				Matrix4 offsetMatrix = new Matrix4();
				offsetMatrix.setRotation(offset);
				// Combines the travel direction with the offset rotation before blending.
				dir = moveMatrix.multiply(offsetMatrix).getRotation();
				Vector3 rot = enemy.rotation.copy();
				// t is the turn progress from 0 to 1. For example, elapsed 250 with duration 500
				// gives 0.5, halfway from the current rotation to the target. A duration of 0 turns
				// at once.
				float t = (float) Math.min(elapsed, duration);
				t = (duration != 0) ? t / duration : 1.0f;
				t = MathUtils.clamp(t, 0.0f, 1.0f);
				// The degree angles are scaled to radians for the quaternions and scaled back
				// after the blend.
				dir.scaleBy(0.017453292f);
				rot.scaleBy(0.017453292f);
				Quaternion dstRot = new Quaternion();
				dstRot.setEuler(dir.x, dir.y, dir.z);
				Quaternion srcRot = new Quaternion();
				srcRot.setEuler(rot.x, rot.y, rot.z);
				// Blends from the current rotation toward the target by t, so repeated calls over
				// the duration turn the node gradually.
				srcRot.slerp(srcRot, dstRot, t);
				srcRot.toEuler(dir);
				dir.scaleBy(57.295776f);
				if (!enemy.rotation.approxEquals(dir)) {
					enemy.rotation = dir;
					isChanged = true;
				}
			}
		}
		return isChanged;
	}

	/**
	 * Returns horizontal extent of the node's bounds.
	 */
	private static float horizontalExtent(SceneNode obj){
		// A null node gets a default width of 10.
		float baseWidth = 10.0f;
		if (obj != null) {
			Vector3 boundsSize = obj.getWorldBounds().size();
			// Dropping y gives the diagonal of the footprint; bounds of 6 by 20 by 8 yield 10.
			boundsSize.y = 0;
			baseWidth = boundsSize.length();
		}
		return baseWidth;
	}

	/**
	 * Plays the animation clip for the given state and returns its duration in milliseconds.
	 */
	private int playAnimation(SceneNode node, int stateId){
		// Yields 0 when the node is not an AnimatedMeshNode with a SkeletalAnimator, or when the
		// clip is missing.
		int result = 0;
		AnimatedMeshNode mn = null;
		SkeletalAnimator sa = null;
		if (node != null) {
			if (node instanceof AnimatedMeshNode)
				mn = (AnimatedMeshNode) node;
			if (mn != null) {
				if (mn.mesh instanceof SkeletalAnimator)
					sa = (SkeletalAnimator) mn.mesh;
				if (sa != null) {
					String clipName;
					switch (stateId) {
						case 0: clipName = this.idleAnimation; break;
						case 1: clipName = walkAnimation; break;
						case 2: clipName = attackAnimation; break;
						case 3: clipName = deathAnimation; break;
						default: clipName = ""; break;
					}
					// The clip's x and y are used as the start and end frames and z as the frame
					// step.
					NamedVector clip = sa.findClip(clipName);
					if (clip != null) {
						mn.setRange((int)clip.x, (int)clip.y);
						if (clip.z != 0.0f) {
							mn.frameStep = clip.z;
						}
						// Idle and walk loop, while attack and death play once.
						mn.looping = (stateId == 1) || (stateId == 0);
						// The duration in ms is the frame span divided by clip.z. Frames 10 to 40
						// with z 0.05 give 600. A z of 0 leaves frameStep unchanged and yields 0.
						result = (clip.z != 0.0f) ? (int) ((clip.y - clip.x) / clip.z) : 0;
					} else {
						// A missing clip pins the mesh to frame 1 without looping.
						mn.setRange(1, 1);
						mn.looping = false;
					}
				}				
			}
		}
		return result;
	}

	/**
	 * Returns nested action components for attack, spotting, hit, and death handlers.
	 */
	@Override
	public final Behavior getComponent(Class componentType){
		// Searches the four handler lists in the order attack, spot, hit, death, and returns the
		// first action of the requested type.
		Behavior adaptedComponent = null;
		if (attackHandler != null) {
			adaptedComponent = attackHandler.findAction(componentType);
			if (adaptedComponent != null) return adaptedComponent;
		}
		if (spotHandler != null) {
			adaptedComponent = spotHandler.findAction(componentType);
			if (adaptedComponent != null) return adaptedComponent;
		}
		if (hitHandler != null) {
			adaptedComponent = hitHandler.findAction(componentType);
			if (adaptedComponent != null) return adaptedComponent;
		}
		if (deathHandler != null) {
			adaptedComponent = deathHandler.findAction(componentType);
			if (adaptedComponent != null) return adaptedComponent;
		}
		return null;
	}

	/**
	 * Creates a copy with remapped action ids.
	 */
	@Override
	public final InputHandler copyFor(SceneManager other, int oldId, int newId){
		// The constructor resets runtime state such as state, alertSent and waypointIndex, so the
		// copy starts idle; collider is shared, not copied.
		EnemyAi newOne = new EnemyAi(other);
		newOne.mode = this.mode;
		newOne.moveSpeed = this.moveSpeed;
		newOne.searchRadius = this.searchRadius;
		newOne.flatMovement = this.flatMovement;
		newOne.health = this.health;
		newOne.searchTag = this.searchTag;
		newOne.targetTag = this.targetTag;
		newOne.wanderRange = this.wanderRange;
		newOne.turnSpeed = this.turnSpeed;
		newOne.offset = (this.offset != null) ? this.offset.copy() : null;
		newOne.idleAnimation = this.idleAnimation;
		newOne.walkAnimation = this.walkAnimation;
		newOne.deathAnimation = this.deathAnimation;
		newOne.attackAnimation = this.attackAnimation;
		newOne.targetId = this.targetId;
		newOne.idleDelay = this.idleDelay;
		newOne.collider = this.collider;
		// Each handler list is rebuilt through remapIds with the old and new ids rather than
		// shared with the source.
		newOne.attackHandler = (attackHandler != null) ? attackHandler.remapIds(oldId, newId) : null;
		newOne.spotHandler = (spotHandler != null) ? spotHandler.remapIds(oldId, newId) : null;
		newOne.hitHandler = (hitHandler != null) ? hitHandler.remapIds(oldId, newId) : null;
		newOne.deathHandler = (deathHandler != null) ? deathHandler.remapIds(oldId, newId) : null;
		return newOne;
	}

	/**
	 * Applies damage to the enemy and transitions state if it dies.
	 */
	public final void applyDamage(int damage, SceneNode node){
		if (node != null) {
			// At health 0 further damage is ignored, so the death handler runs only once. Health
			// 30 hit for 50 becomes -20, is clamped to 0, and triggers death.
			if (health != 0) {
				health -= damage;
				if (health < 0) {
					health = 0;
				}
				if (health == 0) {
					if (deathHandler != null) {
						deathHandler.execute(node);
					}
					// State 3 makes update skip all movement, searching and attacks from now on.
					state = 3;
					stateTime = 0;
					startPos = node.worldTransform.getTranslation();
					startTime = 0;
					stateDuration = 500;
					playAnimation(node, 3);
				} else {
					if (hitHandler != null) {
						hitHandler.execute(node);
					}
				}
			}
		}
	}

	/**
	 * Switches the AI into idle state and plays its idle animation.
	 */
	public final void startIdle(SceneNode npc){
		state = 0;
		playAnimation(npc, 0);
	}

	/**
	 * Starts the attack behavior toward the enemy target.
	 */
	public final void startAttack(SceneNode npc, SceneNode enemy, Vector3 arrivalPos, Vector3 currentPos, int now){
		int duration;
	    state = 2;
	    // Stores the centre-to-centre ray that getLastRay exposes.
	    lastRay.start = npc.getWorldBounds().center();
	    lastRay.end = enemy.getWorldBounds().center();
	    destination = arrivalPos;
	    startTime = now;
	    targetNode = enemy;
	    startPos = currentPos;
	    stateTime = 0;
	    stateDuration = 500;
	    hasTriggered = false;
		duration = playAnimation(npc, 2);
		// Keeps the 500 ms default when the attack clip reports no duration.
		if (duration != 0)
		    stateDuration = duration;
	}

	/**
	 * Starts moving toward the given destination.
	 */
	public final void startChase(SceneNode npc, Vector3 dest, Vector3 currentPos, int now){
		state = 1;
		// update measures progress against destination and startPos.
		destination = dest;
		startTime = now;
		startPos = currentPos;
		stateTime = 0;
	    // Moving has no fixed length; update ends it on arrival or when progress stalls.
	    stateDuration = 0;
	    playAnimation(npc, 1);
	}

	/**
	 * Updates AI state and handles movement, searching, and idle decisions each frame.
	 */
	@Override
	public final boolean update(SceneNode npc, int now){
		int attackEscapePadding = 2;
		float safeRadius;
		float traveledDistance;
		double chaseTolerance = 1.2;
		int dt;

		MeshNode animNode;
		boolean isChanged = false;
		if (npc != null) {
			if (world == null) {
				return false;
			}
			// Clamps the frame delta to 150 ms, so a long pause or the first frame, when lastTime
			// is 0, moves the node at most 150 ms worth.
			dt = (now - lastTime);
			if (dt > 150)
				dt = 150;
			lastTime = now;
			// The first update for a node records its position as the home point that wandering
			// centres on.
			if (lastNode != npc) {
				lastNode = npc;
				npc.updateWorldTransform();
				lastPos = npc.worldTransform.getTranslation();
			}
		    Vector3 currentPos = npc.worldTransform.getTranslation();
			if (state != 3) {
				if (state == 1) {
					safeRadius = horizontalExtent(npc);
					// Arrival counts once the destination is closer than the node's own horizontal
					// extent.
					if (destination.minus(currentPos).length() < safeRadius) {
						state = 0;
						playAnimation(npc, 0);
					isChanged = true;
					} else {
						// Stall check: if displacement times 1.2 is below the expected stateTime *
						// moveSpeed / 1000, the node is treated as blocked. Speed 100 over 1000 ms
						// expects 100; having moved 50 gives 60, so it goes idle.
						if (stateTime > attackEscapePadding) {
							traveledDistance = stateTime * (moveSpeed / 1000.0f);
							if (startPos.minus(currentPos).length() * chaseTolerance < traveledDistance) {
								state = 0;
								playAnimation(npc, 0);
								isChanged = true;
							}
						}					
						if (!isChanged) {
							stateTime += dt;
						    Vector3 dv = destination.minus(currentPos);
						    // The step is dt * moveSpeed / 1000; dt 16 at speed 100 moves 1.6
						    // units.
						    dv.setLength(dt * (moveSpeed / 1000.0f));
							if (!flatMovement)
								dv.y = 0;
							npc.position.addInPlace(dv);
							isChanged = true;
						}
						isChanged = faceTarget(npc, now - startTime, destination.minus(currentPos), turnSpeed) || isChanged;
					}
				} else if (state == 2) {
					stateTime = stateTime + dt;
					// The attack handler fires once, after half the duration, for example after
					// 300 ms of a 600 ms clip.
					if (!hasTriggered && stateTime > stateDuration / 2) {
						// attacking is true only while the handler runs, so actions it runs can
						// query isAttacking.
						attacking = true;
						if (attackHandler != null) {
							attackHandler.execute(npc);
						}
						attacking = false;
						hasTriggered = true;
					isChanged = true;
					} else
				    	isChanged = false;
					if (stateTime > stateDuration) {
						state = 0;
						playAnimation(npc, 0);
					} else {
						// The turn time is capped at the attack duration so facing completes
						// within the attack.
						isChanged = faceTarget(npc, now - startTime, destination.minus(currentPos), Math.min(turnSpeed, stateDuration)) || isChanged;
					}
				} else if (state == 0 && (mode == 1 || mode == 2 || mode == 3)) {
					SceneNode enemy = null;
					boolean canAttack;
					// Scanning needs a positive searchRadius and a non-empty targetTag.
					if (!(searchRadius <= 0) && lastNode != null && targetTag.length() != 0 && world != null) {
						if (nextSearchTime == 0 || now > nextSearchTime) {
							bestDistance = searchRadius;
							bestTarget = null;
							searchTargets (world.getRootNode(), currentPos, targetTag);
							// The next scan is 500 to 1500 ms later. enemy is set only on frames
							// that scan, so frames between scans fall through to the wander and
							// path branch.
							nextSearchTime = now + 500 + (int)((float) Math.random() * 1000.0f);
							enemy = bestTarget;
						}
					}
					if (enemy != null) {
						PlaceObjectAction poa;
						// The attack range defaults to 1000 unless the attack list holds a
						// PlaceObjectAction, whose distance is used instead.
						float attackRange = 1000.0f;
						if (attackHandler != null) {
							poa = (PlaceObjectAction) attackHandler.findAction(PlaceObjectAction.class);
							if (poa != null) {
								attackRange = poa.distance;
							}
						}
						if (!alertSent && spotHandler != null) {
							spotHandler.execute(npc);
						}
						alertSent = true;
						canAttack = true;
						if (enemy.worldTransform.getTranslation().distanceTo(currentPos) < attackRange) {
							animNode = null;
							if (enemy != null && npc != null) {
								Vector3 target = enemy.getWorldBounds().center();
								Vector3 origin = npc.getWorldBounds().center();
								if (lastNode == npc) {
									if (npc instanceof MeshNode)
										animNode = (MeshNode) npc;
									// Pulls the target point toward the enemy by 1.02 times half
									// its own box diagonal, so the sight ray stops short of the
									// target.
									if (animNode != null && animNode.lit) {
										BoundingBox enemyBox = animNode.createBoundingBox();
										float radius = enemyBox.size().length();
										radius *= 0.5f;
										Vector3 dv = origin.minus(target);
										dv.normalize();
										dv.scaleBy(radius + radius * 0.02f);
										target.addInPlace(dv);
									}
								}
								if (collider != null && world != null) {
									// Any collider hit between the two points blocks the attack,
									// and the enemy chases instead.
									canAttack = (PickUtil.findClosestHitPoint(collider, target, origin) == null);
								}
							}
							if (canAttack) {
							    startAttack(npc, enemy, enemy.worldTransform.getTranslation(), currentPos, now);
							    isChanged = true;
							} else {
							    startChase(npc, enemy.worldTransform.getTranslation(), currentPos, now);
							    isChanged = true;
							}
						} else {
							startChase(npc, enemy.worldTransform.getTranslation(), currentPos, now);
						    isChanged = true;
						}
					} else if (mode == 2 || mode == 3) {
						// Waits idleDelay milliseconds between wander picks; a 0 value of
						// lastIdleTime allows the first pick at once.
						if (lastIdleTime == 0 || now > lastIdleTime + idleDelay) {
							safeRadius = horizontalExtent(npc);
						    Vector3 searchPos = null;
							if (mode == 3) {
								SceneNode si = null;
								if (targetId != -1)
									if (world != null)
										si = world.findNodeById(targetId);
								if (si != null)
								if (si instanceof PathNode) {
									PathNode pn = (PathNode) si;
									// Wraps the index back to the first path point after the last.
									if (waypointIndex >= pn.points.size())
										waypointIndex = 0;
									searchPos = pn.getPoint(waypointIndex);
								}
								waypointIndex++;
							} else {
							    float rangeMax = wanderRange;
								lastIdleTime = now;
								// Random offset in [-0.5, 0.5) per axis times wanderRange around
								// the home point; a range of 100 gives up to 50 units each way.
								searchPos = new Vector3((float)Math.random() - 0.5f, (float)Math.random() - 0.5f, (float)Math.random() - 0.5f);
								searchPos.x *= rangeMax;
								searchPos.y *= rangeMax;
								searchPos.z *= rangeMax;
								searchPos.addInPlace(lastPos);
								if (!flatMovement)
									searchPos.y = lastPos.y;
							}
							// A pick inside the node's own extent is skipped, so no chase that
							// would end at once is started.
							if (searchPos != null && !(searchPos.minus(currentPos).length() < safeRadius)) {
							    startChase(npc, searchPos, currentPos, now);
							    isChanged = true;
							}
						}
					}
				}
			}
		}
		return isChanged;
	}

	/**
	 * Indicates whether the AI is currently executing an attack routine.
	 */
	public final boolean isAttacking() {
		return attacking;
	}

	/**
	 * Returns the last computed ray between the AI and its target.
	 */
	public final VectorPair getLastRay(){
		// Returns the same VectorPair instance each time, which startAttack updates in place.
		return lastRay;
	}

	/**
	 * Returns whether the health is above zero.
	 */
	public final boolean isAlive() {
		return (health > 0);
	}
	
}
