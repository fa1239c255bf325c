/*
 * Arms trap floors when a hero touches them and fires them after a countdown. beginContact marks a
 * TrapFloor as triggered, records the level time and plays a glow pulse. process then reduces the
 * floor's delay by the elapsed level time each frame. When the delay reaches zero, it deactivates
 * the floor, asks TriggerSystem to fire the floor's group at the floor's position and range, and
 * plays a trap sound.
 */
package com.dortaren.glove.entitysystem;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import com.artemis.Aspect;
import com.artemis.ComponentMapper;
import com.artemis.Entity;
import com.artemis.annotations.Mapper;
import com.artemis.systems.EntityProcessingSystem;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.dortaren.glove.ContactBroadcaster;
import com.dortaren.glove.GameTime;
import com.dortaren.glove.PausableSystem;
import com.dortaren.glove.SoundSystem;
import com.dortaren.glove.TriggerSystem;
import com.dortaren.glove.animation.SpriteAccessor;
import com.dortaren.glove.component.Hero;
import com.dortaren.glove.component.Physics;
import com.dortaren.glove.component.TrapFloor;
import com.dortaren.glove.component.TrapWall;

public class ContactTrapSystem extends EntityProcessingSystem implements ContactListener, PausableSystem {
    @Mapper
    ComponentMapper<Hero> hm;
    @Mapper
    ComponentMapper<Physics> pm;
    @Mapper ComponentMapper<TrapFloor> tfm;
    @Mapper ComponentMapper<TrapWall> twm;

    boolean isPaused = false;
    TweenManager tweenManager;
    TriggerSystem triggerSystem;

    @SuppressWarnings("unchecked")
    public ContactTrapSystem(ContactBroadcaster contactBroadcaster, TriggerSystem triggerSystem, TweenManager tweenManager) {
        super(Aspect.getAspectForAll(Physics.class, TrapFloor.class));
        contactBroadcaster.addListener(this);
        this.tweenManager = tweenManager;
        this.triggerSystem = triggerSystem;
    }

    @Override
    public void beginContact(Contact contact) {
        // Deal with hero hitting a trap floor
        Entity e1 = (Entity)contact.getFixtureA().getBody().getUserData();
        Entity e2 = (Entity)contact.getFixtureB().getBody().getUserData();

        TrapFloor floor = null;
        Hero hero = null;

        // Each body is checked for both components, so one entity holding both would satisfy the
        // test alone. The second body only fills roles that are still empty.
        if (e1 != null) {
            floor = tfm.getSafe(e1);
            hero = hm.getSafe(e1);
        }

        if (e2 != null) {
            if (floor == null)  {
                floor = tfm.getSafe(e2);
            }   // Assume only one trap floor per contact
            if (hero == null)   {
                hero = hm.getSafe(e2);
            }   // Assume only one hero per contact
        }

        // If the contact is between a trap floor and a hero, trigger the floor
        if (floor != null && hero != null)  {
            // triggered stays set, so further contacts during the countdown neither restart the
            // delay nor replay the glow.
            if (!floor.triggered) {
                floor.lastTriggerUpdate = GameTime.getLevelTime();
                floor.triggered = true;
                playTrapAnimation(floor);
            }
        }
    }

    @Override
    public void endContact(Contact contact) {
        // Do nothing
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
    protected void process(Entity e) {
        if (isPaused)   {
            return;
        }
        TrapFloor floor = tfm.get(e);
        if (floor.active && floor.triggered) {

            // Check if count down has ended
            long now = GameTime.getLevelTime();
            long delta = now - floor.lastTriggerUpdate;
            // The elapsed level time is subtracted from the delay, which is clamped at zero.
            // Example: delay 500, last update 1000 and now 1200 leave a delay of 300, and the next
            // frame measures from 1200.
            floor.delay = (int)Math.max(0, floor.delay - delta);
            floor.lastTriggerUpdate = now;

            if (floor.delay <= 0) {
                // Clearing active stops the countdown and makes each floor fire once, because the
                // check above needs both active and triggered.
                floor.active = false;
                Vector2 floorPos = pm.getSafe(e).body.getPosition();
                triggerSystem.trigger(floor.group, floorPos, floor.range);
                SoundSystem.getInstance().playOneShot("level", "trap");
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
    public boolean isPaused()   {
        return isPaused;
    }

    private void playTrapAnimation(TrapFloor t) {
        // Resets the glow to transparent, fades it in over 0.2, then fades it out over 1.5.
        Timeline.createSequence()
                .push(Tween.set(t.glow, SpriteAccessor.OPACITY).target(0f))
                .push(Tween.to(t.glow, SpriteAccessor.OPACITY, 0.2f).target(1f))
                .push(Tween.to(t.glow, SpriteAccessor.OPACITY, 1.5f).target(0f))
                .start(tweenManager);
    }
}
