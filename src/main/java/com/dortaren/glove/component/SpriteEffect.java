package com.dortaren.glove.component;

import aurelienribon.tweenengine.Timeline;

import com.artemis.Component;
import com.badlogic.gdx.graphics.Color;
import com.dortaren.glove.SpriteColorEffect;

import java.util.HashMap;

public class SpriteEffect extends Component {
	public HashMap<String, SpriteColorEffect> activeEffects = new HashMap<String, SpriteColorEffect>(2); // assume no more than 2 active effects per entity
	public HashMap<String, Timeline> activeTweenEffects = new HashMap<String, Timeline>(2); // assume no more than 2 active tweened effects per entity
	/**
	 * Each entity gets its own opaque white; originalSlotColors stays null until assigned.
	 */
	public Color originalColor = new Color(1.0f, 1.0f, 1.0f, 1.0f);
	public long lastUpdateTime;
	public HashMap<String, Color> originalSlotColors = null;
}
