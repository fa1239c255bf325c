/*
 * Handles death, stun timing and damage tinting for entities with Combatant, Physics and Sprite,
 * run every 100 ms. processEntities measures one deltaTime per pass, and each process call spends
 * it. A combatant at zero health is put into its dead state on the pass where deathCounter equals
 * 1000. It is deleted, with its children, once the counter runs out. A living combatant counts its
 * stun and stun immunity down and takes its damage color. Because lastProcessTime advances even
 * while paused, paused time is not counted after unpausing.
 */
package com.dortaren.glove.entitysystem;

import aurelienribon.tweenengine.Timeline;

import com.artemis.Aspect;
import com.artemis.ComponentMapper;
import com.artemis.Entity;
import com.artemis.annotations.Mapper;
import com.artemis.systems.IntervalEntityProcessingSystem;
import com.artemis.utils.ImmutableBag;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.dortaren.glove.GameStats;
import com.dortaren.glove.GameTime;
import com.dortaren.glove.Parameters;
import com.dortaren.glove.PausableSystem;
import com.dortaren.glove.Player;
import com.dortaren.glove.Players;
import com.dortaren.glove.SoundSystem;
import com.dortaren.glove.SpriteColorEffect;
import com.dortaren.glove.TriggerSystem;
import com.dortaren.glove.animation.EntityAnimState;
import com.dortaren.glove.animation.Skelly;
import com.dortaren.glove.combat.AbstractDeathEffect;
import com.dortaren.glove.combat.DeathEffectExplode;
import com.dortaren.glove.combat.DeathEffectFadeOut;
import com.dortaren.glove.combat.DeathEffectOpenDoor;
import com.dortaren.glove.combat.DeathEffectTriggerGroups;
import com.dortaren.glove.component.Animated;
import com.dortaren.glove.component.Children;
import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.component.Hero;
import com.dortaren.glove.component.Physics;
import com.dortaren.glove.component.Sprite;
import com.dortaren.glove.component.SpriteEffect;

import java.util.HashMap;

public class ConditionSystem extends IntervalEntityProcessingSystem implements PausableSystem {
	
	@Mapper ComponentMapper<Animated> asm;
	@Mapper ComponentMapper<Children> chm;
	@Mapper ComponentMapper<Combatant> cm;
	@Mapper ComponentMapper<SpriteEffect> effectmapper;
	@Mapper ComponentMapper<Hero> hm;
	@Mapper ComponentMapper<Physics> pm;
	@Mapper ComponentMapper<Sprite> sm;
	
	TriggerSystem triggerSystem;
	/**
	 * Level time at the end of the last pass; the constructor seeds it so the first pass measures
	 * from construction.
	 */
	long lastProcessTime;
	/**
	 * Set once per pass in processEntities and read by every process call in that pass.
	 */
	long deltaTime;
	boolean isPaused = false;
	
	// death effects, keyed by their class (as referenced by Combatant.deathAction)
	HashMap< Class<?>,AbstractDeathEffect> deathEffects;
	
	public ConditionSystem(TriggerSystem triggerSystem) {
		super(Aspect.getAspectForAll(Combatant.class, Physics.class, Sprite.class), 100 / 1000f);	// process every 100 ms
		this.triggerSystem = triggerSystem;
		
		lastProcessTime = GameTime.getLevelTime();
		
		// Initialize deathEffects with all possible effects
		deathEffects = new HashMap< Class<?>,AbstractDeathEffect>();
		deathEffects.put( DeathEffectFadeOut.class, new DeathEffectFadeOut() );
		deathEffects.put( DeathEffectExplode.class, new DeathEffectExplode() );
		deathEffects.put( DeathEffectOpenDoor.class, new DeathEffectOpenDoor() );
		// Keys are the classes stored in Combatant.deathAction and extraDeathActions; a class with
		// no entry here is skipped silently, and each instance is shared by every entity that uses
		// it.
		deathEffects.put( DeathEffectTriggerGroups.class, new DeathEffectTriggerGroups(triggerSystem) );
		
	}
	
	@Override
	protected void processEntities(ImmutableBag<Entity> entities) {
		long now = GameTime.getLevelTime();	// elapsed time is measured once per pass, shared by all entities
		deltaTime = now - lastProcessTime;
		// Clamped so a backward step in level time never adds time back to the stun or death
		// counters.
		if ( deltaTime < 0 )
			deltaTime = 0;
		super.processEntities(entities);
		lastProcessTime = now;
	}

	@Override
	protected void process(Entity e) {
		
		if ( isPaused )
			return;
		
		Combatant combatant = cm.get(e);
		
		if (combatant.health <= 0) {

			// On first iteration after the deathCounter started, put the entity into its dead state
			if (combatant.deathCounter == 1000) {
				
				// Remove the entity from melee combat
				MeleeCombatSystem mcs = world.getSystem(MeleeCombatSystem.class);
				mcs.removeCombatant(e);
				
				// Set dead animation
				Animated animState = asm.getSafe(e);
				if ( animState != null )
					animState.state = EntityAnimState.DEAD;

				Physics phys = pm.get(e);
				phys.body.setLinearVelocity(0, 0);

				// disable collisions
				phys.category = 0;
				// Zeroing category, filter and speed, plus making every fixture a sensor, keeps
				// the body in the world while its fixtures stop acting as solid.
				phys.filter = 0;
				phys.speed = 0;
				
				for (Fixture fixture : phys.body.getFixtureList()) {
					fixture.setSensor(true);
				}

				// Handle hero death
				Hero hero = hm.getSafe(e);
				if (hero != null) {
					triggerSystem.trigger("PlayerDied");
					SoundSystem.getInstance().playOneShot("hero", "death");
					
					Player player = Players.getInstance().getPlayer(hero.playerIndex);
					player.isActive = false;
					// Rejoin uses game time rather than level time, set 10 * 1000 ahead of now.
					player.rejoinTime = GameTime.getGameTime() + 10 * 1000;
					hero.indicator.deleteFromWorld();
					// Subtracted before resetScore so the level total loses exactly the points
					// this player held.
					GameStats.getInstance().levelScore -= player.getScore();
					GameStats.getInstance().heroDeaths++;
					player.resetScore(true);
				}
	
				// deathAction processing
				AbstractDeathEffect deathEffect = this.deathEffects.get(combatant.deathAction);
				if ( deathEffect != null )
					deathEffect.activate(e, phys.body.getPosition());
				
				if ( combatant.extraDeathActions != null ) {
					for( Class<? extends AbstractDeathEffect> effect : combatant.extraDeathActions ) {
						deathEffect = this.deathEffects.get(effect);
						if ( deathEffect != null )
							deathEffect.activate(e, phys.body.getPosition());
					}
				}
				
				// Dropping to 999 ends the sentinel, so this block runs once per death. The
				// remaining countdown uses deltaTime; with 100 ms passes it goes from 999 to 99
				// after nine passes and to -1 on the tenth, which deletes the entity.
				combatant.deathCounter -= 1;
				return;
				
			} else {
				// Stop any stun action
				combatant.stunImmunity = 0;
				// Cleared on every pass while dead, so no stun or immunity countdown runs on a
				// dead combatant.
				combatant.stunTime = 0;
				
				// Once the deathCounter runs out, destroy the entity
				combatant.deathCounter -= deltaTime;
				if (combatant.deathCounter <= 0) {
					
					// Destroy any children first
					Children children = chm.getSafe(e);
					if ( children != null && children.children.size() > 0 ) {
						for( Entity childEntity : children.children )
							world.deleteEntity(childEntity);
					}
					world.deleteEntity(e);
				}
			}
		} else {	// not dead yet
			
			// Handle any stun counter
			if ( combatant.stunTime > 0 ) {
				
				// Process stun effects
				if ( deltaTime >= combatant.stunTime ) {
					
					// Check whether the stun effect has finished
					Animated animState = asm.getSafe(e);
					SpriteEffect effectComponent = effectmapper.getSafe(e);
					if ( effectComponent != null ) {
						SpriteColorEffect stunEffect = effectComponent.activeEffects.get("Stun");
						// While the "Stun" color effect is still running, stunTime stays positive
						// and this check repeats next pass, so the stun lasts at least as long as
						// its effect.
						if ( stunEffect == null || stunEffect.currentState == SpriteColorEffect.State.Completed) {

							combatant.stunTime = 0;

							if ( animState != null )
								animState.state = EntityAnimState.IDLE;
							
							if ( stunEffect != null )
								effectComponent.activeEffects.remove("Stun");
							
							// Any tween stored under "Stun" is taken out of the map and killed so
							// its timeline stops.
							Timeline stunTween = effectComponent.activeTweenEffects.remove("Stun");
							if (stunTween != null) 
								stunTween.kill();
						}
					} else {
						// No effect component, so end the stun right away
						combatant.stunTime = 0;
						if ( animState != null )
							animState.state = EntityAnimState.IDLE;
					}
					
					// Grant stun immunity
					combatant.stunImmunity = Parameters.instance().STUN_IMMUNITY;

				} else {
					combatant.stunTime -= deltaTime;
				}
			} else if ( combatant.stunImmunity > 0 ) {
				// Immunity counts down only on passes where no stun is running.
				combatant.stunImmunity -= deltaTime;
			}
			
			if ( combatant.showsDamage ) {
				Color color = combatant.getDamageColor();
				com.dortaren.glove.component.Sprite sprite = sm.get(e);
	        	Skelly skelly = sprite.skelly;
	        	if (skelly != null) {
	        		// The skeleton keeps its current alpha, so only the tint changes and its
	        		// transparency is left alone.
	        		skelly.skeleton.getColor().set(color.r, color.g, color.b, skelly.skeleton.getColor().a);
	        	} else {
	        		// Tint the whole sprite color unless it is fixed
	        		if ( !sprite.fixedColor ) {
			        	sprite.color.r = color.r;
			            sprite.color.g = color.g;
			            sprite.color.b = color.b;
	        		}
	        	}
	        	
	        	SpriteEffect effectComponent = effectmapper.getSafe(e);
	        	if ( effectComponent != null )
	        		effectComponent.originalColor.set(color);	// keep the effects' base color in sync with the damage tint
			}
		}
	}

	@Override
	public void pause() {
		isPaused = true;
	}

	@Override
	public void unpause() {
		isPaused = false;
	}

	@Override
	public boolean isPaused() {
		return isPaused;
	}
}
