/*
 * Tests the rules under the OUYA layer's jobs directly, without menus: high-score order and key
 * migration, preference fallbacks, and how cached purchases meet the store's answer. Each test
 * first calls console.start() so OuyaFacade.getInstance() has game data. It then calls
 * OuyaHighScoreList, OuyaPreferences or PurchaseManagerOuya and reads the facade's keys back.
 * Owned keeps a purchase result for inspection.
 */
package com.dortaren.MetalGlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortaren.glove.HighScore;
import com.dortaren.glove.HighScoreList;
import com.dortaren.glove.purchases.IPurchaseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import tv.ouya.console.api.OuyaFacade;

/** The rules the OUYA layer's jobs rest on, on the game data of a started console. */
public class OuyaRulesTest extends ConsoleTestBase {

    @Test
    public void highScoresInsertInOrderWithoutLosingOrRepeatingAPlaceAndMigrationKeepsNewerKeys() {
        console.start();
        HighScoreList highScores = new HighScoreList();
        highScores.setImpl(new OuyaHighScoreList());
        // The scores come in no order and include a repeated 850 and a close 851, so ties and
        // near-ties are inserted too.
        long[] scores = {850, 950, 850, 5000, 120, 2000, 640, 1500, 1000, 3000, 990, 4000, 851, 700};
        for (int n = 0; n < scores.length; n++) {
            List<String> before = shown(highScores.getTopScores("test"));
            // As the world exit does: only a score that places is added.
            boolean places = highScores.scorePosition("test", scores[n]) < 10;
            if (places) {
                highScores.addWorldScore("test", "s" + n, scores[n]);
            }
            List<String> after = shown(highScores.getTopScores("test"));
            String entry = "s" + n + " " + scores[n];
            // Each entry is "name score". Ten distinct strings after every insert mean no place
            // was lost or repeated.
            assertEquals(entry, 10, new HashSet<String>(after).size());
            // Places must run from highest to lowest, and equal scores are allowed.
            for (int i = 1; i < 10; i++) {
                assertTrue(entry + ": " + after, score(after.get(i - 1)) >= score(after.get(i)));
            }
            // The new entry is present exactly when it placed.
            assertEquals(entry + ": " + after, places, after.contains(entry));
            // Default names fill the empty places only; no saved score above the new one is lost.
            for (String shown : before) {
                // Only earlier test entries at or above the new score must survive. Lower ones and
                // defaults may be pushed out.
                if (shown.startsWith("s") && score(shown) >= scores[n]) {
                    assertTrue(entry + " lost " + shown + ": " + after, after.contains(shown));
                }
            }
        }

        // An old key whose place is already taken under scores. is left as it is.
        OuyaFacade facade = OuyaFacade.getInstance();
        // migrateTopScores must leave a scores. key that already exists untouched, and the old key
        // stays where it is.
        String topName = facade.getGameData("scores.test.0.n");
        facade.putGameData("test.0.n", "OLD");
        OuyaHighScoreList.migrateTopScores();
        assertEquals(topName, facade.getGameData("scores.test.0.n"));
        assertEquals("OLD", facade.getGameData("test.0.n"));
    }

    @Test
    public void preferencesFallBackToTheDefaultForMissingEmptyOrUnreadableValues() {
        console.start();
        OuyaPreferences prefs = new OuyaPreferences();
        OuyaFacade facade = OuyaFacade.getInstance();
        // getInt returns the default when the key is absent or the value is not a number. "0"
        // counts as a real value.
        assertEquals(40, prefs.getInt("MusicVolume", 40));
        facade.putGameData("prefs.MusicVolume", "loud");
        assertEquals(40, prefs.getInt("MusicVolume", 40));
        facade.putGameData("prefs.MusicVolume", "0");
        assertEquals(0, prefs.getInt("MusicVolume", 40));
        facade.putGameData("prefs.Difficulty", "");
        // An empty stored string also yields the default.
        assertEquals("NORMAL", prefs.getValue("Difficulty", "NORMAL"));
        assertTrue(prefs.getBoolean("Tutorials", true));
        prefs.setBoolean("Tutorials", false);
        assertEquals("false", facade.getGameData("prefs.Tutorials"));
        assertFalse(prefs.getBoolean("Tutorials", true));
    }

    @Test
    public void cachedPurchasesStandWhenTheStoreFailsAndTheStoresAnswerReplacesThem() {
        console.start();
        OuyaFacade facade = OuyaFacade.getInstance();
        facade.putGameData("purchases.world_foundry", "1");
        facade.putGameData("purchases.full_game", "0");
        PurchaseManagerOuya store = (PurchaseManagerOuya) console.glove().getPurchaseManager();
        Owned owned = new Owned();
        // On failure the answer comes from the cache: only ids cached as "1" are reported.
        store.getPurchasesFailed(0, "store unreachable", owned);
        assertEquals(Arrays.asList("world_foundry"), owned.ids);

        // The store answers (unpaid): no receipts, and the cache follows.
        owned.ids = null;
        store.getPurchases(owned);
        // One frame is run so the store's answer can reach the listener.
        console.frame();
        assertEquals(new ArrayList<String>(), owned.ids);
        assertEquals("0", facade.getGameData("purchases.world_foundry"));
    }

    private static long score(String shown) {
        // Takes the text after the last space, so "s3 5000" gives 5000.
        return Long.parseLong(shown.substring(shown.lastIndexOf(' ') + 1));
    }

    private static List<String> shown(List<HighScore> scores) {
        List<String> shown = new ArrayList<String>();
        for (HighScore score : scores) {
            shown.add(score.playerName + " " + score.score);
        }
        return shown;
    }

    /**
     * Keeps only the success result; failure and cancel are ignored.
     */
    private static class Owned implements IPurchaseListener<ArrayList<String>> {
        List<String> ids;

        @Override
        public void onSuccess(ArrayList<String> result) {
            ids = result;
        }

        @Override
        public void onFailure(int errorCode, String message) {
        }

        @Override
        public void onCancel() {
        }
    }
}
