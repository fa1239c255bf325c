/*
 * Shows a world's title, leaderboard, briefing image and text before play, then lets the player
 * start the world or buy it. setWorld loads the world's assets first, show resets the per-visit
 * flags, and setWorldIsReady marks loading done. render opens input once two seconds have passed
 * and the world is loaded. showUI rebuilds the layout and chooses the footer: a loading spinner,
 * Continue, Buy, or a purchasing-unavailable notice. A key-up SELECT either starts the game for a
 * player or begins a purchase, and the purchase callbacks set flags that render acts on in the
 * next frame.
 */
package com.dortaren.glove.screen;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Linear;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.dortaren.glove.Controls;
import com.dortaren.glove.Glove;
import com.dortaren.glove.Player;
import com.dortaren.glove.Players;
import com.dortaren.glove.SoundSystem;
import com.dortaren.glove.WorldInfo;
import com.dortaren.glove.animation.ImageAccessor;
import com.dortaren.glove.purchases.IProduct;
import com.dortaren.glove.ui.ControllerButton;
import com.dortaren.glove.ui.Leaderboard;

import java.util.ArrayList;

public class WorldSplashScreen extends AbstractMenuScreen implements IPurchaseScreen
{
	
	/**
	 * Set by setWorldIsReady and cleared by show; render copies it into allowInput once the delay
	 * has passed.
	 */
	private boolean isLoaded;
	private TweenManager tweenManager;
	/**
	 * Controls whether showUI shows the spinner or a footer, and whether onKeyUp reacts at all.
	 */
	private boolean allowInput = false;
	private float splashDisplayTime = 0;
	public String worldName = "";
	public String briefingText = "";
	public Image worldImage;
	
	private boolean needRefresh = false;
	/**
	 * Set when a purchase begins; it freezes the splash timer and blocks input until a purchase
	 * callback clears it.
	 */
	private boolean busyPurchasing = false;
	/**
	 * Only setPurchaseUnavailable changes this, and it only clears it, so once cleared the Buy
	 * footer is not offered again on this screen.
	 */
	private boolean canPurchase = true;
	private Table footer;
	private Table unownedFooter;
	private Label buyLabel;
	private Table noPurchaseFooter;
	private Table loading;
	private Image spinnerImage;
	private Tween spinnerTween;
	Table worldTable;
	Leaderboard scoreTable;
	Table briefingTable;
	/**
	 * Set by startGame; it stops render's timer and refresh handling so the UI stays on the
	 * loading footer.
	 */
	private boolean starting;
	
	
	public WorldSplashScreen(Glove game)
	{
		super(game, true);
		
		// The game's shared manager; render updates it every frame, which is what turns the
		// spinner.
		tweenManager = game.getTweenManager();
		
		// The footer tables are built once here and swapped into the main table by showUI.
		footer = new Table( skin );
		Image buttonImage = ControllerButton.getButtonImage( "MENU_SELECT");
		footer.add( buttonImage );
		Label continueLabel = new Label(" Continue", skin);
		footer.add( continueLabel).align(Align.left);
		footer.layout();		
		
		unownedFooter = new Table( skin );
		buttonImage = ControllerButton.getButtonImage( "MENU_SELECT");
		buyLabel = new Label(" Buy Now", skin);
		unownedFooter.add( buttonImage );
		unownedFooter.add( buyLabel).align(Align.left);
		unownedFooter.layout();
		
		
		
		noPurchaseFooter = new Table(skin);
		Label exitLabel = new Label("Purchasing not available.", skin);
		noPurchaseFooter.add( exitLabel ).align(Align.center);
		noPurchaseFooter.row();
		buttonImage = ControllerButton.getButtonImage( "MENU_SELECT");
		Table buttonFooter = new Table( skin );
		buttonFooter.add( buttonImage );
		exitLabel = new Label(" Exit", skin);
		buttonFooter.add( exitLabel).align(Align.left);
		noPurchaseFooter.add( buttonFooter );
		noPurchaseFooter.layout();
		
		
		loading = new Table(skin);
		spinnerImage = new Image(skin, "spinner");
		// The spinner tween in showUI rotates the image around this point.
		spinnerImage.setOrigin(30, 30);
		Label loadingLabel = new Label("  LOADING", skin);
		loading.add( spinnerImage );
		loading.add( loadingLabel ).align(Align.left);
		loading.layout();
		
		worldTable = new Table(skin);
		scoreTable = new Leaderboard(game);
		briefingTable = new Table(skin);
	}
	
	@Override
	public void hide() {
		// Make sure the pending spinner tween is killed
		if (spinnerTween != null) {
			spinnerTween.kill();
			spinnerTween = null;
		}
		super.hide();
	}
	
	

	/**
	 * A playerId of -1 means the device has no player yet, so a device player is added first. If
	 * the registry still has no Player for the id, a blank-named one is registered. The player is
	 * then marked active.
	 */
	private void startGame(int deviceId, int playerId) 
	{	
		if (playerId == -1)
		{
			playerId = Players.getInstance().addDevicePlayer(deviceId);
			Gdx.app.log("MetalGlove", "WorldSplashScreend assigned new player " + playerId + " for device " + deviceId);
		}
		Player startingPlayer = Players.getInstance().getPlayer(playerId);
		if (startingPlayer == null)
		{
			startingPlayer = new Player();
			startingPlayer.name = "";
			Players.getInstance().addPlayer(playerId, startingPlayer);
		}
		startingPlayer.isActive = true;
		
		SoundSystem.getInstance().fadeInMusic( "ui", "menu_loop", 5f );
		

		// With allowInput false and starting true, the showUI call below shows the loading footer
		// and no further key presses are handled.
		allowInput = false;
		starting = true;
		showUI();
		game.startGame();
	}

	

	/**
	 * Must run before showUI, which reads worldImage and briefingText. Each call creates a new
	 * Texture from the world's folder and disposes the previous one.
	 */
	public void setWorld(String worldName) 
	{
		this.worldName = worldName;
		if (worldImage != null) disposeTexture(worldImage);
		this.worldImage = new Image(new Texture( game.getAssetResolver().resolve("data/worlds/" + worldName + "/briefing.png")));
		briefingText = game.getAssetResolver().resolve("data/worlds/" + worldName + "/briefing.txt").readString();
	}
	
	
	/**
	 * Input still waits for render's two-second check, so this only rebuilds the UI, which keeps
	 * showing the spinner.
	 */
	public void setWorldIsReady() 
	{
		isLoaded = true;
		showUI();
	}
	
	

	@Override
	public void show() 
	{
		// Resetting these on every show restarts the two-second delay and the loading wait for
		// each visit.
		allowInput = false;
		starting = false;
		isLoaded = false;
		splashDisplayTime  = 0f;
		super.show();
	}
	

	@Override
	public void showUI()
	{
		// Clears and rebuilds everything on each call. worldName must be a key of the world list,
		// because the lookup result is used without a check.
		boolean isOwned = false;
		
		table.clear();
		WorldInfo world = game.getWorldList().byName.get(worldName);
		table.add( world.displayName).top();
		table.row();
		worldTable.clear();		
		scoreTable.setWorld(worldName);
		scoreTable.refresh();
		worldTable.add( scoreTable ).minWidth(800f).expandX();
		
		NinePatchDrawable briefingBackground = new NinePatchDrawable();
		briefingBackground.setPatch( skin.getPatch("default-pane") );
		Label briefingLabel = new Label(briefingText, skin, "body");
		briefingLabel.setWrap(true);
		briefingLabel.setAlignment(0, Align.center);
		briefingTable.clear();
		briefingTable.add( worldImage ).center().top().size(256,256).pad(20);
		briefingTable.row();
		briefingTable.setBackground(briefingBackground);
		briefingTable.add( briefingLabel ).width(700).padBottom(20);
		worldTable.add( briefingTable ).width(750).expandY().padLeft(50);
		table.add( worldTable ).expandY();
		table.row();
		
		// Ownership is checked again on every rebuild, so after a purchase the Buy footer is
		// replaced by Continue.
		if (allowInput)
		{
			if (spinnerTween != null) {
				spinnerTween.kill();
				spinnerTween = null;
			}
			
			// A world with no productId counts as owned. A world with a productId is owned only if
			// the game reports that product as owned.
			if (world.productId != null && !game.ownsProduct(world.productId))
			{
				isOwned = false;
			}
			else
			{
				isOwned = true;
			}
			
			if (isOwned)
			{
				table.add( footer ).bottom();
			}
			else if (canPurchase)
			{
				// The price is added only when product info is available; otherwise the label
				// keeps its earlier text, which starts as " Buy Now".
				IProduct productInfo = game.getProductPurchaseInfo(world.productId);
				if (productInfo != null)
				{
					buyLabel.setText( " Buy now for " + productInfo.getPrice());
					unownedFooter.layout();
				}
				
				table.add( unownedFooter ).bottom();
			}
			else
			{
				table.add( noPurchaseFooter ).bottom();
			}
		}
		else
		{
			table.add( loading ).bottom().align(Align.center);
			
			if (spinnerTween == null) {
				// Rotates by -360 degrees every 0.3 s, repeating without end at a linear rate. It
				// is created only when none exists, so repeated rebuilds during loading do not
				// stack tweens; it is killed when input opens or in hide.
				spinnerTween = Tween.to(spinnerImage, ImageAccessor.ROTATION, 0.3f).targetRelative(-360f).repeat(-1, 0f).start(this.tweenManager).ease(Linear.INOUT);
			}
		}
		
		table.layout();
	}
	


	@Override
	public void render(float delta)
	{
		if (!starting)
		{
			if (!busyPurchasing)
			{
				// Input opens once the splash has shown for two seconds and the world is loaded
				splashDisplayTime += delta;
				if ( splashDisplayTime > 2f)
				{
					// Rebuilds only on the change from blocked to allowed. For example, if loading
					// finishes at 1.5 s, the first frame past 2 s sets allowInput and calls showUI
					// once.
					boolean wasAllowed = allowInput;
					allowInput = isLoaded;
					if (!wasAllowed && allowInput) showUI();
				}
			}
			// Purchase callbacks set needRefresh, a success together with clearing busyPurchasing.
			// The rebuild itself runs here in render.
			if (needRefresh)
			{
				needRefresh = false;
				showUI();
			}
		}
		
		// Runs even while starting, so the spinner keeps turning during game startup.
		tweenManager.update(delta);
		super.render(delta);
	}



	@Override
	public boolean onKeyDown(int deviceId, Controls.MenuControl control) {
		// Only key-up events act on this screen; key-down returns false here.
		return false;
	}


	@Override
	public boolean onKeyUp(int deviceId, Controls.MenuControl control) {
		// Forwarding -1 makes startGame create a player for the device.
		return onKeyUp(deviceId, -1, control);
	}
	
	
	@Override
	public boolean onKeyDown(int deviceId, int playerId, Controls.MenuControl control) {
		return false;
	}


	@Override
	public boolean onKeyUp(int deviceId, int playerId, Controls.MenuControl control) 
	{
		// While input is blocked the event still counts as handled, so blocked presses are
		// swallowed rather than passed on.
		boolean result = true;
		if (allowInput && !busyPurchasing && inputEnabled)
		{
			result = false;
			switch(control)
			{
			case SELECT:
			{
				SoundSystem.getInstance().playOneShot("ui", "selected");
				WorldInfo worldInfo = game.getWorldList().byName.get(worldName);
				boolean isOwned;
				if (worldInfo.productId != null && !game.ownsProduct(worldInfo.productId))
				{
					isOwned = false;
				}
				else
				{
					isOwned = true;
				}
				
				if (isOwned)
				{
					startGame(deviceId, playerId);
				}
				else if (canPurchase)
				{
					// Set before the call so that any callback that arrives clears it afterwards.
					busyPurchasing = true;
					game.purchaseProduct(worldInfo.productId);
				}
				result = true;
				break;
			}
			
			case CANCEL:
			{
				SoundSystem.getInstance().playOneShot("ui", "selected");
				game.showPreviousScreen();
				
				result = true;
				break;
			}
			
			default:
				break;
			}
		}
		return result;
	}



	@Override
	public void setAllProducts(ArrayList<IProduct> products) {
	}
	

	@Override
	public synchronized void setPurchaseUnavailable() {
		// render picks up needRefresh on its next frame and rebuilds with the no-purchase footer.
		canPurchase = false;
		needRefresh = true;
	}

	@Override
	public synchronized void addPurchasedProduct( IProduct product ) {
		// The rebuild re-queries ownership, which switches the footer to Continue.
		needRefresh = true;
		busyPurchasing = false;
	}
	
	
	@Override
	public synchronized void failedPurchaseProduct(int resultCode, String message) {
		// No refresh is requested, so the Buy footer stays and SELECT can retry.
		busyPurchasing = false;
	}
	
	
	@Override
	public synchronized void cancelPurchaseProduct() {
		busyPurchasing = false;
	}

	

	@Override
	public void refreshPurchases() {
	}



	@Override
	protected void showGame() {
	}



	@Override
	public void enableInput() {;}



	@Override
	public void disableInput() {;}
	

}
