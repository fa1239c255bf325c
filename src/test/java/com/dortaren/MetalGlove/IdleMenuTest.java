/*
 * Leaves the main menu untouched until it switches to the idle screen of monster and pickup
 * displays. It then advances that screen's tweens by hand to reach a pickup page and leaves with
 * O. Finally it checks that idling again starts from the first monster.
 */
package com.dortaren.MetalGlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IdleMenuTest extends MenuTestBase {
    @Test
    public void fifteenSecondsIdleShowsTheMonstersUntilO() {
        toMainMenu();
        script("wait 14");
        assertEquals("MenuScreen", screen());
        // Polls at most 20 quarter-seconds, 5 s beyond the 14 already waited, for the switch
        // expected after 15 s idle.
        for (int i = 0; i < 20 && !screen().equals("IdleMenuScreen"); i++) {
            console.waitSeconds(0.25);
        }
        assertEquals("IdleMenuScreen", screen());
        assertEquals("Continue | Shoot | 5 points | Hit | 5 points | Plasma | 5 points | Destroy | 20 points"
                + " | Mechano-spyder | The Mechano-spyder is the enemy's primary unit. Individually they don't pose"
                + " much threat, but they are dangerous in large numbers. | SCORING", look());

        // The seven monsters' displays run on to the first pickup page, 15 of its 20 s pass.
        for (int display = 0; display < 7; display++) {
            // Updating the tween manager directly moves tween time on without running game frames:
            // 7 × 10 s, then 15 s more.
            console.glove().getTweenManager().update(10f);
        }
        console.glove().getTweenManager().update(15f);
        // The short wait runs frames so the new page is drawn before look reads it.
        script("wait 0.1");
        assertTrue(look(), look().contains("Plasma Defense"));

        script("wait 0.5", "press O");
        assertEquals("MenuScreen", screen());
        assertTrue(look(), look().startsWith("ORDER of the METAL GLOVE | Start Game"));

        // Idle again: the first monster has its full display, the page left behind ends nothing.
        waitForScreen("IdleMenuScreen", 17);
        script("wait 6");
        assertTrue(look(), look().contains("Mechano-spyder"));
        assertCleanRun();
    }
}
