/*
 * Menu screen base that turns analog sticks and POV hats into the same MOVE_UP/DOWN/LEFT/RIGHT key
 * events that buttons produce, and holds input off for a short time after each show. Axis handling
 * keeps the last value per device and fires onKeyUp or onKeyDown only when a value crosses the
 * tolerance, releasing the old direction before pressing the new one. show() resets the delay and
 * calls disableInput; drawGame, run every frame by AbstractScreen.render, then sets inputEnabled
 * and calls enableInput once the delay has passed. Overloads without a player id pass -1.
 */
package com.dortaren.glove.screen;

import com.badlogic.gdx.controllers.PovDirection;
import com.badlogic.gdx.math.Vector2;
import com.dortaren.glove.Controls;
import com.dortaren.glove.Controls.MenuControl;
import com.dortaren.glove.Glove;
import com.dortaren.glove.input.AnalogStickStatus;

import java.util.HashMap;

/**
 * Like AbstractScreen but programmed for menu navigation
 * 
 */
public abstract class AbstractMenuScreen extends AbstractScreen {

	static final float INPUT_DELAY = 0.25f;
    /**
     * Per-device stick state in which X and Y share one entry; it is kept apart from the hat state
     * so that the stick and the hat on one device are tracked separately.
     */
    private HashMap<Integer, AnalogStickStatus> deviceControlStatus = new HashMap<Integer, AnalogStickStatus>();
    private HashMap<Integer, AnalogStickStatus> povStatus = new HashMap<Integer, AnalogStickStatus>();
	private float inputDelayTime = 0f;
	protected boolean inputEnabled = false;
	/**
	 * Scratch vector reused by every onPovChanged call; it is overwritten before it is read, so no
	 * state carries over between devices.
	 */
	private Vector2 povDir = new Vector2(0,0);
	public abstract boolean onKeyDown(int deviceId, Controls.MenuControl control);
	public abstract boolean onKeyDown(int deviceId, int playerId, Controls.MenuControl control);
	public abstract boolean onKeyUp(int deviceId, Controls.MenuControl control);
	public abstract boolean onKeyUp(int deviceId, int playerId, Controls.MenuControl control);
	public abstract void enableInput();
	public abstract void disableInput();
	
    /**
     * Turns analog stick movement into MOVE_* key presses and releases.
     */
    public boolean onControlMoved(int deviceId, int playerId, MenuControl control, float value) {
        // Dead zone: small readings are snapped to 0 before the comparisons and before they are
        // stored as the last value.
        if (Math.abs(value) < Controls.ANALOG_TOLERANCE) value = 0f;
        boolean result = false;
        if (control == MenuControl.VERTICAL_STICK_MOVE) {
            result = true;
            // The entry is created on a device's first use and starts at 0, so the first push past
            // the tolerance counts as a press.
            AnalogStickStatus status = deviceControlStatus.get(deviceId);
            if (status == null) {
                deviceControlStatus.put(deviceId, new AnalogStickStatus());
                status = deviceControlStatus.get(deviceId);
            }
            // Release first, then press. Positive Y maps to MOVE_DOWN, so a stick going from down
            // past the tolerance to up past it gives onKeyUp(MOVE_DOWN) and then
            // onKeyDown(MOVE_UP) in one call, while a second reading on the same side fires
            // nothing.
            if (value <= Controls.ANALOG_TOLERANCE && status.lastStickY > Controls.ANALOG_TOLERANCE) onKeyUp(deviceId, playerId, MenuControl.MOVE_DOWN);
            else if (value >= -Controls.ANALOG_TOLERANCE && status.lastStickY < -Controls.ANALOG_TOLERANCE) onKeyUp(deviceId, playerId, MenuControl.MOVE_UP);

            if (value > Controls.ANALOG_TOLERANCE && status.lastStickY <= Controls.ANALOG_TOLERANCE) onKeyDown(deviceId, playerId, MenuControl.MOVE_DOWN);
            else if (value < -Controls.ANALOG_TOLERANCE && status.lastStickY >= -Controls.ANALOG_TOLERANCE) onKeyDown(deviceId, playerId, MenuControl.MOVE_UP);

            // Stored after the checks, since both comparisons need the previous reading.
            status.lastStickY = value;
        } else if (control == MenuControl.HORIZONTAL_STICK_MOVE) {
            result = true;
            AnalogStickStatus status = deviceControlStatus.get(deviceId);
            if (status == null) {
                deviceControlStatus.put(deviceId, new AnalogStickStatus());
                status = deviceControlStatus.get(deviceId);
            }
            // Same crossing rules as the vertical axis, with positive X mapped to MOVE_RIGHT.
            if (value <= Controls.ANALOG_TOLERANCE && status.lastStickX > Controls.ANALOG_TOLERANCE) onKeyUp(deviceId, playerId, MenuControl.MOVE_RIGHT);
            else if (value >= -Controls.ANALOG_TOLERANCE && status.lastStickX < -Controls.ANALOG_TOLERANCE) onKeyUp(deviceId, playerId, MenuControl.MOVE_LEFT);

            if (value > Controls.ANALOG_TOLERANCE && status.lastStickX <= Controls.ANALOG_TOLERANCE) onKeyDown(deviceId, playerId, MenuControl.MOVE_RIGHT);
            else if (value < -Controls.ANALOG_TOLERANCE && status.lastStickX >= -Controls.ANALOG_TOLERANCE) onKeyDown(deviceId, playerId, MenuControl.MOVE_LEFT);

            status.lastStickX = value;
        }
        
        // True whenever the control is a stick axis, even if no key event fired; other controls
        // return false.
        return result;
    }
    
    public boolean onControlMoved(int deviceId, MenuControl control, float value) {
        return onControlMoved(deviceId, -1, control, value);
    }

	public AbstractMenuScreen(Glove game, boolean showBackground) {
		super(game, showBackground);
	}

	@Override
	public boolean onPointerMoved(int deviceId, float x, float y) {
		return onPointerMoved(deviceId, -1, x, y);
	}

    @Override
    public boolean onPointerMoved(int deviceId, int playerId, float x, float y) {
        return false;
    }

    /**
     * Turns POV hat changes into MOVE_* key presses and releases.
     */
    public boolean onPovChanged (int deviceId, int playerId, MenuControl control, PovDirection dir)
    {
        boolean result = false;
        if (control == MenuControl.MOVE) {
            AnalogStickStatus status = povStatus.get(deviceId);
            if (status == null) {
                povStatus.put(deviceId, new AnalogStickStatus());
                status = povStatus.get(deviceId);
            }
            // Converts the hat direction into the scratch vector's x and y so that both axes go
            // through the stick crossing rules; a diagonal can press two directions at once.
            Controls.povToAnalog(dir, povDir);
            result = true;
            if (povDir.y <= Controls.ANALOG_TOLERANCE && status.lastStickY > Controls.ANALOG_TOLERANCE) onKeyUp(deviceId, playerId, MenuControl.MOVE_DOWN);
            else if (povDir.y >= -Controls.ANALOG_TOLERANCE && status.lastStickY < -Controls.ANALOG_TOLERANCE) onKeyUp(deviceId, playerId, MenuControl.MOVE_UP);

            if (povDir.y > Controls.ANALOG_TOLERANCE && status.lastStickY <= Controls.ANALOG_TOLERANCE) onKeyDown(deviceId, playerId, MenuControl.MOVE_DOWN);
            else if (povDir.y < -Controls.ANALOG_TOLERANCE && status.lastStickY >= -Controls.ANALOG_TOLERANCE) onKeyDown(deviceId, playerId, MenuControl.MOVE_UP);
            if (povDir.x <= Controls.ANALOG_TOLERANCE && status.lastStickX > Controls.ANALOG_TOLERANCE) onKeyUp(deviceId, playerId, MenuControl.MOVE_RIGHT);
            else if (povDir.x >= -Controls.ANALOG_TOLERANCE && status.lastStickX < -Controls.ANALOG_TOLERANCE) onKeyUp(deviceId, playerId, MenuControl.MOVE_LEFT);

            if (povDir.x > Controls.ANALOG_TOLERANCE && status.lastStickX <= Controls.ANALOG_TOLERANCE) onKeyDown(deviceId, playerId, MenuControl.MOVE_RIGHT);
            else if (povDir.x < -Controls.ANALOG_TOLERANCE && status.lastStickX >= -Controls.ANALOG_TOLERANCE) onKeyDown(deviceId, playerId, MenuControl.MOVE_LEFT);

            // Both axes are saved after all four checks, so each check compares against the
            // previous hat position.
            status.lastStickX = povDir.x;
            status.lastStickY = povDir.y;
        }
        return result;
    }
    
    public boolean onPovChanged(int deviceId, MenuControl control, PovDirection dir) {
        return onPovChanged(deviceId, -1, control, dir);
    }

	
    @Override
    public void show() {
        // Restarting the timer makes the delay apply on every show, not just the first.
        inputDelayTime = 0f;
        inputEnabled = false;
        // Called before super.show() so that showUI already sees input as disabled.
        disableInput();
        super.show();
    }
	
	@Override
	protected void drawGame(float deltaTime) {
		// Input is enabled only once INPUT_DELAY seconds have passed since show()
		float oldDelay = inputDelayTime;
		inputDelayTime += deltaTime;
		// Fires only on the frame where the total crosses INPUT_DELAY. With frames of 0.1 s the
		// total runs 0.1, 0.2, then 0.3, so enableInput runs once, on the third frame.
		if (oldDelay < INPUT_DELAY && inputDelayTime >= INPUT_DELAY) {
			inputEnabled = true;
            enableInput();
		}
	}

}
