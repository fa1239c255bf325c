package com.dortaren.glove.ai;

import com.artemis.Component;
import com.artemis.ComponentType;
import com.artemis.Entity;
import com.artemis.World;
import com.badlogic.gdx.math.Vector2;
import com.dortaren.glove.animation.EntityAnimState;
import com.dortaren.glove.component.Animated;
import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.component.Monster;
import com.dortaren.glove.component.Physics;
import com.dortaren.glove.entitysystem.PhysicsSystem;

/**
 * A basic example behavior that chooses a facing for the monster in the general direction of the player, and rotates its body to that facing.
 * 
 *
 */
public class TurnToFaceBehavior extends AbstractBehavior {
	final static float     SQRT2 = (float) Math.sqrt(2);
	final static float SIN_PI8 = (float) Math.sin(Math.PI / 8);

	/**
	 * Only the squared copies are compared, so a change to these ranges takes effect only when
	 * init runs again.
	 */
	public float aggroRange = 10;
	private float aggroRangeSq;
	public float   fireRange = 12;
	private float   fireRangeSq;
	
	private final ComponentType physicsType = ComponentType.getTypeFor(Physics.class);
	private final ComponentType          animatedType = ComponentType.getTypeFor(Animated.class);
	private final ComponentType          monsterType  = ComponentType.getTypeFor(Monster.class);
	
	
	//===================================================================
	@Override
	public void init(World world, PhysicsSystem phySys) {
		// Squares let range checks compare against len2() without a square root. For example,
		// aggroRange 10 gives 100.
		aggroRangeSq  = aggroRange * aggroRange;
		fireRangeSq   = fireRange * fireRange;
	}//end-init
	
	
	@Override
	public Component createComponent() {
		return null;
	}//end-createComponent
	
	@Override
	public void setupCombatant(Combatant combatant) {
	}//end-setupCombatant

	
	/**
	 * Copies before normalizing so the caller's vector is left unchanged. A zero vector stays
	 * zero.
	 */
	Vector2 desiredFacing( Vector2 vecToHero ) {
		Vector2 facing = vecToHero.cpy();
		facing.nor();
		return facing;
	}//end-desiredFacing
	
	/**
	 * Hero position minus monster position, so the result points from the monster to the hero.
	 * Both entities need a Physics component with a body.
	 */
	protected Vector2 vecToClosestHero( Entity monsterEntity, Entity closestHero ) {
		final Physics physics = (Physics) monsterEntity.getComponent(physicsType);

		// Get the vector towards the closest target (hero).
		Vector2 mobPos  = physics.body.getPosition();

		Vector2 heroPos = ((Physics) closestHero.getComponent(physicsType)).body.getPosition();
		// Copied so that sub does not modify the vector returned by the hero's body.
		Vector2 dir = heroPos.cpy();
		dir.sub( mobPos );
		return dir;
	}

	/**
	 * True for an angry monster at any distance. Otherwise the squared distance must be strictly
	 * below the larger squared range, which with the defaults is 144.
	 */
	boolean inRange( Vector2 targetVec, Monster monster ) {

		float maxRange = Math.max( aggroRangeSq, fireRangeSq );
		float distanceSq = targetVec.len2();

		// If the monster is angry or the player is close enough
		return monster.isAngry  ||  (distanceSq < maxRange);
	}//end-inRange


	/**
	 * A null facing stops movement and idles the monster. Otherwise the body is turned to the
	 * facing. The returned value stays false in every branch.
	 */
	boolean applyFacing( Entity monsterEntity, final Monster monster, final Physics physics, final Vector2 facing ) {
		final Animated animState  = (Animated) monsterEntity.getComponent(animatedType);
		boolean result = false;

		//---
		if ( facing == null ) {
			// TODO -- instead set facing to whatever it was facing before..
						monster.upDown     = 0;
						monster.rightLeft  = 0;
						animState.state    = EntityAnimState.IDLE;
						monster.lastActionDuration = 0;
		} else {
			facing.nor();

			//-- Set the monster's facing
			final float MIN_FACING_LEN_SQ = 0.01f;  //-- Ignore when facing a direction of length 0
			// A squared length at or below 0.01 counts as no direction, which covers a zero vector
			// left unchanged by nor.
			if ( facing.len2() > MIN_FACING_LEN_SQ ) {
				double angle = Math.atan2( facing.y, facing.x );

				// Make sure angle is in the range [0, 2*PI).
				while ( angle < 0.0f  ) {
					angle += 2.0f * Math.PI;
				}

				physics.body.setTransform( physics.body.getPosition(), (float) angle );

				// Faster bodies get shorter actions: speed 4 gives 250. A speed of 0 gives
				// infinity, which the long cast turns into Long.MAX_VALUE.
				monster.lastActionDuration = (long) ( 1000.0 / physics.speed );
			} else {
				animState.state    = EntityAnimState.IDLE;
				monster.lastActionDuration = 0;
			}
		}
		
		return result;
	}//end-applyFacing


	@Override
	public boolean start( Entity monsterEntity, Entity closestHero ) {
		boolean result = false;
		if ( closestHero == null ) return false;

		//---
		Vector2 vecToHero     = vecToClosestHero( monsterEntity, closestHero );
		final Physics physics      = (Physics) monsterEntity.getComponent(physicsType);
		final Monster monster      = (Monster) monsterEntity.getComponent(monsterType);
		Vector2 facing        = null;

		//-- Set the facing to be in the direction of the hero, if hero is close enough
		if ( inRange( vecToHero, monster ) ) facing = desiredFacing( vecToHero );
		// start always applies, so a hero out of range sends the monster to idle through the null
		// facing.
		result = applyFacing( monsterEntity, monster, physics, facing );

		return result;
	}//end-start


	@Override
	public boolean behave( Entity monsterEntity, Entity closestHero ) {
		boolean result = false;
		if ( closestHero == null ) return false;

		//---
		Vector2 vecToHero     = vecToClosestHero( monsterEntity, closestHero );
		final   Physics physics      = (Physics) monsterEntity.getComponent(physicsType);
		final   Monster monster      = (Monster) monsterEntity.getComponent(monsterType);
		Vector2 facing        = null;

		//-- Set the facing to be in the direction of the hero, if hero is close enough
		if ( inRange( vecToHero, monster ) ) facing = desiredFacing( vecToHero );
		// Unlike start, an out-of-range hero leaves the current facing and animation untouched
		// here.
		if ( facing != null ) result = applyFacing( monsterEntity, monster, physics, facing );

		return result;
	}//end-behave


	@Override
	public void stop( Entity monsterEntity, Entity closestHero ) {
		// This is the same reset that applyFacing does for a null facing.
		final Monster monster      = (Monster) monsterEntity.getComponent(monsterType);
		final Animated animState  = (Animated) monsterEntity.getComponent(animatedType);

		monster.upDown     = 0;
		monster.rightLeft  = 0;
		animState.state    = EntityAnimState.IDLE;
		monster.lastActionDuration = 0;
	}//end-stop


	//===================================================================
protected class MoveDirection {
	public int upDown;
	public int rightLeft;

	public MoveDirection() {
		upDown     = 0;
		rightLeft  = 0;
	}//end-constructor

	@Override
	public String toString() {
		return "("+rightLeft+","+upDown+")";
	}//end-toString

}//end-inner-class

}
