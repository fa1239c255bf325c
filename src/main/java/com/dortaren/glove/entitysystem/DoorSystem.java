/*
 * Opens and removes doors built from linked pieces. A piece opens in three cases: a hero touches
 * it while it is closed, key-openable and a key is held; a hero touches a trap floor, which opens
 * that floor's group; or another system calls trigger with a group. Opening spreads to every
 * closed piece reachable through Adjacent links. Each processed frame, open pieces spread their
 * opening again and are then deleted from the world and from the doors list.
 */
package com.dortaren.glove.entitysystem;

import com.artemis.Aspect;
import com.artemis.ComponentMapper;
import com.artemis.Entity;
import com.artemis.EntitySystem;
import com.artemis.annotations.Mapper;
import com.artemis.utils.ImmutableBag;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.dortaren.glove.ContactBroadcaster;
import com.dortaren.glove.GameStats;
import com.dortaren.glove.ITriggerable;
import com.dortaren.glove.PausableSystem;
import com.dortaren.glove.SoundSystem;
import com.dortaren.glove.component.Adjacent;
import com.dortaren.glove.component.Door;
import com.dortaren.glove.component.Hero;
import com.dortaren.glove.component.Physics;
import com.dortaren.glove.component.Sprite;
import com.dortaren.glove.component.TrapFloor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;

public class DoorSystem extends EntitySystem implements ContactListener, ITriggerable, PausableSystem    {

    @Mapper
    ComponentMapper<Adjacent> am;
    @Mapper
    ComponentMapper<Door> dm;
    @Mapper
    ComponentMapper<Hero> hm;
    @Mapper
    ComponentMapper<Physics> pm;
    @Mapper
    ComponentMapper<Sprite> sm;
    @Mapper
    ComponentMapper<TrapFloor> tfm;

    boolean isPaused = false;
    /**
     * Filled by inserted. trigger scans this list by group, so a piece must have been inserted to
     * open by group.
     */
    public ArrayList<Entity> doors = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public DoorSystem(ContactBroadcaster contactBroadcaster)   {
        super(Aspect.getAspectForAll(Physics.class, Door.class, Adjacent.class));
        contactBroadcaster.addListener(this);
    }

    /**
     * Queues only neighbours that are still closed. A neighbour reached twice can be queued twice;
     * openAdjacentChain handles this by checking closed again when it takes the entry off the
     * queue.
     */
    private void addClosedAdjacentsToQueue(Entity e, Deque<Entity> queue)    {
        Adjacent adjacent = am.get(e);
        for (int i = 0; i < adjacent.maxAdjacent; i++)   {
            Entity next = adjacent.adjacents[i];
            if (next != null)   {
                Door door = dm.get(next);
                if (door.closed)    {
                    queue.add(next);
                }
            }
        }
    }

    // Opens every closed door reachable through adjacency, in first-in first-out order
    private void openAdjacentChain(Entity e)    {
        Deque<Entity> doorQueue = new ArrayDeque<Entity>();
        addClosedAdjacentsToQueue(e, doorQueue);
        while(!doorQueue.isEmpty()) {
            // The closed check skips duplicates that were queued before an earlier copy was
            // opened, which also ends the walk on circular links.
            Entity doorEntity = doorQueue.pop();
            Door door = dm.get(doorEntity);
            if (door.closed) {
                door.closed = false;
                addClosedAdjacentsToQueue(doorEntity, doorQueue);
            }
        }
    }

    public void addDoor(Entity e)   {
        doors.add(e);
    }

    /**
     * Walks the links using the LinkedList as a stack. Each neighbour is marked open before it is
     * pushed, so every piece is pushed at most once, even when pieces link back to each other.
     * Linked pieces open whatever their group, and noisy only controls the sound.
     */
    public void openDoor(Entity e, boolean noisy)  {
        Door door = dm.getSafe(e);
        if (door != null) {
            if (noisy) {
                SoundSystem.getInstance().playOneShot("level", "door_open");
            }
            door.closed = false;
            // With more than one door piece, need to open all adjacent, closed pieces
            LinkedList<Entity> searchList = new LinkedList<>();
            searchList.push(e);
            while (!searchList.isEmpty()) {
                Entity search = searchList.pop();
                Adjacent adjacent = am.getSafe(search);
                Door searchDoor = dm.getSafe(search);
                searchDoor.closed = false;
                for (int i = 0; i < adjacent.maxAdjacent; i++) {
                    Entity next = adjacent.adjacents[i];
                    if (next != null) {
                        Door nextDoor = dm.getSafe(next);
                        if (nextDoor.closed) {
                            nextDoor.closed = false;
                            searchList.push(next);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void trigger(String group) {
        boolean noisy = true;
        for (Entity e : doors)  {
            Door door = dm.getSafe(e);
            if (door.group.equals(group))   {
                openDoor(e, noisy);
                noisy = false;                      // Only open entire door with sound
            }
        }
    }

    @Override
    public void trigger(String group, Vector2 pos, float range)    {
        trigger(group); // Ignore pos, range
    }

    @Override
    public void beginContact(Contact contact) {
        if (isPaused)    {
            return;
        }

        Entity e1 = (Entity)contact.getFixtureA().getBody().getUserData();
        Entity e2 = (Entity)contact.getFixtureB().getBody().getUserData();

        Door door = null;
        TrapFloor floor = null;
        Hero hero = null;
        Entity doorEntity = null;

        // Figure out which entities are heroes, locked doors, and triggers
        if (e1 != null) {
            door = dm.getSafe(e1);
            if (door != null) {
                doorEntity = e1;
            }
            floor = tfm.getSafe(e1);
            hero = hm.getSafe(e1);
        }
        if (e2 != null) {
            if (door == null) {
                door = dm.getSafe(e2);
                if (door != null) {
                    doorEntity = e2;
                }
            }
            if (floor == null) {
                floor = tfm.getSafe(e2);
            }
            if (hero == null) {
                hero = hm.getSafe(e2);
            }
        }
        // Contacts that do not involve a hero are ignored.
        if (hero == null)  {
            return;
        }
        // A door in the contact takes precedence, so a trap floor in the same contact is not
        // triggered. If the door is already open, not key-openable, or no key is held, nothing
        // happens.
        if (door != null)   {
            GameStats gameStats = GameStats.getInstance();
            if (door.closed && door.openWithKey && gameStats.keys > 0)  {
                gameStats.keys--;
                // Exactly one key is spent per contact, even though every linked piece opens.
                openDoor(doorEntity, true);
            }
        }   else if (floor != null) {
            trigger(floor.group);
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

    // Only process as long as we aren't paused
    @Override
    public boolean checkProcessing() {
        return !isPaused;
    }

    @Override
    protected final void processEntities(ImmutableBag<Entity> entities) {

        // Two passes:
        // 1. All open doors have their adjacency chains processed to completion
        // 2. Then, each open door is removed

        // Make sure adjacency chain is up to date
        for (int i = 0, s = entities.size(); s > i; i++) {
            Entity e = entities.get(i);
            Door door = dm.get(e);
            if (door.closed == false)   {
                openAdjacentChain(e);
            }
        }

        // Delete any open doors
        for (int i = 0, s = entities.size(); s > i; i++) {
            Entity e = entities.get(i);
            Door door = dm.get(e);
            if (door.closed == false)   {
                doors.remove(e);
                world.deleteEntity(e);
            }
        }
    }

    @Override
    public void inserted(Entity e)  {
        addDoor(e);
    }

    /**
     * A piece that leaves the world while closed opens its linked pieces. The next processed frame
     * then deletes them as open doors.
     */
    @Override
    public void removed(Entity e)   {

        // If we removed the door Entity, we must have deleted it, so open it up
        Door door = dm.get(e);
        if (door.closed)    {
            openDoor(e, true);
        }
        doors.remove(e);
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
}
