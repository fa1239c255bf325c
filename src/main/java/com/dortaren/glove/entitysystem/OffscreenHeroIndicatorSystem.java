/*
 * Shows an off-screen marker for each entity that has both Hero and Physics components, checked
 * about thirty times per second. process turns the camera centre into body coordinates by
 * subtracting half a tile and dividing by the tile size. When the hero lies beyond the safe
 * rectangle on either axis, it clamps the marker to that rectangle's edge, points it towards the
 * hero, and enables it; otherwise it disables it. The marker's pose goes either into its start
 * values, which PhysicsSystem.reallyAdd reads when it builds the body, or straight onto its
 * existing body.
 */
package com.dortaren.glove.entitysystem;

import com.artemis.Aspect;
import com.artemis.ComponentMapper;
import com.artemis.Entity;
import com.artemis.annotations.Mapper;
import com.artemis.systems.IntervalEntityProcessingSystem;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.dortaren.glove.component.Hero;
import com.dortaren.glove.component.Physics;

public class OffscreenHeroIndicatorSystem extends IntervalEntityProcessingSystem {
	@Mapper ComponentMapper<Hero> hm;
	@Mapper ComponentMapper<Physics> pm;

	private Camera camera;
	private float tileSize;
	private float halfTileSize;
	/**
	 * The safe radii are 45% of the viewport size (90% of it, halved); an 800-wide viewport gives
	 * safeRadiusX = 360.
	 */
	private float safeRadiusX;
	private float safeRadiusY;
	
	public OffscreenHeroIndicatorSystem(Camera camera, float tileSize) {
		super(Aspect.getAspectForAll(Physics.class, Hero.class),.033333333f);
		this.camera = camera;
		this.tileSize = tileSize;
		halfTileSize = tileSize*0.5f;
		safeRadiusX = (camera.viewportWidth*0.9f)*0.5f;
		safeRadiusY = (camera.viewportHeight*0.9f)*0.5f;
	}
	
	/**
	 * w and h are ignored and the radii are read again from the camera, so the camera's viewport
	 * must already hold the new size.
	 */
	public void resizeViewport(int w, int h) {
		safeRadiusX = (camera.viewportWidth*0.9f)*0.5f;
		safeRadiusY = (camera.viewportHeight*0.9f)*0.5f;
	}
	
	@Override
	protected void process(Entity e) {
		float camX = (camera.position.x-halfTileSize)/tileSize;
		float camY = (camera.position.y-halfTileSize)/tileSize;

		Physics physics = pm.get(e);
		Hero hero = hm.get(e);
		
		Vector2 pos = physics.body.getPosition();
		
		float xDelta = pos.x-camX;
		float yDelta = pos.y-camY;

		if(Math.abs(xDelta) > safeRadiusX || Math.abs(yDelta) > safeRadiusY) {
			float xLeft   = camX - safeRadiusX;
			float xRight  = camX + safeRadiusX;
			float yTop    = camY - safeRadiusY;
			float yBottom = camY + safeRadiusY;
			
			float indicatorX;
			float indicatorY;
			float facingX, facingY, facing;
			
			// Each axis is clamped on its own, so a hero beyond only one edge keeps its other
			// coordinate and the marker slides along that edge.
			if(pos.x < xLeft)
				indicatorX = xLeft;
			else if(pos.x > xRight)
				indicatorX = xRight;
			else
				indicatorX = pos.x;
			
			if(pos.y < yTop)
				indicatorY = yTop;
			else if(pos.y > yBottom)
				indicatorY = yBottom;
			else
				indicatorY = pos.y;
			
			// These tests mirror the outside test, so inside this branch at least one facing
			// component is ±1 and atan2 never gets (0,0); a hero past both xRight and yBottom
			// gives atan2(1,1) = π/4.
			if(-safeRadiusY <= yDelta && yDelta <= safeRadiusY) {
				facingY = 0f;
			} else
				facingY = yDelta/Math.abs(yDelta);
			if(-safeRadiusX <= xDelta && xDelta <= safeRadiusX) {
				facingX = 0f;
			} else
				facingX = xDelta/Math.abs(xDelta);
			
			facing = (float)Math.atan2(facingY, facingX);

			Body indicatorBody = hero.indicatorPhysics.body;
			// With no body yet, the pose is kept as start values for when the body is created.
			if(indicatorBody == null) {
				hero.indicatorPhysics.startX = indicatorX;
				hero.indicatorPhysics.startY = indicatorY;
				hero.indicatorPhysics.startAngle = facing;
			}
			else {
				// The vector from getPosition is overwritten and handed back to setTransform along
				// with the angle.
				Vector2 indicatorPos = indicatorBody.getPosition();
				indicatorPos.x = indicatorX;
				indicatorPos.y = indicatorY;
				
				indicatorBody.setTransform(indicatorPos, facing);				
			}
			
			if(!hero.indicator.isEnabled())
				hero.indicator.enable();
		}
		else {
			if(hero.indicator.isEnabled()) {
				hero.indicator.disable();
			}
		}
	}

}
