/*
 * Shows a splash screen while game assets load in stages, then waits for the select control before
 * opening the main menu. The stages advance through cacheState across render calls. precacheFiles
 * runs on a background thread. Next the game data is initialised and the UI is rebuilt with the
 * game skin. Sounds are then loaded through repeated asset manager updates until they report done.
 * Once loading is complete and the splash has shown for more than 3.5 seconds, precacheDone is
 * called and a "Continue" footer replaces the spinner.
 */
package com.dortaren.glove.screen;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Linear;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.dortaren.glove.Controls;
import com.dortaren.glove.Glove;
import com.dortaren.glove.SoundSystem;
import com.dortaren.glove.animation.ImageAccessor;
import com.dortaren.glove.ui.ControllerButton;

public class PrecacheScreen extends AbstractMenuScreen {

    /**
     * States advance in declared order. When no precache is set, the screen starts at
     * PrecacheComplete.
     */
    private enum AssetCacheState {
        PrecacheNeeded,
        Precache,
        PrecacheComplete,
        CacheSounds,
        Complete;
    }

    /**
     * precacheFiles is called on a background thread that render starts when the state is
     * PrecacheNeeded.
     */
    public interface Precache {
        public void precacheFiles();
    }

    /**
     * Files to precache; precaching is skipped when null.
     */
    public static Precache precache = null;
    /**
     * Skin used until the game skin is loaded.
     */
    private Skin uiSkin;
    /**
     * Volatile because PrecacheRunnable writes it on its own thread while render reads it.
     */
    private volatile AssetCacheState cacheState = AssetCacheState.PrecacheNeeded;

    private Table splashDisplay;
    private TweenManager tweenManager;

    private Stack footer;
    private Table progressFooter;
    private Table continueFooter;

    private Label loadingLabel;
    private Image spinnerImage;
    private Tween spinnerTween;
    /**
     * Stays false until loading is complete and the splash time has passed; it gates the select
     * control and which footer showUI shows.
     */
    private boolean allowInput = false;
    /**
     * Seconds the splash has been shown; reset by show, by initUI and when completion is handled
     * in render.
     */
    private float currentSplashDisplayTime = 0f;
    /**
     * Counts frames longer than 0.25 seconds that were left out of the display time, up to a limit
     * of 10.
     */
    private int longFramesSkipped = 0;

    public PrecacheScreen(Glove game) {
        super(game, false);

        // The shared tween manager is advanced by this screen itself while loading.
        tweenManager = game.getTweenManager();

        // Initial UI skin; swapped for the game skin once precaching is done.
        TextureAtlas uiAtlas = new TextureAtlas(game.getAssetResolver().resolve("data/ui/ui.pack.atlas"));
        FileHandle skinFile = game.getAssetResolver().resolve("data/ui/uiskin.json");

        uiSkin = new Skin(skinFile, uiAtlas);

        table = new Table(uiSkin);
        splashDisplay = new Table(uiSkin);

        // If no precache defined, then skip right to complete cache state.
        cacheState = precache == null ? AssetCacheState.PrecacheComplete : AssetCacheState.PrecacheNeeded;
        initUI(uiSkin);
    }

    /**
     * Called twice: from the constructor with the initial skin, and after precaching with the game
     * skin. Each call builds a new footer and restarts the splash timer. If the image file is
     * missing, the background is left unchanged.
     */
    private void initUI(Skin currentSkin) {
        // Splash image to display.
        FileHandle imageFile = game.getAssetResolver().resolve("data/ui/metal_glove_title.png");
        if (imageFile != null && imageFile.exists()) {
            Image splashImage = new Image(new Texture(imageFile));
            if (splashDisplay != null) {
                splashDisplay.clear();
            }
            // On the rebuild the first splash image is replaced, and its texture is disposed.
            if (bgImage != null) disposeTexture(bgImage);
            changeBackground(splashImage);
        }

        createFooter(currentSkin);

        currentSplashDisplayTime = 0f;
    }

    /**
     * Reads the skin field, so it only works once that field holds the game skin. Sizes scale
     * against a 1920x1080 layout; on a 1280x720 stage the scale is about 0.667, so a 96-pixel
     * button is drawn at 64 pixels.
     */
    private void createContinueFooter() {
        continueFooter = new Table(skin);
        Image buttonImage = ControllerButton.getButtonImage("MENU_SELECT");
        float scaleWidth = stage.getWidth() / 1920f;
        float scaleHeight = stage.getHeight() / 1080f;

        continueFooter.add(buttonImage).size(buttonImage.getWidth() * scaleWidth, buttonImage.getHeight() * scaleHeight).padRight(5);
        Label continueLabel = new Label("Continue", skin);
        continueLabel.setFontScale(scaleWidth);
        continueFooter.add(continueLabel).align(Align.left);

        continueFooter.layout();

        footer.add(continueFooter);
        // Set opposite to the progress footer, so only one of the two stacked footers shows.
        continueFooter.setVisible(!progressFooter.isVisible());
    }

    private void createFooter(Skin currentSkin) {
        // The Stack overlays the progress and continue footers in the same spot, and visibility
        // picks which one is seen.
        footer = new Stack();

        progressFooter = new Table(currentSkin);

        spinnerImage = new Image(currentSkin, "spinner");
        // Pivot for the spinner's rotation tween.
        spinnerImage.setOrigin(30, 30);

        loadingLabel = new Label("Initializing Cache", currentSkin);

        progressFooter.add(spinnerImage);
        progressFooter.add(loadingLabel).align(Align.left).padLeft(20);
        progressFooter.layout();

        footer.add(progressFooter);
    }

    /**
     * Acts only on SELECT and only after input is allowed; it is reached from key release, since
     * key press always returns false.
     */
    private boolean handleGameControl(Controls.MenuControl control) {
        boolean result = false;
        if (allowInput) {
            if (control == Controls.MenuControl.SELECT) {
                SoundSystem.getInstance().playOneShot("ui", "selected");
                game.showMenuScreen();
                result = true;
            }
        }
        return result;
    }

    @Override
    public void show() {
        // Each show blocks input and restarts the splash timer; while still loading, the spinner
        // footer is shown.
        allowInput = false;
        currentSplashDisplayTime = 0;
        table.setZIndex(1);

        if (cacheState != AssetCacheState.Complete) {
            progressFooter.setVisible(true);
            if (continueFooter != null) {
                continueFooter.setVisible(false);
            }
        }

        super.show();
    }

    @Override
    public void showUI() {
        table.clear();
        table.add(splashDisplay).expandY();
        table.row();

        // Three layouts: while loading, the footer shows the spinner, or the continue prompt once
        // input is allowed; after completion with input allowed, it shows the continue prompt;
        // after completion without input yet, it shows an empty cell.
        if (cacheState != AssetCacheState.Complete) {
            table.add(footer);
            progressFooter.setVisible(!allowInput);
            if (continueFooter != null) {
                continueFooter.setVisible(allowInput);
            }
        } else {
            if (allowInput) {
                table.add(footer);
                progressFooter.setVisible(false);
                if (continueFooter != null) {
                    continueFooter.setVisible(true);
                }
            } else {
                // Empty placeholder keeps the layout the same size as the footer.
                table.add().size(footer.getMinWidth(), footer.getMinHeight()).align(Align.center);
            }
        }

        table.layout();
    }

    private void startSpinner() {
        // Creates the tween only when none exists. The tween rotates the image a full turn every
        // 0.3 seconds, repeating without end, relative to its current angle.
        if (spinnerTween == null) {
            spinnerTween = Tween.to(spinnerImage, ImageAccessor.ROTATION, 0.3f).targetRelative(-360).repeat(-1, 0).start(tweenManager).ease(Linear.INOUT);
        }
    }

    @Override
    public void render(float delta) {
        // Kept so that a long frame can be taken back out of the display time.
        float startDisplayTime = currentSplashDisplayTime;

        currentSplashDisplayTime += delta;

        // For example, a 0.5-second hitch adds nothing to the display time while fewer than 10
        // have been skipped; after that, long frames count in full. The counter is never reset.
        if (longFramesSkipped < 10 && delta > 0.25) {
            longFramesSkipped++;
            currentSplashDisplayTime = startDisplayTime; // don't count up to 10 long frames towards the display time.
        }

        // Both conditions are needed: if sounds finish after 1 second, the splash still stays
        // until the display time exceeds 3.5 seconds.
        if (cacheState == AssetCacheState.Complete && currentSplashDisplayTime > 3.5f) {
            currentSplashDisplayTime = 0f;
            game.precacheDone();

            allowInput = true;
            showUI();
        }

        if (cacheState == AssetCacheState.PrecacheNeeded) {
            // The state moves before the thread starts, so later frames do not start another
            // thread; the thread sets PrecacheComplete, which a later render picks up.
            cacheState = AssetCacheState.Precache;
            startSpinner();
            new Thread(new PrecacheRunnable()).start();
        }

        if (cacheState == AssetCacheState.PrecacheComplete) {
            // This block runs on one frame only, because the state moves to CacheSounds at once.
            // The old spinner's tween is stopped because the rebuild replaces that image.
            if (spinnerTween != null) {
                spinnerTween.kill();
                spinnerTween = null;
            }

            cacheState = AssetCacheState.CacheSounds;

            // Load data on the render thread.
            game.initData();

            // Rebuild the UI with the game skin.
            hide();

            // The skin field is switched before initUI and createContinueFooter, which both read
            // it.
            skin = game.getUISkin();
            table = new Table(skin);
            initUI(skin);
            // The initial skin, and the atlas it disposes with it, are no longer used.
            uiSkin.dispose();
            createContinueFooter();
            show();

            // Creates a tween for the new spinner image, since the old tween was cleared above.
            startSpinner();
            SoundSystem.getInstance().fadeInMusic("ui", "menu_loop_2", 3.0f);

            // Start caching audio assets.
            game.preloadSounds();

        }

        if (cacheState == AssetCacheState.CacheSounds) {
            loadingLabel.setText("Preloading Audio");

            // Each frame makes one incremental update, which returns true once everything queued
            // is loaded.
            if (game.getAssetManager().update()) {
                if (spinnerTween != null) {
                    spinnerTween.kill();
                }
                cacheState = AssetCacheState.Complete;
            }
        }

        // Tweens are advanced here only while loading.
        if (cacheState != AssetCacheState.Complete) {
            tweenManager.update(delta);
        }

        super.render(delta);
    }

    @Override
    public boolean onKeyDown(int deviceId, Controls.MenuControl control) {
        // Presses are ignored; selection acts on release.
        return false;
    }

    @Override
    public boolean onKeyUp(int deviceId, Controls.MenuControl control) {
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

    }

    @Override
    public void enableInput() {
        // Not needed.
    }

    @Override
    public void disableInput() {
        // Not needed.
    }

    protected class PrecacheRunnable implements Runnable {
        /**
         * Runs only when precache was non-null at construction, since only then does the state
         * start at PrecacheNeeded.
         */
        public void run() {
            precache.precacheFiles();
            // Written after precacheFiles returns, so render moves on only once every file has
            // been handled.
            cacheState = AssetCacheState.PrecacheComplete;
        }
    }

}
