package com.dortaren.MetalGlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import tv.ouya.console.api.OuyaFacade;
import tv.ouya.console.api.PaidStore;

public class WorldExitTest extends OutpostTestBase {
    /** One step of the letter under the cursor (holding the d-pad repeats every 0.1 s). */
    private void tap(String button) {
        script("down " + button, "wait 0.05", "up " + button);
    }

    private void taps(String button, int count) {
        for (int i = 0; i < count; i++) {
            tap(button);
        }
    }

    private String nameEntry() {
        String look = look();
        return look.substring(look.indexOf("Player " + (me() + 1)));
    }

    @Test
    public void aPlacingScoreTakesTheNameAndStandsInTheWorldsHighScores() {
        enterOutpost();
        playOutpost1();
        continueToNextMap();
        walkOutpost2ToDoors();
        breakDoorsAndExit();
        waitForText("Continue", 10);
        int score = Integer.parseInt(look().replaceAll("Team Score: (\\d+) \\| Continue", "$1"));
        String shownScore = NumberFormat.getIntegerInstance().format(score);
        script("press O");

        // The debrief, with the score's place held in the leaderboard.
        assertEquals("WorldExitScreen", screen());
        assertTrue(look(), look().startsWith("The Outpost | Top Scores | 1. | PERSIA"));
        assertTrue(look(), look().contains("NEW SCORE | ... | " + shownScore));
        assertTrue(look(), look().contains("The outpost is clear. The supply lines are open again."));

        // Up and down change the letter, O moves on, '<' erases, '%' ends.
        String player = "Player " + (me() + 1);
        waitForText(player + " | A", 5);
        script("press O");
        taps("UP", 2);
        assertEquals(player + " | A | C", nameEntry());
        script("press O");
        taps("UP", 4);
        script("press O");
        taps("UP", 3);
        script("press O");
        assertEquals(player + " | ACED | A", nameEntry());
        taps("DOWN", 2);
        script("press O");
        assertEquals(player + " | ACE", nameEntry());
        tap("UP");
        script("press O");

        // The name stands in the leaderboard and in the world's saved high scores.
        assertTrue(look(), look().contains("ACE | ... | " + shownScore));
        assertTrue(look(), look().endsWith("Continue | Quit"));
        List<String> saved = new ArrayList<String>();
        for (int place = 0; place < 10; place++) {
            String key = "scores.outpost." + place;
            saved.add(OuyaFacade.getInstance().getGameData(key + ".n") + " "
                    + OuyaFacade.getInstance().getGameData(key + ".s"));
        }
        assertTrue(saved.toString(), saved.contains("ACE " + score));

        // O goes on to the next world's splash (a world for sale).
        script("press O");
        assertEquals("WorldSplashScreen", screen());
        waitForText("Buy now for", 10);
        assertTrue(look(), look().startsWith("The Foundry | Top Scores"));

        // Bought there, the splash offers to go on; A goes back to world select.
        PaidStore.set(true);
        try {
            script("press O", "wait 0.5");
        } finally {
            PaidStore.set(false);
        }
        assertTrue(look(), look().endsWith("Continue"));
        script("press A");
        assertEquals("WorldSelectScreen", screen());
        assertCleanRun();
    }
}
