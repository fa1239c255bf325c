/*
 * Drives the whole game: it owns the shared atlases, skeletons and data lists, every screen, the
 * single Level being played, the input-control tables and the purchase state, and the rest of the
 * game reaches them through its getters. create sets up tweening, the asset manager and sound
 * categories, then shows the splash screen; initData loads the data and builds the screens, and
 * most other methods use what it creates, so it has to run first. Each render frame advances
 * asynchronous asset loading, then waitForLevelLoad turns a finished map load into an initialized,
 * ready level and tells the waiting screen. Raw device events are translated into game or menu
 * controls, using per-device tables before the default ones, and are passed to the play screen or
 * the current menu screen.
 */
package com.dortaren.glove;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import box2dLight.Light;
import box2dLight.RayHandler;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetErrorListener;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.controllers.PovDirection;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Logger;
import com.esotericsoftware.spine.SkeletonBinary;
import com.esotericsoftware.spine.SkeletonData;
import com.dortaren.glove.Controls.GameControl;
import com.dortaren.glove.Controls.MenuControl;
import com.dortaren.glove.animation.AnimSpeeds;
import com.dortaren.glove.animation.EntityAnimState;
import com.dortaren.glove.animation.ImageAccessor;
import com.dortaren.glove.animation.LightAccessor;
import com.dortaren.glove.animation.PhysicsAccessor;
import com.dortaren.glove.animation.SkellyAnimation;
import com.dortaren.glove.animation.SpriteAccessor;
import com.dortaren.glove.animation.SpriteColorEffectAccessor;
import com.dortaren.glove.component.Physics;
import com.dortaren.glove.component.Sprite;
import com.dortaren.glove.purchases.IProduct;
import com.dortaren.glove.purchases.IPurchaseListener;
import com.dortaren.glove.purchases.PurchaseManager;
import com.dortaren.glove.screen.AbstractMenuScreen;
import com.dortaren.glove.screen.AbstractScreen;
import com.dortaren.glove.screen.CreditsScreen;
import com.dortaren.glove.screen.IdleMenuScreen;
import com.dortaren.glove.screen.LevelReloadSplashScreen;
import com.dortaren.glove.screen.LevelScoreScreen;
import com.dortaren.glove.screen.MenuScreen;
import com.dortaren.glove.screen.OptionsScreen;
import com.dortaren.glove.screen.PlayScreen;
import com.dortaren.glove.screen.PrecacheScreen;
import com.dortaren.glove.screen.PurchaseScreen;
import com.dortaren.glove.screen.ScreenAnimation;
import com.dortaren.glove.screen.ScreenAnimationAccessor;
import com.dortaren.glove.screen.SplashScreen;
import com.dortaren.glove.screen.WorldExitScreen;
import com.dortaren.glove.screen.WorldSelectScreen;
import com.dortaren.glove.screen.WorldSplashScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Also serves as the asset manager's error listener, so a failed load is logged instead of being
 * thrown from the listener.
 */
public class Glove extends Game implements AssetErrorListener {
	/**
	 * Appended when building a map path: a level named "x" is loaded from "maps/x.tmx".
	 */
	final static String MAP_EXT = ".tmx";
	/**
	 * Camera viewport width in world units; initData pairs it with a height of 16.875, and 30 /
	 * 16.875 = 1.777..., a 16:9 view.
	 */
	final static float HORIZONTAL_TILE_COUNT = 30;
	
	public static boolean supportsLighting = true;
	
	/**
	 * These subclasses only give the map types short names; ControlInfoMap maps a control name to
	 * its key code, description and control type.
	 */
	class ControlInfoMap extends HashMap<String, ControlSpec> { }
	/**
	 * Maps a key code, axis index or POV id to the game control it triggers.
	 */
	class GameControlMap extends HashMap<Integer, GameControl> { }
	/**
	 * Same keying as GameControlMap, but yields menu controls.
	 */
	class MenuControlMap extends HashMap<Integer, MenuControl> { }
	
	/**
	 * Flipped by DebugInputProcessor; copied into the level only while the play screen is showing.
	 */
	public boolean showPhysDebug = false;
	public boolean debugControls = false;
	/**
	 * One-step back history, written by switchToScreen and consumed by showPreviousScreen; screens
	 * set through setScreen directly leave it unchanged.
	 */
	private AbstractScreen previousScreen = null;
	/**
	 * The splash screen is built in create and the precache screen in splashScreenDone; initData
	 * builds the rest.
	 */
	private PlayScreen playScreen;
	private SplashScreen splashScreen;
	private PrecacheScreen precacheScreen;
	private MenuScreen menuScreen;
	private IdleMenuScreen idleMenuScreen;
	private LevelScoreScreen levelScoreScreen;
	private LevelReloadSplashScreen levelReloadSplashScreen;
	private CreditsScreen creditsScreen;
	private PurchaseScreen purchaseScreen;
	private OptionsScreen optionsScreen;
	private WorldSelectScreen worldSelectScreen;
	private WorldSplashScreen worldSplashScreen;
	private WorldExitScreen worldExitScreen;
	/**
	 * One Level object is reused for every map: unloadLevel cleans it up and waitForLevelLoad
	 * initializes it again with the next loaded map.
	 */
	private Level level;
	
	private TweenManager tweenManager;
	private HighScoreList highScoreList = new HighScoreList();
	public TutorialSystem tutorialSystem = new TutorialSystem();
	private AssetManager assetManager;
	private OrthographicCamera camera;
	private Skin uiSkin;
	private TextureAtlas uiAtlas;
	/**
	 * Package-private atlases and animation lists, all filled by initData.
	 */
	TextureAtlas heroTextureAtlas;
	AnimationList heroAnimations;
	TextureAtlas commonLevelTextureAtlas;
	AnimationList commonLevelAnimations;
	TextureAtlas monsterTextureAtlas;
	AnimationList monsterAnimations;
	/**
	 * Keyed by monster name, whereas monsterSkellyAnimSpeeds is keyed by skeleton name, so several
	 * monsters sharing a skeleton share one speed entry.
	 */
	HashMap<String, SkeletonData> monsterSkeletonData;
	HashMap<String, AnimSpeeds> monsterSkellyAnimSpeeds;
	SkeletonData[] heroSkeletonData = new SkeletonData[2];  // 0 : right-handed, 1 : left-handed
	/**
	 * Loaded from the monster list file in initData; its entries drive skeleton loading and sound
	 * preloading.
	 */
	MonsterList monsterList;
	SpawnerDefList spawnerDefs;
	private WorldList worldList;
	private ProductList productList;
	
	/**
	 * Holds ids bought directly plus ids granted through another product's providedProductIds or
	 * providesAllContent; PurchaseListListener clears and rebuilds it.
	 */
	private HashSet<String> ownedProductIds = new HashSet<String>(32);
	/**
	 * Store-side product details keyed by product id; ProductListListener overwrites entries but
	 * never removes them.
	 */
	private HashMap<String, IProduct> productPurchaseInfo = new HashMap<String, IProduct>();
	private PurchaseManager purchaseManager;
	/**
	 * Set through setControls; while null, initData registers no default controls and adds no
	 * controller listener.
	 */
	private GloveControllerInput controllerListener = null;
	/**
	 * Set by restartLevel and restartWorld so waitForLevelLoad tells the reload splash screen when
	 * the level is ready, then cleared there.
	 */
	boolean isReloadingLevel = false;
	/**
	 * Must be set before initData, which reads the "Tutorials" setting from it without a null
	 * check.
	 */
	private IPreferences preferences;
	
	/**
	 * Stays null when the menu background image cannot be found; dispose checks for that.
	 */
	private Texture menuBackgroundTexture;
	
	/**
	 * pause and resume touch the sound system only after create has initialized it.
	 */
	private boolean created = false;
	/**
	 * Name of the map being played; null after a world ends, which restartLevel treats as "nothing
	 * to reload".
	 */
	private String currentLevelName;
	private String currentLevelPath;
	
	/**
	 * When true, initData clears each world's stored scores before loading them.
	 */
	private boolean resetHighScores = false;
	
	/**
	 * True once the map asset has loaded and level.initialize has run; levelIsReady additionally
	 * needs level.updateInit to have finished.
	 */
	boolean levelIsLoaded;
	boolean levelIsReady;
	/**
	 * Set in levelComplete when no next level exists, from whether any exit was reached;
	 * advanceToNextLevel reads it.
	 */
	boolean isVictory;
	
	/**
	 * Installed once, by setAssetResolver or by create's default, and shared by the asset manager,
	 * sound system, map loader and data loaders.
	 */
	GloveFileHandleResolver assetResolver = null;
	
	/**
	 * create adds the debug processor to it; other processors can be added through
	 * getInputMultiplexer.
	 */
	InputMultiplexer inputMultiplexer = new InputMultiplexer();
	
	DebugInputProcessor debugInputProc = new DebugInputProcessor();
	
	/**
	 * Sound names under the "hero" category, preloaded by preloadSounds.
	 */
	private final String[] PRELOAD_HERO_SOUNDS = {
		"death",
		"gothit",
		"spawn",
		"bomb",
		"laser",
		"plasma",
		"plasma_charge",
		"plasma_charge_short",
		"stun",
	};
	
	/**
	 * Sound names under the "ui" category, preloaded by preloadSounds.
	 */
	private String[] PRELOAD_UI_SOUNDS = {
		"selected",
		"selection_change",
	};
	
	// Default Controls
	ControlInfoMap controls = new ControlInfoMap();
	/**
	 * Default tables are keyed by key code, axis index or POV id; each device* table holds the
	 * same kind of map per device id, and the lookup methods try it first.
	 */
	GameControlMap gamekeymap = new GameControlMap();
	MenuControlMap menukeymap = new MenuControlMap();  // for keys, mouse buttons
	HashMap<Integer, ControlInfoMap> devicecontrols = new HashMap<Integer, ControlInfoMap>();
	HashMap<Integer, GameControlMap> devicegamekeymap = new HashMap<Integer, GameControlMap>();
	HashMap<Integer, MenuControlMap> devicemenukeymap = new HashMap<Integer, MenuControlMap>();
	
	GameControlMap gameaxismap = new GameControlMap();  // for controller axes
	MenuControlMap menuaxismap = new MenuControlMap();  // for controller axes
	HashMap<Integer, GameControlMap> devicegameaxismap = new HashMap<Integer, GameControlMap>();
	HashMap<Integer, MenuControlMap> devicemenuaxismap = new HashMap<Integer, MenuControlMap>();
	
	GameControlMap gamepovmap = new GameControlMap();  // for dpad/pov
	MenuControlMap menupovmap = new MenuControlMap();  // for dpad/pov
	HashMap<Integer, GameControlMap> devicegamepovmap = new HashMap<Integer, GameControlMap>();
	HashMap<Integer, MenuControlMap> devicemenupovmap = new HashMap<Integer, MenuControlMap>();
	
	/**
	 * Stays "none" until setCurrentPlatform is called.
	 */
	private String currentPlatform = "none";
	public void setCurrentPlatform(String platform) {
		currentPlatform = platform;
	}
	public String getCurrentPlatform() { return currentPlatform; }
	
	/**
	 * Adds the id plus everything the product grants: buying a product whose providedProductIds
	 * are {"a","b"} adds three ids, and one with providesAllContent adds every product in the
	 * list. Needs productList, so it must not run before initData; an unknown id is logged and
	 * only itself is recorded.
	 */
	private void addOwnedProduct(String productId) {
		ownedProductIds.add(productId);
		ProductInfo info = productList.byName.get(productId);
		boolean ownsAll = false;
		if (info != null) {
			ownedProductIds.addAll(Arrays.asList(info.providedProductIds));
			if (info.providesAllContent)
				ownsAll = true;
		} else {
			Gdx.app.log("MetalGlove", "Missing product information for "+productId);
		}
		
		// If the current purchase provides all the content in the game, then ensure that 
		// is covered by adding all other product names to the set as well
		if (ownsAll)
			for (ProductInfo otherInfo : productList.products)
				ownedProductIds.add(otherInfo.productId);
	}
	
	@Override
	public void error(AssetDescriptor asset, Throwable throwable) {
        Gdx.app.error("MetalGlove", "Failed to load asset '" + asset.fileName + "': " + throwable);
        throwable.printStackTrace();
	}
	
	/**
	 * Only the first resolver is kept; it must arrive before create, which otherwise installs a
	 * default resolver and makes later calls do nothing.
	 */
	public void setAssetResolver(GloveFileHandleResolver resolver) {
		if (assetResolver == null) {
			assetResolver = resolver;
		}
	}
	
	@Override
	public void create() {
		if (assetResolver == null) {
			assetResolver = new GloveFileHandleResolver();
		}
		inputMultiplexer.addProcessor(debugInputProc);
		
		tweenManager = new TweenManager();
		// Lets each registered accessor tween up to four values in one tween.
		Tween.setCombinedAttributesLimit(4);
		Tween.registerAccessor(Sprite.class, new SpriteAccessor());
		Tween.registerAccessor(Light.class, new LightAccessor());
		Tween.registerAccessor(Image.class, new ImageAccessor());
		Tween.registerAccessor(Physics.class, new PhysicsAccessor());
		Tween.registerAccessor(ScreenAnimation.class, new ScreenAnimationAccessor());
		Tween.registerAccessor(SpriteColorEffect.class, new SpriteColorEffectAccessor());
		
		assetManager = new AssetManager(assetResolver);
		assetManager.setLogger(new Logger("MetalGlove", Application.LOG_DEBUG));
		assetManager.setErrorListener(this);
		// Maps load through the game's own TMX loader, which accepts the loadedCallback parameters
		// used when queuing levels.
		assetManager.setLoader(TiledMap.class, new GloveTmxMapLoader(assetResolver));
		SoundSystem.init(assetManager, assetResolver);
		// Sound names are resolved per category under these folders; "level" points into the world
		// template, so it follows the resolver's current world.
		SoundSystem.getInstance().setCategoryPath("hero", "data/hero/sounds/");
		SoundSystem.getInstance().setCategoryPath("monsters", "data/monsters/sounds/");
		SoundSystem.getInstance().setCategoryPath("level", "template/sounds/");
		SoundSystem.getInstance().setCategoryPath("ui", "data/ui/sounds/");
		splashScreen = new SplashScreen(this);
		// Only the splash screen exists at this point; the remaining screens are built later in
		// initData.
		setScreen(splashScreen);
		created = true;
	}
	
	@Override
	public void dispose() {
		uiSkin.dispose();
		uiAtlas.dispose();
		commonLevelTextureAtlas.dispose();
		heroTextureAtlas.dispose();
		monsterTextureAtlas.dispose();
		if (menuBackgroundTexture != null) {
			menuBackgroundTexture.dispose();
		}
		
		splashScreen.dispose();
		precacheScreen.dispose();
		menuScreen.dispose();
		levelReloadSplashScreen.dispose();
		levelScoreScreen.dispose();
		playScreen.dispose();
		optionsScreen.dispose();
		
		unloadLevel();
		
		assetManager.dispose();
		super.dispose();
	}
	
	/**
	 * Atlases are loaded before the skeleton readers and animation lists that take regions from
	 * them, and the monster list before the skeleton loop. Screens are built only after all data
	 * exists, and reloadPurchases runs last because its listeners write to those screens.
	 * purchaseManager and preferences must already be set.
	 */
	public void initData() {
		heroTextureAtlas = new TextureAtlas(assetResolver.resolve("data/hero/texture.pack.atlas"));
		heroAnimations = new AnimationList();
		heroAnimations.load(assetResolver, heroTextureAtlas, "data/hero/animationdict.json");
		
		commonLevelTextureAtlas = new TextureAtlas(assetResolver.resolve("data/worlds/common/entities.pack.atlas"));
		commonLevelAnimations = new AnimationList();
		commonLevelAnimations.load(assetResolver, commonLevelTextureAtlas, "data/worlds/common/animationdict.json");
		
		SkeletonBinary skeletonBinary = new SkeletonBinary(heroTextureAtlas);
		heroSkeletonData[0] = skeletonBinary.readSkeletonData(assetResolver.resolve("data/hero/animations/marine/right_handed.skel"));
		heroSkeletonData[1] = skeletonBinary.readSkeletonData(assetResolver.resolve("data/hero/animations/marine/left_handed.skel"));
		monsterList = new MonsterList();
		monsterList.load(assetResolver, "data/monsters/mobs.json");
		spawnerDefs = new SpawnerDefList();
		spawnerDefs.load(assetResolver, "data/worlds/common/spawnerdefs.json");
		tutorialSystem.load(assetResolver, "data/tutorial.json");
		Weapon.load(assetResolver, "data/secondary_weapons.json");
		monsterTextureAtlas = new TextureAtlas(assetResolver.resolve("data/monsters/texture.pack.atlas"));
		monsterAnimations = new AnimationList();
		monsterAnimations.load(assetResolver, monsterTextureAtlas, "data/monsters/animationdict.json");
		SkellyAnimList skelAnimList = new SkellyAnimList();
		skelAnimList.load(assetResolver, "data/monsters/skellyanims.json");
		monsterSkeletonData = new HashMap<String, SkeletonData>();
		monsterSkellyAnimSpeeds = new HashMap<String, AnimSpeeds>();
		SkeletonBinary monsterSkeletonBinary = new SkeletonBinary(monsterTextureAtlas);
		// For each monster with a readable skeleton file, reads the skeleton at the monster's size
		// and builds a speed multiplier for every animation state. The key is skeleton + "." +
		// state tag: if the file lists "s.tag" with speedMult 1.5, that state's slot gets 1.5 and
		// every state not listed gets 1.0.
		for (Map.Entry<String, MonsterData> mobEntry : monsterList.monsters.entrySet()) {
			
			MonsterData mobData = mobEntry.getValue();
			String mobName = mobEntry.getKey();
			// A null skeleton or the literal "none" means the monster has no skeleton; a missing
			// .skel file is skipped too, leaving no entry for that monster.
			if (mobData.skeleton != null && !"none".equals(mobData.skeleton)) {
				FileHandle file = assetResolver.resolve("data/monsters/skeletons/"+mobData.skeleton+".skel");
				if (file.exists()) {
					// The one binary reader is shared, so the scale must be reset to this
					// monster's size before each read.
					monsterSkeletonBinary.setScale(mobData.size);
					monsterSkeletonData.put(mobName, monsterSkeletonBinary.readSkeletonData(file));
					AnimSpeeds animSpeedMults = new AnimSpeeds();
					
					for (EntityAnimState state : EntityAnimState.values()) {
						int ordinal = state.ordinal();
						String key = mobData.skeleton+"."+state.getTag();
						if (skelAnimList.animations.containsKey(key)) {
							SkellyAnimation anim = skelAnimList.animations.get(key);
							animSpeedMults.multipliers[ordinal] = anim.speedMult;
						} else {
							animSpeedMults.multipliers[ordinal] = 1.0f;
						}
					}
					
					// Keyed by skeleton name, so monsters sharing a skeleton overwrite one entry
					// with identical values.
					monsterSkellyAnimSpeeds.put(mobData.skeleton, animSpeedMults);
				}
			}
		}
		Players.init(Constants.HERO_COUNT);
		uiAtlas = new TextureAtlas(assetResolver.resolve("data/ui/ui.pack.atlas"));
		worldList = new WorldList();
		worldList.load(assetResolver, "data/worlds/worlds.json");
		productList = new ProductList();
		productList.load(assetResolver, "data/products.json");
		FileHandle skinFile = assetResolver.resolve("data/ui/uiskin.json");
		uiSkin = new Skin(skinFile, uiAtlas);
		Parameters.load(assetResolver);
		RayHandler.useDiffuseLight(true);
		RayHandler.setGammaCorrection(true);
		// Viewport 30 by 16.875 world units, as described at HORIZONTAL_TILE_COUNT.
		camera = new OrthographicCamera(HORIZONTAL_TILE_COUNT, 16.875f);
		
		// Loaded only once, so a repeated initData keeps the existing texture.
		if (menuBackgroundTexture == null) {
			FileHandle imageFile = assetResolver.resolve("data/ui/menu_background.png");
			if (imageFile != null && imageFile.exists()) {
				menuBackgroundTexture = new Texture(imageFile);
			}
		}
		if (menuBackgroundTexture != null) {
			// Applied only when the image was found, so screens keep their own default otherwise.
			AbstractScreen.defaultBackground = menuBackgroundTexture;
		}
		
		if (controllerListener != null) {
			controllerListener.registerDefaultControls(this);
			if (controllerListener.handlesControls()) {
				Controllers.addListener(controllerListener);
			}
		}
		
		level = new Level();
		// Tutorials default to on when the preference has never been saved.
		tutorialSystem.setEnabled(preferences.getBoolean("Tutorials", true));
		menuScreen = new MenuScreen(this);
		playScreen = new PlayScreen(this, level);
		levelScoreScreen = new LevelScoreScreen(this);
		levelReloadSplashScreen = new LevelReloadSplashScreen(this);
		creditsScreen = new CreditsScreen(this);
		purchaseScreen = new PurchaseScreen(this);
		worldSelectScreen = new WorldSelectScreen(this);
		worldSplashScreen = new WorldSplashScreen(this);
		worldExitScreen = new WorldExitScreen(this);
		idleMenuScreen = new IdleMenuScreen(this);
		optionsScreen = new OptionsScreen(this);
		// Scores are loaded per world directory after init, optionally cleared first.
		highScoreList.init();
		for (WorldInfo world : worldList.worlds) {
			if(resetHighScores) {
				highScoreList.resetHighScores(world.worldDir);
			}
			highScoreList.loadScores(world.worldDir);
		}
		purchaseManager.init(this);
		reloadPurchases();
	}
	
	/**
	 * Requires initData to have run, since it walks the monster list. Each monster preloads four
	 * sounds from its own category folder: a category "c" gives "c/gothit", "c/death",
	 * "c/spawner/gothit" and "c/spawner/death".
	 */
	public void preloadSounds() {	
		for (String soundName : PRELOAD_HERO_SOUNDS) {
			Gdx.app.debug("MetalGlove", "Preloading hero sound "+soundName);
			SoundSystem.getInstance().preloadSound("hero", soundName);
		}
		
		for (String soundName : PRELOAD_UI_SOUNDS) {
			Gdx.app.debug("MetalGlove", "Preloading UI sound "+soundName);
			SoundSystem.getInstance().preloadSound("ui", soundName);
		}
		
		String[] monsterSounds = { "gothit", "death", "spawner/gothit", "spawner/death" };
		for (MonsterData mobData : monsterList.monsters.values()) {
			for (String soundName : monsterSounds) {
				SoundSystem.getInstance().preloadSound("monsters", mobData.soundCategory+"/"+soundName);
			}
		}
		SoundSystem.getInstance().preloadSound("monsters", "generic/plasma");
		SoundSystem.getInstance().preloadSound("monsters", "generic/laser");
	}
	
	/**
	 * Does nothing until both the purchase manager and the product list exist. Only products with
	 * an id that list the manager's platform are requested; when none match, the product request
	 * is skipped but owned purchases are still fetched.
	 */
	public void reloadPurchases() {
		if (purchaseManager != null && productList != null) {
			Set<String> productIds = new HashSet<String>(30);
			String platform = purchaseManager.getPlatform();
			for (ProductInfo product : productList.products) {
				if (product.productId != null && Arrays.asList(product.platforms).contains(platform)) {
					productIds.add(product.productId);
				}
			}
			if (!productIds.isEmpty()) {
				purchaseManager.requestProducts(productIds, new ProductListListener());
			}
			purchaseManager.getPurchases(new PurchaseListListener());
		}
	}
	
	@Override
	public void pause() {
		if (created) {
			SoundSystem ss = SoundSystem.getInstance();
			if (ss != null) {
				ss.pause();
			}
		}
		super.pause();
	}
	
	@Override
	public void resume() {
		// Purchases are re-queried on resume as well as when the menu, purchase or world screens
		// open.
		super.resume();
		if (created) {
			SoundSystem ss = SoundSystem.getInstance();
			if (ss != null) {
				ss.unpause();
			}
			reloadPurchases();
		}
	}
	
	@Override
	public void render() {
		try {
			assetManager.update();
		} catch (GdxRuntimeException e) {
			Gdx.app.log("MetalGlove", "Asset manager update error: "+e.getMessage());
			e.printStackTrace();
		}
		waitForLevelLoad();
		SoundSystem.getInstance().update(Gdx.graphics.getDeltaTime());
		super.render();
	}
	
	public void setPurchaseManager(PurchaseManager purchaseManager) {
		this.purchaseManager = purchaseManager;
	}
	
	public PurchaseManager getPurchaseManager() {
		return purchaseManager;
	}
	
	public void setPreferences(IPreferences preferences) {
		this.preferences = preferences;
	}
	
	public IPreferences getPreferences() {
		return preferences;
	}
	
	public void setControls(GloveControllerInput controllerListener) {
		this.controllerListener = controllerListener;
	}
	
	/**
	 * Two passes: first every named control spec is stored for the device, then each menu and game
	 * entry looks up its spec by name, and the spec's control type picks the key, POV or axis
	 * table. A game entry whose spec has keycode 96 and type BUTTON_OR_KEY ends up in
	 * devicegamekeymap for that device under 96; a later entry with the same code overwrites it,
	 * and names without a spec are logged and skipped.
	 */
	public void registerDeviceControls(int deviceId, Controls defaultControls) {
		for (Map.Entry<String, ControlSpec> control : defaultControls.controls.entrySet()) {
			ControlSpec spec = control.getValue();
			registerDeviceControlType(deviceId, control.getKey(), spec.keycode, spec.keyname, spec.controlType);
		}
		
		// Menu mappings
		for (Map.Entry<String, MenuControl> menuEntry : defaultControls.menu.entrySet()) {
			ControlSpec spec = defaultControls.controls.get(menuEntry.getKey());
			if (spec != null) {
				switch(spec.controlType) {
				case BUTTON_OR_KEY:
					registerDeviceMenuKeyMapping(deviceId, spec.keycode, menuEntry.getValue());
					break;
				case DIRECTION_PAD:
					registerDeviceMenuPovMapping(deviceId, spec.keycode, menuEntry.getValue());
					break;
				case ANALOG_AXIS:
					registerDeviceMenuAxisMapping(deviceId, spec.keycode, menuEntry.getValue());
					break;
				}
			} else {
				Gdx.app.error("MetalGlove", "Missing control mapping for menu control "+menuEntry.getKey());
			}
		}
		
		// Game mappings
		for (Map.Entry<String, GameControl> gameEntry : defaultControls.game.entrySet()) {
			ControlSpec spec = defaultControls.controls.get(gameEntry.getKey());
			if (spec != null) {
				switch(spec.controlType) {
				case BUTTON_OR_KEY:
					registerDeviceGameKeyMapping(deviceId, spec.keycode, gameEntry.getValue());
					break;
				case DIRECTION_PAD:
					registerDeviceGamePovMapping(deviceId, spec.keycode, gameEntry.getValue());
					break;
				case ANALOG_AXIS:
					registerDeviceGameAxisMapping(deviceId, spec.keycode, gameEntry.getValue());
					break;
				}
			} else {
				Gdx.app.error("MetalGlove", "Missing control mapping for game control "+gameEntry.getKey());
			}
		}
	}
	
	/**
	 * Same two passes as registerDeviceControls, but filling the default tables used when a device
	 * has no mapping of its own.
	 */
	public void registerDefaultControls(Controls defaultControls) {
		for (Map.Entry<String, ControlSpec> control : defaultControls.controls.entrySet()) {
			ControlSpec spec = control.getValue();
			registerControlType(control.getKey(), spec.keycode, spec.keyname, spec.controlType);
		}
		
		// Menu mappings
		for (Map.Entry<String, MenuControl> menuEntry : defaultControls.menu.entrySet()) {
			ControlSpec spec = defaultControls.controls.get(menuEntry.getKey());
			if (spec != null) {
				switch(spec.controlType) {
				case BUTTON_OR_KEY:
					registerMenuKeyMapping(spec.keycode, menuEntry.getValue());
					break;
				case DIRECTION_PAD:
					registerMenuPovMapping(spec.keycode, menuEntry.getValue());
					break;
				case ANALOG_AXIS:
					registerMenuAxisMapping(spec.keycode, menuEntry.getValue());
					break;
				}
			} else {
				Gdx.app.error("MetalGlove", "Missing control mapping for menu control "+menuEntry.getKey());
			}
		}
		
		// Game mappings
		for (Map.Entry<String, GameControl> gameEntry : defaultControls.game.entrySet()) {
			ControlSpec spec = defaultControls.controls.get(gameEntry.getKey());
			if (spec != null) {
				switch(spec.controlType) {
				case BUTTON_OR_KEY:
					registerGameKeyMapping(spec.keycode, gameEntry.getValue());
					break;
				case DIRECTION_PAD:
					registerGamePovMapping(spec.keycode, gameEntry.getValue());
					break;
				case ANALOG_AXIS:
					registerGameAxisMapping(spec.keycode, gameEntry.getValue());
					break;
				}
			} else {
				Gdx.app.error("MetalGlove", "Missing control mapping for game control "+gameEntry.getKey());
			}
		}
	}
	
	/**
	 * A second registration under the same name replaces the earlier spec.
	 */
	public void registerControlType(String keyName, int keycode, String keyDesc, ControlType ctrlType) {
		controls.put(keyName, new ControlSpec(keycode, keyDesc, ctrlType));
	}
	
	public void registerGameKeyMapping(int keycode, GameControl control) {
		gamekeymap.put(keycode, control);
	}
	
	public void registerGameAxisMapping(int keycode, GameControl control) {
		gameaxismap.put(keycode, control);
	}
	
	public void registerGamePovMapping(int keycode, GameControl control) {
		gamepovmap.put(keycode, control);
	}
	
	public void registerMenuKeyMapping(int keycode, MenuControl control) {
		menukeymap.put(keycode, control);
	}
	
	public void registerMenuAxisMapping(int keycode, MenuControl control) {
		menuaxismap.put(keycode, control);
	}
	
	public void registerMenuPovMapping(int keycode, MenuControl control) {
		menupovmap.put(keycode, control);
	}
	
	/**
	 * Creates the device's map on first use; the other registerDevice* methods follow the same
	 * pattern for their tables.
	 */
	public void registerDeviceControlType(int deviceId, String keyName, int keycode, String keyDesc, ControlType ctrlType) {
		ControlInfoMap map = devicecontrols.get(deviceId);
		if (map == null) {
			map = new ControlInfoMap();
			devicecontrols.put(deviceId, map);
		}
		map.put(keyName, new ControlSpec(keycode, keyDesc, ctrlType));
	}
	
	public void registerDeviceGameKeyMapping(int deviceId, int keycode, GameControl control) {
		GameControlMap theMap = devicegamekeymap.get(deviceId);
		if (theMap == null) {
			theMap = new GameControlMap();
			devicegamekeymap.put(deviceId, theMap);
		}
		theMap.put(keycode, control);
	}
	
	public void registerDeviceGameAxisMapping(int deviceId, int keycode, GameControl control) {
		GameControlMap theMap = devicegameaxismap.get(deviceId);
		if (theMap == null) {
			theMap = new GameControlMap();
			devicegameaxismap.put(deviceId, theMap);
		}
		theMap.put(keycode, control);
	}
	
	public void registerDeviceGamePovMapping(int deviceId, int keycode, GameControl control) {
		GameControlMap theMap = devicegamepovmap.get(deviceId);
		if (theMap == null) {
			theMap = new GameControlMap();
			devicegamepovmap.put(deviceId, theMap);
		}
		theMap.put(keycode, control);
	}
	
	public void registerDeviceMenuKeyMapping(int deviceId, int keycode, MenuControl control) {
		MenuControlMap theMap = devicemenukeymap.get(deviceId);
		if (theMap == null) {
			theMap = new MenuControlMap();
			devicemenukeymap.put(deviceId, theMap);
		}
		theMap.put(keycode, control);
	}
	
	public void registerDeviceMenuAxisMapping(int deviceId, int keycode, MenuControl control) {
		MenuControlMap theMap = devicemenuaxismap.get(deviceId);
		if (theMap == null) {
			theMap = new MenuControlMap();
			devicemenuaxismap.put(deviceId, theMap);
		}
		theMap.put(keycode, control);
	}
	
	public void registerDeviceMenuPovMapping(int deviceId, int keycode, MenuControl control) {
		MenuControlMap theMap = devicemenupovmap.get(deviceId);
		if (theMap == null) {
			theMap = new MenuControlMap();
			devicemenupovmap.put(deviceId, theMap);
		}
		theMap.put(keycode, control);
	}
	
	/**
	 * Device changes matter only during play, so they are forwarded only while the play screen is
	 * showing and dropped otherwise.
	 */
	public void onInputDeviceAdded(int deviceId) {
		if (getScreen() != null && getScreen() == playScreen) {
			playScreen.onInputDeviceAdded(deviceId);
		}
	}
	
	public void onInputDeviceAdded(int deviceId, int playerId) {
		if (getScreen() != null && getScreen() == playScreen) {
			playScreen.onInputDeviceAdded(deviceId, playerId);
		}
	}
	
	public void onInputDeviceRemoved(int deviceId) {
		if (getScreen() != null && getScreen() == playScreen) {
			playScreen.onInputDeviceRemoved(deviceId);
		}
	}
	
	public void onInputDeviceRemoved(int deviceId, int playerId) {
		if (getScreen() != null && getScreen() == playScreen) {
			playScreen.onInputDeviceRemoved(deviceId, playerId);
		}
	}
	
	public void onPlayerDisconnected(int playerId) {
		if (getScreen() != null && getScreen() == playScreen) {
			playScreen.onPlayerDisconnected(playerId);
		}
	}
	
	// Control lookups: device-specific mapping first, then the default mapping
	private final GameControl getGameAxisControl(int deviceId, int axis) {
		GameControl control = null;
		GameControlMap controlMap = devicegameaxismap.get(deviceId);
		if (controlMap != null) {
			control = controlMap.get(axis);
		}
		// Also falls back when the device has its own map that lacks this axis, so a device can
		// override just some axes.
		if (control == null) {
			control = gameaxismap.get(axis);
		}
		return control;
	}
	
	private final GameControl getGamePovControl(int deviceId, int povId) {
		GameControl control = null;
		GameControlMap controlMap = devicegamepovmap.get(deviceId);
		if (controlMap != null) {
			control = controlMap.get(povId);
		}
		if (control == null) {
			control = gamepovmap.get(povId);
		}
		return control;
	}
	
	private final MenuControl getMenuAxisControl(int deviceId, int axis) {
		MenuControl control = null;
		MenuControlMap controlMap = devicemenuaxismap.get(deviceId);
		if (controlMap != null) {
			control = controlMap.get(axis);
		}
		if (control == null) {
			control = menuaxismap.get(axis);
		}
		return control;
	}
	
	private final MenuControl getMenuPovControl(int deviceId, int povId) {
		MenuControl control = null;
		MenuControlMap controlMap = devicemenupovmap.get(deviceId);
		if (controlMap != null) {
			control = controlMap.get(povId);
		}
		if (control == null) {
			control = menupovmap.get(povId);
		}
		return control;
	}
	
	private final GameControl getGameKeyControl(int deviceId, int keycode) {
		GameControl control = null;
		GameControlMap controlMap = devicegamekeymap.get(deviceId);
		if (controlMap != null) {
			control = controlMap.get(keycode);
		}
		if (control == null) {
			control = gamekeymap.get(keycode);
		}
		return control;
	}
	
	private final MenuControl getMenuKeyControl(int deviceId, int keycode) {
		MenuControl control = null;
		MenuControlMap controlMap = devicemenukeymap.get(deviceId);
		if (controlMap != null) {
			control = controlMap.get(keycode);
		}
		if (control == null) {
			control = menukeymap.get(keycode);
		}
		return control;
	}
	
	/**
	 * During play the key becomes a game control for the play screen; on a menu screen it becomes
	 * a menu control. Any other screen, or a key with no mapping, returns false so the event
	 * counts as unhandled.
	 */
	public boolean onKeyDown(int deviceId, int keycode) {
		if (getScreen() == playScreen) {
			GameControl control = getGameKeyControl(deviceId, keycode);
			if (control != null) {
				return playScreen.onKeyDown(deviceId, control);
			}
		} else if (getScreen() instanceof AbstractMenuScreen) {
			AbstractMenuScreen currentScreen = (AbstractMenuScreen)getScreen();
			MenuControl control = getMenuKeyControl(deviceId, keycode);
			if (control != null) {
				return currentScreen.onKeyDown(deviceId, control);
			}
		}
		return false;
	}
	
	/**
	 * Same routing as onKeyDown(int, int), with the player id passed through to the screen.
	 */
	public boolean onKeyDown(int deviceId, int playerId, int keycode) {
		if (getScreen() == playScreen) {
			GameControl control = getGameKeyControl(deviceId, keycode);
			if (control != null) {
				return playScreen.onKeyDown(deviceId, playerId, control);
			}
		} else if (getScreen() instanceof AbstractMenuScreen) {
			AbstractMenuScreen currentScreen = (AbstractMenuScreen)getScreen();
			MenuControl control = getMenuKeyControl(deviceId, keycode);
			if (control != null) {
				return currentScreen.onKeyDown(deviceId, playerId, control);
			}
		}
		return false;
	}
	
	/**
	 * Release events use the same tables as presses, so a key maps to the same control on both.
	 */
	public boolean onKeyUp(int deviceId, int keycode) {
		if (getScreen() == playScreen) {
			GameControl control = getGameKeyControl(deviceId, keycode);
			if (control != null) {
				return playScreen.onKeyUp(deviceId, control);
			}
		} else if (getScreen() instanceof AbstractMenuScreen) {
			AbstractMenuScreen currentScreen = (AbstractMenuScreen)getScreen();
			MenuControl control = getMenuKeyControl(deviceId, keycode);
			if (control != null) {
				return currentScreen.onKeyUp(deviceId, control);
			}
		}
		return false;
	}
	
	public boolean onKeyUp(int deviceId, int playerId, int keycode) {
		if (getScreen() == playScreen) {
			GameControl control = getGameKeyControl(deviceId, keycode);
			if (control != null) {
				return playScreen.onKeyUp(deviceId, playerId, control);
			}
		} else if (getScreen() instanceof AbstractMenuScreen) {
			AbstractMenuScreen currentScreen = (AbstractMenuScreen)getScreen();
			MenuControl control = getMenuKeyControl(deviceId, keycode);
			if (control != null) {
				return currentScreen.onKeyUp(deviceId, playerId, control);
			}
		}
		return false;
	}
	
	/**
	 * Axis values are passed unchanged; the receiving screen interprets the value.
	 */
	public boolean onAxisMoved(int deviceId, int axis, float value) {
		if (getScreen() == playScreen) {
			GameControl control = getGameAxisControl(deviceId, axis);
			if (control != null) {
				return playScreen.onControlMoved(deviceId, control, value);
			}
		} else if (getScreen() instanceof AbstractMenuScreen) {
			AbstractMenuScreen currentScreen = (AbstractMenuScreen)getScreen();
			MenuControl control = getMenuAxisControl(deviceId, axis);
			if (control != null) {
				return currentScreen.onControlMoved(deviceId, control, value);
			}
		}
		return false;
	}
	
	public boolean onAxisMoved(int deviceId, int playerId, int axis, float value) {
		if (getScreen() == playScreen) {
			GameControl control = getGameAxisControl(deviceId, axis);
			if (control != null) {
				return playScreen.onControlMoved(deviceId, playerId, control, value);
			}
		} else if (getScreen() instanceof AbstractMenuScreen) {
			AbstractMenuScreen currentScreen = (AbstractMenuScreen)getScreen();
			MenuControl control = getMenuAxisControl(deviceId, axis);
			if (control != null) {
				return currentScreen.onControlMoved(deviceId, playerId, control, value);
			}
		}
		return false;
	}
	
	/**
	 * Pointer moves need no control mapping and go to whatever screen is showing; the cast assumes
	 * every screen is an AbstractScreen.
	 */
	public boolean onPointerMoved(int deviceId, float x, float y) {
		AbstractScreen currentScreen = (AbstractScreen)getScreen();
		return (currentScreen != null) ? currentScreen.onPointerMoved(deviceId, x, y) : false;
	}
	
	public boolean onPointerMoved(int deviceId, int playerId, float x, float y) {
		AbstractScreen currentScreen = (AbstractScreen)getScreen();
		return (currentScreen != null) ? currentScreen.onPointerMoved(deviceId, playerId, x, y) : false;
	}
	
	/**
	 * Looks up by POV id only; the direction is handed on for the screen to interpret.
	 */
	public boolean onPovChanged(int deviceId, int playerId, int povId, PovDirection dir) {
		if (getScreen() == playScreen) {
			GameControl control = getGamePovControl(deviceId, povId);
			if (control != null) {
				return playScreen.onPovChanged(deviceId, playerId, control, dir);
			}
		} else if (getScreen() instanceof AbstractMenuScreen) {
			AbstractMenuScreen currentScreen = (AbstractMenuScreen)getScreen();
			MenuControl control = getMenuPovControl(deviceId, povId);
			if (control != null) {
				return currentScreen.onPovChanged(deviceId, playerId, control, dir);
			}
		}
		return false;
	}
	
	public boolean onPovChanged(int deviceId, int povId, PovDirection dir) {
		if (getScreen() == playScreen) {
			GameControl control = getGamePovControl(deviceId, povId);
			if (control != null) {
				return playScreen.onPovChanged(deviceId, control, dir);
			}
		} else if (getScreen() instanceof AbstractMenuScreen) {
			AbstractMenuScreen currentScreen = (AbstractMenuScreen)getScreen();
			MenuControl control = getMenuPovControl(deviceId, povId);
			if (control != null) {
				return currentScreen.onPovChanged(deviceId, control, dir);
			}
		}
		return false;
	}
	
	/**
	 * The result comes back through PurchaseProductListener, which updates ownership and the
	 * screens.
	 */
	public void purchaseProduct(String selectedProductId) {
		purchaseManager.purchaseProduct(selectedProductId, new PurchaseProductListener());
	}
	
	//-- Screen transitions --
	private void switchToScreen(AbstractScreen nextScreen) {
		previousScreen = (AbstractScreen)getScreen();
		setScreen(nextScreen);
	}
	
	/**
	 * Leaving the world splash with its level already loaded unloads that level first. History is
	 * one step deep: it is cleared after use, so a second call with no transition in between goes
	 * to the menu screen.
	 */
	public void showPreviousScreen() {
		if (getScreen() == worldSplashScreen && levelIsLoaded) {
			unloadLevel();
		}
		if (previousScreen == null) {
			setScreen(menuScreen);
		} else {
			AbstractScreen newScreen = previousScreen;
			previousScreen = null;
			setScreen(newScreen);
		}
	}
	
	/**
	 * The precache screen is built only here, when the splash finishes.
	 */
	public void splashScreenDone() {
		precacheScreen = new PrecacheScreen(this);
		switchToScreen(precacheScreen);
	}
	
	public void precacheDone() {
		showMenuScreen();
	}
	
	public void showMenuScreen() {
		reloadPurchases();
		switchToScreen(menuScreen);
	}
	
	public void showOptionsScreen() {
		switchToScreen(optionsScreen);
	}
	
	public void showIdleMenuScreen() {
		switchToScreen(idleMenuScreen);
	}
	
	/**
	 * Ignored until the level has loaded and finished initializing.
	 */
	public void startGame() {
		if (levelIsLoaded && levelIsReady) {
			switchToScreen(playScreen);
		}
	}
	
	public void showPlayScreen() {
		switchToScreen(playScreen);
	}
	
	/**
	 * Folds the finished level's score into the running total (score 1200 with levelScore 300
	 * becomes 1500 and levelScore 0) and lets each player aggregate theirs. If a next level is
	 * ready it starts; otherwise the world is over and the exit screen is shown, after unlocking
	 * achievements on a victory.
	 */
	public void advanceToNextLevel() {
		GameStats gameStats = GameStats.getInstance();
		gameStats.score += gameStats.levelScore;
		gameStats.levelScore = 0;
		for (int playerIdx = 0; playerIdx < Players.getInstance().getMaxPlayers(); playerIdx++) {
			Player p = Players.getInstance().getPlayer(playerIdx);
			if (p != null) {
				p.aggregateLevelScores();
			}
		}
		if (levelIsLoaded && levelIsReady) {
			showPlayScreen();
		} else {
			if (isVictory) {
				WorldInfo world = worldList.getWorld(GameStats.getInstance().worldName);
				highScoreList.unlockAchievement("completed_" + world.worldDir);
				// monstersLeftBehind is summed across levels in levelComplete, so this needs zero
				// survivors over the whole world.
				if (world.hasHighScores && GameStats.getInstance().monstersLeftBehind == 0) {
					highScoreList.unlockAchievement("leave_no_surviors");
				}
				if (GameStats.getInstance().heroDeaths == 0) {
					highScoreList.unlockAchievement("survived_" + world.worldDir);
				}
			}
			showWorldExitScreen(isVictory);
		}
	}
	
	public void startLevel() {
		if (levelIsLoaded && levelIsReady) {
			showPlayScreen();
		}
	}
	
	/**
	 * Called every frame from render, in two phases. First it waits until the map is loaded and
	 * the asset queue is empty, then initializes the level with it; afterwards, while the play
	 * screen is not showing, it calls level.updateInit once per frame until that returns true,
	 * then notifies the world splash, the score screen or, during a reload, the reload splash,
	 * checked in that order.
	 */
	public void waitForLevelLoad() {
		if (!levelIsLoaded) {
			if (assetManager.isLoaded(currentLevelPath) && assetManager.update()) {
				Gdx.app.log("MetalGlove", "Finished loading "+currentLevelPath);
				levelIsLoaded = true;
				level.initialize(this, assetManager.get(currentLevelPath));
			}
		} else if (getScreen() != playScreen && !levelIsReady) {
			if (level.updateInit()) {
				Gdx.app.log("MetalGlove", "Finished initializing level");
				levelIsReady = true;
				if (getScreen() == worldSplashScreen) {
					worldSplashScreen.setWorldIsReady();
				} else if (getScreen() == levelScoreScreen) {
					levelScoreScreen.nextLevelIsReady();
				} else if (isReloadingLevel) {
					isReloadingLevel = false;
					levelReloadSplashScreen.levelIsReady();
				}
			}
		}
	}
	
	/**
	 * Does nothing when no level is loaded. Clears both flags, cleans up the level, releases the
	 * map and unloads the level sounds that LevelLoadFinished preloaded.
	 */
	public void unloadLevel() {
		if (levelIsLoaded) {
			playScreen.levelUnloaded();
			levelIsLoaded = false;
			levelIsReady = false;
			level.cleanup();
			assetManager.unload(currentLevelPath);
			for (String soundName : Level.LEVEL_SOUNDS) {
				SoundSystem.getInstance().unloadSound("level", soundName);
			}
		}
	}
	
	/**
	 * The score screen is shown first, and then the next map is queued, so it loads in the
	 * background while scores are displayed; waitForLevelLoad later calls nextLevelIsReady on that
	 * screen.
	 */
	public void levelComplete() {
		// count the monsters we didn't kill
		GameStats.getInstance().monstersLeftBehind += level.getActiveMonsterCount();
		
		showLevelScoreScreen();
		String nextLevel = level.changeToLevel();
		if (nextLevel != null) {
			unloadLevel();
			currentLevelName = nextLevel;
			currentLevelPath = "maps/" + currentLevelName + MAP_EXT;
				
			GloveTmxMapLoader.Parameters loadParam = new GloveTmxMapLoader.Parameters();
			loadParam.loadedCallback = new LevelLoadFinished();
			assetManager.load(currentLevelPath, TiledMap.class, loadParam);
		} else {
			// Read before unloadLevel, which cleans up the level that owns the exit system; with
			// no next level the score screen is told immediately.
			isVictory = level.contactExitSystem.exitCount > 0;
			unloadLevel();
			currentLevelName = null;
			levelScoreScreen.nextLevelIsReady();
		}
	}
	
	/**
	 * Resets the stats while keeping the world name, and leaves only the player matching
	 * resetPlayerId active. The same map is queued again and isReloadingLevel makes
	 * waitForLevelLoad notify the reload splash; with no current level, the world exit screen is
	 * shown as a loss.
	 */
	public void restartLevel(int resetPlayerId) {
		String worldName = GameStats.getInstance().worldName;
		GameStats.getInstance().reset();
		GameStats.getInstance().worldName = worldName;
		for (int playerId = 0; playerId < Players.getInstance().getMaxPlayers(); playerId++) {
			Player p = Players.getInstance().getPlayer(playerId);
			if (p != null) {
				p.reset();
				p.isActive = (playerId == resetPlayerId);
			}
		}
		
		if (currentLevelName != null) {
			unloadLevel();
			levelIsLoaded = false;
			currentLevelPath = "maps/" + currentLevelName + MAP_EXT;
			isReloadingLevel = true;
			GloveTmxMapLoader.Parameters loadParam = new GloveTmxMapLoader.Parameters();
			loadParam.loadedCallback = new LevelLoadFinished();
			assetManager.load(currentLevelPath, TiledMap.class, loadParam);
			showLevelReloadSplashScreen();
		} else {
			unloadLevel();
			currentLevelName = null;
			showWorldExitScreen(false);
		}
	}
	
	/**
	 * Like restartLevel, but reloads from the world's starting level rather than the current one.
	 */
	public void restartWorld(int restartPlayerId) {
		String worldName = GameStats.getInstance().worldName;
		GameStats.getInstance().reset();
		GameStats.getInstance().worldName = worldName;
		for (int playerId = 0; playerId < Players.getInstance().getMaxPlayers(); playerId++) {
			Player p = Players.getInstance().getPlayer(playerId);
			if (p != null) {
				p.reset();
				p.isActive = (playerId == restartPlayerId);
			}
		}
		
		unloadLevel();
		levelIsLoaded = false;
		WorldInfo world = worldList.getWorld(worldName);
		currentLevelName = world.startingLevel;
		currentLevelPath = "maps/" + currentLevelName + MAP_EXT;
		isReloadingLevel = true;
		GloveTmxMapLoader.Parameters loadParam = new GloveTmxMapLoader.Parameters();
		loadParam.loadedCallback = new LevelLoadFinished();
		assetManager.load(currentLevelPath, TiledMap.class, loadParam);
		showLevelReloadSplashScreen();
	}
	
	/**
	 * Clears the score and the level name, so the world counts as over and cannot be reloaded.
	 */
	public void gameLost() {
		GameStats.getInstance().score = 0;
		unloadLevel();
		currentLevelName = null;
		showWorldExitScreen(false);
	}
	
	/**
	 * Sets previousScreen by hand because showWorldSelectScreen does not record history, so going
	 * back from world select reaches the menu.
	 */
	public void exitGame() {
		if (levelIsLoaded) {
			unloadLevel();
		}
		SoundSystem.getInstance().fadeInMusic("ui", "menu_loop_2", 2.5f);
		previousScreen = menuScreen;
		showWorldSelectScreen();
	}
	
	/**
	 * Runs when the map asset finishes loading and preloads the level sounds, which unloadLevel
	 * unloads again.
	 */
	protected class LevelLoadFinished implements AssetLoaderParameters.LoadedCallback {
		@Override
		public void finishedLoading(AssetManager assetManager, String fileName, Class type) {
			Gdx.app.log("MetalGlove", "Finished loading level "+fileName);
			for (String soundName : Level.LEVEL_SOUNDS) {
				SoundSystem.getInstance().preloadSound("level", soundName);
			}
		}
	}
	
	public void showLevelScoreScreen() {
		switchToScreen(levelScoreScreen);
	}
	
	/**
	 * The splash is pointed at the current world before it is shown.
	 */
	public void showLevelReloadSplashScreen() {
		levelReloadSplashScreen.setWorld(GameStats.getInstance().worldName);
		switchToScreen(levelReloadSplashScreen);
	}
	
	public void showCreditsScreen() {
		switchToScreen(creditsScreen);
	}
	
	public void showPurchaseScreen() {
		reloadPurchases();
		// A null selection opens the purchase screen with no product chosen.
		purchaseScreen.setSelectedProductId(null);
		switchToScreen(purchaseScreen);
	}
	
	public void showPurchaseScreen(String productId) {
		reloadPurchases();
		purchaseScreen.setSelectedProductId(productId);
		switchToScreen(purchaseScreen);
	}
	
	/**
	 * Uses setScreen directly, so previousScreen keeps whatever it held before.
	 */
	public void showWorldSelectScreen() {
		reloadPurchases();
		if (getScreen() == worldSplashScreen && levelIsLoaded) {
			unloadLevel();
		}
		setScreen(worldSelectScreen);
	}
	
	/**
	 * The resolver is switched to the world's directory and template first, so the map and "level"
	 * sounds resolve inside that world. Tutorials are on only if both the preference and the world
	 * allow them; the map is queued and finished by waitForLevelLoad.
	 */
	private void loadWorld(String worldName) {
		WorldInfo world = worldList.getWorld(worldName);
		assetResolver.setWorld(world.worldDir);
		assetResolver.setWorldTemplate(world.template);
		boolean tutorialsOn = preferences.getBoolean("Tutorials", true) && world.tutorials;
		tutorialSystem.setEnabled(tutorialsOn);
		currentLevelName = world.startingLevel;
		levelIsLoaded = false;
		currentLevelPath = "maps/" + currentLevelName + MAP_EXT;
		GloveTmxMapLoader.Parameters loadParam = new GloveTmxMapLoader.Parameters();
		loadParam.loadedCallback = new LevelLoadFinished();
		Gdx.app.log("MetalGlove", "Loading initial level for world "+worldName+" at "+currentLevelPath);
		assetManager.load(currentLevelPath, TiledMap.class, loadParam);
	}
	
	/**
	 * The splash is shown before the load is queued; waitForLevelLoad later calls setWorldIsReady
	 * on it.
	 */
	public void showWorldSplashScreen(String worldName) {
		worldSplashScreen.setWorld(worldName);
		switchToScreen(worldSplashScreen);
		loadWorld(worldName);
	}
	
	public void showNextWorldSplashScreen(String worldName) {
		worldSplashScreen.setWorld(worldName);
		switchToScreen(worldSplashScreen);
		loadWorld(worldName);
	}
	
	/**
	 * Victory is set on the exit screen before it is shown.
	 */
	public void showWorldExitScreen(boolean victory) {
		worldExitScreen.setIsVictory(victory);
		switchToScreen(worldExitScreen);
	}
	
	public PlayScreen getPlayScreen() { return playScreen; }
	public OrthographicCamera getCamera() { return camera; }
	public AssetManager getAssetManager() { return assetManager; }
	public GloveFileHandleResolver getAssetResolver() { return assetResolver; }
	public AnimationList getHeroAnimations() { return heroAnimations; }
	public TextureAtlas getHeroTextureAtlas() { return heroTextureAtlas; }
	public TextureAtlas getCommonLevelTextureAtlas() { return commonLevelTextureAtlas; }
	public AnimationList getCommonLevelAnimations() { return commonLevelAnimations; }
	/**
	 * Index 1 holds the left-handed skeleton and index 0 the right-handed one.
	 */
	public SkeletonData getHeroSkeletonData(boolean leftHanded) {
		return heroSkeletonData[leftHanded ? 1 : 0];
	}
	public MonsterList getMonsterList() { return monsterList; }
	public SpawnerDefList getSpawnerDefList() { return spawnerDefs; }
	public TextureAtlas getMonsterTextureAtlas() { return monsterTextureAtlas; }
	public HashMap<String, SkeletonData> getMonsterSkeletonData() { return monsterSkeletonData; }
	public HashMap<String, AnimSpeeds> getMonsterSkellyAnimSpeeds() { return monsterSkellyAnimSpeeds; }
	public AnimationList getMonsterAnimations() { return monsterAnimations; }
	public WorldList getWorldList() { return worldList; }
	public ProductList getProductList() { return productList; }
	public IProduct getProductPurchaseInfo(String productId) { return productPurchaseInfo.get(productId); }
	
	/**
	 * True if the id was recorded directly, or if any owned product provides all content; an owned
	 * id missing from the product list cannot grant everything.
	 */
	public boolean ownsProduct(String productId) {
		boolean owned = ownedProductIds.contains(productId);
		if (!owned) {
			// if any of the purchased products provides all content, then return true
			for (String prod : ownedProductIds) {
				ProductInfo prodInfo = productList.byName.get(prod);
				if (prodInfo != null && prodInfo.providesAllContent) {
					owned = true;
					break;
				}
			}
		}
		return owned;
	}
	
	public HighScoreList getHighScoreList() { return highScoreList; }
	public Skin getUISkin() { return uiSkin; }
	public InputMultiplexer getInputMultiplexer() { return inputMultiplexer; }
	public TweenManager getTweenManager() { return  tweenManager; }
	
	/**
	 * The first processor in the multiplexer; every method returns false, so keys still reach the
	 * processors after it.
	 */
	class DebugInputProcessor implements InputProcessor {

		@Override
		public boolean keyDown(int keycode) {
			return false;
		}

		@Override
		public boolean keyUp(int keycode) {
			switch(keycode) {
			case 244:
				// toggle physics debug drawing
				showPhysDebug = !showPhysDebug;
				Gdx.app.debug("MetalGlove", "Physics debugging "+(showPhysDebug ? "enabled" : "disabled"));
				// The level's copy is updated only while playing; the Glove flag is toggled on any
				// screen.
				if (level != null && getScreen() == playScreen) {
					level.showPhysDebug = showPhysDebug;
				}
				return false;
			// The existing comment below names what this code toggles; it only flips and logs the
			// flag.
			case 245:
				// toggle control debugging
				debugControls = !debugControls;
				Gdx.app.debug("MetalGlove", "Control debugging "+(debugControls ? "enabled" : "disabled"));
				return false;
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
	 * On success ownership is recorded before the screens are told, so they see the new product as
	 * owned; failure and cancel are forwarded to the same four screens.
	 */
	private class PurchaseProductListener implements IPurchaseListener<IProduct> {
		@Override
		public void onSuccess(IProduct result) {
			addOwnedProduct(result.getProductId());
			menuScreen.addPurchasedProduct(result);
			worldSelectScreen.addPurchasedProduct(result);
			purchaseScreen.addPurchasedProduct(result);
			worldSplashScreen.addPurchasedProduct(result);
		}
		
		@Override
		public void onFailure(int errorCode, String message) {
			menuScreen.failedPurchaseProduct(errorCode, message);
			worldSelectScreen.failedPurchaseProduct(errorCode, message);
			purchaseScreen.failedPurchaseProduct(errorCode, message);
			worldSplashScreen.failedPurchaseProduct(errorCode, message);
		}
		
		@Override
		public void onCancel() {
			menuScreen.cancelPurchaseProduct();
			worldSelectScreen.cancelPurchaseProduct();
			purchaseScreen.cancelPurchaseProduct();
			worldSplashScreen.cancelPurchaseProduct();
		}
	}
	
	/**
	 * On success the product list goes to three screens and every product is stored by id for
	 * getProductPurchaseInfo. On failure each screen is null-checked before being marked as having
	 * no purchases available.
	 */
	private class ProductListListener implements IPurchaseListener<ArrayList<IProduct>> {
		@Override
		public void onSuccess(ArrayList<IProduct> result) {
			menuScreen.setAllProducts(result);
			worldSelectScreen.setAllProducts(result);
			purchaseScreen.setAllProducts(result);
			for (IProduct info : result) {
				productPurchaseInfo.put(info.getProductId(), info);
			}
		}
		
		@Override
		public void onFailure(int errorCode, String message) {
			Gdx.app.error("MetalGlove", "Failed to load product list: ("+errorCode+") "+message);
			// indicate that no IAP is available.
			if (menuScreen != null) {
				menuScreen.setPurchaseUnavailable();
			}
			if (worldSelectScreen != null) {
				worldSelectScreen.setPurchaseUnavailable();
			}
			if (purchaseScreen != null) {
				purchaseScreen.setPurchaseUnavailable();
			}
			if (worldSplashScreen != null) {
				worldSplashScreen.setPurchaseUnavailable();
			}
		}
		
		@Override
		public void onCancel() {
			// ignore
		}
	}
	
	/**
	 * Clears ownership before re-adding, so purchases missing from the latest list stop counting
	 * as owned; three screens then refresh.
	 */
	private class PurchaseListListener implements IPurchaseListener<ArrayList<String>> {
		@Override
		public void onSuccess(ArrayList<String> result) {
			ownedProductIds.clear();
			for (String productId : result) {
				addOwnedProduct(productId);
			}
			menuScreen.refreshPurchases();
			worldSelectScreen.refreshPurchases();
			purchaseScreen.refreshPurchases();
		}
		
		@Override
		public void onFailure(int errorCode, String message) {
			Gdx.app.error("MetalGlove", "Failed to load purchased products: ("+errorCode+") "+message);
		}
		
		@Override
		public void onCancel() {
			// ignore
		}
	}
}
