/*
 * Artemis component for monster AI state: anger, current behavior, movement and timing values,
 * name, boss and flying flags, and thinkBucket.
 */
package com.dortaren.glove.component;

import com.artemis.Component;

public class Monster extends Component {
	public boolean isAngry;
	public Object currentBehavior;
	public int upDown;
	public int rightLeft;
	public long lastThinkTime;
	public long movementWaitTime;
	public long lastActionDuration;
	public byte lastMovementX;
	public byte lastMovementY;
	public String name;
	public boolean boss;
	public int thinkBucket;
	public boolean flying;
}
