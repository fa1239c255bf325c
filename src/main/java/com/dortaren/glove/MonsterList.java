/*
 * Loads every monster definition from one JSON file into a name-keyed map using libGDX Json. load
 * must be called before monsters is read, and each call replaces the map. A developer branch,
 * switched off by a local flag, instead builds one sample monster, prints the map as pretty JSON
 * and exits the process, which shows the file's layout.
 */
package com.dortaren.glove;

import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;
import com.dortaren.glove.ai.AbstractBehavior;
import com.dortaren.glove.ai.ApproachNearestHeroBehavior;
import com.dortaren.glove.ai.ExplodeInProximityToHeroBehavior;
import com.dortaren.glove.ai.FleeNearestHeroBehavior;
import com.dortaren.glove.ai.MeleeAttackBehavior;
import com.dortaren.glove.ai.PatrolBehavior;
import com.dortaren.glove.ai.RandomWanderBehavior;
import com.dortaren.glove.ai.RangedAttackBehavior;
import com.dortaren.glove.ai.TurnToFaceBehavior;
import com.dortaren.glove.animation.EntityAnimState;

import java.util.ArrayList;
import java.util.HashMap;

public class MonsterList
{
	public HashMap<String,MonsterData> monsters;
	
	public void load(FileHandleResolver resolver, String fileName)
	{
		// The map is created first so that monsters.getClass() below gives HashMap.class to
		// fromJson, which then returns a new map that replaces this one.
		monsters = new HashMap<String,MonsterData>();
		Json json = new Json();
		FileHandle mobFile = resolver.resolve(fileName);
		// The file is resolved and read before the branch, so a missing file fails even when the
		// sample branch runs.
		String text = mobFile.readString();
		
		// dev generate sample monster 
		boolean outputSampleMob = false;
		// While the flag is false, only the else branch runs. Setting it true makes load print the
		// sample and call System.exit(0), so load never returns.
		if (outputSampleMob)
		{
			HashMap<String,String> animations = new HashMap<String,String>();
			animations.put(EntityAnimState.IDLE.name(), "SpyderIdle");
			animations.put(EntityAnimState.STUNNED.name(), "SpyderIdle");
			animations.put(EntityAnimState.WALKING.name(), "SpyderWalk");
			ArrayList<AbstractBehavior> behaviors = new ArrayList<AbstractBehavior>(4);
			behaviors.add(new MeleeAttackBehavior());
			behaviors.add(new FleeNearestHeroBehavior());
			behaviors.add(new RangedAttackBehavior());
			behaviors.add(new ApproachNearestHeroBehavior());
			behaviors.add(new ExplodeInProximityToHeroBehavior());
			behaviors.add(new MeleeAttackBehavior());
			behaviors.add(new PatrolBehavior());
			behaviors.add(new RandomWanderBehavior());
			behaviors.add(new TurnToFaceBehavior());
			
			MonsterData mob = new MonsterData();
			mob.name = "Spyder";
			mob.spriteName = "spyder";
			mob.soundCategory = "common/spyder";
			mob.spawnerName = "spyder";
			mob.maxHealth = 30;
			mob.scoreShoot = 1;
			mob.scoreHit = 1;
			mob.scoreMagic = 1;
			mob.scoreKill = 10;
			mob.meleeResistance = 0;
			mob.rangeResistance = 0;
			mob.magicResistance = 0;
			mob.fixedPosition = false;
			mob.moveSpeed = 2.0f;
			mob.size = 1.0f;
			mob.collisionRadius = 0.325f;
			mob.density = 2.0f;
			mob.flying = false;
			mob.boss = false;
			mob.animations = animations;
			mob.initAnimState = EntityAnimState.IDLE;
			monsters.put(mob.name, mob);
			
			// Printing the map rather than the single mob shows the top-level layout, a name
			// mapped to a monster, that the else branch reads.
			System.out.println(json.prettyPrint(monsters));
			System.exit(0);
		}
		else
			monsters = json.fromJson(monsters.getClass(), text);
	}
}
