/*
 * Runs the screen shown when a world ends: a debrief image and text beside the world's
 * leaderboard, then, once the score is settled, a footer to continue or quit. show() resets
 * per-player name state and loads assets. render() moves currentState from DisplayDebrief after
 * three seconds, either to EnterScores for a winning top-ten score that needs names or straight to
 * ShowScores, and showUI() rebuilds the whole layout from that state. During name entry each
 * active player scrolls a wheel of characters with up and down, which auto-repeat while held, and
 * confirms with select on key release; once every active player picks the finish character, the
 * joined names are stored with the score.
 */
package com.dortaren.glove.screen;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.dortaren.glove.Controls;
import com.dortaren.glove.GameStats;
import com.dortaren.glove.Glove;
import com.dortaren.glove.Player;
import com.dortaren.glove.Players;
import com.dortaren.glove.SoundSystem;
import com.dortaren.glove.WorldInfo;
import com.dortaren.glove.ui.ControllerButton;
import com.dortaren.glove.ui.Leaderboard;
import com.dortaren.glove.ui.PlayerNameInput;

public class WorldExitScreen extends AbstractMenuScreen {
	public String debriefText = "";
	
	private boolean isVictory = false;
	private boolean newHighScore = false;
	private int scorePos;
	
	Image leftIndicatorImage = null;
	Image rightIndicatorImage = null;
	
	private float splashDisplayTime = 0.0f;
	
	/**
	 * Wheel of characters a player scrolls through, 29 in all: A to Z at 0..25, '_' at 26 standing
	 * for a space in the name, '<' at 27 which erases the character before the cursor, and '%' at
	 * 28 which finishes entry.
	 */
	private static final String inputChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ_<%";
	/**
	 * Cursor positions run from 0 to this value; at position 8 only '<' or '%' can be chosen, so
	 * no letter is ever written at index 8.
	 */
	private static final int MAX_NAME_LENGTH = 8;
	
	/**
	 * One slot per player id 0..3; a slot is null for players who were not active when name entry
	 * began.
	 */
	private PlayerNameInput[] inputField = new PlayerNameInput[4];
	/**
	 * Name being edited for each player, seeded from the player's current name in show() and
	 * written back to the player in nameEntered().
	 */
	private String[] playerNameInput = new String[4];
	/**
	 * Cursor index into the name; it may equal the name length, meaning the cursor sits after the
	 * last character.
	 */
	private int[] playerInputPosition = new int[4]; //(0..8)
	/**
	 * Index into inputChars of the character under the cursor, which is not part of
	 * playerNameInput until the cursor moves past it.
	 */
	private int[] playerCurrentInput = new int[4]; //(0..28)
	/**
	 * True while that player still owes a name; key releases from players for whom this is false
	 * are ignored.
	 */
	private boolean[] waitingForInput = new boolean[4];
	private float[] deltaSinceLastMove = new float[4];
	/**
	 * +1 while up is held, -1 while down is held, 0 otherwise; render() scrolls the wheel by this
	 * amount every KEY_REPEAT_SPEED seconds.
	 */
	private int[] moveDirection = new int[4];
	
	private final static float KEY_REPEAT_SPEED = 0.1f;
	/**
	 * Number of active players who have not yet confirmed a name; entry completes when it reaches
	 * zero.
	 */
	private int waitCount;
	/**
	 * Directory of the world after the current one in the world list, set by showUI() in the
	 * victory ShowScores layout and null when the current world is the last.
	 */
	private String nextWorld = null;
	
	private Image worldImage;
	private Table worldTable = new Table(skin);
	private Leaderboard scoreTable;
	private Table briefingTable;
	private Table defeatFooter;
	private Table victoryFooter;
	private Table mainTable;
	private Stack root;
	private Table inputs;
	
	/**
	 * Moves forward only: DisplayDebrief to EnterScores or ShowScores, and EnterScores to
	 * ShowScores; show() resets it to DisplayDebrief.
	 */
	DisplayState currentState;
	
	enum DisplayState
	{
		DisplayDebrief,
		EnterScores,
		ShowScores,
	}
	
	public WorldExitScreen(Glove game) {
		super(game, true);
		scoreTable = new Leaderboard(game);
		briefingTable = new Table(skin);
		mainTable = new Table(skin);
		root = new Stack();
		inputs = new Table(skin);
		currentState = DisplayState.DisplayDebrief;
	}
	
	private void endGame()
	{
		// World select is shown before the credits, the same order continueGame uses for the next
		// world's splash.
		game.showWorldSelectScreen();
		game.showCreditsScreen();
	}
	
	private void continueGame()
	{
		// nextWorld is only filled in by showUI() once a victory reaches ShowScores, so this path
		// depends on that layout having been built first.
		if (nextWorld != null)
		{
			// The world name is set after the reset, so it is the value the next world starts
			// with.
			GameStats.getInstance().reset();
			GameStats.getInstance().worldName = nextWorld;
			for(int id=0; id<4; id++) {
				Player player = Players.getInstance().getPlayer(id);
				// Only active players carry over; each gets its score reset and full health.
				if (player != null && player.isActive) {
					player.resetScore(false);
					player.health = player.maxHealth;
					player.rejoinTime = 0; // IF YOU'RE ALIVE THEN NO REJOIN TIME!
				}
			}
			// World select goes underneath, so backing out of the next world's splash returns to it.
			game.showWorldSelectScreen();
			game.showNextWorldSplashScreen(nextWorld);
		}
		else
		{
			endGame();
		}
	}
	
	public void setIsVictory(boolean victory)
	{
		this.isVictory = victory;
	}

	@Override
	public void show()
	{
		// Restarting the timer lets render() detect the three-second crossing again on every
		// showing.
		splashDisplayTime = 0.0f;

		// Reset the names, current character, and input position
		currentState = DisplayState.DisplayDebrief;
		// The name-entry overlay stays hidden until render() enters EnterScores.
		inputs.setVisible(false);
		
		for (int playerIdx=0; playerIdx<4; ++playerIdx)
		{
			Player player = Players.getInstance().getPlayer(playerIdx);
			if (player != null && player.isActive)
			{
				playerNameInput[playerIdx] = player.name;
				playerInputPosition[playerIdx] = player.name.length();
				// With a name already present the cursor starts on '%', so a single select keeps
				// the name; an empty name starts on 'A'.
				if (playerInputPosition[playerIdx] > 0)
					playerCurrentInput[playerIdx] = inputChars.indexOf('%');
				else
					playerCurrentInput[playerIdx] = 0;
			}
			else
			{
				playerNameInput[playerIdx] = "";
				playerInputPosition[playerIdx] = 0;
				playerCurrentInput[playerIdx] = 0;
			}
			waitingForInput[playerIdx] = false;
			deltaSinceLastMove[playerIdx] = 0;
			moveDirection[playerIdx] = 0;
		}

		SoundSystem.getInstance().fadeInMusic("ui", "menu_loop_2", 2.5f);
		
		//load the exit image
		FileHandle fh = game.getAssetResolver().resolve("world/debrief.png");
		// show() runs on every visit, so the previous debrief image goes to disposeTexture before
		// a new texture is created.
		if (worldImage != null) disposeTexture(worldImage);
		worldImage = new Image(new Texture(fh));
		
		//load the debrief text
		if(isVictory)
		{
			debriefText = game.getAssetResolver().resolve("world/debrief.txt").readString();
		}
		else
		{
			debriefText = game.getAssetResolver().resolve("world/debrief_fail.txt").readString();
		}
		
		//is it a new high score?
		scorePos = game.getHighScoreList().scorePosition(GameStats.getInstance().worldName, GameStats.getInstance().score);
		// Values 0 through 9 count as a new high score, and only after a victory; a defeat never
		// records a score.
		newHighScore = (isVictory && (scorePos < 10));
		
		//settup footer options for after the splash screen
		
		defeatFooter = new Table(skin);
		
		// The defeat footer offers only Continue; the victory footer below adds Quit on the cancel
		// button, matching the SELECT and CANCEL handling in onKeyUp().
		Image buttonImage = ControllerButton.getButtonImage("MENU_SELECT");
		defeatFooter.add(buttonImage);
		
		Label continueLabel = new Label(" Continue", skin);
		defeatFooter.add(continueLabel).align(Align.left);		
		defeatFooter.layout();
		
		victoryFooter = new Table(skin);
		
		buttonImage = ControllerButton.getButtonImage("MENU_SELECT");
		victoryFooter.add(buttonImage);

		Label victoryContinueLabel = new Label(" Continue", skin);
		victoryFooter.add(victoryContinueLabel).align(Align.left);	
		
		buttonImage = ControllerButton.getButtonImage("MENU_CANCEL");
		victoryFooter.add(buttonImage).padLeft(80);
		
		Label exitLabel = new Label(" Quit", skin);
		victoryFooter.add(exitLabel).align(Align.left);	
		
		victoryFooter.layout();
		
		if (leftIndicatorImage == null) {
			leftIndicatorImage = new Image(skin, "key");
		}
		if (rightIndicatorImage == null) {
			rightIndicatorImage = new Image(skin, "key");
		}
		
		super.show();
	}

	@Override
	public void showUI() {
		// Everything is cleared and rebuilt on each call, which render() does every frame during
		// name entry.
		mainTable.clear();
		root.clear();
		
		//set the title
		String worldName = GameStats.getInstance().worldName;
		// The title row uses the display name looked up by the world name held in GameStats.
		WorldInfo world = game.getWorldList().byName.get(worldName);
		
		mainTable.add(world.displayName);
		mainTable.row();
		
		//hi scores
		worldTable.clear();
				
		// The leaderboard is reloaded for this world on each rebuild, so a score added in
		// onNameEntryCompleted() or render() appears once ShowScores is reached.
		scoreTable.setWorld(worldName);
		scoreTable.refresh();
		worldTable.add(scoreTable).minWidth(800).expandX();
		
		// Before the score is stored, a placeholder row shows where this victory's score would
		// land; in ShowScores the stored score is already in the list, so no placeholder is added.
		if(isVictory && currentState != DisplayState.ShowScores)
		{
			scoreTable.insertPlaceholder(scorePos, GameStats.getInstance().score);
		}
		
		//the briefing section
		NinePatchDrawable briefingBackground = new NinePatchDrawable();
		briefingBackground.setPatch(skin.getPatch("default-pane"));
		briefingTable.setBackground(briefingBackground);
		
		Label briefingLabel = new Label(debriefText, skin, "header3");
		briefingLabel.setWrap(true);
		briefingLabel.setAlignment(0, Align.center);
		
		briefingTable.clear();
		// The image is fixed at 256 by 256 above the debrief text, which wraps within 720 units
		// and is centred.
		briefingTable.add(worldImage).center().top().size(256, 256).pad(20);
		briefingTable.row();
		briefingTable.add(briefingLabel).width(720).padBottom(20);
		
		worldTable.add(briefingTable).minWidth(800).padLeft(50).expandY();
		
		mainTable.add(worldTable).expandY();
		mainTable.row();
		
		//footer
		if (currentState == DisplayState.ShowScores)
		{
			//we have completed the exit screen

			if(isVictory)
			{
				// Scans the world list in its stored order for the entry right after the current
				// world; for worlds a, b, c and current b, nextWorld becomes c, while for c it
				// stays null.
				boolean foundCurrent = false;
				nextWorld = null;
				for(WorldInfo checkWorld : game.getWorldList().worlds)
				{
					if(foundCurrent)
					{
						nextWorld = checkWorld.worldDir;
						break;
					}
					else if(checkWorld.worldDir.equals(worldName))
					{
						foundCurrent = true;
					}
				}
				
				// Without a following world the defeat footer is reused, and its select still goes
				// through continueGame(), which falls back to endGame().
				if(nextWorld != null)
				{
					//victory and can go to next world
					mainTable.add(victoryFooter);
				}
				else
				{
					//victory and no more worlds (just go to end screen)
					mainTable.add(defeatFooter);
				}
			}
			else
			{
				//defeat, just ignore
				mainTable.add(defeatFooter);
			}
		}
		else
		{
			//we are still doing the briefing, use an invisible placeholder
			mainTable.add().size(1,defeatFooter.getMinHeight()).align(Align.center);
		}
		
		// The stack layers the name inputs over the main table so they draw on top of the
		// leaderboard.
		root.add(mainTable);
		root.add(inputs);
		
		// clearChildren() drops the previous root before the rebuilt one is added to the screen's
		// table.
		table.clearChildren();
		table.add(root);
		table.layout();
	}
	
	private void onNameEntryCompleted(String allPlayerNames)
	{
		// Only reached from name entry, which render() starts only for a new high score; the names
		// and score are stored, the overlay is hidden and the layout is rebuilt in ShowScores.
		if (newHighScore)
		{
			game.getHighScoreList().addWorldScore(GameStats.getInstance().worldName, allPlayerNames, GameStats.getInstance().score);
			currentState = DisplayState.ShowScores;
			
			inputs.setVisible(false);
			
			showUI();
		}
	}
	
	private void nameEntered(int playerId) {
		// Called when a player confirms '%'; the player leaves input and its field is hidden.
		waitingForInput[playerId] = false;
		inputField[playerId].setVisible(false);
		
		waitCount--;
		// Once the last active player confirms, names are gathered in player id order and joined
		// with ", "; for players 0 and 2 named ANN and BEN the stored entry is "ANN, BEN".
		if (waitCount <= 0)
		{
			// name entered.
			String allPlayerNames = "";
			for(int id=0; id<4; id++)
			{
				Player player = Players.getInstance().getPlayer(id);
				if (player != null && player.isActive) {
					player.name = playerNameInput[id];
					if (!allPlayerNames.isEmpty())
						allPlayerNames += ", ";
					allPlayerNames += playerNameInput[id];
				}
			}
			onNameEntryCompleted(allPlayerNames);
		}
	}

	@Override
	public void render(float delta) {
		// Keeping the previous time lets the splash end fire on exactly one frame, the one where
		// the timer crosses 3 seconds.
		float previousSplashDisplayTime = splashDisplayTime;
		splashDisplayTime += delta;
		
		switch(currentState)
		{
			case DisplayDebrief:
				boolean splashDone = false;
				if(previousSplashDisplayTime <= 3.0f && splashDisplayTime > 3.0f)
				{
					splashDone = true;
				}
				
				if(splashDone) {
					if (newHighScore)
					{
						// When names are needed, a PlayerNameInput is made for each active player,
						// offset 400 units per player id so player 2 sits at x 800, and waitCount
						// counts these players.
						if (game.getHighScoreList().requiresNameInput())
						{
							currentState = DisplayState.EnterScores;
							waitCount = 0;

							inputs.clear();
							for (int playerId=0; playerId<4; ++playerId)
							{
								Player player = Players.getInstance().getPlayer(playerId);
								if (player != null && player.isActive) {
									waitingForInput[playerId] = true;
									inputField[playerId] = new PlayerNameInput(skin, playerId);
									inputs.add(inputField[playerId]).setActorX(playerId*400);
									inputField[playerId].setPlayerName(playerNameInput[playerId]);
									waitCount++;
								} else {
									inputField[playerId] = null;
								}
							}
							inputs.setVisible(true);
							table.layout();
						}
						else
						{
							// Without name input the score is stored at once with no names, and
							// the scores are shown.
							game.getHighScoreList().addWorldScore(GameStats.getInstance().worldName, null, GameStats.getInstance().score);
							currentState = DisplayState.ShowScores;
						}
					}
					else
					{
						currentState = DisplayState.ShowScores;
					}

					// Rebuild the layout for whatever state was just chosen.
					showUI();
				}
				break;
				
			case EnterScores:
				// see if we need to send repeat key presses
				for(int playerId=0; playerId<4; ++playerId)
				{
					// A held direction steps the wheel once each time more than KEY_REPEAT_SPEED
					// seconds have built up; the timer then restarts from zero, dropping any extra
					// time.
					if(moveDirection[playerId] != 0)
					{
						deltaSinceLastMove[playerId] += delta;
						if(deltaSinceLastMove[playerId] > KEY_REPEAT_SPEED) {
							deltaSinceLastMove[playerId] = 0.0f;
							changeInputCharacter(playerId, moveDirection[playerId]);
						}
					}
				}
				
				// The layout is rebuilt every frame while names are entered.
				showUI();
				break;
		}
		
		
		super.render(delta);
	}
	
	private void changeInputPosition(int playerId, int startPos, int newPos)
	{
		//limit pos
		startPos = Math.min(Math.max(startPos, 0), MAX_NAME_LENGTH);
		// Both positions are clamped to 0..8, so a step from 8 to 9 becomes 8 to 8 and nothing
		// changes.
		newPos = Math.min(Math.max(newPos, 0), MAX_NAME_LENGTH);
		
		int startInputChar = playerCurrentInput[playerId];
		
		//if there is a change
		if(newPos != startPos){
		
			//are we on a <% moving left and not at the end of the name?
			char oldC = inputChars.charAt(startInputChar);
			// With '<' or '%' under the cursor inside the name, a move to the left is refused and
			// the cursor stays put.
			if ((oldC == '%' || oldC == '<') && startPos != playerNameInput[playerId].length() && newPos < startPos) {
				//stay in the same place
				newPos = startPos;
			} else {
				String oldName = playerNameInput[playerId];
				
				// Moving past the end appends the current character at startPos, with '_' stored
				// as a space; name BOB with the cursor at 3 on 'C' gives BOBC with the cursor at 4
				// on 'A'. Reaching position 8 puts '%' under the cursor instead, since only '<' or
				// '%' are allowed there.
				if (newPos >= playerNameInput[playerId].length()) {
					// At the end of the cursor, don't display the character underneath
					char c = inputChars.charAt(startInputChar);
					if (c == '_')
						c = ' ';
					playerNameInput[playerId] = oldName.substring(0, startPos) + c;
					
					if (newPos == MAX_NAME_LENGTH) {
						playerCurrentInput[playerId] = inputChars.indexOf('%');
					} else
						playerCurrentInput[playerId] = 0; //a
				} else {
					//work out what the new 'current' character will be
					char c = playerNameInput[playerId].charAt(newPos);
					// Moving within the name: the character already at the new position becomes
					// the cursor character, with a space mapped back to '_'.
					if (c == ' ')
						c = '_';
					playerCurrentInput[playerId] = inputChars.indexOf(c);
					
					//save the old char
					if(startPos < MAX_NAME_LENGTH)
					{
						// The old position's character is overwritten in place and the rest of the
						// name kept; BOB with the cursor at 0 changed to 'R' gives ROB with the
						// cursor at 1 on 'O'. '<' and '%' are never written into a name.
						char startC = inputChars.charAt(startInputChar);
						if (startC == '_')
							startC = ' ';
						
						//overwrite the char at the old position
						if(startC != '%' && startC != '<')
						{
							playerNameInput[playerId] = oldName.substring(0, startPos) + startC;
							if(startPos < oldName.length())
							{
								playerNameInput[playerId] += oldName.substring(startPos+1);
							}
						}
						//otherwise leave the name unchanged
					}
				}
			}
			
			//set the new location
			playerInputPosition[playerId] = newPos;
			
			//update
			if (inputField[playerId] != null) {
				// The field is refreshed only when it exists, since players without a field have a
				// null slot.
				inputField[playerId].setPlayerName(playerNameInput[playerId]);
				inputField[playerId].setInputPosAndChar(newPos, inputChars.charAt(playerCurrentInput[playerId]));
			}
			
		}
	}
	
	private void changeInputCharacter(int playerId, int delta)
	{
		int startInputChar = playerCurrentInput[playerId];
		
		//scroll the new input character
		int newInputChar = (startInputChar + delta) % inputChars.length();
		//deal with -ve wrap
		while(newInputChar < 0) {
			// Java's % keeps the sign, so stepping down from 'A' first gives -1, which becomes 28,
			// the '%'.
			newInputChar += inputChars.length();
		}
		
		//has the character actually changed?
		if(newInputChar != startInputChar)
		{
			char c = inputChars.charAt(newInputChar);
			// At position 8 only '<' and '%' are allowed: a step up onto a letter lands on '<',
			// and a step that goes down or wraps lands on '%', so down from '<' reaches '%' and up
			// from '%' stays on '%'.
			int pos = playerInputPosition[playerId];
			//if at end, only allow < or %
			if (pos == MAX_NAME_LENGTH && c != '%' && c != '<') {
				//jump to the < or %, use the direction the user was trying to move
				playerCurrentInput[playerId] = (newInputChar > startInputChar)?Math.min(inputChars.indexOf('%'), inputChars.indexOf('<')):inputChars.length()-1;
			}
			//if at start, don't allow < or %
			else if (pos == 0 && (c == '%' || c == '<')) {
				// At position 0 neither '<' nor '%' is allowed: stepping down from 'A' lands on
				// '_' at index 26, and stepping up from '_' wraps to 'A'.
				int lowest = Math.min(inputChars.indexOf('%'), inputChars.indexOf('<'));
				playerCurrentInput[playerId] = (startInputChar == 0)?lowest-1:0;
			}
			//if inside the name, don't allow % (change past it)
			else if (pos < playerNameInput[playerId].length() && c == '%') {
				// Inside the name '%' is skipped: down from 'A' lands on '<', and up from '<'
				// wraps to 'A'.
				int lowest = inputChars.indexOf('%');
				playerCurrentInput[playerId] = (startInputChar == 0)?lowest-1:0;
			}
			else {
				playerCurrentInput[playerId] = newInputChar;
			}
			
			// Sound and display are updated only for a player who has a field.
			if(inputField[playerId] != null) {
				SoundSystem.getInstance().playOneShot("ui", "selected");
				inputField[playerId].setInputPosAndChar(playerInputPosition[playerId], inputChars.charAt(playerCurrentInput[playerId]));
			}
		}
	}
	
	private void moveInputPosition(int playerId, int delta)
	{		
		int startPos = playerInputPosition[playerId];
		// The only caller passes +1, from select on a letter or '_'.
		int newPos = startPos + delta;
		
		changeInputPosition(playerId, startPos, newPos);
	}
	
	private void erasePreviousCharacter(int playerId)
	{
		//do the same as moving back 1, but also erase last char		
		int startPos = playerInputPosition[playerId];
		// Erasing removes the character before the cursor and moves the cursor back one; BOB with
		// the cursor at 3 on '<' gives BO with the cursor at 2, still on '<'.
		int newPos = Math.max(0, Math.min(MAX_NAME_LENGTH, startPos-1));
		if(newPos != startPos)
		{
			//remove the current char
			String oldName = playerNameInput[playerId];
			
			// At position 0 the name prefix is empty and the cursor character becomes 'A', as '<'
			// is not allowed at the start.
			if (newPos > 0) {
				playerNameInput[playerId] = oldName.substring(0, newPos);
			}
			else {
				playerNameInput[playerId] = "";
				playerCurrentInput[playerId] = inputChars.indexOf('A');
			}
			
			//leave the rest of the name intact
			if (startPos < oldName.length()) {
				// Characters at and after the old cursor are kept, so erasing in the middle closes
				// the gap.
				playerNameInput[playerId] += oldName.substring(startPos);
			}
			
			//new pos
			playerInputPosition[playerId] = newPos;
			
			//update
			inputField[playerId].setPlayerName(playerNameInput[playerId]);
			// Reached only from handleNameInputControl() for a player still waiting for input,
			// whose field was created when entry began.
			inputField[playerId].setInputPosAndChar(newPos, inputChars.charAt(playerCurrentInput[playerId]));
		}
	}

	@Override
	public boolean onKeyDown(int deviceId, int playerId, Controls.MenuControl control)
	{
		// A press only starts auto-repeat for up or down during name entry; the first step fires
		// on the next frame because the repeat timer starts at KEY_REPEAT_SPEED. Returns false
		// while input is enabled and true otherwise.
		if (inputEnabled) {
			if (currentState == DisplayState.EnterScores)
			{
				switch (control)
				{
					case MOVE_UP:
						moveDirection[playerId] = 1;
						deltaSinceLastMove[playerId] = KEY_REPEAT_SPEED;
						break;
					case MOVE_DOWN:
						moveDirection[playerId] = -1;
						deltaSinceLastMove[playerId] = KEY_REPEAT_SPEED;
						break;
	
				}
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int deviceId, Controls.MenuControl control) {
		// Presses without a player id are not handled here.
		return false;
	}
	
	private void handleNameInputControl(int deviceId, int playerId, Controls.MenuControl control)
	{
		// -1 means no player; players who already entered their name are ignored
		if (playerId != -1 && waitingForInput[playerId])
		{
			// Releasing up or down stops auto-repeat only if it matches the held direction, so
			// releasing up while down is held leaves down repeating.
			switch (control)
			{
				case MOVE_UP:
					if(moveDirection[playerId] == 1)
					{
						moveDirection[playerId] = 0;
						deltaSinceLastMove[playerId] = 0.0f;
					}
					break;
					
				case MOVE_DOWN:
					if(moveDirection[playerId] == -1)
					{
						moveDirection[playerId] = 0;
						deltaSinceLastMove[playerId] = 0.0f;
					}
					break;
				case SELECT:
					//if current input pos == %, then all done
					//if current input pos == backspace, then go back 1
					//otherwise move forwards
					char c = inputChars.charAt(playerCurrentInput[playerId]);
					// Select acts on the cursor character: '%' finishes this player's name, '<'
					// erases, and any other character is committed and the cursor moved right.
					if (c == '%')
					{
						nameEntered(playerId);
					}
					else if (c == '<')
					{
						erasePreviousCharacter(playerId);
					}
					else
					{
						moveInputPosition(playerId, 1);
					}
					break;
			}
		}
	}

	@Override
	public boolean onKeyUp(int deviceId, Controls.MenuControl control) {
		// Releases without a player id are passed on as player -1, which name entry ignores but
		// the score screen still accepts.
		return onKeyUp(deviceId, -1, control);
	}
	
	@Override
	public boolean onKeyUp(int deviceId, int playerId, Controls.MenuControl control)
	{
		boolean result = false;
		if (!inputEnabled) {
			result = true;
		} else {
			// During name entry every release is reported as handled; in ShowScores only select,
			// or cancel after a victory, is.
			switch (currentState) {
			case EnterScores:
				handleNameInputControl(deviceId, playerId, control);
				result = true;
				break;
				
			case ShowScores:
				// After a victory, select continues to the next world and cancel ends the game;
				// after a defeat only select responds, ending the game.
				if(isVictory)
				{
					if(control == Controls.MenuControl.SELECT)
					{
						//select will continue the game
						SoundSystem.getInstance().playOneShot("ui", "selected");
						result = true;
						continueGame();
					}
					else if(control == Controls.MenuControl.CANCEL)
					{
						//cancel (back) exits the world
						SoundSystem.getInstance().playOneShot("ui", "selected");
						endGame();
						result = true;
					}
				}
				else
				{
					if(control == Controls.MenuControl.SELECT)
					{
						//select exits the world
						SoundSystem.getInstance().playOneShot("ui", "selected");
						endGame();
						result = true;
					}
				}
				break;
				
			default:
				break;
			}
		}

		return result;
	}

	@Override
	protected void showGame()
	{		
		//do nothing - we stay on the menu screen
	}

	/**
	 * Both input hooks are empty; the key handlers still check inputEnabled from the base class.
	 */
	@Override
	public void enableInput() {	
	}

	@Override
	public void disableInput() {
	}
}
