/*
 * Moves a hero between paired teleporter pads. When a hero's body starts touching a pad, the
 * system picks another pad in the same group that is within range and where the hero's shape fits,
 * writes its position into the hero's Hero component as the destination, and plays a flash, light
 * and spin effect on both pads. Only pads registered with addTeleporter can be destinations. The
 * ignoringContact map ties each hero to the pad it was sent to, so arriving there does not send it
 * back, and endContact releases that tie when the hero steps off the pad.
 */
package com.dortaren.glove.entitysystem;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Elastic;
import aurelienribon.tweenengine.equations.Sine;

import com.artemis.Aspect;
import com.artemis.ComponentMapper;
import com.artemis.Entity;
import com.artemis.annotations.Mapper;
import com.artemis.systems.EntityProcessingSystem;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.dortaren.glove.Constants;
import com.dortaren.glove.ContactBroadcaster;
import com.dortaren.glove.PausableSystem;
import com.dortaren.glove.animation.LightAccessor;
import com.dortaren.glove.animation.SpriteAccessor;
import com.dortaren.glove.component.Hero;
import com.dortaren.glove.component.Lights;
import com.dortaren.glove.component.Physics;
import com.dortaren.glove.component.Teleporter;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactTeleportSystem extends EntityProcessingSystem implements ContactListener, PausableSystem  {

    @Mapper
    ComponentMapper<Hero> hm;
    @Mapper
    ComponentMapper<Lights>  lm;
    @Mapper
    ComponentMapper<Physics> pm;
    @Mapper
    ComponentMapper<Teleporter> tm;

    /**
     * Maps a group name to its registered pads. Only entities listed here can be chosen as
     * destinations, and an entity added twice is listed twice.
     */
    private HashMap<String, ArrayList<Entity>> teleporters = new HashMap<>(4);
    private boolean isPaused = false;
    /**
     * Maps a hero entity to the pad it was last sent to. A hero has at most one ignored pad, and
     * the next teleport replaces it.
     */
    private HashMap<Entity, Entity> ignoringContact = new HashMap<>(4);
    TweenManager tweenManager;
    /**
     * Fetched in initialize and used to test whether the hero's shape fits at a candidate pad.
     */
    PhysicsSystem physicsSystem;

    public ContactTeleportSystem(ContactBroadcaster contactBroadcaster, TweenManager tweenManager)   {
        super(Aspect.getAspectForAll(Physics.class, Teleporter.class) );
        contactBroadcaster.addListener(this);
        this.tweenManager = tweenManager;
    }

    @Override
    public void initialize()    {
        physicsSystem = world.getSystem(PhysicsSystem.class);
        super.initialize();
    }

    @Override
    public void finalize() throws Throwable {
        physicsSystem = null;
        super.finalize();
    }

    /**
     * Creates the group's list on first use. If a source pad's group was never registered here,
     * beginContact has no list to search and ignores the contact.
     */
    public void addTeleporter(Entity e, String group) {
        // Add teleporter to a group so we only associate teleporters in the same group
        if (!teleporters.containsKey(group)) {
            teleporters.put(group, new ArrayList<Entity>());
        }
        ArrayList<Entity> teleporterList = teleporters.get(group);
        teleporterList.add(e);
    }

    @Override
    public void beginContact(Contact contact)   {
        // Only new contacts are blocked while paused. endContact still runs, so ignore links can
        // still be released during a pause.
        if (isPaused)    {
            return;
        }
        Entity e1 = (Entity)contact.getFixtureA().getBody().getUserData();
        Entity e2 = (Entity)contact.getFixtureB().getBody().getUserData();

        Entity teleporter = null;
        Entity hero = null;
        Teleporter tComponent = null;
        Hero hComponent = null;

        // Figure out which entity is hero and which is teleporter
        if (e1 != null) {
            tComponent = tm.getSafe(e1);
            if (tComponent != null) {
                teleporter = e1;
            }   else    {
                hComponent = hm.getSafe(e1);
                if (hComponent != null)   {
                    hero = e1;
                }
            }
        }
        // The second body is checked only for the role the first one did not fill. If the first is
        // a pad, the second must be a hero; otherwise the second must be a pad. Contacts between
        // two pads or two heroes stop at the null checks below.
        if (e2 != null) {
            if (teleporter == null) {
                tComponent = tm.getSafe(e2);
                if (tComponent != null) {
                    teleporter = e2;
                }
            }   else    {
                if (hero == null)    {
                    hComponent = hm.getSafe(e2);
                    if (hComponent != null) {
                        hero = e2;
                    }
                }
            }
        }
        if (teleporter == null || hero == null)  {
            return;
        }
        if (tComponent == null || hComponent == null)   {
            return;
        }

        // Avoid double-teleporting: even if contact stays active, we ignore contact until player walks out of trigger area
        Entity ignoredTeleporter = ignoringContact.get(hero);
        // A matching id means the hero is arriving at, or still standing on, the pad it was sent
        // to, so no new teleport starts.
        if (ignoredTeleporter != null)    {
            if (ignoredTeleporter.getId() == teleporter.getId()) {
                return;
            }
        }

        String group = tComponent.group;
        ArrayList<Entity> teleporterList = teleporters.get(group);
        if (teleporterList == null) {
            return;
        }

        // Find an unblocked teleporter in the same group that's nearest the teleporter the player just occupied
        Vector2 teleporterSourcePos = pm.get(teleporter).body.getPosition();
        Entity nearest = null;
        // The sentinel is never compared on its own, because the nearest == null test accepts the
        // first in-range candidate at any distance.
        float nearDist = 9999.9f;
        Physics heroPhys = pm.get(hero);
        Vector2 teleportPos = null;
        for (Entity e : teleporterList) {
            if (e.getId() != teleporter.getId()) {
                Physics teleporterPhys = pm.get(e);
                Vector2 pos = teleporterPhys.body.getPosition();
                float distX = Math.abs(pos.x - teleporterSourcePos.x);
                float distY = Math.abs(pos.y - teleporterSourcePos.y);
                // Candidates are ranked by the sum of the axis distances, but to be eligible each
                // axis distance must be within range, which is a square box around the source.
                // Example with source (0,0) and range 5: a candidate at (3,4) passes on both axes
                // and scores 7, while one at (6,0) fails on x.
                float newDist = distX + distY;

                if (tComponent.range >= distX && tComponent.range >= distY)   {
                    // The fit test runs only for candidates closer than the current best. A
                    // blocked pad is logged and skipped, and a farther free pad can still win.
                    if (nearest == null || newDist < nearDist)  {
                        // Check for blockages
                        // Check for wall blockage
                        Vector2 testPos = pos.cpy();
                        // Tests the hero's physics shape at the pad's position using the teleport
                        // mask. The copy keeps the stored destination separate from the body's
                        // position vector.
                        if (physicsSystem.canPlaceEntityAt(heroPhys, testPos.x, testPos.y, Constants.MASK_PLAYER_TELEPORT, (short)0)) {
                            nearest = e;
                            teleportPos = testPos;
                            nearDist = newDist;
                        }
                        else    {
                            Gdx.app.log("MetalGlove", "Can't teleport to teleporter at " + pos + " with destination of " + testPos + ": blocked");
                        }
                    }
                }
            }
        }

        if (nearest != null) {
            // Set the position of the hero to the position of the nearest, unblocked teleporter
            hComponent.teleportDestination = teleportPos;
            hComponent.teleportDirection = new Vector2(0, 0);
            ignoringContact.put(hero, nearest);   // Make sure the player doesn't teleport twice by walking into both
            // Kick off the effect
            playTeleportAnimation(tComponent, lm.get(teleporter));
            playTeleportAnimation(tm.get(nearest), lm.get(nearest));
        }
    }

    @Override
    public void endContact(Contact contact) {
        Fixture fixA = contact.getFixtureA();
        Fixture fixB = contact.getFixtureB();
        if (fixA == null || fixB == null)   {
            return;
        }

        Entity e1 = (Entity)fixA.getBody().getUserData();
        Entity e2 = (Entity)fixB.getBody().getUserData();

        Entity teleporter = null;
        Entity hero = null;
        Teleporter tComponent = null;
        Hero hComponent = null;

        // Figure out which entity is hero and which is teleporter
        if (e1 != null) {
            tComponent = tm.getSafe(e1);
            if (tComponent != null) {
                teleporter = e1;
            }   else    {
                hComponent = hm.getSafe(e1);
                if (hComponent != null)   {
                    hero = e1;
                }
            }
        }
        if (e2 != null) {
            if (teleporter == null) {
                tComponent = tm.getSafe(e2);
                if (tComponent != null) {
                    teleporter = e2;
                }
            }   else    {
                if (hero == null)    {
                    hComponent = hm.getSafe(e2);
                    if (hComponent != null) {
                        hero = e2;
                    }
                }
            }
        }
        if (teleporter == null || hero == null)  {
            return;
        }
        if (tComponent == null || hComponent == null)   {
            return;
        }

        Entity ignoredTeleporter = ignoringContact.get(hero);
        if (ignoredTeleporter != null)  {
            if (ignoredTeleporter.getId() == teleporter.getId())    {
                // Hero has walked out of trigger range. No longer ignoring this teleporter
                ignoringContact.remove(hero);
            }
        }
    }

    @Override
    public void preSolve(Contact contact, Manifold oldManifold) {
        // Do nothing
    }

    @Override
    public void postSolve(Contact contact, ContactImpulse impulse) {
        // Do nothing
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

    @Override
    public void process(Entity e) {

        // No specific updating taking place every loop
    }

    /**
     * isActivated stops effects from overlapping on one pad: the first call sets it and starts the
     * timeline, and later calls do nothing until the completion callback clears it. The flash
     * opacity and the first light's distance each rise for 0.2 and yoyo back once. Meanwhile the
     * glow rotation is reset to 0 and spun to 720 over 1 with an elastic ease.
     */
    private void playTeleportAnimation(Teleporter t, Lights l) {

        if (!t.isActivated) {
            t.isActivated = true;
            Timeline.createSequence()
                    .push(Timeline.createParallel()
                            .push(Tween.to(t.flash, SpriteAccessor.OPACITY, 0.2f).target(1).repeatYoyo(1, 0f).ease(Sine.OUT))
                            .push(Tween.to(l.lights.get(0).light, LightAccessor.DISTANCE, 0.2f).target(2).repeatYoyo(1, 0f).ease(Sine.OUT))
                            .push(Tween.set(t.glow, SpriteAccessor.ROTATION).target(0))
                            .push(Tween.to(t.glow, SpriteAccessor.ROTATION, 1).target(360 * 2).ease(Elastic.OUT)))
                    .push(Tween.call(new TeleporterEffectCompleteCallback(t)))
                    .start(tweenManager);
        }
    }

    /**
     * Clears the pad's isActivated flag when the timeline reaches its call step, so the next
     * teleport can replay the effect.
     */
    private class TeleporterEffectCompleteCallback implements TweenCallback {

        Teleporter t;

        public TeleporterEffectCompleteCallback(Teleporter t)   {
            this.t = t;
        }

        @Override
        public void onEvent(int type, BaseTween<?> source) {
            t.isActivated = false;
        }
    }
}
