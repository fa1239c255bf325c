/*
 * Artemis component for a camouflage effect: a state that starts Inactive, timing counters and an
 * alpha target that starts at 0.
 */
package com.dortaren.glove.component;

import com.artemis.Component;

public class Camouflage extends Component {
	public enum State {
		Inactive,
		Start,
		Active,
		Recovering
	}
	 public State currentState = State.Inactive;
	 public long duration;
	 public long recoverTimeRemaining;
	 public long lastUpdateTime;
	 public long transitionTimeElapsed;
	 public float alphaTarget = 0.0f;
}
