/*
 * Draws a horizontal bar of fixed size: a back nine-patch stretched to the full size, with a front
 * nine-patch on top whose width follows setProgress.
 */
package com.dortaren.glove.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;

public class ProgressBar extends WidgetGroup {
	Skin skin;
	int width;
	int height;
	int barFixedWidth;
	int barFlexWidth;
	NinePatchDrawable frontPatchDrawable;
	Image frontImage;
	
	public ProgressBar(Skin skin, int width, int height, String front, String back) {
		super();
		this.skin = skin;
		this.setWidth(width);
		this.setHeight(height);
		this.width = width;
		this.height = height;
		NinePatch backPatch = new NinePatch(skin.getPatch(back));
		
		NinePatch frontPatch = new NinePatch(skin.getPatch(front));
		// The front patch's left and right borders do not shrink, so they form a fixed part of the
		// bar and only the rest scales with progress.
		barFixedWidth = (int)frontPatch.getLeftWidth() + (int)frontPatch.getRightWidth();
		
		barFlexWidth = width - barFixedWidth;
		NinePatchDrawable backPatchDrawable = new NinePatchDrawable(backPatch);
		backPatchDrawable.setMinWidth(width);
		backPatchDrawable.setMinHeight(height);
		

		frontPatchDrawable = new NinePatchDrawable(frontPatch);
		frontPatchDrawable.setMinWidth(10);
		frontPatchDrawable.setMinHeight(height);
		
		Image backImage = new Image(backPatchDrawable);
		frontImage = new Image(frontPatchDrawable);
		frontImage.setPosition(0f, 0f);
		frontImage.setWidth(10);
		this.addActor(backImage);
		this.addActor(frontImage);
	}
		
	/**
	 * Every size query reports the constructed size, so layouts never stretch or shrink the bar.
	 */
	public float getMaxHeight() {
		return height;
	}

	public float getMaxWidth() {
		return width;
	}
	
	public float getMinHeight() {
		return height;
	}

	public float getMinWidth() {
		return width;
	}
	
	public float getPrefHeight() {
		return height;
	}

	public float getPrefWidth() {
		return width;
	}
	
	/**
	 * Tints only the front patch, leaving the background and the actor's own colour unchanged.
	 */
	public void setColor(Color color) {
		frontPatchDrawable.getPatch().setColor(color);
	}
	
	public void setProgress(float progress) {
		// Progress is clamped to 0..1; with width 200 and borders totalling 20, a progress of 0.5
		// gives 20 + 90 = 110.
		int newWidth = barFixedWidth + (int)(Math.min(Math.max(progress, 0f), 1f) * barFlexWidth);
		frontPatchDrawable.setMinWidth(newWidth);
		frontImage.setWidth(newWidth);
		frontImage.layout();
	}
}
