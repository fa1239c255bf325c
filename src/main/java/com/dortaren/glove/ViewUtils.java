/*
 * Caches the camera position in tile coordinates and half the viewport size on each update, and
 * isOnScreen tests positions against those cached values, so update must run after the camera
 * moves and before any visibility checks.
 */
package com.dortaren.glove;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;

public final class ViewUtils {

	private Vector2 cameraTilePos;
	private Vector2 halfViewport;
	private Camera camera;

	public final Vector2 tileSize;
	public final Vector2 invTileSize;
	public final Vector2 halfTileSize;
	

	public ViewUtils(Camera camera, Vector2 tileSize) {
		//Private state stuff
		cameraTilePos = new Vector2();
		halfViewport = new Vector2();
		
		//Public read only stuff
		this.tileSize = tileSize;
		invTileSize = new Vector2(1.0f / tileSize.x, 1.0f/tileSize.y);
		halfTileSize = tileSize.cpy().scl(0.5f);
		
		this.camera = camera;
	}

	public void update() {
		// Subtracts half a tile and then divides by tile size; for example, a camera at (48, 32)
		// with 32-unit tiles gives (1, 0.5).
		cameraTilePos.set(camera.position.x, camera.position.y).add(
				-halfTileSize.x, -halfTileSize.y).scl(invTileSize);
		

		halfViewport
				.set(camera.viewportWidth * 0.5f, camera.viewportHeight * 0.5f);
	}

	public boolean isOnScreen(Vector2 pos, float width, float height) {

		// A position counts as visible when its distance on each axis is below half the viewport
		// plus the given extent.
		float distX = Math.abs(cameraTilePos.x - pos.x);
		float distY = Math.abs(cameraTilePos.y - pos.y);

		// Throw out anything too far away by quick rectangle check
		boolean isOnScreen = (distX < halfViewport.x + width
				&& distY < halfViewport.y + height);

		return isOnScreen;
	}
}
