/*
 * Holds one float slot per EntityAnimState value; every slot starts at zero.
 */
package com.dortaren.glove.animation;

public class AnimSpeeds {
	public float[] multipliers;

	public AnimSpeeds() {
		multipliers = new float[EntityAnimState.values().length];
	}

}
