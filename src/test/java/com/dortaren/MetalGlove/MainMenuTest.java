package com.dortaren.MetalGlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.dortaren.glove.Controls;
import com.dortaren.glove.ui.PickList;

import java.util.Arrays;

import org.junit.Test;

public class MainMenuTest extends MenuTestBase {
    private static final String MENU = "ORDER of the METAL GLOVE | Start Game | Buy For $9.99 | Options | Credits";

    @Test
    public void dpadWrapsOSelectsOnReleaseAndBuyAsksTheStore() {
        toMainMenu();
        int processors = console.glove().getInputMultiplexer().size();

        // "Buy For" asks the store, which answers unpaid; the menu comes back and asks again.
        script("press DOWN", "press O", "wait 0.5");
        assertEquals(1, storeRequests());
        assertEquals("MenuScreen", screen());
        assertEquals(MENU, look());
        script("press DOWN", "press O", "wait 0.5");
        assertEquals(2, storeRequests());
        assertFalse(output(), output().contains("already purchasing"));
        assertEquals(MENU, look());

        // Up from "Start Game" wraps to "Credits"; O acts on its release only.
        script("press UP", "down O", "wait 0.2");
        assertEquals("MenuScreen", screen());
        script("up O");
        assertEquals("CreditsScreen", screen());

        // Back on the menu the list starts at "Start Game" again: four downs wrap round to it.
        script("wait 0.5", "press A", "press DOWN", "press DOWN", "press DOWN", "press DOWN", "press O");
        assertEquals("WorldSelectScreen", screen());
        // Only the shown screen's stage takes input: the menu's and the credits' left with them.
        assertEquals(processors, console.glove().getInputMultiplexer().size());
        assertCleanRun();
    }

    @Test
    public void aListWithNoItemsIgnoresMovesAndSelect() {
        toMainMenu();
        int[] activated = {0};
        PickList<String> cleared = emptyList(activated);
        cleared.addItem("Start Game");
        cleared.itemsComplete();
        cleared.clear();
        PickList<String> empty = emptyList(activated);
        empty.itemsComplete();
        for (PickList<String> list : Arrays.asList(cleared, empty)) {
            list.processControlPress(Controls.MenuControl.MOVE_UP, 1, 0);
            list.processControlPress(Controls.MenuControl.MOVE_DOWN, 1, 0);
            list.processControlRelease(Controls.MenuControl.SELECT, 1, 0);
        }
        assertEquals(0, activated[0]);
    }

    private PickList<String> emptyList(int[] activated) {
        return new PickList<String>(console.glove().getUISkin(), 5, null,
                data -> new Button(console.glove().getUISkin(), "list-item"), null,
                (index, data, deviceId, playerId) -> activated[0]++);
    }
}
