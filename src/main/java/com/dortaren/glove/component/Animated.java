package com.dortaren.glove.component;

import com.artemis.Component;
import com.dortaren.glove.animation.EntityAnimState;

import java.util.HashMap;

public class Animated extends Component {
	public HashMap<String, String> animations;
	public EntityAnimState lastState = EntityAnimState.NONE;
	/**
	 * lastState starts as NONE and state as IDLE, so the two differ until lastState is updated.
	 */
	public EntityAnimState state = EntityAnimState.IDLE;
	public EntityAnimState activeOneShot = EntityAnimState.NONE; // NONE if no oneShot in progress
	public EntityAnimState oneShot = EntityAnimState.NONE; // only set if we want to force a one-shot. (like death animation)
	public transient float elapsedTime = 0.0f;
}
