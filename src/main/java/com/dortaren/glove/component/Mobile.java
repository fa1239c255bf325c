/*
 * Artemis component holding a movement vector, zeroed on construction, and an uncontrolled-time
 * counter.
 */
package com.dortaren.glove.component;

import com.artemis.Component;
import com.badlogic.gdx.math.Vector2;

public class Mobile extends Component {
	public Vector2 currentMovement;
	public long uncontrolledTime = 0;
	
	public Mobile() {
		currentMovement = new Vector2(0.0f, 0.0f);
	}
}
