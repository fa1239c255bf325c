/*
 * Drives a timed camouflage on entities that have Camouflage and Sprite, checked every 100 ms.
 * Each Camouflage moves from Start to Active to Recovering to Inactive. Start installs a fading
 * SpriteColorEffect under the "Camouflage" key and marks any Combatant invisible. Active counts
 * the duration down and then clears invisibility, and Recovering waits for that effect to complete
 * before removing it. Elapsed time is GameTime level time minus the component's lastUpdateTime,
 * which is also refreshed while paused so paused time is not counted.
 */
package com.dortaren.glove.entitysystem;

import com.artemis.Aspect;
import com.artemis.ComponentMapper;
import com.artemis.Entity;
import com.artemis.annotations.Mapper;
import com.artemis.systems.IntervalEntityProcessingSystem;
import com.dortaren.glove.GameTime;
import com.dortaren.glove.PausableSystem;
import com.dortaren.glove.SpriteColorEffect;
import com.dortaren.glove.component.Camouflage;
import com.dortaren.glove.component.Camouflage.State;
import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.component.Sprite;
import com.dortaren.glove.component.SpriteEffect;

public class CamouflageSystem extends IntervalEntityProcessingSystem implements PausableSystem {
	
	@Mapper ComponentMapper<Camouflage> cammap;
	@Mapper ComponentMapper<Combatant> combatantmap;
	@Mapper ComponentMapper<SpriteEffect> effectmap;
	@Mapper ComponentMapper<Sprite> spritemap;
	
	private boolean paused = false;
	/**
	 * Length of each fade, in the same units as level time; the effect spends this long fading out
	 * and this long fading back in.
	 */
	private static final long TRANSITION_TIME = 500;

	public CamouflageSystem() {
		super(Aspect.getAspectForAll(Camouflage.class, Sprite.class), 100 / 1000f);	// process every 100 ms
	}
	
	@Override
	public void pause() {
		paused = true;
	}

	@Override
	public void unpause() {
		paused = false;
	}

	@Override
	public boolean isPaused() {
		return paused;
	}

	@Override
	protected void process(Entity e) {
		
		Camouflage cam = cammap.get(e);
		if (cam.currentState == State.Inactive)
			return;

		long currentTime = GameTime.getLevelTime();
		if ( paused ) {
			// Moving the timestamp forward while paused means the first unpaused tick sees only
			// the time since the last paused tick.
			cam.lastUpdateTime = currentTime;
			return;
		}
        
		long deltaTime = currentTime - cam.lastUpdateTime;
        // A zero or negative gap leaves lastUpdateTime untouched, so nothing changes until level
        // time moves forward.
        if (deltaTime <= 0)
			return;
        cam.lastUpdateTime = currentTime;

        Combatant combatant = combatantmap.getSafe(e);

        // The camouflage serves as the transparency in Active and the opaque return in Recovering. 
        // We use the SpriteEffect alpha blending (aka "Camouflage" effect) to fade out, hold and fade back in. 
        switch( cam.currentState ) {
	        case Start:
	        	
				SpriteEffect effectComponent = effectmap.getSafe(e);
				// Without a SpriteEffect the state stays Start and this is retried on every tick.
				if ( effectComponent != null ) {
		        	// Fade away
					SpriteColorEffect effect = new SpriteColorEffect();
					// The hold excludes both fades, so a duration of 3000 gives 500 fading out,
					// 2000 held and 500 fading back.
					effect.activeTime = cam.duration - TRANSITION_TIME * 2;
					effect.transitionInTime = TRANSITION_TIME;
					effect.transitionOutTime = TRANSITION_TIME;
					effect.color.set(0, 0, 0, cam.alphaTarget);
					// Only the alpha component gets a nonzero weight, and its color value is
					// alphaTarget.
					effect.colorWeight.set(0, 0, 0, 1);
					effect.elapsed = 0;
					effectComponent.activeEffects.put( "Camouflage", effect );
					
					cam.transitionTimeElapsed = 0;
		        	cam.currentState = State.Active;
		        	
		        	if ( combatant != null )
		        		combatant.isInvisible = true;
				}
				break;

			case Active:
				
				cam.duration -= deltaTime;
				if ( cam.duration <= 0 ) {
					
					cam.currentState = State.Recovering;
					cam.transitionTimeElapsed = 0;
					
					if ( combatant != null )
						combatant.isInvisible = false;
				}
				
				break;
				
			case Recovering:

				cam.recoverTimeRemaining -= deltaTime;
				if ( cam.recoverTimeRemaining <= 0 ) {
					effectComponent = effectmap.getSafe(e);
					if ( effectComponent != null ) {
						SpriteColorEffect effect = effectComponent.activeEffects.get("Camouflage");
						if ( effect != null && effect.currentState == SpriteColorEffect.State.Completed ) {
							effectComponent.activeEffects.remove("Camouflage");
							cam.currentState = State.Inactive;
						} else {
							// Clamped so the check repeats each tick until the effect reports
							// Completed, instead of the counter sinking further below zero.
							cam.recoverTimeRemaining = 0;
						}
					}
				}
				break;
				
        }
	}

}
