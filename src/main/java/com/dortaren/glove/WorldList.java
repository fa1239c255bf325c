/*
 * Loads a JSON array of world descriptions, keeps them sorted by sortOrder, and indexes them by
 * world directory so getWorld can find one by name, returning null for unknown names.
 */
package com.dortaren.glove;

import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.utils.Json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class WorldList {
	public ArrayList<WorldInfo> worlds;
	public HashMap<String, WorldInfo> byName;

	public WorldList() {
		worlds = new ArrayList<WorldInfo>();
		byName = new HashMap<String, WorldInfo>();
	}

	public void load(FileHandleResolver resolver, String dictFile) {
		Json json = new Json();

		WorldInfo[] worldArray = json.fromJson(WorldInfo[].class,
				resolver.resolve(dictFile).readString());

		// Copied into an ArrayList because Arrays.asList returns a fixed-size view.
		worlds = new ArrayList<WorldInfo>(Arrays.asList(worldArray));
		Collections.sort(worlds);

		// Add full indexing too
		for (WorldInfo info : worlds) {
			// byName is never cleared, so entries from earlier loads remain; a repeated worldDir
			// keeps whichever entry comes later in sorted order.
			byName.put(info.worldDir, info);
		}
	}

	public WorldInfo getWorld(String name) {
		WorldInfo world = byName.get(name);
		return world;
	}
}
