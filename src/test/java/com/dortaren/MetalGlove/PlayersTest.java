package com.dortaren.MetalGlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortaren.glove.Constants;

import org.junit.Test;

public class PlayersTest extends OutpostTestBase {
    private static final String TWO_HEROES = "\\d+% \\| 0 \\| \\d+% \\| 0 \\| Score: 0 \\| Join \\| Join.*";

    @Test
    public void playersJoinPauseQuitExitAndRejoinAfterTenSeconds() {
        enterOutpost();
        // MENU on a second controller joins a second hero, in player 2's colour.
        script("connect 2", "press MENU 2");
        assertTrue(look(), look().matches(TWO_HEROES));
        assertEquals(Constants.PLAYER_COLOR[1], hero(1).color);

        // MENU pauses for the player who pressed it; the stick moves the menu, O's release picks.
        script("wait 4", "press MENU");
        assertTrue(look(), look().contains("Paused | Player 1 | Resume | Quit | Exit"));
        push("LY", 1f, 0.1);
        push("LY", 1f, 0.1);
        script("press O");
        assertTrue(look(), look().contains("Really exit the game? | Cancel | Yes, Exit"));
        script("press O");
        assertTrue(look(), look().contains("Paused | Player 1"));
        script("press UP", "press UP", "press O");
        assertFalse(look(), look().contains("Paused"));

        // Past the tutorial's pausing welcome, which stops the game clock.
        waitForText("Find the exit!", 20);
        script("wait 3.5");

        // A dead player counts down ten seconds before MENU brings the hero back.
        woundToDeath(1);
        waitForText("Join in", 3);
        script("press MENU 2", "wait 0.2");
        assertTrue(look(), look().contains("Join in"));
        waitForText("| Join | Score: 0", 12);
        script("press MENU 2", "wait 0.2");
        assertTrue(look(), look().matches(TWO_HEROES));

        // Quit takes the pausing player out of the game.
        script("press MENU 2");
        assertTrue(look(), look().contains("Paused | Player 2"));
        script("press DOWN 2", "press O 2", "wait 0.2");
        assertFalse(look(), look().contains("Paused"));
        assertTrue(look(), look().matches("\\d+% \\| 0 \\| Join in 10 \\| Score: 0.*"));

        // Exit, confirmed, leaves for world select. (The menu opens where it was last left, on Quit.)
        script("press MENU", "press DOWN", "press O", "press DOWN", "press O");
        assertEquals("WorldSelectScreen", screen());
        assertCleanRun();
    }
}
