/*
 * Centres the camera on the average physics position of all Hero entities, converted from tiles to
 * pixels and clamped to the bounds set by setMapExtents. The four bounds start at 0, so until
 * setMapExtents is called the camera is pinned to the origin. After each move, viewUtils.update
 * runs.
 */
package com.dortaren.glove.entitysystem;

import com.artemis.Aspect;
import com.artemis.ComponentMapper;
import com.artemis.Entity;
import com.artemis.EntitySystem;
import com.artemis.annotations.Mapper;
import com.artemis.utils.ImmutableBag;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;
import com.dortaren.glove.ViewUtils;
import com.dortaren.glove.component.Hero;
import com.dortaren.glove.component.Physics;

/**
 * Updates the camera position based on the location of the main character(s).
 *
 */
public class CameraUpdateSystem extends EntitySystem
{
	@Mapper ComponentMapper<Hero> hm;
	@Mapper ComponentMapper<Physics> pm;
	
	Camera camera;
	private ViewUtils viewUtils;

	private float minX;
	private float minY;
	private float maxX;
	private float maxY;
	
	@SuppressWarnings("unchecked")
	public CameraUpdateSystem(Camera camera, ViewUtils viewUtils)
	{
		super(Aspect.getAspectForAll(Physics.class, Hero.class));

		this.camera = camera;
		this.viewUtils = viewUtils;

	}

	/**
	 * The camera panning bounds depend on the size of the map
	 */
	public void setMapExtents(float mapMinX, float mapMinY, float mapMaxX, float mapMaxY) {
		// Keeps half the viewport (viewport size times half a tile) inside the map, with one tile
		// of slack at the low end and two at the high end; maxY adds a further 240.
		minX = viewUtils.tileSize.x * mapMinX + camera.viewportWidth * viewUtils.halfTileSize.x - viewUtils.tileSize.x;
		minY = viewUtils.tileSize.y * mapMinY + camera.viewportHeight * viewUtils.halfTileSize.y - viewUtils.tileSize.y;
		maxX = viewUtils.tileSize.x * mapMaxX - camera.viewportWidth * viewUtils.halfTileSize.x + (viewUtils.tileSize.x * 2);
		maxY = viewUtils.tileSize.y * mapMaxY - camera.viewportHeight * viewUtils.halfTileSize.y + (viewUtils.tileSize.y * 2)+240;
		// When the map is smaller than the view, both bounds collapse to the map centre, e.g. x
		// from 0 to 10 with 32-pixel tiles gives 5*32+16=176.
		if (maxX < minX)
		{
			minX = (((mapMaxX-mapMinX)*0.5f)+mapMinX)*viewUtils.tileSize.x+viewUtils.halfTileSize.x;	
			maxX=minX;
		}
		if (maxY < minY)
		{
			minY = (((mapMaxY-mapMinY)*0.5f)+mapMinY)*viewUtils.tileSize.y+viewUtils.halfTileSize.y;			
			maxY = minY;
		}
	}
	
    @Override
    protected void processEntities(ImmutableBag<Entity> entities) {
    	float x = 0;
    	float y = 0;
    	int heroCount = entities.size();
    	// With no heroes, the camera stays where it is.
    	if(heroCount > 0){
	    	for (int i = 0; heroCount > i; i++)
	    	{
	    		Entity e = entities.get(i);
	
	    		Physics physics = pm.get(e);
	    		Vector2 pos = physics.body.getPosition();
	    		x += pos.x;
	    		y += pos.y;
	    	}

	    	// Averaging places the camera between heroes, e.g. x=2 and x=4 give 3, then
	    	// 3*32+16=112 pixels.
	    	x /= heroCount;
	    	y /= heroCount;
	    	x *= viewUtils.tileSize.x;
	    	y *= viewUtils.tileSize.y;
	    	x += viewUtils.halfTileSize.x;
	    	y += viewUtils.halfTileSize.y;

	    	// Clamping happens after conversion, since the bounds are in pixels.
	    	x = Math.max(minX, Math.min(x, maxX));
	    	y = Math.max(minY, Math.min(y, maxY));

	    	camera.position.set(x, y, 0);
	
	    	viewUtils.update();
    	}
    }
    

    
	@Override
	protected boolean checkProcessing() {
		return true;
	}

}
