/*
 * Lets a monster hit the hero in close combat. start checks whether an attack is possible right
 * now and marks the monster angry. behave repeats those checks, then turns the monster toward the
 * hero, plays the melee animation, resets the cooldown and applies damage. Both methods compare
 * the monster's Combatant nextAttack against GameTime level time, and only behave advances it, so
 * start never uses up the cooldown. setupCombatant copies this behavior's config into the
 * Combatant, and start and behave read the values back from there.
 */
package com.dortaren.glove.ai;

import com.artemis.Component;
import com.artemis.ComponentType;
import com.artemis.Entity;
import com.artemis.World;
import com.badlogic.gdx.math.Vector2;
import com.dortaren.glove.GameTime;
import com.dortaren.glove.TriggerSystem;
import com.dortaren.glove.animation.EntityAnimState;
import com.dortaren.glove.combat.CombatFunctions;
import com.dortaren.glove.combat.DamageType;
import com.dortaren.glove.component.Animated;
import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.component.Mobile;
import com.dortaren.glove.component.Monster;
import com.dortaren.glove.component.Physics;
import com.dortaren.glove.entitysystem.PhysicsSystem;

// melee attack the hero if they're in range
public class MeleeAttackBehavior extends AbstractBehavior {
    /**
     * Copied into Combatant.meleeDamage by setupCombatant. start and behave test the Combatant
     * copy, so a value below 0.01 (zero or negative) keeps both from attacking.
     */
    public int meleeDamage = 0;
    /**
     * Cooldown added to the current level time after each hit. For example, a hit at level time
     * 5000 with 1000 allows the next hit only once level time is above 6000.
     */
    public long meleeSpeed = 1000;
    /**
     * Extra reach beyond the two collision widths, added before the total is squared.
     */
    public float meleeRange = 0.15f;

    /**
     * Component type handles are looked up once per behavior instance and reused on every
     * getComponent call.
     */
    private final ComponentType combatantType = ComponentType.getTypeFor( Combatant.class );
    private final ComponentType monsterType = ComponentType.getTypeFor( Monster.class );
    private final ComponentType physicsType = ComponentType.getTypeFor( Physics.class );
    private final ComponentType mobileType = ComponentType.getTypeFor( Mobile.class );
    private final ComponentType animatedType = ComponentType.getTypeFor( Animated.class );


    @Override
    public void init( World world, PhysicsSystem physicsSystem ) {
    }

    @Override
    public Component createComponent() {
        return null;
    }

    @Override
    public void setupCombatant( Combatant c ) {
        // Must run before start or behave, because they read meleeDamage and meleeSpeed from the
        // Combatant rather than from this behavior's fields.
        c.meleeDamage = meleeDamage;
        c.meleeSpeed = meleeSpeed;
    }

    @Override
    public boolean start( Entity monsterEntity, Entity heroEntity ) {
        boolean ret = false;


        // bail if we aren't allowed to test
        if( heroEntity == null ) {
            ret = false;
        }
        else if( ((Combatant)monsterEntity.getComponent( combatantType ) ).isInvisible ) {
            ret = false;
        }
        else {
            ret = false;
            // bail if not a melee creature object
            if( ((Combatant)monsterEntity.getComponent( combatantType ) ).meleeDamage < 0.01f ) {
                ret = false;
            }
            else {
                // bail if they haven't cooled off yet
                if( ((Combatant)monsterEntity.getComponent( combatantType ) ).nextAttack >= GameTime.getLevelTime() ) {
                    ret = false;
                }
                else {
                    Physics physics1 = (Physics) monsterEntity.getComponent( physicsType );
                    Physics physics2 = (Physics) heroEntity.getComponent( physicsType );

                    // Copied so that subtracting the monster position does not change the vector
                    // returned by the hero's body.
                    Vector2 vecToHero = physics2.body.getPosition().cpy();
                    Vector2 vecMob = physics1.body.getPosition();
                    vecToHero.sub( vecMob );

                    // bail if they aren't in melee range of the player
                    float distSq = vecToHero.len2();
                    // This first holds a plain reach distance, which the next line squares so it
                    // can be compared with len2 without a square root. For example, widths 0.5 and
                    // 0.5 with meleeRange 0.15 give 1.15, squared 1.3225, so a hero 1.1 away
                    // (1.21) is in range.
                    float meleeRangeSq = physics1.collisionBoxW + physics2.collisionBoxW + meleeRange;
                    meleeRangeSq = (meleeRangeSq * meleeRangeSq);
                    if( distSq > meleeRangeSq ) {
                        ret = false;
                    }
                    else {

                        // they were nearby. Melee time!
                        Monster mobCom = (Monster) monsterEntity.getComponent( monsterType );
                        // Sets the same angry flag that makes RandomWanderBehavior refuse to start
                        // or continue.
                        mobCom.isAngry = true;
                        ret = true;
                    }

                }
            }
        }

        return ret;
    }

    @Override
    public boolean behave( Entity monsterEntity, Entity heroEntity ) {
        boolean ret = false;

        // bail if we aren't allowed to test
        if( heroEntity == null ) {
            ret = false;
        }
        else {
            // bail if not a melee creature object
            if( ((Combatant)monsterEntity.getComponent( combatantType ) ).meleeDamage  < 0.01f ) {
                ret = false;
            }
            else {

                // bail if they haven't cooled off yet... keep waiting to start this behavior
                if( ((Combatant)monsterEntity.getComponent( combatantType ) ).nextAttack >= GameTime.getLevelTime() ) {
                    Monster mobCom = (Monster) monsterEntity.getComponent( monsterType );
                    // Reports no busy time for this tick while the monster waits on the cooldown.
                    mobCom.lastActionDuration = 0;// not attacking yet
                    ret = false;
                }
                else {
                    Physics physics1 = (Physics) monsterEntity.getComponent( physicsType );
                    Physics physics2 = (Physics) heroEntity.getComponent( physicsType );

                    Vector2 vecToHero = physics2.body.getPosition().cpy();
                    Vector2 vecMob = physics1.body.getPosition();
                    vecToHero.sub( vecMob );

                    // bail if they aren't in melee range of the player
                    float distSq = vecToHero.len2();
                    float meleeRangeSq = physics1.collisionBoxW + physics2.collisionBoxW + meleeRange;
                    meleeRangeSq = (meleeRangeSq * meleeRangeSq);

                    if( distSq > meleeRangeSq ) {
                        ret = false;
                    }
                    else {

                        // they were nearby. Melee time!

                        vecToHero.nor();

                        // Ensure that the angle is between 0 and 2 pi
                        double angle = Math.atan2( vecToHero.y, vecToHero.x );
                        // atan2 returns values from -pi to pi, so adding 2 pi maps negatives into
                        // 0 to 2 pi. For example, a hero straight below gives -pi/2, which becomes
                        // 3pi/2.
                        while( angle < 0 ) {
                            angle = angle + 2 * Math.PI;
                        }

                        Animated animState = (Animated) monsterEntity.getComponent( animatedType );

                        // Rotates the monster's body to face the hero and leaves its position
                        // unchanged.
                        physics1.body.setTransform( physics1.body.getPosition(), (float) angle );

                        // A monster with nonzero speed also steps toward the hero. The normalized
                        // direction is scaled so that the velocity magnitude equals its speed, and
                        // the state switches to walking.
                        if( physics1.speed > 0.01f ) {
                            Mobile mobile = (Mobile) monsterEntity.getComponent( mobileType );

                            animState.state = EntityAnimState.WALKING;

                            vecToHero.scl( physics1.speed );
                            mobile.currentMovement.set( vecToHero );
                            physics1.body.setLinearVelocity( vecToHero );

                        }
                        // Melee is set as a one-shot animation, separate from the walking or
                        // current state.
                        animState.oneShot = EntityAnimState.MELEE;

                        // reset the stupid lazy creature
                        long nextAttackTime = GameTime.getLevelTime() + ((Combatant)monsterEntity.getComponent( combatantType ) ).meleeSpeed;
                        ((Combatant)monsterEntity.getComponent( combatantType ) ).nextAttack = nextAttackTime;

                        // and BAM for damage
                        Combatant hero = (Combatant) heroEntity.getComponent( combatantType );
                        // Damage multiplier from remaining health in thirds, clamped to at least
                        // 1. With maxHealth 100 this gives 3 at full health, 2 at 70 (210/100),
                        // and 1 at 50 or less.
                        int meleeScale = Math.max( 1, ( ( (Combatant) monsterEntity.getComponent( combatantType ) ).health * 3 ) / ((Combatant) monsterEntity.getComponent( combatantType )).maxHealth );// int math, 1/3,2/3,3/3

                        // Base melee damage is read from the monster's Combatant, and the health
                        // scale is passed separately to damageTarget.
                        int melee = CombatFunctions.getBaseDamage( ((Combatant)monsterEntity.getComponent( combatantType ) ), DamageType.Melee );
                        // The hit is attributed to the monster's subFaction, and the hero's
                        // Combatant is the target.
                        CombatFunctions.instance().damageTarget( ((Combatant)monsterEntity.getComponent( combatantType ) ), hero, ((Combatant)monsterEntity.getComponent( combatantType ) ).subFaction, heroEntity, DamageType.Melee, melee, meleeScale, null );

                        // Fires this named trigger after each landed melee hit.
                        TriggerSystem.activeSystem().trigger( "PlayerGotHitMelee" );

                        ret = true;
                    }

                }
            }
        }


        return ret;
    }

    @Override
    public void stop( Entity monsterEntity, Entity heroEntity ) {

    }

}
