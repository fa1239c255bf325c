package com.dortaren.glove.entitysystem;

import com.artemis.Aspect;
import com.artemis.ComponentMapper;
import com.artemis.Entity;
import com.artemis.EntitySystem;
import com.artemis.annotations.Mapper;
import com.artemis.utils.ImmutableBag;
import com.dortaren.glove.Constants;
import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.component.Hero;
import com.dortaren.glove.ui.HeroStatusDisplay;

/**
 * Updates the heads up display UI with current status from the game
 */
public class HudSystem extends EntitySystem {
    @Mapper
    ComponentMapper<Combatant> cm;	// Hero health
    @Mapper ComponentMapper<Hero> hm;		// Hero ID
    HeroStatusDisplay[] heroStatusDisplays;

    public HudSystem()  {
        super(Aspect.getAspectForAll(Hero.class, Combatant.class));
    }

    public void setHeroStatusDisplays(HeroStatusDisplay[] heroStatusDisplays)   {
        this.heroStatusDisplays = heroStatusDisplays;
    }

    @Override
    protected void initialize() {
        super.initialize();
    }

    public void cleanup() {
    }

    @Override
    protected boolean checkProcessing() {
        return true;
    }

    @Override
    protected void processEntities(ImmutableBag<Entity> entities) {
        // Continuously update each display, even with hero assigned a recovery timer
        for (int i = 0; i < Constants.HERO_COUNT; i++)    {
            heroStatusDisplays[i].update();
        }
    }

    @Override
    protected void inserted(Entity e) {
        Hero hero = hm.get(e);
        Combatant combatant = cm.get(e);
        // playerIndex indexes the display array, so it must be 0 to 3.
        heroStatusDisplays[hero.playerIndex].setHero(hero, combatant);
    }

    @Override
    protected void removed(Entity e) {
        // Freeze the display for this hero, unless they've been temporarily removed from the game
        Hero hero = hm.get(e);
        Combatant combatant = cm.get(e);
        // Nothing happens when the display is not used by this combatant, so the slot is left as
        // it is.
        if (heroStatusDisplays[hero.playerIndex].isUsedBy(combatant)) {
            if (hero.exiting)   {
                heroStatusDisplays[hero.playerIndex].freeze();
            }   else    {
                heroStatusDisplays[hero.playerIndex].setRejoinTimer(10);
            }
        }
    }
}
