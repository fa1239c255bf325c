/*
 * Shows a splash of up to two stacked 512x512 images for about five seconds, then swaps the
 * background to a title image and tells the game the splash is finished. The constructor loads the
 * screen's own skin and builds the image table. show wraps that table for display, and render
 * counts time and triggers the hand-off. Key handlers consume nothing, and the input and game
 * hooks do nothing.
 */
package com.dortaren.glove.screen;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.dortaren.glove.Controls;
import com.dortaren.glove.Glove;

public class SplashScreen extends AbstractMenuScreen {

	private final static float HOLD_TIME = 5f;

	private Skin uiSkin;
	private Table splashDisplay;
	private Table defaultSplashTable;
	private float currentSplashDisplayTime = 0f;
	/**
	 * Counts frames whose time was not added to the hold timer; render uses it to cap how many
	 * such frames are ignored.
	 */
	private int longFramesSkipped = 0;


	public SplashScreen(Glove game) {
		super(game, false);

		TextureAtlas uiAtlas = new TextureAtlas(game.getAssetResolver().resolve("data/ui/ui.pack.atlas"));
		FileHandle skinHandle = game.getAssetResolver().resolve("data/ui/uiskin.json");
		uiSkin = new Skin(skinHandle, uiAtlas);
		table = new Table(uiSkin);
		initUI(uiSkin);
	}

	private void initUI(Skin uiSkin) {

		defaultSplashTable = new Table(uiSkin);
		
		String imageSuffix = "@2x";

		int imageSize = 512;
		FileHandle imageHandle = game.getAssetResolver().resolve("data/ui/ha_splash_square_top" + imageSuffix + ".png");
		// Each image is added only if its file resolves and exists, so the splash may show one,
		// two or no images.
		if (imageHandle != null && imageHandle.exists()) {
			Image image = new Image(new Texture(imageHandle));
			defaultSplashTable.add(image).size(imageSize,imageSize);
			defaultSplashTable.row();
		}
		imageHandle = game.getAssetResolver().resolve("data/ui/ha_splash_square_bottom" + imageSuffix + ".png");
		if (imageHandle != null && imageHandle.exists()) {
			Image image = new Image(new Texture(imageHandle));
			defaultSplashTable.add(image).size(imageSize,imageSize);
		}

		currentSplashDisplayTime = 0f;
	}

	private boolean handleGameControl(Controls.MenuControl control) {
		return false;
	}

	@Override
	public void show() {
		currentSplashDisplayTime = 0f;
		// A fresh wrapper is built on each show around the same image table, and the timer
		// restarts from zero.
		splashDisplay = new Table(uiSkin);
		splashDisplay.add(defaultSplashTable).expandY();
		table.setZIndex(1);
		super.show();
	}

	@Override
	public void showUI() {
		table.clear();
		table.add(splashDisplay).expandY();
		table.layout();
	}

	@Override
	public void render(float delta) {
		float t = currentSplashDisplayTime;
		currentSplashDisplayTime += delta;
		// While fewer than 10 long frames have been skipped, a frame longer than 0.25 s does not
		// advance the timer. For example, a 0.4 s frame leaves it unchanged. After 10 such frames,
		// long frames count normally.
		if (longFramesSkipped < 10) {
			if (delta > .25) {
				longFramesSkipped++;
				currentSplashDisplayTime = t;
			}
		}
		// Once more than HOLD_TIME seconds have passed, the splash images are cleared only if the
		// title image exists. The timer is then reset, and the game is notified.
		if (currentSplashDisplayTime > HOLD_TIME) {
			FileHandle imageHandle = game.getAssetResolver().resolve("data/ui/metal_glove_title.png");
			if (imageHandle != null && imageHandle.exists()) {
				splashDisplay.clear();
				changeBackground( new Image(new Texture(imageHandle)));
			}
			currentSplashDisplayTime = 0f;
			game.splashScreenDone();
			showUI();
		}
		super.render(delta);
	}

	@Override
	public void dispose() {
		// The splash images and this screen's own skin, which disposes its atlas too.
		for (Actor image : defaultSplashTable.getChildren()) disposeTexture((Image) image);
		uiSkin.dispose();
		super.dispose();
	}

	@Override
	public boolean onKeyDown(int deviceId, Controls.MenuControl control) {
		return false;
	}

	@Override
	public boolean onKeyUp(int deviceId, Controls.MenuControl control) {
		// handleGameControl always returns false, so key releases are never reported as handled.
		return handleGameControl(control);

	}

	@Override
	public boolean onKeyDown(int deviceId, int playerId, Controls.MenuControl control) {
		return false;
	}

	@Override
	public boolean onKeyUp(int deviceId, int playerId, Controls.MenuControl control) {
		
		return handleGameControl(control);
	}

	@Override
	protected void showGame() {
		//ignore
		
	}

	


	@Override
	public void enableInput() {
		//ignore
		
	}



	@Override
	public void disableInput() {
		//ignore
		
	}
}
