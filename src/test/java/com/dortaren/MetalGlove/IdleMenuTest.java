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
        for (int i = 0; i < 20 && !screen().equals("IdleMenuScreen"); i++) {
            console.waitSeconds(0.25);
        }
        assertEquals("IdleMenuScreen", screen());
        assertEquals("Continue | Shoot | 5 points | Hit | 5 points | Plasma | 5 points | Destroy | 20 points"
                + " | Mechano-spyder | The Mechano-spyder is the enemy's primary unit. Individually they don't pose"
                + " much threat, but they are dangerous in large numbers. | SCORING", look());

        script("wait 0.5", "press O");
        assertEquals("MenuScreen", screen());
        assertTrue(look(), look().startsWith("ORDER of the METAL GLOVE | Start Game"));
        assertCleanRun();
    }
}
