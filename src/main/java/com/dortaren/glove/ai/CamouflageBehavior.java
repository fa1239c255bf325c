/*
 * Behavior that triggers a monster's camouflage by arming its Camouflage component. start checks
 * that the component is idle and off cooldown, then sets it to Start with a random duration, a
 * fresh recovery time and a zero alpha target. behave returns false at once, so the behavior ends
 * right after the component is set.
 */
package com.dortaren.glove.ai;

import com.artemis.Component;
import com.artemis.ComponentType;
import com.artemis.Entity;
import com.artemis.World;
import com.badlogic.gdx.Gdx;
import com.dortaren.glove.component.Camouflage;
import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.entitysystem.PhysicsSystem;

import java.util.Random;

public class CamouflageBehavior extends AbstractBehavior {
	/**
	 * One generator is shared by all instances of this behavior.
	 */
	private static Random rng = new Random();
	
	public int maxDuration;
	public int minDuration;
	public int recoverTime;

	private final ComponentType camouflageType = ComponentType.getTypeFor(Camouflage.class);

	
	@Override
	public void init(World world, PhysicsSystem ps) {
	}

	@Override
	public Component createComponent() {
		Camouflage cam = new Camouflage();
		// A monster using this behavior needs this component; start logs an error and returns
		// false when it is missing.
		cam.currentState = Camouflage.State.Inactive;
		cam.duration = 0;
		cam.recoverTimeRemaining = 0;
		return cam;
	}
	
	@Override
	public void setupCombatant(Combatant combatant) {}

	@Override
	public boolean start(Entity monsterEntity, Entity hero) {
		boolean result = false;
		Camouflage cam = (Camouflage) monsterEntity.getComponent(camouflageType);
		if(cam == null) {
			Gdx.app.error("MetalGlove", "Monster " + monsterEntity.getId() + " has no camouflage component");
		} else if(cam.currentState == Camouflage.State.Inactive && cam.recoverTimeRemaining <= 0) {
			cam.currentState = Camouflage.State.Start;
			// nextInt returns 0 up to bound minus 1, so duration falls in [minDuration,
			// maxDuration). For example, 2000 and 5000 give 2000 to 4999. maxDuration must exceed
			// minDuration, or nextInt throws IllegalArgumentException.
			cam.duration = rng.nextInt(maxDuration - minDuration) + minDuration;
			// The cooldown is armed at activation. Because start requires recoverTimeRemaining to
			// be 0 or less, the next activation waits until something counts it down.
			cam.recoverTimeRemaining = recoverTime;
			cam.transitionTimeElapsed = 0;
			cam.alphaTarget = 0;
			result = true;
		}
		return result;
	}

	@Override
	public boolean behave(Entity monsterEntity, Entity closestHero) {
		return false; // stop immediately
	}

	@Override
	public void stop(Entity monsterEntity, Entity closestHero) {}
}
