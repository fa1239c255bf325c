package com.dortaren.MetalGlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import com.artemis.Entity;
import com.artemis.utils.ImmutableBag;
import com.badlogic.gdx.physics.box2d.Body;
import com.dortaren.glove.MonsterList;
import com.dortaren.glove.Weapon;
import com.dortaren.glove.ai.ApproachNearestHeroBehavior;
import com.dortaren.glove.component.Mobile;
import com.dortaren.glove.component.Monster;
import com.dortaren.glove.component.Physics;
import com.dortaren.glove.entitysystem.MonsterControlSystem;

import org.junit.Test;

public class MonstersTest extends OutpostTestBase {
    private boolean has(String thing) {
        return things().toString().contains(thing);
    }

    @Test
    public void monstersActFightDieAndScoreAndTheSpawnerBreaks() {
        enterOutpost();
        assertTrue(things().toString(), things().containsAll(Arrays.asList(
                "Spyder 17,5", "LaserTurret 26,1", "Wasp 28,5")));

        // The Spyder comes for the hero and dies in melee; so does the Wasp (25 and 40 points).
        walkToKeyRoom();
        assertFalse(things().toString(), has("Spyder 17,5"));
        fetchKey();
        walkToCrackedWall();
        assertFalse(things().toString(), has("Spyder"));
        assertFalse(things().toString(), has("Wasp"));
        assertEquals(100 + 25 + 40, scoreShown());

        // The laser turret takes three shots and dies (5 points a hit, 80 for the kill).
        hold("LEFT", 0.8);
        push("RY", 1f, 2f);
        assertFalse(things().toString(), has("LaserTurret"));
        assertEquals(165 + 15 + 80, scoreShown());
        hold("RIGHT", 1.5);
        breakWallAndExit();
        continueToNextMap();

        // outpost2 places no Spyder: the ones there come from the spawner below the corridor.
        assertTrue(things().toString(), has("Spawner 31,1"));
        hold("RIGHT", 2.9);
        hold("RIGHT", 3);
        for (int wait = 0; wait < 60 && !has("Spyder"); wait++) {
            script("wait 0.1");
        }
        assertTrue(things().toString(), has("Spyder"));

        // Explosive rounds, fired down and up from the corridor, break the spawner (100 points)
        // and the rocket turret above. (A press that comes while the hero's melee blows are
        // still cooling down fires nothing, so the hero fires until they break.)
        hold("RIGHT", 3);
        while (hudValue(me(), "selectedWeapon") != Weapon.Type.EXPLOSIVE) {
            script("press R1", "wait 0.1");
        }
        int score = scoreShown();
        hold("DOWN", 0.05);
        for (int shot = 0; shot < 5 && has("Spawner"); shot++) {
            script("press A", "wait 0.8");
        }
        assertFalse(things().toString(), has("Spawner"));
        assertTrue(shown(me()), scoreShown() >= score + 100);
        hold("UP", 0.05);
        for (int shot = 0; shot < 5 && has("RocketTurret"); shot++) {
            script("press A", "wait 0.8");
        }
        assertFalse(things().toString(), has("RocketTurret"));
        assertCleanRun();
    }

    @Test
    public void aThrownMonsterRegainsControlAndAWalkStopsAtTheWall() {
        enterOutpost();
        waitForText("Find the exit!", 20);
        script("wait 3.5");
        ImmutableBag<Entity> monsters = world().getSystem(MonsterControlSystem.class).getActives();
        Entity spyder = null;
        for (int i = 0; i < monsters.size(); i++) {
            if (monsters.get(i).getComponent(Monster.class).name.equals("Spyder")) {
                spyder = monsters.get(i);
            }
        }
        Monster monster = spyder.getComponent(Monster.class);

        // Thrown back (as a bomb or a blast throws it), it is out of control for half a second.
        spyder.getComponent(Mobile.class).uncontrolledTime = 500;
        script("wait 1");
        assertEquals(0, spyder.getComponent(Mobile.class).uncontrolledTime);

        // Walking at the hero (its thinking held, so only the wall can stop it), it runs into the
        // corridor's wall below and stops walking.
        monster.thinkBucket = -1;
        monster.currentBehavior = ((MonsterList) field(MonsterControlSystem.class,
                world().getSystem(MonsterControlSystem.class), "mobList")).monsters.get("Spyder").behaviors.get(1);
        assertTrue(monster.currentBehavior instanceof ApproachNearestHeroBehavior);
        Body body = spyder.getComponent(Physics.class).body;
        body.setTransform(17, 5, 0);
        body.setLinearVelocity(0, -3);
        script("wait 1");
        assertNull(monster.currentBehavior);
        assertCleanRun();
    }
}
