package com.dortaren.glove;

import com.badlogic.gdx.graphics.Color;

/**
 * Colour blend effect whose current phase is held in currentState. Fields are public so JSON can
 * fill them.
 */
public class SpriteColorEffect {
	public static enum State {
		Start, TransitionIn, Active, TransitionOut, Completed
	}

	public State currentState; // Todo: make state private with get accessor

	public Color color; // Blend final color
	public Color colorWeight;
	public long transitionInTime;
	public long transitionOutTime;

	public long activeTime;
	public long elapsed;
	
	
	public SpriteColorEffect() {
		//Public empty constructor is available to protect from unitialized structure issues in JSON import
		
		//Defaults in place for when they are not set from JSON
		currentState = State.Start;
		// White with full alpha is the neutral default for both colours.
		color = new Color(1.0f, 1.0f, 1.0f, 1.0f);
		colorWeight = new Color(1.0f, 1.0f, 1.0f, 1.0f);
	}
}
