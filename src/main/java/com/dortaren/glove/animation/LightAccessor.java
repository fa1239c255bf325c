/*
 * Adapts Box2DLights lights to the tween engine, so that color, opacity, reach, cone width and the
 * angle of the attached body can be animated. getValues reads the chosen group into the array and
 * returns the slot count; setValues writes the interpolated values back through the light's
 * setters. While a pause flag is set through the PausableSystem methods, setValues drops every
 * write.
 */
package com.dortaren.glove.animation;

import aurelienribon.tweenengine.TweenAccessor;

import box2dLight.ConeLight;
import box2dLight.Light;

import com.dortaren.glove.PausableSystem;

/**
 * Used for tweaking Box2DLights PointLight and ConeLight.
 * Radius of range.
 * Color of glow.
 * Direction of cone.
 * Degrees for cone to cover.
 * Brightness (affects color a).
 * 
 * For ConeLight things should probably rotate smoothly so we'll config the light's body 
 * to rotate. Maybe don't let physics affect it?
 */
public final class LightAccessor implements TweenAccessor<Light>, PausableSystem {
	/**
	 * The ids are not declared in numeric order: COLOR is 1 and OPACITY is 4, so tweens should
	 * refer to them by name.
	 */
	public static final int OPACITY    = 4;
	public static final int COLOR      = 1;
	public static final int DISTANCE   = 2;
	public static final int DEGREES    = 3;
	public static final int ANGLE      = 5;
	
	public static final int COLOR_R    = 6;
	public static final int COLOR_G    = 7;
	public static final int COLOR_B    = 8;
		
		
	// Whether the systems are paused or not
	private boolean isPaused = false;
	
	
	/**
	 * Returns the number of slots filled: three for COLOR (r, g, b, without alpha) and one for
	 * every other id. It returns -1 for an unsupported id or light.
	 */
	@Override
	public int getValues(Light target, int tweenType, float[] returnValues) {
		int valueCount;

		switch (tweenType) {
		case OPACITY:
			returnValues[0] = target.getColor().a;
			valueCount = 1;
			break;
		case COLOR:
			returnValues[0] = target.getColor().r;
			returnValues[1] = target.getColor().g;
			returnValues[2] = target.getColor().b;
			valueCount = 3;
			break;
		case DISTANCE:
			returnValues[0] = target.getDistance();
			valueCount = 1;
			break;
		case DEGREES:
			// Only a ConeLight has a cone angle; any other light returns -1 here, and setValues
			// simply skips it.
			if ( target instanceof ConeLight ) {
				ConeLight cone = (ConeLight)target;
				returnValues[0] = cone.getConeDegree();
			} else {
				return -1;
			}
			
			valueCount = 1;
			break;
		case ANGLE:
			// ANGLE is read from the body the light is attached to, not from the light itself.
			returnValues[0] = target.getBody().getAngle();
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
		
		default: assert false; return -1;
		}

		return valueCount;
	}

	@Override
	public void setValues(Light target, int tweenType, float[] newValues) {
		// While paused, every write is dropped and the light keeps its current values until
		// unpause; getValues still reads normally.
		if ( isPaused ) return;

		switch (tweenType) {
		case OPACITY:
			// Each single-channel case passes the other current channels back to setColor, so only
			// the chosen channel changes. For example, OPACITY keeps r, g and b and replaces only
			// alpha.
			target.setColor(target.getColor().r, target.getColor().g, target.getColor().b, newValues[0]);
			break;
		case COLOR:
			target.setColor(newValues[0], newValues[1], newValues[2], target.getColor().a);
			break;
		case DISTANCE:
			target.setDistance(newValues[0]);
			break;
		case DEGREES:
			if ( target instanceof ConeLight ) {
				ConeLight cone = (ConeLight)target;
				cone.setConeDegree(newValues[0]);
			}
			break;
		case ANGLE:
			// Rotates the body in place by rewriting its transform with its current position.
			target.getBody().setTransform( target.getBody().getPosition(), newValues[0]);
			break;
		case COLOR_R:
			target.setColor(newValues[0], target.getColor().g, target.getColor().b, target.getColor().a);
			break;
		case COLOR_G:
			target.setColor(target.getColor().r, newValues[0], target.getColor().b, target.getColor().a);
			break;
		case COLOR_B:
			target.setColor(target.getColor().r, target.getColor().g, newValues[0], target.getColor().a);
			break;
				
		default: assert false; break;
		}
	}

	
	/**
	 * pause and unpause only toggle the flag that setValues checks.
	 */
	public void pause() {
		isPaused = true;
	}//end-pause
	
	public void unpause() {
		isPaused = false;
	}//end-unpause
	
	public boolean isPaused() {
		return isPaused;
	}//end-isPaused
	
}
