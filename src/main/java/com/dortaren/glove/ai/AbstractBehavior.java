/*
 * Base contract for monster behaviors. init prepares a behavior once, createComponent and
 * setupCombatant fit a monster for it, and start, behave and stop run it against the monster and
 * its nearest hero, with start and behave returning whether it stays active.
 */
package com.dortaren.glove.ai;

import com.artemis.Component;
import com.artemis.Entity;
import com.artemis.World;
import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.entitysystem.PhysicsSystem;

public abstract class AbstractBehavior {
	public float probability = 1.0f;
	public abstract void init(World world, PhysicsSystem physicsSystem);
	public abstract Component createComponent();
	public abstract void setupCombatant(Combatant combatant);
	public abstract boolean start(Entity monsterEntity, Entity hero);
	public abstract boolean behave(Entity monsterEntity, Entity hero);
	public abstract void stop(Entity monsterEntity, Entity hero);
}
