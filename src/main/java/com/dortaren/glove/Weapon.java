/*
 * Holds one weapon's tuning values as public fields, plus a static table of all weapons keyed by
 * enum type. load rebuilds that table from a JSON file whose top-level keys are type names.
 */
package com.dortaren.glove;

import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;

import java.util.HashMap;
import java.util.Map;

public class Weapon {
	public enum Type {
		PLASMA, SHOTGUN, MACHINEGUN, EXPLOSIVE, STUNNER, INVISIBLE, SPEED
	}

	public int range_squared;

	public int damage;
	public int stun;
	public int energy;
	public int cooldown;
	public boolean consumed;
	public String damageType;
	public String projectile;
	public String pickup_type;
	public boolean explode;
	public boolean continuous;
	public boolean isSpherical;
	public boolean multiTarget;
	public float collisionW;
	public float collisionH;
	public float speed;
	public float scale;
	public int cone;
	public int shot_count;
	public String sound;
	public boolean use_hero_color;
	public String hud_icon;

	public static HashMap<Type, Weapon> weapons;

	public static void load(FileHandleResolver resolver, String fileName) {
		weapons = new HashMap<Type, Weapon>();
		Json json = new Json();

		// Load the definitions from JSON
		FileHandle dataFile = resolver.resolve(fileName);
		String text = dataFile.readString();

		// When true, prints the still-empty table as JSON and exits the process instead of
		// loading.
		boolean outputSample = false; // Set to True to rebuild the file in dev

		if (outputSample) {

			System.out.println(json.prettyPrint(weapons));
			System.exit(0);
		} else {
			// Need to load to a temp in order to remap the strings to enum type
			HashMap<String, Weapon> weaponData = json.fromJson(
					weapons.getClass(), text);
			weapons.clear();

			for (Map.Entry<String, Weapon> entry : weaponData.entrySet()) {
				// valueOf needs the exact enum constant spelling, such as SHOTGUN; any other key
				// throws IllegalArgumentException and aborts the load, leaving the table partly
				// filled.
				Weapon.Type weaponType = Weapon.Type.valueOf(entry.getKey());
				Weapon weapon = entry.getValue();
				weapons.put(weaponType, weapon);
			}
		}
	}
}
