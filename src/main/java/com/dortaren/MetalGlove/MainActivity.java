/*
 * Runs the game as an Android activity on the OUYA console: it sets up the OUYA store and input
 * services, builds and configures the Glove game object, hands Glove to libgdx and passes
 * lifecycle events on to it. Android key, motion and device events arrive on the UI thread. Each
 * is tagged with the OUYA player number of its device, wrapped in a small Runnable and queued with
 * postRunnable, so Glove handles it on the libgdx render thread. Every runnable first records the
 * device-to-player pair in Players, so Glove can look the player up.
 */
package com.dortaren.MetalGlove;

import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.PovDirection;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector3;
import com.dortaren.glove.Controls;
import com.dortaren.glove.Glove;
import com.dortaren.glove.GloveControllerInput;
import com.dortaren.glove.Players;
import com.dortaren.glove.ui.ControllerButton;

import java.io.InputStream;

import tv.ouya.console.api.OuyaController;
import tv.ouya.console.api.OuyaFacade;
import tv.ouya.console.api.OuyaInputMapper;

public class MainActivity extends AndroidApplication implements InputManager.InputDeviceListener {

    /**
     * Chooses which GloveControllerInput onCreate installs; with false, the native key event path
     * below is used and OuyaControllerInput is never created.
     */
    private static final boolean USE_LIBGDX_CONTROLS = false;

    public static final String DEVELOPER_ID = "YOUR_OUYA_DEVELOPER_ID";
    /**
     * Reads the raw key resource into an array sized by available(), for the OUYA facade's
     * developer bundle. Any exception is logged and the result becomes null, so the bundle then
     * carries a null key instead of startup failing here.
     */
    private byte[] loadApplicationKey() {
        byte[] key = null;
        try {
            InputStream inputStream =
                    this.getResources().openRawResource(R.raw.key);
            key = new byte[inputStream.available()];
            inputStream.read(key);
            inputStream.close();
        }
        catch (Exception e) {
            Log.e("MetalGlove","Unable to create encryption key",e);
            key = null;
        }
        return key;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The OUYA facade gets its developer bundle and is initialised before super.onCreate and
        // before any other setup in this method.
        Bundle devInfo = new Bundle();
        devInfo.putString("tv.ouya.developer_id", DEVELOPER_ID);
        devInfo.putByteArray("tv.ouya.developer_public_key", loadApplicationKey());

        OuyaFacade.getInstance().init(this, devInfo);

        // After the base activity is created, this activity registers for device added and removed
        // callbacks; the null handler makes them arrive on the calling thread's looper.
        super.onCreate(savedInstanceState);
        ((InputManager) getSystemService(INPUT_SERVICE)).registerInputDeviceListener(this, null);

        OuyaInputMapper.init(this);
        OuyaController.init(this);

        // Glove receives its preferences, controls, platform name, high score store and purchase
        // manager before initialize gets it; migrateTopScores runs before the OUYA score store is
        // installed.
        ControllerButton.init();
        glove = new Glove();
        glove.setPreferences(new OuyaPreferences());

        // Native controller input replaces the libgdx controller path (OuyaControllerInput); see
        // OuyaNativeControllerInput.
        glove.setControls(USE_LIBGDX_CONTROLS ? new OuyaControllerInput() : new OuyaNativeControllerInput());
        glove.setCurrentPlatform("ouya");
        OuyaHighScoreList.migrateTopScores();
        glove.getHighScoreList().setImpl(new OuyaHighScoreList());
        PurchaseManagerOuya purchaseManager = new PurchaseManagerOuya(this);
        glove.setPurchaseManager(purchaseManager);
        OuyaController.showCursor(false);

        // Requests 8 bits per colour and alpha channel, a 16-bit depth buffer, an 8-bit stencil
        // buffer and no multisampling.
        AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
        cfg.depth = 16;
        cfg.stencil = 8;
        cfg.r = 8;
        cfg.b = 8;
        cfg.g = 8;
        cfg.a = 8;
        cfg.numSamples = 0;

        // Starts libgdx with glove as its application listener; the event runnables below are
        // queued on this application through postRunnable.
        initialize(glove, cfg);


    }

    /**
     * Set in onCreate and read by the lifecycle methods and every event runnable, so it is null
     * until onCreate has run.
     */
    Glove glove;


    @Override
    public void onStop() {

        super.onStop();

    }

    @Override
    public void onStart() {
        OuyaController.showCursor(false);
        super.onStart();
    }

    @Override
    public void onPause() {
        // Glove is paused before the base class pauses libgdx, and in onResume it is resumed only
        // after the base class has resumed.
        glove.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        OuyaController.showCursor(false);

        glove.resume();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }


    @Override
    protected void onDestroy() {
        OuyaFacade.getInstance().shutdown();
        OuyaInputMapper.shutdown(this);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // OUYA purchase and other activity results go to the facade after the base class has seen
        // them.
        OuyaFacade.getInstance().processActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // An event the OUYA input mapper claims is dispatched by the mapper and its result
        // returned; any other event takes Android's normal dispatch.
        if (OuyaInputMapper.shouldHandleInputEvent(event)) {
            return OuyaInputMapper.dispatchKeyEvent(this, event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (OuyaInputMapper.shouldHandleInputEvent(event)) {
            return OuyaInputMapper.dispatchGenericMotionEvent(this, event);
        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        // The player number is looked up now, on the event's thread, and carried inside the
        // runnable to the render thread.
        final int playerNum = OuyaController.getPlayerNumByDeviceId(deviceId);
        DeviceStatusEventRunnable deviceEvent =
                new DeviceStatusEventRunnable(true, deviceId, playerNum);
        postRunnable(deviceEvent);
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {

    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        // Removal is queued the same way; the runnable tells Glove first and drops the device
        // mapping last.
        final int playerNum = OuyaController.getPlayerNumByDeviceId(deviceId);
        DeviceStatusEventRunnable deviceEvent =
                new DeviceStatusEventRunnable(false, deviceId, playerNum);
        postRunnable(deviceEvent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final int deviceId = event.getDeviceId();
        final int playerNum = OuyaController.getPlayerNumByDeviceId(deviceId);
        KeyInputEventRunnable keyEvent =
                new KeyInputEventRunnable(keyCode, false, deviceId, playerNum);
        postRunnable(keyEvent);

        // Returning true marks every key event as consumed, whatever its key code; onKeyUp does
        // the same.
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        final int deviceId = event.getDeviceId();
        final int playerNum = OuyaController.getPlayerNumByDeviceId(deviceId);
        KeyInputEventRunnable keyEvent =
                new KeyInputEventRunnable(keyCode, true, deviceId, playerNum);
        postRunnable(keyEvent);
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        final int deviceId = event.getDeviceId();
        final int playerNum = OuyaController.getPlayerNumByDeviceId(deviceId);
        // For joystick sources, all six axes in OUYA_ANALOG_AXES are read and posted on every
        // event, whether or not each changed, so one stick movement yields six runnables; the
        // event is then reported as handled.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
            for (int axisIdx = 0; axisIdx < OUYA_ANALOG_AXES.length; axisIdx++) {
                final int axis = OUYA_ANALOG_AXES[axisIdx];
                final float value = event.getAxisValue(axis);
                AxisEventRunnable axisEvent =
                        new AxisEventRunnable(axis, value, deviceId, playerNum);
                postRunnable(axisEvent);

            }
            return true;
        }
         else if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
            // Pointer events post only the position, and the method still returns false, leaving
            // them unconsumed.
            final float x = event.getX();
            final float y = event.getY();
            PointerEventRunnable pointerEvent =
                    new PointerEventRunnable(x, y, deviceId, playerNum);
            postRunnable(pointerEvent);
        }

        return false;
    }

    /**
     * Axes read from each joystick event: both sticks, as X/Y and Z/RZ, and both triggers.
     */
    private static final int[] OUYA_ANALOG_AXES = new int[] {
            MotionEvent.AXIS_X,
            MotionEvent.AXIS_Y,
            MotionEvent.AXIS_Z,
            MotionEvent.AXIS_RZ,
            MotionEvent.AXIS_LTRIGGER,
            MotionEvent.AXIS_RTRIGGER,
    };

    private class AxisEventRunnable implements Runnable {
        private int axis;
        private float value;
        private int deviceId;
        private int playerId;

        public AxisEventRunnable(int axis, float value, int deviceId, int playerId) {
            this.axis = axis;
            this.deviceId = deviceId;
            this.playerId = playerId;
            this.value = value;
        }

        @Override
        public void run() {
            // Recording the pair before forwarding keeps Players current even for a device whose
            // added event has not been handled yet.
            Players.getInstance().addDevicePlayer(this.deviceId, this.playerId);
            glove.onAxisMoved(this.deviceId, this.playerId, this.axis, this.value);
        }
    }
    /**
     * Carries one key transition; isUp selects Glove's key-up or key-down handler.
     */
    private class KeyInputEventRunnable implements Runnable {
        private int keyCode;
        private int deviceId;
        private int playerId;
        private boolean isUp;

        public KeyInputEventRunnable(int keyCode, boolean isUp, int deviceId, int playerId) {
            this.keyCode = keyCode;
            this.deviceId = deviceId;
            this.playerId = playerId;
            this.isUp = isUp;
        }

        @Override
        public void run() {
            Players.getInstance().addDevicePlayer(this.deviceId, this.playerId);
            if (this.isUp) {
                glove.onKeyUp(this.deviceId, this.playerId, this.keyCode);
            } else {
                glove.onKeyDown(this.deviceId, this.playerId, this.keyCode);
            }
        }
    }

    /**
     * Carries a connect or disconnect. On connect the mapping is added before Glove is told; on
     * disconnect Glove hears of the device removal and player disconnect first, so the mapping
     * still exists in Players while those handlers run.
     */
    private class DeviceStatusEventRunnable implements Runnable {
        private boolean isConnect;
        private int deviceId;
        private int playerId;

        public DeviceStatusEventRunnable(boolean isConnect, int deviceId, int playerId) {
            this.isConnect = isConnect;
            this.deviceId = deviceId;
            this.playerId = playerId;
        }

        @Override
        public void run() {
            if (this.isConnect) {
                Players.getInstance().addDevicePlayer(deviceId, playerId);
                glove.onInputDeviceAdded(this.deviceId, this.playerId);
            } else {
                glove.onInputDeviceRemoved(this.deviceId, this.playerId);
                glove.onPlayerDisconnected(this.playerId);
                Players.getInstance().removeDevicePlayer(this.deviceId);
            }
        }
    }
    private class PointerEventRunnable implements Runnable {
        private float x;
        private float y;
        private int deviceId;
        private int playerId;

        public PointerEventRunnable(float x, float y, int deviceId, int playerId) {
            this.x = x;
            this.y = y;
            this.deviceId = deviceId;
            this.playerId = playerId;
        }

        @Override
        public void run() {
            Players.getInstance().addDevicePlayer(deviceId, playerId);
            glove.onPointerMoved(this.deviceId, this.playerId, this.x, this.y);
        }
    }

    /**
     * Controller input used when USE_LIBGDX_CONTROLS is false. Each libgdx controller callback
     * returns false and handlesControls reports false, so controller input reaches Glove only
     * through the activity's runnables; its real work is installing the OUYA default controls and
     * button images.
     */
    private class OuyaNativeControllerInput implements GloveControllerInput {

        private OuyaControllerButtons buttons = new OuyaControllerButtons();

        @Override
        public boolean accelerometerMoved(Controller controller, int accelerometerIndex, Vector3 value) {
            return false;
        }

        @Override
        public void connected(Controller controller) {


        }

        @Override
        public void disconnected(Controller controller) {

        }

        @Override
        public boolean buttonDown(Controller controller, int buttonCode) {
            return false;
            // Do nothing - we're using the android key event flow instead, to get the player id to be associated
        }

        @Override
        public boolean buttonUp(Controller controller, int buttonCode) {

            return false;
           // Do nothing - we're using the android key event flow instead, to get the player id to be associated
        }

        @Override
        public boolean handlesControls() {
            return false;
        }

        @Override
        public boolean axisMoved(Controller controller, int axisCode, float value) {
            return false;
            // Do nothing - we're using the android key event flow instead, to get the player id to be associated
        }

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
        public void registerDefaultControls(Glove g) {

            // Default bindings come from the controls named OUYA; button images are then built,
            // with missing.png as the fallback for buttons the OUYA API has no image for.
            Controls controls = Controls.load(g.getAssetResolver(), "OUYA");
            g.registerDefaultControls(controls);
            FileHandle defaultPixmapHandle = g.getAssetResolver().resolve("data/ui/missing.png");
            Pixmap defaultButton = new Pixmap(defaultPixmapHandle);
            buttons.setupButtonImages(g, defaultButton);
            // The fallback can be disposed here because setupButtonImages only copies its pixels
            // into new pixmaps and does not read it after returning.
            defaultButton.dispose();
        }
    }
}
