/*
 * Reads a JSON dictionary, found through the given resolver, into a map from names to
 * SkellyAnimation entries.
 */
package com.dortaren.glove;

import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;
import com.dortaren.glove.animation.SkellyAnimation;

import java.util.HashMap;

public class SkellyAnimList {
	
	public HashMap<String,SkellyAnimation> animations = new HashMap<String,SkellyAnimation>();
	
	public void load(FileHandleResolver resolver, String dictFile) {
		// Load skelly dictionary from JSON file
		Json json = new Json();
		Class<HashMap> c = HashMap.class;
		FileHandle jsonFile = resolver.resolve(dictFile);
		String text = jsonFile.readString();
		// The map is replaced on each load rather than merged.
		animations = json.fromJson(c, text);
	}

}
