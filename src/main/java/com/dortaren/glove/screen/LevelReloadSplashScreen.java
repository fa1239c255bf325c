/*
 * Splash shown while a level loads. It lists the world's name, its leaderboard, and a framed
 * briefing image and text, with a spinning LOADING row until loading is reported done. Call
 * setWorld before show, and call levelIsReady when loading finishes; render then starts the level
 * once more than three seconds have passed since show. The screen ignores all menu input.
 */
package com.dortaren.glove.screen;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Linear;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.dortaren.glove.Controls.MenuControl;
import com.dortaren.glove.Glove;
import com.dortaren.glove.WorldInfo;
import com.dortaren.glove.animation.ImageAccessor;
import com.dortaren.glove.ui.Leaderboard;

public class LevelReloadSplashScreen extends AbstractMenuScreen {
    /**
     * Set by levelIsReady and cleared on each show; while it is false, showUI adds the loading
     * row.
     */
    private boolean loaded;
    private boolean starting;

    private float splashDisplayTime = 0f;

    public String worldName = "";
    public String briefingText = "";
    public Image worldImage;
    
    Table worldTable = new Table(skin);
    Leaderboard scoreTable;
    Table briefingTable;
    
    private TweenManager tweenManager;

    private Tween spinnerTween;
    private Table loading;
    private Image spinnerImage;
    /**
     * Must run before show(), because showUI reads worldName and worldImage. Each call creates a
     * new Texture and disposes the previous one.
     */
    public void setWorld(String worldName) {
        this.worldName = worldName;
        if (worldImage != null) disposeTexture(worldImage);
        // The path is built from the name: setWorld("forest") loads
        // data/worlds/forest/briefing.png and the briefing.txt beside it.
        worldImage = new Image(new Texture(
                (game.getAssetResolver().resolve("data/worlds/" + worldName + "/briefing.png"))
                ));
        briefingText = game.getAssetResolver().resolve("data/worlds/" + worldName + "/briefing.txt").readString();
    }
    

    public void levelIsReady() {
        loaded = true;
        // Rebuilt at once so that the loading row is dropped without waiting for render.
        showUI();
    }

    public LevelReloadSplashScreen(Glove game) {
        super(game, true);
        scoreTable = new Leaderboard(game);
        briefingTable = new Table(skin);

        tweenManager = game.getTweenManager();

        loading = new Table(skin);
        spinnerImage = new Image(skin, "spinner");
        // Rotation pivots around this origin.
        spinnerImage.setOrigin(30, 30);
        Label loadingLabel = new Label("  LOADING", skin);
        
        loading.add(spinnerImage);
        loading.add(loadingLabel).align(Align.left);
        loading.layout();
    }

    @Override
    public void show() {
        starting = false;
        loaded = false;
        splashDisplayTime = 0;
        
        super.show();

    }

    @Override
    public void hide() {
        if (spinnerTween != null) {
            spinnerTween.kill();
            // Cleared so that the next showUI after a later show starts a fresh tween.
            spinnerTween = null;
        }
        super.hide();
    }
    
    @Override
    public void showUI() {
        table.clear();

        // worldName must be a key of the world list; otherwise world is null and the next line
        // fails.
        WorldInfo world = game.getWorldList().byName.get(worldName);
        table.add(world.displayName);
        table.row();

        worldTable.clear();

        // The leaderboard is re-pointed and refreshed on each rebuild.
        scoreTable.setWorld(worldName);
        scoreTable.refresh();

        worldTable.add(scoreTable).minWidth(800).expandX();
        
        NinePatchDrawable briefingBackground = new NinePatchDrawable();
        briefingBackground.setPatch(skin.getPatch("default-pane"));
        Label briefingLabel = new Label(briefingText, skin, "body");
        briefingLabel.setWrap(true);
        briefingLabel.setAlignment(0, Align.center);
        briefingTable.clear();
        briefingTable.add(worldImage).center().top().size(256).pad(20);
        briefingTable.row();
        briefingTable.setBackground(briefingBackground);
        briefingTable.add(briefingLabel).width(700).padBottom(20);
        
        worldTable.add(briefingTable).width(750).expandY().padLeft(50);

        table.add(worldTable).expandY();
        table.row();
        if (!loaded) {
            table.add(loading).bottom().align(Align.center);

            // Only one spinner tween exists at a time. It turns -360 degrees every 0.3 s with no
            // end and keeps running after loading ends, until hide kills it.
            if (spinnerTween == null) {
                spinnerTween = Tween.to(spinnerImage, ImageAccessor.ROTATION, 0.3f)
                        .targetRelative(-360f)
                        .repeat(Tween.INFINITY, 0)
                        .start(tweenManager)
                        .ease(Linear.INOUT);
            }
        }
        table.row();
        

        table.layout();
    }


    @Override
    public void render(float delta) {
        // While starting is false, the whole UI is rebuilt every frame; once more than 3 seconds
        // have passed and loaded is true, game.startLevel is called.
        if (!starting) {
            splashDisplayTime += delta;
            if (splashDisplayTime > 3.0f) {
                if (loaded) {
                    game.startLevel();
                }
            }
            showUI();
        }
        // Advances every tween in the game's manager, including the spinner; without this call the
        // spinner would not turn.
        tweenManager.update(delta);
        super.render(delta);
    }
    
    public boolean onKeyDown(int deviceId, MenuControl control) {
        return false;
    }

    @Override
    public boolean onKeyUp(int deviceId, MenuControl control) {
        // Delegates to the three-argument version, which also returns false, so no key can skip or
        // leave the splash.
        return onKeyUp(deviceId, -1, control);
    }
    
    @Override
    public boolean onKeyDown(int deviceId, int playerId, MenuControl control) {
        return false;
    }

    @Override
    public boolean onKeyUp(int deviceId, int playerId, MenuControl control) {
        return false;

    }

    @Override
    protected void showGame() {
        // nothing. There is no game
        
    }
    
    @Override
    public void enableInput() {
        // nothing
    }
    
    @Override
    public void disableInput() {
        // nothing
    }
}
