package com.dortaren.MetalGlove;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Map;

import tv.ouya.console.api.OuyaFacade;

/** Boots the game to its main menu and reads what the menus leave behind. */
public abstract class MenuTestBase extends ConsoleTestBase {
    /** Starts the console and runs frames until the main menu shows (splash 5 s, then precache). */
    protected void toMainMenu() {
        console.start();
        waitForMainMenu();
    }

    protected void waitForMainMenu() {
        for (int i = 0; i < 120 && !screen().equals("MenuScreen"); i++) {
            console.waitSeconds(0.25);
        }
        assertEquals("MenuScreen", screen());
        // A player presses once the menu shows; it takes input a quarter second after it appears.
        console.waitSeconds(0.5);
    }

    protected String screen() {
        return console.glove().getScreen().getClass().getSimpleName();
    }

    protected String look() {
        return String.join(" | ", console.look());
    }

    /** A saved option, as the OUYA preferences keep it. */
    protected String pref(String key) {
        return OuyaFacade.getInstance().getGameData("prefs." + key);
    }

    /** Purchase requests the game has sent to the store and not had answered with a purchase. */
    protected int storeRequests() {
        return ((Map<?, ?>) field(console.glove().getPurchaseManager(), "mOutstandingPurchaseRequests")).size();
    }

    protected static Object field(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
