/*
 * Boots the game to its main menu and checks, from the captured log, that the splash, precache and
 * menu screens were entered in that order. It then restarts the game in the same process and
 * checks the same end state. assertBooted reads the sound system's private fields to confirm that
 * the menu loop is the current music and is playing. It also asks the asset manager whether three
 * sound files from different folders are loaded.
 */
package com.dortaren.MetalGlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.dortaren.glove.SoundSystem;

import java.util.Map;

import org.junit.Test;

public class BootTest extends MenuTestBase {
    @Test
    public void splashThenPrecacheThenMainMenuAlsoAfterRestart() {
        toMainMenu();
        String out = output();
        // The whole log is the failure message, so a wrong order shows every screen line that was
        // written.
        assertTrue(out, out.indexOf("screen: SplashScreen") < out.indexOf("screen: PrecacheScreen"));
        assertTrue(out, out.indexOf("screen: PrecacheScreen") < out.indexOf("screen: MenuScreen"));
        assertBooted();

        // A relaunch in the same process boots the same way, with its sounds and music.
        script("restart");
        waitForMainMenu();
        assertBooted();
        assertCleanRun();
    }

    private void assertBooted() {
        assertEquals("ORDER of the METAL GLOVE | Start Game | Buy For $9.99 | Options | Credits", look());
        Music music = (Music) field(SoundSystem.getInstance(), "music");
        // The loaded-music map is keyed by the path without its ".ogg" extension, unlike the asset
        // manager's keys below.
        assertEquals(music, ((Map<?, ?>) field(SoundSystem.getInstance(), "loadedMusic")).get("data/ui/sounds/menu_loop_2"));
        assertTrue(music.isPlaying());
        AssetManager assets = console.glove().getAssetManager();
        assertTrue(assets.isLoaded("data/ui/sounds/selected.ogg"));
        assertTrue(assets.isLoaded("data/hero/sounds/plasma_charge.ogg"));
        assertTrue(assets.isLoaded("data/monsters/sounds/generic/laser.ogg"));
    }
}
