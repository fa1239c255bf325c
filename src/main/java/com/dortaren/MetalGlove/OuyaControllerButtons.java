/*
 * Builds on-screen images for OUYA controller buttons and hands them to ControllerButton under
 * Glove's button names. setupButtonImages creates one 512x512 texture and an atlas. It draws 23
 * images from the OUYA controller API into 80x80 cells of that texture, adds ten stick regions
 * copied from Glove's UI skin, and then maps atlas names to Glove names. Images the API lacks are
 * drawn from the caller's fallback pixmap, and a name missing from the atlas is logged instead of
 * mapped.
 */
package com.dortaren.MetalGlove;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.dortaren.glove.Glove;
import com.dortaren.glove.ui.ControllerButton;

import java.io.ByteArrayOutputStream;

import tv.ouya.console.api.OuyaController;

public class OuyaControllerButtons {


    /**
     * Holds each region under its OUYA-side name, such as BUTTON_O or AXIS_LS, for
     * setupButtonImage to look up.
     */
    private TextureAtlas buttonsTextureAtlas;
    /**
     * Shared RGBA texture that each controller API image is drawn into at its grid cell.
     */
    private Texture buttonsTexture;
    /**
     * Borrowed from the caller for the length of setupButtonImages; this class never disposes it.
     */
    private Pixmap defaultButtonPixmap;


    /**
     * Stick images come from the UI skin of glove rather than from the controller API. The skin
     * region is wrapped in a new TextureRegion and stored under ouyaButtonName.
     */
    private void initSkinButtonTexture(Glove g, String skinRegionName, String ouyaButtonName) {
        Skin uiskin = g.getUISkin();

        // The copy gives the atlas its own TextureRegion object instead of sharing the skin's one.
        TextureRegion region = new TextureRegion(uiskin.getRegion(skinRegionName));
        buttonsTextureAtlas.addRegion(ouyaButtonName, region);
    }


    private void initButtonTexture(int ouyaControl, String ouyaButtonName, int i) {
        Pixmap buttonPixmap;
        // Null data or a null drawable sends the button to the fallback image.
        OuyaController.ButtonData data = OuyaController.getButtonData(ouyaControl);
        if(data!=null && data.buttonDrawable!=null){
            Bitmap imageBitmap;
            // A BitmapDrawable's bitmap is used as it is; any other drawable is rendered onto an
            // ARGB_8888 bitmap at its intrinsic size.
            if (data.buttonDrawable instanceof BitmapDrawable) {
                imageBitmap = ((BitmapDrawable)data.buttonDrawable).getBitmap();
            } else {
                imageBitmap = Bitmap.createBitmap(data.buttonDrawable.getIntrinsicWidth(),
                        data.buttonDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(imageBitmap);
                data.buttonDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                data.buttonDrawable.draw(canvas);
            }

            ByteArrayOutputStream byteArrayOutputStream;
            // The bitmap is PNG-encoded so libgdx can decode it into a Pixmap. The stream starts
            // at two bytes per pixel, and each time compress returns false it restarts at half as
            // much again; for example a 64x64 image tries 8192 bytes, then 12288. PNG is lossless,
            // so the quality argument 0 has no effect.
            int size = imageBitmap.getWidth() * imageBitmap.getHeight() * 2;
            while (true) {
                byteArrayOutputStream = new ByteArrayOutputStream(size);
                if (imageBitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream)) {
                    break;
                }
                size = size * 3 / 2;
            }

            byte[] imageBinaryByteArray = byteArrayOutputStream.toByteArray();
            Pixmap orig = new Pixmap(imageBinaryByteArray, 0, imageBinaryByteArray.length);
            // Whatever its source size, each image is scaled to 80x80 so it fills exactly one
            // cell.
            buttonPixmap = new Pixmap(80,80,orig.getFormat());
            buttonPixmap.drawPixmap(orig,0,0,orig.getWidth(),orig.getHeight(),0,0,80,80);
            orig.dispose();
        } else {
            Gdx.app.error("MetalGlove","ERROR: missing button image for "+ouyaButtonName);
            // defaultButtonPixmap is only read here; the caller disposes it once setupButtonImages
            // has returned.
            buttonPixmap = new Pixmap(80,80,defaultButtonPixmap.getFormat());
            buttonPixmap.drawPixmap(defaultButtonPixmap,0,0,defaultButtonPixmap.getWidth(),defaultButtonPixmap.getHeight(),0,0,80,80);

        }


        // Buttons are laid out in a grid of 6 columns of 80x80 cells
        int textureX = (i % 6) * 80;
        // Index i maps to column i % 6 and row i / 6; the last image, i = 22, lands at x 320, y
        // 240. Six columns take 480 pixels and four rows take 320, so all 23 cells fit in the
        // 512x512 texture.
        int textureY = (i / 6) * 80;
        buttonsTexture.draw(buttonPixmap, textureX, textureY);

        TextureRegion region = new TextureRegion(buttonsTexture, textureX, textureY, 80, 80);
        buttonsTextureAtlas.addRegion(ouyaButtonName, region);

        // The pixels now live in the texture and the region refers only to the texture, so the
        // temporary pixmap is released.
        buttonPixmap.dispose();

    }

    /**
     * Gives ControllerButton a new Image for the Glove button name; the OUYA name must already be
     * in the atlas, or only an error is logged.
     */
    private void setupButtonImage(String ouyaButtonName, String gloveButton) {

        TextureRegion t = buttonsTextureAtlas.findRegion(ouyaButtonName);
        if(t != null){
            Image i = new Image(t);

            ControllerButton.setButtonImage(gloveButton, i);
        } else {
            Gdx.app.error("MetalGlove","Unable to create button display mapping for "+gloveButton+": "+ouyaButtonName+" doesn't exist");
        }
    }

    public void setupButtonImages(Glove g, Pixmap defaultButton) {
        defaultButtonPixmap = defaultButton;
        buttonsTexture = new Texture(512, 512, Pixmap.Format.RGBA8888);
        buttonsTextureAtlas = new TextureAtlas();
        // The indices 0 to 22 handed out here fix each image's cell, so a new entry takes the next
        // index.
        int i = 0;
        this.initButtonTexture(OuyaController.BUTTON_Y, "BUTTON_Y", i++);
        this.initButtonTexture(OuyaController.BUTTON_U, "BUTTON_U", i++);
        this.initButtonTexture(OuyaController.BUTTON_R3, "BUTTON_R3", i++);
        this.initButtonTexture(OuyaController.BUTTON_R2, "BUTTON_R2", i++);
        this.initButtonTexture(OuyaController.BUTTON_R1, "BUTTON_R1", i++);
        this.initButtonTexture(OuyaController.BUTTON_O, "BUTTON_O", i++);
        this.initButtonTexture(OuyaController.BUTTON_MENU, "BUTTON_MENU", i++);
        this.initButtonTexture(OuyaController.BUTTON_L3, "BUTTON_L3", i++);
        this.initButtonTexture(OuyaController.BUTTON_L2, "BUTTON_L2", i++);
        this.initButtonTexture(OuyaController.BUTTON_L1, "BUTTON_L1", i++);
        this.initButtonTexture(KeyEvent.KEYCODE_HOME, "BUTTON_HOME", i++);
        this.initButtonTexture(KeyEvent.KEYCODE_DPAD_UP, "BUTTON_DPAD_UP", i++);
        this.initButtonTexture(KeyEvent.KEYCODE_DPAD_RIGHT, "BUTTON_DPAD_RIGHT", i++);
        this.initButtonTexture(KeyEvent.KEYCODE_DPAD_LEFT, "BUTTON_DPAD_LEFT", i++);
        this.initButtonTexture(KeyEvent.KEYCODE_DPAD_DOWN, "BUTTON_DPAD_DOWN", i++);
        this.initButtonTexture(KeyEvent.KEYCODE_DPAD_CENTER, "BUTTON_DPAD", i++);
        this.initButtonTexture(OuyaController.BUTTON_A, "BUTTON_A", i++);
        // Axis constants go through the same getButtonData lookup as the button codes.
        this.initButtonTexture(MotionEvent.AXIS_RZ, "AXIS_RS_Y", i++);
        this.initButtonTexture(MotionEvent.AXIS_Z, "AXIS_RS_X", i++);
        this.initButtonTexture(MotionEvent.AXIS_RTRIGGER, "AXIS_R2", i++);
        this.initButtonTexture(MotionEvent.AXIS_Y, "AXIS_LS_Y", i++);
        this.initButtonTexture(MotionEvent.AXIS_X, "AXIS_LS_X", i++);
        this.initButtonTexture(MotionEvent.AXIS_LTRIGGER, "AXIS_L2", i++);


        // Stick regions come from the skin and take no grid cell, so they use no index.
        initSkinButtonTexture(g, "OUYA_LS", "AXIS_LS");
        initSkinButtonTexture(g, "OUYA_RS", "AXIS_RS");

        initSkinButtonTexture(g, "OUYA_LS_UP", "AXIS_LS_UP");
        initSkinButtonTexture(g, "OUYA_LS_DOWN", "AXIS_LS_DOWN");
        initSkinButtonTexture(g, "OUYA_LS_LEFT", "AXIS_LS_LEFT");
        initSkinButtonTexture(g, "OUYA_LS_RIGHT", "AXIS_LS_RIGHT");

        initSkinButtonTexture(g, "OUYA_RS_UP", "AXIS_RS_UP");
        initSkinButtonTexture(g, "OUYA_RS_DOWN", "AXIS_RS_DOWN");
        initSkinButtonTexture(g, "OUYA_RS_LEFT", "AXIS_RS_LEFT");
        initSkinButtonTexture(g, "OUYA_RS_RIGHT", "AXIS_RS_RIGHT");


        // Mapping needs every atlas entry in place, so it runs last. One OUYA image may back
        // several Glove names: BUTTON_O backs MENU_SELECT, FIRE and ATTACK, and AXIS_LS backs both
        // menu sticks and MOVE_ANALOG.
        this.setupButtonImage("BUTTON_O","MENU_SELECT");
        this.setupButtonImage("BUTTON_A","MENU_CANCEL");

        this.setupButtonImage("BUTTON_DPAD_UP", "MENU_UP");
        this.setupButtonImage("BUTTON_DPAD_DOWN", "MENU_DOWN");
        this.setupButtonImage("BUTTON_DPAD_LEFT", "MENU_LEFT");
        this.setupButtonImage("BUTTON_DPAD_RIGHT", "MENU_RIGHT");


        this.setupButtonImage("AXIS_LS", "MENU_HORIZONTAL_STICK");
        this.setupButtonImage("AXIS_LS", "MENU_VERTICAL_STICK");

        this.setupButtonImage("BUTTON_DPAD", "MOVE");
        this.setupButtonImage("BUTTON_O", "FIRE");


        this.setupButtonImage("AXIS_LS", "MOVE_ANALOG");
        this.setupButtonImage("AXIS_LS_UP", "MOVE_ANALOG_UP");
        this.setupButtonImage("AXIS_LS_DOWN", "MOVE_ANALOG_DOWN");
        this.setupButtonImage("AXIS_LS_LEFT", "MOVE_ANALOG_LEFT");
        this.setupButtonImage("AXIS_LS_RIGHT", "MOVE_ANALOG_RIGHT");

        this.setupButtonImage("AXIS_RS", "FIRE_ANALOG");
        this.setupButtonImage("AXIS_RS_UP", "FIRE_ANALOG_UP");
        this.setupButtonImage("AXIS_RS_DOWN", "FIRE_ANALOG_DOWN");
        this.setupButtonImage("AXIS_RS_LEFT", "FIRE_ANALOG_LEFT");
        this.setupButtonImage("AXIS_RS_RIGHT", "FIRE_ANALOG_RIGHT");



        this.setupButtonImage("BUTTON_O","ATTACK");
        this.setupButtonImage("BUTTON_R2", "FIRE_PLASMA");
        this.setupButtonImage("BUTTON_A", "FIRE_PLASMA_ALT");
        this.setupButtonImage("BUTTON_U", "BOMB");
        this.setupButtonImage("BUTTON_L2","BOMB_ALT");
        this.setupButtonImage("BUTTON_Y","TOGGLE_HANDS");
        this.setupButtonImage("BUTTON_R1", "PLASMA_INCREASE");
        this.setupButtonImage("BUTTON_L1", "PLASMA_DECREASE");
        this.setupButtonImage("BUTTON_MENU","PAUSE");


    }

}
