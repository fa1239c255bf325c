/*
 * Keeps a monster walking in the direction stored in its Monster lastMovementX and lastMovementY
 * while the hero is farther away than aggroRange, and supplies the direction and range hooks of
 * AbstractMovementBehavior. This class never picks a new direction: it only reads the stored one,
 * and it zeroes it whenever the inherited start or behave returns false. A patrol that ends
 * therefore leaves the monster standing still.
 */
package com.dortaren.glove.ai;

import com.artemis.Component;
import com.artemis.Entity;
import com.artemis.World;
import com.badlogic.gdx.math.Vector2;
import com.dortaren.glove.GameTime;
import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.component.Monster;
import com.dortaren.glove.entitysystem.PhysicsSystem;

/**
 * Creature keeps moving in its last movement direction while the hero is outside aggro range.
 */
public class PatrolBehavior extends AbstractMovementBehavior {

    // config
    private float aggroRangeSq;

    // config
    public float aggroRange = 10f;


    /**
     * Computes derived configuration values once the public config fields have been set.
     */
    @Override
    public void init( World world, PhysicsSystem ps ) {
        super.init( world, ps );
        // Must run after aggroRange is set. The default of 10 gives 100.
        aggroRangeSq = aggroRange * aggroRange;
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
        Monster mobMonsterComponent = (Monster) monster.getComponent( monsterType );
        Vector2 moveDir = new Vector2( mobMonsterComponent.lastMovementX, mobMonsterComponent.lastMovementY );

        long now = GameTime.getLevelTime();
        // Stamps lastThinkTime at most once per 1000 ms of level time. Outside that window moveDir
        // already holds the same stored values.
        if( now - mobMonsterComponent.lastThinkTime >= 1000 ) { // 1 second
            mobMonsterComponent.lastThinkTime = now;

            if( mobMonsterComponent.lastMovementX == 0 && mobMonsterComponent.lastMovementY == 0 ) {
            }
            else {
            }
            moveDir.set( mobMonsterComponent.lastMovementX, mobMonsterComponent.lastMovementY );
        }

        return moveDir;
    }

    @Override
    boolean inRangeToStart( Vector2 vecToHero, Monster mobMonster ) {
        float distSq = vecToHero.len2();
        // Returns true when the hero is outside aggro range, so patrolling only happens while the
        // hero is far off. For example, a hero 11 units away (121 > 100) allows it.
        if( distSq > aggroRangeSq ) {
            return true;
        }
        return false;
    }

    @Override
    boolean inRangeToContinue( Vector2 vecToHero, Monster mobMonster ) {
        float distSq = vecToHero.len2();
        if( distSq > aggroRangeSq ) {
            return true;
        }
        return false;
    }

    @Override
    public boolean start( Entity monster, Entity hero ) {
        Monster mobMonster = (Monster) monster.getComponent( monsterType );

        boolean ret = super.start( monster, hero );
        if( ret == false ) {
            // Clearing the stored direction means a later patrol reads a standstill, not an old
            // heading.
            mobMonster.lastMovementX = 0;
            mobMonster.lastMovementY = 0;
        }

        return ret;
    }

    @Override
    public boolean behave( Entity monster, Entity hero ) {
        Monster mobMonster = (Monster) monster.getComponent( monsterType );

        boolean ret = super.behave( monster, hero );
        if( ret == false ) {
            mobMonster.lastMovementX = 0;
            mobMonster.lastMovementY = 0;
        }

        return ret;
    }
}
