/*
 * Keeps a monster moving along the vector already stored in its Mobile component, with no range
 * limit toward the hero. start refuses unless that vector is long enough, and only then defers to
 * the inherited start. Continuing relies on the inherited behave, and both range hooks here return
 * true.
 */
package com.dortaren.glove.ai;

import com.artemis.Component;
import com.artemis.Entity;
import com.artemis.World;
import com.badlogic.gdx.math.Vector2;
import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.component.Mobile;
import com.dortaren.glove.component.Monster;
import com.dortaren.glove.entitysystem.PhysicsSystem;

/**
 * Creature pushes in a given forward direction.
 */
public class PushForwardBehavior extends AbstractMovementBehavior {

    @Override
    public void init( World world, PhysicsSystem ps ) {
        super.init( world, ps );
    }

    @Override
    public Component createComponent() {
        return null;
    }

    @Override
    public void setupCombatant( Combatant c ) {
    }

    @Override
    Vector2 desiredMoveDir( Entity monster, Entity hero, Vector2 vecToHero ) {
        Mobile mobMobile = (Mobile) monster.getComponent( mobileType );
        // Returns the component's own vector object, not a copy.
        return mobMobile.currentMovement;
    }

    @Override
    boolean inRangeToStart( Vector2 vecToHero, Monster mobMonster ) {
        return true;// always in range
    }

    @Override
    boolean inRangeToContinue( Vector2 vecToHero, Monster mobMonster ) {
        return true;// always in range
    }

    @Override
    public boolean start( Entity monster, Entity hero ) {
        boolean ret = false;

        Mobile mobMobile = (Mobile) monster.getComponent( mobileType );
        float lenSq = mobMobile.currentMovement.len2();
        // Requires a squared length above 0.01, which means a length above 0.1. For example,
        // movement (0.05, 0.05) has squared length 0.005 and does not start.
        if( lenSq > .01f ) {
            ret = true;
        }
        else {
            ret = false;
        }
        if( ret && super.start( monster, hero ) ) {
            ret = true;
        }
        else {
            ret = false;
        }


        return ret;
    }
}
