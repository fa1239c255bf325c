/*
 * Runs plasma recharge pads. Box2D contacts from the ContactBroadcaster add a hero below full
 * plasma energy to a pad's chargingHeroes and remove it when the touch ends. The interval pass
 * moves energy from each occupied pad into its heroes. processEntities measures level time elapsed
 * between passes, and process spends it in steps of the pad's chargeRate, moving at most 5 energy
 * per hero per step out of the pad's totalCharge. The pad's glow sprite follows its state through
 * tweens: a quick pulse while charging, a slow idle pulse when vacated with charge left, and a
 * fade out once totalCharge reaches 0.
 */
package com.dortaren.glove.entitysystem;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Circ;

import com.artemis.Aspect;
import com.artemis.ComponentMapper;
import com.artemis.Entity;
import com.artemis.annotations.Mapper;
import com.artemis.systems.IntervalEntityProcessingSystem;
import com.artemis.utils.ImmutableBag;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.dortaren.glove.Constants;
import com.dortaren.glove.ContactBroadcaster;
import com.dortaren.glove.GameTime;
import com.dortaren.glove.PausableSystem;
import com.dortaren.glove.SoundSystem;
import com.dortaren.glove.TriggerSystem;
import com.dortaren.glove.animation.SpriteAccessor;
import com.dortaren.glove.component.Hero;
import com.dortaren.glove.component.RechargePad;

import java.util.ArrayList;

public class ContactRechargeSystem extends IntervalEntityProcessingSystem implements ContactListener, PausableSystem {

    @Mapper ComponentMapper<RechargePad> rpm;
    @Mapper ComponentMapper<Hero> hm;
    boolean isPaused = false;
    TweenManager tweenManager;
    TriggerSystem triggerSystem;

    /**
     * Level time of the previous pass; deltaTime is the gap to the current one and is added to
     * each occupied pad's chargingTime.
     */
    long lastProcessTime;
    long deltaTime;

    @SuppressWarnings("unchecked")
    public ContactRechargeSystem(ContactBroadcaster contactBroadcaster, TriggerSystem triggerSystem,
            TweenManager tweenManager) {
        // Artemis runs this system's entity pass only once 0.1 of accumulated world delta has
        // passed, not every frame.
        super(Aspect.getAspectForAll(RechargePad.class), 0.1f);

        contactBroadcaster.addListener(this);
        lastProcessTime = GameTime.getLevelTime();
        this.tweenManager = tweenManager;
        this.triggerSystem = triggerSystem;
    }

    private void activatePad(RechargePad pad, Hero hero) {

        // A hero already at full energy is not added, so it can never stop the sound or animation
        // for others in endContact.
        boolean chargeable = hero != null ? hero.plasmaEnergy() < Constants.PLASMA_MAX_ENERGY : false;

        // only a hero below full plasma energy starts charging
        if (chargeable) {
            boolean firstHero = pad.chargingHeroes.isEmpty();
            pad.chargingHeroes.add(hero);

            // Sound, trigger and pulse start only for the first hero on a pad that still has
            // charge. A hero stepping onto an empty pad is still added and is dropped again at the
            // next charge step.
            if (firstHero && pad.totalCharge != 0 && chargeable) {
                triggerSystem.trigger("PlasmaChargeStart");
                SoundSystem.getInstance().playLooped("level", "recharge");
                startRechargeAnimation(pad);
            }
        }

    }

    private void deactivatePad(RechargePad pad, Hero hero) {
        pad.chargingHeroes.remove(hero);
        // Sound and pulse stop only when the last charging hero leaves. On an empty pad,
        // stopRechargeAnimation does nothing, which keeps the disabled fade in place.
        if (pad.chargingHeroes.isEmpty()) {
            SoundSystem.getInstance().stopLooped("level", "recharge");
            stopRechargeAnimation(pad);
        }

    }

    @Override
    public void beginContact(Contact contact) {

        Entity e1 = (Entity) contact.getFixtureA().getBody().getUserData();
        Entity e2 = (Entity) contact.getFixtureB().getBody().getUserData();
        RechargePad pad = null;
        Hero hero = null;
        if (e1 != null) {
            pad = rpm.getSafe(e1);
            hero = hm.getSafe(e1);
        }
        if (e2 != null) {
            if (pad == null) {
                pad = rpm.getSafe(e2);
            }
            if (hero == null) {
                hero = hm.getSafe(e2);
            }

        }

        if (pad == null || hero == null) {
            return;
        }

        activatePad(pad, hero);

    }

    @Override
    public void endContact(Contact contact) {
        Fixture fixA = contact.getFixtureA();
        Fixture fixB = contact.getFixtureB();
        // Fixtures are null-checked before use, unlike in beginContact.
        if (fixA != null && fixB != null) {
            Entity e1 = (Entity) fixA.getBody().getUserData();
            Entity e2 = (Entity) fixB.getBody().getUserData();
            RechargePad pad = null;
            Hero hero = null;
            if (e1 != null) {
                pad = rpm.getSafe(e1);
                hero = hm.getSafe(e1);
            }
            if (e2 != null) {
                if (pad == null) {
                    pad = rpm.getSafe(e2);
                }
                if (hero == null) {
                    hero = hm.getSafe(e2);
                }

            }
            // The contains check means only heroes that actually joined in activatePad are
            // deactivated.
            if (pad != null && hero != null && pad.chargingHeroes.contains(hero)) {
                deactivatePad(pad, hero);
            }

        }
    }

    @Override
    public void preSolve(Contact contact, Manifold oldManifold) {

    }

    @Override
    public void postSolve(Contact contact, ContactImpulse impulse) {

    }

    @Override
    protected void processEntities(ImmutableBag<Entity> entities) {
        // deltaTime is set before calling super.processEntities, where process(Entity e) is called for each matched entity

        long now = GameTime.getLevelTime();
        deltaTime = now - lastProcessTime;
        super.processEntities(entities);
        // Paused passes still advance lastProcessTime, so time spent paused is discarded rather
        // than credited to chargingTime afterwards.
        lastProcessTime = now;
    }

    @Override
    protected void process(Entity e) {
        if (isPaused) {
            return;
        }

        RechargePad pad = rpm.getSafe(e);
        if (pad != null && !pad.chargingHeroes.isEmpty()) {

            pad.chargingTime += deltaTime;

            // At most one charge step happens per pass, and the remainder carries over. For
            // example, with chargeRate 500, chargingTime 480 plus deltaTime 100 gives 580, so one
            // step runs and 80 is kept.
            if (pad.chargingTime >= pad.chargeRate) {
                pad.chargingTime -= pad.chargeRate;

                // Removals are gathered here and applied after the loop, so chargingHeroes is not
                // changed while it is iterated.
                ArrayList<Hero> deactivate = new ArrayList<Hero>();

                for (Hero hero : pad.chargingHeroes) {

                    int startEnergy = hero.plasmaEnergy();
                    // Heroes are served in iteration order. Once an earlier hero drains the pad,
                    // the later ones find totalCharge 0 and are queued for removal.
                    if (pad.totalCharge == 0) {
                        deactivate.add(hero);
                        continue;
                    }

                    if (startEnergy < Constants.PLASMA_MAX_ENERGY) {
                        // Takes the smallest of 5, the pad's remaining charge and the hero's
                        // missing energy. For example, a hero 3 below max on a pad holding 40 gets
                        // 3, the pad drops to 37, and the full hero is queued for removal.
                        int chargeAmount = Math.min(Math.min(5, pad.totalCharge), Constants.PLASMA_MAX_ENERGY
                                - startEnergy);

                        pad.totalCharge -= chargeAmount;
                        hero.setPlasmaEnergy(startEnergy + chargeAmount);

                        if (pad.totalCharge == 0 || hero.plasmaEnergy() >= Constants.PLASMA_MAX_ENERGY) {
                            deactivate.add(hero);
                        }

                        continue;
                    }



                } // end for charging heroes

                for (Hero hero : deactivate) {
                    deactivatePad(pad, hero);
                }

                // Runs after the deactivations, so the fade-out replaces whatever animation was
                // last set.
                if (pad.totalCharge == 0) {
                    showDisabled(pad);
                }

            }

        }

        lastProcessTime = GameTime.getLevelTime();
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

    private void killAnimation(RechargePad r) {
        // only one tween per energy pack
        if (r.activeAnimation != null) {
            r.activeAnimation.kill();
        }
    }

    private void startRechargeAnimation(RechargePad r) {
        if (r.totalCharge != 0) {
            killAnimation(r);
            // Pulses opacity from 0.8 up to 1 and back over 0.3 + 0.3 tween time, repeating
            // without end until killed.
            r.activeAnimation = Timeline.createSequence().push(Tween.set(r.glow, SpriteAccessor.OPACITY).target(0.8f))
                    .push(Tween.to(r.glow, SpriteAccessor.OPACITY, 0.3f).target(1f))
                    .push(Tween.to(r.glow, SpriteAccessor.OPACITY, 0.3f).target(0.8f)).repeat(Tween.INFINITY, 0f)
                    .start(tweenManager);
        }

    }

    private void stopRechargeAnimation(RechargePad r) {
        if (r.totalCharge != 0) {
            killAnimation(r);
            // The pulse is killed first, because startIdleAnimation replaces activeAnimation
            // without killing the previous tween.
            startIdleAnimation(tweenManager, r);
        }
    }

    private void showDisabled(RechargePad r) {
        killAnimation(r);
        // Fades the glow to 0 over 1.0 and does not repeat, leaving the pad dark.
        r.activeAnimation = Timeline.createSequence().push(Tween.to(r.glow, SpriteAccessor.OPACITY, 1.0f).target(0f))
                .start(tweenManager);
    }

    /**
     * Public and static so a pad can be given its idle glow without this system. Callers must kill
     * any existing activeAnimation first. The glow rises from 0.1 to 0.6 and falls back, 0.6 each
     * way, repeating without end.
     */
    public static void startIdleAnimation(TweenManager tweenManager, RechargePad r) {
        if (r.totalCharge != 0) {
            r.activeAnimation = Timeline.createSequence().push(Tween.set(r.glow, SpriteAccessor.OPACITY).target(0.1f))
                    .push(Tween.to(r.glow, SpriteAccessor.OPACITY, 0.6f).target(0.6f).ease(Circ.OUT))
                    .push(Tween.to(r.glow, SpriteAccessor.OPACITY, 0.6f).target(0.1f).ease(Circ.IN)).repeat(Tween.INFINITY, 0f)
                    .start(tweenManager);
        }

    }

}
