/*
 * The kinds of input a ControlSpec can bind.
 */
package com.dortaren.glove;

public enum ControlType 
{
    BUTTON_OR_KEY,
    DIRECTION_PAD,
    ANALOG_AXIS,
    MOUSE_OR_TRACKPAD
}
