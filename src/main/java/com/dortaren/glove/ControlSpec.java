/*
 * Plain data for one bound input: its key code and name, its ControlType, and a float range that
 * stays 0 to 0 unless set.
 */
package com.dortaren.glove;

public final class ControlSpec
{
    public int keycode;
    public String keyname;
    
    public ControlType controlType;
    
    public float rangeMin = 0f;
    public float rangeMax = 0f;
    
    public ControlSpec()
    {
        //Default - required for deserialize
    }
    
    public ControlSpec(int keycode, String keyname, ControlType controlType)
    {
        this.keycode = keycode;
        this.keyname = keyname;
        this.controlType = controlType;
    }
}
