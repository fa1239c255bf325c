/*
 * Drives the game on a simulated OUYA console and checks each job of its OUYA layer as a player
 * meets it: controllers becoming players, button images, options and high scores kept in the
 * facade's game data, store answers and purchase caching, pause, resume and destroy, and music
 * handoff. Each test reaches the main menu with toMainMenu and feeds input and lifecycle events
 * through script. It then checks the screen name, the visible text from look(), the log from
 * output() or the facade's keys, and ends with assertCleanRun. The helpers use field to read
 * fields by name, for sound state and the current stage's actors.
 */
package com.dortaren.MetalGlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.backends.android.DefaultAndroidAudio;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.dortaren.glove.Players;
import com.dortaren.glove.SoundSystem;
import com.dortaren.glove.screen.AbstractScreen;
import com.dortaren.glove.ui.ControllerButton;


import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSoundPool.Playback;

import tv.ouya.console.api.OuyaController;
import tv.ouya.console.api.OuyaFacade;
import tv.ouya.console.api.PaidStore;

/** The OUYA layer's jobs, each as a player reaches it on the console. */
public class OuyaLayerTest extends MenuTestBase {

    @Test
    public void twoControllersAreTwoPlayers() {
        toMainMenu();
        // Both controllers connect before the device-to-player mapping is read. Device ids 1 and 2
        // are the ones later script commands name as their last argument.
        script("connect 1", "connect 2", "wait 0.1");
        int player1 = Players.getInstance().getDevicePlayer(1);
        int player2 = Players.getInstance().getDevicePlayer(2);
        // Each device must get a player index of its own, and the two must differ.
        assertTrue(player1 >= 0 && player2 >= 0 && player1 != player2);

        // Controller 2's stick moves the menu twice, to Options; controller 1's O opens it.
        script("stick LY 1 2", "stick LY 0 2", "stick LY 1 2", "stick LY 0 2", "press O 1", "wait 0.5");
        // Each stick push is returned to 0 before the next, so the two pairs count as two menu
        // steps.
        assertEquals("OptionsScreen", screen());
        // Controller 1 goes back and starts; controller 2 picks the free world, as its own player.
        script("press A 1", "wait 0.5", "press O 1", "wait 0.5", "press O 2");
        // Controller 1 only moves through menus, so only the player behind controller 2, which
        // picks the world, gets a player record.
        assertEquals("WorldSplashScreen", screen());
        assertTrue(Players.getInstance().getPlayer(player2).isActive);
        assertNull(Players.getInstance().getPlayer(player1));
        assertCleanRun();
    }

    @Test
    public void controllerThatLeavesDuringPlayPausesTheGameThenItsPlayerIsRemoved() {
        toMainMenu();
        script("connect 1", "connect 2", "wait 0.1");
        int player1 = Players.getInstance().getDevicePlayer(1);
        int player2 = Players.getInstance().getDevicePlayer(2);
        // The game's player index for a device matches the console API's player number for that
        // device.
        assertEquals(OuyaController.getPlayerNumByDeviceId(2), player2);

        // O twice starts the game and picks the world. The splash's Continue is awaited for up to
        // 20 seconds, then MENU on controller 2 joins its hero.
        script("press O 1", "wait 0.5", "press O 1");
        waitForText("Continue", 20);
        script("press O 1", "wait 1", "press MENU 2", "wait 0.5");
        assertEquals("PlayScreen", screen());
        assertTrue(Players.getInstance().getPlayer(player2).isActive);

        script("disconnect 2", "wait 0.5");
        // The banner names the player 1-based, so index 1 shows "Player 2", and starts a
        // ten-second countdown.
        assertTrue(look(), look().contains("Paused | Player " + (player2 + 1) + " | <Disconnected> 10"));
        // During the countdown the leaving player's record still exists.
        assertNotNull(Players.getInstance().getPlayer(player2));

        // Once the ten seconds have run, the record is gone and play resumes for the player still
        // connected.
        script("wait 10");
        assertNull(Players.getInstance().getPlayer(player2));
        assertTrue(Players.getInstance().getPlayer(player1).isActive);
        assertFalse(look(), look().contains("Paused"));
        assertEquals("PlayScreen", screen());
        assertCleanRun();
    }

    @Test
    public void buttonHintsUseMissingPngAndTheSkinsStickImages() {
        toMainMenu();
        // The console has no button images: each falls back to data/ui/missing.png.
        assertTrue(output().contains("missing button image for BUTTON_O"));
        // Every hint falls back to the same image, yet building the button display mapping must
        // not fail.
        assertFalse(output().contains("Unable to create button display mapping"));
        // MENU_SELECT's region is 80 pixels wide inside a 512-pixel-wide texture, so it is a cut
        // from a larger sheet, not a file of its own.
        TextureRegion select = region(ControllerButton.getButtonImage("MENU_SELECT").getDrawable());
        assertEquals(80, select.getRegionWidth());
        assertEquals(512, select.getTexture().getWidth());
        TextureRegion stickUp = region(ControllerButton.getButtonImage("MOVE_ANALOG_UP").getDrawable());
        TextureRegion skinStickUp = console.glove().getUISkin().getRegion("OUYA_LS_UP");
        // The same texture and the same region origin show that the stick-up hint reuses the
        // skin's OUYA_LS_UP region. Width and height are not compared.
        assertSame(skinStickUp.getTexture(), stickUp.getTexture());
        assertEquals(skinStickUp.getRegionX(), stickUp.getRegionX());
        assertEquals(skinStickUp.getRegionY(), stickUp.getRegionY());

        // The options screen's footer shows the A button's image.
        script("press DOWN", "press DOWN", "press O", "wait 0.5");
        assertEquals("OptionsScreen", screen());
        // shows searches only the visible actors of the current stage for an Image holding this
        // exact drawable instance.
        assertTrue(shows(ControllerButton.getButtonImage("MENU_CANCEL").getDrawable()));
        assertFalse(output().contains("Failed to find button image"));
        assertCleanRun();
    }

    @Test
    public void optionsAreKeptUnderPrefsAndReadBackAfterARestart() {
        toMainMenu();
        // Each row is entered with O, changed with RIGHT or LEFT and left with O. DOWN moves to
        // the next row.
        script("press DOWN", "press DOWN", "press O", "wait 0.5",
                "press O", "press RIGHT", "press O",                  // Difficulty: Hard
                "press DOWN", "press O", "press LEFT", "press O",     // Tutorials: Off
                "press DOWN", "press O", "press LEFT", "press O");   // Music Volume: 39
        OuyaFacade facade = OuyaFacade.getInstance();
        // Every option is saved as a string under a prefs. key. MaxShotEffect is checked too,
        // though the script never changes it.
        assertEquals("HARD", facade.getGameData("prefs.Difficulty"));
        assertEquals("STUN", facade.getGameData("prefs.MaxShotEffect"));
        assertEquals("false", facade.getGameData("prefs.Tutorials"));
        assertEquals("39", facade.getGameData("prefs.MusicVolume"));

        // The restart rebuilds the game over the same facade data, so the options screen must read
        // these values back.
        script("restart");
        waitForMainMenu();
        script("press DOWN", "press DOWN", "press O", "wait 0.5");
        assertTrue(look(), look().contains("Difficulty | Hard | Friendly fire stuns players | Tutorials | Off"
                + " | Tutorials Disabled | Music Volume | 39"));
        assertCleanRun();
    }

    @Test
    public void highScoresKeepTheTopTenInOrderAndOldKeysMoveUnderScores() {
        toMainMenu();
        OuyaFacade facade = OuyaFacade.getInstance();
        // A score saved before the scores. prefix: the next start moves it.
        facade.putGameData("outpost.2.n", "OLDIE");
        facade.putGameData("outpost.2.s", "850");
        script("restart");
        assertEquals("OLDIE", facade.getGameData("scores.outpost.2.n"));
        assertEquals("850", facade.getGameData("scores.outpost.2.s"));
        // After the move the old key reads back as an empty string.
        assertEquals("", facade.getGameData("outpost.2.n"));

        waitForMainMenu();
        // As the world exit saves a new high score.
        assertEquals(1, console.glove().getHighScoreList().addWorldScore("outpost", "ACE", 950));
        script("press O", "wait 0.5", "press O");
        assertEquals("WorldSplashScreen", screen());
        // The splash lists ten places, with the saved 950 and the migrated 850 in among the
        // default names. A default that would fall below tenth is not shown.
        assertTrue(look(), look().contains("Top Scores | 1. | PERSIA | ... | 1,000 | 2. | ACE | ... | 950"
                + " | 3. | JASON | ... | 900 | 4. | OLDIE | ... | 850 | 5. | TESS | ... | 800"));
        assertTrue(look(), look().contains("10. | CHELSEA | ... | 300"));
        assertFalse(look(), look().contains("OTHELLO"));
        assertCleanRun();
    }

    @Test
    public void theStoreAnswersUnpaidSoPricesShowAndPurchasesAreRefused() {
        toMainMenu();
        assertTrue(look(), look().contains("Start Game | Buy For $9.99 | Options"));
        script("press O", "wait 0.5", "press DOWN");
        // DOWN moves onto the second, paid world, which shows its lock and the price from the
        // store.
        assertTrue(look(), look().contains("1 levels  for 1-4 players | LOCKED | Purchase the full game for"
                + " | $2.99 | to unlock"));
        // O on the locked world asks the store, which refuses: the world stays locked.
        script("press O", "wait 0.5");
        // The store refuses, so the screen does not change.
        assertEquals("WorldSelectScreen", screen());
        assertTrue(look(), look().contains("LOCKED | Purchase the full game for | $2.99"));
        // The menu's buy option asks the store too, and comes back as it was.
        script("press A", "wait 0.5", "press DOWN", "press O", "wait 0.5");
        assertEquals("MenuScreen", screen());
        assertTrue(look(), look().contains("Start Game | Buy For $9.99 | Options"));
        // Nothing is recorded as bought: ownsProduct is false, and no game-data value is "1", the
        // value a cached purchase carries.
        assertFalse(console.glove().ownsProduct("world_foundry"));
        assertFalse(OuyaFacade.getInstance().getAllGameData().containsValue("1"));
        assertCleanRun();
    }

    @Test
    public void pauseAndResumeHoldTheSoundsAndReloadPurchasesAndDestroyShutsTheFacade() throws Exception {
        toMainMenu();
        // The current track is read from SoundSystem's music field, so the same object can be
        // checked across pause and resume.
        Music music = (Music) field(SoundSystem.class, SoundSystem.getInstance(), "music");
        assertTrue(music.isPlaying());
        // A baseline count of product-list loads, so the later check needs only an increase.
        int productRequests = count("Loading OUYA product list");
        // A looping sound, as a recharge pad plays one.
        SoundSystem.getInstance().playLooped("ui", "selected");
        // A short wait lets the looped sound start before the pause.
        script("wait 0.2");

        script("pause");
        assertFalse(music.isPlaying());
        script("resume", "wait 0.2");
        assertTrue(music.isPlaying());
        List<Playback> played = playbacks();
        // Robolectric's ShadowSoundPool records each play. On resume the latest one must carry
        // loop -1, SoundPool's value for repeating forever.
        assertEquals("the loop starts again as a loop", -1, played.get(played.size() - 1).loop);
        SoundSystem.getInstance().stopLooped("ui", "selected");
        // Resuming asks the store for the product list again.
        assertTrue(count("Loading OUYA product list") > productRequests);

        script("pause");
        ((ActivityController<?>) field(console.getClass(), console, "controller")).destroy();
        // The activity is destroyed through its Robolectric ActivityController. A read of game
        // data after that must throw NullPointerException, and a normal answer fails the test.
        try {
            OuyaFacade.getInstance().getGameData("prefs.Difficulty");
            fail("the facade still answers after destroy");
        } catch (NullPointerException shutDown) {
            // the stand-in facade has no game data once shut down
        }
        assertCleanRun();
    }

    /** No start, setting or script unlocks a paid world while the store is at its default. */
    @Test
    public void noStartOrScriptUnlocksAPaidWorldWithTheStoreUnpaid() {
        toMainMenu();
        // A purchase cache that the store does not back up.
        OuyaFacade.getInstance().putGameData("purchases.world_foundry", "1");
        OuyaFacade.getInstance().putGameData("purchases.full_game", "1");
        script("restart");
        waitForMainMenu();
        // pause and resume trigger another purchase load, and the menu path leads to the paid
        // world.
        script("pause", "resume", "wait 0.2", "press DOWN", "press O", "wait 0.5",
                "press O", "wait 0.5", "press DOWN", "press O", "wait 0.5");
        assertEquals("WorldSelectScreen", screen());
        assertTrue(look(), look().contains("LOCKED | Purchase the full game for"));
        assertFalse(console.glove().ownsProduct("world_foundry"));
        assertFalse(console.glove().ownsProduct("full_game"));
        // The unpaid answer overwrites both caches from "1" to "0".
        assertEquals("0", OuyaFacade.getInstance().getGameData("purchases.world_foundry"));
        assertEquals("0", OuyaFacade.getInstance().getGameData("purchases.full_game"));
        assertCleanRun();
    }

    /** Test code alone switches the stand-in store to paid. */
    @Test
    public void aPaidPurchaseUnlocksItsWorldCachesTheReceiptAndBuyForLeavesTheMenu() {
        // PaidStore.set is static, so the finally block turns it back off and later tests see an
        // unpaid store again.
        PaidStore.set(true);
        try {
            toMainMenu();
            // O then O opens world select, DOWN reaches the paid world, and O buys it.
            script("press O", "wait 0.5", "press DOWN", "press O", "wait 0.5");
            // Bought: the world starts.
            assertEquals("WorldSplashScreen", screen());
            assertTrue(console.glove().ownsProduct("world_foundry"));
            assertEquals("1", OuyaFacade.getInstance().getGameData("purchases.world_foundry"));
            waitForText("Continue", 20);
            // Two A presses leave the world splash and world select for the menu.
            script("press A", "wait 0.5", "press A", "wait 0.5");
            assertEquals("MenuScreen", screen());
            // Buying one world leaves the full-game offer in the menu.
            assertTrue(look(), look().contains("Buy For $9.99"));

            script("press DOWN", "press O", "wait 0.5");
            assertEquals("1", OuyaFacade.getInstance().getGameData("purchases.full_game"));
            // Once the full game is bought, the buy option is no longer listed.
            assertTrue(look(), look().contains("ORDER of the METAL GLOVE | Start Game | Options | Credits"));
            assertCleanRun();
        } finally {
            PaidStore.set(false);
        }
    }

    @Test
    public void theTrackPlayingPlaysOnWhenAskedForAgainAndATrackFadingOutStopsWhenTheNextStarts() {
        toMainMenu();
        SoundSystem sounds = SoundSystem.getInstance();
        Music menuMusic = (Music) field(SoundSystem.class, sounds, "music");
        // Asked for again with a fade-in, as the world exit does, the menu track plays on.
        sounds.fadeInMusic("ui", "menu_loop_2", 1f);
        script("wait 1.5");
        assertTrue(menuMusic.isPlaying());
        assertEquals(menuMusic, field(SoundSystem.class, sounds, "music"));
        sounds.fadeOutMusic("ui", "menu_loop_2");
        sounds.fadeInMusic("ui", "menu_loop", 1f);
        script("wait 1.5");
        // By the time the new track plays, the faded-out one has stopped and the music field holds
        // the new one.
        assertFalse(menuMusic.isPlaying());
        assertTrue(((Music) field(SoundSystem.class, sounds, "music")).isPlaying());
        assertCleanRun();
    }

    @SuppressWarnings("unchecked")
    private static List<Playback> playbacks() {
        Object pool = field(DefaultAndroidAudio.class, Gdx.audio, "soundPool");
        // The private soundPool of Gdx.audio, a DefaultAndroidAudio, gives the ShadowSoundPool
        // attached to it through Shadow.extract. Its playedSounds list is returned.
        return (List<Playback>) field(ShadowSoundPool.class, org.robolectric.shadow.api.Shadow.extract(pool),
                "playedSounds");
    }

    private int count(String logText) {
        // Splitting with limit -1 keeps trailing empty pieces, so every match counts. For example,
        // "aXbX" split on "X" gives ["a", "b", ""], 3 - 1 = 2. Pattern.quote makes the log text
        // match literally.
        return output().split(java.util.regex.Pattern.quote(logText), -1).length - 1;
    }

    private static TextureRegion region(Drawable drawable) {
        // The drawable must be a TextureRegionDrawable, or the cast throws ClassCastException.
        return ((TextureRegionDrawable) drawable).getRegion();
    }

    private boolean shows(Drawable drawable) {
        // The current screen must extend AbstractScreen, whose stage field is read.
        Stage stage = (Stage) field(AbstractScreen.class, console.glove().getScreen(), "stage");
        return shows(stage.getRoot(), drawable);
    }

    private static boolean shows(Actor actor, Drawable drawable) {
        // A hidden actor hides its whole subtree, so the search does not go into it.
        if (!actor.isVisible()) {
            return false;
        }
        // The drawable is compared by identity, not by equals.
        if (actor instanceof Image && ((Image) actor).getDrawable() == drawable) {
            return true;
        }
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) {
                if (shows(child, drawable)) {
                    return true;
                }
            }
        }
        return false;
    }
}
