/*
 * Opens the credits from the main menu and checks the first section. It then checks that the next
 * section replaces it after six seconds, and that both A and O bring the player back to the menu.
 */
package com.dortaren.MetalGlove;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CreditsTest extends MenuTestBase {
    @Test
    public void sectionsInTurnThenBack() {
        toMainMenu();
        // UP from "Start Game" wraps to "Credits", the last menu item.
        script("press UP", "press O", "wait 0.5");
        assertEquals("CreditsScreen", screen());
        assertEquals("Programming | Alex Morrow | Dana Pike | Continue", look());

        script("wait 6");
        assertEquals("Game Design | Robin Hale | Casey Lund | Alex Morrow | Jordan Vale | Dana Pike | Continue", look());

        script("press A");
        assertEquals("MenuScreen", screen());
        script("press UP", "press O", "wait 0.5", "press O");
        assertEquals("MenuScreen", screen());
        assertCleanRun();
    }
}
