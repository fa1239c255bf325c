/*
 * Remembers a device's last X and Y axis values so that new readings can be compared against them.
 */
package com.dortaren.glove.input;

/**
 * Analog controller simplification
 * 
 *
 */
public class AnalogStickStatus {
    public float lastStickX = 0;
    public float lastStickY = 0;
    
    public AnalogStickStatus() {
        this.lastStickX = 0f;
        this.lastStickY = 0f;
    }
}
