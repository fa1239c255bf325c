/*
 * Holds one playback speed multiplier, which is 1 unless the constructor is given another value.
 */
package com.dortaren.glove.animation;

public class SkellyAnimation {

	public float speedMult = 1f;

	public SkellyAnimation() {
	}

	public SkellyAnimation(float speedMult) {
		this.speedMult = speedMult;
	}
}
