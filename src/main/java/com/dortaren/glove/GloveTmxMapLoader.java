package com.dortaren.glove;

import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.maps.tiled.TmxMapLoader;

/**
 * Loads the TMX maps through the game's resolver, so "maps/" names resolve inside the current
 * world. The stock flipY and object-space behaviour stay, since Level relies on them.
 */
public class GloveTmxMapLoader extends TmxMapLoader {
	public GloveTmxMapLoader(FileHandleResolver resolver) {
		super(resolver);
	}
}
