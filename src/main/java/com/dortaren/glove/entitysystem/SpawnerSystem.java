/*
 * Spawns monsters into the world, both on demand through spawn and on a timer for every entity
 * carrying Physics and Spawner. The interval system runs once every 0.1 of accumulated world
 * delta. processEntities caches the level time and a hero-count speed-up once per run. process
 * then checks each spawner's nextSpawnTime, the live monster cap and whether the spawner is near
 * the screen, and probes eight spots around it for free room. spawn looks the name up in
 * MonsterList and builds the physics, mobile, monster, combatant, behavior, sprite, effect,
 * animation and optional light components from that MonsterData, then adds the entity and fires a
 * trigger.
 */
package com.dortaren.glove.entitysystem;

import com.artemis.Aspect;
import com.artemis.Component;
import com.artemis.ComponentMapper;
import com.artemis.Entity;
import com.artemis.annotations.Mapper;
import com.artemis.systems.IntervalEntityProcessingSystem;
import com.artemis.utils.ImmutableBag;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.dortaren.glove.Constants;
import com.dortaren.glove.GameTime;
import com.dortaren.glove.MonsterData;
import com.dortaren.glove.MonsterList;
import com.dortaren.glove.PausableSystem;
import com.dortaren.glove.TriggerSystem;
import com.dortaren.glove.ViewUtils;
import com.dortaren.glove.ai.AbstractBehavior;
import com.dortaren.glove.animation.AnimSpeeds;
import com.dortaren.glove.animation.Skelly;
import com.dortaren.glove.combat.AbstractDeathEffect;
import com.dortaren.glove.combat.DeathEffectFadeOut;
import com.dortaren.glove.component.Animated;
import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.component.Mobile;
import com.dortaren.glove.component.Monster;
import com.dortaren.glove.component.Physics;
import com.dortaren.glove.component.Spawner;
import com.dortaren.glove.component.Sprite;
import com.dortaren.glove.component.SpriteEffect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Implements PausableSystem so the spawn timer can be halted; spawn itself stays callable while
 * paused.
 */
public class SpawnerSystem extends IntervalEntityProcessingSystem implements PausableSystem {

    @Mapper ComponentMapper<Physics> pm;
    @Mapper ComponentMapper<Spawner> sm;

    private boolean isPaused = false;

    private HeroControlSystem heroControlSystem;

    private LightSystem lightSystem;
    /**
     * Each hero beyond the first shortens spawn intervals, because the interval is divided by 1
     * plus this value per extra hero.
     */
    private final float heroScaling = 0.333f;
    /**
     * Recomputed at the start of each processing run and used as the divisor of every spawner's
     * frequency.
     */
    private float scaleFactor = 1f;
    /**
     * Level time is captured once per run, so every spawner in that run compares against the same
     * instant.
     */
    private long now;


    private Random rng;

    private ViewUtils viewUtils;
    /**
     * Unit directions to the eight neighbouring spots around a spawner, axes first and then
     * diagonals. Diagonal spots lie spawnDist times the square root of two away, since they are
     * not normalised.
     */
    private final float[][] spawnOffsets = new float[][] {
            {-1,0},{0,-1},{1,0},{0,1},{-1,-1},{-1,1},{1,-1},{1,1}
    };
    /**
     * Keyed by monster name, unlike skellyAnimSpeeds, which spawn reads by skeleton name.
     */
    private HashMap<String, SkeletonData> skeletonData;
    MonsterList mobList;
    TriggerSystem triggerSystem;

    private PhysicsSystem physicsSystem;
    private HashMap<String, AnimSpeeds> skellyAnimSpeeds;

    public SpawnerSystem(ViewUtils viewUtils, MonsterList monsters, TriggerSystem triggerSystem, HashMap<String, SkeletonData> skeletonData, HashMap<String, AnimSpeeds> skellyAnimSpeeds) {
        // Only entities holding both Physics and Spawner are processed, on an interval of 0.1.
        super(Aspect.getAspectForAll(Physics.class, Spawner.class), 0.1f);
        this.viewUtils = viewUtils;
        this.mobList = monsters;
        this.triggerSystem = triggerSystem;
        this.skeletonData = skeletonData;
        this.skellyAnimSpeeds = skellyAnimSpeeds;
        rng = new Random();
    }

    @Override
    public void initialize() {
        // Sibling systems are fetched here, so initialize must run before any processing or
        // spawning. spawn tolerates a null lightSystem, but processEntities reads
        // heroControlSystem without a check.
        physicsSystem = world.getSystem(PhysicsSystem.class);
        heroControlSystem = world.getSystem(HeroControlSystem.class);
        lightSystem = world.getSystem(LightSystem.class);
        super.initialize();
    }

    @Override
    public void finalize() throws Throwable {
        physicsSystem = null;
        heroControlSystem = null;
        super.finalize();
    }

    /**
     * Builds one monster from the MonsterData named name at position, with facing in radians,
     * health scaled by strength and an initial velocity. An unknown name is only logged. The order
     * of steps matters: behaviors adjust the combatant before it is attached, and the sprite's
     * colors are settled before SpriteEffect records them as the originals.
     */
    public void spawn(String name, Vector2 position, float facing, int strength, Vector2 velocity) {

        Entity mob = world.createEntity();
        MonsterData mobData = mobList.monsters.get(name);
        if (mobData != null) {
            Physics mobPhysics = new Physics();
            mobPhysics.startX = position.x;
            mobPhysics.startY = position.y;
            mobPhysics.collisionBoxW = mobData.collisionRadius;
            mobPhysics.collisionBoxH = mobData.collisionRadius;
            mobPhysics.mobile = !mobData.fixedPosition;
            mobPhysics.speed = mobData.moveSpeed;
            mobPhysics.isSphere = true;
            mobPhysics.startVelX = velocity.x;
            mobPhysics.startVelY = velocity.y;
            mobPhysics.startAngle = facing;
            // Jitters density by up to 5% either way: nextFloat in [0,1) gives a factor in [0.95,
            // 1.05).
            mobPhysics.density = mobData.density * (1f + 0.1f * (rng.nextFloat()-0.5f));

            // Collision categories:
            //   monster 2, boss 256, flying monster 512,
            //   small monster 4096, small flying monster 8192
            // Collision filters:
            //   gnd monster 15999, boss 3421, flying monster 15903,
            //   tiny monster 13951, tiny flying monster 13855

            short mobCategory = Constants.CATEGORY_MONSTER;
            short mobFilter = Constants.MASK_MONSTER;

            // Boss settings win over flying and tiny. Only non-boss monsters are split by flying
            // and then by tiny, and a plain ground monster keeps the defaults set above.
            if (mobData.boss) {
                mobCategory = Constants.CATEGORY_BOSS_MONSTER;
                mobFilter = Constants.MASK_BOSS_MONSTER;
            } else if (mobData.flying) {
                if (!mobData.tiny) {
                    mobCategory = Constants.CATEGORY_FLYING_MONSTER;
                    mobFilter = Constants.MASK_FLYING_MONSTER;
                } else {
                    mobCategory = Constants.CATEGORY_TINY_FLYING_MONSTER;
                    mobFilter = Constants.MASK_TINY_FLYING_MONSTER;
                }
            } else {
                if (mobData.tiny) {
                    mobCategory = Constants.CATEGORY_TINY_MONSTER;
                    mobFilter = Constants.MASK_TINY_MONSTER;
                }
            }
            mobPhysics.category = mobCategory;
            mobPhysics.filter = mobFilter;
            mobPhysics.userData = name;
            mob.addComponent(mobPhysics);

            Mobile mobile = new Mobile();
            // A monster launched with speed above 0.1 (squared length over 0.01) gets 250 time
            // units of uncontrolled movement. The timer path passes Vector2.Zero, so timed spawns
            // get 0.
            mobile.uncontrolledTime = velocity.len2() > 0.01f ? 250 : 0;
            mob.addComponent(mobile);

            Monster monster = new Monster();
            monster.name = name;
            // Starts the think clock at spawn time rather than at 0.
            monster.lastThinkTime = GameTime.getLevelTime();
            monster.currentBehavior = null;
            monster.lastActionDuration = 0;
            monster.movementWaitTime = 0;
            monster.flying = mobData.flying;
            monster.boss = mobData.boss;
            mob.addComponent(monster);

            Combatant combatant = new Combatant();
            combatant.maxHealth = mobData.maxHealth;
            // Health is maxHealth scaled by strength in thirds, then floored. Strength 3 gives
            // full health, maxHealth 100 with strength 2 gives floor(66.67) = 66, and strength 0
            // gives 0 health.
            combatant.health = (int)Math.floor(combatant.maxHealth * (strength / 3f));
            combatant.showsDamage = true;
            combatant.meleeDamage = 0;
            combatant.meleeSpeed = 0;
            combatant.rangeDamage = 0;
            combatant.fireRate = 0;
            combatant.shotSpeed = 0;
            combatant.magicResistance = mobData.magicResistance;
            combatant.rangeResistance = mobData.rangeResistance;
            combatant.meleeResistance = mobData.meleeResistance;
            combatant.magicDamage = 0;
            combatant.faction = Combatant.Faction.MONSTERS;
            combatant.scoreShoot = mobData.scoreShoot;
            combatant.scoreHit = mobData.scoreHit;
            combatant.scoreMagic = mobData.scoreMagic;
            combatant.scoreKill = mobData.scoreKill;
            combatant.scoreCategory = "monsters/"+mobData.spriteName;
            combatant.stunTime = 0;
            combatant.soundCategory = mobData.soundCategory;

            // Every monster fades out on death, and deathEffects only adds extra actions on top of
            // that.
            combatant.deathAction = DeathEffectFadeOut.class;
            if (mobData.deathEffects != null) {
                combatant.extraDeathActions = new ArrayList<>();
                // Each name resolves to the class com.dortaren.glove.combat.DeathEffect
                // plus that name. Names with no matching class are logged and skipped.
                for (String effectName : mobData.deathEffects) {
                    Class<? extends AbstractDeathEffect> effect = null;
                    try {
                        effect = (Class<? extends AbstractDeathEffect>) Class.forName("com.dortaren.glove.combat.DeathEffect"+effectName);
                    } catch (ClassNotFoundException e) {
                        Gdx.app.error("MetalGlove", "Could not find death effect '"+effectName+"'");
                    }
                    if (effect != null) {
                        combatant.extraDeathActions.add(effect);
                    }
                }
            }
            combatant.deathCategory = mobData.deathCategory;
            combatant.deathCounter = 1000;

            // Each behavior may attach its own component (null means none) and tune the combatant,
            // which is why the combatant is attached only after this loop.
            for (AbstractBehavior behavior : mobData.behaviors) {
                Component component = behavior.createComponent();
                if (component != null)
                    mob.addComponent(component);
                behavior.setupCombatant(combatant);
            }

            mob.addComponent(combatant);

            Sprite sprite = new Sprite();
            sprite.name = mobData.spriteName;
            sprite.category = "monsters";
            sprite.layer = Sprite.Layer.ACTORS;
            sprite.scaleX = mobData.size;
            sprite.scaleY = mobData.size;
            // The combatant's damage color is the default tint. An explicit 3-value color (alpha
            // 1) or 4-value color from MonsterData replaces it and turns damage display off; lists
            // of any other size are ignored.
            Color damageColor = combatant.getDamageColor();
            Color defaultColor = damageColor;
            if (mobData.color != null) {
                if (mobData.color.size() == 3) {
                    defaultColor = new Color(mobData.color.get(0), mobData.color.get(1), mobData.color.get(2), 1f);
                    combatant.showsDamage = false;
                }else if (mobData.color.size() == 4) {
                    defaultColor = new Color(mobData.color.get(0), mobData.color.get(1), mobData.color.get(2), mobData.color.get(3));
                    combatant.showsDamage = false;
                }
            }
            mob.addComponent(sprite);

            // The string "none" counts as no skeleton, the same as null.
            if (mobData.skeleton != null && !"none".equals(mobData.skeleton)) {
                sprite.skelly = new Skelly();
                if (mobData.colorSlots != null)
                    sprite.skelly.colorSlots = mobData.colorSlots.toArray(new String[mobData.colorSlots.size()]);
                // Skeleton data is fetched by monster name, while the animation speeds below use
                // the skeleton name.
                SkeletonData skelData = skeletonData.get(name);
                AnimationStateData stateData = new AnimationStateData(skelData);

                sprite.skelly.skeleton = new Skeleton(skelData);
                sprite.skelly.state = new AnimationState(stateData);
                sprite.skelly.animSpeedMults = skellyAnimSpeeds.get(mobData.skeleton);
                // With color slots, only those slots are tinted and the skeleton's own color is
                // left as created; otherwise the whole skeleton takes the tint.
                if (sprite.skelly.colorSlots != null) {
                    for (String slotName : sprite.skelly.colorSlots) {
                        sprite.skelly.skeleton.findSlot(slotName).getColor().set(defaultColor);
                    }
                } else {
                    sprite.skelly.skeleton.getColor().set(defaultColor);
                }
            } else {
                // Without a skeleton, a damage-showing sprite copies only the RGB of the damage
                // color and keeps its own alpha. Otherwise the sprite takes defaultColor as its
                // color object.
                if (combatant.showsDamage) {
                    sprite.color.r = damageColor.r;
                    sprite.color.g = damageColor.g;
                    sprite.color.b = damageColor.b;
                } else {
                    sprite.color = defaultColor;
                }
            }

            // Records the spawn-time colors that SpriteEffectSystem later blends effects over. For
            // a slotted skeleton, the overall original is the skeleton's current color and every
            // slot maps to the same defaultColor instance.
            SpriteEffect effectComponent = new SpriteEffect();
            if (sprite.skelly != null && mobData.colorSlots != null) {
                effectComponent.originalColor.set(sprite.skelly.skeleton.getColor());
                effectComponent.originalSlotColors = new HashMap<>(sprite.skelly.colorSlots.length);
                for (String slotName : sprite.skelly.colorSlots)
                    effectComponent.originalSlotColors.put(slotName, defaultColor);
            } else {
                effectComponent.originalColor.set(defaultColor);
            }
            mob.addComponent(effectComponent);

            Animated animated = new Animated();
            animated.animations = mobData.animations;
            animated.elapsedTime = 0;
            mob.addComponent(animated);
            animated.state = mobData.initAnimState;

            // A light pulse is attached only when a LightSystem exists in the world and the
            // monster defines one.
            if (lightSystem != null && mobData.lightPulse != null)
                mobData.lightPulse.addToEntity(mob, lightSystem.getLighting());

            // The trigger fires only after the entity is in the world, under "Spawn" followed by
            // the monster name.
            mob.addToWorld();
            triggerSystem.trigger("Spawn"+name);
        } else {
            Gdx.app.log("MetalGlove", "Missing monster "+name);
        }
    }

    @Override
    protected void inserted(Entity e) {
        Spawner spawner = sm.get(e);
        // Staggers new spawners by a random delay below a tenth of frequency: frequency 5000 gives
        // 0 to 499. Because of the cast and integer division, frequency must be at least 10, or
        // nextInt receives a bound of 0 and throws.
        spawner.nextSpawnTime = GameTime.getLevelTime() + rng.nextInt((int)spawner.frequency * 10 / 100);
    }

    @Override
    protected void processEntities(ImmutableBag<Entity> entities) {
        // Zero or one hero gives 1, since the negative term is clamped to 0. Two heroes give 1.333
        // and three give 1.666.
        scaleFactor = 1f + Math.max(0f , heroScaling * (heroControlSystem.heroes.size()-1));
        now = GameTime.getLevelTime();
        super.processEntities(entities);
    }

    @Override
    protected void process(Entity e) {
        Spawner spawner = sm.get(e);
        // While paused, nextSpawnTime is left untouched, so a spawner whose time has passed fires
        // on the first run after unpause.
        if (!isPaused) {
            if (spawner.nextSpawnTime <= now) {
                // At the live monster cap, the spawner retries 100 to 220 time units later instead
                // of waiting a full cycle.
                if (Constants.MAX_MONSTER_COUNT <= world.getSystem(MonsterControlSystem.class).getActives().size())  {
                    spawner.nextSpawnTime = now + 100 + rng.nextInt(121);
                    return;
                }
                //spawn monster
                long spawnTime = (long) (spawner.frequency / scaleFactor);
                // The interval is shortened by scaleFactor and then jittered by about 5% each way.
                // Frequency 5000 with two heroes gives spawnTime 3750 and spawnRandomization 187,
                // so the next time lands 3563 to 3936 after now. spawnTime must be at least 20 so
                // nextInt gets a positive bound.
                int spawnRandomization = (int) (spawnTime/20);
                spawner.nextSpawnTime = now + spawnTime + rng.nextInt(spawnRandomization * 2) - spawnRandomization;
                Physics physics = pm.get(e);
                Vector2 spawnerPos = physics.body.getPosition();
                // The schedule has already advanced, so a spawner too far off screen skips this
                // cycle rather than firing once it comes into view.
                boolean isOnScreen = viewUtils.isOnScreen(spawnerPos, Constants.MAX_OFFSCREEN_SPAWNER_RANGE, Constants.MAX_OFFSCREEN_SPAWNER_RANGE);
                if (isOnScreen) {

                    MonsterData mobData = mobList.monsters.get(spawner.mobName);
                    if (mobData == null) {
                        Gdx.app.error("MetalGlove", "Missing monster "+spawner.mobName);
                        return;
                    }
                    float monsterRadius = mobData.collisionRadius;

                    // spawnCount falls between min and max-1 when max exceeds min, and is exactly
                    // min otherwise.
                    int range = spawner.maxSpawnPerCycle - spawner.minSpawnPerCycle;
                    int spawnCount = spawner.minSpawnPerCycle;
                    if (range > 0) {
                        spawnCount += rng.nextInt(range);
                    }
                    // Places a new monster just clear of the spawner's box width plus the
                    // monster's own radius, with a floor of 1.
                    float spawnDist = Math.max(1f, physics.collisionBoxW + monsterRadius +0.01f);
                    Vector2 pos = new Vector2(0,0);
                    // The mask is picked as in spawn for flying and tiny monsters; any other
                    // monster, bosses included, is tested with the ground monster mask.
                    short mobMask = Constants.MASK_MONSTER;
                    if (mobData.flying) {
                        if (mobData.tiny)
                            mobMask = Constants.MASK_TINY_FLYING_MONSTER;
                        else
                            mobMask = Constants.MASK_FLYING_MONSTER;
                    } else {
                        if (mobData.tiny)
                            mobMask = Constants.MASK_TINY_MONSTER;
                    }
                    for (int toSpawn = 0; toSpawn < spawnCount; toSpawn++) {
                        // Each monster starts the search at a random direction and walks all eight
                        // spots in turn. The first spot where a sphere of its radius fits wins,
                        // and if none fits that monster is skipped.
                        int spawnStartOffset = rng.nextInt(spawnOffsets.length);
                        for (int idx = 0; idx < spawnOffsets.length; idx++) {
                            int spawnIdx = (idx+spawnStartOffset) % spawnOffsets.length;
                            float[] offset = spawnOffsets[spawnIdx];
                            pos.set(spawnerPos);
                            pos.add(offset[0] * spawnDist, offset[1] * spawnDist);
                            if (physicsSystem.canPlaceSphereAt(monsterRadius, pos.x, pos.y, mobMask, Constants.CATEGORY_MONSTER_BLOCKING_SENSOR)) {
                                // Faces away from the spawner: offset {1,0} gives 0 radians, {0,1}
                                // gives pi/2 and {-1,-1} gives -3pi/4.
                                float facing = (float) Math.atan2(offset[1], offset[0]);
                                spawn(spawner.mobName, pos, facing, spawner.strength, Vector2.Zero);
                                break;
                            } // else not a valid spawn position
                        }
                    }

                }
            }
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
    public boolean isPaused() {
        return isPaused;
    }


}
