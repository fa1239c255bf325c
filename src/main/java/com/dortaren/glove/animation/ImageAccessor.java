/*
 * Adapts a scene2d Image to the tween engine. The engine calls getValues to read the current
 * values of one property group, picked by a tween-type id, then calls setValues on each step with
 * interpolated values. Both methods switch on the same ids and use the same slot order, so values
 * that are read out are written back to the same properties. Color changes go straight into the
 * Color object returned by getColor; scale, origin and rotation go through the Image setters.
 */
package com.dortaren.glove.animation;

import aurelienribon.tweenengine.TweenAccessor;

import com.badlogic.gdx.scenes.scene2d.ui.Image;

/**
 * Used for tweaking Images.
 *
 */
public class ImageAccessor implements TweenAccessor<Image> {

	/**
	 * Tween-type ids. Single properties use one slot, SCALE and OFFSET use two, and COLOR uses
	 * four, ordered r, g, b, a.
	 */
	public static final int OPACITY = 1;
	public static final int COLOR_R = 2;
	public static final int COLOR_G = 3;
	public static final int COLOR_B = 4;
	public static final int COLOR   = 5;
	public static final int   SCALE_X = 6;
	public static final int   SCALE_Y = 7;
	public static final int   SCALE = 8;
	public static final int   ORIGIN_X = 9;
	public static final int   ORIGIN_Y = 10;
	public static final int   OFFSET = 11;
	public static final int   ROTATION = 12;

	/**
	 * Copies the chosen property into returnValues from index 0 and returns how many slots it
	 * filled, so the caller's array needs room for up to four.
	 */
	@Override
	public int getValues(Image target, int tweenType, float[] returnValues) {
		int valueCount;

		switch (tweenType) {
			case OPACITY:
				returnValues[0] = target.getColor().a;
				valueCount = 1;
				break;
			case COLOR_R:
				returnValues[0] = target.getColor().r;
				valueCount = 1;
				break;
			case COLOR_G:
				returnValues[0] = target.getColor().g;
				valueCount = 1;
				break;
			case COLOR_B:
				returnValues[0] = target.getColor().b;
				valueCount = 1;
				break;
			case COLOR:
				returnValues[0] = target.getColor().r;
				returnValues[1] = target.getColor().g;
				returnValues[2] = target.getColor().b;
				returnValues[3] = target.getColor().a;
				valueCount = 4;
				break;
			case SCALE_X:
				returnValues[0] = target.getScaleX();
				valueCount = 1;
				break;
			case SCALE_Y:
				returnValues[0] = target.getScaleY();
				valueCount = 1;
				break;
			case SCALE:
				returnValues[0] = target.getScaleX();
				returnValues[1] = target.getScaleY();
				valueCount = 2;
				break;
			case ORIGIN_X:
				returnValues[0] = target.getOriginX();
				valueCount = 1;
				break;
			case ORIGIN_Y:
				returnValues[0] = target.getOriginY();
				valueCount = 1;
				break;
			// OFFSET reports the origin x and y, the same pair that ORIGIN_X and ORIGIN_Y give one
			// at a time.
			case OFFSET:
				returnValues[0] = target.getOriginX();
				returnValues[1] = target.getOriginY();
				valueCount = 2;
				break;
			case ROTATION:
				returnValues[0] = target.getRotation();
				valueCount = 1;
				break;
			
			// An unknown id trips the assert when assertions are enabled; otherwise the method
			// returns -1.
			default: assert false; return -1;
		}

		return valueCount;
	}

	/**
	 * Reads newValues in the same slot order that getValues wrote them; the color cases change the
	 * Color object in place instead of calling a setter.
	 */
	@Override
	public void setValues(Image target, int tweenType, float[] newValues) {
		switch (tweenType) {
			case OPACITY:
				target.getColor().a = newValues[0];
				break;
			case COLOR_R:
				target.getColor().r = newValues[0];
				break;
			case COLOR_G:
				target.getColor().g = newValues[0];
				break;
			case COLOR_B:
				target.getColor().b = newValues[0];
				break;
			case COLOR:
				target.getColor().r = newValues[0];
				target.getColor().g = newValues[1];
				target.getColor().b = newValues[2];
				target.getColor().a = newValues[3];
				break;
			case SCALE_X:
				target.setScaleX( newValues[0] );
				break;
			case SCALE_Y:
				target.setScaleY( newValues[0] );
				break;
			case SCALE:
				target.setScale( newValues[0], newValues[1] );
				break;
			case ORIGIN_X:
				target.setOriginX( newValues[0] );
				break;
			case ORIGIN_Y:
				target.setOriginY( newValues[0] );
				break;
			case OFFSET:
				target.setOrigin( newValues[0], newValues[1] );
				break;		
			case ROTATION:
				target.setRotation( newValues[0] );
				break;
		
			// An unknown id trips the assert when assertions are enabled; otherwise the image is
			// left unchanged.
			default: assert false; break;
		}
	}
	
	
}
