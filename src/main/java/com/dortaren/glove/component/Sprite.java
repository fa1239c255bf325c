/*
 * Artemis component with an entity's drawing data: color, scale, layer, texture region or Skelly,
 * offsets, rotation offset, name and category.
 */
package com.dortaren.glove.component;

import com.artemis.Component;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.dortaren.glove.animation.Skelly;

public class Sprite extends Component {
	/**
	 * A copy, so tinting one sprite never alters the shared Color.WHITE constant.
	 */
	public Color color = Color.WHITE.cpy();
	public boolean fixedColor = false; // no updates to color by color systems
	public float scaleX = 1.0f;
	public float scaleY = 1.0f;
	public Layer layer = Layer.FIXTURES;
	
	public TextureRegion textureRegion = null;
	public Skelly skelly = null;
	public float offsetX = 0.0f;
	public float offsetY = 0.0f;
	public float rotOffset = 0.0f;

	public String name;
	public String category;
	
	public static enum Layer {
		MAP,
		FIXTURES,
		ACTORS,
		PARTICLES;
		
		/**
		 * The id is the ordinal, so MAP is 0 and PARTICLES is 3; reordering constants changes the
		 * ids.
		 */
		public int getLayerId() {
			return ordinal();
		}
	}
}
