/*
 * Lets the tween engine animate a SpriteColorEffect's color and colorWeight. Both tween types move
 * all four channels (r, g, b, a) together, so a tween needs four target values.
 */
package com.dortaren.glove.animation;

import aurelienribon.tweenengine.TweenAccessor;

import com.dortaren.glove.SpriteColorEffect;

/**
 * Used for tweaking the SpriteColorEffect component: its color and its color weights.
 * 
 */
public final class SpriteColorEffectAccessor implements TweenAccessor<SpriteColorEffect> {

	public static final int COLOR = 1;
	public static final int WEIGHT = 2;
	

	//===================================================================

	@Override
	public int getValues(SpriteColorEffect target, int tweenType, float[] returnValues) {
		// Returns 4 for either supported id; an unknown id trips the assert, or returns -1 when
		// assertions are off.
		int valueCount;

		switch (tweenType) {
		case COLOR:
			returnValues[0] = target.color.r;
			returnValues[1] = target.color.g;
			returnValues[2] = target.color.b;
			returnValues[3] = target.color.a;
			valueCount = 4;
			break;
		case WEIGHT:
			returnValues[0] = target.colorWeight.r;
			returnValues[1] = target.colorWeight.g;
			returnValues[2] = target.colorWeight.b;
			returnValues[3] = target.colorWeight.a;
			valueCount = 4;
			break;

		default: assert false; return -1;
		}

		return valueCount;
	}

	@Override
	public void setValues(SpriteColorEffect target, int tweenType, float[] newValues) {
		switch (tweenType) {
		case COLOR:
			// set copies all four channels at once, in the order that getValues wrote them.
			target.color.set( newValues[0], newValues[1], newValues[2], newValues[3] );
			break;
		case WEIGHT:
			target.colorWeight.set( newValues[0], newValues[1], newValues[2], newValues[3] );
			break;
		
		default: assert false; break;
		}
	}
	
	
}
