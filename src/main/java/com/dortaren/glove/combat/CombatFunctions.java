/*
 * Resolves combat hits and spawns short-lived visual effects in an Artemis world. One shared
 * instance is built by init with the world and tween manager and fetched through instance;
 * setLevel must be called for explosion waves to flash the level light. damageTarget applies
 * resistance, lowers the target's health, awards player score, angers surviving monsters, plays a
 * sound and may call showHit, while stunTarget sets a stun time and a flickering colour tween. The
 * show and create methods each build an entity from Physics, Sprite and related components and add
 * it to the world, with tweens and lights driven by the shared tween manager and LightSystem.
 */
package com.dortaren.glove.combat;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.artemis.ComponentType;
import com.artemis.Entity;
import com.artemis.World;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.dortaren.glove.Constants;
import com.dortaren.glove.GameStats;
import com.dortaren.glove.Level;
import com.dortaren.glove.Parameters;
import com.dortaren.glove.Player;
import com.dortaren.glove.Players;
import com.dortaren.glove.SoundSystem;
import com.dortaren.glove.SpriteColorEffect;
import com.dortaren.glove.animation.EntityAnimState;
import com.dortaren.glove.animation.SpriteAccessor;
import com.dortaren.glove.animation.SpriteColorEffectAccessor;
import com.dortaren.glove.component.Animated;
import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.component.Lights;
import com.dortaren.glove.component.Monster;
import com.dortaren.glove.component.OneShotEffect;
import com.dortaren.glove.component.Physics;
import com.dortaren.glove.component.Sprite;
import com.dortaren.glove.component.SpriteEffect;
import com.dortaren.glove.entitysystem.LightSystem;

import java.util.ArrayList;
import java.util.HashMap;

public class CombatFunctions {
	/**
	 * Null until init runs; instance() returns whatever init last stored.
	 */
	private static CombatFunctions _instance = null;
	private Level level = null;
	/**
	 * Number of explosion waves whose white flash is still running; the ambient light is restored
	 * only when it falls back to zero.
	 */
	private float screenFlashCount = 0;

	private World world;
	private TweenManager tweenManager;

	/**
	 * Component types looked up once in the constructor and reused by the getComponent calls
	 * below.
	 */
	private final ComponentType animatedComponentType;
	private final ComponentType monsterComponentType;
	private final ComponentType spriteEffectComponentType;

	/**
	 * Each call replaces the shared instance returned by instance().
	 */
	public static void init(World world, TweenManager tweenManager){
		_instance = new CombatFunctions(world, tweenManager);
	}
	public static CombatFunctions instance(){
		return _instance;
	}

	public CombatFunctions(World world, TweenManager tweenManager){
		this.world = world;
		this.tweenManager = tweenManager;

		this.animatedComponentType = ComponentType.getTypeFor(Animated.class);
		this.monsterComponentType = ComponentType.getTypeFor(Monster.class);
		this.spriteEffectComponentType = ComponentType.getTypeFor(SpriteEffect.class);
	}

	public void setLevel(Level level){
		this.level = level;
	}

	/**
	 * Picks the attacker stat matching the damage type, e.g. Melee returns meleeDamage; leaves 0
	 * if no case matches.
	 */
	public static int getBaseDamage(Combatant attacker, DamageType damageType){
        int baseDamage = 0;
        switch(damageType){
	        case Ranged:
	        	baseDamage = attacker.rangeDamage;
	        	break;
	        case Melee:
	        	baseDamage = attacker.meleeDamage;
	        	break;
	        case Magic:
	        	baseDamage = attacker.magicDamage;
	        	break;
	        default:
	        	break;
        }

        return baseDamage;
	}

	/**
	 * @param attackerSubFaction - The sub-faction the source of the damage comes from. Player chars are subfaction per player.
	 * @param hitPos - location to create hit animation at or null for no hit
	 */
	public int damageTarget(Combatant attacker, Combatant target, Combatant.SubFaction attackerSubFaction, Entity targetEntity, DamageType damageType, int baseDamage, int damageScale, Vector2 hitPos){
		// Amount of damage based on how susceptible they are to different damage types
		int succeptibility = 0;
        // Resistance is capped at 100, so susceptibility never drops below 0; a negative
        // resistance gives more than 100 and amplifies damage, e.g. resistance -50 gives 150.
        switch(damageType){
	        case Ranged:
	        	succeptibility = 100 - Math.min(100,  target.rangeResistance);
	        	break;
	        case Melee:
	        	succeptibility = 100 - Math.min(100,  target.meleeResistance);
	        	break;
	        case Magic:
	        	succeptibility = 100 - Math.min(100,  target.magicResistance);
	        	break;
	        default:
	        	break;
        }

		// Example: baseDamage 10, damageScale 2 and resistance 25 give scaledDamage 20,
		// susceptibility 75 and damage 15; against 40 health damageDealt is 15 and the target
		// lives.
		int scaledDamage = (baseDamage * damageScale);
		int damage =  scaledDamage * succeptibility / 100;
		int damageDealt = Math.min(target.health, damage);

		// Health always drops by damageDealt, but the returned value differs: a surviving target
		// hit by Ranged or Magic reports the unresisted scaledDamage (20 in the example), Melee
		// keeps the resisted 15, and a kill reports exactly the health that was left, e.g. 10 when
		// 10 remained.
		if(damageDealt < target.health) { // still alive
			if(damageType == DamageType.Ranged || damageType == DamageType.Magic) { // no bleed through
				damage = scaledDamage;
			}
		}
		else // Target killed, lose excess damage
			if(damage > target.health) {
				damage = target.health;
			}

		// subtract damage from health
		target.health -= damageDealt;
		// Score, anger, sound and hit effect all happen only when health actually fell, so a
		// target already at 0 health or with susceptibility 0 gets none of them.
		if(damageDealt > 0){ // damage dealt
			boolean isAlive = (target.health > 0);

			// Only hero attackers earn score; the sub-faction selects the player, and a missing
			// player skips both scoring and monster anger.
			if(attacker.faction == Combatant.Faction.HEROES){ // Player damage
				int playerIndex = Combatant.SubFaction.playerIndexFromSubFaction(attackerSubFaction);
				Player attackingPlayer = Players.getInstance().getPlayer(playerIndex);
				if(null != attackingPlayer){ // Player who did damage
					// add damage score points
					if(damageType == DamageType.Ranged) {
						attackingPlayer.addScore(target.scoreCategory, target.scoreShoot);
					}
					else if(damageType == DamageType.Magic){
						attackingPlayer.addScore(target.scoreCategory, target.scoreMagic);
					}
					else if(damageType == DamageType.Melee){
						attackingPlayer.addScore(target.scoreCategory, target.scoreHit);
					}

					// add kill points if they're dead
					if(!isAlive){
						attackingPlayer.addScore(target.scoreCategory, target.scoreKill);
						// Kill statistics count only monster targets, although kill score is given
						// for a target of any faction.
						if(target.faction == Combatant.Faction.MONSTERS) {
							GameStats.getInstance().totalKills++;
						}
					}
					else{ // Anger Monsters
						// The code treats a thrown index exception like a null result: the target
						// has no Monster component and nothing is angered.
						Monster monster = null;
						try{
							monster = (Monster)targetEntity.getComponent(this.monsterComponentType);
						}
						catch (ArrayIndexOutOfBoundsException ex){
							// Monster doesn't have this component
						}

						if(null != monster)
							monster.isAngry = true;
					}
				}
			}


			// Sound feedback
            String soundFile = isAlive ? "gothit" : "death";
			String soundCategory;
			// Heroes use their own sound category with the bare file name; every other faction
			// puts the target's soundCategory in front as a folder, e.g. a dying monster with
			// soundCategory skeleton plays skeleton/death in the monsters category.
			switch(target.faction){
				case HEROES:{
					soundCategory = target.soundCategory;
					break;
				}
				case MONSTERS:{
					soundCategory = "monsters";
					soundFile = target.soundCategory + "/" + soundFile;
					break;
				}
				case ITEM:{
					soundCategory = "hero";
					soundFile = target.soundCategory + "/" + soundFile;
					break;
				}
				case SCENERY:{
					soundCategory = "level";
					soundFile = target.soundCategory + "/" + soundFile;
					break;
				}
				default:{
					soundCategory = "level";
					soundFile = target.soundCategory + "/" + soundFile;
					break;
				}
			}

			// A null hitPos suppresses the hit animation but not the sound.
			if(null != hitPos){
				showHit(hitPos);
			}


			SoundSystem.getInstance().playOneShot(soundCategory, soundFile);
		}
		return damage;
	}


	public void stunTarget(Entity hitEntity, Combatant hitCombatant) {
		// Stun applies only when no stun immunity remains and the target is not already stunned,
		// so repeated hits neither stack nor extend a stun.
		if(hitCombatant.stunImmunity <= 0 && hitCombatant.stunTime <= 0){
			// succeptibility based on magic resistance
			int succeptibility = 100 - Math.min(100, hitCombatant.magicResistance);
			// Duration scales with susceptibility capped at 200: resistance 50 halves
			// STUN_DURATION, resistance -150 doubles it, and resistance 100 or more gives 0.
			hitCombatant.stunTime = (Parameters.instance().STUN_DURATION * Math.min(succeptibility, 200) / 100);
			SoundSystem.getInstance().playOneShot("hero", "stun");
			Animated animState = null;
			try{
				animState = (Animated)hitEntity.getComponent(this.animatedComponentType);
			}
			catch (ArrayIndexOutOfBoundsException ex){
				// Entity doesn't have this component
			}

			// A zero duration leaves the animation state and colour untouched.
			if(null != animState && hitCombatant.stunTime > 0){
				animState.state = EntityAnimState.STUNNED;

				SpriteEffect effectComponent = null;
				try{
					effectComponent = (SpriteEffect)hitEntity.getComponent(spriteEffectComponentType);
				}
				catch (ArrayIndexOutOfBoundsException ex){
					// Entity doesn't have this component
				}
				if(effectComponent != null){
					SpriteColorEffect colorEffect = new SpriteColorEffect();
					colorEffect.activeTime = hitCombatant.stunTime;
					colorEffect.transitionInTime = 0;
					colorEffect.transitionOutTime = 0;
					// Heroes and other factions get different stun tints; the weight starts with
					// zero alpha and is then driven by the tween below.
					colorEffect.color.set( hitCombatant.faction == Combatant.Faction.HEROES ? Constants.HERO_STUN_COLOR :  Constants.STUN_COLOR);
					colorEffect.colorWeight.set(1f, 1f, 1f, 0f);
					effectComponent.activeEffects.put("Stun", colorEffect);
					// Flicker the color weight for the whole stun
					Timeline stunTween = Timeline.createSequence()
					.push(Tween.set(colorEffect, SpriteColorEffectAccessor.WEIGHT)
							.target(1.0f, 1.0f, 1.0f, 1.0f))
					.push(Tween.to(colorEffect, SpriteColorEffectAccessor.WEIGHT, 0.01f)
							.target(0.0f, 0.0f, 0.0f, 0.0f))
					.push(Tween.to(colorEffect, SpriteColorEffectAccessor.WEIGHT, 0.01f)
							.target(1.0f, 1.0f, 1.0f, 1.0f))
					.repeat(-1, 0.0f)
					.start(tweenManager);

					// The flicker sets weight to 1, fades to 0 over 0.01 and back over 0.01, and
					// repeat(-1) keeps it going with no end of its own; it is stored under the
					// same Stun key as the colour effect.
					effectComponent.activeTweenEffects.put("Stun", stunTween);
				}
			}
		}
	}

	/**
	 * The wave sprite grows from scale 0 to radius over 0.2 of tween time, after which the entity
	 * is deleted.
	 */
	public void createExplosionWave(Vector2 center, float radius) {
		final Entity entity = world.createEntity();

		Sprite sprite = new Sprite();
		sprite.category = "common";
		sprite.name = "shock_wave";
		sprite.layer = Sprite.Layer.PARTICLES;
		entity.addComponent(sprite);

		Physics physics = new Physics();
		physics.startX = center.x - 1.5f;
		physics.startY = center.y - 1.5f;

		// Sensor with a zero-size collision box; showHit, showExplosion and showLaunchFlare repeat
		// the same physics setup.
		physics.sensor = true;

		physics.category = 64;
		physics.filter = -1;
		physics.collisionBoxW = 0;
		physics.collisionBoxH = 0;
		entity.addComponent(physics);

		entity.addToWorld();

		// Each wave raises the counter and turns the light white; without a level set through
		// setLevel there is no flash.
		if(null != level){
			screenFlashCount += 1;
			level.setLightColor(Color.WHITE);
		}

		// Scale is forced to 0 first so the growth tween starts from nothing.
		Tween.set(sprite, SpriteAccessor.SCALE)
		.target(0, 0)
		.start(tweenManager);

	    Tween.to(sprite, SpriteAccessor.SCALE, 0.2f)
	    .target(radius, radius)
	    .setCallback(new TweenCallback(){
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				// Runs when the growth tween completes: removes the wave and restores ambient
				// light only when no other wave still holds the flash, so overlapping waves keep
				// the light white until the last one ends.
				entity.deleteFromWorld();

				if(null != level){
					screenFlashCount -= 1;
					if(screenFlashCount == 0)
						level.setLightColor(level.getAmbientLightColor());
				}
			}
	    })
	    .start(tweenManager);
	}

	/**
	 * Hit spark entity: its state starts at NONE with ACTIVATED set as the one-shot state, mapped
	 * to the Hit animation, and a OneShotEffect component is added too.
	 */
	public void showHit(Vector2 location) {
		Entity e = world.createEntity();
		Physics physics = new Physics();
		physics.startX = location.x;
		physics.startY = location.y;

		physics.sensor = true;

		physics.category = 64;
		physics.filter = -1;
		physics.collisionBoxW = 0;
		physics.collisionBoxH = 0;
		e.addComponent(physics);

		Sprite sprite = new Sprite();
		sprite.category = "common";
		sprite.name = "hit";
		sprite.layer = Sprite.Layer.PARTICLES;
		e.addComponent(sprite);

		Animated animated = new Animated();
		animated.animations = new HashMap<String, String>();
		animated.animations.put(EntityAnimState.ACTIVATED.name(), "Hit");
		animated.state = EntityAnimState.NONE;
		animated.oneShot = EntityAnimState.ACTIVATED;
		animated.elapsedTime = 0;
		e.addComponent(animated);

		OneShotEffect effect = new OneShotEffect();
		e.addComponent(effect);

		e.addToWorld();
	}

	/**
	 * Same build as showHit with the Explosion animation, plus an orange point light of 16 rays
	 * and distance 12.
	 */
	public void showExplosion(Vector2 location) {
		Entity e = world.createEntity();
		Physics physics = new Physics();
		physics.startX = location.x;
		physics.startY = location.y;

		physics.sensor = true;

		physics.category = 64;
		physics.filter = -1;
		physics.collisionBoxW = 0;
		physics.collisionBoxH = 0;
		e.addComponent(physics);

		Sprite sprite = new Sprite();
		sprite.category = "common";
		sprite.name = "explosion";
		sprite.layer = Sprite.Layer.PARTICLES;
		e.addComponent(sprite);

		Animated animated = new Animated();
		animated.animations = new HashMap<String, String>();
		animated.animations.put(EntityAnimState.ACTIVATED.name(), "Explosion");
		animated.state = EntityAnimState.NONE;
		animated.oneShot = EntityAnimState.ACTIVATED;
		animated.elapsedTime = 0;
		e.addComponent(animated);

		OneShotEffect effect = new OneShotEffect();
		e.addComponent(effect);


		LightSystem lightSystem = world.getSystem(LightSystem.class);
		// The light is attached only when LightSystem reports lighting enabled; otherwise the
		// explosion has no light.
		if(lightSystem.isLightingEnabled()){
			Lights lights = new Lights();
			lights.lights = new ArrayList<Lights.LightSpec>();
			Lights.LightSpec spec = lights.new LightSpec();

			int rays = 16;
			float cx = 0;
			float cy = 0;
			Color explosionColor = new Color(.8f, .4f, .1f, 1f);
			float distance = 12.0f;

			spec.light = lightSystem.createPointLight(rays, explosionColor, distance, cx, cy);
			lights.lights.add(spec);
			e.addComponent(lights);
		}


		e.addToWorld();
	}

	/**
	 * Reuses the explosion sprite and animation at scale 0.01, with a smaller light of 8 rays and
	 * distance 4.
	 */
	public void showLaunchFlare(Vector2 location){
		Entity e = world.createEntity();
		Physics physics = new Physics();
		physics.startX = location.x;
		physics.startY = location.y;

		physics.sensor = true;

		physics.category = 64;
		physics.filter = -1;
		physics.collisionBoxW = 0;
		physics.collisionBoxH = 0;
		e.addComponent(physics);

		Sprite sprite = new Sprite();
		sprite.category = "common";
		sprite.name = "explosion";
		sprite.scaleX = 0.01f;
		sprite.scaleY = 0.01f;
		sprite.layer = Sprite.Layer.PARTICLES;
		e.addComponent(sprite);

		Animated animated = new Animated();
		animated.animations = new HashMap<String, String>();
		animated.animations.put(EntityAnimState.ACTIVATED.name(), "Explosion");
		animated.state = EntityAnimState.NONE;
		animated.oneShot = EntityAnimState.ACTIVATED;
		animated.elapsedTime = 0;
		e.addComponent(animated);

		OneShotEffect effect = new OneShotEffect();
		e.addComponent(effect);


		LightSystem lightSystem = world.getSystem(LightSystem.class);
		if(lightSystem.isLightingEnabled()){
			Lights lights = new Lights();
			lights.lights = new ArrayList<Lights.LightSpec>();
			Lights.LightSpec spec = lights.new LightSpec();

			int rays = 8;
			float cx = 0;
			float cy = 0;
			Color explosionColor = new Color(.8f, .4f, .1f, 1f);
			float distance = 4.0f;

			spec.light = lightSystem.createPointLight(rays, explosionColor, distance, cx, cy);
			lights.lights.add(spec);
			e.addComponent(lights);
		}

		e.addToWorld();
	}

}
