package com.dortaren.glove.animation;

import aurelienribon.tweenengine.TweenAccessor;

import com.badlogic.gdx.math.Vector2;
import com.dortaren.glove.PausableSystem;
import com.dortaren.glove.component.Physics;

/**
 * Used for tweaking Box2D objects with a Physics component.
 *
 */
public final class PhysicsAccessor implements TweenAccessor<Physics>, PausableSystem {

	public static final int ANGLE = 1;
	public static final int POSITION = 2;
	


	public PhysicsAccessor() {
	}//end-constructor

	// Whether the systems are paused or not
	private boolean isPaused = false;

	//===================================================================

	@Override
	public int getValues(Physics target, int tweenType, float[] returnValues) {
		// Stays -1 when the body is missing or the type is unknown.
		int valueCount = -1;

		if (target.body != null) {
			switch (tweenType) {
			case ANGLE:
				returnValues[0] = target.body.getAngle();
				valueCount = 1;
				break;
			case POSITION:
				// Naively just get x and y for now
				returnValues[0] = target.body.getPosition().x;
				returnValues[1] = target.body.getPosition().y;
				valueCount = 2;
				break;

			default: assert false; break;
			}}

		return valueCount;
	}

	@Override
	public void setValues(Physics target, int tweenType, float[] newValues) {
		// Paused or bodiless targets are left unchanged, and tweens on them simply have no effect.
		if ( isPaused ) return;
		if ( target.body == null ) return;
		// TODO Check for possible crash when bodies get removed?
		
		switch (tweenType) {
		case ANGLE:
			// ANGLE keeps the current position, and POSITION keeps the current angle.
			target.body.setTransform(target.body.getPosition(), newValues[0]);
			break;
		case POSITION:
			target.body.setTransform( new Vector2(newValues[0], newValues[1]), target.body.getAngle() );
			break;
		
		default: assert false; break;
		}
	}

	
	//===================================================================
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
