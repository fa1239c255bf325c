/*
 * Fully opaque accent colours shared as static Color objects; libGDX Color fields are mutable, so
 * changing one of these changes it for every user.
 */
package com.dortaren.glove.ui;

import com.badlogic.gdx.graphics.Color;

public class AccentColor 
{
	
	public static final Color RED = new Color(1, 0, 0.25f, 1);
	public static final Color ORANGE = new Color( 1, 0.56f, 0, 1 );
	public static final Color YELLOW = new Color( 1, 0.98f, 0, 1 );
	public static final Color GREEN = new Color( 0, 1, 0.18f, 1);
	public static final Color BLUE = new Color( 0.0f, 1f, 0.95f, 1 ); //Cyan
	public static final Color PURPLE = new Color( 0.81f, 0, 1, 1 ); //Magenta
}
