package com.dortaren.MetalGlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import com.artemis.Entity;
import com.artemis.utils.ImmutableBag;
import com.badlogic.gdx.graphics.Color;
import com.dortaren.glove.Constants;
import com.dortaren.glove.SpriteColorEffect;
import com.dortaren.glove.component.Hero;
import com.dortaren.glove.component.Sprite;
import com.dortaren.glove.component.SpriteEffect;
import com.dortaren.glove.entitysystem.HeroControlSystem;
import com.dortaren.glove.entitysystem.ProjectileCombatSystem;

import org.junit.Test;

import tv.ouya.console.api.OuyaController;

public class PlayersTest extends OutpostTestBase {
    private static final String HERO = "\\d+% \\| 0";

    private Entity heroEntity(int playerId) {
        ImmutableBag<Entity> heroes = world().getSystem(HeroControlSystem.class).getActives();
        for (int i = 0; i < heroes.size(); i++) {
            if (heroes.get(i).getComponent(Hero.class).playerIndex == playerId) {
                return heroes.get(i);
            }
        }
        return null;
    }

    private Set<Color> shotColours() {
        Set<Color> colours = new HashSet<Color>();
        ImmutableBag<Entity> shots = world().getSystem(ProjectileCombatSystem.class).getActives();
        for (int i = 0; i < shots.size(); i++) {
            colours.add(shots.get(i).getComponent(Sprite.class).color);
        }
        return colours;
    }

    @Test
    public void playersJoinPauseQuitExitAndRejoinAfterTenSeconds() {
        enterOutpost();
        String me = "Player " + (me() + 1);
        // MENU on a second controller joins a second hero, in its player's colour.
        script("connect 2", "press MENU 2");
        int other = OuyaController.getPlayerNumByDeviceId(2);
        assertTrue(shown(me()), shown(me()).matches(HERO));
        assertTrue(shown(other), shown(other).matches(HERO));
        assertEquals(Constants.PLAYER_COLOR[other], hero(other).color);

        // One walks to the corridor's upper side, the other to its lower side, and both fire along
        // it; each hero's shots keep its player's colour.
        script("down UP", "down DOWN 2", "wait 0.5", "up UP", "up DOWN 2");
        script("stick RX 1", "stick RX 1 2", "wait 0.3");
        Set<Color> colours = shotColours();
        script("stick RX 0", "stick RX 0 2");
        assertTrue(colours.toString(), colours.contains(Constants.PLAYER_COLOR[me()]));
        assertTrue(colours.toString(), colours.contains(Constants.PLAYER_COLOR[other]));

        // MENU pauses for the player who pressed it; the stick moves the menu, O's release picks.
        script("wait 4", "press MENU");
        assertTrue(look(), look().contains("Paused | " + me + " | Resume | Quit | Exit"));
        push("LY", 1f, 0.1);
        push("LY", 1f, 0.1);
        script("press O");
        assertTrue(look(), look().contains("Really exit the game? | Cancel | Yes, Exit"));
        script("press O");
        assertTrue(look(), look().contains("Paused | " + me));
        script("press UP", "press UP", "press O");
        assertFalse(look(), look().contains("Paused"));

        // Past the tutorial's pausing welcome, which stops the game clock.
        waitForText("Find the exit!", 20);
        script("wait 3.5");

        // A dead player counts down ten seconds before MENU brings the hero back.
        woundToDeath(other);
        // The dying suit flashes grey, then fades out with its colour washed out.
        SpriteEffect effects = heroEntity(other).getComponent(SpriteEffect.class);
        for (int wait = 0; wait < 40 && (effects.activeEffects.get("DeathFadeColor") == null
                || effects.activeEffects.get("DeathFadeColor").currentState != SpriteColorEffect.State.Completed); wait++) {
            script("wait 0.05");
        }
        assertEquals(Color.WHITE, heroEntity(other).getComponent(Sprite.class).skelly.skeleton.findSlot("head").getColor());
        waitForText("Join in", 3);
        script("press MENU 2", "wait 0.2");
        assertTrue(shown(other), shown(other).startsWith("Join in"));
        for (int wait = 0; wait < 120 && !shown(other).equals("Join"); wait++) {
            script("wait 0.1");
        }
        script("press MENU 2", "wait 0.2");
        assertTrue(shown(other), shown(other).matches(HERO));

        // Quit takes the pausing player out of the game.
        script("press MENU 2");
        assertTrue(look(), look().contains("Paused | Player " + (other + 1)));
        script("press DOWN 2", "press O 2", "wait 0.2");
        assertFalse(look(), look().contains("Paused"));
        assertEquals("Join in 10", shown(other));
        assertTrue(shown(me()), shown(me()).matches(HERO));

        // Exit, confirmed, leaves for world select. (The menu opens where it was last left, on Quit.)
        script("press MENU", "press DOWN", "press O", "press DOWN", "press O");
        assertEquals("WorldSelectScreen", screen());
        assertCleanRun();
    }
}
