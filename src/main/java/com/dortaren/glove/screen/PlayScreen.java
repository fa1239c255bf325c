/*
 * Runs the in-level play screen for up to four local players. It starts a level once at least one
 * player is active, then advances and draws that level each frame through drawGame. A small state
 * machine over GameStatus moves between waiting, playing, level transition and game over. Each
 * device-only input overload looks up the device's player and forwards to the player overload,
 * which sends the event to the pause menu, the game-over menu or the level. Pauses owned by one
 * player, queued disconnect pauses, tutorial pauses and the exit popup share the overlay widgets,
 * pausedByPlayer and the stick-edge trackers, so only one menu is driven at a time.
 */
package com.dortaren.glove.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.controllers.PovDirection;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.dortaren.glove.Constants;
import com.dortaren.glove.Controls;
import com.dortaren.glove.GameStats;
import com.dortaren.glove.GameTime;
import com.dortaren.glove.Glove;
import com.dortaren.glove.Level;
import com.dortaren.glove.Player;
import com.dortaren.glove.Players;
import com.dortaren.glove.input.AnalogStickStatus;
import com.dortaren.glove.ui.ButtonMenu;
import com.dortaren.glove.ui.ControllerButton;
import com.dortaren.glove.ui.GameStatusDisplay;
import com.dortaren.glove.ui.HeroStatusDisplay;

/**
 * show registers a debug key handler and then either starts the level or waits for a PAUSE release
 * from any device; hide removes that handler again.
 */
public class PlayScreen extends AbstractScreen {

    /**
     * States of the frame loop: drawGame branches on ePlaying, eTransitionToNextLevel and
     * eGameOver, while eWaitingForPlayers makes onKeyUp add the first player and start the level.
     */
    private enum GameStatus {
        eInit, eLoading, eWaitingForPlayers, ePlaying, eTransitionToNextLevel, eGameOver, //
    }

    /**
     * Last tutorial text taken from the level; updateTutorial rebuilds the widgets only when the
     * level reports a different string, so repeated calls with the same text change nothing.
     */
    private String currentTutorialText;

    /**
     * Milliseconds a disconnected player's pause waits for the device to come back before drawGame
     * removes that player.
     */
    private final long DISCONNECT_RECONNECT_TIME = 10000; // 10 seconds
    /**
     * A PAUSE release opens the pause menu only after more than this many milliseconds have passed
     * since the player's joinGameTime entry, so the release that joined a player cannot also
     * pause.
     */
    private final long JOIN_PAUSE_DELAY = 4000; // 4 seconds
    /**
     * Wall-clock time, per player slot 0 to 3, at which the player joined or the screen was last
     * shown; compared against JOIN_PAUSE_DELAY.
     */
    private long[] joinGameTime = new long[4];
    /**
     * True from the moment the level is started until levelUnloaded; drawing and most input are
     * skipped while it is false.
     */
    private boolean isReady = false;
    /**
     * Set once the level first reports a hero, so that a later hero count of zero means game over
     * rather than "no hero spawned yet".
     */
    private boolean hasStarted = false;

    /**
     * Per-slot flags for players whose device dropped while another player held the pause;
     * hidePauseMenu turns the lowest flagged slot into the next disconnect pause.
     */
    boolean[] disconnectedDuringPause = new boolean[4];

    /**
     * True while the level is paused for a tutorial message; drawGame clears it once
     * TUTORIAL_PAUSE_TIME has passed and no newer pausing text has appeared.
     */
    boolean tutorialPause = false;
    long tutorialPauseStart = 0;

    /**
     * Toggled by the F9 debug key together with the root table's visibility.
     */
    private boolean uiEnabled = true;

    GameStatus gameStatus = GameStatus.eInit;
    /**
     * Wall-clock deadline for the current level-end or game-over delay. Zero means neither delay
     * has started, and onKeyUp(deviceId, control) relies on that to refuse new players after a
     * loss.
     */
    long gameOverEndTime = 0;

    /**
     * One status panel per player slot, laid out in the status bar and handed to the level when it
     * starts.
     */
    HeroStatusDisplay heroStatusDisplays[] = new HeroStatusDisplay[4];
    /**
     * Wall-clock time at which a disconnected pausing player is removed, or -1 when the current
     * pause has no countdown.
     */
    private long pauseDisconnectTime = -1;
    /**
     * Countdown label in the pause header. It is non-null only if pauseDisconnectTime was set at
     * the last refreshPauseMenu, and drawGame runs the countdown only while it exists.
     */
    private Label pauseTimerLabel = null;

    /**
     * Menu cursor state, reset whenever a menu opens: the game-over and pause menus use a maximum
     * of 2, the exit confirmation 1.
     */
    int selectedMenuOption = 0;
    int maxMenuOption = 0;
    /**
     * Last vertical stick and POV values seen while a menu is open. These turn analog motion into
     * single press and release events when a threshold is crossed.
     */
    private AnalogStickStatus menuStickStatus = new AnalogStickStatus();
    private AnalogStickStatus menuPovStatus = new AnalogStickStatus();

    /**
     * Debug keys that act on key release: F1 toggles the level's physics debug drawing, F5 and F6
     * darken or brighten the level light, and F9 hides or shows the UI table. Every handler
     * returns false so the event still reaches the multiplexer's other processors.
     */
    class DebugInputProcessor implements InputProcessor {
        /**
         * Ambient color captured at the first F5 or F6 press since reset; null means the next
         * press re-reads the level's current ambient light.
         */
        private Color defaultColor = null;
        private Color currentColor = new Color(Color.WHITE);
        /**
         * Step added or subtracted on each RGB channel per key press; alpha is left unchanged.
         */
        private Color colorDelta = new Color(0.05f, 0.05f, 0.05f, 0.0f);

        /**
         * Reset the default light color to current.
         */
        public void reset() {
            defaultColor = null;
            colorDelta.set(0.05f, 0.05f, 0.05f, 0.0f);
        }

        @Override
        public boolean keyDown(int keycode) {
            return false;
        }

        @Override
        public boolean keyUp(int keycode) {
            if( keycode == Keys.F1 ) {
                level.showPhysDebug = !level.showPhysDebug;
            }
            else if( keycode == Keys.F6 ) {
                // The first adjustment starts from the level's ambient color rather than from the
                // white in currentColor.
                if( defaultColor == null ) {
                    defaultColor = new Color(level.getAmbientLightColor());
                    currentColor.set(defaultColor);
                }

                // Example: from an ambient gray of 0.30, three F6 presses give 0.45 on each
                // channel.
                currentColor.add(colorDelta);
                level.setLightColor(currentColor);
            }
            else if( keycode == Keys.F5 ) {
                if( defaultColor == null ) {
                    defaultColor = new Color(level.getAmbientLightColor());
                    currentColor.set(defaultColor);
                }

                // Same capture as F6, so F5 and F6 in any order work from the same starting color.
                currentColor.sub(colorDelta);
                level.setLightColor(currentColor);
            }
            else if( keycode == Keys.F9 ) {
                uiEnabled = !uiEnabled;
                table.setVisible(uiEnabled);
            }
            return false;
        }

        @Override
        public boolean keyTyped(char character) {
            return false;
        }

        @Override
        public boolean touchDown(int screenX, int screenY, int pointer, int button) {
            return false;
        }

        @Override
        public boolean touchUp(int screenX, int screenY, int pointer, int button) {
            return false;
        }

        @Override
        public boolean touchDragged(int screenX, int screenY, int pointer) {
            return false;
        }

        @Override
        public boolean mouseMoved(int screenX, int screenY) {
            return false;
        }

        @Override
        public boolean scrolled(float amountX, float amountY) {
            return false;
        }
    }

    /**
     * Added to the game's input multiplexer in show and removed in hide.
     */
    DebugInputProcessor debugInputProc = new DebugInputProcessor();

    /**
     * Reused vector that onPovChanged fills from the POV direction on each call.
     */
    Vector2 povDir = new Vector2(0.0f, 0.0f);

    Level level;
    int pausedByPlayer; // -1 when not paused
    GameStatusDisplay gameStatusDisplay;
    /**
     * Metal panel behind the pause and game-over overlays.
     */
    NinePatchDrawable panelBackground;
    /**
     * Darker panel behind tutorial text and the exit confirmation popup.
     */
    NinePatchDrawable darkBackground;

    private ButtonMenu gameOverMenu;
    private ButtonMenu pauseMenu;
    private Table popupContent; // Used inside popupDialog
    private Label popupHeader; // Included inside popupContent
    private Container<Table> popupDialog; // To overlay the pause menu on the existing display
    private ButtonMenu exitConfirmMenu; // Included inside popupContent
    private Table overlayTable;
    private Table overlayHeader;
    private Table tutorialText;
    private Table tutorialTextContent;

    private Table statusBar;

    // -methods

    public PlayScreen(Glove game, Level level) {

        // Builds every widget once; show and showUI later arrange them. The three menus are filled
        // here so their option callbacks exist before any input arrives.
        super(game, false);

        isMenu = false;

        this.level = level;

        pausedByPlayer = -1;

        tutorialPause = false;
        tutorialPauseStart = 0;

        // All four slots get a display, whatever the number of players.
        for (int playerId = 0; playerId < heroStatusDisplays.length; ++playerId) {
            heroStatusDisplays[playerId] = new HeroStatusDisplay(skin);
            disconnectedDuringPause[playerId] = false;
        }

        gameStatusDisplay = new GameStatusDisplay(skin);

        gameStatusDisplay.init();

        panelBackground = new NinePatchDrawable();
        panelBackground.setPatch(skin.getPatch("metal-pane"));

        darkBackground = new NinePatchDrawable();
        darkBackground.setPatch(skin.getPatch("default-pane"));

        gameOverMenu = new ButtonMenu(skin);
        gameOverMenu.top();

        pauseMenu = new ButtonMenu(skin);
        pauseMenu.top();

        popupContent = new Table(skin);
        popupHeader = new Label("", skin, "header-alert");

        // The popup wraps popupContent in a container so it can be placed on the stage above the
        // root table.
        popupDialog = new Container<>(popupContent);
        popupDialog.center();
        popupDialog.setVisible(false);

        exitConfirmMenu = new ButtonMenu(skin);
        exitConfirmMenu.top();

        overlayTable = new Table(skin);
        overlayTable.setVisible(false);

        overlayHeader = new Table(skin);

        // Tutorial bar at the bottom of the screen, padded 40 left and right and 25 top and
        // bottom; hidden until there is text for it.
        tutorialText = new Table(skin);
        tutorialText.setBackground(darkBackground);
        tutorialText.padLeft(40).padRight(40).padTop(25).padBottom(25);
        tutorialText.bottom();
        tutorialText.row().center();
        tutorialText.setVisible(false);

        tutorialTextContent = new Table(skin);

        // Status bar order is slots 0 and 1, the game status panel, then slots 2 and 3, each 300
        // by 240, with 40 units of padding beside each hero panel.
        statusBar = new Table(skin);
        statusBar.top().center();
        statusBar.row();
        statusBar.add(heroStatusDisplays[0]).size(300, 240).padRight(40);
        statusBar.add(heroStatusDisplays[1]).size(300, 240).padRight(40);
        statusBar.add(gameStatusDisplay).center().size(300, 240);
        statusBar.add(heroStatusDisplays[2]).size(300, 240).padLeft(40);
        statusBar.add(heroStatusDisplays[3]).size(300, 240).padLeft(40);

        // Filled here so each menu's options exist before showGameOverMenu or showPauseMenu
        // enables it.
        populateGameOverMenu();
        populatePauseMenu();
        populateExitConfirmMenu();
    }

    @Override
    public void dispose() {

        super.dispose();
    }

    @Override
    public void show() {
        // Setup debugging
        debugInputProc.reset();
        // The debug keys act only while this screen is showing.
        game.getInputMultiplexer().addProcessor(debugInputProc);

        tutorialTextContent.clear();
        tutorialText.setVisible(false);

        // Resetting the join times to now makes every player wait JOIN_PAUSE_DELAY after the
        // screen appears before PAUSE can open the pause menu.
        for (int playerId = 0; playerId < 4; ++playerId) {
            disconnectedDuringPause[playerId] = false;
            joinGameTime[playerId] = System.currentTimeMillis();
        }

        // Count the active players: the game only starts once there is at least one
        Players players = Players.getInstance();
        int maxPlayers = players.getMaxPlayers();
        int activePlayerCount = 0;

        for( int playerId = 0; playerId < maxPlayers; ++playerId ) {
            Player player = players.getPlayer(playerId);
            if( player != null && player.isActive ) {
                ++activePlayerCount;
            }
        }

        // With no active player the level is not started here; it starts when a PAUSE release in
        // the waiting state reaches addPlayer.
        if (activePlayerCount > 0) {
            level.start(heroStatusDisplays);
            gameStatus = GameStatus.ePlaying;
            isReady = true;
        } else {
            Gdx.app.log("MetalGlove", "No players when starting game. Waiting...");

            tutorialTextContent.add(new Label("Waiting for players...", skin, "readout"));
            tutorialText.setVisible(true);

            gameStatus = GameStatus.eWaitingForPlayers;
        }

        super.show();
    }

    @Override
    public void hide() {

        // Matches the addProcessor in show, so a hidden screen stops receiving the debug keys.
        game.getInputMultiplexer().removeProcessor(debugInputProc);
        super.hide();
    }

    @Override
    protected void showUI() {
        // Rebuilds the root table: the status bar on the first row, the centered overlay in an
        // expanding middle row, then the tutorial bar at the bottom.
        table.clear();
        table.add(statusBar).fillX();

        for (int playerId = 0; playerId < 4; ++playerId) {
            // Each panel is cleared and put in its join state; the level receives these same
            // panels when it starts.
            heroStatusDisplays[playerId].clear();
            heroStatusDisplays[playerId].setJoin();
        }

        table.row().expandY();

        overlayTable.center();
        overlayTable.setVisible(false);

        table.add(overlayTable);
        table.row().expandX();
        table.add(tutorialText).center();

        popupDialog.center();
        popupDialog.setVisible(false);
        // The popup is added to the stage itself rather than to the table, so it is drawn over the
        // table's overlay.
        stage.addActor(popupDialog);
    }

    @Override
    protected void showGame() {
        // Clearing the deadline lets an unassigned device join by PAUSE again (see
        // onKeyUp(deviceId, control)).
        gameOverEndTime = 0;
    }

    @Override
    protected void drawGame(float delta) {
        // Do not process or draw the game if it's not ready to be played
        if (isReady) {
            // Debug drawing happens only in branches that set this flag, so frames spent paused
            // skip it.
            boolean shouldDrawDebug = false;
            if (gameStatus == GameStatus.ePlaying) {
                // The level is paused here, so the only per-frame work is the disconnect
                // countdown.
                if (pausedByPlayer != -1) {
                    if (pauseTimerLabel != null && pauseDisconnectTime >= 0) {
                        // Countdown expired: any exit popup closes first, then the pause menu
                        // (which may open the next queued disconnect pause), then the player is
                        // dropped.
                        if (System.currentTimeMillis() > pauseDisconnectTime) {
                            // Copied before hidePauseMenu, which clears pausedByPlayer or replaces
                            // it with the next disconnected player.
                            int playerId = pausedByPlayer;
                            if (popupDialog.isVisible()) {
                                hideExitConfirmDialog(pausedByPlayer);
                            }
                            hidePauseMenu(pausedByPlayer);

                            removePlayer(playerId);

                            // Only checked on disconnections
                            // - hide pause menu will automatically show pause menu for any other disconnections
                            if (Players.getInstance().getActivePlayerCount() == 0) {
                                game.exitGame();
                            }
                        } else {
                            // Pause hasn't timed out yet-- change the timer display
                            long remainingSeconds = (pauseDisconnectTime - System.currentTimeMillis()) / 1000L + 1;
                            // The line above rounds up: with 9,500 ms left the label shows 10, and
                            // with 400 ms left it shows 1, so it does not read 0 while time
                            // remains.
                            pauseTimerLabel.setText("<Disconnected> " + String.valueOf(remainingSeconds));
                        }
                    }
                } else if (tutorialPause) {
                    // Tutorial text stays up at least TUTORIAL_PAUSE_TIME ms. After that
                    // updateTutorial is asked again, and unless the level supplies a new pausing
                    // text it returns false and the level resumes this frame.
                    if (System.currentTimeMillis() > tutorialPauseStart + Constants.TUTORIAL_PAUSE_TIME) {
                        tutorialPause = updateTutorial();
                        if (!tutorialPause) {
                            level.unpause();
                            level.update(delta);
                        }
                    }
                } else {
                    // Level finished: the level time is added to the running totals, and the
                    // transition gets one second (now + 1000 ms) before levelComplete.
                    if (level.timeToChangeLevel()) {
                        long levelTime = GameTime.getLevelTime();
                        GameStats.getInstance().lastLevelTime = levelTime;
                        GameStats.getInstance().totalTime += levelTime;
                        gameOverEndTime = System.currentTimeMillis() + 1000L;
                        gameStatus = GameStatus.eTransitionToNextLevel;
                        level.update(delta);
                    } else {
                        // A hero count of zero before any hero appeared just keeps waiting; once
                        // hasStarted is set it means every hero is gone.
                        if (level.heroCount() > 0) {
                            hasStarted = true;
                            level.update(delta);

                            // Checked after update so that text the level set this frame is picked
                            // up; a pausing text stops level updates from the next frame.
                            tutorialPause = updateTutorial();

                            shouldDrawDebug = true;
                        } else if (hasStarted) {
                            gameStatus = GameStatus.eGameOver;
                            long now = System.currentTimeMillis();
                            // The menu appears 3000 ms later: heroes lost at t=10,000 ms bring the
                            // menu on the first frame after t=13,000.
                            gameOverEndTime = 3000 + now;

                            for (int playerId = 0; playerId < 4; ++playerId) {
                                heroStatusDisplays[playerId].gameOver();
                            }
                        }
                    }
                }

                // Runs on every ePlaying frame, paused or not.
                gameStatusDisplay.update();
            } else if (gameStatus == GameStatus.eTransitionToNextLevel) {
                level.update(delta);
                shouldDrawDebug = true;

                long now = System.currentTimeMillis();
                // Frames keep updating the level until the one-second deadline set when the level
                // ended.
                if (now > gameOverEndTime) {
                    game.levelComplete();
                }
            } else if (gameStatus == GameStatus.eGameOver) {
                long now = System.currentTimeMillis();
                // Opens the menu once: after showGameOverMenu makes the overlay visible, this test
                // stays false.
                if (now > gameOverEndTime && !overlayTable.isVisible()) {
                    showGameOverMenu();
                }
                // The level keeps updating and drawing behind the game-over overlay.
                level.update(delta);
                shouldDrawDebug = true;
            }

            // levelComplete or exitGame above may have unloaded the level this frame.
            if (!isReady) return;
            level.draw();

            if (shouldDrawDebug) {
                level.drawDebug();
            }
        }
    }

    /**
     * Splits the text on %CONTROL_name% tags. Text pieces become readout labels and each tag
     * becomes the controller button image for name, so "Press %CONTROL_A% to jump" yields a label
     * "Press ", the image for A and a label " to jump". A pausing text goes in the centre overlay
     * and pauses the level; any other text goes in the bottom bar. Returns true only when a new
     * pausing text was shown.
     */
    private boolean updateTutorial() {
        boolean shouldPause = false;

        String newTutorialText = level.getTutorialText();
        // currentTutorialText starts null, so the first string the level returns counts as new.
        if (!newTutorialText.equals(currentTutorialText)) {
            currentTutorialText = newTutorialText;

            if (!newTutorialText.isEmpty()) {
                boolean pause = level.getPauseOnTutorialText();

                overlayTable.clear();

                tutorialTextContent.clear();
                tutorialTextContent.row();

                String remain = newTutorialText;
                int pos;
                // Each pass emits the text before the next tag, then cuts remain so it starts at
                // that tag.
                while ((pos = remain.indexOf("%CONTROL_")) != -1) {
                    tutorialTextContent.add(new Label(remain.substring(0, pos), skin, "readout"));

                    remain = remain.substring(pos);
                    final String PREFIX = "%CONTROL_";
                    // Searching from past the prefix finds the closing percent sign rather than
                    // the opening one.
                    int tagEnd = remain.indexOf('%', PREFIX.length());
                    String buttonName = remain.substring(PREFIX.length(), tagEnd);
                    remain = remain.substring(tagEnd + 1);

                    Image tagImage = ControllerButton.getButtonImage(buttonName);
                    tutorialTextContent.add(tagImage);
                }
                // Text after the last tag, or the whole string when it has no tags.
                tutorialTextContent.add(new Label(remain, skin, "readout"));

                // A pausing text replaces whatever the overlay held and hides the bottom bar.
                if (pause) {
                    overlayTable.setBackground(darkBackground);
                    overlayTable.add(tutorialTextContent);
                    level.pause();
                    shouldPause = true;

                    // Start the tutorial delay
                    tutorialPauseStart = System.currentTimeMillis();

                    overlayTable.setVisible(true);
                    tutorialText.setVisible(false);
                } else {
                    // A non-pausing text goes in the bottom bar with the overlay hidden, and the
                    // level keeps running.
                    tutorialTextContent.layout();
                    overlayTable.setVisible(false);
                    tutorialText.clearChildren();
                    tutorialText.add(tutorialTextContent);
                    tutorialText.setVisible(true);
                }
            } else {
                // An empty string clears both tutorial displays.
                tutorialTextContent.clear();

                tutorialText.setVisible(false);
                overlayTable.setVisible(false);
            }
        }

        return shouldPause;
    }

    /**
     * Stops drawGame and input from touching the level. It also clears hasStarted so the next
     * level waits for its first hero before a game over can be detected.
     */
    public void levelUnloaded() {
        isReady = false;
        hasStarted = false;
    }

    public void showSplashScreen() {
    }

    public void hideSplashScreen() {
    }

    // Player / Players management

    private void addPlayer(int playerId) {
        // Ignored unless the level is running or the screen is waiting for players. The new Player
        // is named from the 1-based slot, so slot 0 is "Player 1". While playing, a hero is
        // spawned at the level's spawn point; while waiting, the waiting text is cleared and the
        // level is started instead.
        if (isReady || gameStatus == GameStatus.eWaitingForPlayers) {
            Player player = new Player();
            player.name = "Player " + (playerId + 1);
            Players.getInstance().addPlayer(playerId, player);
            player.isActive = true;
            // Restarts the JOIN_PAUSE_DELAY window so the joining press cannot also pause.
            joinGameTime[playerId] = System.currentTimeMillis();

            if (gameStatus != GameStatus.eWaitingForPlayers) {
                Vector2 spawnPosition = new Vector2();
                level.getHeroSpawnPosition(spawnPosition);
                level.spawnHero(playerId, spawnPosition.x, spawnPosition.y);
            } else {
                tutorialTextContent.clear();
                tutorialText.setVisible(false);

                gameStatus = GameStatus.ePlaying;
                level.start(heroStatusDisplays);
                isReady = true;
            }
        }
    }

    /**
     * Reuses the Player already in the slot, resetting and reactivating it before a new hero is
     * spawned; a Player must exist there, as rejoinGame ensures.
     */
    private void respawnPlayerHero(int playerId) {
        if (isReady) {
            Player player = Players.getInstance().getPlayer(playerId);
            player.reset();
            player.isActive = true;

            Vector2 spawnPosition = new Vector2();
            level.getHeroSpawnPosition(spawnPosition);
            level.spawnHero(playerId, spawnPosition.x, spawnPosition.y);
        }
    }

    private void removePlayer(int playerId) {
        if (isReady) {
            // The hero is removed only while a level is running, but the registry entry below is
            // removed in every case.
            level.removeHero(playerId);
        }
        Players.getInstance().removePlayer(playerId);
    }

    // Game Over menu

    private void populateGameOverMenu() {
        // Each option closes the menu before handing control to the game, and the restart options
        // pass the choosing player.
        gameOverMenu.addOption("Restart Level", new ButtonMenu.OptionCallback() {
            @Override
            public void activated(int deviceId, int playerId) {
                hideGameOverMenu();
                game.restartLevel(playerId);
            }
        });
        gameOverMenu.addOption("Restart World", new ButtonMenu.OptionCallback() {
            @Override
            public void activated(int deviceId, int playerId) {
                hideGameOverMenu();
                game.restartWorld(playerId);
            }
        });
        gameOverMenu.addOption("Exit", new ButtonMenu.OptionCallback() {
            @Override
            public void activated(int deviceId, int playerId) {
                hideGameOverMenu();
                game.gameLost();
            }
        });
        gameOverMenu.itemsComplete();
    }

    private void showGameOverMenu() {
        // The cursor and both edge trackers are reset so edge detection starts from a centred
        // stick, then the "Game Over" header and menu are built inside the overlay.
        selectedMenuOption = 0;
        maxMenuOption = 2;

        menuStickStatus.lastStickX = 0;
        menuStickStatus.lastStickY = 0;

        menuPovStatus.lastStickX = 0;
        menuPovStatus.lastStickY = 0;

        overlayHeader.clear();
        Label gameOverLabel = new Label("Game Over", skin, "header");
        overlayHeader.add(gameOverLabel).center().spaceBottom(30);

        overlayTable.setBackground(panelBackground);

        overlayTable.clear();
        overlayTable.row();
        overlayTable.add(overlayHeader).pad(5, 5, 10, 5);

        overlayTable.row();

        overlayTable.add(gameOverMenu).pad(20, 5, 5, 5);
        overlayTable.setVisible(true);

        gameOverMenu.setBackground(null);
        gameOverMenu.setSelection(0);
        gameOverMenu.enable();
    }

    private void hideGameOverMenu() {
        // Also resets all four status panels before the restart or exit that follows.
        gameOverMenu.disable();

        overlayTable.clear();
        overlayTable.setVisible(false);

        for (int playerId = 0; playerId < 4; ++playerId) {
            heroStatusDisplays[playerId].reset();
        }
    }

    // Pause menu

    private void populatePauseMenu() {
        // Every pause callback acts only when the choosing player is the one holding the pause;
        // choices from anyone else do nothing.
        pauseMenu.addOption("Resume", new ButtonMenu.OptionCallback() {
            @Override
            public void activated(int deviceId, int playerId) {
                if (playerId == pausedByPlayer) {
                    hidePauseMenu(pausedByPlayer);
                }
            }
        });

        // Quit closes the pause, removes that player, and leaves the game when no active player
        // remains.
        pauseMenu.addOption("Quit", new ButtonMenu.OptionCallback() {
            @Override
            public void activated(int deviceId, int playerId) {
                if (playerId == pausedByPlayer) {
                    hidePauseMenu(pausedByPlayer);
                    removePlayer(playerId);

                    if (Players.getInstance().getActivePlayerCount() == 0) {
                        game.exitGame();
                    }
                }
            }
        });

        // Exit does not leave directly; it opens the confirmation popup.
        pauseMenu.addOption("Exit", new ButtonMenu.OptionCallback() {
            @Override
            public void activated(int deviceId, int playerId) {
                if (playerId == pausedByPlayer) {
                    showExitConfirmDialog(pausedByPlayer);
                }
            }
        });
        pauseMenu.itemsComplete();
    }

    private void refreshPauseMenu() {
        // Rebuilds the overlay for the current pausedByPlayer: "Paused", the player's label in
        // their PLAYER_COLOR entry (so pausedByPlayer must be a valid slot here), and a countdown
        // label only while pauseDisconnectTime is set.
        menuStickStatus.lastStickX = 0;
        menuStickStatus.lastStickY = 0;

        menuPovStatus.lastStickX = 0;
        menuPovStatus.lastStickY = 0;

        overlayHeader.clear();

        Label pauseLabel = new Label("Paused", skin, "header");
        overlayHeader.add(pauseLabel).center().spaceBottom(10);

        // Add player specific label to header
        Label playerLabel = new Label("Player " + (pausedByPlayer + 1), skin, "header");
        playerLabel.setColor(Constants.PLAYER_COLOR[pausedByPlayer]);

        overlayHeader.row();
        overlayHeader.add(playerLabel).center().spaceBottom(30);

        // Add disconnect label to header if required
        if (pauseDisconnectTime >= 0) {
            long remainingSeconds = (pauseDisconnectTime - System.currentTimeMillis()) / 1000L + 1;
            pauseTimerLabel = new Label("<Disconnected> " + String.valueOf(remainingSeconds), skin, "header");

            overlayHeader.row();
            overlayHeader.add(pauseTimerLabel).center().spaceBottom(30);
        } else {
            pauseTimerLabel = null;
        }

        overlayTable.setBackground(panelBackground);

        overlayTable.clear();
        overlayTable.row();

        overlayTable.add(overlayHeader).pad(5, 5, 10, 5);
        overlayTable.row();

        pauseMenu.setBackground(null);
        overlayTable.add(pauseMenu).pad(20, 5, 5, 5);
    }

    private void showPauseMenu(int playerId, boolean wasDisconnect) {
        // Takes the pause for playerId and pauses the level. A disconnect pause also starts the 10
        // s countdown; a manual pause leaves pauseDisconnectTime untouched, and that value is -1
        // after hidePauseMenu.
        pausedByPlayer = playerId;
        selectedMenuOption = 0;
        maxMenuOption = 2;

        if (wasDisconnect) {
            pauseDisconnectTime = System.currentTimeMillis() + DISCONNECT_RECONNECT_TIME;
        }

        refreshPauseMenu();
        overlayTable.setVisible(true);
        pauseMenu.enable();

        level.pause();
    }

    private void hidePauseMenu(int playerId) {
        // Closes the pause menu and clears the countdown. If any slot is flagged in
        // disconnectedDuringPause, the lowest one gets a disconnect pause at once; only when none
        // is flagged is pausedByPlayer cleared and the level resumed.
        pauseMenu.disable();

        overlayTable.clear();
        overlayTable.setVisible(false);

        pauseDisconnectTime = -1;
        if (pauseTimerLabel != null) {
            pauseTimerLabel = null;
        }

        for (int otherPlayerId = 0; otherPlayerId < disconnectedDuringPause.length; ++otherPlayerId) {
            if (disconnectedDuringPause[otherPlayerId]) {
                disconnectedDuringPause[otherPlayerId] = false;
                // Returning here skips unpause, so the level stays paused across the hand-over.
                showPauseMenu(otherPlayerId, true);
                return;
            }
        }

        // No other disconnects: can safely reset "paused by" state
        pausedByPlayer = -1;

        level.unpause();
    }

    private void populateExitConfirmMenu() {
        // "Cancel" returns to the pause menu; "Yes, Exit" closes both dialogs before asking the
        // game to exit.
        exitConfirmMenu.addOption("Cancel", new ButtonMenu.OptionCallback() {
            @Override
            public void activated(int deviceId, int playerId) {
                if (playerId == pausedByPlayer) {
                    hideExitConfirmDialog(pausedByPlayer);
                }
            }
        });

        exitConfirmMenu.addOption("Yes, Exit", new ButtonMenu.OptionCallback() {
            @Override
            public void activated(int deviceId, int playerId) {
                if (playerId == pausedByPlayer) {
                    hideExitConfirmDialog(pausedByPlayer);
                    hidePauseMenu(pausedByPlayer);

                    game.exitGame();
                }
            }
        });
        exitConfirmMenu.itemsComplete();
    }

    private void refreshExitConfirmDialog() {
        // Rebuilds the popup as a header row and a confirmation menu row, resetting the edge
        // trackers as the other menus do.
        menuStickStatus.lastStickX = 0;
        menuStickStatus.lastStickY = 0;

        menuPovStatus.lastStickX = 0;
        menuPovStatus.lastStickY = 0;

        popupContent.setBackground(darkBackground);

        popupContent.clear();

        popupHeader.setText("Really exit the game?");

        // Row # 1: dialog header
        popupContent.row();
        popupContent.add(popupHeader).center().spaceBottom(30);

        // Row # 2: exit menu (with its own highlight)
        popupContent.row();
        exitConfirmMenu.setBackground(null);
        popupContent.add(exitConfirmMenu).pad(20, 5, 5, 5);
    }

    private void showExitConfirmDialog(int playerId) {
        // Swaps the pause overlay for the popup. The pause menu is disabled and the overlay
        // hidden, so only exitConfirmMenu responds; onPauseMenuKeyDown and onPauseMenuKeyUp choose
        // between the two menus by the popup's visibility.
        selectedMenuOption = 0;
        maxMenuOption = 1;

        // Disable parent menu
        pauseMenu.disable();
        overlayTable.setVisible(false);

        // Prepare the confirmation dialog
        refreshExitConfirmDialog();

        // Places the container at the middle of the root table's size.
        popupDialog.setPosition(table.getWidth() / 2.0f, table.getHeight() / 2.0f);
        popupDialog.setVisible(true);
        popupDialog.layout();
        exitConfirmMenu.enable();
    }

    private void hideExitConfirmDialog(int playerId) {
        // Reverses showExitConfirmDialog, bringing back the pause overlay and its menu input.
        exitConfirmMenu.disable();

        popupDialog.setVisible(false);
        popupContent.clear();

        overlayTable.setVisible(true);
        pauseMenu.enable();
    }

    // Input processing

    public void onInputDeviceAdded(int deviceId) {
        // A device with no player (-1) is ignored.
        int playerId = Players.getInstance().getDevicePlayer(deviceId);
        if( playerId != -1 ) {
            this.onInputDeviceAdded(deviceId, playerId);
        }
    }

    public void onInputDeviceAdded(int deviceId, int playerId) {
        // Clear the disconnect status for players that show up again
        disconnectedDuringPause[playerId] = false;
        if (pausedByPlayer == playerId) {
            if (pauseDisconnectTime > -1) {
                pauseDisconnectTime = -1;
            }
            if (pauseTimerLabel != null) {
                refreshPauseMenu();
            }
        }
    }

    public void onInputDeviceRemoved(int deviceId) {
        int playerId = Players.getInstance().getDevicePlayer(deviceId);
        if( playerId != -1 ) {
            this.onInputDeviceRemoved(deviceId, playerId);
        }
    }

    public void onInputDeviceRemoved(int deviceId, int playerId) {
    }

    public void onPlayerDisconnected(int playerId) {
        // Only active players count. With no pause, the disconnect opens a counted pause; if the
        // same player already holds the pause, the countdown restarts; if someone else holds it,
        // the slot is flagged and hidePauseMenu turns it into a pause later.
        Player player = Players.getInstance().getPlayer(playerId);
        if (player != null && player.isActive) {
            if (pausedByPlayer == -1) {
                showPauseMenu(playerId, true);
            } else if (pausedByPlayer == playerId) {
                // Reset the timer to the full duration since the same player disconnected twice
                pauseDisconnectTime = System.currentTimeMillis() + DISCONNECT_RECONNECT_TIME;
                refreshPauseMenu();
            } else {
                // Another player has already paused: remember the disconnect for later
                disconnectedDuringPause[playerId] = true;
            }
        }
    }

    private boolean onGameOverMenuKeyDown(Controls.GameControl control, int deviceId, int playerId) {
        // Forwards to the game-over menu only in eGameOver and returns whether it did.
        boolean result = false;

        if (gameStatus == GameStatus.eGameOver) {

            gameOverMenu.processControlPress(control, deviceId, playerId);
            result = true;
        }

        return result;
    }

    private boolean onGameOverMenuKeyUp(Controls.GameControl control, int deviceId, int playerId) {
        boolean result = false;

        if (gameStatus == GameStatus.eGameOver) {

            gameOverMenu.processControlRelease(control, deviceId, playerId);
            result = true;
        }

        return result;
    }

    private boolean onPauseMenuKeyDown(Controls.GameControl control, int deviceId, int playerId) {
        // Returns true when the event came from the pausing player and was passed to whichever
        // menu is on top.
        boolean result = false;

        // Pause can only be controlled by the player who paused
        if (playerId != -1 && playerId == pausedByPlayer) {

            if (!popupDialog.isVisible()) {
                pauseMenu.processControlPress(control, deviceId, playerId);
            } else {
                exitConfirmMenu.processControlPress(control, deviceId, playerId);
            }
            result = true;
        }

        return result;
    }

    private boolean onPauseMenuKeyUp(Controls.GameControl control, int deviceId, int playerId) {
        boolean result = false;

        // Pause can only be controlled by the player who paused
        if (playerId != -1 && playerId == pausedByPlayer) {

            if (!popupDialog.isVisible()) {
                pauseMenu.processControlRelease(control, deviceId, playerId);
            } else {
                exitConfirmMenu.processControlRelease(control, deviceId, playerId);
            }
            result = true;
        }

        return result;
    }

    public boolean onKeyDown(int deviceId, int playerId, Controls.GameControl control) {
        // Presses from a device with no player or before the level is ready are dropped. The
        // pausing player's presses, and any player's presses during game over, go to the menu and
        // also to the level, and count as handled.
        boolean result = false;
        if (isReady && playerId != -1) {
            if (playerId == pausedByPlayer) {
                onPauseMenuKeyDown(control, deviceId, playerId);
                level.handleControlDown(playerId, control);
                result = true;
            } else if (gameStatus == GameStatus.eGameOver) {
                onGameOverMenuKeyDown(control, deviceId, playerId);
                level.handleControlDown(playerId, control);
                result = true;
            } else {
                // Don't send player pause down to level: processed at key UP
                if (control != Controls.GameControl.PAUSE) {
                    result = level.handleControlDown(playerId, control);
                }
            }
        }
        return result;
    }

    public boolean onKeyDown(int deviceId, Controls.GameControl control) {
        // Resolves the device's player, which may be -1, and defers to the player overload.
        int playerId = Players.getInstance().getDevicePlayer(deviceId);

        return this.onKeyDown(deviceId, playerId, control);
    }

    private void rejoinGame(int playerId, Player player) {
        // Rejoining works only after play has begun and while at least one hero is alive. A slot
        // with no Player gets a new one, and an inactive Player is respawned once game time passes
        // its rejoinTime.
        if (hasStarted) {
            if (level.heroCount() > 0) {
                if (player == null) {
                    addPlayer(playerId);

                } else if (!player.isActive) {
                    long now = GameTime.getGameTime();
                    if (now > player.rejoinTime) {
                        respawnPlayerHero(playerId);
                    }
                }
            }
        }
    }

    public boolean onKeyUp(int deviceId, int playerId, Controls.GameControl control) {
        // PAUSE acts here on release. In unpaused play an active player's PAUSE opens their pause
        // and an inactive or absent player's PAUSE asks to rejoin. While someone is paused, the
        // pausing player drives the menu and other active players' releases still reach the level.
        // While waiting, a PAUSE release adds the player and starts the level.
        boolean result = false;
        if (isReady) {
            if (gameStatus == GameStatus.ePlaying) {
                if (pausedByPlayer == -1 && !tutorialPause) {

                    Player player = Players.getInstance().getPlayer(playerId);
                    if (control == Controls.GameControl.PAUSE) {
                        if (player != null && player.isActive) {
                            // A player who joined at t=0 and releases PAUSE at t=3,000 ms gets no
                            // menu, while the same release at t=4,500 opens it; either way the
                            // release counts as handled.
                            if ((System.currentTimeMillis() - joinGameTime[playerId]) > JOIN_PAUSE_DELAY) {
                                showPauseMenu(playerId, false);
                            }
                            result = true;
                        } else {
                            rejoinGame(playerId, player);
                            result = true;
                        }
                    } else {
                        result = level.handleControlUp(playerId, control);
                    }
                } else if (pausedByPlayer == playerId) {
                    if (control != Controls.GameControl.PAUSE) {
                        level.handleControlUp(playerId, control);
                    }

                    onPauseMenuKeyUp(control, deviceId, playerId);
                    result = true;
                } else if (tutorialPause) {
                    level.handleControlUp(playerId, control);
                } else {
                    Player player = Players.getInstance().getPlayer(playerId);
                    if (player != null && player.isActive) {
                        // Don't send player pause to level
                        if (control != Controls.GameControl.PAUSE) {
                            result = level.handleControlUp(playerId, control);
                        }
                    } else if (control == Controls.GameControl.PAUSE) {
                        rejoinGame(playerId, player);
                        result = true;
                    }
                }
            } else if (gameStatus == GameStatus.eGameOver) {
                // During game over PAUSE is kept from the level but still reaches the menu below.
                if (control != Controls.GameControl.PAUSE)
                {
                    level.handleControlUp(playerId, control);
                }
                onGameOverMenuKeyUp(control, deviceId, playerId);
                result = true;
            }
        } else if (gameStatus == GameStatus.eWaitingForPlayers) {
            if (control == Controls.GameControl.PAUSE) {
                // A device without a player is given one before it joins.
                if (playerId == -1) {
                    playerId = Players.getInstance().addDevicePlayer(deviceId);
                    Gdx.app.log("MetalGlove", "Player " + playerId + " on device " + deviceId + " joined but required new player ID: starting the game");
                }

                Gdx.app.log("MetalGlove", "Player " + playerId + " on device " + deviceId + " joined: starting the game");
                addPlayer(playerId);
                result = true;
            }
        }

        return result;
    }

    public boolean onKeyUp(int deviceId, Controls.GameControl control) {
        // During play, an unassigned device that releases PAUSE gets a new player slot and joins,
        // unless a game-over or level-end delay has started; devices that have a player go through
        // the player overload. While waiting, only an unassigned device's PAUSE is handled here.
        boolean result = false;
        int playerId = Players.getInstance().getDevicePlayer(deviceId);

        if (isReady) {

            if (control == Controls.GameControl.PAUSE && playerId == -1) {
                if (gameOverEndTime == 0) // Do not allow pause to be triggered after the game's lost!
                {
                    playerId = Players.getInstance().addDevicePlayer(deviceId);
                    addPlayer(playerId);
                    result = true;
                }
            } else if (playerId != -1) {
                result = this.onKeyUp(deviceId, playerId, control);
            }
        } else if (gameStatus == GameStatus.eWaitingForPlayers) {
            if (control == Controls.GameControl.PAUSE && playerId == -1) {
                Gdx.app.error("MetalGlove", "No player for device " + deviceId + ": adding new player and starting the game.");
                playerId = Players.getInstance().addDevicePlayer(deviceId);
                addPlayer(playerId);
                result = true;
            }
        }

        return result;
    }

    public boolean onControlMoved(int deviceId, int playerId, Controls.GameControl control, float value) {
        // Stick motion becomes menu steps by edge detection against lastStickY: crossing
        // ANALOG_TOLERANCE outward is a press, coming back inside is a release, and positive
        // values mean MOVE_DOWN. Moving from 0 past the tolerance presses MOVE_DOWN, staying there
        // sends nothing more, and returning to 0 releases it.
        boolean result = false;

        boolean isPausedByDevicePlayer = playerId != -1 && playerId == pausedByPlayer;

        if (isReady) {
            if (gameStatus == GameStatus.eGameOver) {
                if (control == Controls.GameControl.VERTICAL_STICK_MOVE) {

                    result = true;

                    // Releases are checked before presses, so a swing from far down to far up
                    // releases MOVE_DOWN and presses MOVE_UP in the same call.
                    if (value <= Controls.ANALOG_TOLERANCE && menuStickStatus.lastStickY > Controls.ANALOG_TOLERANCE) {
                        onGameOverMenuKeyUp(Controls.GameControl.MOVE_DOWN, deviceId, playerId);
                    } else if (value >= -Controls.ANALOG_TOLERANCE && menuStickStatus.lastStickY < -Controls.ANALOG_TOLERANCE) {
                        onGameOverMenuKeyUp(Controls.GameControl.MOVE_UP, deviceId, playerId);
                    }

                    if (value > Controls.ANALOG_TOLERANCE && menuStickStatus.lastStickY <= Controls.ANALOG_TOLERANCE) {
                        onGameOverMenuKeyDown(Controls.GameControl.MOVE_DOWN, deviceId, playerId);
                    } else if (value < -Controls.ANALOG_TOLERANCE && menuStickStatus.lastStickY >= -Controls.ANALOG_TOLERANCE) {
                        onGameOverMenuKeyDown(Controls.GameControl.MOVE_UP, deviceId, playerId);
                    }

                    menuStickStatus.lastStickY = value;
                }
                // The level always gets the raw value here, but the result is true only for the
                // vertical stick.
                level.handleAnalogControl(playerId, control, value); // Pass the input along to the level
            } else if (gameStatus == GameStatus.ePlaying && isPausedByDevicePlayer) {
                if (control == Controls.GameControl.VERTICAL_STICK_MOVE) {

                    result = true;

                    if (value <= Controls.ANALOG_TOLERANCE && menuStickStatus.lastStickY > Controls.ANALOG_TOLERANCE) {
                        onPauseMenuKeyUp(Controls.GameControl.MOVE_DOWN, deviceId, playerId);
                    } else if (value >= -Controls.ANALOG_TOLERANCE && menuStickStatus.lastStickY < -Controls.ANALOG_TOLERANCE) {
                        onPauseMenuKeyUp(Controls.GameControl.MOVE_UP, deviceId, playerId);
                    }

                    if (value > Controls.ANALOG_TOLERANCE && menuStickStatus.lastStickY <= Controls.ANALOG_TOLERANCE) {
                        onPauseMenuKeyDown(Controls.GameControl.MOVE_DOWN, deviceId, playerId);
                    } else if (value < -Controls.ANALOG_TOLERANCE && menuStickStatus.lastStickY >= -Controls.ANALOG_TOLERANCE) {
                        onPauseMenuKeyDown(Controls.GameControl.MOVE_UP, deviceId, playerId);
                    }

                    menuStickStatus.lastStickY = value;
                }
                level.handleAnalogControl(playerId, control, value); // Pass the input along to the level
            } else if (playerId != -1 && pausedByPlayer != playerId) {
                result = level.handleAnalogControl(playerId, control, value);
            }
        }
        return result;
    }

    public boolean onControlMoved(int deviceId, Controls.GameControl control, float value) {
        int playerId = Players.getInstance().getDevicePlayer(deviceId);

        return this.onControlMoved(deviceId, playerId, control, value);
    }


    public boolean onPovChanged(int deviceId, int playerId, Controls.GameControl control, PovDirection dir) {
        // Same edge detection as onControlMoved, on the POV's y after Controls.povToAnalog,
        // tracked in its own menuPovStatus. The synthetic MOVE_UP and MOVE_DOWN events go through
        // the full onKeyUp and onKeyDown handlers, which route them to the right menu and to the
        // level.
        boolean result = false;

        if (isReady) {
            // povDir is shared and overwritten on each call, and the level receives this same
            // vector.
            Controls.povToAnalog(dir, povDir);

            if (gameStatus == GameStatus.eGameOver || (gameStatus == GameStatus.ePlaying && playerId != -1 && playerId == pausedByPlayer)) {
                if (control == Controls.GameControl.MOVE) {

                    result = true;

                    if (povDir.y <= Controls.ANALOG_TOLERANCE && menuPovStatus.lastStickY > Controls.ANALOG_TOLERANCE) {
                        onKeyUp(deviceId, playerId, Controls.GameControl.MOVE_DOWN);

                    } else if (povDir.y >= -Controls.ANALOG_TOLERANCE && menuPovStatus.lastStickY < -Controls.ANALOG_TOLERANCE) {
                        onKeyUp(deviceId, playerId, Controls.GameControl.MOVE_UP);
                    }

                    if (povDir.y > Controls.ANALOG_TOLERANCE && menuPovStatus.lastStickY <= Controls.ANALOG_TOLERANCE) {
                        onKeyDown(deviceId, playerId, Controls.GameControl.MOVE_DOWN);

                    } else if (povDir.y < -Controls.ANALOG_TOLERANCE && menuPovStatus.lastStickY >= -Controls.ANALOG_TOLERANCE) {
                        onKeyDown(deviceId, playerId, Controls.GameControl.MOVE_UP);
                    }

                    menuPovStatus.lastStickY = povDir.y;
                }
                level.handlePovControl(playerId, control, povDir); // Pass the input along to the level
            } else if (playerId != -1 && pausedByPlayer != playerId) {
                result = level.handlePovControl(playerId, control, povDir);
            }
        }

        return result;
    }

    public boolean onPovChanged(int deviceId, Controls.GameControl control, PovDirection dir) {
        int playerId = Players.getInstance().getDevicePlayer(deviceId);

        return this.onPovChanged(deviceId, playerId, control, dir);
    }

    @Override
    public boolean onPointerMoved(int deviceId, float x, float y) {
        return false;
    }

    @Override
    public boolean onPointerMoved(int deviceId, int playerId, float x, float y) {
        return false;
    }
}
