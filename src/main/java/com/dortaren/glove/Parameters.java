/*
 * Holds global tuning values in public fields, read from data/parameters.json and shared through
 * one static instance. load must run before instance() is used, because until then instance()
 * returns null.
 */
package com.dortaren.glove;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;

public class Parameters
{
	private static Parameters _instance = null;
	public synchronized static Parameters instance() { return _instance; }
	public static void load(GloveFileHandleResolver resolver)
	{
		// This empty instance is replaced by the parsed one below. If parsing throws, it stays in
		// place with every field zero.
		_instance = new Parameters();
		
		Json json = new Json();
		FileHandle paramDict = resolver.resolve("data/parameters.json");
		// Each call reparses the file and replaces the shared instance. References taken earlier
		// keep the old object.
		_instance = json.fromJson(Parameters.class, paramDict );
	}
	
	/**
	 * Json fills fields by name, so each field must match its key in parameters.json exactly. A
	 * key missing from the file leaves its field at zero.
	 */
	public float BASE_MOVE_SPEED;
	public float FAST_MOVE_SPEED;
	public float SHOT_SPEED;
	public float SHOT_SPEED_BOOSTED;
	public int FIRE_RATE;
	public int FIRE_RATE_BOOSTED;
	public int PLASMA_UPDATE_INTERVAL;
	public int BOOSTED_PLASMA_UPDATE_INTERVAL;
	public int MELEE_DAMAGE;
	public int MELEE_DAMAGE_BOOSTED;
	public int MELEE_SPEED;
	public int MELEE_SPEED_BOOSTED;
	public int RANGED_DAMAGE;
	public int RANGED_DAMAGE_BOOSTED;
	public int MAGIC_DAMAGE;
	public int MAGIC_DAMAGE_BOOSTED;
	public int HEALTH;
	public int SPEED_DURATION;
	public int STUN_IMMUNITY;
	public int STUN_DURATION;
	public int INVISIBLE_DURATION;
	public int MELEE_RESIST;
	public int MELEE_RESIST_BOOSTED;
	public int RANGED_RESIST;
	public int RANGED_RESIST_BOOSTED;
	public int MAGIC_RESIST;
	public int MAGIC_RESIST_BOOSTED;
	public int DEFAULT_RECHARGE_RATE;
	public int DEFAULT_RECHARGE_TOTAL;
	public int DEFAULT_TELEPORTER_RANGE;
	public int DEFAULT_TRAPFLOOR_RANGE;
	public int DEFAULT_WALL_HEALTH;
	public int DEFAULT_SPAWNER_HEALTH;
	public int DEFAULT_SPAWNER_FREQUENCY;
	public int DEFAULT_SPAWNER_SPAWNSTRENGTH;
	public int DEFAULT_SPAWNER_MINCOUNT;
	public int DEFAULT_SPAWNER_MAXCOUNT;
	public int DEFAULT_SPAWNER_MELEE_RESISTANCE;
	public int DEFAULT_SPAWNER_RANGE_RESISTANCE;
	public int DEFAULT_SPAWNER_SCOREKILL;
	public int DEFAULT_TEXT_DISPLAY_TIME;
}
