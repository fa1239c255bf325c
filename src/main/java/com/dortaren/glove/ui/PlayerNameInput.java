/*
 * Displays one player's name being entered a character at a time: the text before the cursor, the
 * character or icon at the cursor, and the text after it, all tinted with that player's colour.
 * The caller owns the editing state and pushes it in through setPlayerName and setInputPosAndChar,
 * each of which redraws through updateDisplay.
 */
package com.dortaren.glove.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.dortaren.glove.Constants;

public class PlayerNameInput extends Table {

	static public final int MAX_NAME_LEN = 8;
	
	Skin skin;
	
	int playerId;
	String playerName;
	
	Table nameTable;
	Label playerNumberLabel;
	Label nameStartLabel;
	Label nameEndLabel;
	/**
	 * Cursor index into playerName; the character there is hidden and inputPosChar is shown in its
	 * place.
	 */
	int inputPos;
	char inputPosChar;
	Label nameInputLabel;

	Image doneImage;
	Image backspaceImage;
	
	public PlayerNameInput(Skin skin, int playerId) {
		super(skin);
		this.skin = skin;
		this.playerId = playerId;
		playerName = "";
		
		this.pad(20);
		this.top().left();

		NinePatchDrawable darkBackground = new NinePatchDrawable();
		darkBackground.setPatch(skin.getPatch("status-pane-dark"));		
		this.setBackground(darkBackground);
		// playerId indexes Constants.PLAYER_COLOR, so it must be a valid index into that array.
		this.setColor(Constants.PLAYER_COLOR[playerId]);
		
		nameTable = new Table(skin);
		playerNumberLabel = new Label("Player " + (playerId + 1), skin, "header");
		nameStartLabel = new Label("", skin, "header3");
		nameEndLabel = new Label("", skin, "header3");
		inputPos = 0;
		inputPosChar = 'A';
		nameInputLabel = new Label("", skin, "header");
		
		doneImage = new Image(skin, "done");
		backspaceImage = new Image(skin, "backspace");
		
		// The label and both icons share one fixed 46x44 cell; updateDisplay keeps exactly one of
		// them visible.
		Stack inputPosElement = new Stack();
		Table nameInputTable = new Table(skin);
		nameInputTable.add(nameInputLabel).center();
		inputPosElement.add(nameInputTable);
		inputPosElement.add(doneImage);
		inputPosElement.add(backspaceImage);
		
		doneImage.setVisible(false);
		backspaceImage.setVisible(false);		

		nameTable.add(nameStartLabel).align(Align.center);
		nameTable.add(inputPosElement).align(Align.center).width(46).height(44).pad(4);
		nameTable.add(nameEndLabel).align(Align.center);
	
		this.add(playerNumberLabel).center();
		this.row();
		this.add(nameTable).center().width(300).height(100);
	
		playerNumberLabel.setColor(Constants.PLAYER_COLOR[playerId]);
		nameStartLabel.setColor(Constants.PLAYER_COLOR[playerId]);
		nameEndLabel.setColor(Constants.PLAYER_COLOR[playerId]);
		nameInputLabel.setColor(Constants.PLAYER_COLOR[playerId]);
	}
	
	public void clear() {
		super.clear();
	}

	/**
	 * Example: name "ANNA", inputPos 1 and inputPosChar 'B' show "A", then "B", then "NA".
	 */
	public void updateDisplay() {
		if (inputPos > 0 && playerName.length() > 0) {
			nameStartLabel.setText(playerName.substring(0, inputPos));
		} else {
			nameStartLabel.setText("");
		}
		
		// '<' shows the backspace icon, '%' shows the done icon
		if (inputPosChar == '<') {
			nameInputLabel.setText("<");
			nameInputLabel.setVisible(false);
			
			doneImage.setVisible(false);
			backspaceImage.setVisible(true);	
		} else if (inputPosChar == '%') {
			nameInputLabel.setText("done");
			nameInputLabel.setVisible(false);
			
			doneImage.setVisible(true);
			backspaceImage.setVisible(false);					
		} else if (inputPosChar == '_') {
			nameInputLabel.setText("_");
			nameInputLabel.setVisible(true);
			
			doneImage.setVisible(false);
			backspaceImage.setVisible(false);			
			
		} else {
			nameInputLabel.setText("" + inputPosChar);
			nameInputLabel.setVisible(true);

			doneImage.setVisible(false);
			backspaceImage.setVisible(false);			
		}

		
		// When the cursor sits on or past the last character, nothing follows it.
		if (inputPos + 1 < playerName.length() && inputPos >= 0) {
			nameEndLabel.setText(playerName.substring(inputPos + 1));
		} else {
			nameEndLabel.setText("");
		}
		// Lays the table out again right away so the changed label widths take effect.
		layout();
	}
	
	/**
	 * Pulls the cursor back to the end if the new name is shorter, so substring(0, inputPos) stays
	 * in range.
	 */
	public void setPlayerName(String playerNameIn) {
		playerName = playerNameIn;
		if (inputPos > playerName.length()) {
			inputPos = playerName.length();
		}
		
		updateDisplay();
	}
	
	/**
	 * No clamping here; inputPos must not exceed the current name length.
	 */
	public void setInputPosAndChar(int inputPosIn, char charIn) {
		inputPos = inputPosIn;
		inputPosChar = charIn;
		updateDisplay();
	}
}
