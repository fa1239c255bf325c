/*
 * Artemis component holding positional lights with optional timelines and offsets, plus an
 * attached flag.
 */
package com.dortaren.glove.component;

import aurelienribon.tweenengine.Timeline;

import box2dLight.PositionalLight;

import com.artemis.Component;

import java.util.ArrayList;

public class Lights extends Component {
	/**
	 * This is a non-static inner class, so each instance needs an enclosing Lights instance.
	 */
	public class LightSpec {
		public PositionalLight light = null;
		public Timeline timeline = null;
		public float offsetX = 0.0f;
		public float offsetY = 0.0f;
	}

	public transient ArrayList<LightSpec> lights = null;
	public boolean attached = false;
}
