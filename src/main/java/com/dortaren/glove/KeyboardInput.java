/*
 * Forwards libGDX key events to Glove. The constructor fills keymap with the keys this class
 * accepts. keyDown and keyUp look up each keycode and pass a match to glove.onKeyDown or
 * glove.onKeyUp, using the keyboard device id and player 0, and return Glove's answer.
 * Typed-character, touch, mouse and scroll events all return false, which leaves them to other
 * input processors. registerDefaultControls must run before any mapped key arrives, because it
 * stores the glove reference that the key handlers call. It also registers control types and the
 * default menu and game bindings with glove.
 */
package com.dortaren.glove;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;

import java.util.HashMap;

public class KeyboardInput implements InputProcessor
{
	/**
	 * Set only by registerDefaultControls. Until then it is null, and a mapped key reaching
	 * keyDown or keyUp throws a NullPointerException.
	 */
	Glove glove;
	/**
	 * Passed unchanged to Glove as the device of every keyboard event, so Glove can tell keyboard
	 * input apart from other devices.
	 */
	public static final int KEYBOARD_CONTROL_DEVICE_ID = 20;
	public static final int KEYBOARD_CONTROL_PLAYER_ID = 0;
	
	
	/**
	 * Pairs a device id with the keycode handed to Glove. Every entry built here repeats its own
	 * key's code, so keycodes reach Glove unchanged.
	 */
	private class KeyControl
	{
		int deviceId;
		int keycode;
		public KeyControl(int deviceId, int keycode)
		{
			this.deviceId = deviceId;
			this.keycode = keycode;
		}
	}
	
	/**
	 * Keyed by libGDX keycode. A key left out of this map, such as M, is never forwarded and is
	 * reported as unhandled.
	 */
	private HashMap<Integer,KeyControl> keymap = new HashMap<Integer,KeyControl>(); 
	
	/**
	 * Registers 30 keys, all on the keyboard device. A key must be added here for its presses to
	 * reach Glove at all, whatever bindings registerDefaultControls makes.
	 */
	public KeyboardInput()
	{
		keymap.put(Keys.A, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.A));
		keymap.put(Keys.B, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.B));
		keymap.put(Keys.C, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.C));
		keymap.put(Keys.D, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.D));
		keymap.put(Keys.E, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.E));
		keymap.put(Keys.F, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.F));
		keymap.put(Keys.G, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.G));
		keymap.put(Keys.H, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.H));
		keymap.put(Keys.Q, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.Q));
		keymap.put(Keys.R, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.R));
		keymap.put(Keys.S, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.S));
		keymap.put(Keys.V, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.V));
		keymap.put(Keys.W, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.W));
		keymap.put(Keys.X, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.X));
		keymap.put(Keys.Z, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.Z));
		keymap.put(Keys.SPACE, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.SPACE));
		keymap.put(Keys.ESCAPE, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.ESCAPE));
		keymap.put(Keys.TAB, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.TAB));
		keymap.put(Keys.LEFT, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.LEFT));
		keymap.put(Keys.RIGHT, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.RIGHT));
		keymap.put(Keys.UP, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.UP));
		keymap.put(Keys.DOWN, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.DOWN));
		keymap.put(Keys.ALT_RIGHT ,new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.ALT_RIGHT));
		keymap.put(Keys.SHIFT_LEFT, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.SHIFT_LEFT));
		keymap.put(Keys.SHIFT_RIGHT, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.SHIFT_RIGHT));
		keymap.put(Keys.PERIOD, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.PERIOD));
		keymap.put(Keys.SLASH, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.SLASH));
		keymap.put(Keys.ENTER, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.ENTER));
		keymap.put(Keys.SEMICOLON, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.SEMICOLON));
		keymap.put(Keys.F2, new KeyControl(KEYBOARD_CONTROL_DEVICE_ID, Keys.F2));
	}

	@Override
	public boolean keyDown(int keycode)
	{
		boolean handled = false;
		
		// map the key to a control if possible
		KeyControl control = keymap.get(keycode);
		// The result from Glove is returned as is. An InputMultiplexer stops passing the event on
		// once a processor returns true.
		if (control != null)
		{
			handled = glove.onKeyDown(control.deviceId, KEYBOARD_CONTROL_PLAYER_ID, control.keycode); 
		}

        return handled;
	}

	@Override
	public boolean keyUp(int keycode)
	{
		boolean handled = false;
		
		// map the key to a control if possible
		KeyControl control = keymap.get(keycode);
		// Uses the same keymap as keyDown, so every forwarded press also has its release
		// forwarded.
		if (control != null)
		{
			handled = glove.onKeyUp(control.deviceId, KEYBOARD_CONTROL_PLAYER_ID, control.keycode); 
		}

        return handled;
	}

	@Override
	public boolean keyTyped(char character)
	{
		// Character input is not used here. Returning false lets another processor handle it.
		return false;
	}

	@Override
	public boolean touchDown(int x, int y, int pointer, int button)
	{
		// Touch and mouse events are not handled by this class. Each one returns false so it
		// reaches other processors.
		return false;
	}

	@Override
	public boolean touchUp(int x, int y, int pointer, int button)
	{
		return false;
	}

	@Override
	public boolean touchDragged(int x, int y, int pointer)
	{
		return false;
	}

	@Override
	public boolean mouseMoved(int x, int y)
	{
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amountY)
	{
		return false;
	}
	
	/**
	 * Stores glove before registering anything, because keyDown and keyUp call through this field.
	 * Each control type takes an id, a keycode, a display label and a type. Labels are passed
	 * exactly as written, including the two-name ones.
	 */
	public void registerDefaultControls(Glove glove)
	{
		this.glove = glove;

        // BUTTON
        glove.registerControlType("UP", Keys.UP, "Up", ControlType.BUTTON_OR_KEY);
        glove.registerControlType("LEFT", Keys.LEFT, "Left", ControlType.BUTTON_OR_KEY);
        glove.registerControlType("DOWN", Keys.DOWN, "Down", ControlType.BUTTON_OR_KEY);
        glove.registerControlType("RIGHT", Keys.RIGHT, "Right", ControlType.BUTTON_OR_KEY);
        glove.registerControlType("W", Keys.W, "W", ControlType.BUTTON_OR_KEY);
        glove.registerControlType("A", Keys.A, "A", ControlType.BUTTON_OR_KEY);
        glove.registerControlType("S", Keys.S, "S", ControlType.BUTTON_OR_KEY);
        glove.registerControlType("D", Keys.D, "D", ControlType.BUTTON_OR_KEY);
        glove.registerControlType("F", Keys.F, "F", ControlType.BUTTON_OR_KEY);
        glove.registerControlType("Q", Keys.Q, "Q", ControlType.BUTTON_OR_KEY);
        glove.registerControlType("E", Keys.E, "E", ControlType.BUTTON_OR_KEY);
        glove.registerControlType("R", Keys.R, "R", ControlType.BUTTON_OR_KEY);
        glove.registerControlType("SPACE", Keys.SPACE, "Space/Right-Alt", ControlType.BUTTON_OR_KEY);
        glove.registerControlType("SLASH", Keys.SLASH, "E/Slash", ControlType.BUTTON_OR_KEY);
        glove.registerControlType("ESC", Keys.ESCAPE, "Esc/Enter", ControlType.BUTTON_OR_KEY);
        glove.registerControlType("TAB", Keys.TAB, "Tab/Semicolon", ControlType.BUTTON_OR_KEY);

        // BUTTON
        glove.registerControlType("LSHIFT", Keys.SHIFT_LEFT, "Left Shift", ControlType.BUTTON_OR_KEY);
        glove.registerControlType("RSHIFT", Keys.SHIFT_RIGHT, "Right Shift", ControlType.BUTTON_OR_KEY);
        glove.registerControlType("PERIOD", Keys.PERIOD, ".", ControlType.BUTTON_OR_KEY);

        // BUTTON
        glove.registerControlType("F2", Keys.F2, "F2", ControlType.BUTTON_OR_KEY);

        // default menu control mappings
        glove.registerMenuKeyMapping(Keys.SPACE, Controls.MenuControl.SELECT);
        // ENTER and SPACE both map to SELECT, so either key confirms a menu choice.
        glove.registerMenuKeyMapping(Keys.ENTER, Controls.MenuControl.SELECT);
        glove.registerMenuKeyMapping(Keys.ESCAPE, Controls.MenuControl.CANCEL);
        glove.registerMenuKeyMapping(Keys.UP, Controls.MenuControl.MOVE_UP);
        glove.registerMenuKeyMapping(Keys.DOWN, Controls.MenuControl.MOVE_DOWN);
        glove.registerMenuKeyMapping(Keys.LEFT, Controls.MenuControl.MOVE_LEFT);
        glove.registerMenuKeyMapping(Keys.RIGHT, Controls.MenuControl.MOVE_RIGHT);
        // W, A, S and D repeat the arrow-key menu moves, so both sets navigate menus.
        glove.registerMenuKeyMapping(Keys.W, Controls.MenuControl.MOVE_UP);
        glove.registerMenuKeyMapping(Keys.S, Controls.MenuControl.MOVE_DOWN);
        glove.registerMenuKeyMapping(Keys.A, Controls.MenuControl.MOVE_LEFT);
        glove.registerMenuKeyMapping(Keys.D, Controls.MenuControl.MOVE_RIGHT);

        // default game control mappings
        glove.registerGameKeyMapping(Keys.SPACE, Controls.GameControl.ATTACK);
        glove.registerGameKeyMapping(Keys.ENTER, Controls.GameControl.ATTACK);
        glove.registerGameKeyMapping(Keys.SLASH, Controls.GameControl.BOMB);
        // E is registered twice, as BOMB here and as NEXT_WEAPON below. How the two bindings
        // combine is decided inside registerGameKeyMapping.
        glove.registerGameKeyMapping(Keys.E, Controls.GameControl.BOMB);
        glove.registerGameKeyMapping(Keys.PERIOD, Controls.GameControl.FIRE_SECONDARY);
        glove.registerGameKeyMapping(Keys.F, Controls.GameControl.FIRE_SECONDARY);
        glove.registerGameKeyMapping(Keys.SHIFT_LEFT, Controls.GameControl.BOMB);
        glove.registerGameKeyMapping(Keys.SHIFT_RIGHT, Controls.GameControl.FIRE_SECONDARY);
        glove.registerGameKeyMapping(Keys.Q, Controls.GameControl.PREV_WEAPON);
        glove.registerGameKeyMapping(Keys.E, Controls.GameControl.NEXT_WEAPON);
        // In game, the arrow keys fire in a direction while W, A, S and D move, unlike in menus
        // where both sets move.
        glove.registerGameKeyMapping(Keys.UP, Controls.GameControl.FIRE_UP);
        glove.registerGameKeyMapping(Keys.DOWN, Controls.GameControl.FIRE_DOWN);
        glove.registerGameKeyMapping(Keys.LEFT, Controls.GameControl.FIRE_LEFT);
        glove.registerGameKeyMapping(Keys.RIGHT, Controls.GameControl.FIRE_RIGHT);
        glove.registerGameKeyMapping(Keys.W, Controls.GameControl.MOVE_UP);
        glove.registerGameKeyMapping(Keys.A, Controls.GameControl.MOVE_LEFT);
        glove.registerGameKeyMapping(Keys.S, Controls.GameControl.MOVE_DOWN);
        glove.registerGameKeyMapping(Keys.D, Controls.GameControl.MOVE_RIGHT);
        glove.registerGameKeyMapping(Keys.R, Controls.GameControl.TOGGLE_HANDS);
        // ESCAPE cancels in menus and pauses in game.
        glove.registerGameKeyMapping(Keys.ESCAPE, Controls.GameControl.PAUSE);

    }
}
