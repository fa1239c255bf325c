/*
 * Adapts the game's Sprite component to the tween engine by reading and writing its public fields
 * directly. getValues copies the property group chosen by the tween-type id into the array and
 * returns the slot count; setValues writes the interpolated values back in the same order. The ids
 * match ImageAccessor's numbering, but COLOR carries only three channels, OFFSET maps to offsetX
 * and offsetY, and ROTATION maps to rotOffset.
 */
package com.dortaren.glove.animation;

import aurelienribon.tweenengine.TweenAccessor;

import com.dortaren.glove.component.Sprite;

public class SpriteAccessor implements TweenAccessor<Sprite> {

	/**
	 * One slot for single properties; two for SCALE and OFFSET; three for COLOR.
	 */
	public static final int OPACITY = 1;
	public static final int COLOR_R = 2;
	public static final int COLOR_G = 3;
	public static final int COLOR_B = 4;
	public static final int COLOR   = 5;
	public static final int   SCALE_X = 6;
	public static final int   SCALE_Y = 7;
	public static final int   SCALE = 8;
	public static final int   OFFSET_X = 9;
	public static final int   OFFSET_Y = 10;
	public static final int   OFFSET = 11;
	public static final int   ROTATION = 12;

	/**
	 * Fills returnValues from index 0 and returns how many slots it used, at most three.
	 */
	@Override
	public int getValues(Sprite target, int tweenType, float[] returnValues) {
		int valueCount;

		switch (tweenType) {
			case OPACITY:
				returnValues[0] = target.color.a;
				valueCount = 1;
				break;
			case COLOR_R:
				returnValues[0] = target.color.r;
				valueCount = 1;
				break;
			case COLOR_G:
				returnValues[0] = target.color.g;
				valueCount = 1;
				break;
			case COLOR_B:
				returnValues[0] = target.color.b;
				valueCount = 1;
				break;
			// COLOR covers only r, g and b and leaves alpha to OPACITY, so a COLOR tween never
			// changes transparency.
			case COLOR:
				returnValues[0] = target.color.r;
				returnValues[1] = target.color.g;
				returnValues[2] = target.color.b;
				valueCount = 3;
				break;
			case SCALE_X:
				returnValues[0] = target.scaleX;
				valueCount = 1;
				break;
			case SCALE_Y:
				returnValues[0] = target.scaleY;
				valueCount = 1;
				break;
			case SCALE:
				returnValues[0] = target.scaleX;
				returnValues[1] = target.scaleY;
				valueCount = 2;
				break;
			case OFFSET_X:
				returnValues[0] = target.offsetX;
				valueCount = 1;
				break;
			case OFFSET_Y:
				returnValues[0] = target.offsetY;
				valueCount = 1;
				break;
			case OFFSET:
				returnValues[0] = target.offsetX;
				returnValues[1] = target.offsetY;
				valueCount = 2;
				break;
			// ROTATION drives the rotOffset field.
			case ROTATION:
				returnValues[0] = target.rotOffset;
				valueCount = 1;
				break;
			
			// An unknown id trips the assert when assertions are enabled; otherwise the method
			// returns -1.
			default: assert false; return -1;
		}

		return valueCount;
	}

	/**
	 * Writes straight into the sprite's fields. For COLOR, newValues[0..2] go to r, g and b,
	 * matching the order used by getValues.
	 */
	@Override
	public void setValues(Sprite target, int tweenType, float[] newValues) {
		switch (tweenType) {
			case OPACITY:
				target.color.a = newValues[0];
				break;
			case COLOR_R:
				target.color.r = newValues[0];
				break;
			case COLOR_G:
				target.color.g = newValues[0];
				break;
			case COLOR_B:
				target.color.b = newValues[0];
				break;
			case COLOR:
				target.color.r = newValues[0];
				target.color.g = newValues[1];
				target.color.b = newValues[2];
				break;
			case SCALE_X:
				target.scaleX = newValues[0];
				break;
			case SCALE_Y:
				target.scaleY = newValues[0];
				break;
			case SCALE:
				target.scaleX = newValues[0];
				target.scaleY = newValues[1];
				break;
			case OFFSET_X:
				target.offsetX = newValues[0];
				break;
			case OFFSET_Y:
				target.offsetY = newValues[0];
				break;
			case OFFSET:
				target.offsetX = newValues[0];
				target.offsetY = newValues[1];
				break;		
			case ROTATION:
				target.rotOffset = newValues[0];
				break;
		
			// An unknown id trips the assert when assertions are enabled; otherwise the sprite is
			// left unchanged.
			default: assert false; break;
		}
	}
}
