/*
 * Turns each player's held controls into hero movement, facing, weapon choice, hand swaps and
 * attacks, once per world tick. The handle* methods write into activeCommands, one ActiveCommands
 * map per player index, and processEntity reads that map for the hero whose playerIndex matches.
 * One-shot controls such as weapon cycling, bomb, hand switching and non-continuous secondary fire
 * are removed from the map once they take effect, so each press acts once. Every shot goes through
 * getMissileLaunchPosition, which fills the shared firePos and fireDir vectors, and then through
 * createMissile, which builds a projectile entity from a ProjectileSpec. The heroes list is kept
 * by inserted and removed, and closestHeroToPos searches it.
 */
package com.dortaren.glove.entitysystem;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import com.artemis.Aspect;
import com.artemis.ComponentMapper;
import com.artemis.Entity;
import com.artemis.EntitySystem;
import com.artemis.annotations.Mapper;
import com.artemis.utils.ImmutableBag;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.Slot;
import com.dortaren.glove.Constants;
import com.dortaren.glove.Controls.GameControl;
import com.dortaren.glove.GameTime;
import com.dortaren.glove.Glove;
import com.dortaren.glove.Parameters;
import com.dortaren.glove.PausableSystem;
import com.dortaren.glove.PlayerEvent;
import com.dortaren.glove.PlayerEvent.Event;
import com.dortaren.glove.PlayerEventListener;
import com.dortaren.glove.SoundSystem;
import com.dortaren.glove.TriggerSystem;
import com.dortaren.glove.Weapon;
import com.dortaren.glove.Weapon.Type;
import com.dortaren.glove.animation.AnimSpeeds;
import com.dortaren.glove.animation.EntityAnimState;
import com.dortaren.glove.animation.LightAccessor;
import com.dortaren.glove.animation.Skelly;
import com.dortaren.glove.combat.CombatFunctions;
import com.dortaren.glove.combat.DamageType;
import com.dortaren.glove.component.Animated;
import com.dortaren.glove.component.Camouflage;
import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.component.Combatant.Faction;
import com.dortaren.glove.component.Combatant.SubFaction;
import com.dortaren.glove.component.Hero;
import com.dortaren.glove.component.Lights;
import com.dortaren.glove.component.Mobile;
import com.dortaren.glove.component.Physics;
import com.dortaren.glove.component.Pickup;
import com.dortaren.glove.component.Projectile;
import com.dortaren.glove.component.Sprite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class HeroControlSystem extends EntitySystem implements PausableSystem {
	
	/**
	 * Result of closestHeroToPos; found is true exactly when hero is non-null.
	 */
	public class ClosestHeroResults {
		public boolean found;
		public Entity hero;
	}
	
	/**
	 * Controls a player currently holds, keyed by control. Digital presses are stored as 1, stick
	 * axes as their raw value, and a key being present is what counts as held.
	 */
	class ActiveCommands {
		HashMap<GameControl, Float> active = new HashMap<GameControl, Float>();
	}
	
    /**
     * Per-weapon projectile specs indexed by Weapon.Type ordinal, built in initialize. Entries
     * stay null for weapons without a projectile.
     */
    public ProjectileSpec[] weaponSpecs;
    /**
     * Every entity matching this system's aspect, kept up to date by inserted and removed.
     */
    public ArrayList<Entity> heroes;

    @Mapper ComponentMapper<Animated> am;
    @Mapper ComponentMapper<Hero> hm;
    @Mapper ComponentMapper<Physics> pm;
    @Mapper ComponentMapper<Sprite> sm;
    @Mapper ComponentMapper<Combatant> cm;
    @Mapper ComponentMapper<Mobile> mm;
    @Mapper ComponentMapper<Camouflage> cammap;
    
	/**
	 * Potion damage as a percentage of the hero's magicDamage: 200 doubles it.
	 */
	static final int POTION_DAMAGE = 200;
	static final float POTION_RANGE_DEFAULT = 8.0f;
	
	static final float POTION_WAVE_SIZE = 7f;
	
	/**
	 * Squared range of the basic laser: 400, which is 20 world units.
	 */
	static final int PROJECTILE_RANGE_SQUARED = 20 * 20;
	
	/**
	 * Scratch launch point and direction written by getMissileLaunchPosition and read straight
	 * after by the firing code, so they are only valid right after that call.
	 */
	private Vector2 firePos = new Vector2();
	private Vector2 fireDir = new Vector2();
	private boolean isPaused = false;
	private final Random rng = new Random();
	
    /**
     * Level time of the previous processEntities call, used to derive each tick's deltaTime.
     */
    private long lastUpdateTime;
    
	private PhysicsSystem physicsSystem;
	
	Vector2 facingUpdate = new Vector2(0,0);
	Vector2 movementUpdate = new Vector2(0,0); //Reused every frame to avoid allocations
	
	private ArrayList<PlayerEventListener> eventListeners = new ArrayList<PlayerEventListener>();
	private Glove game;
	private ActiveCommands[] activeCommands;
	static final float sqrt2 = (float) Math.sqrt(2f);
	
	TriggerSystem triggerSystem;
	TweenManager tweenManager;
	HashMap<String, String> plasmaAnim;
	
	public synchronized void addListener( PlayerEventListener l ) {
		eventListeners.add(l);
	}
	
	public synchronized void removeListener( PlayerEventListener l ) {
		eventListeners.remove(l);
	}
	
	/**
	 * Delivers a PlayerEvent to every registered listener in order; it is synchronized like
	 * addListener and removeListener, so the list is not changed by those methods while it is
	 * being walked.
	 */
	private synchronized void fireEvent( Entity e, Event evt ) {
		PlayerEvent playerEvent = new PlayerEvent( this, e, evt );
		Iterator<PlayerEventListener> listeners = eventListeners.iterator();
		while( listeners.hasNext() ) {
			PlayerEventListener listener = listeners.next();
			listener.eventReceived( playerEvent );
		}	
	}
	
	
	/**
	 * The aspect restricts this system to entities that have Hero, Physics, Sprite and Animated.
	 * activeCommands gets one slot per possible hero, and each slot is created lazily by the input
	 * handlers.
	 */
	public HeroControlSystem( Glove game, TriggerSystem triggerSystem, TweenManager tweenManager ) {
		super( Aspect.getAspectForAll( Hero.class, Physics.class, Sprite.class, Animated.class ) );
		this.game = game;
		this.activeCommands = new ActiveCommands[Constants.HERO_COUNT];
		this.triggerSystem = triggerSystem;
		this.tweenManager = tweenManager;
		
		this.plasmaAnim = new HashMap<String, String>();
		this.plasmaAnim.put( EntityAnimState.IDLE.name(), "Plasma" );
		
		// Fixed settings of the basic laser. Its damage, health, maxDamagePerTarget and color are
		// rewritten in updateFiring before every shot.
		laserProjectileSpec = new ProjectileSpec();
		laserProjectileSpec.stunCount = 0;
		laserProjectileSpec.rangeSquared = PROJECTILE_RANGE_SQUARED;
		laserProjectileSpec.multiTarget = false;
		laserProjectileSpec.explosionRadius = 0f;
		laserProjectileSpec.spriteCategory = "hero";
		laserProjectileSpec.spriteName = "laser";
		laserProjectileSpec.scale = 1f;
		laserProjectileSpec.soundCategory = "hero";
		laserProjectileSpec.sound = "laser";
		laserProjectileSpec.explodeSound = null;
		laserProjectileSpec.deathCategory = "hero_missile";
		laserProjectileSpec.color = Color.WHITE.cpy();
		laserProjectileSpec.animations = null;
		laserProjectileSpec.sphereCollision = false;
		laserProjectileSpec.collisionWidth = 0.24f;
		laserProjectileSpec.collisionHeight = 0.05f;
		laserProjectileSpec.speed = 1f;
		laserProjectileSpec.damageType = DamageType.Ranged;
		laserProjectileSpec.launchFlare = false;
	}

	public ProjectileSpec laserProjectileSpec;
	
	/**
	 * Needs the world, so it runs after construction. It looks up PhysicsSystem for teleport
	 * checks and builds one ProjectileSpec per weapon that fires a projectile, using the weapon's
	 * type ordinal as the index.
	 */
	@Override protected void initialize() {
		this.heroes = new ArrayList<Entity>();
		this.physicsSystem = world.getSystem( PhysicsSystem.class );
		super.initialize();
		this.rng.setSeed(System.currentTimeMillis());
		this.weaponSpecs = new ProjectileSpec[Weapon.weapons.size()];
		for( Map.Entry<Weapon.Type, Weapon> entry : Weapon.weapons.entrySet() ) {
			Type weaponType = entry.getKey();
			Weapon weapon = entry.getValue();
			if( weapon.projectile != null ) {
				ProjectileSpec spec = new ProjectileSpec();
				spec.stunCount = weapon.stun;
				spec.rangeSquared = weapon.range_squared;
				spec.multiTarget = weapon.multiTarget;
				// Exploding weapons get a fixed radius of 5 and also a launch flare and an explode
				// sound below.
				spec.explosionRadius = weapon.explode ? 5f : 0f;
				spec.spriteCategory = "hero";
				spec.spriteName = weapon.projectile;
				spec.scale = weapon.scale;
				spec.soundCategory = "hero";
				spec.sound = weapon.sound;
				spec.explodeSound = weapon.explode ? "explode" : null;
				spec.deathCategory = "hero_missile";
				// Only weapons that take the hero's color get a color object, which is recolored
				// per shot. A null color leaves the missile sprite's own color alone in
				// createMissile.
				spec.color = weapon.use_hero_color ? Color.WHITE.cpy() : null;
				spec.animations = null;
				spec.sphereCollision = weapon.isSpherical;
				spec.collisionWidth = weapon.collisionW;
				spec.collisionHeight = weapon.collisionH;
				spec.speed = weapon.speed;
				spec.damageType = DamageType.valueOf( weapon.damageType );
				spec.launchFlare = weapon.explode;
				spec.damage = weapon.damage;
				spec.maxDamagePerTarget = weapon.damage;
				// Health is at least 1, so a zero-damage projectile still starts alive.
				spec.health = Math.max(1, weapon.damage);
				weaponSpecs[weaponType.ordinal()] = spec;
			}
		}
	}
	
	@Override protected void inserted( Entity e ) {
		heroes.add(e);
	}
	
	/**
	 * Clears any plasma charge on the hero being removed before it leaves the heroes list.
	 */
	@Override protected void removed( Entity e ) {
		Hero hero = hm.getSafe(e);
		if( hero != null ) {
			if( hero.plasmaChargingTime > 0L ) {
				hero.plasmaChargingTime = 0L;
			}
		}
		heroes.remove(e);
	}
	
	/**
	 * When the hero is marked as exiting, it plays the exit sound, notifies listeners, and deletes
	 * both the hero and its indicator entity. It returns true so processEntity stops handling this
	 * entity for the tick.
	 */
	private boolean checkExit( Hero hero, Entity e ) {
		if( hero.exiting ) {
			SoundSystem.getInstance().playOneShot("level", "exit");
			fireEvent( e, Event.ExitLevel );
			hero.indicator.deleteFromWorld();
			e.deleteFromWorld();
			return true;
		}
		return false;
	}
	
	/**
	 * Consumes a pending teleport. The body moves only if the physics system reports room at the
	 * target under the teleport mask, but the destination is cleared either way, so a blocked
	 * teleport is dropped, not retried. It returns true so that tick ignores input.
	 */
	private boolean checkTeleport( Hero hero, Entity e, Body body ) {
		if( hero.teleportDestination != null ) {
			Vector2 targetPos = hero.teleportDestination;
	        Physics heroPhysics = pm.get(e);
	        if( this.physicsSystem.canPlaceEntityAt( heroPhysics, targetPos.x, targetPos.y, Constants.MASK_PLAYER_TELEPORT, (short)0x0 ) ) {
	        	body.setTransform(targetPos, body.getAngle());
	        	SoundSystem.getInstance().playOneShot("level", "teleport");
	        }
	        hero.teleportDestination = null;
	        return true;
		}
		return false;
	}
	
	/**
	 * Applies stick or button input as body velocity unless the hero is in an uncontrolled
	 * (knocked-back) period, which counts down by deltaTime. While that timer is positive, input
	 * is ignored and the body keeps whatever velocity physics gave it.
	 */
	private void updateMovement( long deltaTime, Entity e, Body body, float horiz, float vert, boolean isSpeedy ) {
        Mobile mob = mm.getSafe(e);
        if( mob == null ) {
        	Gdx.app.error("MetalGlove", "Hero missing mobile component!!!");
        } else {
            if( mob.uncontrolledTime > 0L ) {
            	mob.uncontrolledTime = Math.max( 0L, mob.uncontrolledTime - deltaTime );
                // When the uncontrolled time runs out, the stored movement is cleared so the old
                // knockback direction is not kept.
                if( mob.uncontrolledTime <= 0L ) {
                	mob.currentMovement.set(0f, 0f);
                }
            }
            if( mob.uncontrolledTime <= 0L ) {
                final Vector2 moveVelocity = new Vector2(horiz, vert);
                // Vector2.nor leaves a zero vector unchanged, so zero input gives zero velocity,
                // which is how a stunned hero is stopped. Any other input is scaled to exactly the
                // base or fast speed, whatever its length.
                moveVelocity.nor().scl( isSpeedy ? Parameters.instance().FAST_MOVE_SPEED : Parameters.instance().BASE_MOVE_SPEED );
                mob.currentMovement.set(moveVelocity);
                body.setLinearVelocity(moveVelocity);
                Animated animated = am.get(e);
                // A stunned animation is left alone. Otherwise the walk or idle animation follows
                // whether the velocity is above a small threshold.
                if( animated.state != EntityAnimState.STUNNED ) {
                	if( moveVelocity.len2() > 0.001f )
                		animated.state = EntityAnimState.WALKING;
                	else
                		animated.state = EntityAnimState.IDLE;
                }
            }
        }
	}
	
	/**
	 * Fires the basic laser if the hero's attack timer has expired, then pushes the timer out by
	 * fireRate. The shared laser spec is loaded with this hero's ranged damage and shot color
	 * first, and createMissile copies the color into the sprite. Each laser carries a small white
	 * point light with 8 rays and radius 0.5. It returns whether a shot was fired.
	 */
	private boolean updateFiring( Body body, Combatant heroCombatant, Hero hero, Vector2 facing ) {
	    final long now = GameTime.getLevelTime();
        if( heroCombatant.nextAttack <= now ) {
            heroCombatant.nextAttack = heroCombatant.fireRate + now;
            getMissileLaunchPosition( body, facing, hero.leftHanded );
            laserProjectileSpec.damage = heroCombatant.rangeDamage;
            laserProjectileSpec.health = heroCombatant.rangeDamage;
            laserProjectileSpec.maxDamagePerTarget = heroCombatant.rangeDamage;
            laserProjectileSpec.color.set(heroCombatant.shotColor);
            Entity missile = createMissile(firePos, fireDir, facing, heroCombatant, laserProjectileSpec );
			Lights lights = new Lights();
			lights.lights = new ArrayList<Lights.LightSpec>();
			Lights.LightSpec lightSpec = lights.new LightSpec();
			int rays = 8;
			float distance = 0.5f;
	       	lightSpec.light = this.world.getSystem(LightSystem.class).createPointLight(rays, Color.WHITE, distance, 0f, 0f);
	       	lights.lights.add(lightSpec);
	       	missile.addComponent(lights);
            missile.addToWorld();
            if( laserProjectileSpec.sound != null ) SoundSystem.getInstance().playOneShot(laserProjectileSpec.soundCategory, laserProjectileSpec.sound);
            return true;
        }
        return false;
	}
	
	/**
	 * Spends one potion: it shows an explosion wave, then damages every active monster within 8
	 * units of the hero. Damage is cut by magic resistance, capped at 100 percent. For example,
	 * magicDamage 30 gives magicPower 60, and a monster with 25 resistance takes 75 * 60 / 100 =
	 * 45.
	 */
	private void usePotion( Hero hero, Body body, Combatant heroCombatant ) {
        if( hero.potions() > 0 ) {
            int magicPower = heroCombatant.magicDamage * POTION_DAMAGE / 100;
            final Vector2 heroPos = body.getPosition();
            CombatFunctions.instance().createExplosionWave(heroPos, POTION_WAVE_SIZE);
            hero.setPotions(hero.potions() - 1);
            float potionRange = POTION_RANGE_DEFAULT;
            float potionRangeSq = potionRange * potionRange;
            SoundSystem.getInstance().playOneShot("hero", "bomb");
    		MonsterControlSystem mcs = this.world.getSystem(MonsterControlSystem.class);
    		ImmutableBag<Entity> bag = mcs.getActives();
    		for( int i=0; i<bag.size(); i++ ) {
    			final Entity monster = bag.get(i);
                Combatant combatant = cm.getSafe(monster);
                Physics phys = pm.getSafe(monster);
                if( combatant != null && phys != null ) {
	                if( combatant.faction == Faction.MONSTERS ) {
	                    final Vector2 targetPos = phys.body.getPosition();
	                    final float dist2 = targetPos.dst2(heroPos);
	                    // The range test uses squared distances, so it is compared against 8 * 8 =
	                    // 64.
	                    if( dist2 <= potionRangeSq ) {
	                        int damage = (100 - Math.min(100, combatant.magicResistance)) * magicPower / 100;
	                        combatant.health -= damage;
	                        if( combatant.health <= 0 ) {
	                        	// Score is added on the hit that brings health to zero or below;
	                        	// removing the dead monster is left to other systems.
	                        	hero.player.addScore(combatant.scoreCategory, combatant.scoreKill);
	                        }
	
	                        Mobile mobile = mm.getSafe(monster);
	                        if( mobile != null ) {
	                            // Knockback pushes away from the hero with a force proportional to
	                            // damage and body mass, and the monster ignores its own movement
	                            // control for 500 ms.
	                            Vector2 impulseVec = targetPos.cpy().sub(heroPos).nor().scl(10f * damage * phys.body.getMass());
	                            phys.body.applyForceToCenter(impulseVec, true);
	                            mobile.uncontrolledTime = 500;
	                        }
	                    }
	                }
                }
            }
        }		
	}
	
	/**
	 * Places the muzzle 0.2 to the hero's right (or left for left-handed) and 0.5 ahead along
	 * facing. For example, facing (1,0) right-handed gives an offset of (0,-0.2) + (0.5,0) =
	 * (0.5,-0.2) from the body position, and left-handed gives (0.5,0.2).
	 */
	private void getMissileLaunchPosition( Body body, Vector2 facing, boolean isLefty ) {
        fireDir.set(facing);
        firePos.set(body.getPosition().x, body.getPosition().y);
        Vector2 adjust;
        if( !isLefty ) {
            adjust = new Vector2(facing.y, -facing.x);
        } else {
            adjust = new Vector2(-facing.y, facing.x);
        }
        adjust = adjust.scl(0.2f);
        firePos.add(adjust);
        firePos.add(fireDir.x * 0.5f, fireDir.y * 0.5f);		
	}
	                            
    @Override
    protected final void processEntities(ImmutableBag<Entity> entities) {
        final long now = GameTime.getLevelTime();
        final long deltaTime = now - lastUpdateTime;
        lastUpdateTime = now;
        if( !isPaused ) {
        	int s = entities.size();
	        for( int i=0; s>i; i++ ) {
	            final Entity e = entities.get(i);
	            processEntity( e, deltaTime );
	        }
        }
    }
    
    @Override
    protected boolean checkProcessing() {
  	    return true;
    }
    
    /**
     * Skips dead heroes and heroes that just exited, and spends a teleport tick with no input. It
     * then reads this player's commands: movement, then facing, then weapon cycling, hand
     * switching, and finally either secondary fire or primary fire plus bomb.
     */
    protected void processEntity( Entity e, long deltaTime ) {
    	Combatant heroCombatant = cm.get(e);
        Hero hero = hm.get(e);
        if( heroCombatant.health <= 0 || checkExit(hero, e) ) return;
        Physics physics = pm.get(e);
        Body body = physics.body;
        if( checkTeleport( hero, e, body ) ) return;
        
        // The speed timer only counts down; speed applies while it is above zero.
        if( hero.speedTimeRemaining > 0L ) hero.speedTimeRemaining -= deltaTime;
        ActiveCommands commands = activeCommands[hero.playerIndex];
        // A player who has never sent input has no command map, so the hero is left untouched.
        if( commands == null ) return;
        
        final boolean isStunned = heroCombatant.stunTime > 0L;
        if( !isStunned ) {
            this.facingUpdate.set(0f, 0f);
            this.movementUpdate.set(0f, 0f);
            final Float horizStickMove = commands.active.get(GameControl.HORIZONTAL_STICK_MOVE);
            this.movementUpdate.x = ( horizStickMove == null ) ? 0f : horizStickMove;
            final Float vertStickMove = commands.active.get(GameControl.VERTICAL_STICK_MOVE);
            this.movementUpdate.y = ( vertStickMove == null ) ? 0f : -vertStickMove;
            //dead zone for the movement stick
            if( this.movementUpdate.len2() < 0.1111f ) this.movementUpdate.set(0f, 0f);

            this.movementUpdate.x += (commands.active.containsKey(GameControl.MOVE_LEFT) ? -1 : 0 ) + 
                    (commands.active.containsKey(GameControl.MOVE_RIGHT) ? 1 : 0);
    	    this.movementUpdate.y += (commands.active.containsKey(GameControl.MOVE_DOWN) ? -1 : 0 ) + 
    	    		(commands.active.containsKey(GameControl.MOVE_UP) ? 1 : 0);
    	    final float netMovement = this.movementUpdate.len2();
            //don't let buttons increase beyond 1
    	    if( netMovement > 0.01f ) this.movementUpdate.nor();
            //update facing using right sticks
            final Float horizStickFire = commands.active.get(GameControl.HORIZONTAL_STICK_FIRE);
            this.facingUpdate.x = ( horizStickFire == null ) ? 0f : horizStickFire;
            final Float vertStickFire = commands.active.get(GameControl.VERTICAL_STICK_FIRE);
            this.facingUpdate.y = ( vertStickFire == null ) ? 0f : -vertStickFire;
            if(this.facingUpdate.len2() < 0.1111f) this.facingUpdate.set(0f, 0f);
            this.facingUpdate.x += (commands.active.containsKey(GameControl.FIRE_LEFT) ? -1 : 0 ) + 
            		(commands.active.containsKey(GameControl.FIRE_RIGHT) ? 1 : 0);
    	    this.facingUpdate.y += (commands.active.containsKey(GameControl.FIRE_DOWN) ? -1 : 0 ) +
    	    		(commands.active.containsKey(GameControl.FIRE_UP) ? 1 : 0);
            float netFacing = this.facingUpdate.len2();
            // Aiming counts only when the combined fire input has length of at least about 1/3.
            final boolean isFiring = netFacing >= 0.1111f;
            //face movement direction if not firing
            if (!isFiring) {
                // With no aim and no movement, facing is rebuilt from the current body angle, so
                // the hero keeps its heading.
                if (netMovement == 0) {
                    float angle = body.getAngle();
                    facingUpdate.set((float) (Math.cos(angle)), (float) (Math.sin(angle)));
                } else {
                    this.facingUpdate.set(this.movementUpdate);
                }
	    	    netFacing = this.facingUpdate.len2();
            }
    	    if( this.facingUpdate.len2() > 0.01f ) this.facingUpdate.nor();
            
            this.updateMovement(deltaTime, e, body, this.movementUpdate.x, this.movementUpdate.y, hero.speedTimeRemaining > 0L );
            // atan2 gives an angle in -pi to pi, shifted into 0 to 2pi. For example, facing (0,-1)
            // gives -pi/2, which is stored as 3pi/2.
            if( netFacing > 0.1111f ) {
                double angle = Math.atan2(this.facingUpdate.y, this.facingUpdate.x);
                if( angle < 0 ) angle += 2.0 * Math.PI;
                body.setTransform(body.getPosition(), (float) angle);
            }
            
            int start, ord;
            // Steps backward through weapon types, wrapping to the last, until it reaches one the
            // hero owns. If the hero owns 4 types and the start ordinal is 1, it tries 0, then 3,
            // 2 and finally 1 again. The key is removed so one press moves one step.
            if( commands.active.containsKey( GameControl.PREV_WEAPON ) ) {
            	commands.active.remove(GameControl.PREV_WEAPON);
            	start = hero.getSelectedWeapon().ordinal();
            	ord = start;
            	do {
	                --ord;
		            if( ord < 0 ) ord = Weapon.Type.values().length - 1;
		            Type weapon = Weapon.Type.values()[ord];
		            if( hero.hasWeapon(weapon) ) {
		            	hero.selectWeapon(weapon);
		            	break;
		            }
            	} while( ord != start );
            }
            // Same search forward, wrapping from the last type to 0.
            if( commands.active.containsKey( GameControl.NEXT_WEAPON ) ) {
            	commands.active.remove(GameControl.NEXT_WEAPON);
            	start = hero.getSelectedWeapon().ordinal();
            	ord = start;
            	do {
	                ord++;
		            if( ord >= Weapon.Type.values().length ) ord = 0;
		            Type weapon = Weapon.Type.values()[ord];
		            if( hero.hasWeapon(weapon) ) {
		            	hero.selectWeapon(weapon);
		            	break;
		            }
            	} while( ord != start );
            }
            
            hero.timeSinceLastHandChange += deltaTime;
            if( commands.active.containsKey(GameControl.SWITCH_HANDS_RIGHT) || commands.active.containsKey(GameControl.SWITCH_HANDS_LEFT) || 
            		commands.active.containsKey(GameControl.TOGGLE_HANDS) ) {
            	// Hand changes are limited to one per fireRate. The keys are only removed once the
            	// change is allowed, so a press made too early waits in the map until then.
            	if( hero.timeSinceLastHandChange >= heroCombatant.fireRate ) {
	        		// TOGGLE gives +1 (to right) when left-handed and -1 (to left) when
	        		// right-handed, and the explicit switches add -1 for left or +1 for right.
	        		// Only a total of -1 selects left, and 0 keeps the current hand; for example,
	        		// left-handed with TOGGLE gives +1, which selects right.
	        		int handSwitch = commands.active.containsKey(GameControl.TOGGLE_HANDS) ? (hero.leftHanded ? 1 : -1 ) : 0;
	        		handSwitch += commands.active.containsKey(GameControl.SWITCH_HANDS_LEFT) ? -1 : 0;
	        		handSwitch += commands.active.containsKey(GameControl.SWITCH_HANDS_RIGHT) ? 1 : 0;
	        		commands.active.remove(GameControl.SWITCH_HANDS_LEFT);
	        		commands.active.remove(GameControl.SWITCH_HANDS_RIGHT);
	        		commands.active.remove( GameControl.TOGGLE_HANDS );
	        		boolean left = (handSwitch == -1 || (handSwitch == 0 && hero.leftHanded)) ? true : false;
	        		if( left != hero.leftHanded ) {
		        		hero.timeSinceLastHandChange = 0L;
	        			hero.leftHanded = !hero.leftHanded;
	        			Sprite sprite = sm.get(e);
	        			Skelly skelly = sprite.skelly;
	        			// Handedness changes the skeleton itself, so a fresh Skeleton and
	        			// AnimationState are built from the matching data. The hero color is
	        			// reapplied to the tint slots, speed multipliers are reset to 1, and the
	        			// current animation state restarts looping on track 0.
	        			SkeletonData skeletonData = game.getHeroSkeletonData( hero.leftHanded );
	        			AnimationStateData stateData = new AnimationStateData(skeletonData);
	        			Skeleton newSkeleton = new Skeleton(skeletonData);
	        			for( String slotName : skelly.colorSlots ) {
	        				Slot slot = newSkeleton.findSlot(slotName);
	        				slot.getColor().set(hero.color);
	        			}
	        			skelly.skeleton = newSkeleton;
	        			skelly.state = new AnimationState(stateData);
	        			skelly.animSpeedMults = new AnimSpeeds();
	        			for( EntityAnimState state : EntityAnimState.values() ) {
	        				skelly.animSpeedMults.multipliers[state.ordinal()] = 1f;
	        			}
	        			Animated animated = am.get(e);
	        			skelly.state.setAnimation(0, animated.state.getTag(), true);
	    			}
            	}
            }
            
            final long now = GameTime.getLevelTime();
            if( commands.active.containsKey(GameControl.FIRE_SECONDARY ) ) {
            	Type selectedWeapon = hero.getSelectedWeapon();
            	Weapon weapon = Weapon.weapons.get(selectedWeapon);
	            // Secondary fire needs both the attack timer, which it shares with the primary
	            // laser, and enough plasma energy. The energy is deducted (never below 0) and the
	            // timer is set to the weapon's cooldown.
	            if( heroCombatant.nextAttack <= now && hero.plasmaEnergy() >= weapon.energy ) {
	            	hero.setPlasmaEnergy( Math.max( hero.plasmaEnergy() - weapon.energy, 0 ) );
		            heroCombatant.nextAttack = weapon.cooldown + now;
		            if( weapon.projectile != null ) {
		            	getMissileLaunchPosition( body, facingUpdate, hero.leftHanded );
		            	// A weapon fires at least one shot, and all shots start at the same muzzle
		            	// point. With a cone, each shot is rotated by a random angle in degrees
		            	// within plus or minus half the cone; a cone of 30 spreads shots up to 15
		            	// degrees either way.
		            	for( int shot=0; shot<Math.max(1, weapon.shot_count); shot++ ) {
		            		Vector2 missileDir = fireDir.cpy();
		            		if( weapon.cone > 0 ) {
		            			float rotation = (this.rng.nextFloat() - 0.5f) * (float)weapon.cone;
		            			missileDir = missileDir.rotate(rotation);
		            		}
				            // The spec is shared by every hero using this weapon, so its color is
				            // overwritten for the current shooter before each missile copies it.
				            ProjectileSpec spec = weaponSpecs[selectedWeapon.ordinal()];
				            // override color?
				            if( weapon.use_hero_color ) {
				            	spec.color.set(heroCombatant.shotColor);
				            }
				            Entity missile = createMissile( firePos, missileDir, this.facingUpdate, heroCombatant, spec );
				            // Plasma shots carry a purple light with 8 rays and radius 5. Its red,
				            // green and blue channels tween toward 1 and its radius toward 4 at
				            // slightly different periods, and the timeline yoyos forever.
				            if( selectedWeapon == Type.PLASMA ) {
					           	Lights lights = new Lights();
					            lights.lights = new ArrayList<Lights.LightSpec>();
					            Lights.LightSpec lightSpec = lights.new LightSpec();
					            int rays = 8;
					            float distance = 5f;
					           	lightSpec.light = this.world.getSystem(LightSystem.class).createPointLight(rays, Color.PURPLE, distance, 0f, 0f);
					           	lights.lights.add(lightSpec);
					           	// pulsing light
						        lightSpec.timeline = Timeline.createParallel().push(Tween.to(lightSpec.light, LightAccessor.COLOR_R, 0.55555f).target(1f))
										.push(Tween.to(lightSpec.light, LightAccessor.COLOR_G, 0.5f).target(1f))
										.push(Tween.to(lightSpec.light, LightAccessor.COLOR_B, 0.444444f).target(1f))
										.push(Tween.to(lightSpec.light, LightAccessor.DISTANCE, 0.33f).target(4f))
										.repeatYoyo(-1, 0f);
					           	missile.addComponent(lights);
					        }
				            missile.addToWorld();
				            if( spec.launchFlare ) {
				            	CombatFunctions.instance().showLaunchFlare(firePos);
				            }
				            if( spec.sound != null ) SoundSystem.getInstance().playOneShot(spec.soundCategory, spec.sound);
		            	}
		            } else {
			            // Weapons without a projectile are effects on the hero: invisibility
			            // starts a camouflage fade toward alpha 0.25, and speed sets the speed
			            // timer that updateMovement uses to pick the fast move speed.
			            switch( selectedWeapon ) {
			            case INVISIBLE:
			            	Camouflage cam = cammap.getSafe(e);
			            	if( cam != null ) {
				            	cam.duration = Parameters.instance().INVISIBLE_DURATION;
				            	cam.currentState = Camouflage.State.Start;
				            	cam.transitionTimeElapsed = 0L;
				            	cam.recoverTimeRemaining = 0L;
				            	cam.alphaTarget = 0.25f;
			            	} else {
			            		Gdx.app.log("MetalGlove", "Hero has no camouflage component");
			            	}
			            	break;
			            case SPEED:
			            	hero.speedTimeRemaining = Parameters.instance().SPEED_DURATION;
			            	break;
			            }
		            }
		            // Continuous weapons keep firing while the key stays held. Others need a new
		            // press, and consumed ones are removed from the hero along with the pickup
		            // flag they grant.
		            if( !weapon.continuous ) {
		            	commands.active.remove( GameControl.FIRE_SECONDARY );
		            	if( weapon.consumed ) {
			            	// we used it, time to lose it
			            	hero.removeWeapon(selectedWeapon);
			            	if( weapon.pickup_type != null ) {
			            		Pickup.Category pickup = Pickup.Category.valueOf(weapon.pickup_type);
			            		hero.setHasPickup(pickup, false);
			            	}
		            	}
		            }
	            }
            } else {
	            final boolean isButtonAttack = commands.active.containsKey(GameControl.ATTACK);
	            // The primary laser fires on the attack button or on aiming with the fire
	            // controls. The FireWithButton trigger fires only when a shot actually went out
	            // from the button alone.
	            if( isButtonAttack || isFiring ) {
		            if( this.updateFiring( body, heroCombatant, hero, this.facingUpdate ) ) {
		            	if( isButtonAttack && !isFiring ) {
		            		this.triggerSystem.trigger("FireWithButton");
		            	}
		            }
	            }
	            // The bomb key is removed after use, so holding it spends one potion per press.
	            if( commands.active.containsKey(GameControl.BOMB) ) {
	                this.usePotion( hero, body, heroCombatant );
	                commands.active.remove(GameControl.BOMB);
	            }
            }
        } else {
        	// so the guy doesn't keep moving in the same direction after stunned
            this.updateMovement(deltaTime, e, body, 0f, 0f, hero.speedTimeRemaining > 0L );
        }
    }
    
	/**
	 * Stores a raw analog value for a control, creating the player's command map on first use.
	 * playerId must be within the HERO_COUNT slots.
	 */
	public boolean handleAnalogControlValue( int playerId, GameControl control, float value ) {
		ActiveCommands commands = activeCommands[playerId];
		if( commands == null ) activeCommands[playerId] = new ActiveCommands();
		activeCommands[playerId].active.put(control, value);
		return true;
	}
    
	public boolean handleAnalogControlUp(int playerId, GameControl control) {
    	return true;
    }

	/**
	 * Marks a digital control as held with value 1, creating the player's command map if needed.
	 */
	public boolean handleControlDown( int playerId, GameControl control ) {
        if( control == GameControl.HORIZONTAL_STICK_FIRE || control == GameControl.VERTICAL_STICK_FIRE ) {
        	Gdx.app.log("MetalGlove", "Interpreting stick control as digital?");
        }
        final Float CONTROL_VALUE = new Float( 1f );
        ActiveCommands commands = activeCommands[playerId];
    	if( commands == null ) activeCommands[playerId] = new ActiveCommands();
        activeCommands[playerId].active.put(control, CONTROL_VALUE);
        return true;
    }

	/**
	 * Releases a control by removing its key; a control that was never pressed is a no-op.
	 */
	public boolean handleControlUp( int playerId, GameControl control ) {
    	ActiveCommands commands = activeCommands[playerId];
    	if( commands == null ) activeCommands[playerId] = new ActiveCommands();
    	activeCommands[playerId].active.remove(control);
    	return true;
    }
    
	public void handleAnalogControl( int playerId, float value, float lastValue, GameControl lowControl, GameControl highControl ) {
		// Stick axes are stored as raw analog values; everything else, the fire directions too (read
		// as held or not), becomes a digital press or release when the value crosses plus or
		// minus 1/3.
		if( highControl == GameControl.VERTICAL_STICK_FIRE || highControl == GameControl.HORIZONTAL_STICK_FIRE ||
		highControl == GameControl.VERTICAL_STICK_MOVE || highControl == GameControl.HORIZONTAL_STICK_MOVE ) {
			this.handleAnalogControlValue(playerId, highControl, value);
		} else {
        	// A release is checked before a press, so swinging from 0.5 to -0.5 in one update
        	// first releases highControl and then presses lowControl. Going from 0.2 to 0.5 only
        	// presses highControl.
        	if( value <= 0.3333f && lastValue > 0.3333f ) {
        		this.handleControlUp(playerId, highControl);
        	} else if( value >= -0.3333f && lastValue < -0.3333f ) {
        		this.handleControlUp(playerId, lowControl);
        	}
        	if( value > 0.3333f && lastValue <= 0.3333f  ) {
        		this.handleControlDown(playerId, highControl);
        	} else if( value < -0.3333f && lastValue >= -0.3333f  ) {
        		this.handleControlDown(playerId, lowControl);
        	}
        }
	}
	
	/**
	 * Builds an unadded projectile entity from a spec; the caller adds lights and calls
	 * addToWorld. Initial velocity is direction times the attacker's shotSpeed times the spec
	 * speed, so dir (1,0), shotSpeed 10 and speed 1.5 give (15,0).
	 */
	private Entity createMissile( Vector2 pos, Vector2 dir, Vector2 facing, Combatant attacker, ProjectileSpec spec ) {
		Entity missile = this.world.createEntity();
		
		Physics physics = new Physics();
		physics.startX = pos.x;
		physics.startY = pos.y;
		physics.collisionBoxW = spec.collisionWidth;
		physics.collisionBoxH = spec.collisionHeight;
		physics.mobile = true;
		physics.isBullet = true;
		physics.isSphere = spec.sphereCollision;
		physics.sensor = true;
		physics.speed = spec.speed;
		physics.startVelX = dir.x * attacker.shotSpeed * spec.speed;
		physics.startVelY = dir.y * attacker.shotSpeed * spec.speed;
		// A near-zero facing vector would give an arbitrary atan2 result, so the angle falls back
		// to 0.
		physics.startAngle = facing.len2() > 0.01f ? (float)Math.atan2(facing.y, facing.x) : 0f;
		// projectile collision category and the categories it collides with
		physics.category = Constants.CATEGORY_PLAYER_MISSILE;
		physics.filter = Constants.MASK_PLAYER_MISSILE;
		missile.addComponent(physics);
		
		Combatant combatant = new Combatant();
		combatant.maxHealth = spec.health;
		combatant.health = spec.health;
		combatant.showsDamage = false;
		// Damage goes into the ranged or the magic field according to the spec's damage type. Any
		// other type leaves both at 0 on the combatant, while the Projectile component still
		// records the type.
		combatant.rangeDamage = spec.damageType == DamageType.Ranged ? spec.damage : 0;
		combatant.magicDamage = spec.damageType == DamageType.Magic ? spec.damage : 0;
		combatant.faction = Faction.HEROES;
		combatant.subFaction = SubFaction.PROJECTILE;
		combatant.soundCategory = spec.soundCategory;
		combatant.deathCounter = 0L;
		combatant.deathCategory = spec.deathCategory;
		missile.addComponent(combatant);
		
		Projectile projectile = new Projectile();
		projectile.ownerFaction = Faction.HEROES;
		projectile.ownerSubFaction = attacker.subFaction;
		// Hero projectiles die on walls and stop at their squared range measured from the launch
		// position copied here.
		projectile.killedByWall = true;
		projectile.launchPos = pos.cpy();
		projectile.rangeSquared = spec.rangeSquared;
		projectile.multiTarget = spec.multiTarget;
		projectile.damageType = spec.damageType;
		projectile.explodeSound = spec.explodeSound;
		projectile.explosionRange = spec.explosionRadius;
		projectile.maxSingleTargetDamage = spec.maxDamagePerTarget;
		projectile.stunCount = spec.stunCount;
		missile.addComponent(projectile);
		
		Sprite sprite = new Sprite();
		sprite.name = spec.spriteName;
		sprite.category = spec.spriteCategory;
		sprite.layer = com.dortaren.glove.component.Sprite.Layer.ACTORS;
        sprite.scaleX = spec.scale;
        sprite.scaleY = spec.scale;
        if( spec.color != null ) {
        	// Copied, as the spec's color is set again for each shooter.
        	sprite.color.set(spec.color);
        	sprite.fixedColor = true;
        }
        missile.addComponent(sprite);
        
        // Animation is attached only for specs that provide animations; the laser and weapon specs
        // built here all use null.
        if( spec.animations != null ) {
        	Animated animated = new Animated();
        	animated.animations = spec.animations;
        	animated.elapsedTime = 0f;
        	missile.addComponent(animated);
        }
		
		return missile;
	}
	
    /**
     * Returns the hero with the smallest squared distance to pos, skipping invisible heroes unless
     * includeInvisible is set. The first eligible hero with a body becomes the baseline, and a
     * later hero replaces it only if it is strictly closer, so ties keep the earlier hero. found
     * is false when no hero qualifies.
     */
    public ClosestHeroResults closestHeroToPos( final Vector2 pos, boolean includeInvisible ) {
        Entity closestHero = null;
        float heroDist = 0;
        ClosestHeroResults result = new ClosestHeroResults();
        for( Entity hero : this.heroes ) {
        	Physics phys = pm.getSafe(hero);
        	Combatant combatant = cm.get(hero);
        	if( closestHero == null ) {
	            if( phys != null ) {
	            	Body heroBody = phys.body;
	            	if( heroBody != null ) {
	                    if( includeInvisible || !combatant.isInvisible ) {
	                        closestHero = hero;
	                        heroDist = heroBody.getPosition().dst2(pos);
	                    }
	                }
	            }
        	} else {
        		if( phys != null ) {
	                Vector2 newPos = phys.body.getPosition();
	                float newDist = newPos.dst2(pos);
	                if( newDist < heroDist ) {
	                    if( includeInvisible || !combatant.isInvisible ) {
	                        closestHero = hero;
	                        heroDist = newDist;
	                    }
	                }
            	}
        	}
        }
        result.found = closestHero == null ? false : true;
        result.hero = closestHero;
        return result;
    }
	
	@Override
	public void pause() {
		// Stops per-hero processing; input handlers still record commands while paused.
		this.isPaused = true;
	}

	@Override
	public void unpause() {
		this.isPaused = false;
	}
	
	@Override
	public boolean isPaused() {
		return this.isPaused;
	}
	
	public static final String[] colorSlots = { "head", "left_shoulder", "right_shoulder" 
																										};
	
}
