package com.dortaren.MetalGlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortaren.glove.Constants;
import com.dortaren.glove.Weapon;

import org.junit.Test;

public class PlayTest extends OutpostTestBase {
    @Test
    public void heroMovesShootsFightsAndUsesItsGear() {
        enterOutpost();
        assertEquals(Constants.PLAYER_COLOR[me()], hero(me()).color);
        assertTrue(shown(me()), shown(me()).matches("\\d+% \\| 0"));
        assertTrue(look(), look().contains("Score: 0"));

        // The d-pad walks onto the food (+50 health), the left stick over the treasure (+100
        // score) and the potion.
        hold("RIGHT", 1.1);
        assertTrue(shown(me()), healthShown() > 100);
        push("LX", 1f, 1.75f);
        assertEquals(1, hudValue(me(), "potionCount"));
        assertTrue(shown(me()), scoreShown() >= 100);

        // Key and key door; the Spyder and the Wasp that come at the hero die in melee (+25, +40).
        fetchKey();
        walkToCrackedWall();
        assertEquals(165, scoreShown());

        // The right stick shoots the laser turret in the room below (3 hits and the kill, +95).
        hold("LEFT", 0.8);
        push("RY", 1f, 2f);
        assertEquals(260, scoreShown());
        hold("RIGHT", 1.5);

        // The fire key shoots the cracked wall down; the bomb uses the potion; the hands switch;
        // the secondary weapon (plasma) spends energy.
        hold("O", 2);
        script("press U", "press Y", "press A", "wait 0.3");
        assertEquals(0, hudValue(me(), "potionCount"));
        assertTrue(hero(me()).leftHanded);
        assertEquals(270, hudValue(me(), "plasmaEnergy"));

        hold("RIGHT", 4);
        waitForScreen("LevelScoreScreen", 5);
        continueToNextMap();

        // outpost2's pickups bring the secondary weapons; R1 and L1 cycle them (in Weapon.Type
        // order, past the plasma), A fires the shotgun.
        hold("RIGHT", 2.9);
        script("press R1", "wait 0.1");
        Weapon.Type next = (Weapon.Type) hudValue(me(), "selectedWeapon");
        for (int step = 0; step < Weapon.Type.values().length; step++) {
            script("press L1", "wait 0.1");
        }
        assertEquals(next, hudValue(me(), "selectedWeapon"));
        while (hudValue(me(), "selectedWeapon") != Weapon.Type.SHOTGUN) {
            script("press R1", "wait 0.1");
        }
        int energy = (Integer) hudValue(me(), "plasmaEnergy");
        script("press A", "wait 0.2");
        assertEquals(energy - 20, hudValue(me(), "plasmaEnergy"));
        assertCleanRun();
    }
}
