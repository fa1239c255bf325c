/*
 * Reads a JSON file through the given resolver into a name-keyed map of spawner definitions,
 * replacing any map from an earlier load; a disabled branch instead prints a one-entry sample map
 * as JSON and exits.
 */
package com.dortaren.glove;

import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Json;

import java.util.HashMap;

public class SpawnerDefList {

	public HashMap<String, SpawnerDef> spawnerDefs;

	public void load(FileHandleResolver resolver, String fileName) {
		spawnerDefs = new HashMap<String, SpawnerDef>();
		Json json = new Json();

		// Load the definitions from JSON
		FileHandle dataFile = resolver.resolve(fileName);
		String text = dataFile.readString();

		// When true, the file text just read is ignored and System.exit ends the whole application
		// after printing.
		boolean outputSample = false; // Set to True to rebuild the file in dev

		if (outputSample) {
			SpawnerDef sample = new SpawnerDef();
			sample.base = "spyder";
			sample.lights = true;
			sample.overlay = false;
			sample.lightcolor = Color.WHITE;

			spawnerDefs.put("Spyder", sample);
			System.out.println(json.prettyPrint(spawnerDefs));
			System.exit(0);
		} else {
			// Replaces the empty map created at the start of load with the freshly parsed one.
			spawnerDefs = json.fromJson(spawnerDefs.getClass(), text);
		}
	}

}
