/*
 * Bundles a Spine skeleton with its animation state and speed multipliers. Every field except
 * colorSlots is transient, and animSpeedMult starts at 1.
 */
package com.dortaren.glove.animation;

import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.Skeleton;

public class Skelly {
	public transient AnimSpeeds animSpeedMults;
	public transient Skeleton skeleton;
	public transient AnimationState state;
	public transient float animSpeedMult;

	public String[] colorSlots;

	public Skelly() {
		animSpeedMults = null;
		skeleton = null;
		state = null;
		animSpeedMult = 1;
		colorSlots = null;
	}

}
