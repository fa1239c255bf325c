package com.dortaren.MetalGlove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.EnumSet;

import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.dortaren.glove.Level;

import com.dortaren.glove.component.Pickup.Category;
import com.dortaren.glove.entitysystem.ContactPickupSystem;
import com.dortaren.glove.entitysystem.DoorSystem;
import com.dortaren.glove.entitysystem.TrapWallSystem;

import org.junit.Test;

public class MapObjectsTest extends OutpostTestBase {
    private int walls() {
        return things().toString().split("Destructible Wall", -1).length - 1;
    }

    @SuppressWarnings("unchecked")
    private EnumSet<Category> buffsShown() {
        return (EnumSet<Category>) hudValue(me(), "pickups");
    }

    @Test
    public void anObjectOfAnUnknownTypeIsLoggedAndSkipped() throws Exception {
        enterOutpost();
        MapLayer layer = new MapLayer();
        RectangleMapObject lamp = new RectangleMapObject();
        lamp.getProperties().put("type", "lamp");
        lamp.getProperties().put("x", 320f);
        lamp.getProperties().put("y", 384f);
        layer.getObjects().add(lamp);
        Method processObjects = Level.class.getDeclaredMethod("processObjects", MapLayer.class);
        processObjects.setAccessible(true);
        processObjects.invoke(level(), layer);
        assertTrue(output(), output().contains("ERROR: unknown object type lamp"));
    }

    @Test
    public void pickupsDoorsTrapsWallsTeleportersPadsAndTextsDoTheirJobs() {
        enterOutpost();
        // Tutorial texts on their triggers run in the bottom bar.
        assertTrue(look(), look().contains("Mechano-spyders! Weak alone, dangerous in numbers."));
        assertEquals(8, count(ContactPickupSystem.class));

        // Food (+50 health), treasure (+100 score), potion (a pulse bomb), key.
        hold("RIGHT", 1.1);
        assertTrue(shown(me()), healthShown() > 100);
        push("LX", 1f, 1.75f);
        assertTrue(shown(me()), scoreShown() >= 100);
        assertEquals(1, hudValue(me(), "potionCount"));
        fetchKey();
        assertEquals(1, keysShown());

        // The welcome text pauses the game in the centre; then the map's text trigger speaks.
        waitForText("Find the exit!", 10);
        int health = healthShown();
        script("wait 2");
        assertTrue(look(), look().contains("Find the exit!"));
        assertEquals(health, healthShown());
        waitForText("Outpost gate. The door ahead needs the key from the room above.", 5);

        // The key opens the key door (all three pieces); shield, armor, plasma defense, poison.
        // (The laser turret is shot first: its bolts would break the cracked wall too.)
        assertEquals(3, count(DoorSystem.class));
        hold("RIGHT", 4);
        waitForText("Shoot the machines and the cracked wall in your way.", 4);
        hold("LEFT", 0.8);
        push("RY", 1f, 2f);
        hold("RIGHT", 1.5);
        assertEquals(0, keysShown());
        assertEquals(0, count(DoorSystem.class));
        assertEquals(EnumSet.of(Category.SHIELD, Category.ARMOR, Category.MAGICRESIST), buffsShown());
        assertEquals(0, count(ContactPickupSystem.class));

        // Shots break the cracked wall; the teleporter beyond it carries the hero past the solid
        // wall to its partner; the exit ends the level.
        assertEquals(things().toString(), 3, walls());
        hold("O", 2);
        assertTrue(things().toString(), walls() < 3);
        assertTrue(heroPosition().toString(), heroPosition().x < 30);
        hold("RIGHT", 0.5);
        assertTrue(heroPosition().toString(), heroPosition().x > 33);
        hold("RIGHT", 2);
        waitForScreen("LevelScoreScreen", 3);
        continueToNextMap();

        // outpost2's pickups: the secondary weapons, combat knife and pulse bomb case (+2 bombs).
        hold("RIGHT", 2.9);
        assertEquals(EnumSet.of(Category.SHIELD, Category.ARMOR, Category.MAGICRESIST, Category.SPEED,
                Category.MAGICPOWER, Category.RANGEDPOWER, Category.MELEEPOWER, Category.FIRERATE,
                Category.SHOTSPEED, Category.INVISIBLE, Category.STORAGE), buffsShown());
        assertEquals(3, hudValue(me(), "potionCount"));

        // The recharge pad in the room above refills the plasma the cloak used.
        script("press A", "wait 0.2");
        assertEquals(250, hudValue(me(), "plasmaEnergy"));
        hold("RIGHT", 0.75);
        hold("UP", 1.02);
        script("wait 1.5");
        assertEquals(300, hudValue(me(), "plasmaEnergy"));

        // The trap floor removes its trap walls and opens the trigger doors of its group. (The
        // BomberBot on the way is shot first, as its blast throws the hero back.)
        hold("DOWN", 1.0);
        assertEquals(3, count(TrapWallSystem.class));
        assertEquals(6, count(DoorSystem.class));
        push("RX", 1f, 1f);
        hold("RIGHT", 2.5);
        script("wait 1");
        assertEquals(0, count(TrapWallSystem.class));
        assertEquals(3, count(DoorSystem.class));

        // Shots break the destructible doors.
        hold("RIGHT", 8);
        for (int turn = 0; turn < 5 && count(DoorSystem.class) > 0; turn++) {
            hold("O", 2);
        }
        assertEquals(0, count(DoorSystem.class));
        hold("RIGHT", 3);
        waitForScreen("LevelScoreScreen", 3);
        assertFalse(output(), output().contains("unknown object type"));
        assertCleanRun();
    }
}
