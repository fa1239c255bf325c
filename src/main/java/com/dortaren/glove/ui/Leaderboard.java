/*
 * Panel listing the top scores of one world as numbered rows in a vertical group, padded with
 * blank rows up to ten. setWorld loads the list from the game's high-score store and rebuilds the
 * rows. insertPlaceholder then splices a highlighted "NEW SCORE" row in at a rank and drops the
 * last row, and replacePlaceholder later writes the entered name into that row. Rows and their
 * labels are found by child index, so the layout built by createRow is relied on.
 */
package com.dortaren.glove.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.dortaren.glove.Glove;
import com.dortaren.glove.HighScore;

import java.util.ArrayList;

public class Leaderboard extends Table {
    Skin skin;
    Glove game;
    VerticalGroup scoreListGroup;
    ArrayList<HighScore> scores;
    String world;
    private static final int MAX_LIST_LEN = 10;
    private static final String SCORE_FONT = "header2";
    /**
     * Zero-based index of the row inserted by insertPlaceholder, used later by replacePlaceholder.
     */
    int placeholderLabelPos = 0;

    public Leaderboard(Glove game){
        this.game = game;
        this.skin = game.getUISkin();

        NinePatchDrawable panelBackground = new NinePatchDrawable();
        panelBackground.setPatch(skin.getPatch("default-pane"));
        setBackground(panelBackground);

        add(new Label("Top Scores", skin, "header")).padBottom(20);
        row();

        scoreListGroup = new VerticalGroup();
        scoreListGroup.align(Align.left);
        add(scoreListGroup).padTop(20);
    }

    public void setWorld(String world){
        this.world = world;
        scores = game.getHighScoreList().getTopScores(world);
        refresh();
    }

    /**
     * When scores is null the group is left empty; otherwise one row per score is followed by
     * blank rows until the count reaches MAX_LIST_LEN.
     */
    public void refresh(){
        scoreListGroup.clear();
        if (scores != null) {
            int scoreCount = 0;
            for (HighScore score : scores) {
                scoreListGroup.addActor(createRow(scoreCount + 1, score.playerName, score.score, false));
                ++scoreCount;
            }
            for (; scoreCount < MAX_LIST_LEN; ++scoreCount){
                scoreListGroup.addActor(createEmptyRow(scoreCount + 1));
            }
        }
    }

    /**
     * Expects a zero-based pos and a group holding MAX_LIST_LEN rows. For example, pos 2 inserts a
     * row numbered "3.", removes the eleventh child, and renumbers indexes 3 to 9 as "4." to
     * "10.".
     */
    public void insertPlaceholder(int pos, long score){
        placeholderLabelPos = pos;
        Table row = createRow(pos + 1, "NEW SCORE", score, true);
        scoreListGroup.addActorAt(pos, row);
        //remove last element
        scoreListGroup.removeActor(scoreListGroup.getChildren().get(MAX_LIST_LEN));
        //correct numbering if required
        if (pos + 1 < MAX_LIST_LEN){ correctNumbering(pos + 1,MAX_LIST_LEN); }
    }

    public void replacePlaceholder(String name){
        updateName(placeholderLabelPos, name);
    }

    private Table createRow(int ordinal, String name, long score, boolean highlight){
        Table row = new Table(skin);
        Label ordinalLabel = new Label(String.format("%d.", ordinal), skin, SCORE_FONT);
        Label nameLabel = new Label(name, skin, SCORE_FONT);
        Label ellipsesLabel = new Label("...", skin, SCORE_FONT);
        String scoreString = "";
        // A score of -1 marks a blank row and leaves the score empty; other scores get grouping
        // separators, so 12345 shows as "12,345".
        if (score > -1) scoreString = String.format("%,d", score);
        Label scoreLabel = new Label(scoreString, skin, SCORE_FONT);
        if (highlight) {
            ordinalLabel.setColor(AccentColor.BLUE);
            nameLabel.setColor(AccentColor.BLUE);
            ellipsesLabel.setColor(AccentColor.BLUE);
            scoreLabel.setColor(AccentColor.BLUE);
        }
        // Cell order fixes the child indexes: 0 is the ordinal label and 1 is the name label, as
        // read by correctNumbering and updateName.
        row.add(ordinalLabel).align(Align.right).width(45).padRight(5).padBottom(15);
        row.add(nameLabel).align(Align.left).minWidth(450).padRight(5).padBottom(15);
        row.add(ellipsesLabel).padBottom(15);
        row.add(scoreLabel).align(Align.right).width(80).padLeft(5).padBottom(15);
        row.align(Align.left);
        return row;
    }

    private Table createEmptyRow(int ordinal){
        return createRow(ordinal, "", -1, false);
    }

    private void updateName(int position, String name){
        Table row = ((Table)(scoreListGroup.getChildren().get(position)));
        Label nameLabel = (Label)(row.getChildren().get(1));
        nameLabel.setText(name);
    }

    private void correctNumbering(int start, int afterEnd){
        for (int i = start; i < afterEnd; ++i){
            Table row = ((Table)(scoreListGroup.getChildren().get(i)));
            Label ordinalLabel = (Label)(row.getChildren().get(0));
            ordinalLabel.setText(String.format("%d.", i + 1));
        }
    }
}
