/*
 * Receives a named command, optionally with a point and angle.
 */
package com.dortaren.glove;

import com.badlogic.gdx.math.Vector2;

public interface ITriggerable {
	public void trigger(String command);
	public void trigger(String command, Vector2 point, float angle);
}
