package com.dortaren.MetalGlove;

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
        waitForScreen("MenuScreen", 30);
        // A player presses once the menu shows; it takes input a quarter second after it appears.
        console.waitSeconds(0.5);
    }

    /** A saved option, as the OUYA preferences keep it. */
    protected String pref(String key) {
        return OuyaFacade.getInstance().getGameData("prefs." + key);
    }

    /** Purchase requests the game has sent to the store and not had answered with a purchase. */
    protected int storeRequests() {
        return ((Map<?, ?>) field(console.glove().getPurchaseManager(), "mOutstandingPurchaseRequests")).size();
    }
}
