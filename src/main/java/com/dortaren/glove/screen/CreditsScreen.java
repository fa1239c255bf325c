/*
 * Credits slideshow. showUI builds a framed panel for the current entry of sectionData with a
 * footer hint under it, and render moves to the next entry every five seconds, rebuilding the
 * panel. After the last entry it wraps to the first and asks the game for the idle menu. Releasing
 * SELECT or CANCEL goes back to the previous screen, but only after the base class's input delay
 * has enabled input, which also shows the footer.
 */
package com.dortaren.glove.screen;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.dortaren.glove.Controls.MenuControl;
import com.dortaren.glove.Glove;
import com.dortaren.glove.SoundSystem;
import com.dortaren.glove.ui.ControllerButton;

public class CreditsScreen extends AbstractMenuScreen {

    private float currentDisplayTime = 0f;

    private int currentSection = 0;

    /**
     * Each row is one panel: element 0 is the title and the remaining elements are the lines under
     * it.
     */
    private String[][] sectionData = {
            {"Programming", "Alex Morrow", "Dana Pike"},
            {"Game Design", "Robin Hale", "Casey Lund", "Alex Morrow", "Jordan Vale", "Dana Pike"},
            {"Art", "Dana Pike"},
            {"Graphic Design", "Sam Ortel"},
            {"Music and Sound", "Lee Brandt"},
            {"Producer", "Alex Morrow"},
            {"QA", "Kit Farren"},
            {"Additional Programming", "Morgan Quill"},
            {"Special Thanks", "Jamie Quill", "Pat Selwyn"},
            {"Office Cats",  "Desdemona (1997-2013)", "Othello", "Horatio", "Ophelia"},
            {"PS3 controller icons", "Rowan Teague (aka Glint)"},
            {"", "Order of the Metal Glove is Copyright \ufffd\ufffd 2014 Example Studio LLC"}
    };

    /**
     * Field initializers run after AbstractScreen's constructor, so skin is already set here.
     */
    private Table section = new Table(skin);

    private Table footer;

    public CreditsScreen(final Glove game) {
        super(game, true);
        
        NinePatchDrawable darkBackground = new NinePatchDrawable();
        darkBackground.setPatch(skin.getPatch("default-pane"));
        section.setBackground(darkBackground);
        
        footer = new Table(skin);

        Image buttonImage = ControllerButton.getButtonImage("MENU_SELECT");
        footer.add(buttonImage);

        Label continueLabel = new Label(" Continue", skin);
        footer.add(continueLabel).align(Align.left);

        footer.layout();
    }

    public void show() {
        currentSection = 0;
        currentDisplayTime = 0f;
        super.show();
    }

    @Override
    public void showUI() {
        table.clear();
        section.clear();

        // currentSection must be a valid index; render resets it before showUI can read past the
        // end.
        String[] sectionText = sectionData[currentSection];

        Label sectionTitle = new Label(sectionText[0], skin, "section-title");
        section.row();
        section.add(sectionTitle).padTop(10).padBottom(20).padLeft(20).padRight(20);

        for (int textRow = 1; textRow < sectionText.length; textRow++) {
            Label item = new Label(sectionText[textRow], skin, "header2");
            section.row();
            section.add(item).padBottom(10).padLeft(20).padRight(20);
        }

        // An empty fixed-height row gives the panel bottom padding.
        section.row().height(25);
        section.add("");

        table.row().expandY();
        table.add(section).minWidth(450);
        table.row();
        table.add(footer);

        // The panel is rebuilt every five seconds, so visibility is reapplied from inputEnabled
        // each time.
        footer.setVisible(inputEnabled);

        table.layout();
    }


    @Override
    public void render(float delta) {
        // Advance to the next section every 5 seconds.
        // After the last section, return to the idle menu.
        currentDisplayTime += delta;

        // The check is strictly more than five seconds, and the overflow is dropped rather than
        // carried. With twelve entries, the idle menu is requested after about sixty seconds, and
        // showUI then still draws entry 0.
        if (currentDisplayTime > 5.0f) {
            currentDisplayTime = 0;
            currentSection += 1;
            if (currentSection >= sectionData.length) {
                currentSection = 0;
                game.showIdleMenuScreen();
            }
            showUI();
        }

        super.render(delta);
    }

    private boolean handleGameControl(MenuControl control) {
        boolean result = false;
        // While input is disabled, every control is swallowed, returning true with no action. Once
        // input is enabled, only CANCEL and SELECT are handled and other controls return false.
        if (!inputEnabled) result = true;
        else if (control == MenuControl.CANCEL || control == MenuControl.SELECT) {
            result = true;
            SoundSystem.getInstance().playOneShot("ui", "selected");
            game.showPreviousScreen();
        } 
        return result;
    }

    @Override
    public boolean onKeyUp(int deviceId, MenuControl control) {
        return handleGameControl(control);
    }
    
    public boolean onKeyUp(int deviceId, int playerId, MenuControl control) {
        return handleGameControl(control);
    }
    
    /**
     * Presses are ignored and only releases trigger navigation; MOVE_* releases produced from
     * sticks fall through as unhandled.
     */
    @Override
    public boolean onKeyDown(int deviceId, MenuControl control) {
        return false;
    }

    @Override
    public boolean onKeyDown(int deviceId, int playerId, MenuControl control) {
        return false;
    }

    @Override
    protected void showGame() {
        // nothing. There is no game
        
    }
    
    @Override
    public void enableInput() {
        // Both hooks run after AbstractMenuScreen has set inputEnabled, so this shows or hides the
        // footer to match.
        footer.setVisible(inputEnabled);
    }
    
    @Override
    public void disableInput() {
        footer.setVisible(inputEnabled);
    }
}
