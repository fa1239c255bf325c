/*
 * A heads-up table showing the level score and one key icon per key held, both read from
 * GameStats. init builds the child tables and must run before update. update rebuilds parts only
 * when the values differ from the cached keyCount and score.
 */
package com.dortaren.glove.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.dortaren.glove.GameStats;

public class GameStatusDisplay extends Table 
{
	Table infoTable;
	Table keyTable;
	Label scoreLabel;

	int keyCount = 0;
	int score = 0;
	Skin skin;

	public GameStatusDisplay(Skin skin)
	{
		super(skin);
		this.skin = skin;
		
		top().left();
	}
	
	
	
	@Override
	public void clear()
	{
		super.clear();
		infoTable = null;
	}
	
	
	
	public void init()
	{
		super.clear();
		
		infoTable = new Table(skin);
		scoreLabel = new Label("Score: 0", skin);
		scoreLabel.setAlignment(Align.center, Align.center);
		infoTable.add(scoreLabel).center().top().padTop(-10);
		infoTable.row();
		keyTable = new Table(skin);
		infoTable.add(keyTable).center().top();
		add(infoTable).center().top().expand();
		
		update();
	}
	
	
	
	public void update()
	{
		GameStats gameStats = GameStats.getInstance();
		
		// For example, if keys goes from 2 to 3, the key table is cleared and three icons are
		// added again.
		if (gameStats.keys != keyCount)
		{
			keyTable.clear();
			for (int i=0; i< gameStats.keys; i++)
			{
				keyTable.add( new Image( skin, "key_icon" ));
			}
			keyCount = gameStats.keys;
		}
		// The label text is set only when the score changes, so calling update every frame does
		// not rebuild the string each time.
		if (gameStats.levelScore != score)
		{
			scoreLabel.setText("Score: " + gameStats.levelScore );
			score = gameStats.levelScore;
		}
	}
}
