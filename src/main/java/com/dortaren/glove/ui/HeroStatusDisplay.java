/*
 * Shows one player slot's HUD panel, switching between a join prompt, a rejoin countdown, a
 * game-over notice and a live status view of a hero. setHero builds the status widgets, and update
 * refreshes them on each call from the Hero and Combatant. A widget is rebuilt only when the
 * hero's value differs from the cached copy held in the int, enum and set fields. When no hero is
 * attached, update instead counts down the rejoin timer, in game time, that setRejoinTimer
 * started. freeze and gameOver stop update from changing anything until setHero is called again.
 */
package com.dortaren.glove.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.dortaren.glove.GameTime;
import com.dortaren.glove.Parameters;
import com.dortaren.glove.Weapon;
import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.component.Hero;
import com.dortaren.glove.component.Pickup;

import java.util.EnumSet;

public class HeroStatusDisplay extends Table {

    /**
     * Source objects read by update; isInUse and isUsedBy test the combatant reference.
     */
    Hero hero;
    Combatant combatant;
    ProgressBar healthBar;
    ProgressBar plasmaBar;
    Label healthLabel;
    Image[] selectedWeaponIcons;
    Label scoreLabel;

    Table potionTable;
    Table buffTable;
    Table infoTable;

    /**
     * Last values shown on screen, compared against the hero each update so widgets are only
     * rebuilt on a change.
     */
    int potionCount = 0;
    int plasmaEnergy = 0;
    int health = 0;
    int score = 0;
    EnumSet<Pickup.Category> pickups = EnumSet.noneOf(Pickup.Category.class);
    Weapon.Type selectedWeapon = Weapon.Type.PLASMA;
    boolean speed = false;
    boolean invisible = false;
    boolean gameOver = false;
    String rejoinString = "Join in ";
    String gameOverString = "Game Over";
    /**
     * Set by freeze and cleared only by setHero; while true, update returns at once.
     */
    boolean frozen = false;

    Skin skin;

    /**
     * Countdown in milliseconds of game time, reduced by the game time elapsed since
     * lastRejoinUpdate on each update.
     */
    int rejoinMillisecondsRemain;
    long lastRejoinUpdate;

    Table joinTable;
    Label countdownLabel;
    Table rejoinTable;
    Label gameOverLabel;

    /**
     * Starts in join mode: rejoinTable holds the join prompt and the panel is tinted gray until a
     * hero sets its colour.
     */
    public HeroStatusDisplay(Skin skin){
    	super(skin);
        this.skin = skin;
        rejoinMillisecondsRemain = 0;
        lastRejoinUpdate = 0;
        joinTable = new Table(skin);
        Image buttonImage = ControllerButton.getButtonImage("PAUSE");
        joinTable.add(buttonImage);
        joinTable.add(" Join");
        // Not placed yet; setRejoinTimer and update swap it into rejoinTable in place of the join
        // prompt.
        countdownLabel = new Label("", skin);
        joinTable.layout();

        rejoinTable = new Table(skin);
        rejoinTable.add(joinTable).center().top();
        // rejoinTable is the one container whose contents the mode methods swap between join
        // prompt, countdown and game-over label.
        add(rejoinTable).center().top();

        gameOverLabel = new Label(gameOverString, skin, "header-alert");

        NinePatchDrawable panelBackground = new NinePatchDrawable();
        panelBackground.setPatch(skin.getPatch("status-pane"));
        setBackground(panelBackground);
        setColor(Color.GRAY);
    }

    /**
     * Besides removing all children, resets the cached values, pickups, game-over flag and tint,
     * so a following setHero starts from a blank panel.
     */
    @Override
    public void clear(){
        super.clear();
        infoTable = null;
        hero = null;
        gameOver = false;
        pickups = EnumSet.noneOf(Pickup.Category.class);
        selectedWeapon = Weapon.Type.PLASMA;
        speed = false;
        invisible = false;
        potionCount = 0;
        plasmaEnergy = 0;
        health = 0;
        score = 0;
        setColor(Color.GRAY);
    }

    /**
     * Replaces the panel with the game-over label, drops the hero so update skips the status
     * branch, and sets gameOver so update returns early until setHero calls clear.
     */
    public void gameOver(){
        super.clear();
        this.padLeft(20).padRight(20);
        rejoinTable.clear();
        rejoinTable.add(gameOverLabel).center().top();
        rejoinTable.setVisible(true);
        add(rejoinTable).center().top();
        infoTable = null;
        hero = null;
        gameOver = true;
    }

    public void freeze(){
        frozen = true;
    }

    /**
     * For example, seconds = 5 gives 5000 ms remaining and the label "Join in 5"; the countdown
     * then runs in update.
     */
    public void setRejoinTimer(int seconds){
        rejoinMillisecondsRemain = seconds * 1000;
        lastRejoinUpdate = GameTime.getGameTime();
        super.clear();
        countdownLabel.setText(rejoinString + seconds);
        rejoinTable.clear();
        // The countdown cell takes the join prompt's minimum height, so the row keeps the same
        // height when update switches back to the prompt.
        rejoinTable.add(countdownLabel).size(countdownLabel.getMinWidth(), joinTable.getMinHeight()).center().top();
        add(rejoinTable).center().top();
        rejoinTable.setVisible(true);
        // With hero null, update takes the countdown branch instead of the status branch.
        infoTable = null;
        hero = null;
    }

    public void setJoin(){
        super.clear();
        this.padLeft(10).padRight(10);
        rejoinTable.clear();
        rejoinTable.add(joinTable).center().top();
        rejoinTable.setVisible(true);
        add(rejoinTable).expandX();
    }

    /**
     * clear() runs first to drop whatever mode was showing; the panel is then tinted with the
     * hero's colour.
     */
    public void setHero(Hero hero, Combatant combatant){
        clear();

        this.hero = hero;
        this.combatant = combatant;

        setColor(hero.color);

        healthBar = new ProgressBar(skin, 200, 42, "red_progress_bar", "progress_bar_back");
        // For example, a health of 75 against a maximum of 100 gives 0.75, which is shown as
        // "75%".
        float healthProgress = (float) combatant.health / Parameters.instance().HEALTH;
        healthLabel = new Label("" + (int) (100 * healthProgress) + "%", skin, "body");
        healthLabel.setAlignment(Align.bottom, Align.center);
        healthLabel.setColor(1, 0.8f, 0.8f, 1.0f);

        plasmaBar = new ProgressBar(skin, 100, 20, "blue_progress_bar", "progress_bar_back");
        //TODO: either make the max plasma energy into a parameter or base this on the value of the weapon's energycost parameter
        plasmaBar.setProgress(0);

        Stack selectedWeaponStack = new Stack();
        // One icon per weapon type, indexed by ordinal and stacked on top of each other; only the
        // one matching selectedWeapon is visible.
        selectedWeaponIcons = new Image[Weapon.Type.values().length];
        for (Weapon.Type weaponType : Weapon.Type.values()) {
            Weapon weapon = Weapon.weapons.get(weaponType);
            int ordinal = weaponType.ordinal();
            selectedWeaponIcons[ordinal] = new Image(skin, weapon.hud_icon);
            selectedWeaponStack.addActor(selectedWeaponIcons[ordinal]);
            selectedWeaponIcons[ordinal].setVisible(false);
        }
        // Matches selectedWeapon being reset to PLASMA below, which update's swap logic relies on.
        selectedWeaponIcons[Weapon.Type.PLASMA.ordinal()].setVisible(true);

        infoTable = new Table(skin);

        Stack healthStack = new Stack();
        healthStack.add(healthBar);
        healthStack.add(healthLabel);
        infoTable.add(healthStack).expandX().padBottom(5);
        infoTable.row();

        Table plasmaBarTable = new Table(skin);
        plasmaBarTable.add(plasmaBar).left().top();
        plasmaBarTable.add(selectedWeaponStack).top();
        infoTable.add(plasmaBarTable).width(200).center().top().padBottom(15);
        infoTable.row();

        scoreLabel = new Label("0", skin, "header2");
        scoreLabel.setAlignment(Align.center, Align.center);
        infoTable.add(scoreLabel).center().top().padBottom(15);
        infoTable.row();
        infoTable.row();

        potionTable = new Table(skin);
        infoTable.add(potionTable).center().top().height(24).padBottom(10);
        infoTable.row();
        buffTable = new Table(skin);
        infoTable.add(buffTable).center().top();
        // The buff row always starts with an empty label; update rebuilds it the same way when
        // pickups change.
        buffTable.add(new Label("", skin, "body"));

        add(infoTable).center().top();

        frozen = false;
        rejoinTable.setVisible(false);

        // Caches are zeroed so the update call below pushes the hero's current values into the
        // fresh widgets.
        selectedWeapon = Weapon.Type.PLASMA;
        potionCount = 0;
        plasmaEnergy = 0;
        health = 0;
        score = 0;
        update();
    }

    /**
     * Called repeatedly; with a hero it syncs the status widgets, otherwise it advances any
     * running rejoin countdown.
     */
    public void update(){

        if (frozen || gameOver) return;

        if (combatant != null && hero != null) {
            float healthProgress = (float) combatant.health / Parameters.instance().HEALTH;
            // Only the bar is clamped to full; the label uses the raw ratio, so health above the
            // maximum shows more than 100%.
            healthBar.setProgress(Math.min(1.0f, healthProgress));
            healthLabel.setText("" + (int) (100 * healthProgress) + "%");

            Weapon.Type heroWeapon = hero.getSelectedWeapon();
            // Only the previously selected icon is hidden and the new one shown, which keeps
            // exactly one icon visible.
            if (heroWeapon != selectedWeapon) {
                for (Weapon.Type weaponType : Weapon.Type.values()) {
                    int ordinal = weaponType.ordinal();
                    if (weaponType == selectedWeapon) //remove the now deselected
                        selectedWeaponIcons[ordinal].setVisible(false);
                    else if (weaponType == heroWeapon) //add the newly selected
                        selectedWeaponIcons[ordinal].setVisible(true);
                }
                selectedWeapon = heroWeapon;
            }

            if (hero.plasmaEnergy() != plasmaEnergy) {
                plasmaEnergy = hero.plasmaEnergy();
                // Progress is energy over 300, so for example 150 energy fills half the bar.
                plasmaBar.setProgress(plasmaEnergy / 300.0f);
            }

            // The whole row is rebuilt with one icon per potion whenever the count changes.
            if (hero.potions() != potionCount) {
                potionTable.clear();
                for (int i = 0; i < hero.potions(); ++i) {
                    potionTable.add(new Image(skin, "pulse_bomb_icon"));
                }
                potionCount = hero.potions();
            }

            if (hero.getScore() != score){
                scoreLabel.setText(String.valueOf(hero.getScore()));
                score = hero.getScore();
            }

            if (!pickups.equals(hero.getPickups())) {
                // A copy is kept so the next comparison sees changes to the hero's set rather than
                // the same object.
                pickups = EnumSet.copyOf(hero.getPickups());
                buffTable.clear();
                buffTable.add(new Label("", skin, "body"));
                if (pickups.contains(Pickup.Category.STORAGE))
                    buffTable.add(new Image(skin, "icon_pickup_misc_storage"));
                if (pickups.contains(Pickup.Category.ARMOR))
                    buffTable.add(new Image(skin, "icon_pickup_defense_armor"));
                if (pickups.contains(Pickup.Category.SHIELD))
                    buffTable.add(new Image(skin, "icon_pickup_defense_shield"));
                if (pickups.contains(Pickup.Category.MAGICRESIST))
                    buffTable.add(new Image(skin, "icon_pickup_defense_magicresist"));
                if (pickups.contains(Pickup.Category.MELEEPOWER))
                    buffTable.add(new Image(skin, "icon_pickup_offense_meleepower"));
                if (pickups.contains(Pickup.Category.RANGEDPOWER))
                    buffTable.add(new Image(skin, "icon_pickup_offense_rangedpower"));
                if (pickups.contains(Pickup.Category.FIRERATE))
                    buffTable.add(new Image(skin, "icon_pickup_offense_firerate"));
                if (pickups.contains(Pickup.Category.SHOTSPEED))
                    buffTable.add(new Image(skin, "icon_pickup_offense_shotspeed"));
                if (pickups.contains(Pickup.Category.MAGICPOWER))
                    buffTable.add(new Image(skin, "icon_pickup_offense_magicpower"));

                if (pickups.contains(Pickup.Category.SPEED))
                    buffTable.add(new Image(skin, "icon_pickup_misc_speed"));
                if (pickups.contains(Pickup.Category.INVISIBLE))
                    buffTable.add(new Image(skin, "icon_pickup_misc_invisible"));
            }
        }else if (rejoinMillisecondsRemain > 0) {
            // Seconds are rounded up, so 4600 ms still shows 5 and the label changes only when a
            // whole second boundary is crossed.
            int oldDisplayTime = (int) (Math.ceil(rejoinMillisecondsRemain / 1000.0));
            long now = GameTime.getGameTime();
            long deltaTime = now - lastRejoinUpdate;
            // Elapsed game time can drive the value below zero; the branch then stops running
            // because the remaining time is no longer positive.
            rejoinMillisecondsRemain -= deltaTime;
            lastRejoinUpdate = now;
            int newDisplayTime = (int) (Math.ceil(rejoinMillisecondsRemain / 1000.0));
            if (newDisplayTime != oldDisplayTime){ //update label
                // Once the countdown reaches zero or below, the join prompt returns in place of
                // the countdown label.
                if (newDisplayTime > 0) {
                    countdownLabel.setText(rejoinString + newDisplayTime);
                    rejoinTable.clear();
                    rejoinTable.add(countdownLabel).size(countdownLabel.getMinWidth(), joinTable.getMinHeight()).center().top();
                    rejoinTable.setVisible(true);
                }else{
                    rejoinTable.clear();
                    rejoinTable.add(joinTable).center().top();
                    rejoinTable.setVisible(true);
                }
            }
        }
    }

    public boolean isInUse(){ return combatant != null; }
    public boolean isUsedBy(Combatant c) { return c == combatant; }

}
