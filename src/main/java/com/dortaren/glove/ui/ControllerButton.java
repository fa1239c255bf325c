/*
 * Holds controller-button images by name in a single instance. init must run before any static
 * call, since each of them dereferences _instance. getButtonImage hands out a new Image that
 * shares the stored drawable; an unknown name is logged and returns null.
 */
package com.dortaren.glove.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import java.util.HashMap;

public final class ControllerButton 
{

	final public String[] BUTTON_NAMES =
	{ 
		"MENU_SELECT",
		"MENU_CANCEL",
		"MENU_UP", 
		"MENU_DOWN", 
		"MENU_LEFT", 
		"MENU_RIGHT", 
		"MENU_HORIZONTAL_STICK", 
		"MENU_VERTICAL_STICK", 		
		"MOVE", 
		"FIRE", 		
		"MOVE_ANALOG",
		"FIRE_ANALOG",
		"ATTACK",
		"FIRE_SECONDARY",
		"BOMB",
		"TOGGLE_HANDS",
		"SWITCH_HANDS_LEFT",
		"SWITCH_HANDS_RIGHT",
		"PAUSE"
	};
	
	
	HashMap<String, Image> buttons = new HashMap<>( 18 );
	static private ControllerButton _instance;
	
	static public ControllerButton getInstance() 
	{
		return _instance;
	}
	
	static public void init()
	{
		_instance = new ControllerButton();
	}
	
	
	
	static public void setButtonImage(String name, Image img)
	{
		_instance.buttons.put(name, img);
	}
	
	
	static public Image getButtonImage(String name)
	{
		Image result = _instance.buttons.get(name);
		if (result == null)
		{
			Gdx.app.error("MetalGlove", "Failed to find button image for " + name);
		}
		else
		{
			// A scene2d actor can have only one parent, so a fresh Image lets the same icon appear
			// in several tables, such as the three footers of the splash screen.
			result = new Image( result.getDrawable() );
		}
		return result;
	}

	
}
