/*
 * Deletes each entity that has both OneShotEffect and Animated once its Animated state has neither
 * a queued nor an active one-shot, so the entity lives only while a one-shot is pending or
 * playing.
 */
package com.dortaren.glove.entitysystem;

import com.artemis.Aspect;
import com.artemis.ComponentMapper;
import com.artemis.Entity;
import com.artemis.annotations.Mapper;
import com.artemis.systems.EntityProcessingSystem;
import com.dortaren.glove.animation.EntityAnimState;
import com.dortaren.glove.component.Animated;
import com.dortaren.glove.component.OneShotEffect;

public class OneShotEffectSystem extends EntityProcessingSystem {
	@Mapper ComponentMapper<Animated> asm;
	@Mapper ComponentMapper<OneShotEffect> ose;
		
	public OneShotEffectSystem() {
		super(Aspect.getAspectForAll(OneShotEffect.class, Animated.class));
	}

	@Override
	public void process(Entity e) {
		Animated a = asm.get(e);

		if(a.oneShot == EntityAnimState.NONE && a.activeOneShot == EntityAnimState.NONE) {
			e.deleteFromWorld();
		}
	}

}
