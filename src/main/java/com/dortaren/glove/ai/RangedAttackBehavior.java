/*
 * Gives a monster a ranged attack that spawns missile entities aimed at the hero. init must run
 * first: it squares the range limits, stores the World used to create missiles and preloads the
 * sounds. start only decides whether to engage. It requires a visible monster, an expired
 * cooldown, the hero inside the distance band and, unless freeAngle is set, the hero roughly on a
 * horizontal, vertical or diagonal line; it then marks the monster angry. behave repeats the range
 * test, picks a firing direction, resets the cooldown, and builds a missile from Physics,
 * Projectile, Combatant and Sprite components before adding it to the world and playing the fire
 * sound.
 */
package com.dortaren.glove.ai;

import com.artemis.Component;
import com.artemis.ComponentType;
import com.artemis.Entity;
import com.artemis.World;
import com.badlogic.gdx.math.Vector2;
import com.dortaren.glove.Constants;
import com.dortaren.glove.GameTime;
import com.dortaren.glove.SoundSystem;
import com.dortaren.glove.combat.CombatFunctions;
import com.dortaren.glove.combat.DamageType;
import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.component.Monster;
import com.dortaren.glove.component.Physics;
import com.dortaren.glove.component.Projectile;
import com.dortaren.glove.component.Sprite;
import com.dortaren.glove.entitysystem.PhysicsSystem;

/**
 * Shoot the hero if they're in range
 */
public class RangedAttackBehavior extends AbstractBehavior {
    /**
     * Sprite name given to each spawned missile, which is drawn from the monsters category.
     */
    public String missileName = "missile";
    /**
     * Played on every shot and preloaded in init.
     */
    public String missileFireSound = "generic/missile";
    /**
     * Preloaded, and set on a lobbed missile, only when shotExplosionRadius exceeds 0.1.
     */
    public String missileExplodeSound = "generic/explode";

    // configuration
    public long fireRate = 250;
    /**
     * Distance band in world units, squared in init. A hero exactly on either limit still counts
     * as in range in both start and behave.
     */
    public float minAttackRange = 0f;
    public float maxAttackRange = 15f;
    /**
     * Also widens the aiming tolerance in behave, which uses the larger of this value and 0.5.
     */
    public float shotExplosionRadius = 0;
    public float shotWidth = .2f;
    public float shotHeight = .2f;
    /**
     * Magnitude of the missile's start velocity along the normalized facing direction. It is also
     * copied into the monster's Combatant.
     */
    public float shotSpeed = 5f;
    /**
     * Per-shot damage before health scaling. A value of 0 makes both start and behave return false
     * before any other test.
     */
    public int rangeDamage = 1;
    /**
     * Lobbed missiles use the lobbed collision mask, are not removed by walls, carry a squared
     * range limit, and may explode with a flare and a custom sound.
     */
    public boolean lobber = false;
    public boolean multiTarget = false;
    public boolean freeAngle = false;
    public boolean anyFacing = false;// if freeAngle == true. Lets you fire directly at the hero regardless of which way you're facing.
    /**
     * Switches both the monster's Combatant damage field and the missile's damage type from ranged
     * to magic.
     */
    public boolean firesPlasma = false;
    /**
     * Copied unchanged onto each missile's Projectile, as is maxDamagePerTarget.
     */
    public int stunCount = 0;
    public int maxDamagePerTarget = 1000;
    /**
     * Captured in init and used by behave to create missile entities, so behave depends on init
     * having run.
     */
    private World entityWorld;
    private float maxAttackRangeSq;
    private float minAttackRangeSq;

    private final ComponentType combatantType = ComponentType.getTypeFor( Combatant.class );
    private final ComponentType physicsType = ComponentType.getTypeFor( Physics.class );
    private final ComponentType monsterType = ComponentType.getTypeFor( Monster.class );

    @Override
    public void init( World world, PhysicsSystem physicsSystem ) {
        entityWorld = world;
        minAttackRangeSq = minAttackRange * minAttackRange;
        maxAttackRangeSq = maxAttackRange * maxAttackRange;
        if( shotExplosionRadius > 0.1 ) {
            SoundSystem.getInstance().preloadSound( "monsters", missileExplodeSound );
        }
        SoundSystem.getInstance().preloadSound( "monsters", missileFireSound );
    }

    @Override
    public Component createComponent() {
        return null;
    }

    @Override
    public void setupCombatant( Combatant c ) {
        c.fireRate = fireRate;
        c.shotSpeed = shotSpeed;
        // With firesPlasma the configured damage goes to magicDamage and rangeDamage is zeroed;
        // without it, the reverse.
        c.rangeDamage = firesPlasma ? 0 : rangeDamage;
        c.magicDamage = firesPlasma ? rangeDamage : 0;
    }

    @Override
    public boolean start( Entity monster, Entity hero ) {
        boolean ret = false;
        // bail if we aren't allowed to test
        if( hero == null ) {
            ret = false;
        }
        else if( rangeDamage < 0.01f ) {
            ret = false;
        }
        else if( ( (Combatant) monster.getComponent( combatantType ) ).isInvisible ) {
            ret = false;
        }
        else {
            // bail if they haven't cooled off yet
            if( ( (Combatant) monster.getComponent( combatantType ) ).nextAttack >= GameTime.getLevelTime() ) {
                ret = false;
            }
            else {
                Physics physics1 = (Physics) monster.getComponent( physicsType );
                Physics physics2 = (Physics) hero.getComponent( physicsType );

                Vector2 vecToHero = physics2.body.getPosition().cpy();
                Vector2 vecMob = physics1.body.getPosition();
                vecToHero.sub( vecMob );

                // bail if they aren't in fire range of the player
                float distSq = vecToHero.len2();

                // Compared squared to avoid a square root. With the default limits 0 and 15, a
                // hero exactly 15 away (225) is still in range.
                boolean inRange = distSq <= maxAttackRangeSq && distSq >= minAttackRangeSq;

                if( inRange ) {
                    // if they want hero to be in a cardinal direction to shoot
                    if( !( freeAngle || Math.abs( vecToHero.y ) < 0.5 || Math.abs( vecToHero.x ) < 0.5 || ( Math.abs( Math.abs( vecToHero.x ) - Math.abs( vecToHero.y ) ) < 0.5 ) ) ) {
                        inRange = false;
                    }
                }

                if( inRange == false ) {
                    ret = false;
                }
                else {
                    // they were nearby. Ranged attack time!
                    Monster mobCom = (Monster) monster.getComponent( monsterType );
                    // Sets the same angry flag the melee behavior sets, which stops
                    // RandomWanderBehavior.
                    mobCom.isAngry = true;
                    ret = true;

                }
            }
        }

        return ret;
    }

    @Override
    public boolean behave( Entity monster, Entity hero ) {
        boolean ret = false;

        // bail if we aren't allowed to test
        if( hero == null ) {
            ret = false;
        }
        else {
            // bail if not a ranged creature object
            if( rangeDamage < 0.01f ) {
                ret = false;
            }
            else {

                Combatant mob = (Combatant) monster.getComponent( combatantType );
                Monster mobMonster = (Monster) monster.getComponent( monsterType );

                // bail if they haven't cooled off yet... keep waiting to start this behavior
                if( mob.nextAttack >= GameTime.getLevelTime() ) {
                    // Each path that does not fire resets the busy time to 0. Only an actual shot
                    // sets it above zero.
                    mobMonster.lastActionDuration = 0;// not attacking yet
                    ret = false;
                }
                else {
                    Physics colMobSrc = (Physics) monster.getComponent( physicsType );
                    Physics colHeroSrc = (Physics) hero.getComponent( physicsType );

                    Vector2 vecHeroSrc = colHeroSrc.body.getPosition();
                    Vector2 vecMobSrc = colMobSrc.body.getPosition();
                    // Only the copy is subtracted from, so the body position vectors stay
                    // untouched.
                    Vector2 vecToHero = vecHeroSrc.cpy().sub( vecMobSrc );

                    // bail if they aren't in fire range of the player
                    float distSq = vecToHero.len2();
                    // Repeats start's distance band because the hero may have moved since then.
                    // The limits themselves are still accepted.
                    if( distSq > maxAttackRangeSq ) {
                        mobMonster.lastActionDuration = 0;
                        ret = false;
                    }
                    else if( distSq < minAttackRangeSq ) {
                        mobMonster.lastActionDuration = 0;
                        ret = false;
                    }
                    else {

                        // they were nearby. Ranged attack time!
                        float proximity = Math.max( .5f, shotExplosionRadius );
                        Vector2 facingDir = new Vector2( 0, 0 );// probably will not leave this at zero
                        float targetDistSq = 0f;

                        // figure out which way to shoot
                        if( freeAngle ) {
                            // check facing
                            if( anyFacing ) {
                                // setup facing as toward the hero
                                facingDir.set( vecToHero );
                                // With anyFacing the facing points exactly at the hero, so the
                                // line-of-fire test below passes every time.
                                facingDir.nor();
                            }
                            else {
                                // setup facing that matches the creature
                                float bodyAngle = colMobSrc.body.getAngle();
                                // Facing is a unit vector built from the body's rotation in
                                // radians.
                                facingDir.set( (float) Math.cos( bodyAngle ), (float) Math.sin( bodyAngle ) );
                            }

                            // once facing is decided, make sure the hero is within the line of fire
                            // create that line now
                            Vector2 posLineEnd = facingDir.cpy().scl( vecToHero.len() );// find target on line
                            posLineEnd.add( vecMobSrc );// find target on map relative to mob
                            float lineDistSq = vecHeroSrc.dst2( posLineEnd );// how far is hero relative to that?
                            if( lineDistSq < proximity * proximity ) {
                                // Free-angle shots store the true squared distance as the lobbed
                                // range.
                                targetDistSq = distSq;
                            }
                            else {
                                mobMonster.lastActionDuration = 0;
                                return false;// no shot
                            }
                        }
                        else {
                            // Make sure hero is in a cardinal or diagonal direction from the creature
                            if( Math.abs( vecToHero.y ) < proximity ) {

                                // ...right or left?
                                if( vecToHero.x > 0 ) {
                                    // ...right.
                                    facingDir.set( 1, 0 );
                                }
                                else {
                                    // ...left.
                                    facingDir.set( -1, 0 );
                                }

                                // Only the horizontal component counts as range for a row shot.
                                // For example, offset (4, 0.3) gives 16.
                                targetDistSq = vecToHero.x * vecToHero.x;// distance based on x
                            }
                            else if( Math.abs( vecToHero.x ) < proximity ) {

                                // ...above or below?
                                if( vecToHero.y > 0 ) {
                                    // ...above.
                                    facingDir.set( 0, 1 );
                                }
                                else {
                                    // ...below.
                                    facingDir.set( 0, -1 );
                                }

                                // Only the vertical component counts as range for a column shot.
                                targetDistSq = vecToHero.y * vecToHero.y;// distance based on y
                            }
                            else if( Math.abs( Math.abs( vecToHero.x ) - Math.abs( vecToHero.y ) ) < proximity ) {

                                // ...diagonal.
                                if( vecToHero.x > 0 ) {
                                    // ...right.
                                    if( vecToHero.y > 0 ) {
                                        // ...above.
                                        facingDir.set( 1, 1 );
                                    }
                                    else {
                                        // ...below.
                                        facingDir.set( 1, -1 );
                                    }
                                }
                                else {
                                    // ...left.
                                    if( vecToHero.y > 0 ) {
                                        // ...above.
                                        facingDir.set( -1, 1 );
                                    }
                                    else {
                                        // ...below.
                                        facingDir.set( -1, -1 );
                                    }
                                }

                                // A diagonal shot takes its range from the shorter axis. For
                                // example, offset (3, 3.2) faces (1,1) and gives 3, squared to 9
                                // on the next line.
                                targetDistSq = Math.min( Math.abs( vecToHero.x ), Math.abs( vecToHero.y ) );// squared below
                                targetDistSq *= targetDistSq;
                            }
                            else {
                                // The hero is off every allowed line, so there is no shot this
                                // tick.
                                mobMonster.lastActionDuration = 0;
                                return false;// no shot
                            }
                        }

                        // reset the stupid lazy creature
                        mob.nextAttack = GameTime.getLevelTime() + ( (Combatant) monster.getComponent( combatantType ) ).fireRate;// reset attack delay
                        mobMonster.lastActionDuration = 500l;// busy for half a second after shooting

                        // Diagonal directions such as (1,1) become unit length here, so velocity
                        // and spawn offset match the axis cases.
                        facingDir.nor();

                        Vector2 centerMissilePos = new Vector2( ( (Physics) monster.getComponent( physicsType ) ).body.getPosition().x, ( (Physics) monster.getComponent( physicsType ) ).body.getPosition().y );

                        // Moves the spawn point from the monster's center along the facing,
                        // scaling x by the collision width and y by the height. Facing right with
                        // collisionBoxW 0.5 starts the missile 0.5 right of center.
                        centerMissilePos.add( facingDir.x * colMobSrc.collisionBoxW, facingDir.y * colMobSrc.collisionBoxH );

                        Entity missile = entityWorld.createEntity();

                        Physics missilePhysics = new Physics();
                        missilePhysics.startX = centerMissilePos.x;
                        missilePhysics.startY = centerMissilePos.y;
                        missilePhysics.collisionBoxW = shotWidth;
                        missilePhysics.collisionBoxH = shotHeight;
                        missilePhysics.mobile = true;
                        missilePhysics.isBullet = true;
                        missilePhysics.sensor = true;
                        missilePhysics.speed = 1;
                        // Velocity components are the unit facing times shotSpeed, so each
                        // direction flies at the same speed.
                        missilePhysics.startVelX = facingDir.x * shotSpeed;
                        missilePhysics.startVelY = facingDir.y * shotSpeed;
                        // Vector2.angle returns degrees; this factor converts them to radians.
                        missilePhysics.startAngle = (float) ( facingDir.angle() * .017453292519943295 );

                        missilePhysics.category = Constants.CATEGORY_MONSTER_MISSILE;
                        missilePhysics.filter = Constants.MASK_MONSTER_MISSILE;
                        if( lobber ) {
                            // lobbed missile flies over impassable terrain
                            missilePhysics.filter = Constants.MASK_MONSTER_LOBBED_MISSILE;
                        }
                        missile.addComponent( missilePhysics );

                        // Same thirds-of-health scale as melee. For example, health 20 of 100
                        // gives 60/100 = 0, which is clamped to 1.
                        int rangeScale = Math.max( 1, ( mob.health * 3 ) / mob.maxHealth );// int math, 1/3,2/3,3/3

                        Projectile missileProjectile = new Projectile();
                        missileProjectile.ownerFaction = Combatant.Faction.MONSTERS;
                        missileProjectile.ownerSubFaction = mob.subFaction;
                        // Straight shots are destroyed by walls; lobbed ones are not.
                        missileProjectile.killedByWall = !lobber;
                        missileProjectile.multiTarget = multiTarget;
                        missileProjectile.damageType = firesPlasma ? DamageType.Magic : DamageType.Ranged;
                        missileProjectile.damageScale = rangeScale;
                        missileProjectile.stunCount = stunCount;
                        missileProjectile.maxSingleTargetDamage = maxDamagePerTarget;
                        // Stores the same Vector2 object used for the spawn position, not a copy.
                        missileProjectile.launchPos = centerMissilePos;
                        if( lobber ) {
                            // Lobbed missiles carry the squared range from aiming, while straight
                            // shots get -1 and no explosion.
                            missileProjectile.rangeSquared = targetDistSq;
                            missileProjectile.explosionRange = shotExplosionRadius;
                            if( missileProjectile.explosionRange > 0.1 ) {
                                missileProjectile.explodeSound = missileExplodeSound;// override default explosion sound
                                // The launch flare is shown only for explosive lobbed shots.
                                CombatFunctions.instance().showLaunchFlare( centerMissilePos );
                            }
                        }
                        else {
                            missileProjectile.rangeSquared = -1;
                            missileProjectile.explosionRange = 0;
                        }
                        missile.addComponent( missileProjectile );

                        // The missile's own health holds its scaled damage. For example,
                        // rangeDamage 2 at full health gives 6.
                        int damage = rangeDamage * rangeScale;
                        Combatant missileCombatant = new Combatant();
                        missileCombatant.health = damage;
                        missileCombatant.maxHealth = damage;
                        missileCombatant.showsDamage = false;
                        // Both damage fields hold the unscaled configured damage, whatever
                        // firesPlasma says.
                        missileCombatant.rangeDamage = rangeDamage;
                        missileCombatant.magicDamage = rangeDamage;
                        missileCombatant.faction = Combatant.Faction.MONSTERS;
                        // Marks the missile as a monster-faction projectile, not as the firing
                        // monster's subFaction.
                        missileCombatant.subFaction = Combatant.SubFaction.PROJECTILE;
                        missileCombatant.soundCategory = mob.soundCategory;
                        missileCombatant.deathCounter = 0;
                        missileCombatant.deathCategory = "monster_missile";
                        missile.addComponent( missileCombatant );


                        Sprite missileSprite = new Sprite();
                        missileSprite.name = missileName;
                        missileSprite.category = "monsters";
                        missileSprite.layer = Sprite.Layer.ACTORS;
                        missile.addComponent( missileSprite );

                        // Added to the world only after all four components are attached.
                        missile.addToWorld();

                        // fire!!!
                        SoundSystem.getInstance().playOneShot( "monsters", missileFireSound );
                    }

                }
            }

        }
        return ret;
    }

    @Override
    public void stop( Entity monster, Entity hero ) {

    }

}
