/*
 * Movement behavior that walks a monster straight toward its nearest hero. It starts when the
 * monster is angry or the hero is inside aggroRange, but only if the hero is farther than
 * maxRange. It keeps walking while the hero is farther than desiredRange. When an attempt is
 * blocked, it sets a 500-unit movementWaitTime during which start refuses to begin.
 */
package com.dortaren.glove.ai;

import com.artemis.Component;
import com.artemis.Entity;
import com.artemis.World;
import com.badlogic.gdx.math.Vector2;
import com.dortaren.glove.GameTime;
import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.component.Monster;
import com.dortaren.glove.entitysystem.PhysicsSystem;

public class ApproachNearestHeroBehavior extends AbstractMovementBehavior {
	
	public float aggroRange = 0f;
	
	// only starts approaching when the hero is farther than this
	public float maxRange = 0f;

	public float desiredRange = 0f;
	
	private float aggroRangeSq;
	private float desiredRangeSq;
	
	private float maxRangeSq;
	

	@Override
	public void init(World world, PhysicsSystem ps) {
		super.init(world, ps);
		
		// Squares are cached here, so the range fields must be set before init; later changes have
		// no effect.
		aggroRangeSq = aggroRange * aggroRange;
		maxRangeSq = maxRange * maxRange;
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
		return vecToHero;
	}

	@Override
	boolean inRangeToStart(Vector2 targetVec, Monster monster) {
		float distanceSq = targetVec.len2();
		// With aggroRange 6 and maxRange 1, a hero edge 3 away gives 9 < 36 and 9 > 1, so it
		// starts. At 0.8 away, 0.64 is not above 1, so it does not.
		return (monster.isAngry || distanceSq < aggroRangeSq) && distanceSq > maxRangeSq;
	}

	@Override
	boolean inRangeToContinue(Vector2 targetVec, Monster monster) {
		float distanceSq = targetVec.len2();
		// With desiredRange 1.5, walking stops once the edge distance squared drops to 2.25 or
		// less.
		return distanceSq > desiredRangeSq;
	}
	
	@Override
	public boolean start(Entity monsterEntity, Entity closestHero) {
		boolean result = false;
		Monster monster = (Monster) monsterEntity.getComponent(monsterType);
		// movementWaitTime is an absolute level time; until the clock passes it, start returns
		// false without touching the body.
		if(monster.movementWaitTime > GameTime.getLevelTime()) {
			// waiting still, don't start or continue
		} else {
			result = super.start(monsterEntity, closestHero);
			if(!result) {
				if(lastMoveWasBlocked) {
					monster.movementWaitTime = GameTime.getLevelTime() + 500;
				}
			}
		}
		return result;
	}

	@Override
	public boolean behave(Entity monsterEntity, Entity hero) {
		boolean result = super.behave(monsterEntity, hero);
		if(!result) {
			if(lastMoveWasBlocked) {
				Monster monster = (Monster) monsterEntity.getComponent(monsterType);
				monster.movementWaitTime = GameTime.getLevelTime() + 500; // short pauses if you can't actually get there
			}
		}
		return result;
	}
}
