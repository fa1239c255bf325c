/*
 * Checks the level score screen in two tests. In the first, the hero's score is shown and then
 * moved into the team score, and outpost1's map mesh leaves libGDX's static per-application mesh
 * registry. O then enters outpost2 with a zero score, and finishing outpost2 leads to the world
 * exit screen. In the second, a player who scored nothing joins before the exit, and the score
 * screen lists the scoring hero's score before the zero.
 */
package com.dortaren.MetalGlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.maps.tiled.renderers.BatchTiledMapRenderer;
import com.badlogic.gdx.utils.Array;
import com.dortaren.glove.Level;

import org.junit.Test;

public class LevelEndTest extends OutpostTestBase {
    @Test
    public void exitsLeadThroughTheScoreScreenToTheNextMapAndToAVictory() {
        enterOutpost();
        Object mapRenderer = field(Level.class, level(), "tileMapRenderer");
        // The renderer's batch and that batch's mesh are private, so each is read by reflection
        // with its declaring class named.
        Mesh mapMesh = (Mesh) field(SpriteBatch.class, field(BatchTiledMapRenderer.class, mapRenderer, "batch"), "mesh");
        playOutpost1();
        // The hero's level score is shown, then shot into the team score.
        waitForText("Score: |", 3);
        // look is split on " | "; piece 1 is the value that follows "Score:".
        String heroScore = look().split(" \\| ")[1];
        assertTrue(look(), look().endsWith("Team Score: 0"));
        waitForText("Continue", 10);
        assertEquals("Team Score: " + heroScore + " | Continue", look());
        assertTrue(output(), output().contains("Finished loading level maps/outpost2.tmx"));
        // outpost1's map renderer let go of its sprite batch.
        assertFalse(meshes().get(Gdx.app).contains(mapMesh, true));

        script("press O");
        assertEquals("PlayScreen", screen());
        // The HUD shows health in percent and then the score, which must be back at 0 on the new
        // map.
        assertTrue(shown(me()), shown(me()).matches("\\d+% \\| 0"));
        assertTrue(look(), look().contains("Score: 0"));

        walkOutpost2ToDoors();
        breakDoorsAndExit();
        waitForText("Continue", 10);
        script("press O");
        assertEquals("WorldExitScreen", screen());
        assertTrue(look(), look().contains("The outpost is clear. The supply lines are open again."));
        assertCleanRun();
    }

    @Test
    public void theHighestScoringHeroIsCountedFirst() {
        enterOutpost();
        walkToKeyRoom();
        fetchKey();
        walkToCrackedWall();
        hold("O", 4.5);
        // A second player joins by the exit; its hero has scored nothing.
        script("connect 2", "press MENU 2");
        // Both walk on to the exit, as the level ends once every hero is out.
        for (int turn = 0; turn < 4 && !screen().equals("LevelScoreScreen"); turn++) {
            // Each turn holds RIGHT on both controllers for 2 s. There are at most four turns,
            // stopping early once the score screen shows.
            script("down RIGHT", "down RIGHT 2", "wait 2", "up RIGHT", "up RIGHT 2");
        }
        waitForScreen("LevelScoreScreen", 5);
        waitForText("Score: |", 3);
        String first = look().split(" \\| ")[1];
        assertTrue(look(), Integer.parseInt(first) > 0);
        // The second score shown must be the joining hero's 0, after the positive first one.
        waitForText("Score: | 0", 10);
        assertCleanRun();
    }

    @SuppressWarnings("unchecked")
    private static Map<Application, Array<Mesh>> meshes() {
        // A null target reads the static field.
        return (Map<Application, Array<Mesh>>) field(Mesh.class, null, "meshes");
    }
}
