/*
 * Collects pickups when a hero touches them. Box2D contacts arrive through the ContactBroadcaster,
 * and beginContact applies the pickup's effect to the touching hero and marks the pickup
 * unavailable. The entity pass later deletes each Physics+Pickup entity so marked. The
 * Pickup.available flag is the state shared by these two paths, and it stops a second contact from
 * applying the same pickup again before deletion. While paused, both paths do nothing, so contacts
 * that begin during a pause are dropped rather than queued.
 */
package com.dortaren.glove.entitysystem;

import com.artemis.Aspect;
import com.artemis.ComponentMapper;
import com.artemis.Entity;
import com.artemis.annotations.Mapper;
import com.artemis.systems.EntityProcessingSystem;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.dortaren.glove.Constants;
import com.dortaren.glove.ContactBroadcaster;
import com.dortaren.glove.GameStats;
import com.dortaren.glove.Parameters;
import com.dortaren.glove.PausableSystem;
import com.dortaren.glove.SoundSystem;
import com.dortaren.glove.TriggerSystem;
import com.dortaren.glove.Weapon;
import com.dortaren.glove.component.Camouflage;
import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.component.Hero;
import com.dortaren.glove.component.Physics;
import com.dortaren.glove.component.Pickup;
import com.dortaren.glove.component.Pickup.Category;

public class ContactPickupSystem extends EntityProcessingSystem implements ContactListener, PausableSystem {

    @Mapper ComponentMapper<Pickup> pm;
    @Mapper ComponentMapper<Hero> hm;
    @Mapper ComponentMapper<Camouflage> cammap;
    @Mapper ComponentMapper<Combatant> cm;
    /**
     * Checked at the start of both beginContact and process, so pausing freezes collection and
     * deletion together.
     */
    boolean isPaused = false;
    TriggerSystem triggerSystem;

    @SuppressWarnings("unchecked")
    public ContactPickupSystem(ContactBroadcaster contactBroadcaster, TriggerSystem triggerSystem) {
        // Only entities with both Physics and Pickup are visited by process, which is why process
        // can use pm.get without a null check.
        super(Aspect.getAspectForAll(Physics.class, Pickup.class));

        this.triggerSystem = triggerSystem;
        // The system receives Box2D contact callbacks through the broadcaster instead of being the
        // world's sole listener.
        contactBroadcaster.addListener(this);
    }

    @Override
    public void beginContact(Contact contact) {
        if (isPaused) {
            return;
        }

        // Bodies store their owning Entity as user data; bodies without one yield null and are
        // skipped below.
        Entity e1 = (Entity) contact.getFixtureA().getBody().getUserData();
        Entity e2 = (Entity) contact.getFixtureB().getBody().getUserData();
        Pickup pickup = null;
        Hero hero = null;
        Combatant combatant = null;
        if (e1 != null) {
            pickup = pm.getSafe(e1);
            hero = hm.getSafe(e1);
            combatant = cm.getSafe(e1);
        }
        // Either fixture may be the pickup or the hero, so each role is filled from whichever
        // entity has it. Combatant is re-read together with Hero, so it always comes from the same
        // entity as the hero.
        if (e2 != null) {
            if (pickup == null) {
                pickup = pm.getSafe(e2);
            }
            if (hero == null) {
                hero = hm.getSafe(e2);
                combatant = cm.getSafe(e2);
            }
        }

        // Contacts that are not hero-with-pickup, or whose hero has no Combatant, are ignored.
        if (pickup == null || hero == null || combatant == null) {
            return;
        }
        if (pickup.available) {

            boolean pickupOk = true;

            // prevent a hero from picking up a key if he already has 10, or a potion beyond his item capacity
            if (pickup.category == Category.KEY || pickup.category == Category.POTION) {
                // Categories other than KEY and POTION are never blocked. A rejected key or potion
                // stays available, but only a new beginContact, meaning the hero leaving and
                // touching it again, can retry.
                pickupOk = (pickup.category == Category.KEY && GameStats.getInstance().keys < Constants.MAX_KEYS)
                        || (pickup.category == Category.POTION && hero.potions() < hero.itemCapacity());
            }

            if (pickupOk) {

                SoundSystem.getInstance().playOneShot("level", "item_pickup");

                // Health is added for every accepted pickup of any category; a pickup with health
                // 0 leaves it unchanged.
                combatant.health += pickup.health;

                if (pickup.score > 0) {
                    hero.player.addScore(pickup.scoreCategory, pickup.score);
                }

                // Fires a trigger named "Pickup" followed by the category's string form, so level
                // triggers can react to each pickup kind.
                triggerSystem.trigger("Pickup" + pickup.category.toString());

                switch (pickup.category) {
                case KEY:
                    GameStats.getInstance().keys += pickup.quantity;
                    break;
                case POTION:
                    hero.setPotions(hero.potions() + 1);
                    break;
                case SHIELD:
                    // Upgrade categories apply their boost only once per hero. A repeat pickup of
                    // the same kind still gives health, score and the trigger, and is still
                    // consumed.
                    if (!hero.hasPickup(pickup.category)) {
                        hero.setHasPickup(pickup.category, true);
                        combatant.rangeResistance = Parameters.instance().RANGED_RESIST_BOOSTED;
                    }
                    break;
                case ARMOR:
                    if (!hero.hasPickup(pickup.category)) {
                        hero.setHasPickup(pickup.category, true);
                        combatant.meleeResistance = Parameters.instance().MELEE_RESIST_BOOSTED;
                    }
                    break;
                case MAGICRESIST:
                    if (!hero.hasPickup(pickup.category)) {
                        hero.setHasPickup(pickup.category, true);
                        combatant.magicResistance = Parameters.instance().MAGIC_RESIST_BOOSTED;
                    }
                    break;
                case SPEED:
                    if (!hero.hasPickup(pickup.category)) {
                        hero.setHasPickup(pickup.category, true);
                        hero.addWeapon(Weapon.Type.SPEED);
                    }
                    break;
                case MAGICPOWER:
                    if (!hero.hasPickup(pickup.category)) {
                        hero.setHasPickup(pickup.category, true);
                        hero.addWeapon(Weapon.Type.STUNNER);
                    }
                    break;
                case RANGEDPOWER:

                    if (!hero.hasPickup(pickup.category)) {
                        hero.addWeapon(Weapon.Type.SHOTGUN);
                        hero.setHasPickup(pickup.category, true);
                    }
                    break;
                case MELEEPOWER:
                    if (!hero.hasPickup(pickup.category)) {
                        hero.setHasPickup(pickup.category, true);
                        combatant.meleeDamage = Parameters.instance().MELEE_DAMAGE_BOOSTED;
                        // Clamps the boosted melee speed from below. For example, a parameter of
                        // 150 gives 200, while 350 stays 350.
                        combatant.meleeSpeed = Math.max(200, Parameters.instance().MELEE_SPEED_BOOSTED);
                    }
                    break;
                case FIRERATE:
                    if (!hero.hasPickup(pickup.category)) {
                        hero.addWeapon(Weapon.Type.MACHINEGUN);
                        hero.setHasPickup(pickup.category, true);
                    }
                    break;
                case SHOTSPEED:
                    if (!hero.hasPickup(pickup.category)) {
                        hero.addWeapon(Weapon.Type.EXPLOSIVE);
                        hero.setHasPickup(pickup.category, true);
                    }
                    break;
                case INVISIBLE:
                    // Unlike the other upgrades there is no hasPickup guard here, so each
                    // invisibility pickup calls addWeapon again.
                    hero.addWeapon(Weapon.Type.INVISIBLE);
                    hero.setHasPickup(pickup.category, true);
                    break;
                case STORAGE:
                    if (!hero.hasPickup(pickup.category)) {
                        hero.setHasPickup(pickup.category, true);
                        hero.setItemCapacity(Constants.INCREASED_INVENTORY_CAPACITY);
                    }

                    // The capacity increase happens once, but every storage pickup adds 2 potions.
                    hero.setPotions(hero.potions() + 2);
                    break;
                default:
                    break;
                }

                // Only accepted pickups are marked. This flag both blocks further contacts and
                // queues the entity for deletion in process.
                pickup.available = false;

            }
        }

    }

    /**
     * Only the start of a touch matters for pickups, so the other contact callbacks are empty.
     */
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
    protected void process(Entity e) {
        if (isPaused) {
            return;
        }

        Pickup pickup = pm.get(e);
        if (!pickup.available) {
            // Removal happens here in the system pass rather than inside the contact callback that
            // consumed the pickup.
            world.deleteEntity(e);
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
