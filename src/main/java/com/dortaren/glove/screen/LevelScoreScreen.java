/*
 * Plays the end-of-level score sequence and then waits for the player to continue. show()
 * snapshots each active player's score and the team score, and sorts the player ids from highest
 * to lowest score. After a half-second delay, render() starts the first hero animation. That
 * hero's timeline drives a PlayerScoreAnimCallback through its states: it fires a laser, explodes
 * the score, adds the score to the team total and walks the hero into a row. When its Done state
 * is reached, the callback starts the next hero. Once every hero has run and nextLevelIsReady()
 * has been called, SELECT advances the game; hide() drops every animation and the animation
 * system.
 */
package com.dortaren.glove.screen;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.dortaren.glove.Constants;
import com.dortaren.glove.Controls;
import com.dortaren.glove.GameStats;
import com.dortaren.glove.Glove;
import com.dortaren.glove.Player;
import com.dortaren.glove.Players;
import com.dortaren.glove.SoundSystem;
import com.dortaren.glove.entitysystem.HeroControlSystem;
import com.dortaren.glove.ui.ControllerButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class LevelScoreScreen extends AbstractMenuScreen {
	// Game and level data
	private int worldScore;
	
	// Animation system
	private ScreenAnimationSystem animationSystem = null;
	/**
	 * Every laser, explosion and hero sprite added for this screen, kept so hide() can remove them
	 * and kill their tweens.
	 */
	private ArrayList<ScreenAnimation> currentAnims = new ArrayList<ScreenAnimation>(4);
	
	// Input
	private boolean allowInput = false;
	/**
	 * Set from outside by nextLevelIsReady(); input is only enabled when this is true and all
	 * scores have been shown.
	 */
	private boolean isLoaded = false;
	
	// Scoring state
	private float delayTime = 0.5f;
	/**
	 * Indexed by player id, not by rank; players who are absent or inactive hold 0.
	 */
	private int[] playerScores = new int[4];
	/**
	 * Player ids in display order once show() sorts them; the first numScores entries are the
	 * active players.
	 */
	private Integer[] playerIds = new Integer[4];
	private int numScores = 0;
	/**
	 * -1 means the start delay is still counting down; a value of numScores or more means every
	 * hero has finished.
	 */
	private int currentScoreIdx = -1;
	private boolean firstRender = true;
	
	// UI
	private TweenManager tweenManager;
	private Table innerTable;
	private Table footer;
	private Table playerTable;
	
	/**
	 * Steps of one hero's sequence, advanced once per callback the hero's timeline fires.
	 */
	enum AnimState {
		Waiting,
		Firing,
		Exploding,
		Moving,
		Turning,
		Done
	}
	
	// Position for all of the hero animations
	final private int HERO_START_X = -200;
	/**
	 * The shared y for the hero, the laser and the explosion, so the shot and the blast line up
	 * with the hero.
	 */
	final private int HERO_START_Y = 80;
	
	public LevelScoreScreen(Glove g) {
		super(g, true);
		tweenManager = g.getTweenManager();
		
		innerTable = new Table(skin);
		NinePatchDrawable darkBackground = new NinePatchDrawable();
		darkBackground.setPatch(skin.getPatch("default-pane"));
		innerTable.setBackground(darkBackground);
		
		footer = new Table(skin);
		Image buttonImage = ControllerButton.getButtonImage("MENU_SELECT");
		footer.add(buttonImage);
		Label continueLabel = new Label(" Continue", skin);
		footer.add(continueLabel).align(Align.left);
		footer.layout();
		
		playerTable = new Table(skin);
	}
	
	/**
	 * Only unlocks continuing; the score sequence must also have finished before SELECT is
	 * accepted.
	 */
	public void nextLevelIsReady() {
		isLoaded = true;
	}

	@Override
	public void show() {
		// Reset score state
		allowInput = false;
		isLoaded = false;
		delayTime = 0.5f;
		firstRender = true;
		
		// Built once and reused until hide() drops it, so each showing after a hide rebuilds it
		// with all its atlases and animations.
		if (animationSystem == null) {
			animationSystem = new ScreenAnimationSystem(game.getCamera());
			animationSystem.addTextureAtlas("hero", game.getHeroTextureAtlas());
			animationSystem.addTextureAtlas("common", game.getCommonLevelTextureAtlas());
			animationSystem.addAnimations(game.getCommonLevelAnimations());
			animationSystem.addAnimations(game.getMonsterAnimations());
			animationSystem.addAnimations(game.getHeroAnimations());
			animationSystem.initialize();
		}
		
		// Store the player scores for later retrieval
		worldScore = GameStats.getInstance().score;
		Players players = Players.getInstance();
		numScores = 0;
		currentScoreIdx = -1;
		// Ids are reset to 0..3 each time so the sort below always starts from player order.
		for(int idx = 0; idx < 4; ++idx) {
			playerIds[idx] = idx;
			Player p = players.getPlayer(idx);
			if (p != null && p.isActive) {
				playerScores[idx] = p.getScore();
				++numScores;
			} else {
				playerScores[idx] = 0;
			}
		}
		
		// Arrays.sort on objects is stable, so players with equal scores keep their id order.
		Arrays.sort(playerIds, new Comparator<Integer>() {
			@Override
			public int compare(Integer first, Integer second) {
				int result = 0;
				boolean isFirstInvalid;
				boolean isSecondInvalid;
				int firstId = first;
				int secondId = second;
				
				Player firstPlayer = Players.getInstance().getPlayer(firstId);
				Player secondPlayer = Players.getInstance().getPlayer(secondId);
				
				isFirstInvalid = (firstPlayer == null || !firstPlayer.isActive);
				isSecondInvalid = (secondPlayer == null || !secondPlayer.isActive);
				
				// Inactive or missing players sort after every active one, so the loop over the
				// first numScores entries only meets active players.
				if (isFirstInvalid && isSecondInvalid) {
					// Both invalid, treat as equal.
					result = 0;
				} else if (isFirstInvalid) {
					// Send us to the back of the list.
					result = 1;
				} else if (isSecondInvalid) {
					result = -1;
				} else {
					int scoreOne;
					int scoreTwo;
					
					// Highest score goes first
					scoreOne = playerScores[second];
					// Subtracting first from second gives descending order: with scores 120 for
					// first and 300 for second, the result is 180, so first goes after second.
					scoreTwo = playerScores[first];
					
					result = scoreOne - scoreTwo;
				}
				return result;
			}
		});

		super.show();
	}
	
	@Override
	public void hide() {
		for (ScreenAnimation anim : currentAnims) {
			if (animationSystem != null) {
				animationSystem.removeAnimation(anim);
			}
			tweenManager.killTarget(anim);
		}
		currentAnims.clear();

		// Mark the AnimationSystem as okay to kill
		if (animationSystem != null) {
			animationSystem = null;
		}

		super.hide();
	}
	
	@Override
	protected void showGame() {
		// Do nothing
	}
	
	/**
	 * Called every frame from render() and from the callbacks, so the whole layout is rebuilt from
	 * the current score index and input state each time.
	 */
	@Override
	public void showUI() {
		// Rebuild the table since the size may have changed.
		table.clear();
		innerTable.clear();
		
		playerTable.clear();
		
		Players players = Players.getInstance();
		// Between heroes, and before the first and after the last, the player row holds an empty
		// label instead of a score.
		if (currentScoreIdx >= 0 && currentScoreIdx < numScores) {
			int playerId = playerIds[currentScoreIdx];
			Player p = players.getPlayer(playerId);
			if (p != null && p.isActive) {
				Label tempLabel = new Label("Score:", skin);
				tempLabel.setColor(Constants.PLAYER_COLOR[playerId]);
				playerTable.add(tempLabel).spaceRight(5);

				tempLabel = new Label(String.valueOf(playerScores[playerId]), skin);
				tempLabel.setColor(Constants.PLAYER_COLOR[playerId]);
				playerTable.add(tempLabel);
				playerTable.row();
			}
		} else {
			Label tempLabel = new Label("", skin);
			playerTable.add(tempLabel);
			playerTable.row();
		}
		
		// Build main table
		innerTable.row();
		innerTable.add(playerTable).size(400, 60).align(Align.center).spaceBottom(20).padTop(50);
		innerTable.row();
		innerTable.add("Team Score: " + String.valueOf(worldScore)).align(Align.center).padBottom(50);
		
		table.row().expandY();
		table.add(innerTable).expand();
		
		table.row();
		
		if (allowInput) {
			table.add(footer);
		} else {
			// An empty cell the size of the footer holds its place, so the layout does not jump
			// when the Continue prompt appears.
			table.add().size(footer.getMinWidth(), footer.getMinHeight()).align(Align.center);
		}
		
		table.layout();
	}
	
	/**
	 * Places the blast at x 0 on the hero row, which is where the laser's tween ends.
	 */
	private ScreenAnimation explodeScore() {
		ScreenAnimation anim = new ScreenAnimation();
		anim.category = "common";
		anim.spriteName = "explosion";
		anim.scaleX = 1.0f;
		anim.scaleY = 1.0f;
		anim.spriteColor = Color.WHITE;
		anim.x = 0;
		anim.y = HERO_START_Y;
		anim.rotation = 0;
		anim.spriteAnimation = null;
		anim.offsetX = 32.0f;
		anim.offsetY = 32.0f;
		anim.rotOffset = 0;
		anim.region = null;
		anim.animSpeedMult = 1.0f;
		anim.animTag = "Explosion";
		anim.colorSlots = null;
		anim.elapsedTime = 0;
		
		anim.skeleton = null;
		anim.skeletonState = null;

		
		currentAnims.add(anim);
		animationSystem.addAnimation(anim);
		SoundSystem.getInstance().playOneShot("monsters", "generic/explode");
		return anim;
	}

	/**
	 * Creates the laser sprite at x -170, just ahead of the hero, and tweens it to x 0 in 0.2
	 * seconds, which is where explodeScore() puts the blast.
	 */
	private ScreenAnimation fireAtScore(int playerId) {
		ScreenAnimation anim = new ScreenAnimation();
		anim.category = "hero";
		anim.spriteName = "laser";
		
		anim.scaleX = 1.0f;
		anim.scaleY = 1.0f;
		boolean isLeftHanded;
		// Odd ids (1 and 3) use the left-handed skeleton in showHeroScoreAnimation, so the shot is
		// matched to that hand.
		if (playerId % 2 != 0) {
			isLeftHanded = true;
		} else {
			isLeftHanded = false;
		}
		
		Color tint = new Color(0.5f, 0.5f, 0.5f, 1.0f);
		if (playerId >= 0 && playerId < 4) {
			tint.set(Constants.PLAYER_COLOR[playerId]);
		}
		
		anim.spriteColor = tint;
		anim.x = HERO_START_X + 30;
		anim.y = HERO_START_Y;
		anim.rotation = 0;
		// Shift the shot to the hand holding the weapon
		if (!isLeftHanded) {
			anim.y -= 8;
		} else {
			anim.y += 8;
		}
		anim.spriteAnimation = null;
		anim.offsetX = 32.0f;
		anim.offsetY = 32.0f;
		anim.rotOffset = 0;
		anim.region = null;
		anim.animSpeedMult = 1.0f;
		anim.animTag = "idle";
		anim.colorSlots = null;
		anim.elapsedTime = 0;
		
		anim.skeleton = null;
		anim.skeletonState = null;
	
		currentAnims.add(anim);
		animationSystem.addAnimation(anim);
		
		int targetX;
		float moveTime = 0.2f;
		targetX = 0;
		// Attached to the laser's flight tween; its only step returns when the animation system is
		// gone.
		ShootScoreAnimCallback doneFireAnim = new ShootScoreAnimCallback();
		
		Timeline.createSequence()
		.push(Tween.to(anim, ScreenAnimationAccessor.POSITION_X, moveTime).target(targetX).delay(0.0f)
			.setCallback(doneFireAnim)
		)
		.start(tweenManager);
		
		SoundSystem.getInstance().playOneShot("hero", "laser");
		return anim;
	}
	
	/**
	 * One instance per hero, shared by every call in that hero's timeline, so each firing moves it
	 * one state forward.
	 */
	private class PlayerScoreAnimCallback implements TweenCallback {
		ScreenAnimation anim;
		ScreenAnimation fireAnim;
		ScreenAnimation explodeAnim;
		AnimState currentState = AnimState.Waiting;
		int playerId;
		
		PlayerScoreAnimCallback(ScreenAnimation a, int pId) { anim = a; playerId = pId; }

		@Override
		public void onEvent(int type, BaseTween<?> source) {
			// hide() nulls animationSystem, so a callback that arrives after the screen is hidden
			// does nothing.
			if (animationSystem == null) return;
			
			// Order in the timeline: after a 1.5s pause, fire; after 0.2s, explode and hide the
			// score row; after 0.75s, start walking and add the score to the team total; the last
			// rotation tween moves it to Turning; 0.5s later, go idle and finish.
			switch(currentState) {
			case Waiting:
				currentState = AnimState.Firing;
				fireAnim = fireAtScore(playerId);
				break;
			case Firing:
				animationSystem.removeAnimation(fireAnim);
				fireAnim = null;
				
				explodeAnim = explodeScore();
				playerTable.setVisible(false); // Hide the score in the table UI
				currentState = AnimState.Exploding;

				break;
			// The hero sprite is removed and re-added so the animation system picks up the new
			// "walk" tag.
			case Exploding:
				animationSystem.removeAnimation(explodeAnim);
				explodeAnim = null;						

				animationSystem.removeAnimation(anim);
				anim.animTag = "walk";
				animationSystem.addAnimation(anim);
				currentState = AnimState.Moving;

				// Update the score
				worldScore += playerScores[playerId];
				
				showUI();
				break;
			case Moving:
				currentState = AnimState.Turning;
				break;
			case Turning:
				animationSystem.removeAnimation(anim);
				anim.animTag = "idle";
				animationSystem.addAnimation(anim);
				currentState = AnimState.Done;
				// Fall-through
			case Done:
				++currentScoreIdx;
				if (currentScoreIdx < numScores) {
					showHeroScoreAnimation(currentScoreIdx);
				}
				break;
			}
			
		}
		
	}
	
	/**
	 * Needed only as the completion callback of the laser tween in fireAtScore().
	 */
	private class ShootScoreAnimCallback implements TweenCallback {

		@Override
		public void onEvent(int type, BaseTween<?> source) {
			if (animationSystem == null) return;
			
		}
	}
	
	
	/**
	 * Builds the hero as a Spine skeleton tinted in the player's colour. It queues the whole
	 * timeline, whose call steps drive PlayerScoreAnimCallback, and shows the score row for this
	 * hero.
	 */
	private void showHeroScoreAnimation(int scoreIdx) {
		int playerId = playerIds[currentScoreIdx];
		ScreenAnimation anim = new ScreenAnimation();
		anim.category = "hero";
		anim.spriteName = "marine";
		
		anim.scaleX = 1.0f;
		anim.scaleY = 1.0f;
		boolean isLeftHanded;
		if (playerId % 2 != 0) {
			isLeftHanded = true;
		} else {
			isLeftHanded = false;
		}
		
		Color tint = new Color(0.5f, 0.5f, 0.5f, 1.0f);
		if (playerId >= 0 && playerId < 4) {
			tint.set(Constants.PLAYER_COLOR[playerId]);
		}
		
		anim.spriteColor = tint;
		anim.x = HERO_START_X;
		anim.y = HERO_START_Y;
		anim.rotation = 0;
		anim.spriteAnimation = null;
		anim.offsetX = 32.0f;
		anim.offsetY = 32.0f;
		anim.rotOffset = 0;
		anim.region = null;
		anim.animSpeedMult = 1.0f;
		anim.animTag = "idle";
		anim.colorSlots = HeroControlSystem.colorSlots;
		anim.elapsedTime = 0;
		
		// Odd player ids get the left-handed skeleton, matching the laser offset in fireAtScore().
		SkeletonData skeletonData = game.getHeroSkeletonData(isLeftHanded);

		anim.colorSlots = HeroControlSystem.colorSlots;
		anim.skeleton = new Skeleton(skeletonData);
		AnimationStateData animData = new AnimationStateData(skeletonData);
		anim.skeletonState = new AnimationState(animData);
		
		// Set the slot tints to match the player
		for (String s : anim.colorSlots) {
			anim.skeleton.findSlot(s).getColor().set(tint);
		}
	
		// Heroes end 64 units apart, running from right to left in rank order: with three scores,
		// ranks 0, 1 and 2 stop at x 64, 0 and -64; a single score stops at 0.
		int targetX = (numScores-1)*32 - scoreIdx * (32+32);
		int targetY = 240;
		float moveTime = 1.0f;
		PlayerScoreAnimCallback scoreCallback;
		scoreCallback = new PlayerScoreAnimCallback(anim, playerId);
		// The positions are set again inside the timeline, so the hero always starts from the
		// fixed start point and offset whatever the fields hold.
		Timeline.createSequence()
		.push(Tween.set(anim, ScreenAnimationAccessor.POSITION).target(HERO_START_X, HERO_START_Y))
		.push(Tween.set(anim, ScreenAnimationAccessor.OFFSET).target(32, 32))
		.pushPause(1.5f)
		.push(Tween.call(scoreCallback))
		.pushPause(0.2f)
		.push(Tween.call(scoreCallback))
		.pushPause(0.75f)
		.push(Tween.call(scoreCallback))
		.pushPause(0.125f)
		.push(Tween.to(anim, ScreenAnimationAccessor.ROTATION, 0.125f).target((float) Math.PI/4).delay(0.0f))
		.push(Tween.to(anim, ScreenAnimationAccessor.POSITION, moveTime).target(targetX, targetY).delay(0.0f))
		.push(Tween.to(anim, ScreenAnimationAccessor.ROTATION, 0.375f).target((float) -Math.PI/2).delay(0.0f)
				.setCallback(scoreCallback)
		)
		.pushPause(0.5f)
		.push(Tween.call(scoreCallback))
		.start(tweenManager);
		
		currentAnims.add(anim);
		animationSystem.addAnimation(anim);
		playerTable.setVisible(true);
		showUI();

	}
	
	/**
	 * Each frame counts down the start delay, advances the tweens (which may run callbacks),
	 * rebuilds the UI, then draws the stage. The screen animations are updated after the stage is
	 * drawn.
	 */
	@Override
	public void render(float delta) {
		// The delay starts at 0.5 seconds in show(), so the first hero appears about half a second
		// after the screen opens.
		if (currentScoreIdx == -1) {
			delayTime -= delta;
			if (delayTime <= 0) {
				currentScoreIdx = 0;
				showHeroScoreAnimation(currentScoreIdx);
			}
		}
		
		// Don't animate during the very first frame
		tweenManager.update((firstRender)?0.0f:delta);
		
		// Input waits for both the last hero finishing and the next level being ready, whichever
		// comes later.
		if (currentScoreIdx >= numScores) {
			allowInput = isLoaded;
		}
		showUI();
		
		stage.act(delta);
		
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
		drawGame(delta);
		stage.draw();

		// Checked because hide() can null the system; the first frame passes 0 so animations start
		// from their first frame.
		if (animationSystem != null) {
			animationSystem.update((!firstRender)?delta:0);
		}
		
		firstRender = false;
	}
	
	@Override
	public boolean onKeyDown(int deviceId, Controls.MenuControl control) {
		return false;
	}
	
	@Override
	public boolean onKeyUp(int deviceId, Controls.MenuControl control) {
		return onKeyUp(deviceId, -1, control);
	}
	
	
	@Override
	public boolean onKeyDown(int deviceId, int playerId, Controls.MenuControl control) {
		return false;
	}
	
	/**
	 * While input is locked, every key-up is reported as handled without acting. Once unlocked,
	 * only SELECT is handled, and it moves on to the next level.
	 */
	@Override
	public boolean onKeyUp(int deviceId, int playerId, Controls.MenuControl control) {
		boolean result = false;
		
		if (!allowInput) {
			result = true;
		} else {
			switch(control) {
			case SELECT:
				game.advanceToNextLevel();
				result = true;
				break;
			default:
				break;
			}
		}
		
		return result;
	}
	@Override
	public void enableInput() {
		// Do nothing on input events
	}
	
	@Override
	public void disableInput() {
		// Do nothing on input events
	}

}
