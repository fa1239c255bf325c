package com.dortaren.MetalGlove;

import java.util.ArrayList;
import java.util.List;

import com.artemis.Entity;
import com.artemis.EntitySystem;
import com.artemis.World;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.dortaren.glove.Level;

import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.component.Hero;
import com.dortaren.glove.component.Physics;
import com.dortaren.glove.screen.PlayScreen;
import com.dortaren.glove.ui.GameStatusDisplay;
import com.dortaren.glove.ui.HeroStatusDisplay;

import tv.ouya.console.api.OuyaController;

/**
 * Plays the free world, The Outpost, as a player does. The walks are timed d-pad holds along the
 * corridor (tile row 6, four tiles a second); where a hold may be cut short by a monster or the
 * tutorial's pausing text, it runs on into a wall or an exit.
 */
public abstract class OutpostTestBase extends ConsoleTestBase {

    /** A button held for the given seconds, then released. */
    protected void hold(String button, double seconds) {
        script("down " + button, "wait " + seconds, "up " + button);
    }

    /** A stick axis pushed for the given seconds, then let go. */
    protected void push(String axis, float value, double seconds) {
        script("stick " + axis + " " + value, "wait " + seconds, "stick " + axis + " 0");
    }

    /** Boot, main menu, world select, The Outpost's splash, and on into outpost1. */
    protected void enterOutpost() {
        console.start();
        waitForScreen("MenuScreen", 30);
        script("wait 0.5", "press O");
        waitForScreen("WorldSelectScreen", 5);
        script("wait 0.5", "press O");
        waitForScreen("WorldSplashScreen", 5);
        waitForText("Continue", 15);
        script("press O");
        waitForScreen("PlayScreen", 5);
    }

    /** From outpost1's start: food, treasure, potion, the Spyder, to below the key room. */
    protected void walkToKeyRoom() {
        hold("RIGHT", 2.85);
    }

    /** Up into the key room, across the key, and back down into the corridor. */
    protected void fetchKey() {
        hold("UP", 1.0);
        hold("RIGHT", 0.6);
        hold("LEFT", 1.2);
        hold("RIGHT", 0.6);
        hold("DOWN", 1.0);
    }

    /** Through the key door (shield, armor, magic resist, poison, the Wasp) to the cracked wall. */
    protected void walkToCrackedWall() {
        hold("RIGHT", 8);
    }

    /** The rest of outpost1: the cracked wall shot down, the teleporter, the exit. */
    protected void breakWallAndExit() {
        hold("O", 4.5);
        hold("RIGHT", 4);
        waitForScreen("LevelScoreScreen", 5);
    }

    protected void playOutpost1() {
        walkToKeyRoom();
        fetchKey();
        walkToCrackedWall();
        breakWallAndExit();
    }

    /** The level score screen's count, then O into the next map. */
    protected void continueToNextMap() {
        waitForText("Continue", 15);
        script("press O");
        waitForScreen("PlayScreen", 5);
    }

    /** From outpost2's start through the gate and the machines to the destructible doors. */
    protected void walkOutpost2ToDoors() {
        hold("RIGHT", 10);
    }

    /**
     * The destructible doors shot open, then the exit; spawned Spyders may take some of the shots,
     * so the hero shoots and walks on by turns until it is through.
     */
    protected void breakDoorsAndExit() {
        for (int turn = 0; turn < 5 && !screen().equals("LevelScoreScreen"); turn++) {
            hold("O", 2);
            hold("RIGHT", 2);
        }
        waitForScreen("LevelScoreScreen", 2);
    }

    /**
     * The player number the console gives controller 1. (The stand-in keeps its numbers for the
     * life of the test JVM, so another test's controllers may have come first.)
     */
    protected int me() {
        return OuyaController.getPlayerNumByDeviceId(1);
    }

    /** The texts a HUD panel shows, as look reads them. */
    protected String shown(int playerId) {
        List<String> texts = new ArrayList<String>();
        collectTexts(hud(playerId), texts);
        return String.join(" | ", texts);
    }

    private static void collectTexts(Actor actor, List<String> texts) {
        if (actor.isVisible()) {
            if (actor instanceof Label && ((Label) actor).getText().toString().trim().length() > 0) {
                texts.add(((Label) actor).getText().toString().trim());
            }
            if (actor instanceof Group) {
                for (Actor child : ((Group) actor).getChildren()) {
                    collectTexts(child, texts);
                }
            }
        }
    }

    /** Controller 1's hero's health, as its HUD panel shows it in percent. */
    protected int healthShown() {
        String shown = shown(me());
        return Integer.parseInt(shown.substring(0, shown.indexOf('%')));
    }

    /** Controller 1's hero's score, as its HUD panel shows it. */
    protected int scoreShown() {
        return Integer.parseInt(shown(me()).split(" \\| ")[1]);
    }

    // What the play screen's HUD shows beyond its labels (icons and bars), and the hero it shows.

    protected HeroStatusDisplay hud(int playerId) {
        return ((HeroStatusDisplay[]) field(PlayScreen.class, console.glove().getPlayScreen(),
                "heroStatusDisplays"))[playerId];
    }

    protected Object hudValue(int playerId, String name) {
        return field(HeroStatusDisplay.class, hud(playerId), name);
    }

    protected int keysShown() {
        GameStatusDisplay display = (GameStatusDisplay) field(PlayScreen.class,
                console.glove().getPlayScreen(), "gameStatusDisplay");
        return (Integer) field(GameStatusDisplay.class, display, "keyCount");
    }

    protected Hero hero(int playerId) {
        return (Hero) hudValue(playerId, "hero");
    }

    /**
     * A hero's suit runs dry: its health is set to 0. (With 500 health against these monsters'
     * few points a hit, dying in play takes minutes.)
     */
    protected void woundToDeath(int playerId) {
        // A hero spawned this frame reaches the HUD on the next one.
        script("wait 0.2");
        ((Combatant) hudValue(playerId, "combatant")).health = 0;
    }

    // What the play screen shows of the level itself: where things stand.

    protected Level level() {
        return (Level) field(PlayScreen.class, console.glove().getPlayScreen(), "level");
    }

    protected World world() {
        return (World) field(Level.class, level(), "entityWorld");
    }

    /** How many entities a system of the level now handles (doors, trap walls, pickups...). */
    protected int count(Class<? extends EntitySystem> system) {
        return world().getSystem(system).getActives().size();
    }

    /** The level's fighting things other than heroes and shots: "Spyder 17,5" (tile column, row from below). */
    protected List<String> things() {
        List<String> things = new ArrayList<String>();
        for (int id = 0;; id++) {
            Entity entity;
            try {
                entity = world().getEntity(id);
            } catch (IndexOutOfBoundsException end) {
                return things;
            }
            if (entity == null || !entity.isActive() || entity.getComponent(Hero.class) != null) {
                continue;
            }
            Combatant combatant = entity.getComponent(Combatant.class);
            Physics physics = entity.getComponent(Physics.class);
            if (combatant != null && !combatant.isProjectile() && physics != null && physics.body != null) {
                Vector2 position = physics.body.getPosition();
                things.add(physics.userData + " " + Math.round(position.x) + "," + Math.round(position.y));
            }
        }
    }

    protected Vector2 heroPosition() {
        Vector2 position = new Vector2();
        level().getAverageHeroPosition(position);
        return position;
    }

}
