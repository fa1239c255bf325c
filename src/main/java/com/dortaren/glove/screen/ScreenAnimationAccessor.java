/*
 * Maps numeric tween types onto the fields of a ScreenAnimation so the Universal Tween Engine can
 * animate opacity, colour, scale, offset, rotation and position. The engine calls getValues to
 * read the current values, one to four floats, and then calls setValues on each step with
 * interpolated ones. Colour writes also go to the attached Spine skeleton, either to the named
 * slots in colorSlots or to the whole skeleton, so sprite and skeleton stay tinted alike.
 */
package com.dortaren.glove.screen;

import aurelienribon.tweenengine.TweenAccessor;

public class ScreenAnimationAccessor implements TweenAccessor<ScreenAnimation> {

	/**
	 * Tween type ids run from 1 to 15, each one higher than the previous, so every case label in
	 * the switches below is distinct.
	 */
	public static final int OPACITY = 1;

	public static final int COLOR_R = OPACITY +1;
	public static final int COLOR_G = COLOR_R +1;
	public static final int COLOR_B =  COLOR_G +1;
	/**
	 * Combined channel: reads and writes r, g, b and a together, in that order, in slots 0 to 3.
	 */
	public static final int COLOR = COLOR_B +1;

	public static final int SCALE_X = COLOR +1;
	public static final int SCALE_Y = SCALE_X +1;
	public static final int SCALE = SCALE_Y +1;

	public static final int OFFSET_X = SCALE +1;
	public static final int OFFSET_Y = OFFSET_X + 1;
	public static final int OFFSET = OFFSET_Y +1;
	public static final int ROTATION = OFFSET +1;
	
	public static final int POSITION_X = ROTATION +1;
	public static final int POSITION_Y = POSITION_X +1;
	public static final int POSITION = POSITION_Y +1;


	@Override
	public int getValues(ScreenAnimation target, int tweenType, float[] returnValues) {
		// The return value is how many floats were written, which is how many channels the engine
		// tweens. Single-field types keep 1, combined types raise it to 2 or 4, and an unknown
		// type yields -1.
		int ret = 1;
		switch (tweenType) {

		case OPACITY:
			returnValues[0] = target.spriteColor.a;
			break;

		case COLOR_R:
			returnValues[0] = target.spriteColor.r;
			break;
		case COLOR_G:
			returnValues[0] = target.spriteColor.g;
			break;
		case COLOR_B:
			returnValues[0] = target.spriteColor.b;
			break;
		case COLOR:
			returnValues[0] = target.spriteColor.r;
			returnValues[1] = target.spriteColor.g;
			returnValues[2] = target.spriteColor.b;
			returnValues[3] = target.spriteColor.a;
			ret = 4;
			break;

		case SCALE_X:
			returnValues[0] = target.scaleX;
			break;
			
		case SCALE_Y:
			returnValues[0] = target.scaleY;
			break;
		case SCALE:
			returnValues[0] = target.scaleX;
			returnValues[1] = target.scaleY;
			ret = 2;
			break;
		case OFFSET_X:
			returnValues[0] = target.offsetX;
			break;
		case OFFSET_Y:
			returnValues[0] = target.offsetY;
			break;
		case OFFSET:
			returnValues[0] = target.offsetX;
			returnValues[1] = target.offsetY;
			ret = 2;
			break;
		case ROTATION:
			returnValues[0] = target.rotation;
			break;

		case POSITION_X:
			returnValues[0] = target.x;
			break;
		case POSITION_Y:
			returnValues[0] = target.y;
			break;
		case POSITION:
			returnValues[0] = target.x;
			returnValues[1] = target.y;
			ret = 2;
			break;

		// With assertions disabled an unknown type does not fail, and -1 is returned instead.
		default:
			assert false;
			ret = -1;
			break;
		}
		return ret;
	}

	@Override
	public void setValues(ScreenAnimation target, int tweenType, float[] newValues) {
		// Each case reads exactly as many entries from newValues as getValues reported for the
		// same type. For example, SCALE uses newValues[0] and newValues[1].
		switch (tweenType) {

		// All colour cases dereference spriteColor, so a target tweened on colour must have a
		// non-null spriteColor.
		case OPACITY:
			target.spriteColor.a = newValues[0];
			if (target.skeleton != null) {
				// When colorSlots is set, only those named slots are tinted and the skeleton's own
				// colour stays unchanged. Otherwise the whole skeleton is tinted.
				if (target.colorSlots != null) {
					for (String s : target.colorSlots) {
						target.skeleton.findSlot(s).getColor().a = newValues[0];
					}
				} else {
					target.skeleton.getColor().a = newValues[0];
				}
			}
			break;

		case COLOR_R:

			target.spriteColor.r = newValues[0];
			if (target.skeleton != null) {
				if (target.colorSlots != null) {
					for (String s : target.colorSlots) {
						target.skeleton.findSlot(s).getColor().r = newValues[0];
					}
				} else {
					target.skeleton.getColor().r = newValues[0];
				}
			}
			break;

		case COLOR_G:

			target.spriteColor.g = newValues[0];
			if (target.skeleton != null) {
				if (target.colorSlots != null) {
					for (String s : target.colorSlots) {
						target.skeleton.findSlot(s).getColor().g = newValues[0];
					}
				} else {
					target.skeleton.getColor().g = newValues[0];
				}
			}
			break;

		case COLOR_B:

			target.spriteColor.b = newValues[0];
			if (target.skeleton != null) {
				if (target.colorSlots != null) {
					for (String s : target.colorSlots) {
						target.skeleton.findSlot(s).getColor().b = newValues[0];
					}
				} else {
					target.skeleton.getColor().b = newValues[0];
				}
			}
			break;
		case COLOR:
			
			target.spriteColor.r = newValues[0];
			target.spriteColor.g = newValues[1];
			target.spriteColor.b = newValues[2];
			target.spriteColor.a = newValues[3];
			if (target.skeleton != null) {
				if (target.colorSlots != null) {
					for (String s : target.colorSlots) {
						// spriteColor already holds all four new components, so copying it gives
						// each slot the same full RGBA.
						target.skeleton.findSlot(s).getColor().set(target.spriteColor);
					}
				} else {
					target.skeleton.getColor().set(target.spriteColor);
				}
			}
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
			target.rotation = newValues[0];
			break;

		case POSITION_X:
			target.x = newValues[0];

			break;
		case POSITION_Y:
			target.y = newValues[0];
			break;
		case POSITION:
			target.x = newValues[0];
			target.y = newValues[1];
			break;

		// Setting an unknown type writes nothing.
		default:
			assert false;
			break;
		}
	}

}
