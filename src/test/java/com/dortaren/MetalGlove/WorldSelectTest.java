/*
 * Walks the world select screen by scripted presses and compares its whole shown text at each
 * step. Down highlights the second world with its price line. O there twice leaves it locked and
 * makes two store requests, since the store answers unpaid. A backs out to the main menu, and O on
 * the first world opens its splash with the shared score reset, the world name set and one active
 * player.
 */
package com.dortaren.MetalGlove;

import static org.junit.Assert.assertEquals;

import com.dortaren.glove.GameStats;
import com.dortaren.glove.Players;

import org.junit.Test;

public class WorldSelectTest extends MenuTestBase {
    private static final String LIST = "SELECT your WORLD | The Outpost | A frontier supply base overrun by machines."
            + " | The Foundry | The furnace halls where the machines are built. | LOCKED";
    private static final String OUTPOST = LIST + " | The Outpost | A frontier supply base overrun by machines."
            + " | Two levels. Learn the ropes: keys and doors, traps, teleporters and the machines that guard them."
            + " | 2 levels  for 1-4 players";

    @Test
    public void worldsInOrderLockedAsksTheStoreOwnedStarts() {
        toMainMenu();
        script("press O", "wait 0.5");
        assertEquals("WorldSelectScreen", screen());
        assertEquals(OUTPOST, look());

        // The expected text keeps '1 levels' and its double space exactly as the screen prints
        // them.
        String foundry = LIST + " | The Foundry | The furnace halls where the machines are built."
                + " | One level. The foundry halls, for players who have cleared the outpost."
                + " | 1 levels  for 1-4 players | LOCKED | Purchase the full game for | $2.99 | to unlock";
        script("press DOWN");
        assertEquals(foundry, look());
        // The store answers unpaid: the world stays locked, and O asks again.
        script("press O", "wait 0.5", "press O", "wait 0.5");
        assertEquals(2, storeRequests());
        assertEquals("WorldSelectScreen", screen());
        assertEquals(foundry, look());

        script("press A");
        assertEquals("MenuScreen", screen());
        script("press O", "wait 0.5");
        assertEquals(OUTPOST, look());

        // The score is set nonzero first so that the reset to 0 on choosing a world can be seen.
        GameStats.getInstance().score = 500;
        script("press O");
        assertEquals("WorldSplashScreen", screen());
        assertEquals(0, GameStats.getInstance().score);
        assertEquals("outpost", GameStats.getInstance().worldName);
        assertEquals(1, Players.getInstance().getActivePlayerCount());
        assertCleanRun();
    }
}
