/*
 * Starts the console, lets three seconds run, and checks that the game uses the OUYA preferences
 * and purchase manager and shows its splash screen.
 */
package com.dortaren.MetalGlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortaren.glove.Glove;

import org.junit.Test;

public class StartTest extends ConsoleTestBase {
    @Test
    public void consoleStartsTheGameOnItsSplashScreen() {
        console.start();
        script("wait 3");

        Glove glove = console.glove();
        assertTrue(glove.getPreferences() instanceof OuyaPreferences);
        assertTrue(glove.getPurchaseManager() instanceof PurchaseManagerOuya);
        assertEquals("SplashScreen", glove.getScreen().getClass().getSimpleName());
        assertTrue(output(), output().contains("screen: SplashScreen"));
        // More than 30 frames within the scripted 3 seconds shows that frames kept being drawn.
        assertTrue(console.activity().getGraphics().getFrameId() > 30);
        assertCleanRun();
    }
}
