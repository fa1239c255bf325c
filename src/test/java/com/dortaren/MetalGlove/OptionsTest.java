/*
 * Walks the options screen. Each difficulty is chosen, accepted and checked against the two
 * preferences it saves, and A while editing reverts the value. Tutorials and music volume are then
 * changed and saved. The saved values must show on a later visit, stay when A cancels an edit, and
 * survive a restart of the game.
 */
package com.dortaren.MetalGlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest extends MenuTestBase {
    private void toOptions() {
        // Two downs from "Start Game" land on "Options", the third item.
        script("press DOWN", "press DOWN", "press O", "wait 0.5");
        assertEquals("OptionsScreen", screen());
    }

    @Test
    public void editSaveCancelBackAndShowAgain() {
        toMainMenu();
        toOptions();
        assertEquals("OPTIONS | Difficulty | Normal | Players block friendly fire | Tutorials | On | Tutorials Enabled"
                + " | Music Volume | 40 | Back", look());

        // Each difficulty saved with O, and the friendly fire it sets.
        String[][] levels = {{"LEFT", "Easy", "EASY", "PASSTHROUGH"}, {"RIGHT", "Normal", "NORMAL", "BLOCK"},
                {"RIGHT", "Hard", "HARD", "STUN"}, {"RIGHT", "Deadly", "DEADLY", "DAMAGE"},
                {"RIGHT", "Brutal", "BRUTAL", "DAMAGEANDSTUN"}};
        // Each row holds the arrow to press, the label shown, the saved difficulty and the saved
        // friendly-fire value. LEFT from Normal gives Easy, then each RIGHT steps up one level.
        for (String[] level : levels) {
            // O starts editing and the arrow changes the value; the next O accepts and saves it.
            script("press O", "press " + level[0]);
            assertTrue(look(), look().contains("Accept | Cancel"));
            script("press O");
            assertTrue(look(), look().contains("Difficulty | " + level[1]));
            assertEquals(level[2], pref("Difficulty"));
            assertEquals(level[3], pref("MaxShotEffect"));
        }
        // A while editing puts the value back and saves nothing.
        script("press O", "press LEFT", "press A");
        assertTrue(look(), look().contains("Difficulty | Brutal"));
        assertEquals("BRUTAL", pref("Difficulty"));

        // DOWN moves to Tutorials and LEFT turns them off. The saved "false" must also reach the
        // running tutorial system.
        script("press DOWN", "press O", "press LEFT", "press O");
        assertEquals("false", pref("Tutorials"));
        assertFalse(console.glove().tutorialSystem.isEnabled());
        // Three lefts from 40 give 37, so each step changes the volume by 1.
        script("press DOWN", "press O", "press LEFT", "press LEFT", "press LEFT", "press O");
        assertEquals("37", pref("MusicVolume"));

        // A when not editing goes back; the next visit shows the saved values, and A while
        // editing goes back to them, not to the defaults.
        script("press A");
        assertEquals("MenuScreen", screen());
        toOptions();
        String saved = "OPTIONS | Difficulty | Brutal | Friendly fire damages and stuns other players | Tutorials | Off"
                + " | Tutorials Disabled | Music Volume | 37 | Back";
        assertEquals(saved, look());
        // Edits difficulty and then tutorials, cancelling each with A, so the screen must still
        // show the saved values.
        script("press O", "press LEFT", "press A", "press DOWN", "press O", "press RIGHT", "press A");
        assertEquals(saved, look());

        // A restart in the same process must read the saved preferences back.
        script("restart");
        waitForMainMenu();
        toOptions();
        assertEquals(saved, look());
        assertCleanRun();
    }
}
