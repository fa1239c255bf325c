/*
 * Runs the options menu, where players change the difficulty, tutorial and music volume settings.
 * Each PreferenceOptionValue holds an ordered list of allowed raw values with display names and
 * descriptions, plus a current value and the last committed value. OptionMenu, a PickList, shows
 * one OptionButton row per preference, built by OptionRenderer. Pressing select on a row activates
 * it, left and right step its value, select again commits through the preference's callback (which
 * writes game preferences and applies side effects), and cancel reverts. showUI builds the layout
 * and calls displayOptions to load stored values, and the footers switch between a Back prompt and
 * an Accept/Cancel prompt as rows are activated.
 */
package com.dortaren.glove.screen;

import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.dortaren.glove.Controls;
import com.dortaren.glove.GameDifficulty;
import com.dortaren.glove.Glove;
import com.dortaren.glove.PlayerShotEffect;
import com.dortaren.glove.SoundSystem;
import com.dortaren.glove.ui.ControllerButton;
import com.dortaren.glove.ui.PickList;

import java.util.ArrayList;
import java.util.HashMap;

public class OptionsScreen extends AbstractMenuScreen {

    // ---- CONTROLS ----
    OptionMenu menuPanel;
    /**
     * When true, the next render rebuilds the option rows from stored preferences and then clears
     * the flag, so the rebuild happens once per request.
     */
    boolean needRefresh = false;
    /**
     * Filled in the constructor with the skin's "default-pane" patch.
     */
    NinePatchDrawable panelBackground = new NinePatchDrawable();

    /**
     * The three preference objects are built once in the constructor and reused; each call to
     * displayOptions overwrites their current and original values from storage.
     */
    PreferenceOptionValue difficultyPref;
    PreferenceOptionValue tutorialPref;
    PreferenceOptionValue musicVolumePref;

    // Prompt footers
    private Stack footerStack;
    /**
     * Both footers sit in footerStack on top of each other, and onKeyUp keeps exactly one of them
     * visible to match the menu's activation state.
     */
    private Table inactiveFooter;
    private Table activeFooter;

    public OptionsScreen(Glove game) {
        super(game, true);

        panelBackground.setPatch( skin.getPatch("default-pane") );


        // Setup the difficulty preference
        this.difficultyPref = new PreferenceOptionValue(PreferenceType.ENUMMAP, "Difficulty", GameDifficulty.NORMAL.name(), new ValueChangedCallback() {
            @Override
            public void onChange(String newValue) {

                // Runs only when a difficulty change is committed. It stores the raw enum name,
                // then derives the friendly-fire effect; for example, committing "DEADLY" stores
                // MaxShotEffect = "DAMAGE".
                game.getPreferences().setValue("Difficulty",newValue);

                // Set the max shot effect based on difficulty
                PlayerShotEffect shotEffect = PlayerShotEffect.STUN;
                // newValue is one of the names registered below, so valueOf finds a constant; STUN
                // stays as the result for any constant not matched by a case.
                switch ( GameDifficulty.valueOf(newValue) ) {
                    case EASY:
                        shotEffect = PlayerShotEffect.PASSTHROUGH;
                        break;
                    case NORMAL:
                        shotEffect = PlayerShotEffect.BLOCK;
                        break;
                    case HARD:
                        shotEffect = PlayerShotEffect.STUN;
                        break;
                    case DEADLY:
                        shotEffect = PlayerShotEffect.DAMAGE;
                        break;
                    case BRUTAL:
                        shotEffect = PlayerShotEffect.DAMAGEANDSTUN;
                        break;
                }
                game.getPreferences().setValue("MaxShotEffect", shotEffect.name());
            }
        });
        // Registration order is the stepping order: previousValue moves toward EASY and nextValue
        // toward BRUTAL, and both stop at the ends without wrapping.
        this.difficultyPref.addValueInfo(GameDifficulty.EASY.name(), "Easy", "No friendly fire");
        this.difficultyPref.addValueInfo(GameDifficulty.NORMAL.name(), "Normal", "Players block friendly fire");
        this.difficultyPref.addValueInfo(GameDifficulty.HARD.name(), "Hard", "Friendly fire stuns players");
        this.difficultyPref.addValueInfo(GameDifficulty.DEADLY.name(), "Deadly", "Friendly fire damages other players");
        this.difficultyPref.addValueInfo(GameDifficulty.BRUTAL.name(), "Brutal", "Friendly fire damages and stuns other players");


        // Setup the tutorial preference
        this.tutorialPref = new PreferenceOptionValue(PreferenceType.TOGGLE, "Tutorials", String.valueOf(true), new ValueChangedCallback() {
            @Override
            public void onChange(String newValue) {
                // Boolean.valueOf yields true only for "true" (ignoring case), so any other string
                // turns tutorials off.
                boolean isEnabled = Boolean.valueOf(newValue);
                game.getPreferences().setBoolean("Tutorials", isEnabled);
                game.tutorialSystem.setEnabled(isEnabled);
            }
        });
        // Off is registered before On, so moving right from Off selects On, and moving left from
        // On selects Off.
        this.tutorialPref.addValueInfo(String.valueOf(false), "Off", "Tutorials Disabled");
        this.tutorialPref.addValueInfo(String.valueOf(true), "On", "Tutorials Enabled");


        // Setup the music volume preference
        this.musicVolumePref = new PreferenceOptionValue(PreferenceType.RANGE, "Music Volume", "40", new ValueChangedCallback() {
            @Override
            public void onChange(String newValue) {
                // The value is one of the registered strings "0" to "100", so parsing succeeds.
                int volume = Integer.valueOf(newValue);
                game.getPreferences().setInt("MusicVolume", volume);
                // Scales the 0–100 setting to the 0–1 range; for example, 40 becomes 0.4.
                SoundSystem.getInstance().setMusicVolume(volume / 100f);
            }
        });
        // Registers 101 values, "0" through "100". Each value is its own name and description, so
        // the renderer adds no description row and each left or right press changes the volume by
        // 1.
        for ( int i=0; i <= 100; i++ )
            this.musicVolumePref.addValueInfo(String.valueOf(i), String.valueOf(i), String.valueOf(i));



        // SETUP THE FOOTERS
        // -- Generate a Stack layout to display footers
        this.footerStack = new Stack();

        // -- Generate the cancel button prompt
        this.inactiveFooter = new Table(skin);
        // Shown while no row is activated: cancel leaves the screen.
        Image buttonImage = ControllerButton.getButtonImage("MENU_CANCEL");
        inactiveFooter.add( buttonImage );
        Label continueLabel = new Label("Back", skin);
        inactiveFooter.add(continueLabel).align(Align.left).padLeft(5f);
        inactiveFooter.layout();
        this.footerStack.add(inactiveFooter);


        // -- Generate the active prompt
        this.activeFooter = new Table(skin);
        // Shown while a row is activated: select commits and cancel reverts.
        buttonImage = ControllerButton.getButtonImage("MENU_SELECT");
        this.activeFooter.add(buttonImage);
        continueLabel = new Label("Accept", skin);
        this.activeFooter.add(continueLabel).align(Align.left).padLeft(5f);
        buttonImage = ControllerButton.getButtonImage("MENU_CANCEL");
        this.activeFooter.add(buttonImage).padLeft(40);
        continueLabel = new Label("Cancel", skin);
        this.activeFooter.add(continueLabel).align(Align.left).padLeft(5f);
        activeFooter.layout();
        this.footerStack.add(activeFooter);
        // Starts hidden because the menu starts with no row activated.
        this.activeFooter.setVisible(false);

    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void hide() {
        // menuPanel stays null until showUI has run, so hiding before that skips the disable.
        if ( menuPanel != null )
            menuPanel.disable();
        super.hide();
    }

    /**
     * Loads the stored preferences into each preference's current and original values, then
     * appends the three rows to menuPanel. When rebuilding, callers clear menuPanel first.
     */
    private void displayOptions() {
        // Setup the current value of all Prefs
        GameDifficulty difficulty = GameDifficulty.NORMAL;
        String currentDifficultyName = game.getPreferences().getValue("Difficulty", GameDifficulty.NORMAL.name());
        // A stored name that is not a GameDifficulty constant makes valueOf throw, and the catch
        // falls back to NORMAL.
        try {
            difficulty = GameDifficulty.valueOf(currentDifficultyName);
        }
        catch (Exception e) {
            difficulty = GameDifficulty.NORMAL;
        }
        // Setting both fields means no change is pending, and a later revert returns to the stored
        // value.
        difficultyPref.optionValue = difficultyPref.originalValue = difficulty.name();
        menuPanel.addOption( difficultyPref );
        tutorialPref.optionValue = tutorialPref.originalValue = String.valueOf(game.getPreferences().getBoolean("Tutorials", true));
        menuPanel.addOption( tutorialPref );
        // The default of 40 matches the default passed to the constructor, so an unset preference
        // shows the same value the object started with.
        musicVolumePref.optionValue = musicVolumePref.originalValue = String.valueOf(game.getPreferences().getInt("MusicVolume",40));
        menuPanel.addOption( musicVolumePref );

        // Called once, after the last addOption.
        menuPanel.itemsComplete();
    }

    @Override
    public void showUI() {
        // Create the title
        table.row().expandY();
        table.add("OPTIONS" ).spaceBottom(50);


        table.row();
        // A new OptionMenu is created each time the UI is shown, and it is enabled before
        // displayOptions fills it.
        menuPanel = new OptionMenu(skin);
        menuPanel.enable();
        table.add(menuPanel);

        displayOptions();

        // The title row and the footer row both use expandY, so they share the extra vertical
        // space and the menu stays between them.
        table.row().expandY();
        table.add(footerStack).bottom();


        table.layout();
    }

    @Override
    public synchronized void render (float delta) {
        // Rebuild order: disable the menu, empty it, refill it from preferences, re-enable it and
        // re-layout the table. The flag is reset last so the rebuild runs only once.
        if ( needRefresh ) {
            menuPanel.disable();
            menuPanel.clear();
            displayOptions();
            menuPanel.enable();
            table.layout();


            needRefresh = false;
        }

        super.render(delta);
    }

    @Override
    public boolean onKeyDown( int deviceId, Controls.MenuControl control ) {
        // While input is disabled, the event is reported as handled but nothing happens.
        if ( !this.inputEnabled )
            return true;

        // This overload has no player, so -1 is passed as playerId.
        return menuPanel.processControlPress( control, deviceId, -1);
    }

    @Override
    public boolean onKeyDown( int deviceId, int playerId, Controls.MenuControl control ) {

        if ( !this.inputEnabled )
            return true;

        return menuPanel.processControlPress( control, deviceId, playerId );
    }


    @Override
    public boolean onKeyUp(int deviceId, int playerId, Controls.MenuControl control) {
        // result stays true while input is disabled, so the event counts as consumed. Once input
        // is enabled, only SELECT and CANCEL set it back to true.
        boolean result = true;

        if ( this.inputEnabled ) {
            result = false;

            switch ( control ) {
                // Player is activating the selected option or committing its change
                case SELECT:
                    SoundSystem.getInstance().playOneShot("ui", "selected");
                    // SELECT toggles the row's mode: the first press activates the selected row,
                    // and the next press commits its value through deactivateOption(true).
                    if ( menuPanel.isActivated() )
                        menuPanel.deactivateOption(true);
                    else
                        menuPanel.activateOption();
                    // The footers follow the activation state after every SELECT.
                    this.inactiveFooter.setVisible( !menuPanel.isActivated() );
                    this.activeFooter.setVisible( menuPanel.isActivated() );
                    result = true;
                    break;

                // The player hit cancel while focused on a button
                case CANCEL:
                    SoundSystem.getInstance().playOneShot("ui", "selected");

                    // CANCEL on an activated row reverts its pending value and leaves the cursor
                    // on the row; with no row activated, it returns to the main menu instead.
                    if ( menuPanel.isActivated() ) {
                        menuPanel.deactivateOption(false);
                        this.inactiveFooter.setVisible( !menuPanel.isActivated() );
                        this.activeFooter.setVisible( menuPanel.isActivated() );
                    }
                    else
                        game.showMenuScreen();
                    result = true;
                    break;
            }
        }

        return result;

    }

    @Override
    public boolean onKeyUp( int deviceId, Controls.MenuControl control ) {
        // Delegates with playerId -1, matching the single-argument onKeyDown.
        return this.onKeyUp( deviceId, -1, control );
    }

    @Override
    protected void showGame() {
    }

    @Override
    public void enableInput() {

    }

    @Override
    public void disableInput() {

    }



    /**
     * A row button whose labels are set by OptionRenderer. descLabel stays null when a value's
     * name and description are the same, so every writer checks it for null.
     */
    public class OptionButton extends Button {
        public Label descLabel;
        public Label valueLabel;

        OptionButton(){
            super(OptionsScreen.this.skin, "list-item");
        }
    }

    /**
     * A PickList of preference rows with an extra activated mode. While a row is activated, left
     * and right change its value and up and down are ignored; otherwise, up and down move the
     * selection.
     */
    public class OptionMenu extends PickList<PreferenceOptionValue> {

        private boolean optionActivated = false;

        private Button.ButtonStyle activeStyle;
        private Button.ButtonStyle defaultStyle;

        public OptionMenu(Skin skin) {
            super(skin, -1, "metal-pane", new OptionRenderer(), null, null);
            // The two styles are swapped by activateOption and deactivateOption to highlight the
            // row being edited.
            this.activeStyle = skin.get("active-list-item", Button.ButtonStyle.class);
            this.defaultStyle = skin.get("list-item", Button.ButtonStyle.class);
        }

        public void addOption( PreferenceOptionValue option ) {
            this.addItem(option);
        }

        public boolean isActivated() {
            return this.optionActivated;
        }

        public void activateOption() {
            this.optionActivated = true;

            // displayItems and dataItems are indexed by the same selection, so this is the button
            // for the selected preference.
            Button button = (Button) this.displayItems.get(this.selection);
            button.setStyle(this.activeStyle);

        }
        public void deactivateOption(boolean commit) {
            // This toggles the flag instead of clearing it. onKeyUp calls this only while a row is
            // activated, so the flag ends up false.
            this.optionActivated = !this.optionActivated;

            PreferenceOptionValue value = dataItems.get(this.selection);
            // Committing makes the edited value the new original and fires the callback. Reverting
            // restores the original, and because left and right have already rewritten the labels,
            // they are reset below.
            if ( commit )
                value.commitChange();
            else {
                value.revertChange();

                // Reset the value text in the gui
                OptionButton valueDisplay = (OptionButton) displayItems.get(this.selection);
                valueDisplay.valueLabel.setText(value.getCurrentValueName());
                if (valueDisplay.descLabel != null) {
                    valueDisplay.descLabel.setText(value.getCurrentValueDescription());
                }
            }



            // Restores the normal style on the row that activateOption highlighted.
            Button button = (Button) this.displayItems.get(this.selection);
            button.setStyle(this.defaultStyle);
        }

        @Override
        public void clear() {
            super.clear();
        }


        @Override
        public boolean processControlPress(Controls.MenuControl control, int deviceId, int playerId) {
            boolean handled = true;

            PreferenceOptionValue value;
            OptionButton valueDisplay;
            switch ( control ) {
                // Only acts on an activated row. At the first value, previousValue changes
                // nothing; otherwise the labels are refreshed, so a volume of 40 shows "39" after
                // one press.
                case MOVE_LEFT:
                    if ( this.optionActivated ) {
                        value = this.dataItems.get(this.selection);
                        value.previousValue();

                        // Update the gui
                        valueDisplay = (OptionButton) displayItems.get(this.selection);
                        valueDisplay.valueLabel.setText(value.getCurrentValueName());
                        if ( valueDisplay.descLabel != null ) {
                            valueDisplay.descLabel.setText(value.getCurrentValueDescription());
                        }
                    }
                    break;
                case MOVE_RIGHT:
                    if ( this.optionActivated ) {
                        value = this.dataItems.get(this.selection);
                        value.nextValue();

                        // Update the gui
                        valueDisplay = (OptionButton) displayItems.get(this.selection);
                        valueDisplay.valueLabel.setText(value.getCurrentValueName());
                        if ( valueDisplay.descLabel != null ) {
                            valueDisplay.descLabel.setText(value.getCurrentValueDescription());
                        }
                    }
                    break;

                // Up and down move the selection only when no row is activated, so the cursor
                // cannot leave a row with a pending change.
                case MOVE_UP:
                    if ( !this.optionActivated )
                        moveSelectionUp(deviceId,playerId);
                    break;
                case MOVE_DOWN:
                    if ( !this.optionActivated )
                        moveSelectionDown(deviceId,playerId);
                    break;
                // Any other control is reported as unhandled so the caller can process it.
                default:
                    handled = false;
            }

            return handled;
        }

        @Override
        public boolean processControlRelease(Controls.MenuControl control, int deviceId, int playerId) {
            // Releasing SELECT or CANCEL is reported as handled but does nothing here.
            boolean handled = true;

            switch ( control ) {
                case SELECT:
                    break;
                case CANCEL:
                    break;

                default:
                    handled = false;
            }

            return handled;
        }

        /**
         * Mirrors the MenuControl overload, so gameplay directional controls drive the menu the
         * same way.
         */
        @Override
        public boolean processControlPress(Controls.GameControl control, int deviceId, int playerId) {
            boolean handled = true;

            PreferenceOptionValue value;
            OptionButton valueDisplay;
            switch ( control ) {
                case MOVE_LEFT:
                    if ( this.optionActivated ) {
                        value = this.dataItems.get(this.selection);
                        value.previousValue();

                        // Update the gui
                        valueDisplay = (OptionButton) displayItems.get(this.selection);
                        valueDisplay.valueLabel.setText(value.getCurrentValueName());
                        if ( valueDisplay.descLabel != null ) {
                            valueDisplay.descLabel.setText(value.getCurrentValueDescription());
                        }
                    }
                    break;
                case MOVE_RIGHT:
                    if ( this.optionActivated ) {
                        value = this.dataItems.get(this.selection);
                        value.nextValue();

                        // Update the gui
                        valueDisplay = (OptionButton) displayItems.get(this.selection);
                        valueDisplay.valueLabel.setText(value.getCurrentValueName());
                        if ( valueDisplay.descLabel != null ) {
                            valueDisplay.descLabel.setText(value.getCurrentValueDescription());
                        }
                    }
                    break;

                case MOVE_UP:
                    if ( !this.optionActivated )
                        moveSelectionUp(deviceId,playerId);
                    break;
                case MOVE_DOWN:
                    if ( !this.optionActivated )
                        moveSelectionDown(deviceId,playerId);
                    break;
                default:
                    handled = false;
            }

            return handled;
        }

        @Override
        public boolean processControlRelease(Controls.GameControl control, int deviceId, int playerId) {
            boolean handled = true;

            switch ( control ) {
                // Releasing ATTACK or BOMB is consumed with no action.
                case ATTACK:
                    break;
                case BOMB:
                    break;

                default:
                    handled = false;
            }

            return handled;
        }


    }

    public class OptionRenderer implements PickList.ItemRenderer<PreferenceOptionValue> {

        @Override
        public Button render(PreferenceOptionValue data) {
            OptionButton button = new OptionButton();
            Table buttonContent = new Table(skin);

            buttonContent.row();

            // Get a label for the name of the preference
            Label label = new Label(data.optionName, skin, "header2");
            label.setAlignment(Align.center);
            buttonContent.add(label).width(350f);

            // Get a label to show the value
            button.valueLabel = new Label( data.getCurrentValueName(), skin, "header2");
            button.valueLabel.setAlignment( Align.right);
            buttonContent.add( button.valueLabel ).width(200f);


            // Add a row for the description if the current value name differs from the desc
            if ( !data.getCurrentValueDescription().equals(data.getCurrentValueName()) ) {
                buttonContent.row();
                button.descLabel = new Label(data.getCurrentValueDescription(), skin, "body");
                button.descLabel.setAlignment( Align.center );
                buttonContent.add(button.descLabel).colspan(2);
            }
            button.add(buttonContent);

            return button;
        }
    }

    /**
     * Receives the raw committed value string, such as "HARD", "true" or "55".
     */
    public interface ValueChangedCallback {
        void onChange( String newValue );
    }

    /**
     * Holds one editable setting. values keeps the stepping order, and the two maps look up the
     * display name and description by raw value. optionValue is the value being edited, and
     * originalValue is the last committed value.
     */
    public class PreferenceOptionValue {

        private HashMap<String, String> valueNames = new HashMap<String, String>();
        private HashMap<String, String> valueDescs = new HashMap<String, String>();
        private ArrayList<String> values = new ArrayList<String>();
        public String optionName;
        public String optionValue;
        public String originalValue;
        public PreferenceType type;
        private ValueChangedCallback changeCallback;

        PreferenceOptionValue(PreferenceType type, String name, String value, ValueChangedCallback changeCallback ) {
            this.optionName = name;
            this.optionValue = value;
            this.originalValue = value;
            this.type = type;
            this.changeCallback = changeCallback;
        }

        /**
         * Adding a value twice puts it in the list twice, while the maps keep only the last name
         * and description for it; indexOf then finds the first copy.
         */
        public void addValueInfo( String value, String name, String description ) {
            this.values.add(value);
            this.valueNames.put(value,name);
            this.valueDescs.put(value,description);
        }

        /**
         * Falls back to the raw value when no name is registered for it.
         */
        public String getCurrentValueName() {
            String val = valueNames.get(this.optionValue);
            if (val == null)
                val = this.optionValue;
            return val;
        }

        /**
         * Returns null for a value that has no registered description.
         */
        public String getCurrentValueDescription() {
            return this.valueDescs.get(this.optionValue);
        }

        public void nextValue() {
            // If the current value is not in the list, indexOf returns -1, which becomes 0, so the
            // first value is selected. At the end it stays put: for volume "100", the index
            // becomes 101, which is not less than the size of 101.
            int currentIdx = this.values.indexOf(this.optionValue);
            currentIdx++;
            if ( currentIdx < this.values.size() )
                this.optionValue = this.values.get(currentIdx);
        }

        public void previousValue() {
            // Stops at index 0, and a current value that is not in the list (index -1) is left
            // unchanged.
            int currentIdx = this.values.indexOf(this.optionValue);
            if ( currentIdx > 0 ) {
                currentIdx--;
                this.optionValue = this.values.get(currentIdx);
            }
        }

        public void commitChange(){
            // The original is updated before the callback runs, and the callback fires even when
            // the value did not change.
            this.originalValue = this.optionValue;
            if ( changeCallback != null ) {
                changeCallback.onChange( optionValue );
            }
        }

        public void revertChange() {
            // Only restores the value and fires no callback, so nothing is written to preferences.
            this.optionValue = this.originalValue;
        }

    }

    /**
     * Tags the kind of setting each preference is; stepping through values works the same way for
     * all three kinds.
     */
    public enum PreferenceType {
        TOGGLE,
        RANGE,
        ENUMMAP
    }


}
