/*
 * Plays outpost1 into outpost2, then kills the only hero three times and takes each game over
 * choice in turn. Restart Level reloads only outpost2, Restart World reloads outpost1, and Exit
 * leads through the world exit screen and the credits to world select. Map loads are counted from
 * the "Loading:" lines in the log.
 */
package com.dortaren.MetalGlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest extends OutpostTestBase {
    private int loads(String map) {
        // A limit of -1 keeps the trailing empty piece, so n occurrences always give n + 1 pieces.
        // For example, a log ending right after one load splits into two pieces and returns 1.
        return output().split("Loading: maps/" + map + ".tmx", -1).length - 1;
    }

    /** The only hero dies; three seconds later the game over menu shows. */
    private void dieAndWaitForTheMenu() {
        woundToDeath(me());
        waitForText("Game Over", 3);
        assertFalse(look(), look().contains("Restart Level"));
        script("wait 2.5");
        assertFalse(look(), look().contains("Restart Level"));
        // The full menu must appear within 2 s of the 2.5 s check, showing it is held back for a
        // while after "Game Over" shows.
        waitForText("Game Over | Restart Level | Restart World | Exit", 2);
    }

    @Test
    public void deadHeroesRestartTheLevelOrTheWorldOrLeave() {
        enterOutpost();
        playOutpost1();
        continueToNextMap();
        assertEquals(1, loads("outpost2"));

        dieAndWaitForTheMenu();
        script("press O");
        assertEquals("LevelReloadSplashScreen", screen());
        waitForScreen("PlayScreen", 8);
        assertEquals(2, loads("outpost2"));
        // outpost1's count staying at 1 shows that Restart Level reloaded only the current map.
        assertEquals(1, loads("outpost1"));

        dieAndWaitForTheMenu();
        // One DOWN moves to "Restart World"; outpost1's count rising to 2 shows the world began
        // again from its first map.
        script("press DOWN", "press O");
        assertEquals("LevelReloadSplashScreen", screen());
        waitForScreen("PlayScreen", 8);
        assertEquals(2, loads("outpost1"));

        dieAndWaitForTheMenu();
        script("press DOWN", "press DOWN", "press O");
        assertEquals("WorldExitScreen", screen());
        assertTrue(look(), look().contains("The machines hold the outpost. Regroup and try again."));
        waitForText("Continue", 4);
        script("press O");
        assertEquals("CreditsScreen", screen());
        script("wait 0.3", "press O");
        assertEquals("WorldSelectScreen", screen());
        assertCleanRun();
    }
}
