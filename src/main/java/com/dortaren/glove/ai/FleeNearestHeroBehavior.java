/*
 * Movement behavior that makes a monster back away from its nearest hero. It starts only when the
 * hero's edge is closer than minRange, keeps moving directly away while the hero is within
 * desiredRange, and uses the base class for stepping and blocking.
 */
package com.dortaren.glove.ai;

import com.artemis.Component;
import com.artemis.Entity;
import com.artemis.World;
import com.badlogic.gdx.math.Vector2;
import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.component.Monster;
import com.dortaren.glove.entitysystem.PhysicsSystem;

public class FleeNearestHeroBehavior extends AbstractMovementBehavior {
	
	public float minRange = 0f;
	public float desiredRange = 5f;
	
	private float desiredRangeSq;
	private float minRangeSq;

	@Override
	public void init(World world, PhysicsSystem ps) {
		super.init(world, ps);
		
		// With the default minRange of 0, the start test below can never pass, so minRange must be
		// set positive before init for fleeing to start.
		minRangeSq = minRange * minRange;
		desiredRangeSq = desiredRange * desiredRange;
	}

	@Override
	public Component createComponent() {
		return null;
	}

	@Override
	public void setupCombatant(Combatant combatant) {
	}

	@Override
	Vector2 desiredMoveDir(Entity monsterEntity, Entity closestHero, Vector2 vecToHero) {
		// The hero vector is flipped in place, which is harmless because the base class builds a
		// fresh vector on each behave call.
		vecToHero.scl(-1f);
		return vecToHero;
	}

	@Override
	boolean inRangeToStart(Vector2 targetVec, Monster monster) {
		float distanceSq = targetVec.len2();
		// With minRange 2, fleeing begins once the edge distance squared drops below 4.
		return distanceSq < minRangeSq;
	}

	@Override
	boolean inRangeToContinue(Vector2 targetVec, Monster monster) {
		float distanceSq = targetVec.len2();
		// With desiredRange 5, the monster keeps fleeing until the edge is 5 or more away; this
		// gap above minRange keeps it from stopping and restarting at a single distance.
		return distanceSq < desiredRangeSq;
	}
}
