/*
 * Holds one monster type's settings as public fields. libGDX Json fills them from the monster file
 * that MonsterList loads, keyed there by name.
 */
package com.dortaren.glove;

import com.dortaren.glove.ai.AbstractBehavior;
import com.dortaren.glove.animation.EntityAnimState;
import com.dortaren.glove.animation.PulsingLight;

import java.util.ArrayList;
import java.util.HashMap;

public class MonsterData
{
	public String name;
	public String spriteName;
	public String soundCategory;
	public String spawnerName;
	public int maxHealth;
	public int scoreShoot;
	public int scoreHit;
	public int scoreMagic;
	public int scoreKill;
	/**
	 * Stays null when the JSON omits it, so readers must check it before use.
	 */
	public ArrayList<String> deathEffects = null;
	/**
	 * Default category, kept when the JSON gives none.
	 */
	public String deathCategory = "monster";
	public int meleeResistance;
	public int rangeResistance;
	public int magicResistance;
	public boolean fixedPosition;
	public float moveSpeed;
	public float size;
	public boolean tiny;
	public float collisionRadius;
	public float density;
	public boolean flying;
	public boolean boss;
	/**
	 * Null unless the JSON supplies a light.
	 */
	public PulsingLight lightPulse = null;
	/**
	 * Keyed by EntityAnimState name, with an animation name as each value.
	 */
	public HashMap<String,String> animations;
	public EntityAnimState initAnimState;
	public String skeleton;
	public ArrayList<String> colorSlots;
	public ArrayList<Float> color;
	public ArrayList<AbstractBehavior> behaviors;
	
}
