/*
 * Runs an unattended showcase that steps through enemy pages and then pickup pages, then returns
 * to the previous screen. showUI builds the animation system once and calls setupDisplay.
 * setupDisplay tears down the current page's animations, tweens and labels, then builds the page
 * chosen by displayIndex. Pages end through a DisplayCompleteCallback fired by a tween timeline,
 * which advances displayIndex and either builds the next page or leaves once the last page is
 * done. render drives the shared TweenManager, the stage and the animation system each frame.
 * Releasing select or cancel leaves early, and hide clears the animation system so pending
 * callbacks do nothing.
 */
package com.dortaren.glove.screen;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Linear;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.dortaren.glove.Controls;
import com.dortaren.glove.Glove;
import com.dortaren.glove.MonsterData;
import com.dortaren.glove.SoundSystem;
import com.dortaren.glove.animation.AnimSpeeds;
import com.dortaren.glove.ui.ControllerButton;

import java.util.ArrayList;

public class IdleMenuScreen extends AbstractMenuScreen
{
    /**
     * Seconds given to one enemy page. MonsterDisplayItem fits its walk in, pause and walk out
     * into this, and a pickup page lasts twice as long, 20 seconds.
     */
    private static final float DEFAULT_DISPLAY_TIME = 10.0f;
    
    /**
     * Created in showUI only when null and set back to null in hide. Both tween callbacks test it
     * for null, so a page that ends after the screen is hidden changes nothing.
     */
    private ScreenAnimationSystem animationSystem = null;
    /**
     * Page cursor: -1 before the first page, 0 to 6 for monsterDisplays, 7 and 8 for the two
     * buffDisplays pages. Reaching 9 (7 + 2) ends the cycle.
     */
    private int displayIndex = -1;
    
    /**
     * The game's shared manager. render advances it each frame, and that is what moves every tween
     * built here.
     */
    private TweenManager tweenManager;
    /**
     * Animations of the page on screen. setupDisplay removes each one from the animation system
     * and kills tweens aimed at it before building the next page.
     */
    private ArrayList<ScreenAnimation> currentAnims;
    /**
     * Labels added to the stage for the current page; setupDisplay removes them from the stage
     * before building the next page.
     */
    private ArrayList<Label> currentLabels;
    /**
     * Built on the first showUI and reused on later shows.
     */
    private Table footer;
    /**
     * The running pickup page's pause, or null; it has no target, so killTarget does not reach it.
     */
    private Timeline pageTimeline;
    
    public IdleMenuScreen(Glove g)
    {
        super(g, false);
        
        this.tweenManager = g.getTweenManager();
        
        currentAnims = new ArrayList<ScreenAnimation>();
        currentLabels = new ArrayList<Label>();
    }
    
    /**
     * Ends a page. It is the last step of each enemy timeline and of each pickup page's pause.
     */
    private class DisplayCompleteCallback implements TweenCallback
    {
        public DisplayCompleteCallback() {}
        
        @Override
        public void onEvent(int type, BaseTween<?> source) 
        {
            // A finished page timeline goes back to the engine's pool, so it is not kept.
            pageTimeline = null;
            // After hide the system is null, so a timeline still running in the shared manager
            // cannot rebuild a page on a hidden screen.
            if(animationSystem != null)
            {
                displayIndex++;
                // Example: with 7 enemy pages and 2 pickup pages, stepping from index 8 to 9 meets
                // this test, so the cursor resets to -1 and the previous screen returns.
                if((displayIndex >= monsterDisplays.length + buffDisplays.length))
                {
                    displayIndex = -1;
                    game.showPreviousScreen();
                }
                else
                {
                    setupDisplay();
                }
            }
        }
    }
    
    /**
     * Switches a showcased enemy's animation tag partway through its timeline: to idle when it
     * reaches the centre, and back to walking before it leaves.
     */
    private class ChangeAnimationCallback implements TweenCallback
    {
        ScreenAnimation anim;
        String newAnimTag;
        
        ChangeAnimationCallback(ScreenAnimation anim, String animTag)
        {       
            this.anim = anim;
            this.newAnimTag = animTag;
        }
        
        @Override
        public void onEvent(int type, BaseTween<?> source) 
        {
            if(animationSystem != null)
            {
                // The animation is taken out of the system, retagged and added back rather than
                // edited in place. elapsedTime is zeroed so the new tag plays from its first
                // frame.
                animationSystem.removeAnimation(anim);
                anim.animTag = newAnimTag;
                anim.elapsedTime = 0.0f;
                animationSystem.addAnimation(anim);
            }
        }
    }
    
    /**
     * One showcased entry. key looks up the monster or names the sprite, and the two strings fill
     * the page's name and description labels.
     */
    private static abstract class DisplayItem
    {
        String key;
        String displayName;
        String displayDescription;
        
        DisplayItem(String key, String displayName, String displayDescription)
        {
            this.key = key;
            this.displayName = displayName;
            this.displayDescription = displayDescription;
        }
        
        /**
         * Builds the tween sequence that animates anim for the page. It must end by firing
         * callback, or the cycle does not advance.
         */
        public abstract Timeline getTimeline(IdleMenuScreen imScreen, Glove g, ScreenAnimation anim, TweenCallback callback);
    }
    
    /**
     * Enemy that walks in from the left, stops at the centre, then walks out to the right.
     */
    private static class MonsterDisplayItem extends DisplayItem
    {
        MonsterDisplayItem(String key, String displayName, String displayDescription)
        {
            super(key, displayName, displayDescription);
        }

        @Override
        public Timeline getTimeline(IdleMenuScreen imScreen, Glove g, ScreenAnimation anim, TweenCallback callback) 
        {
            // Called only from initMonsterAnimation after it found this key, so mobData is present
            // here.
            MonsterData mobData = g.getMonsterList().monsters.get(key);
            
            String idleAnimTag = "idle";
            String movingAnimTag = "walk";
            // With an animations map the tags come from its IDLE and WALKING entries; without one
            // the plain names are used, the same rule initMonsterAnimation applies to the opening
            // tag.
            if(mobData.animations != null)
            {
                idleAnimTag = mobData.animations.get("IDLE");
                movingAnimTag = mobData.animations.get("WALKING");
            }
            
            ChangeAnimationCallback changeToIdleCallback = imScreen.new ChangeAnimationCallback(anim, idleAnimTag);
            ChangeAnimationCallback changeToMovingCallback = imScreen.new ChangeAnimationCallback(anim, movingAnimTag);
            
            // Seconds for each leg of the walk; faster monsters cross sooner. Example: moveSpeed 2
            // gives 2.5 s legs and a pause of 10 - 5 - 0.5 = 4.5 s, so the page lasts 9.5 s. With
            // moveSpeed 0.5 the legs take 10 s each, Math.max clamps the pause to 0, and the page
            // runs 20 s.
            final float moveTime = 5.0f / mobData.moveSpeed;
            
            // Walk in to the centre, idle, then walk out
            return Timeline.createSequence()
                .push(Tween.to(anim, ScreenAnimationAccessor.POSITION_X, moveTime).target(0.0f).ease(Linear.INOUT).delay(0.0f).setCallback(changeToIdleCallback))
                .pushPause(Math.max(0.0f, DEFAULT_DISPLAY_TIME - 2.0f * moveTime - 0.5f))
                .push(Tween.call(changeToMovingCallback))
                .push(Tween.to(anim, ScreenAnimationAccessor.POSITION_X, moveTime).target(320.0f).ease(Linear.INOUT).delay(0.0f))
                .push(Tween.call(callback));
        }
    }
    
    /**
     * Stationary enemy shown at the centre, turning half a circle back to rest.
     */
    private static class RotatingMonsterDisplayItem extends DisplayItem
    {
        RotatingMonsterDisplayItem(String key, String displayName, String displayDescription)
        {
            super(key, displayName, displayDescription);
        }

        @Override
        public Timeline getTimeline(IdleMenuScreen imScreen, Glove g, ScreenAnimation anim, TweenCallback callback) 
        {
            // These overwrite the x of -320 and rotation of 0 that initMonsterAnimation set just
            // before calling getTimeline, so the turret starts centred and turned by pi radians.
            // The page lasts a 5 s turn plus a 0.1 s pause.
            anim.x = 0;
            anim.rotation = (float)Math.PI;
            // Turn the rotation back to zero
            return Timeline.createSequence()
                .push(Tween.to(anim, ScreenAnimationAccessor.ROTATION, 5.0f).target(0.0f).ease(Linear.INOUT).delay(0.0f))
                .pushPause(0.1f)
                .push(Tween.call(callback));
        }
    }
    
    /**
     * Pickups are laid out by setupItemDisplay, which never calls getTimeline. A pickup page's
     * timing comes from the pause built in setupDisplay.
     */
    private static class PickupDisplayItem extends DisplayItem
    {
        PickupDisplayItem(String key, String displayName, String displayDescription)
        {
            super(key, displayName, displayDescription);
        }

        @Override
        public Timeline getTimeline(IdleMenuScreen imScreen, Glove g, ScreenAnimation anim, TweenCallback callback) 
        {
            // Because this returns null, the type only works inside buffDisplays. In
            // monsterDisplays, initMonsterAnimation would call start on the result.
            return null;
        }
    }
    
    /**
     * Enemy pages in showing order. Each key must match a monster in the game's monster list;
     * otherwise initMonsterAnimation builds nothing and starts no timeline for that page.
     */
    private static final DisplayItem[] monsterDisplays = new DisplayItem[]
    {
        new MonsterDisplayItem("Spyder", "Mechano-spyder", "The Mechano-spyder is the enemy's primary unit. Individually they don't pose much threat, but they are dangerous in large numbers."),
        new MonsterDisplayItem("Wasp", "Mechano-wasp", "The Mechano-wasp is a fast-moving flying unit. It is resistant to plasma and blasters but weak to melee attacks."),
        new MonsterDisplayItem("BomberBot", "Bomber", "The Bomber moves very quickly. It will explode in close proximity."),
        new MonsterDisplayItem("SecurityBot", "Security Bot", "The Security Bot moves slowly, but is very strong. Blasters do almost no damage to them. Use a pulse grenade or plasma to destroy them."),
        new MonsterDisplayItem("Lizard", "Mechano-lizard", "The Mechano-lizard is primarily a support unit. It can camouflage itself to sneak into range, where it will fire a plasma charge that stuns its target."),
        new RotatingMonsterDisplayItem("LaserTurret", "Laser Turret", "The Laser Turret is a stationary defensive unit. It fires high-speed bolts at long range."),
        new RotatingMonsterDisplayItem("RocketTurret", "Rocket Launcher", "The Rocket Launcher is a stationary defensive unit. The rockets it fires are explosive rounds that damage an area."),
    };
    
    // Pages of pickups, each with a left and a right column
    private static final DisplayItem[][][] buffDisplays = new DisplayItem[][][]
    {
        new DisplayItem[][]
        {
            new DisplayItem[]
            {
                new PickupDisplayItem("magicresist", "Plasma Defense", "Reduces damage and stun from plasma attacks."),
                new PickupDisplayItem("shield", "Ranged Shield", "Reduces damage from ranged non-plasma attacks."),
                new PickupDisplayItem("armor", "Melee Armor", "Provides extra defense against melee attacks."),
            },
            new DisplayItem[]
            {
                new PickupDisplayItem("meleepower", "Combat Knife", "Increases speed and damage of melee attacks."),
                new PickupDisplayItem("magicpower", "Stun rounds", "Rapid-fire rounds that stun targets."),
                new PickupDisplayItem("rangedpower", "Shotgun", "Fires a blast of rounds in a spread."),
                new PickupDisplayItem("shotspeed", "Explosive Rounds", "Fires a round that explodes on impact."),
                new PickupDisplayItem("firerate", "Machine Gun", "Rapidly fires at short range."),
            }            
        },
        new DisplayItem[][]
        {
            new DisplayItem[]
            {
                new PickupDisplayItem("potion", "Pulse Bomb", "Use to do massive damage to all enemies in a large area."),
                new PickupDisplayItem("treasure", "Salvage", "Worth 100 points."),
                new PickupDisplayItem("key", "Key", "Opens locked doors."),
                new PickupDisplayItem("food", "Power Pack", "Restores energy to a soldier's suit."),
            },
            new DisplayItem[]
            {
                new PickupDisplayItem("invisible", "Cloaking Device", "Provides a short period of invisibility."),
                new PickupDisplayItem("speed", "Speed Boost", "Briefly increases movement speed."),
                new PickupDisplayItem("storage", "Pulse Bomb Case", "Increases pulse bomb carrying capacity."),
            }
        }
    };
    
    /**
     * Presses are consumed with no action; only releases act.
     */
    @Override
    public boolean onKeyDown(int deviceId, Controls.MenuControl action)
    {
        return true;
    }

    @Override
    public boolean onKeyUp(int deviceId, Controls.MenuControl action)
    {
        // Events without a player are passed on with player -1, which the handler below does not
        // read.
        return onKeyUp(deviceId, -1, action);
    }
    
    @Override
    public boolean onKeyDown(int deviceId, int player, Controls.MenuControl action)
    {
        return true;
    }

    @Override
    public boolean onKeyUp(int deviceId, int player, Controls.MenuControl action)
    {
        // While inputEnabled is false every release is consumed with no effect. Releasing select
        // or cancel plays the UI sound and leaves. Other controls return false, so they are not
        // claimed.
        boolean result = false;
        if(!this.inputEnabled)
            result = true;
        else
        {   
            switch(action)
            {
                case SELECT:
                    SoundSystem.getInstance().playOneShot("ui", "selected");
                    game.showPreviousScreen();
                    result = true;
                    break;
                case CANCEL:
                    SoundSystem.getInstance().playOneShot("ui", "selected");
                    game.showPreviousScreen();
                    result = true;
                    break;
                default:
                    break;
            }
        } 
        return result;
    }

    /**
     * Both overrides have empty bodies, so calling them here does not change inputEnabled.
     */
    @Override
    public void enableInput() 
    {
    }

    @Override
    public void disableInput() 
    {
    }
    
    @Override
    public void show()
    {
        super.show();
    }

    @Override
    public void hide()
    {
        // Dropping the system makes pending callbacks do nothing; showUI builds a fresh system on
        // the next show.
        if(animationSystem != null)
        {
            animationSystem = null;
        }
        super.hide();
    }
    
    /**
     * Builds the enemy page for monsterDisplays[idx]: the sprite or skeleton, its timeline, and
     * the name, description and scoring labels.
     */
    @SuppressWarnings("unchecked")
    private void initMonsterAnimation(int idx)
    {   
        DisplayItem displayItem = monsterDisplays[idx];
        final String monsterName = displayItem.key;
        MonsterData mobData = game.getMonsterList().monsters.get(monsterName);
        if(mobData != null)
        {
            ScreenAnimation anim = new ScreenAnimation();
            anim.spriteName = mobData.spriteName;
            anim.category = "monsters";
            anim.scaleX = mobData.size;
            anim.scaleY = mobData.size;

            Color mobColor = Color.WHITE;
            // Only monsters whose skeleton is set to something other than "none" get a Spine
            // skeleton, state and speed multiplier. The others animate as plain sprites at speed
            // 1.
            if(mobData.skeleton != null && !"none".equals(mobData.skeleton))
            {
                SkeletonData skelData = game.getMonsterSkeletonData().get(monsterName);
                AnimationStateData stateData = new AnimationStateData(skelData);

                anim.skeleton = new Skeleton(skelData);
                anim.skeletonState = new AnimationState(stateData);
                // The multiplier table is looked up by the skeleton name, not by the monster key.
                anim.animSpeedMult = game.getMonsterSkellyAnimSpeeds().get(mobData.skeleton).multipliers[1];
                
                if(mobData.color != null)
                {
                    // A colour list of 3 values is read as RGB with full alpha, and one of 4
                    // values as RGBA. Any other length leaves the tint white.
                    if(mobData.color.size() == 3)
                        mobColor = new Color(mobData.color.get(0),mobData.color.get(1),mobData.color.get(2),1.0f);
                    else if(mobData.color.size() == 4)
                        mobColor = new Color(mobData.color.get(0),mobData.color.get(1),mobData.color.get(2),mobData.color.get(3));
                }
                anim.spriteColor = mobColor;
                
                // With colorSlots only the listed slots take the tint; without them the tint goes
                // on the whole skeleton.
                if(mobData.colorSlots != null)
                {
                    anim.colorSlots = mobData.colorSlots.toArray(new String[mobData.colorSlots.size()]);
                    
                    if(anim.skeleton != null)
                    {
                        for(String slot : mobData.colorSlots)   
                            anim.skeleton.findSlot(slot).getColor().set(mobColor);
                    }
                }
                else
                {
                    if(anim.skeleton != null)
                        anim.skeleton.getColor().set(mobColor);
                    anim.colorSlots = null;
                }
            }
            else
            {
                anim.skeleton = null;
                anim.skeletonState = null;
                anim.animSpeedMult = 1.0f;
            }
            
            // At or below 0.01 the monster counts as stationary and opens with its idle tag
            // instead of walking.
            boolean canWalk = (mobData.moveSpeed > 0.01f);
            
            if(mobData.animations != null)
                anim.animTag = mobData.animations.get(canWalk?"WALKING":"IDLE");
            else
                anim.animTag = canWalk?"walk":"idle";
            
            anim.elapsedTime = 0.0f;
            // Starts off-screen to the left. MonsterDisplayItem's timeline tweens x to 0 and then
            // to 320.
            anim.x = -320.0f;
            anim.y = 200.0f;
            anim.rotation = 0.0f;           
            anim.spriteAnimation = null;
            anim.spriteColor.set(mobColor);
            
            anim.offsetX = 0.0f;
            anim.offsetY = 0.0f;
            anim.rotOffset = 0.0f;
            anim.region = null;
            
            TweenCallback callback = new DisplayCompleteCallback();
            
            // The callback fires when the sequence ends and advances the cycle.
            displayItem.getTimeline(this, game, anim, callback).start(tweenManager);

            currentAnims.add(anim);
            animationSystem.addAnimation(anim);

            Label nameLabel = new Label(displayItem.displayName, skin, "default");
            nameLabel.setPosition(640.0f-80.0f, 800.0f);
            nameLabel.setWidth(800.0f);
            nameLabel.setAlignment(Align.center);
            
            Label descLabel = new Label(displayItem.displayDescription, skin, "body");
            descLabel.setWrap(true);
            descLabel.setWidth(1000.0f);
            descLabel.setPosition(640.f-180.0f, 600.0f);
            descLabel.setAlignment(Align.center);
            
            Label scoringLabel = new Label("SCORING", skin, "default");
            scoringLabel.setWrap(true);
            scoringLabel.setWidth(1000.0f);
            scoringLabel.setPosition(640.f-180.0f, 480.0f);
            scoringLabel.setAlignment(Align.center);
            
            // Score rows start at y 420, and each row shown moves the next one 64 down. Example: a
            // monster that scores only for shooting and destroying gets Shoot at 420 and Destroy
            // at 356.
            float labelYPos = 420.0f;
            float labelXPos = 800.0f;
            float labelValueXPos = 960.0f;
            // A row appears only when it scores points and the matching resistance is under 100.
            // The destroy row needs only a positive score.
            if(mobData.scoreShoot > 0 && mobData.rangeResistance < 100)
            {
                Label scoreShootLabel = new Label("Shoot", skin, "default");
                scoreShootLabel.setWrap(false); scoreShootLabel.setWidth(800.0f); scoreShootLabel.setPosition(labelXPos, labelYPos);
                scoreShootLabel.setAlignment(Align.left);

                Label scoreShootValueLabel = new Label(mobData.scoreShoot+" points", skin, "default");
                scoreShootValueLabel.setWrap(false); scoreShootValueLabel.setWidth(800.0f); scoreShootValueLabel.setPosition(labelValueXPos, labelYPos);
                scoreShootValueLabel.setAlignment(Align.left);

                stage.addActor(scoreShootLabel); currentLabels.add(scoreShootLabel);
                stage.addActor(scoreShootValueLabel); currentLabels.add(scoreShootValueLabel);

                labelYPos -= 64.0f;
            }
            if(mobData.scoreHit > 0 && mobData.meleeResistance < 100)
            {
                Label scoreHitLabel = new Label("Hit", skin, "default");
                scoreHitLabel.setWrap(false); scoreHitLabel.setWidth(800.0f); scoreHitLabel.setPosition(labelXPos, labelYPos);
                scoreHitLabel.setAlignment(Align.left);

                Label scoreHitValueLabel = new Label(mobData.scoreHit+" points", skin, "default");
                scoreHitValueLabel.setWrap(false); scoreHitValueLabel.setWidth(800.0f); scoreHitValueLabel.setPosition(labelValueXPos, labelYPos);
                scoreHitValueLabel.setAlignment(Align.left);

                stage.addActor(scoreHitLabel); currentLabels.add(scoreHitLabel);
                stage.addActor(scoreHitValueLabel); currentLabels.add(scoreHitValueLabel);

                labelYPos -= 64.0f;
            }
            if(mobData.scoreMagic > 0 && mobData.magicResistance < 100)
            {
                Label scorePlasmaLabel = new Label("Plasma", skin, "default");
                scorePlasmaLabel.setWrap(false); scorePlasmaLabel.setWidth(800.0f); scorePlasmaLabel.setPosition(labelXPos, labelYPos);
                scorePlasmaLabel.setAlignment(Align.left);

                Label scorePlasmaValueLabel = new Label(mobData.scoreMagic+" points", skin, "default");
                scorePlasmaValueLabel.setWrap(false); scorePlasmaValueLabel.setWidth(800.0f); scorePlasmaValueLabel.setPosition(labelValueXPos, labelYPos);
                scorePlasmaValueLabel.setAlignment(Align.left);

                stage.addActor(scorePlasmaLabel); currentLabels.add(scorePlasmaLabel);
                stage.addActor(scorePlasmaValueLabel); currentLabels.add(scorePlasmaValueLabel);

                labelYPos -= 64.0f;
            }
            if(mobData.scoreKill > 0)
            {
                Label scoreLabel = new Label("Destroy", skin, "default");
                // The Destroy name sits 10 px left of the other row names.
                scoreLabel.setWrap(false); scoreLabel.setWidth(800.0f); scoreLabel.setPosition(labelXPos-10.0f, labelYPos);
                scoreLabel.setAlignment(Align.left);

                Label scoreValueLabel = new Label(mobData.scoreKill+" points", skin, "default");
                scoreValueLabel.setWrap(false); scoreValueLabel.setWidth(800.0f); scoreValueLabel.setPosition(labelValueXPos, labelYPos);
                scoreValueLabel.setAlignment(Align.left);

                stage.addActor(scoreLabel); currentLabels.add(scoreLabel);
                stage.addActor(scoreValueLabel); currentLabels.add(scoreValueLabel);
            }
            
            stage.addActor(nameLabel);
            stage.addActor(descLabel);
            stage.addActor(scoringLabel);

            currentLabels.add(nameLabel);
            currentLabels.add(descLabel);
            currentLabels.add(scoringLabel);
        }
    }
    
    /**
     * Lays out one pickup at (xPos, yPos) as a pulsing sprite, with its name and description
     * labels offset from that point.
     */
    private void setupItemDisplay(DisplayItem displayItem, float xPos, float yPos)
    {
        String spriteName = displayItem.key;
        ScreenAnimation anim = new ScreenAnimation();
        // The sprite comes from the "hero" atlas, named by the item key.
        anim.category = "hero";
        anim.spriteName = spriteName;
        
        anim.x = xPos;
        anim.y = yPos;
        anim.rotation = 0.0f;            
        anim.animTag = null;            
        anim.spriteAnimation = null;

        anim.skeleton = null;
        anim.skeletonState = null;
        anim.colorSlots = null;
        anim.spriteColor = new Color(Color.WHITE);
        
        anim.offsetX = 0.0f;
        anim.offsetY = 0.0f;
        anim.scaleX = 1.0f;
        anim.scaleY = 1.0f;
        anim.rotOffset = 0.0f;
        anim.region = null;            

        final float scaleTime = 0.2f;
        // Pulse the pickup: fade and scale
        Tween fadeTween = Tween.to(anim, ScreenAnimationAccessor.OPACITY, scaleTime).target(0.80f).delay(0.0f).repeatYoyo(-1, 0.0f);
        Tween scaleTween = Tween.to(anim, ScreenAnimationAccessor.SCALE, scaleTime).target(0.98f, 0.98f).delay(0.0f).repeatYoyo(-1, 0.0f);
        fadeTween.start(tweenManager);
        scaleTween.start(tweenManager);

        currentAnims.add(anim);
        animationSystem.addAnimation(anim);
        
        Label descLabel = new Label(displayItem.displayDescription, skin, "body");
        // Labels sit to the right of and above the sprite. For the left column at x -700 the
        // description starts at x 228 and the name at x 332, 40 higher.
        descLabel.setPosition(xPos+896.0f+32.0f, yPos+384.0f+64.0f+20.0f);
        descLabel.setAlignment(Align.center);
        stage.addActor(descLabel);
        currentLabels.add(descLabel);
        
        Label nameLabel = new Label(displayItem.displayName, skin, "default");
        nameLabel.setPosition(xPos+960.0f+32.0f+40.0f, yPos+384.0f+64.0f+60.0f);
        nameLabel.setAlignment(Align.center);
        stage.addActor(nameLabel);
        currentLabels.add(nameLabel);
    }
    
    /**
     * Tears down the current page, then builds the page for displayIndex.
     */
    private void setupDisplay()
    {
        for (ScreenAnimation anim : currentAnims)
        {
            animationSystem.removeAnimation(anim);
            // Kills the pickup pulses and enemy tweens aimed at this animation.
            tweenManager.killTarget(anim);
        }
        currentAnims.clear();
        // Killing it stops a page that is rebuilt early, as on a new showUI, from also advancing
        // the cycle when its old pause ends.
        if (pageTimeline != null)
        {
            pageTimeline.kill();
            pageTimeline = null;
        }
        
        for(Label label : currentLabels)
        {
            label.remove();
        }
        currentLabels.clear();
        
        // The -1 set by showUI or at the end of the cycle means the first page.
        if(displayIndex < 0)
            displayIndex = 0;
        
        if(displayIndex < monsterDisplays.length)
        {
            initMonsterAnimation(displayIndex);
        }
        else
        {
            
            // Pickup pages stay up for 20 s.
            float currentDisplayTime = DEFAULT_DISPLAY_TIME * 2.0f;
            
            // X of the left and the right column.
            float[] sidePositions = new float[]{-700.0f, 100.0f};
            
            for(int side = 0; side < 2; side++)
            {
                float xPos = sidePositions[side];    
                float yPos = 104.0f;

                // Pickup pages follow the enemy pages, so index 7 selects buffDisplays[0]. Within
                // a page, entry 0 is the left column and entry 1 the right.
                DisplayItem[][] sideItems = buffDisplays[displayIndex - monsterDisplays.length];
                
                // Each item moves the column's start down by 61 (305/5), about half the 112
                // padding, so columns of different lengths stay roughly centred. Example: 3 items
                // run from y -79 to 145, and 4 items from -140 to 196.
                yPos -= ((sideItems[side].length) * (305.0f/5.0f)); //Offset for amount displayed on screen

                for(DisplayItem displayItem : sideItems[side])
                {
                    setupItemDisplay(displayItem, xPos, yPos);   
                    yPos += 112.0f;//Padding                
                }
            }

            // Kept in pageTimeline so setupDisplay can kill it.
            pageTimeline = Timeline.createSequence()
                .pushPause(currentDisplayTime)
                .push(Tween.call(new DisplayCompleteCallback()))
            .start(tweenManager);
        }
    }

    @Override
    protected void showUI()
    {
        // Each show restarts from the first page.
        displayIndex = -1;

        // The system and its atlases are built on the first show, or after hide has cleared them.
        if(animationSystem == null)
        {
            animationSystem = new ScreenAnimationSystem(game.getCamera());        
            animationSystem.addTextureAtlas("hero", game.getHeroTextureAtlas());
            animationSystem.addTextureAtlas("monsters", game.getMonsterTextureAtlas());
            animationSystem.addTextureAtlas("level", game.getCommonLevelTextureAtlas());
            animationSystem.addAnimations(game.getCommonLevelAnimations());
            animationSystem.addAnimations(game.getMonsterAnimations());
            animationSystem.addAnimations(game.getHeroAnimations());
            // initialize runs after every atlas and animation set has been added.
            animationSystem.initialize();
        }
                
        setupDisplay();
        
        // The footer is built once and kept across shows.
        if(footer == null)
        {
            footer = new Table(skin);
            Image buttonImage = ControllerButton.getButtonImage("MENU_SELECT");
            footer.add(buttonImage);
            Label continueLabel = new Label(" Continue", skin);
            footer.add(continueLabel).align(Align.left);
            footer.layout();
        }
                
        // The expanding row pushes the footer to the bottom of the table.
        table.row().expand();
        table.add(footer).bottom();   
    }

    @Override
    protected void showGame()
    {
    }
    
    @Override
    protected void drawGame(float delta)
    {
        // The same end-of-cycle test as DisplayCompleteCallback, run each frame before the base
        // drawing.
        if(displayIndex >= monsterDisplays.length + buffDisplays.length)
        {
            displayIndex = -1;
            game.showPreviousScreen();
        }
        
        super.drawGame(delta);
    }

    @Override
    public void render(float delta)
    {
        // Tweens advance first, so the stage and drawing use this frame's values. The screen is
        // cleared to black before drawGame and stage.draw, and the animation system updates last,
        // only while it exists.
        tweenManager.update(delta);

        stage.act(delta);

        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        drawGame(delta);
        
        stage.draw();
        
        if(animationSystem != null)
            animationSystem.update(delta);
    }
}
