/*
 * Shared movement logic for monsters that walk relative to their nearest hero. start and behave
 * measure the vector to the hero's edge and ask the subclass's range tests whether to begin or
 * keep going. behave snaps the subclass's desired direction to one of eight directions, probes the
 * physics world 0.175 units ahead, and falls back to sliding along one axis when blocked.
 * applyMovement then writes direction, facing, animation and velocity onto the entity; stop clears
 * them. init must run first, because every probe and every Physics lookup in vecToClosestHero goes
 * through the stored PhysicsSystem.
 */
package com.dortaren.glove.ai;

import com.artemis.ComponentType;
import com.artemis.Entity;
import com.artemis.World;
import com.badlogic.gdx.math.Vector2;
import com.dortaren.glove.Constants;
import com.dortaren.glove.animation.EntityAnimState;
import com.dortaren.glove.component.Animated;
import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.component.Mobile;
import com.dortaren.glove.component.Monster;
import com.dortaren.glove.component.Physics;
import com.dortaren.glove.entitysystem.PhysicsSystem;

public abstract class AbstractMovementBehavior extends AbstractBehavior {

	/**
	 * Unused in this class's own methods.
	 */
	static final float MOVE_EPSILON = 0.002f;
	/**
	 * Divisor that rescales a diagonal unit step (1,1) to about (0.707,0.707), so diagonal speed
	 * matches straight speed.
	 */
	static final float SQRT2 = (float)Math.sqrt(2);
	/**
	 * About 0.383, the sine of 22.5 degrees: a normalized direction component must exceed this to
	 * count on its axis. This splits the circle into eight 45-degree sectors.
	 */
	static final float SIN_PI8 = (float)Math.sin(Math.PI / 8);
	
	PhysicsSystem physicsSystem;
	/**
	 * Cleared at the start of every start and behave call, and set by behave only when the
	 * computed movement came out as no movement.
	 */
	protected boolean lastMoveWasBlocked = false;
	
	protected final ComponentType monsterType = ComponentType.getTypeFor(Monster.class);
	protected final ComponentType animatedType = ComponentType.getTypeFor(Animated.class);
	protected final ComponentType mobileType = ComponentType.getTypeFor(Mobile.class);
	protected final ComponentType physicsType = ComponentType.getTypeFor(Physics.class);
	protected final ComponentType combatantType = ComponentType.getTypeFor(Combatant.class);
	
	/**
	 * Grid direction with each axis in -1, 0 or 1; upDown is positive for +y and rightLeft for +x.
	 */
	protected class MoveDirection {
		public int upDown = 0;
		public int rightLeft = 0;
		
		public String toString() {
			return "("+ rightLeft + "," + upDown + ")";
		}
	}
	
	/**
	 * Scratch result reused by every behave call on this instance, so its contents are only valid
	 * until the next call.
	 */
	private MoveDirection computedMovement = new MoveDirection();
		
	@Override
	public void init(World world, PhysicsSystem ps) {
		physicsSystem = ps;
	}

	/**
	 * Bosses use the boss mask, non-boss flyers the flying mask, and everything else the ground
	 * mask. The result depends only on whether the physics system can place the body at the
	 * destination; startPos does not enter the test.
	 */
	protected boolean canMove(Physics physics, boolean flying, boolean boss, Vector2 startPos, float destX, float destY) {
		// collision category bits that block movement
		int collisionMask;
		if(boss) {
			collisionMask = Constants.MASK_BOSS_MONSTER_MOVEMENT;
		} else {
			collisionMask = Constants.MASK_FLYING_MONSTER_MOVEMENT;
			if(!flying) {
				collisionMask = Constants.MASK_MONSTER_MOVEMENT;
			}
		}
		boolean destinationOpen = physicsSystem.canPlaceEntityAt(
				physics,
				destX,
				destY,
				(short) collisionMask,
				Constants.CATEGORY_MONSTER_BLOCKING_SENSOR);
		
		return destinationOpen;
	}
	
	protected void computeMovement(Vector2 fullMove, Physics physics, boolean flying, boolean boss, MoveDirection result) {
		Vector2 moveDir = fullMove.cpy();
		moveDir.nor();
		// For example, a normalized direction of (0.9, 0.436) has y above 0.383 and x above 0.383,
		// so it becomes the diagonal (1, 1). A direction of (0.95, 0.31) becomes (1, 0).
		result.upDown = (moveDir.y > SIN_PI8) ? 1 : ((moveDir.y < -SIN_PI8) ? -1 : 0);
		result.rightLeft = (moveDir.x > SIN_PI8) ? 1 : ((moveDir.x < -SIN_PI8) ? -1 : 0);
		// The probe target is one fixed 0.175 step per active axis, independent of speed, so a
		// diagonal probe lands about 0.247 away.
		Vector2 startPos = physics.body.getPosition();
		float moveWidth = 0.175f;
		float moveHeight = 0.175f;
		float goalX = startPos.x + result.rightLeft * moveWidth;
		float goalY = startPos.y + result.upDown * moveHeight;
		// Fallback order when the full step is blocked: for a diagonal, try vertical alone, then
		// horizontal alone, else stand still. For a straight move, drop that axis and try sliding
		// along the other one toward the hero's side.
		if(!canMove(physics, flying, boss, startPos, goalX, goalY)) {
			if (result.upDown != 0) {
				if (result.rightLeft != 0) {
					if (canMove(physics, flying, boss, startPos, startPos.x, goalY)) {
						result.rightLeft = 0;
					} else if (canMove(physics, flying, boss, startPos, goalX, startPos.y)) {
						result.upDown = 0;
					} else {
						result.upDown = 0;
						result.rightLeft = 0;
					}
				} else {
					result.upDown = 0;
					// The 0.001 threshold means a slide is only tried when the wanted direction
					// has some pull along that axis; a purely vertical wish that is blocked ends
					// as no movement.
					if(moveDir.x > 0.001f && canMove(physics, flying, boss, startPos, startPos.x + moveWidth, startPos.y)) {
						result.rightLeft = 1;
					} else if(moveDir.x < -0.001f && canMove(physics, flying, boss, startPos, startPos.x - moveWidth, startPos.y)) {
						result.rightLeft = -1;
					}
				}
			} else if (result.rightLeft != 0) {
				result.rightLeft = 0;
				if(moveDir.y > 0.001f && canMove(physics, flying, boss, startPos, startPos.x, startPos.y + moveHeight)) {
					result.upDown = 1;
				} else if(moveDir.y < -0.001f && canMove(physics, flying, boss, startPos, startPos.x, startPos.y - moveHeight)) {
					result.upDown = -1;
				}
			}
		}
	}

	/** Applies the given net movement to the monster's Physics component.
	 * @param monsterEntity The monster entity.
	 * @param monster The monster's Monster component
	 * @param physics The monster's Physics component
	 * @param netMovement The net movement (from U/D/L/R flags) to apply to the mob's physics 
	 */
	boolean applyMovement(Entity monsterEntity, Monster monster, Physics physics, MoveDirection netMovement) {
		// Both Animated and Mobile are dereferenced without null checks, so every moving monster
		// needs these components.
		Animated animState = (Animated) monsterEntity.getComponent(animatedType);
		Mobile mobile = (Mobile) monsterEntity.getComponent(mobileType);
		
		boolean result = true;
		if(netMovement != null) {
			monster.upDown = netMovement.upDown;
			monster.rightLeft = netMovement.rightLeft;
		
			float vecX = netMovement.rightLeft;
			float vecY = netMovement.upDown;
			float total = Math.abs(vecX) + Math.abs(vecY); // if moving diagonally, should be (-1 or 1) + (-1 or 1) = 2
			if(total > 1.0f) { // only scale it down if both x and y are non-zero. Otherwise will over-scale if moving left/right/up/down only.
				vecX /= SQRT2;
				vecY /= SQRT2;
			}
			if(total > 0.0f) { // not 0
				animState.state = EntityAnimState.WALKING;
				// atan2 gives -pi to pi; the loop maps it into 0 to 2pi, so moving down (0,-1)
				// faces 3pi/2 rather than -pi/2.
				double angle = Math.atan2(vecY, vecX);
				while(angle < 0) { angle += (2*Math.PI); }
				physics.body.setTransform(physics.body.getPosition(), (float)angle);
				
				// Inversely proportional to speed: a speed of 4 gives 250, and a speed of 0.5
				// gives 2000.
				monster.lastActionDuration = (long)((1000.0)/physics.speed);
			} else { // not moving, don't wiggle
				result = false;
				animState.state = EntityAnimState.IDLE;
				monster.lastActionDuration = 0;
			}
			// For zero movement this is (0,0), so the branch below also halts the body when it is
			// controllable.
			Vector2 movement = new Vector2(physics.speed * vecX, physics.speed * vecY);
			
			// While uncontrolledTime is positive the body keeps whatever velocity it already has,
			// and only currentMovement is zeroed.
			if(mobile.uncontrolledTime <= 0) {
				physics.body.setLinearVelocity(movement);
				mobile.currentMovement.set(movement);
			} else { // don't move
				mobile.currentMovement.set(0.0f, 0.0f);
			}
		} else { // actively stay still
			monster.upDown = 0;
			monster.rightLeft = 0;
			result = false;
			animState.state = EntityAnimState.IDLE;
			monster.lastActionDuration = 0;
			if(mobile.uncontrolledTime <= 0) {
				physics.body.setLinearVelocity(0, 0);
			}
			mobile.currentMovement.set(0, 0);
		}
		return result;
	}

	/**
	 * Measures from the monster's center to the near edge of the hero, taking collisionBoxW as the
	 * hero's radius. A hero 3 units away with collisionBoxW 0.5 gives a vector of length 2.5. If
	 * the monster is already inside that radius, the vector points away from the hero.
	 */
	protected Vector2 vecToClosestHero(Entity monsterEntity, Entity closestHero) {
		Physics physics = (Physics) monsterEntity.getComponent(physicsSystem.componentType);
		Vector2 mobPos = physics.body.getPosition();
		
		Physics heroPhys = (Physics) closestHero.getComponent(physicsSystem.componentType);
		Vector2 heroPos = heroPhys.body.getPosition();
		
		Vector2 dir = heroPos.cpy();
		dir.sub(mobPos);
		// measure to the hero's edge rather than its center
		Vector2 heroRadius = dir.cpy().nor().scl(heroPhys.collisionBoxW);
		dir.sub(heroRadius);
		return dir;
	}
	
	/**
	 * Subclasses decide from the vector to the hero: the first test gates beginning, the second
	 * keeps behave moving, and the third picks the raw direction to walk.
	 */
	abstract boolean inRangeToStart(Vector2 targetVec, Monster monster);
	abstract boolean inRangeToContinue(Vector2 targetVec, Monster monster);
	abstract Vector2 desiredMoveDir(Entity monsterEntity, Entity closestHero, Vector2 vecToHero);
	
	@Override
	public boolean start(Entity monsterEntity, Entity closestHero) {
		boolean result = false;
		lastMoveWasBlocked = false;
		Physics phys = (Physics) monsterEntity.getComponent(physicsType);
		// A speed under 0.001 means the behavior never starts, and a null hero also yields false.
		if(closestHero != null && phys.speed < 0.001f) {
			// can't move, move behavior just never starts.
		} else if(closestHero != null) {
			Vector2 vecToHero = vecToClosestHero(monsterEntity, closestHero);
			Monster monster = (Monster) monsterEntity.getComponent(monsterType);
			result = inRangeToStart(vecToHero, monster);
		}
		return result;
	}
	
	@Override
	public boolean behave(Entity monsterEntity, Entity closestHero) {
		boolean result = false;
		lastMoveWasBlocked = false;
		Monster monster = (Monster) monsterEntity.getComponent(monsterType);
		Physics physics = (Physics) monsterEntity.getComponent(physicsSystem.componentType);
		if(closestHero == null) {
			applyMovement(monsterEntity, monster, physics, null); // stop moving
		} else {
			Vector2 vecToHero = vecToClosestHero(monsterEntity, closestHero);
			result = false;
			// When the hero is out of continue range, nothing is written to the body and
			// lastMoveWasBlocked stays false.
			if(inRangeToContinue(vecToHero, monster)) {
				Vector2 moveDir = desiredMoveDir(monsterEntity, closestHero, vecToHero);
				computeMovement(moveDir, physics, monster.flying, monster.boss, computedMovement);
				result =  applyMovement(monsterEntity, monster, physics, computedMovement);
				// applyMovement returns false only when computeMovement settled on (0,0), which
				// behave treats as blocked.
				if(!result) {
					lastMoveWasBlocked = true;
				}
			}
		}
		return result;
	}
	
	@Override
	public void stop(Entity monsterEntity, Entity closestHero) {
		Physics physics = (Physics) monsterEntity.getComponent(physicsSystem.componentType);
		Monster monster = (Monster) monsterEntity.getComponent(monsterType);
		Mobile mobile = (Mobile) monsterEntity.getComponent(mobileType);
		Animated animState = (Animated) monsterEntity.getComponent(animatedType);

		monster.upDown = 0;
		monster.rightLeft = 0;
		animState.state = EntityAnimState.IDLE;
		monster.lastActionDuration = 0;
		// Velocity is left alone while the monster is under uncontrolled motion, but its animation
		// and recorded movement are still reset.
		if(mobile.uncontrolledTime <= 0) {
			physics.body.setLinearVelocity(0.0f, 0.0f);
		}
		
		mobile.currentMovement.set(0, 0);
	}
	
}
