/*
 * Base for every screen. It owns a scene2d Stage with a 1920x1080 FitViewport, a root Table padded
 * to the action-safe area, and an optional background image kept underneath. show() rebuilds the
 * table, calls the subclass's showUI, registers the stage with the game's input multiplexer and
 * then calls showGame; hide() and dispose() unregister it. Each render acts the stage, clears to
 * black, lets the subclass draw through drawGame, then draws the stage on top.
 */
package com.dortaren.glove.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.dortaren.glove.Constants;
import com.dortaren.glove.Glove;

/**
 * Like an Activity on Android
 * 
 * Each subclass represents a page
 * 
 *
 */
public abstract class AbstractScreen implements Screen {
    
    /**
     * Read by the constructor when showBackground is true, so it should be assigned before such a
     * screen is built.
     */
    public static Texture defaultBackground = null;

    // default screen size
    protected int width = 800;
    protected int height = 600;

    protected boolean isMenu = true;
    protected final Glove game;
    protected Skin skin;
    protected Table table;
    protected final Stage stage;
    protected InputMultiplexer inputMultiplexer;
    protected boolean showBackground;
    protected Image bgImage;

    public AbstractScreen(Glove game, boolean showBackground) {
        this.game = game;
        this.skin = game.getUISkin();

        table = new Table(skin);

        // Virtual size 1920x1080, scaled to fit the window while keeping its aspect ratio.
        stage = new Stage(new FitViewport(1920,1080));
        this.inputMultiplexer = game.getInputMultiplexer();
        this.showBackground = showBackground;
        if (showBackground) bgImage = new Image(defaultBackground);
    }

    @Override
    public void render(float delta) {
        // clear the screen with a color
        stage.act(delta);
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        
        // Runs after the clear and before stage.draw, so anything drawn here lies beneath the UI.
        drawGame(delta);
        
        // draw the scene
        stage.draw();
    }

    @Override
    public void resize(int w, int h) {
        // resize the stage
        stage.getViewport().update(w, h, true);
        // Keeps the background stretched over the stage and behind the other actors.
        if (showBackground && bgImage != null) {
            bgImage.setFillParent(true);
            bgImage.setZIndex(0);
        }
    }

    @Override
    public void show() {
        // Adding the background before the table puts it first in draw order.
        if (showBackground && bgImage != null) stage.addActor(bgImage);
        table.setVisible(true);
        table.clear();
        table.pad(Constants.ACTION_SAFE_Y_PAD, Constants.ACTION_SAFE_X_PAD, Constants.ACTION_SAFE_Y_PAD, Constants.ACTION_SAFE_X_PAD);
        table.setFillParent(true);
        stage.addActor(table);

        showUI();

        table.layout();

        // make the stage take input, input listeners are called
        // *before* the stage's InputProcessor#touchDown!
        Gdx.input.setInputProcessor(inputMultiplexer);
        // Added on every show and removed in hide, so each show/hide pair leaves the multiplexer
        // as it was.
        inputMultiplexer.addProcessor(stage);
        
        showGame();
    }
    
    protected abstract void showUI();
    protected abstract void showGame();
    protected abstract void drawGame(float delta);


    @Override
    public void hide() {
        table.setVisible(false);
        inputMultiplexer.removeProcessor(stage);
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void dispose() {
        // The skin is the game's, shared by every screen; the game disposes it.
        inputMultiplexer.removeProcessor(stage);
        stage.dispose();
    }

    /** Disposes the texture of an image that a screen made from its own new Texture. */
    protected static void disposeTexture(Image image) {
        ((TextureRegionDrawable) image.getDrawable()).getRegion().getTexture().dispose();
    }

	public boolean isMenu() {
		return isMenu;
	}
	
	public abstract boolean onPointerMoved(int deviceId, float x, float y);
	public abstract boolean onPointerMoved(int deviceId, int playerId, float x, float y);

    /**
     * Passing null just removes the current background. A new image is added last and then moved
     * to z-index 0 so that it draws behind the table.
     */
    public void changeBackground(Image newBackground) {
        Image old = bgImage;
        bgImage = newBackground;
        if (old != null) old.remove();
        if (bgImage != null) {
            bgImage.setFillParent(true);
            stage.addActor(bgImage);
            bgImage.setZIndex(0);
        }
    }
}
