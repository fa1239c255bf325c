package com.dortaren.glove;

import com.badlogic.gdx.controllers.ControllerListener;

/*
 * Extension of ControllerListener that allows for querying the input handling function  
 * and registering default controls. 
 */
public interface GloveControllerInput extends ControllerListener
{
    /**
     * Queried separately from the ControllerListener callbacks this interface inherits.
     */
    public boolean handlesControls();
    public void registerDefaultControls(Glove controlConfig);
}
