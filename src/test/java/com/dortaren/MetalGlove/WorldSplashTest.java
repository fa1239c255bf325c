/*
 * Goes from launch to the first world's splash. It checks that the splash lists top scores and a
 * story line, shows LOADING until the first map is ready, and ignores O while it loads. It checks
 * that A returns to world select after the map is disposed. Chosen again, the splash reaches
 * Continue with no LOADING, and O starts play at a score of 0.
 */
package com.dortaren.MetalGlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldSplashTest extends OutpostTestBase {
    @Test
    public void splashLoadsTheFirstMapThenContinuesOrGoesBackAndUnloads() {
        console.start();
        waitForScreen("MenuScreen", 30);
        script("wait 0.5", "press O");
        waitForScreen("WorldSelectScreen", 5);
        script("wait 0.5", "press O");
        assertEquals("WorldSplashScreen", screen());
        String splash = look();
        assertTrue(splash, splash.startsWith("The Outpost | Top Scores | 1. | PERSIA | ... | 1,000"));
        assertTrue(splash, splash.contains("The outpost has gone silent."));
        assertTrue(splash, splash.endsWith("LOADING"));
        // O while it loads does nothing.
        script("press O");
        assertEquals("WorldSplashScreen", screen());

        waitForText("Continue", 10);
        // The game's log lines show that the map loads while the splash is up and that A disposes
        // it rather than keeping it.
        assertTrue(output(), output().contains("Loading initial level for world outpost at maps/outpost1.tmx"));
        assertTrue(output(), output().contains("Finished initializing level"));
        script("press A");
        assertEquals("WorldSelectScreen", screen());
        assertTrue(output(), output().contains("Unload (dispose): maps/outpost1.tmx"));

        script("wait 0.5", "press O");
        waitForText("Continue", 10);
        assertFalse(look().contains("LOADING"));
        script("press O");
        assertEquals("PlayScreen", screen());
        // The player's status reads digits and a percent sign, then ' | 0'.
        assertTrue(shown(me()), shown(me()).matches("\\d+% \\| 0"));
        assertTrue(look(), look().contains("Score: 0"));
        assertCleanRun();
    }
}
