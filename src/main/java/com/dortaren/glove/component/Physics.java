/*
 * Artemis component holding Box2D body settings: box size, start position, velocity and angle,
 * sensor, bullet and shape flags, collision filter and category, and density. It also holds the
 * transient Body itself, which is null until assigned.
 */
package com.dortaren.glove.component;

import com.artemis.Component;
import com.badlogic.gdx.physics.box2d.Body;

public class Physics extends Component {
	public float collisionBoxW = 0.49f;
	public float collisionBoxH = 0.49f;
	
	public String userData;
	public float speed = 1.0f;

	public float startX = 0.0f;
	public float startY = 0.0f;
	public float startVelX = 0.0f;
	public float startVelY = 0.0f;
	public float startAngle = 0.0f;
	public boolean sensor = false;
	public boolean isBullet = false;
	public boolean isSphere = false;
	public boolean mobile = false;
	public short filter = ~0; // -1, everything collides by default
	public short category = 1;
	public float density = 2.0f;

	public transient Body body = null;
}
