/*
 * Gives an entity a single point light that pulses forever. addToEntity wraps a new PointLight in
 * a Lights component, attaches that component, then builds a timeline of three parallel linear
 * tweens that run over duration: color, opacity and distance. The fields must be set before the
 * call, because the light and the tweens read startColor, targetColor, startDistance, endDistance
 * and duration.
 */
package com.dortaren.glove.animation;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.equations.Linear;

import box2dLight.PointLight;
import box2dLight.RayHandler;

import com.artemis.Entity;
import com.badlogic.gdx.graphics.Color;
import com.dortaren.glove.component.Lights;

import java.util.ArrayList;

public class PulsingLight {
	public Color startColor;
	public Color targetColor;
	public float startDistance;
	public float endDistance;
	public float duration;
	
	public void addToEntity( Entity entity, RayHandler lighting ) {
		float tweenDelay = 0;
		
		//-- Set the light component members with the data we have.
		Lights lights = new Lights();
		lights.lights = new ArrayList<>();
		Lights.LightSpec lightSpec = lights.new LightSpec();
		int rayNum = 16;
		// The light uses 16 rays and sits at world position 0,0; startColor and startDistance set
		// its initial state.
		lightSpec.light = new PointLight( lighting, rayNum, startColor, startDistance, 0, 0 );
		lights.lights.add(lightSpec);
		entity.addComponent( lights );

		//-- Add parallel color, opacity and distance tweens to a timeline.
		Timeline timeline = Timeline.createSequence().beginParallel();

		timeline.push( Tween.to( lightSpec.light, LightAccessor.COLOR,   duration ).target( targetColor.r, targetColor.g, targetColor.b ).ease( Linear.INOUT ) );
		timeline.push( Tween.to( lightSpec.light, LightAccessor.OPACITY, duration ).target( targetColor.a ).ease( Linear.INOUT ) );
		timeline.push( Tween.to( lightSpec.light, LightAccessor.DISTANCE, duration ).target( endDistance ).ease( Linear.INOUT ) );

		//-- Pulse back and forth forever.
		timeline.end();
		// A count of -1 repeats without end, and yoyo plays every other run backwards. The light
		// therefore moves from its start values to its target values and back, with no delay
		// between runs.
		timeline.repeatYoyo( -1, tweenDelay );
		
		// Here the timeline is only stored on the spec; this method does not start it.
		lightSpec.timeline = timeline;
	}//end-addToEntity
	
	
	
	
}//end
