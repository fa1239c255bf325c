package com.dortaren.MetalGlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import com.dortaren.glove.Weapon;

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
}
