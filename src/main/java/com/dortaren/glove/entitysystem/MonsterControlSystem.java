package com.dortaren.glove.entitysystem;

import com.artemis.Aspect;
import com.artemis.ComponentMapper;
import com.artemis.Entity;
import com.artemis.EntitySystem;
import com.artemis.annotations.Mapper;
import com.artemis.utils.ImmutableBag;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.dortaren.glove.Constants;
import com.dortaren.glove.ContactBroadcaster;
import com.dortaren.glove.GameTime;
import com.dortaren.glove.MonsterData;
import com.dortaren.glove.MonsterList;
import com.dortaren.glove.PausableSystem;
import com.dortaren.glove.ViewUtils;
import com.dortaren.glove.ai.AbstractBehavior;
import com.dortaren.glove.ai.AbstractMovementBehavior;
import com.dortaren.glove.animation.EntityAnimState;
import com.dortaren.glove.component.Animated;
import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.component.Mobile;
import com.dortaren.glove.component.Monster;
import com.dortaren.glove.component.Physics;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Runs monster behaviors. Each monster belongs to one of seven think buckets, and only one bucket
 * is processed per pass, so a monster acts every seventh pass.
 */
public class MonsterControlSystem extends EntitySystem implements ContactListener, PausableSystem {

    static final float sqrt2 = (float) Math.sqrt(2.0);

    @Mapper ComponentMapper<Monster> mm;
    @Mapper ComponentMapper<Animated> asm;
    @Mapper ComponentMapper<Mobile> mobilemapper;
    @Mapper ComponentMapper<Physics> pm;
    @Mapper ComponentMapper<Combatant> cm;

    HeroControlSystem heroControlSystem;
    PhysicsSystem physicsSystem;
    /**
     * Buckets run 0 through 6 inclusive, seven in all.
     */
    private final int MAX_THINK_BUCKET = 6;

    /**
     * Per monster type counters.
     */
    public class MonsterStats {
        public int totalCount = 0; // total count of this type created
        public int totalKilled = 0; // # you've killed
    }

    /**
     * Information about all the monster IDs represented in the level.
     */
    public HashMap<String, MonsterStats> stats;

    /** Current status of the system. Paused systems do nothing on process or contact. */
    private boolean isPaused = false;
    /** The level time of each think bucket's last pass. */
    private long[] lastUpdateTimes = new long[MAX_THINK_BUCKET + 1];

    private int currentThinkBucket = 0;
    private int nextNewMonsterBucket = 0;

    private Random rng = new Random();

    private ViewUtils viewUtils;

    MonsterList mobList;

    public MonsterControlSystem(ViewUtils viewUtils, ContactBroadcaster contactBroadcaster, MonsterList monsters) {
        super(Aspect.getAspectForAll(Monster.class, Combatant.class, Physics.class));
        this.viewUtils = viewUtils;
        this.mobList = monsters;

        contactBroadcaster.addListener(this);
    }

    @Override
    protected void initialize() {
        heroControlSystem = world.getSystem(HeroControlSystem.class);
        physicsSystem = world.getSystem(PhysicsSystem.class);

        stats = new HashMap<String, MonsterStats>(mobList.monsters.size());
        for (Map.Entry<String, MonsterData> entry : mobList.monsters.entrySet()) {

            MonsterData mobData = entry.getValue();
            for (AbstractBehavior behavior : mobData.behaviors) {
                behavior.init(world, physicsSystem);
            }
            // Stats are keyed by MonsterData.name; inserted() looks them up by the Monster's name
            // and skips counting when there is no match.
            stats.put(mobData.name, new MonsterStats());
        }
    }



    /**
     * Think about what to do and what reaction to do to your current situation.
     * @param e
     */
    private void think(Entity e, Monster monster, MonsterData mobData, Entity closestHero) {
        Physics physics = pm.get(e);
        Body body = physics.body;
        Vector2 mobPos = body.getPosition();

        boolean shouldThink;
        // only think when we are on or near the screen, or when angry.
        boolean isOnScreen = viewUtils.isOnScreen(mobPos, physics.collisionBoxW*2+1, physics.collisionBoxH*2+1);

        if (!monster.isAngry && !isOnScreen) shouldThink = false;
        else shouldThink = true;


        // SEE WHAT YOUR CURRENT BEHAVIOR DOES
        boolean shouldStop;
        if (shouldThink) {

            boolean didAct = false;
            // if new behavior runs, may clobber any old possible ones
            for (AbstractBehavior behavior : mobData.behaviors) {

                if (behavior == monster.currentBehavior) {
                    didAct = behavior.behave(e, closestHero);
                    if (!didAct) monster.currentBehavior = null;
                } else {

                    // start the behavior with its configured probability
                    if (behavior.probability > .999999f || rng.nextFloat() < behavior.probability) {
                        didAct = behavior.start(e, closestHero);
                    } else {
                        didAct = false;
                    }
                    if (didAct) {
                        // The old behavior is stopped only after the new one has started.
                        if (monster.currentBehavior != null) {
                            ((AbstractBehavior) monster.currentBehavior).stop(e, closestHero);
                        }
                        monster.currentBehavior = behavior;
                    }
                }

                if (didAct) break;
            }
            shouldStop = !didAct;
        } else {
            shouldStop = true;
        }


        // TAKE A NEW ACTION.
        if (shouldStop) {
            // if no behavior acted, you are no longer angry.
            monster.isAngry = false;

            // Stop animation.
            Animated animComp = asm.get(e);
            animComp.state = EntityAnimState.IDLE;
                monster.currentBehavior = null;

                // Attempt to stop within interval rather than wait until costly contact.
                Mobile mobile = mobilemapper.get(e);
                // len2 above .01 means a stored movement longer than 0.1.
                if (mobile.currentMovement.len2() > .01f) {
                    // Pushes against the stored movement, scaled by mass. Example: movement (2, 0)
                    // and mass 3 give a force of (-6, 0). scl changes currentMovement, so it must
                    // be zeroed afterward.
                    body.applyForceToCenter(mobile.currentMovement.scl(-1f * body.getMass()), true);
                    mobile.currentMovement.set(0, 0);
                }
                // reset the action duration.
                monster.lastActionDuration = 0;
        }

    }


    @Override
    protected final void inserted(Entity e) {
        super.inserted(e);
        // assign think buckets round-robin
        Monster monster = mm.get(e);
        // Buckets are handed out round robin, so monsters spread evenly over the seven buckets.
        monster.thinkBucket = nextNewMonsterBucket;

        nextNewMonsterBucket++;
        if (nextNewMonsterBucket>MAX_THINK_BUCKET) nextNewMonsterBucket = 0;

        MonsterStats mobStats = stats.get(monster.name);
        if (mobStats != null) {
            mobStats.totalCount++;
        }

    }

    @Override
    protected final void removed(Entity e) {
        super.removed(e);
    }

    @Override
    protected final void processEntities(ImmutableBag<Entity> entities) {
        long now = GameTime.getLevelTime();
        // Only the current bucket's monsters act, so their elapsed time runs from that bucket's
        // last pass, seven passes back.
        long deltaTime = now - lastUpdateTimes[currentThinkBucket];
        // The timestamp updates before the pause check, so a pass that returns early still moves
        // it forward.
        lastUpdateTimes[currentThinkBucket] = now;

        if (isPaused) return;

        int s = entities.size();
        for (int i = 0; s > i; i++) {
            Entity e = entities.get(i);
            processEntity(e, deltaTime);
        }

        currentThinkBucket++;
        if (currentThinkBucket>MAX_THINK_BUCKET) currentThinkBucket = 0;



    }

    @Override
    protected boolean checkProcessing() {
        if (isPaused) return false;
        else return true;
    }



    protected void processEntity(Entity e, long deltaTime) {
        if (isPaused) return;

        Monster monster = mm.get(e);
        // Monsters outside the current bucket skip this pass entirely, including the death and
        // stun handling.
        if (monster.thinkBucket != currentThinkBucket) return;
        Combatant combatant = cm.get(e);
        Physics physics = pm.get(e);
        Mobile mobile = mobilemapper.get(e);


        if (combatant.health <= 0) {
            Animated animState = asm.get(e);
            Body body = physics.body;
            animState.state = EntityAnimState.DEAD;
            monster.currentBehavior = null;
            // DYING stops all velocity unless the monster is uncontrolled.
            if (mobile.currentMovement.len2() > .01f) {
                // While uncontrolled the body keeps its velocity, and only the stored movement is
                // cleared.
                if (mobile.uncontrolledTime <=0) body.setLinearVelocity(0,0);
                mobile.currentMovement.set(0, 0);
            }

        } else {
            // count down uncontrolled time.

            if (mobile.uncontrolledTime > 0) {
                // Clamped at zero so the check below sees the moment control comes back.
                mobile.uncontrolledTime = Math.max(0, mobile.uncontrolledTime - deltaTime);

                if (mobile.uncontrolledTime <= 0) { // monster was just in other motion. Stop.
                    mobile.currentMovement.set(0, 0);
                }

            } else if (combatant.stunTime > 0) {

                Animated animState = asm.get(e);
                Body body = physics.body;
                animState.state = EntityAnimState.STUNNED;
                monster.currentBehavior = null;
                // STUNNED stops all velocity unless the monster is uncontrolled.
                if (mobile.currentMovement.len2() > .01f) {
                    if (mobile.uncontrolledTime <=0) body.setLinearVelocity(0,0);
                    mobile.currentMovement.set(0, 0);
                }
            } else {
                MonsterData mobData = mobList.monsters.get(monster.name);


                Body body = physics.body;
                Vector2 mobPos = body.getPosition();
                // find the closest hero
                HeroControlSystem.ClosestHeroResults closestHeroResult = heroControlSystem.closestHeroToPos(mobPos, false);

                this.think(e, monster, mobData, closestHeroResult.hero);
            }

        }

    }

    /**
     * Stops a monster's movement behavior when it collides with something that is not an entity
     * or with an entity of certain physics categories.
     * @param contact
     */
    @Override
    public void beginContact(Contact contact) {
        if (isPaused) return;

        Entity e1 = (Entity) contact.getFixtureA().getBody().getUserData();
        Entity e2 = (Entity) contact.getFixtureB().getBody().getUserData();

        // The monster may be either fixture; when fixture A's body is not a monster, fixture B's
        // is taken.
        if (e1 == null || mm.getSafe(e1) == null) {
            Entity swap = e1;
            e1 = e2;
            e2 = swap;
        }
        if (e1==null) return;

        Monster m = mm.getSafe(e1);
        if (m==null) return; // only applies to monsters

        boolean shouldStop;
        if (e2==null) {
            shouldStop = true; // the other body is not an entity
        } else {
            shouldStop = false;
        }


        if (e2!=null) {
            Physics e2phys = pm.getSafe(e2);
            if (e2phys != null) {
                // these categories stop monster movement.
                if ((e2phys.category & Constants.ANY_SCENERY) != 0) {
                    shouldStop = true;
                }
            }
        }



        // only movement behaviors are stopped.
        if (shouldStop && AbstractMovementBehavior.class.isInstance(m.currentBehavior)) {

            Physics physics = pm.get(e1);
            Animated animState = asm.get(e1);
            Body body = physics.body;
            animState.state = EntityAnimState.IDLE;

            // cancel the current movement force.
            Mobile mobile = mobilemapper.get(e1);
            // This threshold is lower than the .01 used in think(): any movement longer than about
            // 0.03 is cancelled.
            if (mobile.currentMovement.len2() > .001f) {
                body.applyForceToCenter(mobile.currentMovement.scl(-1f * body.getMass()), true);
                mobile.currentMovement.set(0, 0);
            }
            m.currentBehavior = null;
        }
    }

    @Override
    public void endContact(Contact contact) {

    }


    @Override
    public void preSolve(Contact contact, Manifold oldManifold) {

    }

    @Override
    public void postSolve(Contact contact, ContactImpulse impulse) {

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
