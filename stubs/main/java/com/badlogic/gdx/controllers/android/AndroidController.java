// Stand-in for gdx-controllers-android's controller, which no registry serves: one Android input
// device seen as a libGDX Controller, with the state its events last set.
package com.badlogic.gdx.controllers.android;

import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.controllers.PovDirection;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntFloatMap;
import com.badlogic.gdx.utils.IntIntMap;

public class AndroidController implements Controller {
    private final int deviceId;
    private final String name;
    protected final IntIntMap buttons = new IntIntMap();
    protected final IntFloatMap axes = new IntFloatMap();
    protected PovDirection pov = PovDirection.center;
    private final Array<ControllerListener> listeners = new Array<ControllerListener>();

    public AndroidController(int deviceId, String name) {
        this.deviceId = deviceId;
        this.name = name;
    }

    public int getDeviceId() {
        return deviceId;
    }

    @Override
    public boolean getButton(int buttonCode) {
        return buttons.containsKey(buttonCode);
    }

    @Override
    public float getAxis(int axisCode) {
        return axes.get(axisCode, 0f);
    }

    @Override
    public PovDirection getPov(int povCode) {
        return pov;
    }

    @Override
    public boolean getSliderX(int sliderCode) {
        return false;
    }

    @Override
    public boolean getSliderY(int sliderCode) {
        return false;
    }

    @Override
    public Vector3 getAccelerometer(int accelerometerCode) {
        return Vector3.Zero;
    }

    @Override
    public void setAccelerometerSensitivity(float sensitivity) {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void addListener(ControllerListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ControllerListener listener) {
        listeners.removeValue(listener, true);
    }
}
