/*
 * Drains hero health on a fixed interval: every decayInterval, each entity with Hero and Combatant
 * loses one health point unless the system is paused.
 */
package com.dortaren.glove.entitysystem;

import com.artemis.Aspect;
import com.artemis.ComponentMapper;
import com.artemis.Entity;
import com.artemis.annotations.Mapper;
import com.artemis.systems.IntervalEntityProcessingSystem;
import com.dortaren.glove.PausableSystem;
import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.component.Hero;

public class HeroHealthDecaySystem extends IntervalEntityProcessingSystem implements PausableSystem    {

    @Mapper ComponentMapper<Combatant> cm;
    @Mapper ComponentMapper<Hero> hm;
    boolean isPaused = false;

    /**
     * decayInterval is passed to the interval base class as the time between decay ticks.
     */
    public HeroHealthDecaySystem(float decayInterval)   {
        super(Aspect.getAspectForAll(Hero.class, Combatant.class), decayInterval);
    }

    @Override
    protected void process(Entity e) {
        if (isPaused)    {
            return;
        }

        Hero hero = hm.getSafe(e);
        if (hero != null)   {
            Combatant combatant = cm.get(e);
            // No lower bound is applied here, so health can go below zero.
            combatant.health--;
        }
    }
    @Override
    public void pause() {
        isPaused = true;
    }

    @Override
    public void unpause() {
        isPaused = false;
    }

    @Override
    public boolean isPaused()   {
        return isPaused;
    }
}
