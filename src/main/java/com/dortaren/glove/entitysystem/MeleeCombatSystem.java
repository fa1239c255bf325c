/*
 * Resolves melee hits between heroes and their opponents from Box2D contacts received through the
 * ContactBroadcaster. beginContact adds each living, non-projectile pair from different factions,
 * where either side is a Hero, to each other's canMelee collection; endContact removes the pair.
 * process runs on entities with Hero, Combatant and Physics, walks the entity's canMelee targets,
 * prunes invalid or dead ones, and strikes the first target it both faces and moves toward.
 * Pausing blocks only process; the contact callbacks keep updating canMelee.
 */
package com.dortaren.glove.entitysystem;

import com.artemis.Aspect;
import com.artemis.ComponentMapper;
import com.artemis.Entity;
import com.artemis.annotations.Mapper;
import com.artemis.systems.EntityProcessingSystem;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.dortaren.glove.ContactBroadcaster;
import com.dortaren.glove.GameTime;
import com.dortaren.glove.PausableSystem;
import com.dortaren.glove.TriggerSystem;
import com.dortaren.glove.animation.EntityAnimState;
import com.dortaren.glove.combat.CombatFunctions;
import com.dortaren.glove.combat.DamageType;
import com.dortaren.glove.component.Animated;
import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.component.Hero;
import com.dortaren.glove.component.Physics;

import java.util.Iterator;
import java.util.LinkedList;

public class MeleeCombatSystem extends EntityProcessingSystem implements ContactListener, PausableSystem {
    @Mapper ComponentMapper<Animated> am;
    @Mapper ComponentMapper<Combatant> cm;
    @Mapper ComponentMapper<Hero> hm;
    @Mapper ComponentMapper<Physics> pm;
    private boolean isPaused = false;
    private TriggerSystem triggerSystem;
    public MeleeCombatSystem(ContactBroadcaster contactBroadcaster, TriggerSystem triggerSystem) {
        super(Aspect.getAspectForAll(Hero.class, Combatant.class, Physics.class));

        this.triggerSystem = triggerSystem;

        contactBroadcaster.addListener(this);
    }

    protected void process(Entity e) {
        if (isPaused) return;

        Combatant combatant = cm.get(e);


        Physics physics = pm.get(e);

        // Dead, stunned or cooling-down attackers skip the whole pass.
        if (combatant.health<1) return;
        if (combatant.stunTime>0) return;
        if (combatant.nextAttack>GameTime.getLevelTime()) return;

        if (combatant.canMelee.isEmpty()) return;

        Iterator<Entity> iter = combatant.canMelee.iterator();

        // Removals are collected here and applied after the loop, so canMelee is not changed while
        // its iterator is in use.
        LinkedList<Entity> toRemove = new LinkedList<Entity>();

        while (iter.hasNext()) {
            Entity target = iter.next();



            Physics targetPhysics = pm.getSafe(target);
            Combatant targetCombatant = cm.getSafe(target);

            // Targets that lack a combatant, are projectiles, have no body or have no health left
            // are pruned from canMelee.
            if (targetCombatant == null) {toRemove.add(target); continue;}
            if (targetCombatant.isProjectile()) {toRemove.add(target); continue;}


            if (targetPhysics == null || targetPhysics.body == null) { toRemove.add(target); continue;}
            if (targetCombatant.health <= 0) { toRemove.add(target); continue;}

            // This vector points from the attacker's body to the target's body.
            Vector2 toTarget =  (targetPhysics.body.getPosition().sub(physics.body.getPosition()));

            // check if we're facing the enemy (also trying not to attack something behind us)

            float angle = physics.body.getAngle();
            // A unit vector for the body's rotation angle, which is taken as the direction the
            // attacker faces.
            Vector2 facing = new Vector2((float)Math.cos(angle), (float)Math.sin(angle));
            facing.nor();

            // don't attack entities we aren't moving towards.
            float movement = physics.body.getLinearVelocity().len2();
            // movement is squared speed, so below 0.1 (a speed of about 0.32) no target is
            // attacked in this pass.
            if (movement<.1f) continue;
            // The velocity must point within 90 degrees of the facing direction.
            if (facing.dot(physics.body.getLinearVelocity().nor()) <= 0) continue;


            // A dot product above 0.25 puts the target within about 75.5 degrees of facing:
            // straight ahead gives 1, while 80 degrees off gives about 0.17 and is rejected.
            if (toTarget.nor().dot(facing) > .25f) {
                if (movement > .1f) {

                    int baseDamage = CombatFunctions.getBaseDamage(combatant, DamageType.Melee);
                    int damage = CombatFunctions.instance().damageTarget(combatant, targetCombatant, combatant.subFaction, target, DamageType.Melee, baseDamage, 1, null);


                    // The cooldown and the hero-hit trigger apply only when damage was actually
                    // dealt.
                    if (damage>0) {
                        if (targetCombatant.faction == Combatant.Faction.HEROES) {
                            triggerSystem.trigger("PlayerGotHitMelee");
                        }
                        // With level time 1000 and meleeSpeed 500, nextAttack becomes 1500, and
                        // the check above skips this attacker until then.
                        combatant.nextAttack = GameTime.getLevelTime() + combatant.meleeSpeed;

                        if (targetCombatant.health<=0) toRemove.add(target);
                    }

                    // The swing animation plays and the loop ends even when no damage was dealt,
                    // so each pass attacks at most one target.
                    Animated anim = am.get(e);
                    anim.oneShot = EntityAnimState.MELEE;
                    break;

                }
            }

        }

        // remove targets that are invalid or now dead
        Iterator<Entity> removeIter = toRemove.iterator();
        while (removeIter.hasNext()) {
            combatant.canMelee.remove(removeIter.next());
        }
    }

    /**
     * Removes the entity from every partner's canMelee collection and then empties its own, so
     * neither side keeps a reference.
     */
    public void removeCombatant(Entity e) {
        Combatant combatant = cm.get(e);

        for (Entity e2 : combatant.canMelee) {
            Combatant otherCombatant = cm.get(e2);
            if (otherCombatant!= null) otherCombatant.canMelee.remove(e);
        }
        combatant.canMelee.clear();
    }




    @Override
    public void beginContact(Contact contact) {
        Entity e1 = (Entity) contact.getFixtureA().getBody().getUserData();
        Entity e2 = (Entity) contact.getFixtureB().getBody().getUserData();
        // Bodies without entity user data, such as plain scenery, never enter melee.
        if (e1 == null || e2 == null) return;


        Combatant combatant1 = cm.getSafe(e1);
        Combatant combatant2 = cm.getSafe(e2);

        if (combatant1 == null || combatant2 == null) return;

        if (combatant1.faction == combatant2.faction) return;
        if (combatant1.health<=0 || combatant2.health<=0) return;

        if (combatant1.isProjectile() || combatant2.isProjectile()) return;
        // Either body may be the Hero; contacts between two non-heroes are ignored.
        Hero hero = hm.getSafe(e1);

        if (hero==null) hero = hm.getSafe(e2);
        if (hero==null) return;

        // The pair is recorded in both directions, so either side can strike in its own process
        // pass.
        combatant1.canMelee.add(e2);
        combatant2.canMelee.add(e1);

    }

    @Override
    public void endContact(Contact contact) {
        Fixture fixA = contact.getFixtureA();
        Fixture fixB = contact.getFixtureB();
        // Contacts missing a fixture are ignored before reading body user data.
        if (fixA == null || fixB == null) return;


        Entity e1 = (Entity) fixA.getBody().getUserData();
        Entity e2 = (Entity) fixB.getBody().getUserData();
        if (e1 == null || e2 == null) return;


        Combatant combatant1 = cm.getSafe(e1);
        Combatant combatant2 = cm.getSafe(e2);

        if (combatant1 == null || combatant2 == null) return;



        if (combatant1.faction == combatant2.faction) return;

        // Unlike beginContact, this does not check health or Hero, so a dead combatant's entry is
        // still cleared.
        if (combatant1.isProjectile() || combatant2.isProjectile()) return;

        combatant1.canMelee.remove(e2);
        combatant2.canMelee.remove(e1);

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
