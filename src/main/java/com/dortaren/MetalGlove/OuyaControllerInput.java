/*
 * Bridges libGDX controller events from OUYA gamepads into the Glove engine. Each handled callback
 * first checks the controller's name and takes its Android device id, then asks the OUYA API for
 * that device's player number. It records the device-to-player pairing in the Players singleton
 * and forwards the event to the Glove instance. The glove field is only set in
 * registerDefaultControls, so that call has to come before any OUYA controller event reaches the
 * connection, button or axis handlers. Pov, slider and accelerometer events are always reported
 * unhandled.
 */
package com.dortaren.MetalGlove;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.PovDirection;
import com.badlogic.gdx.controllers.android.AndroidController;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector3;
import com.dortaren.glove.Controls;
import com.dortaren.glove.Glove;
import com.dortaren.glove.GloveControllerInput;
import com.dortaren.glove.Players;

import tv.ouya.console.api.OuyaController;

/**
 * Implementation of GloveControllerInput that uses OUYA controllers.
 */
public class OuyaControllerInput implements GloveControllerInput {
	
	/**
	 * Stays null until registerDefaultControls assigns it, and every forwarding handler
	 * dereferences it.
	 */
	private Glove glove = null;
	/**
	 * Fed the Glove instance and a fallback image in registerDefaultControls.
	 */
	private OuyaControllerButtons buttons = new OuyaControllerButtons();

	@Override
	public boolean handlesControls() {
		return true;
	}

	@Override
	public void connected(Controller controller) {
		// A controller is treated as an OUYA pad only when its name matches this text exactly. Any
		// other controller is ignored here and in every handler below, and the AndroidController
		// cast depends on this check.
		if(controller.getName().equals("OUYA Game Controller")) {
			// Register player mapping
			AndroidController aController = (AndroidController) controller;
			int deviceId = aController.getDeviceId();
			Gdx.app.log("MetalGlove", "Controller connected: " + controller.getName() + " deviceId=" + deviceId);
			// The pairing is added to Players before Glove is notified, so it already exists while
			// onInputDeviceAdded runs.
			int playerId = OuyaController.getPlayerNumByDeviceId(deviceId);
			Players.getInstance().addDevicePlayer(deviceId, playerId);
			glove.onInputDeviceAdded(deviceId, playerId);
		}
		
	}

	@Override
	public void disconnected(Controller controller) {
		if(controller.getName().equals("OUYA Game Controller")) {
			AndroidController aController = (AndroidController) controller;
			int deviceId = aController.getDeviceId();
			// The Players entry is removed only after both Glove notifications, so the pairing is
			// still present while they run.
			int playerId = OuyaController.getPlayerNumByDeviceId(deviceId);
			Gdx.app.log("MetalGlove", "Controller disconnected: deviceId=" + deviceId + ", player=" + playerId);
			glove.onInputDeviceRemoved(deviceId, playerId);
			glove.onPlayerDisconnected(playerId);
			Players.getInstance().removeDevicePlayer(deviceId);
		}
	}

	@Override
	public boolean buttonDown(Controller controller, int buttonCode) {
		// Stays false for other controllers, so their events are reported as unhandled.
		boolean handled = false;
		if(controller.getName().equals("OUYA Game Controller")) {
			AndroidController aController = (AndroidController) controller;
			int deviceId = aController.getDeviceId();
			int playerId = OuyaController.getPlayerNumByDeviceId(deviceId);
			// Re-adds the pairing on every press, as buttonUp and axisMoved also do. The mapping
			// is therefore present even for a device that never went through connected.
			Players.getInstance().addDevicePlayer(deviceId, playerId);
			Gdx.app.log("MetalGlove", "Controller buttonDown: device=" + deviceId + ", player=" + playerId);
			handled = glove.onKeyDown(deviceId, playerId, buttonCode);
		}
		return handled;
	}

	@Override
	public boolean buttonUp(Controller controller, int buttonCode) {
		boolean handled = false;
		if(controller.getName().equals("OUYA Game Controller")) {
			AndroidController aController = (AndroidController) controller;
			int deviceId = aController.getDeviceId();
			int playerId = OuyaController.getPlayerNumByDeviceId(deviceId);
			Players.getInstance().addDevicePlayer(deviceId, playerId);
			handled = glove.onKeyUp(deviceId, playerId, buttonCode);
		}
		return handled;
	}

	@Override
	public boolean axisMoved(Controller controller, int axisCode, float value) {
		boolean handled = false;
		if(controller.getName().equals("OUYA Game Controller")) {
			AndroidController aController = (AndroidController) controller;
			int deviceId = aController.getDeviceId();
			int playerId = OuyaController.getPlayerNumByDeviceId(deviceId);
			Players.getInstance().addDevicePlayer(deviceId, playerId);
			handled = glove.onAxisMoved(deviceId, playerId, axisCode, value);
		}
		return handled;
	}

	/**
	 * Directional-pad, slider and accelerometer input is not used; returning false reports each
	 * event as unhandled.
	 */
	@Override
	public boolean povMoved(Controller controller, int povCode, PovDirection value) {
		return false;
	}

	@Override
	public boolean xSliderMoved(Controller controller, int sliderCode, boolean value) {
		return false;
	}

	@Override
	public boolean ySliderMoved(Controller controller, int sliderCode, boolean value) {
		return false;
	}

	@Override
	public boolean accelerometerMoved(Controller controller, int accelerometerCode, Vector3 value) {
		return false;
	}
	
	@Override
	public void registerDefaultControls(Glove newGlove) {
		
		// Register default control scheme. Only in effect if there's a config file that
		// will provide the saved mappings.
		glove = newGlove;
		// A null result only skips registering controls; the button images below are still set up.
		Controls controls = Controls.load(glove.getAssetResolver(), "OUYA");
		if(controls != null) {
			glove.registerDefaultControls(controls);
		}
		// The missing-image asset is the fallback for setupButtonImages. Its Pixmap is disposed as
		// soon as that call returns, so nothing may keep using it afterwards.
		FileHandle defaultPixmapHandle = glove.getAssetResolver().resolve("data/ui/missing.png");
		Pixmap defaultButton = new Pixmap(defaultPixmapHandle);
		buttons.setupButtonImages(glove, defaultButton);
		defaultButton.dispose();
		
	}
}
