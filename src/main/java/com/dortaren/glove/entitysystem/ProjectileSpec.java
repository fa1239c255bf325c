/*
 * Holds the tunable settings for one kind of projectile: range, damage caps, stun charges, hit
 * budget, explosion radius, visuals, sounds, collision shape and speed. The copy constructor lets
 * one spec be derived from another and then adjusted.
 */
package com.dortaren.glove.entitysystem;

import com.badlogic.gdx.graphics.Color;
import com.dortaren.glove.combat.DamageType;

import java.util.HashMap;

public class ProjectileSpec {
	/**-1 for infinite range*/
	public float rangeSquared = 20*20;
	public int damage;
	public int maxDamagePerTarget;
	public int stunCount;
	/**
	 * Becomes the projectile's hit budget; multi-target shots spend it across several hits.
	 */
	public int health;
	public boolean multiTarget = false;
	/**
	 * Zero means no blast; the combat system only explodes projectiles whose radius is at least 1.
	 */
	public float explosionRadius = 0;
	public String spriteCategory;			//like "hero" or "monsters"
	public String spriteName;
	public Color color;

	public boolean launchFlare;
	public String deathCategory;			//like "hero" or "monsters"
	public float scale = 1;
	public String soundCategory;			//like "hero" or "monsters"
	public String sound = null;
	public String explodeSound = null;
	public HashMap<String, String> animations;
	
	public boolean sphereCollision = false;
	public float collisionWidth = .5f;
	public float collisionHeight = .5f;
	public float speed;
	public float startingVelocity;
	
	public DamageType damageType;
	
	public ProjectileSpec() {
		
	}
	/**
	 * Copies every field, but the Color and animations map are shared by reference, so changing
	 * either affects both specs.
	 */
	public ProjectileSpec(ProjectileSpec other) {
		this.damage = other.damage;
		this.maxDamagePerTarget = other.maxDamagePerTarget;
		this.stunCount = other.stunCount;
		this.health = other.health;
		this.rangeSquared = other.rangeSquared;
		this.multiTarget = other.multiTarget;
		this.explosionRadius = other.explosionRadius;
		this.spriteCategory = other.spriteCategory;
		this.spriteName = other.spriteName;
		this.launchFlare = other.launchFlare;
		this.scale = other.scale;
		this.soundCategory = other.soundCategory;
		this.sound = other.sound;
		this.explodeSound = other.explodeSound;
		this.deathCategory = other.deathCategory;
		this.color = other.color;
		this.animations = other.animations;
		
		this.sphereCollision = other.sphereCollision;
		this.collisionHeight = other.collisionHeight;
		this.collisionWidth = other.collisionWidth;
		this.speed = other.speed;
		this.startingVelocity= other.startingVelocity;
		this.damageType = other.damageType;
	}
}
