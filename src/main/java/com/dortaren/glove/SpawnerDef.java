/*
 * Plain data record for one spawner: base name, overlay and light flags, light color.
 */
package com.dortaren.glove;

import com.badlogic.gdx.graphics.Color;

public final class SpawnerDef {
	public String base;
	public boolean overlay;
	public boolean lights;
	public Color lightcolor;
}
