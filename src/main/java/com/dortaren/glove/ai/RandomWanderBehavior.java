package com.dortaren.glove.ai;

import com.artemis.Component;
import com.artemis.Entity;
import com.artemis.World;
import com.badlogic.gdx.math.Vector2;
import com.dortaren.glove.GameTime;
import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.component.Monster;
import com.dortaren.glove.entitysystem.PhysicsSystem;

import java.util.Random;

/**
 * Very simple AI that randomly wanders around in cardinal and diagonal directions while the player is outside aggro range
 */
public class RandomWanderBehavior extends AbstractMovementBehavior {

    /**
     * Shared by every instance of this behavior.
     */
    private static Random rng = new Random();

    // config
    private float aggroRangeSq;

    // config
    public float aggroRange = 10f;
    /**
     * Both chances are compared with a roll of 0..99, so any value of 100 or more always succeeds
     * and 0 never does.
     */
    public int wanderChance = 23;//wander 23% of the time
    public int changeDirectionChance = 31;//while wandering, change direction 31% of the time


    /**
     * Computes derived configuration values once the public config fields have been set.
     */
    @Override
    public void init( World world, PhysicsSystem ps ) {
        super.init( world, ps );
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
        // Re-rolls at most once per 1000 of level time; between thinks the last direction is kept.
        if( now - mobMonsterComponent.lastThinkTime >= 1000 ) { // 1 second
            mobMonsterComponent.lastThinkTime = now;

            int roll = rng.nextInt( 100 );

            // Monster can now change direction:
            if( mobMonsterComponent.lastMovementX == 0 && mobMonsterComponent.lastMovementY == 0 ) {
                // if standing still, the roll is to see if we start walking
                Combatant mobComponent = (Combatant) monster.getComponent( combatantType );
                int chance = wanderChance;
                if( mobComponent.isInvisible ) {
                    // Any chance of 100 or more always passes the roll, so an invisible idle
                    // creature always picks a new direction.
                    chance = Math.max( chance, 950 );// pretty darned likely to move around if invisible
                }
                if( roll < chance ) {
                    // pick a random direction
                    mobMonsterComponent.lastMovementX = (byte) ( rng.nextInt( 3 ) - 1 );
                    mobMonsterComponent.lastMovementY = (byte) ( rng.nextInt( 3 ) - 1 );
                }
            }
            else {
                // if moving, the roll is to see if we change direction
                if( roll < changeDirectionChance ) {
                    // pick a random direction
                    mobMonsterComponent.lastMovementX = (byte) ( rng.nextInt( 3 ) - 1 );
                    mobMonsterComponent.lastMovementY = (byte) ( rng.nextInt( 3 ) - 1 );
                }
            }
            moveDir.set( mobMonsterComponent.lastMovementX, mobMonsterComponent.lastMovementY );
        }

        return moveDir;
    }

    @Override
    boolean inRangeToStart( Vector2 vecToHero, Monster mobMonster ) {
        float distSq = vecToHero.len2();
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
        boolean ret = false;
        Monster mobMonster = (Monster) monster.getComponent( monsterType );

        // Once an attack behavior's start has marked the monster angry, it no longer wanders.
        if( mobMonster.isAngry ) {
            ret = false;
        }
        else {
            ret = super.start( monster, hero );
            // Cleared so that a declined wander leaves the creature with no stored direction.
            if( ret == false ) {
                mobMonster.lastMovementX = 0;
                mobMonster.lastMovementY = 0;
            }
        }

        return ret;
    }

    @Override
    public boolean behave( Entity monster, Entity hero ) {
        boolean ret = false;
        Monster mobMonster = (Monster) monster.getComponent( monsterType );

        if( mobMonster.isAngry ) {
            ret = false;
        }
        else {
            ret = super.behave( monster, hero );
            if( ret == false ) {
                mobMonster.lastMovementX = 0;
                mobMonster.lastMovementY = 0;
            }
        }

        return ret;
    }
}
