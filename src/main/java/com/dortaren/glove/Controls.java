/*
 * Holds one controller's bindings as read from JSON and finds them by device name. load reads the
 * device-name dictionary once into a static field and maps a controller name to a definition file
 * name. It then returns one cached Controls per file, so controllers sharing a file share an
 * object. povToAnalog turns a pad direction into a vector for code that expects stick input.
 */
package com.dortaren.glove;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.controllers.PovDirection;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Json;

import java.util.HashMap;

public final class Controls
{
    public static final float ANALOG_TOLERANCE = 0.3333f;
    /**
     * The square of ANALOG_TOLERANCE rounded to four places; 0.3333 squared is about 0.11109.
     */
    public static final float ANALOG_TOLERANCE_SQ = 0.1111f;

    //Our map from controller names to definition files. 
    private static DeviceNameMap deviceFiles = null;
    /**
     * Keyed by definition file name rather than controller name, and filled only by loads that
     * succeed.
     */
    private static HashMap<String, Controls> knownControls = new HashMap<String, Controls>(); 
    
    
    public String name;
    public int vendorID = 0;
    public int productID = 0;
    public HashMap<String, ControlSpec> controls;
    public String buttonPack;
    public HashMap<String, GameControl> game;
    public HashMap<String, MenuControl> menu;
    public boolean isGeneric;
    
    //Controller device/file map
    public static final class DeviceNameMap
    {
        public HashMap<String, String>  devices;
    }
    
    public enum GameControl
    {
        MOVE_LEFT, 
        MOVE_RIGHT, 
        MOVE_UP, 
        MOVE_DOWN,
        FIRE_LEFT,
        FIRE_RIGHT,
        FIRE_UP,
        FIRE_DOWN,
        VERTICAL_STICK_MOVE,
        HORIZONTAL_STICK_MOVE,
        VERTICAL_STICK_FIRE,
        HORIZONTAL_STICK_FIRE,
        MOVE,
        FIRE,
        ATTACK,
        FIRE_SECONDARY,
        BOMB,
        TOGGLE_HANDS,
        SWITCH_HANDS_LEFT,
        SWITCH_HANDS_RIGHT,
        PREV_WEAPON,
        NEXT_WEAPON,
        POINTER,
        PAUSE,
        MAX_CONTROLS
    }
    
    public enum MenuControl
    {
        MOVE_LEFT,
        MOVE_RIGHT,
        MOVE_UP,
        MOVE_DOWN,
        VERTICAL_STICK_MOVE,
        HORIZONTAL_STICK_MOVE,
        MOVE,
        SELECT,
        CANCEL
    }
    
    //Provides a conversion between a POV/Dpad direction to an analog direction
    public static void povToAnalog(PovDirection dir, Vector2 vecOut)
    {
        // North gives a y of -1, so y grows downward here. Diagonals are not normalized, so
        // northEast gives (1, -1), with a length of about 1.414.
        switch (dir)
        {
            case center: vecOut.set(0f, 0f); break;
            case north: vecOut.set(0f, -1f); break;
            case south: vecOut.set(0f, 1f); break;
            case east: vecOut.set(1f, 0f); break;
            case west: vecOut.set(-1f, 0f); break;
            case northEast: vecOut.set(1f, -1f); break;
            case southEast: vecOut.set(1f, 1f); break;
            case northWest: vecOut.set(-1f, -1f); break;
            case southWest: vecOut.set(-1f, 1f); break;
        }
    }

    //Load control definition, caching the result per definition file
    public static Controls load(GloveFileHandleResolver resolver, String controllerName)
    {
        // The dictionary is read on the first call only and kept for every later call.
        if (deviceFiles == null)
        {
            Json json = new Json();
            FileHandle deviceDict = resolver.resolve("data/controllers/controller_names.json");
            deviceFiles = json.fromJson(DeviceNameMap.class, deviceDict);
            Gdx.app.log("MetalGlove", "Loaded device name mappings from data/controllers/controller_names.json");
            
        }
        String fileName = deviceFiles.devices.get(controllerName);
        if (fileName == null)
        {
            //No device? Try to load a file that might match it
            Gdx.app.log("MetalGlove", "Could not find a device named " + controllerName);
            // An unknown device name is used as the file name itself, so a file named after the
            // controller can still be found.
            fileName = controllerName;
        }
        else
        {
            Gdx.app.log("MetalGlove", "Device " + controllerName + " maps to " + fileName );
        }
        // Looking up by file name lets two controller names that map to the same file reuse one
        // parsed object.
        Controls result = knownControls.get(fileName);
        if (result != null)
        {
            Gdx.app.log("MetalGlove", "Using cached result for " + controllerName + " -> " + fileName );
        }
        else
        {            
            Json json = new Json();
            try
            {
                Gdx.app.log("MetalGlove", "Read controller data from " + fileName + ".json");
                // The built path has no template/, world/ or maps/ prefix, so
                // GloveFileHandleResolver's own resolve passes it on unchanged.
                FileHandle controlDict = resolver.resolve("data/controllers/" + fileName + ".json");
                result = json.fromJson(Controls.class, controlDict);
                knownControls.put(fileName, result);
            }
            catch (Exception e)
            {
                // A failure to read or parse leaves result null and caches nothing, so the next
                // call for the same name tries the file again.
                Gdx.app.log("MetalGlove", "No controller mappings for " + controllerName);
            }
        }
        // Null when no definition could be loaded.
        return result;
    } 
}
