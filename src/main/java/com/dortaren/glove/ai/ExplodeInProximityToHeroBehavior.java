/*
 * Behavior for a monster that blows itself up when a hero comes close. init builds one reusable
 * Combatant and Projectile pair describing a monster-faction explosion. start checks that the
 * monster is visible and alive with nonzero range damage, and that the hero is within touching
 * distance plus 0.5. explode then copies the monster's damage into the shared pair, hands it to
 * ProjectileCombatSystem.explode at the monster's position, and sets the monster's health to 0.
 */
package com.dortaren.glove.ai;

import com.artemis.Component;
import com.artemis.ComponentType;
import com.artemis.Entity;
import com.artemis.World;
import com.badlogic.gdx.math.Vector2;
import com.dortaren.glove.SoundSystem;
import com.dortaren.glove.combat.DamageType;
import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.component.Physics;
import com.dortaren.glove.component.Projectile;
import com.dortaren.glove.entitysystem.PhysicsSystem;
import com.dortaren.glove.entitysystem.ProjectileCombatSystem;

public class ExplodeInProximityToHeroBehavior extends AbstractBehavior {

	public String explosionEffect = "missile";
	public String explosionSound = "generic/explode";
	public float explosionRadius = 2;
	public int explosionDamage = 50;
	
	/**
	 * These templates are held per behavior instance and overwritten on every explosion, so values
	 * from one explode call carry into the next until reassigned.
	 */
	private Combatant missileCombatant;
	private Projectile projectile;

	private final ComponentType combatantType = ComponentType.getTypeFor(Combatant.class);
	private final ComponentType physicsType = ComponentType.getTypeFor(Physics.class);
	
	private World entityWorld;
	
	@Override
	public void init(World world, PhysicsSystem physicsSystem) {
		entityWorld = world;
		// explosionSound must be set before init for the preload to use it.
		SoundSystem.getInstance().preloadSound("monsters", explosionSound);
		
		missileCombatant = new Combatant();
		missileCombatant.showsDamage = false;
		missileCombatant.faction = Combatant.Faction.MONSTERS;
		missileCombatant.subFaction = Combatant.SubFaction.PROJECTILE;
		missileCombatant.deathCounter = 0;
		missileCombatant.deathCategory = "explosion";

		projectile = new Projectile();
		projectile.ownerFaction = Combatant.Faction.MONSTERS;
		projectile.killedByWall = true;
		projectile.knockback = true;
		projectile.multiTarget = false;
		projectile.damageType = DamageType.Ranged;
		// A tiny reach, 0.1 units, since damage comes from the radial explosion rather than
		// travel.
		projectile.rangeSquared = 0.01f;
		
		projectile.explosionRange = explosionRadius;
		projectile.explodeSound = explosionSound;
		projectile.stunCount = 0;
		projectile.maxSingleTargetDamage = 0; // all damage is at the end from radial explosion
	}

	@Override
	public Component createComponent() {
		return null;
	}
	
	@Override
	public void setupCombatant(Combatant combatant) {
		// This is the monster's explosion damage. start refuses to fire when rangeDamage is below
		// 0.01, so an explosionDamage of 0 disables the behavior.
		combatant.rangeDamage = explosionDamage;
		combatant.deathCounter = 0;
	}

	@Override
	public boolean start(Entity monsterEntity, Entity closestHero) {
		boolean result = false;
		
		if(closestHero != null) {
			Combatant combatant = (Combatant) monsterEntity.getComponent(combatantType);
			// The health check also stops a second explosion, because explode sets health to 0.
			if(!combatant.isInvisible && combatant.rangeDamage >= 0.01f && combatant.health > 0) {
				Physics physics = (Physics) monsterEntity.getComponent(physicsType);
				Physics heroPhysics = (Physics) closestHero.getComponent(physicsType);
				
				Vector2 moveDir = heroPhysics.body.getPosition().cpy();
				Vector2 mobPos = physics.body.getPosition();
				moveDir.sub(mobPos);
				float distanceSq = moveDir.len2();
				// The trigger distance is both collision widths plus 0.5; a monster width of 0.4
				// and a hero width of 0.5 give 1.4, so centers within 1.4 (squared 1.96) explode.
				float size = (physics.collisionBoxW + heroPhysics.collisionBoxW + 0.5f);
				if(distanceSq > size*size) {
					// no explode, out of range.
				} else {
					explode(monsterEntity, combatant);
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	public boolean behave(Entity monsterEntity, Entity closestHero) {
		// the monster dies as soon as it explodes in start()
		return true;
	}
	
	private void explode(Entity monsterEntity, Combatant combatant) {
		Physics physics = (Physics) monsterEntity.getComponent(physicsType);
		
		// The explosion's health and damage equal the monster's rangeDamage, and its sound
		// category is taken from the monster.
		missileCombatant.maxHealth = combatant.rangeDamage;
		missileCombatant.health = combatant.rangeDamage;
		missileCombatant.rangeDamage = combatant.rangeDamage;
		missileCombatant.soundCategory = combatant.soundCategory;
		
		// Recording the owner's sub-faction and launch position lets the projectile system
		// attribute the blast to this monster.
		projectile.ownerSubFaction = combatant.subFaction;
		projectile.launchPos = physics.body.getPosition().cpy();
		projectile.maxSingleTargetDamage = combatant.rangeDamage;
		
		SoundSystem.getInstance().preloadSound("monsters", explosionSound);
		ProjectileCombatSystem projSys = entityWorld.getSystem(ProjectileCombatSystem.class);
		projSys.explode(projectile, missileCombatant, physics.body.getPosition());

		// suicide
		combatant.health = 0;
	}
	@Override
	public void stop(Entity monsterEntity, Entity closestHero) {}
}
