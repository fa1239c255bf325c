/*
 * Builds and runs one playable level from a Tiled map. initialize registers the entity systems on
 * a GloveWorld and reads map-wide properties. updateInit is then called repeatedly until it
 * returns true; it creates terrain colliders, map-object entities and hole-filling colliders one
 * step per call. start spawns the heroes, after which update advances tweens, the level clock and
 * every system each frame, while draw renders tile layers with entity sprites slotted in at the
 * first visible object layer, then lights. Input calls are forwarded to HeroControlSystem, using
 * per-player last stick values kept here, and cleanup releases renderers, systems, world and atlas
 * once after a start.
 */
package com.dortaren.glove;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Linear;
import aurelienribon.tweenengine.equations.Quad;

import box2dLight.Light;

import com.artemis.ComponentType;
import com.artemis.Entity;
import com.artemis.EntitySystem;
import com.artemis.managers.GroupManager;
import com.artemis.utils.ImmutableBag;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.MapObjects;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTile;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.TiledMapTileSet;
import com.badlogic.gdx.maps.tiled.renderers.BatchTiledMapRenderer;
import com.badlogic.gdx.maps.tiled.renderers.OrthogonalTiledMapRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.dortaren.glove.animation.AnimSpeeds;
import com.dortaren.glove.animation.EntityAnimState;
import com.dortaren.glove.animation.LightAccessor;
import com.dortaren.glove.animation.Skelly;
import com.dortaren.glove.animation.SpriteAccessor;
import com.dortaren.glove.combat.CombatFunctions;
import com.dortaren.glove.combat.DeathEffectExplode;
import com.dortaren.glove.combat.DeathEffectOpenDoor;
import com.dortaren.glove.component.Adjacent;
import com.dortaren.glove.component.Animated;
import com.dortaren.glove.component.Camouflage;
import com.dortaren.glove.component.Children;
import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.component.Door;
import com.dortaren.glove.component.Exit;
import com.dortaren.glove.component.Hero;
import com.dortaren.glove.component.Lights;
import com.dortaren.glove.component.Mobile;
import com.dortaren.glove.component.Physics;
import com.dortaren.glove.component.Pickup;
import com.dortaren.glove.component.RechargePad;
import com.dortaren.glove.component.Spawner;
import com.dortaren.glove.component.Sprite;
import com.dortaren.glove.component.SpriteEffect;
import com.dortaren.glove.component.Teleporter;
import com.dortaren.glove.component.TextTrigger;
import com.dortaren.glove.component.TrapFloor;
import com.dortaren.glove.component.TrapWall;
import com.dortaren.glove.entitysystem.AdjacencySystem;
import com.dortaren.glove.entitysystem.AnimationSystem;
import com.dortaren.glove.entitysystem.CameraUpdateSystem;
import com.dortaren.glove.entitysystem.CamouflageSystem;
import com.dortaren.glove.entitysystem.ConditionSystem;
import com.dortaren.glove.entitysystem.ContactExitSystem;
import com.dortaren.glove.entitysystem.ContactPickupSystem;
import com.dortaren.glove.entitysystem.ContactRechargeSystem;
import com.dortaren.glove.entitysystem.ContactTeleportSystem;
import com.dortaren.glove.entitysystem.ContactTrapSystem;
import com.dortaren.glove.entitysystem.DoorSystem;
import com.dortaren.glove.entitysystem.HeroControlSystem;
import com.dortaren.glove.entitysystem.HeroHealthDecaySystem;
import com.dortaren.glove.entitysystem.HudSystem;
import com.dortaren.glove.entitysystem.LightSystem;
import com.dortaren.glove.entitysystem.MeleeCombatSystem;
import com.dortaren.glove.entitysystem.MonsterControlSystem;
import com.dortaren.glove.entitysystem.OffscreenHeroIndicatorSystem;
import com.dortaren.glove.entitysystem.OneShotEffectSystem;
import com.dortaren.glove.entitysystem.PhysicsSystem;
import com.dortaren.glove.entitysystem.ProjectileCombatSystem;
import com.dortaren.glove.entitysystem.SpawnerSystem;
import com.dortaren.glove.entitysystem.SpriteEffectSystem;
import com.dortaren.glove.entitysystem.SpriteRenderSystem;
import com.dortaren.glove.entitysystem.TextTriggerSystem;
import com.dortaren.glove.entitysystem.TrapWallSystem;
import com.dortaren.glove.input.AnalogStickStatus;
import com.dortaren.glove.ui.HeroStatusDisplay;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

public class Level {
    /**
     * When true, drawDebug renders the Box2D debug view; it starts false and nothing in this class
     * sets it.
     */
    public boolean showPhysDebug = false;
    /**
     * Shared trigger hub: initialize registers the tutorial system, DoorSystem and TrapWallSystem
     * as targets, systems and place methods fire named events into it, and the first update after
     * start activates it.
     */
    public TriggerSystem triggerSystem;
    /**
     * Public so outside code can read exit state; timeToChangeLevel and changeToLevel read
     * allHeroesExited and exitDestination from it.
     */
    public ContactExitSystem contactExitSystem;

    private Glove game;
    private OrthographicCamera camera;
    private TiledMap tileMap;
    private BatchTiledMapRenderer tileMapRenderer;
    private TweenManager tweenManager;
    private GloveWorld entityWorld;
    private ViewUtils viewUtils;
    /**
     * Handed to ProjectileCombatSystem; update calls its removeEntities after every world pass,
     * including paused frames.
     */
    private EntityLifetimeManager entityLifetimeManager = null;
    /**
     * Built on the shared Box2D world and handed to every contact-driven system: pickups,
     * monsters, teleport, exit, doors, traps, melee, projectiles, recharge and text triggers.
     */
    private ContactBroadcaster contactBroadcaster;
    private AnimationList animations;
    /**
     * Level-specific atlas loaded in initialize from the template pack; it backs the "level"
     * sprite category and animation list, and cleanup disposes it after the world.
     */
    private TextureAtlas entityAtlas;
    private PhysicsSystem physicsSystem;
    private AdjacencySystem adjacencySystem;
    private ContactTeleportSystem contactTeleportSystem;
    private OffscreenHeroIndicatorSystem offscreenIndicatorSystem;
    private SpawnerSystem mobSpawnSystem;
    private AnimationSystem animationSystem;
    private SpriteRenderSystem spriteRenderSystem;
    private TextTriggerSystem textTriggerSystem;

    /**
     * Map size in tiles, read from the map's width and height properties, with 64 used for a
     * missing property.
     */
    private int mapWidth;
    private int mapHeight;
    /**
     * Tile size in pixels; dividing an object's pixel position by it gives tile units, and its
     * smaller side is used for camera zoom and the off-screen indicator.
     */
    private Vector2 tileSize;
    /**
     * Bounding box in tile units of every non-Deco tile cell and every map object; postLoad hands
     * it to CameraUpdateSystem.
     */
    private MapSize mapSize;
    private World physicsWorld;
    Box2DDebugRenderer b2dDebugRenderer;

    /**
     * Last stick values per player, created on first use in handleAnalogControl and
     * handlePovControl; indexed by playerId, so ids must lie in 0 to HERO_COUNT-1.
     */
    private AnalogStickStatus[] playerMoveControlStatus = new AnalogStickStatus[Constants.HERO_COUNT];
    private AnalogStickStatus[] playerFireControlStatus = new AnalogStickStatus[Constants.HERO_COUNT];
    /**
     * Last analog value of each non-stick control per player, used to turn analog buttons into
     * down and up edges; every entry starts at zero.
     */
    private float[][] analogButtonStatus = new float[Constants.HERO_COUNT][Controls.GameControl.MAX_CONTROLS.ordinal()];
    private AnalogStickStatus[] playerMovePovControlStatus = new AnalogStickStatus[Constants.HERO_COUNT];
    private AnalogStickStatus[] playerFirePovControlStatus = new AnalogStickStatus[Constants.HERO_COUNT];
    private HeroControlSystem heroControlSystem;

    /**
     * Tile-unit position of the HEROSPAWNER object; it stays (0, 0) when the map has none, and it
     * is the fallback when no hero body exists or no clear spot is found.
     */
    private Vector2 heroStartPoint = new Vector2(0, 0);
    /**
     * Set by pause and cleared at the very end of unpause; while set, update stops advancing
     * GameTime but still runs tweens and systems.
     */
    private boolean paused = false;
    /**
     * Set by start and cleared by cleanup, so cleanup releases resources only once and only after
     * a level was started.
     */
    private boolean initialized = false;

    /**
     * Effective projectile effect, overwritten in processMapProperties; oldShotEffect just
     * receives a copy of it in initialize.
     */
    PlayerShotEffect shotEffect = PlayerShotEffect.BLOCK;
    PlayerShotEffect oldShotEffect = shotEffect;
    /**
     * Source of the random first-spawn delays and pulse offsets that keep pickups and spawners out
     * of step.
     */
    private Random random = new Random();
    /**
     * Set by start so that the next update activates the trigger system exactly once.
     */
    private boolean firstUpdate = false;
    /**
     * Ambient color instance kept for the level; processMapProperties resets it to white and
     * re-parses it, setAmbientLightColor edits it, and getAmbientLightColor hands out this same
     * object.
     */
    private Color ambientLightColor = new Color(1f, 1f, 1f, 1f);

    /**
     * Public list of sound names grouped under level objects; this class itself does not read it.
     */
    public static final String[] LEVEL_SOUNDS = new String[]{"door_open", "exit", "item_pickup", "recharge", "teleport",
            "trap", "wall/gothit", "wall/death", "door/gothit", "door/death",};

    /**
     * Playable extent in tile units; min starts at the map size and max at zero, so the first cell
     * or object found moves both toward it.
     */
    public class MapSize {
        public float minX;
        public float minY;
        public float maxX;
        public float maxY;
    }

    /**
     * Per-tile result of merging all non-Deco tile layers; a null slot in the grid means no such
     * layer had a tile there.
     */
    private class TerrainInfo {
        public boolean moveBlocking = false;
        public boolean sightBlocking = false;
    }

    /**
     * Progress state for updateInit: a null grid means the first step has not run yet, and
     * initMapLayer and initMapRow are the next layer and row to handle.
     */
    private TerrainInfo[][] initTerrainInfo = null;
    private int initMapLayer = 0;
    private int initMapRow = 0;

    // Component types for quick component lookup
    private ComponentType physicsType = ComponentType.getTypeFor(Physics.class);
    private ComponentType heroType = ComponentType.getTypeFor(Hero.class);
    private ComponentType spriteType = ComponentType.getTypeFor(Sprite.class);
    private ComponentType lightsType = ComponentType.getTypeFor(Lights.class);

    /**
     * Wires up the level without creating map geometry or objects; updateInit must then be called
     * until it returns true, and start afterwards. The order inside matters: every system is
     * registered before processMapProperties, which fetches ProjectileCombatSystem and adds the
     * LightSystem, and all of that comes before entityWorld.initialize.
     */
    public void initialize(Glove parent, TiledMap map) {
        game = parent;
        camera = game.getCamera();
        tileMap = map;
        b2dDebugRenderer = new Box2DDebugRenderer();

        // Read map dimensions
        TiledMapTileLayer mainLayer = (TiledMapTileLayer) tileMap.getLayers().get(0);
        mapWidth = tileMap.getProperties().get("width", 64, Integer.class);
        mapHeight = tileMap.getProperties().get("height", 64, Integer.class);
        mapSize = new MapSize();
        mapSize.minX = mapWidth;
        mapSize.minY = mapHeight;
        mapSize.maxX = 0;
        mapSize.maxY = 0;

        // Tile pixel size, 64 when the property is missing, kept as floats for unit conversion.
        float squareWidth = tileMap.getProperties().get("tilewidth", 64, Integer.class);
        float squareHeight = tileMap.getProperties().get("tileheight", 64, Integer.class);
        tileSize = new Vector2(squareWidth, squareHeight);

        // Unit scale 1 keeps the renderer in pixel units; the inner subclass draws entity sprites
        // between tile layers.
        tileMapRenderer = new GloveOrthoMapRenderer(tileMap, 1.0f);

        tweenManager = game.getTweenManager();

        // Set up the entity manager which runs game simulation
        entityWorld = new GloveWorld();
        // GroupManager has to be registered before heroes are put into the "Heroes" group.
        entityWorld.setManager(new GroupManager());

        // Initialize global state for combat stuff
        CombatFunctions.init(entityWorld, tweenManager);

        // Set up some other helper tools
        viewUtils = new ViewUtils(camera, tileSize);
        entityLifetimeManager = new EntityLifetimeManager(entityWorld);

        // Create the global trigger system
        triggerSystem = new TriggerSystem();
        // The tutorial system receives trigger events; DoorSystem and TrapWallSystem join as
        // targets further down.
        triggerSystem.addTarget(game.tutorialSystem);

        // Add and initialize entity systems.
        physicsWorld = entityWorld.physicsWorld;

        contactBroadcaster = new ContactBroadcaster(physicsWorld);
        // Atlas and animation dictionary are resolved through the game's asset resolver from the
        // template folder.
        entityAtlas = new TextureAtlas(game.getAssetResolver().resolve("template/entities.pack.atlas"));
        animations = new AnimationList();
        animations.load(game.getAssetResolver(), entityAtlas, "template/animationdict.json");

        // PhysicsSystem already exists on GloveWorld, so it is fetched and configured rather than
        // registered here.
        physicsSystem = entityWorld.physicsSystem;
        physicsSystem.setTweenManager(tweenManager);
        entityWorld.setSystem(new ContactPickupSystem(contactBroadcaster, triggerSystem));
        // Artemis setSystem returns the system it was given, which keeps a typed reference for
        // input forwarding.
        heroControlSystem = entityWorld.setSystem(
                new HeroControlSystem(game, triggerSystem, tweenManager));
        entityWorld.setSystem(new CamouflageSystem());
        entityWorld.setSystem(new SpriteEffectSystem());

        animationSystem = new AnimationSystem(viewUtils);
        animationSystem.addAnimations(animations);
        animationSystem.addAnimations(game.getHeroAnimations());
        animationSystem.addAnimations(game.getMonsterAnimations());
        animationSystem.addAnimations(game.getCommonLevelAnimations());

        // Same instance as built above, re-assigned from setSystem's return value after its
        // animation lists were added.
        animationSystem = entityWorld.setSystem(animationSystem);

        // Sprites are looked up by category: "common", "level", "hero" and "monsters" map to the
        // atlases registered here, and every place method sets Sprite.category to one of these.
        spriteRenderSystem = new SpriteRenderSystem(camera, viewUtils, tileSize);
        spriteRenderSystem.addTextureAtlas("common", game.getCommonLevelTextureAtlas());
        spriteRenderSystem.addTextureAtlas("level", entityAtlas);
        spriteRenderSystem.addTextureAtlas("hero", game.getHeroTextureAtlas());
        spriteRenderSystem.addTextureAtlas("monsters", game.getMonsterTextureAtlas());
        entityWorld.setSystem(spriteRenderSystem);

        entityWorld.setSystem(
                new MonsterControlSystem(viewUtils, contactBroadcaster, game.getMonsterList()));
        entityWorld.setSystem(new CameraUpdateSystem(camera, viewUtils));

        entityWorld.setSystem(new HudSystem());

        // The indicator size uses the smaller tile side, the same value that becomes camera.zoom
        // below.
        offscreenIndicatorSystem = new OffscreenHeroIndicatorSystem(camera, Math.min(tileSize.x, tileSize.y));
        entityWorld.setSystem(offscreenIndicatorSystem);

        mobSpawnSystem = entityWorld.setSystem(new SpawnerSystem(viewUtils, game.getMonsterList(), triggerSystem,
                game.getMonsterSkeletonData(), game.getMonsterSkellyAnimSpeeds()));

        entityWorld.setSystem(new HeroHealthDecaySystem(1.0f));
        entityWorld.setSystem(new ConditionSystem(triggerSystem));
        // The true flag registers these systems as passive in Artemis, so world.process does not
        // run them on its own; adjacencySystem.postLoad is called directly from start.
        contactTeleportSystem = entityWorld.setSystem(
                new ContactTeleportSystem(contactBroadcaster, tweenManager), true);
        contactExitSystem = entityWorld.setSystem(new ContactExitSystem(contactBroadcaster, triggerSystem), true);
        DoorSystem doorSystem = entityWorld.setSystem(new DoorSystem(contactBroadcaster));
        triggerSystem.addTarget(doorSystem);
        adjacencySystem = entityWorld.setSystem(new AdjacencySystem(mainLayer, mapWidth, mapHeight), true);
        TrapWallSystem trapWallSystem = entityWorld.setSystem(new TrapWallSystem());
        triggerSystem.addTarget(trapWallSystem);
        entityWorld.setSystem(new ContactTrapSystem(contactBroadcaster, triggerSystem, tweenManager));
        entityWorld.setSystem(new MeleeCombatSystem(contactBroadcaster, triggerSystem));
        entityWorld.setSystem(new ProjectileCombatSystem(contactBroadcaster, entityLifetimeManager, triggerSystem));
        entityWorld.setSystem(new ContactRechargeSystem(contactBroadcaster, triggerSystem, tweenManager));
        textTriggerSystem = entityWorld.setSystem(new TextTriggerSystem(contactBroadcaster));
        // The tutorial system reads the current trigger text through this link.
        game.tutorialSystem.setTextTriggerSystem(textTriggerSystem);
        entityWorld.setSystem(new OneShotEffectSystem());

        // Set up direct calls between some systems
        animationSystem.setSpriteRenderSystem(spriteRenderSystem);

        // Frame the view on the center of the map
        camera.zoom = Math.min(tileSize.x, tileSize.y);
        // mapWidth/2 is integer division, so an odd width such as 63 centers on 31.
        camera.position.set(mapWidth/2, mapHeight/2, 0);
        camera.update();

        oldShotEffect = shotEffect;

        // Preprocess any special map properties
        processMapProperties();

        // Initialize all entity systems and ready the simulation
        entityWorld.initialize();
        tileMapRenderer.setView(camera);

        // Reset the piecewise terrain initialization state
        initTerrainInfo = null;
        initMapLayer = 0;
        initMapRow = 0;
    }

    /**
     * Piecewise initialization of the level. Each call performs one step: the map border, one map layer,
     * or one map row. If there are remaining operations to be done, the method returns false. When all
     * the work has been done, it returns true.
     * @return true when initialization is complete
     */
    public boolean updateInit() {
        boolean complete = false;

        // This step returns false even for a tiny map, so at least one more call is always needed.
        if (initTerrainInfo == null) {
            // First step: map border and terrain info storage
            Gdx.app.debug("MetalGlove", "Initialize terrain info");
            initMapBorder();

            // Indexed [x][y]; every slot starts null until a non-Deco tile layer sets it.
            initTerrainInfo = new TerrainInfo[mapWidth][mapHeight];
        }
        else {
            MapLayer layer = null;
            // MapLayers.get throws IndexOutOfBoundsException past the last layer; catching it
            // leaves layer null and moves the process on to the row phase.
            try {
                layer = tileMap.getLayers().get(initMapLayer);
            }
            catch (IndexOutOfBoundsException e) {
                // No more layers to process
            }

            if (layer != null) {
                // Tile layers add terrain info and colliders; every other layer kind is treated as
                // an object layer.
                if (layer instanceof TiledMapTileLayer) {
                    Gdx.app.debug("MetalGlove", "Preparing terrain colliders for layer " + layer.getName());
                    prepareTerrainColliders((TiledMapTileLayer) layer, initTerrainInfo);
                } else {
                    Gdx.app.debug("MetalGlove", "Processing objects for layer " + layer.getName());
                    processObjects(layer);
                }
                
                // One layer per call; all layers finish before any row is filled, so the hole pass
                // sees the merged terrain of every layer and the bounds from every object.
                initMapLayer += 1;
            }
            else if (initMapRow < mapHeight) {
                // Next row in the map
                processMapRow(initMapRow, initTerrainInfo);
                // Rows 0 to mapHeight-1 are handled one per call after the last layer.
                initMapRow += 1;
            }
            else {
                // All done!
                initTerrainInfo = null;
                initMapLayer = 0;
                initMapRow = 0;
                complete = true;
            }
        }

        return complete;
    }

    /**
     * Called after updateInit has completed, because postLoad needs the extents gathered there.
     * The order is HUD displays, level clock start, postLoad, the LevelStarted trigger, one world
     * pass with zero delta, then hero spawning; initialized is set last, which is what enables
     * cleanup.
     */
    public void start(HeroStatusDisplay[] hudStatusDisplays) {
        entityWorld.getSystem(HudSystem.class).setHeroStatusDisplays(hudStatusDisplays);

        GameTime.startLevel();

        postLoad();

        triggerSystem.trigger("LevelStarted");

        // Process the world once with no elapsed time before the heroes spawn
        entityWorld.setDelta(0);
        entityWorld.process();

        // Multiple heroes may start on the same spawn tile, so each one gets its own valid spawn point.
        spawnHeroes();

        // The trigger system is activated on the next update rather than here.
        firstUpdate = true;
        initialized = true;
    }

    public void draw() {
        // camera.update also rebuilds camera.combined, which drawDebug changes in place.
        camera.update();
        tileMapRenderer.setView(camera);
        tileMapRenderer.render();

        // Lights are rendered after the tile map and sprites, so they are drawn over both.
        entityWorld.getSystem(LightSystem.class).render(tileSize);
    }

    /**
     * Per-frame step. Tweens and the ECS run even while paused and only GameTime stops; systems
     * implementing PausableSystem are told to pause separately by pause.
     */
    public void update(float delta) {
        if (firstUpdate) {
            firstUpdate = false;
            // Runs only on the first update after start.
            triggerSystem.activate();
        }

        // Simple systems that operate independent of normal pause
        tweenManager.update(delta);

        // Update the level clock, which will prevent events from occurring during pause states
        if (!paused) {
            GameTime.update(delta);
        }

        // Update all the ECS systems
        entityWorld.setDelta(delta);
        entityWorld.process();

        // Runs after the whole world pass, every frame.
        entityLifetimeManager.removeEntities();
    }

    public void drawDebug() {
        // Matrix4.translate and scale change camera.combined itself; draw's camera.update rebuilds
        // it next frame. Example: a body at (2, 3) is scaled to (128, 192) and shifted by 32 to
        // pixel (160, 224), the center of that tile.
        if (showPhysDebug) {
            // Rescale the camera matrix to physics world units
            b2dDebugRenderer.render(physicsWorld,
                    camera.combined
                            .translate(32, 32, 0)
                            .scale(64, 64, 0));
        }
    }

    /**
     * Only interfaces declared directly on each system's own class are checked, so a system that
     * gets PausableSystem through a superclass is not paused; sound is paused after the systems.
     */
    public void pause() {
        paused = true;

        // Activate pause in the systems that support pausing
        ImmutableBag<EntitySystem> systems = entityWorld.getSystems();
        for (int i = 0; i < systems.size(); i++) {
            EntitySystem system = systems.get(i);
            for (Class part : system.getClass().getInterfaces()) {
                if (part.equals(PausableSystem.class)) {
                    ((PausableSystem) system).pause();
                }
            }
        }

        SoundSystem.getInstance().pause();
    }

    /**
     * Mirrors pause, then advances tutorial text that was holding the game; the paused flag is
     * cleared last, so GameTime resumes on the next update.
     */
    public void unpause() {
        // Turn off pause in the systems that support pausing
        ImmutableBag<EntitySystem> systems = entityWorld.getSystems();
        for (int i = 0; i < systems.size(); i++) {
            EntitySystem system = systems.get(i);
            for (Class part : system.getClass().getInterfaces()) {
                if (part.equals(PausableSystem.class)) {
                    ((PausableSystem) system).unpause();
                }
            }
        }

        SoundSystem.getInstance().unpause();


        // Only a current text that pauses the game is advanced.
        if (textTriggerSystem.currentTextPause()) {
            textTriggerSystem.advancePausedText();
        }

        paused = false;
    }

    /**
     * Guarded by initialized, so a second call or a call before start does nothing. Tweens are
     * killed first because they target sprites and lights owned by the entities disposed below.
     */
    public void cleanup() {
        if (initialized) {
            initialized = false;

            tweenManager.killAll();

            b2dDebugRenderer.dispose();
            tileMapRenderer.dispose();

            physicsSystem.cleanup();
            animationSystem.cleanup();
            spriteRenderSystem.cleanup();
            // World disposal follows the systems' own cleanup and precedes the atlas their sprites
            // draw from.
            entityWorld.dispose();
            entityAtlas.dispose();
        }
    }

    /**
     * True only when the "Heroes" group is empty and ContactExitSystem also reports that all
     * heroes exited.
     */
    public boolean timeToChangeLevel() {
        boolean allExited = contactExitSystem.allHeroesExited();
        return heroCount() == 0 && allExited;
    }

    /**
     * Destination recorded by ContactExitSystem; an exit whose map object has no destination
     * property carries null.
     */
    public String changeToLevel() {
        return contactExitSystem.exitDestination;
    }

    public String getTutorialText() {
        return textTriggerSystem.currentText();
    }

    public boolean getPauseOnTutorialText() {
        return textTriggerSystem.currentTextPause();
    }

    /**
     * Makes one static 1x1 box centered on (x, y), so tile x covers x-0.5 to x+0.5. A tile
     * blocking neither movement nor sight gets no body. A sight-blocking tile uses the scenery
     * filter whether or not it blocks movement; a move-only tile uses the see-through scenery
     * filter.
     */
    private void createTerrainCollider(float x, float y, boolean moveBlocking, boolean sightBlocking) {
        if ((moveBlocking || sightBlocking)) {
            BodyDef bodyDef = new BodyDef();
            bodyDef.type = BodyDef.BodyType.StaticBody;
            bodyDef.position.set(x, y);
            Body body = physicsWorld.createBody(bodyDef);

            // The collision mask for one tile is a square 1x1
            PolygonShape shape = new PolygonShape();
            shape.setAsBox(0.5f, 0.5f);

            FixtureDef fixtureDef = new FixtureDef();
            fixtureDef.shape = shape;
            fixtureDef.density = 0.0f;

            if (moveBlocking && !sightBlocking) {
                fixtureDef.filter.categoryBits = Constants.CATEGORY_SEE_THROUGH_SCENERY;
                fixtureDef.filter.maskBits = Constants.MASK_SEE_THROUGH_SCENERY;
            }
            else if (sightBlocking) {
                fixtureDef.filter.categoryBits = Constants.CATEGORY_SCENERY;
                fixtureDef.filter.maskBits = Constants.MASK_SCENERY;
            }

            Fixture f = body.createFixture(fixtureDef);
            f.setUserData("Terrain");
            // Box2D copies the shape into the fixture, so the shape can be freed right after
            // createFixture.
            shape.dispose();
        }
    }

    /**
     * Setup collision information and do some basic height/width detection
     */
    private void prepareTerrainColliders(TiledMapTileLayer layer, TerrainInfo[][] terrainInfo) {
        // Layers named with a "Deco" prefix are skipped entirely: their tiles add no bounds, no
        // terrain info and no colliders, so a cell covered only by Deco tiles later counts as a
        // hole.
        if (!layer.getName().startsWith("Deco")) {
            for (int y = 0; y < mapHeight; ++y) {
                for (int x = 0; x < mapWidth; ++x) {
                    TiledMapTileLayer.Cell cell = layer.getCell(x, y);
                    if (cell != null) {
                        // Find out height and width of the map
                        if (x < mapSize.minX) {
                            mapSize.minX = x;
                        } else if (x > mapSize.maxX) {
                            mapSize.maxX = x;
                        }
                        if (y < mapSize.minY) {
                            mapSize.minY = y;
                        } else if (y > mapSize.maxY) {
                            mapSize.maxY = y;
                        }

                        // Assemble collision masks
                        TiledMapTile tile = cell.getTile();
                        MapProperties props = tile.getProperties();
                        // Only the exact string "true" counts; a missing property reads as
                        // "false".
                        boolean moveBlocking = "true".equals(props.get("moveblock", "false", String.class));
                        boolean sightBlocking = "true".equals(props.get("sightblock", "false", String.class));
                        TerrainInfo info = terrainInfo[x][y];
                        if (info == null) {
                            info = new TerrainInfo();
                            terrainInfo[x][y] = info;
                        }
                        // Flags are ORed across layers, so a cell blocking movement in any layer
                        // stays move-blocking in the merged info.
                        info.moveBlocking = info.moveBlocking || moveBlocking;
                        info.sightBlocking = info.sightBlocking || sightBlocking;

                        // Place the actual terrain collider
                        createTerrainCollider(x, y, moveBlocking, sightBlocking);
                    }
                }
            }
        }
    }

    /**
     * Returns the default only when the key is absent; a present value is parsed as a decimal int,
     * so "12" gives 12 and a non-number such as "" throws NumberFormatException.
     */
    private int getPropertySafe(MapProperties props, String key, int defaultValue) {
        int result = defaultValue;
        if (props.containsKey(key)) {
            result = Integer.parseInt(props.get(key, String.class));
        }

        return result;
    }

    /**
     * Goes through the map properties. Settings applied via this method cannot exceed the configured user level.
     */
    private void processMapProperties() {
        MapProperties props = tileMap.getProperties();

        shotEffect = PlayerShotEffect.STUN;
        // First, get the safety level set in user preferences
        PlayerShotEffect prefShotEffect = PlayerShotEffect.STUN;
        // The preference name is not case-converted, so it must match a constant exactly; an unset
        // preference uses the default name shown.
        String prefShotEffectName = game.getPreferences().getValue("MaxShotEffect", "DAMAGEANDSTUN");
        try {
            prefShotEffect = PlayerShotEffect.valueOf(prefShotEffectName);
        }
        catch (Exception e) {
            Gdx.app.error("MetalGlove", "Invalid shot effect preference: " + prefShotEffectName);
            prefShotEffect = PlayerShotEffect.STUN;
        }

        // Now get the shot weapon effect allowed for the current level
        PlayerShotEffect mapShotEffect = PlayerShotEffect.STUN;
        if (props.containsKey("PlayerShotEffect")) {
            // The map value is upper-cased first, so "stun" and "STUN" both resolve; without the
            // property the map allows STUN.
            String shotEffectName = props.get("PlayerShotEffect", String.class).toUpperCase();
            try {
                mapShotEffect = PlayerShotEffect.valueOf(shotEffectName);
            }
            catch (Exception e) {
                Gdx.app.error("MetalGlove", "Invalid shot effect: " + shotEffectName);
                mapShotEffect = PlayerShotEffect.STUN;
            }
        }

        // Decide which is safer, the user preference or the weapon effect set for the level
        if (mapShotEffect.ordinal() <= prefShotEffect.ordinal()) {
            prefShotEffect = mapShotEffect;
        }

        shotEffect = prefShotEffect;

        ProjectileCombatSystem projSystem = entityWorld.getSystem(ProjectileCombatSystem.class);
        projSystem.setPlayerShotEffect(shotEffect);

        // Process ambient light color
        ambientLightColor.set(Color.WHITE);
        if (props.containsKey("AmbientLightColor")) {
            String ambLightCol = props.get("AmbientLightColor", String.class);
            // One value gives a gray, three give RGB, four give RGBA, each part trimmed. Example
            // "0.3" gives (0.3, 0.3, 0.3, 1) and "0.2, 0.4, 0.6" gives (0.2, 0.4, 0.6, 1); any
            // other count, such as two values, sets (1, 0, 1, 1). A non-numeric part throws
            // NumberFormatException.
            String[] cols = ambLightCol.trim().split(",");

            float r, g, b, a;
            r = g = b = a = 1.0f;

            if (cols.length == 1) {
                r = g = b = Float.parseFloat(cols[0].trim());
                a = 1.0f;
                ambientLightColor.set(r, g, b, a);
                ambientLightColor.a = a;
            } else if (cols.length == 3) {
                r = Float.parseFloat(cols[0].trim());
                g = Float.parseFloat(cols[1].trim());
                b = Float.parseFloat(cols[2].trim());
                a = 1.0f;
                ambientLightColor.set(r, g, b, a);
            } else if (cols.length == 4) {
                r = Float.parseFloat(cols[0].trim());
                g = Float.parseFloat(cols[1].trim());
                b = Float.parseFloat(cols[2].trim());
                a = Float.parseFloat(cols[3].trim());
                ambientLightColor.set(r, g, b, a);
                a = ambientLightColor.a;
            } else {
                ambientLightColor.set(1.0f, 0.0f, 1.0f, 1.0f);
            }
        }

        // The LightSystem is made here, once the ambient color is known, and is registered before
        // entityWorld.initialize; every later createPointLight and createConeLight call goes
        // through it.
        LightSystem lightSystem = new LightSystem(camera, tweenManager);
        lightSystem.setAmbientLightColor(ambientLightColor);
        entityWorld.setSystem(lightSystem);

        // Give the combat functions a reference back to the level
        CombatFunctions.instance().setLevel(this);
    }

    /**
     * Handle objects defined in an object layer. Objects can be hooked back to entity types via the use of
     * a "type" property on the object. Objects with no type are logged as errors.
     */
    private void processObjects(MapLayer layer) {
        Parameters parameters = Parameters.instance();
        MapObjects objs = layer.getObjects();
        // Objects with a gid take default properties from tiles in this tileset.
        TiledMapTileSet objTiles = tileMap.getTileSets().getTileSet("map_entities");
        for (MapObject obj : objs) {
            MapProperties props = obj.getProperties();

            if (props.containsKey("gid")) {
                // If a gid is defined, load up all the additional properties stored in the tile, out
                // of the tile map.
                int gid = props.get("gid", int.class);
                TiledMapTile tile = objTiles.getTile(gid);
                if (tile == null) {
                    Gdx.app.error("MetalGlove", "Invalid object with gid " + gid + ": no such tile in the entities tileset!");
                    continue;
                }

                // Only keys missing on the object are copied, so values set on the object itself
                // override the tile's.
                MapProperties tileProperties = tile.getProperties();
                Iterator<String> propNames = tileProperties.getKeys();
                while (propNames.hasNext()) {
                    String propName = propNames.next();
                    if (!props.containsKey(propName)) {
                        props.put(propName, tileProperties.get(propName));
                    }
                }
            }

            String objTypeName = props.get("type", String.class);
            // Object positions come in pixels; dividing by tileSize gives tile units, e.g. x 320
            // with 64-pixel tiles gives 5.
            float x = props.get("x", float.class) / tileSize.x;
            float y = props.get("y", float.class) / tileSize.y;
            // A missing rotation reads as 0 degrees.
            float degrees = props.get("rotation", 0.0f, float.class);

            // Correction due to rotation tool functioning strangely in tiled editor
            // It rotates around bottom left corner instead of center of tile, so we correct this
            // by calculating the offset and moving it to the correct location
            double hyp = Math.sqrt(0.5);
            // rotation holds (360 - degrees) in radians and is also the angle later given to
            // monsters and lights, so 0 degrees becomes 2π. The offset is a √0.5 half-diagonal
            // turned by rotation plus 45°: at 0 degrees it is (0.5, 0.5) and cancels the -0.5
            // shift, leaving x and y unchanged; at 90 degrees the angle is 7π/4, the offset is
            // (0.5, -0.5) and y drops by one tile.
            double rotation = ((360.0f - degrees) * MathUtils.degreesToRadians);
            float xOrigin = x - 0.5f;
            float yOrigin = y - 0.5f;
            double xOff = Math.cos(Math.PI / 4.0f + rotation) * hyp;
            double yOff = Math.sin(Math.PI / 4.0f + rotation) * hyp;
            x = (float)(xOrigin + xOff);
            y = (float)(yOrigin + yOff);

            // Widen the map boundaries if necessary
            // Note that this occurs after the program readjusts the object location using the rotation info
            if (x < mapSize.minX) {
                mapSize.minX = x;
            } else if (x > mapSize.maxX) {
                mapSize.maxX = x;
            }
            if (y < mapSize.minY) {
                mapSize.minY = y;
            } else if (y > mapSize.maxY) {
                mapSize.maxY = y;
            }

            if (objTypeName != null) {
                // This object is an entity and needs to be hooked back to an entity template
                ObjectType objType = ObjectType.UNKNOWN;
                try {
                    // Upper-casing with Locale.US keeps names such as "trapfloor" matching under
                    // any default locale.
                    objType = ObjectType.valueOf(objTypeName.toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    // An unknown name is logged by the default branch below
                }
                switch (objType) {
                    case HEROSPAWNER:
                        // A later HEROSPAWNER object replaces an earlier one's position.
                        heroStartPoint.set(x, y);
                        break;
                    case MOBSPAWNER:
                        // Spawns "Spyder" when spawnMobName is missing.
                        String spawnMob = props.get("spawnMobName", "Spyder", String.class);
                        // Each value is clamped: health and strength at least 1, frequency at
                        // least 250, resistances, score and min count at least 0, and max count at
                        // least min count, so minCount 3 with maxCount 1 yields maxCount 3.
                        int health = Math.max(1, getPropertySafe(props, "health", parameters.DEFAULT_SPAWNER_HEALTH));
                        int meleeResistance = Math.max(0, getPropertySafe(props, "meleeResistance", parameters.DEFAULT_SPAWNER_MELEE_RESISTANCE));
                        int rangeResistance = Math.max(0, getPropertySafe(props, "rangeResistance", parameters.DEFAULT_SPAWNER_RANGE_RESISTANCE));
                        int scoreKill =  Math.max(0, getPropertySafe(props, "scoreKill", parameters.DEFAULT_SPAWNER_SCOREKILL));
                        int spawnStrength = Math.max(1, getPropertySafe(props, "spawnStrength", parameters.DEFAULT_SPAWNER_SPAWNSTRENGTH));
                        int spawnFrequency = Math.max(250, getPropertySafe(props, "spawnFrequency", parameters.DEFAULT_SPAWNER_FREQUENCY));
                        int minCount = Math.max(0, getPropertySafe(props, "minCount", parameters.DEFAULT_SPAWNER_MINCOUNT));
                        int maxCount = Math.max(minCount, getPropertySafe(props, "maxCount", parameters.DEFAULT_SPAWNER_MAXCOUNT));
                        placeMobSpawner(x, y, spawnMob, spawnStrength, spawnFrequency, minCount, maxCount, health,
                                meleeResistance, rangeResistance, scoreKill);
                        break;
                    case EXIT:
                        // A missing destination puts null into the Exit component.
                        String destination = props.get("destination", null, String.class);
                        placeExit(x, y, destination);
                        break;
                    case DOOR:
                        // Boolean.parseBoolean accepts "true" in any case; anything else,
                        // including "yes", is false.
                        boolean destructible = Boolean.parseBoolean(props.get("destructible", "false", String.class));
                        boolean openWithKey = Boolean.parseBoolean(props.get("openWithKey", "true", String.class));
                        boolean trigger = Boolean.parseBoolean(props.get("trigger", "false", String.class));
                        String group = props.get("group", "door", String.class);
                        placeDoor(x, y, group, destructible, openWithKey, trigger);
                        break;
                    // A trigger door is never destructible or key-opened; only its group can be
                    // set from the map.
                    case TRIGGER_DOOR:
                        destructible = false;
                        openWithKey = false;
                        trigger = true;
                        group = props.get("group", "trigger_door", String.class);
                        placeDoor(x, y, group, destructible, openWithKey, trigger);
                        break;
                    // A destructible door defaults to no key, unlike DOOR, which defaults
                    // openWithKey to true.
                    case DESTRUCTIBLE_DOOR:
                        destructible = true;
                        openWithKey = Boolean.parseBoolean(props.get("openWithKey", "false", String.class));
                        trigger = false;
                        group = props.get("group", "door", String.class);
                        placeDoor(x, y, group, destructible, openWithKey, trigger);
                        break;
                    case TELEPORTER:
                        // Range is at least 1; the group is passed on to ContactTeleportSystem.
                        int range = Math.max(1, getPropertySafe(props, "range", parameters.DEFAULT_TELEPORTER_RANGE));
                        group = props.get("group", "default", String.class);
                        placeTeleporter(x, y, range, group);
                        break;
                    case MONSTER:
                        // The mob name falls back to the Tiled object's name; the spawn angle is
                        // the corrected rotation in radians and strength is at least 1.
                        String mobName = props.get("mobName", obj.getName(), String.class);
                        spawnStrength = Math.max(1, getPropertySafe(props, "strength", parameters.DEFAULT_SPAWNER_SPAWNSTRENGTH));
                        mobSpawnSystem.spawn(mobName, new Vector2(x, y), (float) rotation, spawnStrength, Vector2.Zero);
                        break;
                    case KEY:
                    case POTION:
                    case FOOD:
                    case POISON:
                    case TREASURE:
                    case SHIELD:
                    case ARMOR:
                    case MAGICRESIST:
                    case SPEED:
                    case MAGICPOWER:
                    case RANGEDPOWER:
                    case MELEEPOWER:
                    case FIRERATE:
                    case SHOTSPEED:
                    case INVISIBLE:
                    case STORAGE:
                        // All these kinds share one path; the ObjectType name becomes the Pickup
                        // category, so each name here must also exist in Pickup.Category or
                        // valueOf throws.
                        Pickup pickup = new Pickup();
                        pickup.score = 0;
                        pickup.quantity = 1;
                        pickup.health = 0;
                        // The default sprite is the lower-cased type, e.g. "potion", with score
                        // category "hero/potion".
                        String spriteName = objTypeName.toLowerCase(Locale.US);
                        pickup.scoreCategory = "hero/" + spriteName;
                        pickup.category = Pickup.Category.valueOf(objTypeName.toUpperCase(Locale.US));
                        if (props.containsKey("score")) {
                            pickup.score = Math.max(0, Integer.parseInt(props.get("score", String.class)));
                        }
                        if (props.containsKey("quantity")) {
                            pickup.quantity = Math.max(1, Integer.parseInt(props.get("quantity", String.class)));
                        }
                        // Health given on the object is at least 1; POISON then negates it, so 5
                        // becomes -5, while a poison without health stays 0.
                        if (props.containsKey("health")) {
                            pickup.health = Math.max(1, Integer.parseInt(props.get("health", String.class)));
                        }
                        if (props.containsKey("sprite")) {
                            spriteName = props.get("sprite", String.class);
                        }
                        if (pickup.category == Pickup.Category.POISON) {
                            pickup.health = -pickup.health;
                        }
                        // The destructible flag is read for every pickup kind; see placePickup for
                        // what it adds.
                        destructible = Boolean.parseBoolean(props.get("destructible", "false", String.class));
                        placePickup(x, y, pickup, spriteName, destructible);
                        break;
                    case TRAPWALL:
                        spriteName = props.get("sprite", "wall", String.class);
                        group = props.get("group", "default", String.class);
                        placeTrapWall(x, y, spriteName, group);
                        break;
                    case TRAPFLOOR:
                        // Floor range may be 0; delay is parsed with no clamp and defaults to 0.
                        range = Math.max(0, getPropertySafe(props, "range", parameters.DEFAULT_TRAPFLOOR_RANGE));
                        group = props.get("group", "default", String.class);
                        int delay = Integer.parseInt(props.get("delay", "0", String.class));
                        placeTrapFloor(x, y, range, group, delay);
                        break;
                    case DESTRUCTIBLEWALL:
                        spriteName = props.get("sprite", "wall", String.class);
                        // Wall health is at least 1; the sprite defaults to "wall".
                        health = Math.max(1, getPropertySafe(props, "health", parameters.DEFAULT_WALL_HEALTH));
                        placeDestructibleWall(x, y, spriteName, health);
                        break;
                    case RECHARGEPAD:
                        // Rate is at least 20 and charge at least -1; placeRechargePad scales only
                        // non-negative charges.
                        long rate = Math.max(20, getPropertySafe(props, "rate", parameters.DEFAULT_RECHARGE_RATE));
                        int totalCharge = Math.max(-1, getPropertySafe(props, "charge", parameters.DEFAULT_RECHARGE_TOTAL));
                        placeRechargePad(x, y, rate, totalCharge);
                        break;
                    case TEXTTRIGGER:
                        // Texts are read from "text", then "text1", "text2" and onward, stopping
                        // at the first missing index: with text, text1 and text3 set, text3 is
                        // ignored. A missing "text" still adds an empty first entry.
                        ArrayList<String> text = new ArrayList<String>(1);
                        text.add(props.get("text", "", String.class));
                        for (int textKey=1; props.containsKey("text" + textKey); ++textKey) {
                            text.add(props.get("text" + textKey, "", String.class));
                        }
                        boolean repeat = Boolean.parseBoolean(props.get("repeat", "false", String.class));
                        // Display time is at least 1000.
                        int displayTime = Math.max(1000, getPropertySafe(props, "displayTime", parameters.DEFAULT_TEXT_DISPLAY_TIME));
                        placeTextTrigger(x, y, text, displayTime, repeat);
                        break;
                    case POINTLIGHT:
                        // Color channels, ray count and distance default to 1.0, 6 and 1.0.
                        float r = Float.parseFloat(props.get("r", "1.0", String.class));
                        float g = Float.parseFloat(props.get("g", "1.0", String.class));
                        float b = Float.parseFloat(props.get("b", "1.0", String.class));
                        float a = Float.parseFloat(props.get("a", "1.0", String.class));
                        int rays = Integer.parseInt(props.get("rays", "6", String.class));
                        float distance = Float.parseFloat(props.get("distance", "1.0", String.class));
                        spriteName = props.get("sprite", "pointlight", String.class);
                        boolean isSphere = true;
                        float collisionWidth = 0.48f;
                        float collisionHeight = 0.48f;
                        // The collision size is read only when collision_spherical is present;
                        // otherwise the body is a 0.48 sphere.
                        String collisionType = props.get("collision_spherical", String.class);
                        if (collisionType != null) {
                            isSphere = Boolean.parseBoolean(collisionType);
                            collisionWidth = Float.parseFloat(props.get("collision_width", "0.48", String.class));
                            collisionHeight = Float.parseFloat(props.get("collision_height", "0.48", String.class));
                        }

                        Color lightColor = new Color(r, g, b, a);

                        Entity lightEntity = constructPointLight(spriteName, x, y, (float)rotation, isSphere,
                                collisionWidth, collisionHeight, lightColor, rays, distance);

                        // Added before the pulse setup, which reads the Lights component back from
                        // the entity.
                        lightEntity.addToWorld();

                        String tweenDuration = props.get("duration", String.class);
                        // Pulse targets default to the base values via String.valueOf, which
                        // parses back to the same float, so only properties given a different
                        // value get a tween; with none differing the timeline stays empty.
                        if (tweenDuration != null) {
                            float duration = Float.parseFloat(tweenDuration);
                            float tweenDelay = Float.parseFloat(props.get("delay", "0", String.class));
                            float tweenR = Float.parseFloat(props.get("pulse_r", String.valueOf(r), String.class));
                            float tweenG = Float.parseFloat(props.get("pulse_g", String.valueOf(g), String.class));
                            float tweenB = Float.parseFloat(props.get("pulse_b", String.valueOf(b), String.class));
                            float tweenA = Float.parseFloat(props.get("pulse_a", String.valueOf(a), String.class));
                            float tweenDistance = Float.parseFloat(props.get("pulse_distance", String.valueOf(distance), String.class));

                            Lights lights = (Lights)lightEntity.getComponent(lightsType);

                            // Set up all the tweening for the light
                            Timeline timeline = Timeline.createSequence().beginParallel();

                            // Tweens target the entity's first and only light.
                            Lights.LightSpec spec = lights.lights.get(0);
                            Light light = spec.light;

                            if (tweenR != r || tweenG != g || tweenB != b) {
                                timeline.push(Tween.to(light, LightAccessor.COLOR, duration)
                                        .target(tweenR, tweenG, tweenB)
                                        .ease(Linear.INOUT));
                            }

                            if (tweenA != a) {
                                timeline.push(Tween.to(light, LightAccessor.OPACITY, duration)
                                        .target(tweenA)
                                        .ease(Linear.INOUT));
                            }

                            if (tweenDistance != distance) {
                                timeline.push(Tween.to(light, LightAccessor.DISTANCE, duration)
                                        .target(tweenDistance)
                                        .ease(Linear.INOUT));
                            }

                            timeline.end();
                            // repeatYoyo(-1, delay) replays the parallel group forever,
                            // alternating direction, with tweenDelay seconds between plays; the
                            // timeline is stored on the spec and not started here.
                            timeline.repeatYoyo(-1, tweenDelay);
                            spec.timeline = timeline;
                        }
                        break;
                    case CONELIGHT:
                        r = Float.parseFloat(props.get("r", "1.0", String.class));
                        g = Float.parseFloat(props.get("g", "1.0", String.class));
                        b = Float.parseFloat(props.get("b", "1.0", String.class));
                        a = Float.parseFloat(props.get("a", "1.0", String.class));
                        rays = Integer.parseInt(props.get("rays", "6", String.class));
                        distance = Float.parseFloat(props.get("distance", "1.0", String.class));
                        // Cone degrees default to 20; offsetX and offsetY are stored on the light
                        // spec.
                        float lightDegrees = Float.parseFloat(props.get("degrees", "20", String.class));
                        spriteName = props.get("sprite", "conelight", String.class);
                        float offsetX = Float.parseFloat(props.get("offsetX", "0", String.class));
                        float offsetY = Float.parseFloat(props.get("offsetY", "0", String.class));
                        // Unlike the point light, the collision size is always read;
                        // collision_spherical only switches the shape.
                        isSphere = true;
                        collisionWidth = Float.parseFloat(props.get("collision_width", "0.48", String.class));
                        collisionHeight = Float.parseFloat(props.get("collision_height", "0.48", String.class));
                        collisionType = props.get("collision_spherical", String.class);
                        if (collisionType != null) {
                            isSphere = Boolean.parseBoolean(collisionType);
                        }

                        lightColor = new Color(r, g, b, a);
                        lightEntity = constructConeLight(spriteName, x, y, (float)rotation, isSphere,
                                collisionWidth, collisionHeight, lightColor, rays, distance, lightDegrees, offsetX, offsetY);

                        String animation = props.get("animation", String.class);
                        // An optional animation is played once for the ACTIVATED state; the entity
                        // starts in NONE.
                        if (animation != null) {
                            Animated animated = new Animated();
                            animated.animations = new HashMap<String, String>();
                            animated.animations.put(EntityAnimState.ACTIVATED.name(), animation);
                            animated.state = EntityAnimState.NONE;
                            animated.oneShot = EntityAnimState.ACTIVATED;
                            animated.elapsedTime = 0;
                            lightEntity.addComponent(animated);
                        }

                        lightEntity.addToWorld();

                        tweenDuration = props.get("duration", String.class);
                        if (tweenDuration != null) {
                            float duration = Float.parseFloat(tweenDuration);
                            float tweenDelay = Float.parseFloat(props.get("delay", "0", String.class));
                            float tweenR = Float.parseFloat(props.get("pulse_r", String.valueOf(r), String.class));
                            float tweenG = Float.parseFloat(props.get("pulse_g", String.valueOf(g), String.class));
                            float tweenB = Float.parseFloat(props.get("pulse_b", String.valueOf(b), String.class));
                            float tweenA = Float.parseFloat(props.get("pulse_a", String.valueOf(a), String.class));
                            float tweenDistance = Float.parseFloat(props.get("pulse_distance", String.valueOf(distance), String.class));
                            float tweenDegrees = Float.parseFloat(props.get("pulse_degrees", String.valueOf(lightDegrees), String.class));
                            // sweep_angle is in degrees, and 0 or a negative value disables
                            // sweeping; yoyo picks back-and-forth repeats over plain restarts.
                            float tweenAngle = Float.parseFloat(props.get("sweep_angle", "0.0", String.class));
                            boolean yoyo = Boolean.parseBoolean(props.get("yoyo", "false", String.class));

                            Physics phys = (Physics)lightEntity.getComponent(physicsType);
                            Lights lights = (Lights)lightEntity.getComponent(lightsType);

                            // Set up all the tweening for the light
                            Timeline timeline = Timeline.createSequence().beginParallel();

                            Lights.LightSpec spec = lights.lights.get(0);
                            Light light = spec.light;

                            if (tweenR != r || tweenG != g || tweenB != b) {
                                timeline.push(Tween.to(light, LightAccessor.COLOR, duration)
                                        .target(tweenR, tweenG, tweenB)
                                        .ease(Linear.INOUT));
                            }

                            if (tweenA != a) {
                                timeline.push(Tween.to(light, LightAccessor.OPACITY, duration)
                                        .target(tweenA)
                                        .ease(Linear.INOUT));
                            }

                            if (tweenDistance != distance) {
                                timeline.push(Tween.to(light, LightAccessor.DISTANCE, duration)
                                        .target(tweenDistance)
                                        .ease(Linear.INOUT));
                            }

                            if (tweenDegrees != lightDegrees) {
                                timeline.push(Tween.to(light, LightAccessor.DEGREES, duration)
                                        .target(tweenDegrees)
                                        .ease(Linear.INOUT));
                            }

                            // Example: a 90-degree sweep on an unrotated object, rotation 2π, runs
                            // from 2π - π/4 to 2π + π/4, half the duration each way, and the body
                            // is first turned to the start angle.
                            if (tweenAngle > 0) {
                                float tweenAngleRadians = tweenAngle * MathUtils.degreesToRadians;
                                // The sweep is centered on the object's rotation
                                float startAngle = (float)rotation - 0.5f * tweenAngleRadians;
                                float endAngle = (float)rotation + 0.5f * tweenAngleRadians;

                                phys.body.setTransform(phys.body.getPosition(), startAngle);

                                // Sweep from the start angle to the end angle and back
                                timeline.push(Timeline.createSequence()
                                        .push(Tween.set(light, LightAccessor.ANGLE)
                                                .target(startAngle))
                                        .push(Tween.to(light, LightAccessor.ANGLE, .5f * duration)
                                                .target(endAngle)
                                                .ease(Linear.INOUT))
                                        .push(Tween.to(light, LightAccessor.ANGLE, .5f * duration)
                                                .target(startAngle)
                                                .ease(Linear.INOUT)));
                            }

                            timeline.end();
                            // With yoyo, alternate plays run the group in reverse; otherwise every
                            // play starts over from its beginning.
                            if (yoyo) {
                                timeline.repeatYoyo(-1, tweenDelay);
                            } else {
                                timeline.repeat(-1, tweenDelay);
                            }

                            spec.timeline = timeline;
                        }
                        break;
                    default:
                        // Also reached by a type literally named "unknown", which maps to UNKNOWN.
                        Gdx.app.error("MetalGlove", "ERROR: unknown object type " + objTypeName);
                }
            } else {
                // Objects without a type have still widened the map bounds above.
                Gdx.app.error("MetalGlove", "ERROR: bad object (missing type) at " + x + ", " + y );
            }
        }
    }

    /**
     * Add terrain colliders around the map borders, so that entities can't leave the map area
     */
    private void initMapBorder() {
        // Top and bottom edge
        for (int x = -1; x <= mapWidth; ++x) {
            // Top and bottom rows run from -1 to mapWidth inclusive to cover the corners, so the
            // side loop only needs rows 0 to mapHeight-1. A 64x64 map gets 2 × 66 + 2 × 64 = 260
            // move-blocking, see-through boxes.
            createTerrainCollider(x, -1, true, false);
            createTerrainCollider(x, mapHeight, true, false);
        }

        // Side edges
        for (int y = 0; y < mapHeight; ++y) {
            createTerrainCollider(-1, y, true, false);
            createTerrainCollider(mapWidth, y, true, false);
        }
    }

    /**
     * Fills holes in row y: a cell with no non-Deco tile gets a move-blocking, see-through
     * collider, and a cell whose merged flags block anything gets a collider built from those
     * flags.
     */
    private void processMapRow(int y, TerrainInfo[][] terrainInfo) {
        // Process one row of the map. Fill in any holes in the terrain layers with blocking colliders.
        for (int x = 0; x < mapWidth; ++x) {
            // If there is no tile in this location, block it
            TerrainInfo info = terrainInfo[x][y];

            if (info == null) {
                createTerrainCollider(x, y, true, false);
            }
            else if (info.moveBlocking || info.sightBlocking) {
                createTerrainCollider(x, y, info.moveBlocking, info.sightBlocking);
            }
        }
    }

    /**
     * Needs updateInit to have finished, since mapSize only covers every tile cell and object
     * after all layers were processed.
     */
    private void postLoad() {
        adjacencySystem.postLoad();

        CameraUpdateSystem camUpdate = entityWorld.getSystem(CameraUpdateSystem.class);
        camUpdate.setMapExtents(mapSize.minX, mapSize.minY, mapSize.maxX, mapSize.maxY);
    }

    /**
     * Counts the entities in the "Heroes" group that spawnHero fills.
     */
    public int heroCount() {
        ImmutableBag<Entity> heroes = entityWorld.getManager(GroupManager.class).getEntities("Heroes");
        return heroes.size();
    }

    /**
     * Writes the mean body position of all heroes into pos and returns true; with no heroes pos is
     * left alone and false is returned. Example: heroes at (2, 4) and (6, 8) give (4, 6). Each
     * hero needs a Physics body.
     */
    public boolean getAverageHeroPosition(Vector2 pos) {
        boolean result = false;
        ImmutableBag<Entity> heroes = entityWorld.getManager(GroupManager.class).getEntities("Heroes");
        if (!heroes.isEmpty()) {
            result = true;
            pos.set(0, 0);
            int heroCount = heroes.size();
            for (int i=0; i<heroCount; ++i) {
                Entity e = heroes.get(i);
                Physics p = (Physics)e.getComponent(physicsType);
                pos.add(p.body.getPosition());
            }

            pos.scl(1.0f / heroCount);
        }

        return result;
    }

    /**
     * Searches outward from origin in steps of 27/128 tile, about 0.21, and on success overwrites
     * origin with the first clear point and returns true. Points come off the front of the deque
     * and new ones go on the back, so nearer points are tested first. The search returns false
     * when the deque empties or when the first point more than 5 tiles away on either axis is
     * popped; origin is then unchanged.
     */
    public boolean findValidSpawnPoint(Vector2 origin) {
        boolean found = false;
        ArrayDeque<Vector2> testPoints = new ArrayDeque<Vector2>();
        // A copy is queued, so moving search points never alter origin before a success.
        testPoints.add(new Vector2(origin));

        // Once a point passes the first placement test, points that fail it are no longer expanded.
        boolean haveTerrain = false;
        float searchIncrement = 27.0f / 128.0f;
        while (!testPoints.isEmpty()) {
            Vector2 pos = testPoints.pop();
            // Offsets are measured from the fixed origin, so they also tell which axis or quadrant
            // the point lies in.
            float xDist = pos.x - origin.x;
            float yDist = pos.y - origin.y;
            float xDistAbs = Math.abs(xDist);
            float yDistAbs = Math.abs(yDist);

            // Prevent search from wandering too far
            if (xDistAbs > 5.0f || yDistAbs > 5.0f) {
                // Will end the while loop immediately
                break;
            }

            boolean isClear = false;
            // Both tests probe a sphere of 27/64 tiles, matching the hero collision size. The
            // ANY_SCENERY test decides "isTerrain", and only a point that passes it is checked with
            // the MASK_PLAYER_SPAWN test.
            boolean isTerrain = physicsSystem.canPlaceSphereAt(Constants.HERO_COLLISION_RADIUS, pos.x, pos.y, Constants.ANY_SCENERY, (short)0);
            if (isTerrain) {
                haveTerrain = true;

                isClear = physicsSystem.canPlaceSphereAt(Constants.HERO_COLLISION_RADIUS, pos.x, pos.y, Constants.MASK_PLAYER_SPAWN, (short)0);
            }

            if (isClear) {
                // Success writes the point into the caller's vector.
                origin.set(pos.x, pos.y);
                found = true;
                break;
            }

            // Points failing the first test are still expanded until some point has passed it, so
            // a search starting outside terrain can walk into the map.
            if (isTerrain || !haveTerrain) {
                // Expand outward from the origin, treating the origin and the axes differently
                // to avoid generating duplicates.

                // We are at the origin so we can place our search arms in every direction.
                if (xDistAbs < 0.01f && yDistAbs < 0.01f) {
                    Vector2 newPos = new Vector2(pos.x + searchIncrement, pos.y);
                    testPoints.add(newPos);
                    newPos = new Vector2(pos.x - searchIncrement, pos.y);
                    testPoints.add(newPos);
                    newPos = new Vector2(pos.x, pos.y + searchIncrement);
                    testPoints.add(newPos);
                    pos.set(pos.x, pos.y - searchIncrement);
                    testPoints.add(pos);
                }

                // On an axis: continue along it and branch into the neighboring quadrant
                else if (xDistAbs < 0.01f) {
                    // On the y axis, below origin the arm continues down and branches right; above
                    // it the arm continues up and branches left.
                    if (yDist < 0) {
                        Vector2 newPos = new Vector2(pos.x + searchIncrement, pos.y);
                        testPoints.add(newPos);
                        pos.set(pos.x, pos.y - searchIncrement);
                        testPoints.add(pos);
                    } else {
                        Vector2 newPos = new Vector2(pos.x - searchIncrement, pos.y);
                        testPoints.add(newPos);
                        pos.set(pos.x, pos.y + searchIncrement);
                        testPoints.add(pos);
                    }
                } else if (yDistAbs < 0.01f) {
                    // On the x axis, left of origin the arm continues left and branches up; right
                    // of it the arm continues right and branches down.
                    if (xDist < 0) {
                        Vector2 newPos = new Vector2(pos.x - searchIncrement, pos.y);
                        testPoints.add(newPos);
                        pos.set(pos.x, pos.y + searchIncrement);
                        testPoints.add(pos);
                    } else {
                        Vector2 newPos = new Vector2(pos.x + searchIncrement, pos.y);
                        testPoints.add(newPos);
                        pos.set(pos.x, pos.y - searchIncrement);
                        testPoints.add(pos);
                    }
                }

                // Otherwise keep expanding within the current quadrant
                else {
                    // Off the axes a point moves one step in a direction fixed by its quadrant, so
                    // each branch grows as a straight line. Example: with origin (0, 0), (0,
                    // -0.21) branches to (0.21, -0.21), which then moves right to (0.42, -0.21).
                    if (xDist > 0) {
                        if (yDist > 0) {
                            // Upper right quadrant
                            pos.set(pos.x, pos.y + searchIncrement);
                        } else {
                            // Lower right quadrant
                            pos.set(pos.x + searchIncrement, pos.y);
                        }
                    } else {
                        if (yDist > 0) {
                            // Upper left quadrant
                            pos.set(pos.x - searchIncrement, pos.y);
                        } else {
                            // Lower left quadrant
                            pos.set(pos.x, pos.y - searchIncrement);
                        }
                    }
                    testPoints.add(pos);
                }
            }
        }

        return found;
    }

    /**
     * Picks a respawn spot near the hero closest to the camera center, falling back to
     * heroStartPoint when no hero has a body or when no clear point is found near the chosen spot.
     */
    public void getHeroSpawnPosition(Vector2 pos) {
        pos.set(0, 0);
        ImmutableBag<Entity> heroes = entityWorld.getManager(GroupManager.class).getEntities("Heroes");
        int heroCount = heroes.size();
        int foundHeroes = 0;

        Vector2 cameraPos = new Vector2(camera.position.x, camera.position.y);
        // Camera position is in pixels; dividing by the smaller tile side gives tile units.
        // Example: 64-pixel tiles and a camera at (640, 320) give (10, 5), then (9.5, 4.5) after
        // the half-tile shift.
        cameraPos.scl(1.0f / Math.min(tileSize.x, tileSize.y));
        cameraPos.sub(0.5f, 0.5f); // position returned is actually upper left corner, we want the center of that
        float dstSqr = 0;
        for (int i=0; i<heroCount; ++i) {
            Entity e = heroes.get(i);
            Physics p = (Physics)e.getComponent(physicsType);

            if (p != null && p.body != null) {
                // Use the hero closest to the camera's center
                float testDist = p.body.getPosition().dst2(cameraPos);
                // The first hero is accepted unconditionally; later heroes replace it only when
                // strictly closer, so a tie keeps the earlier one.
                if (foundHeroes == 0 || testDist < dstSqr) {
                    pos.set(p.body.getPosition());
                    dstSqr = testDist;
                }
                ++foundHeroes;
            }
        }

        if (foundHeroes == 0 ) {
            // No usable heroes, fall back to the map start point
            pos.set(heroStartPoint);
        }

        boolean found = findValidSpawnPoint(pos);
        if (!found) {
            Gdx.app.error("MetalGlove", "Could not find valid spawn point near " + heroStartPoint.toString());
            pos.set(heroStartPoint);
        }
    }

    /**
     * Builds a full hero entity at (x, y) for an active player and returns silently for a missing
     * or inactive one. Odd player ids use the left-handed skeleton; ids outside 0 to HERO_COUNT-1
     * get mid-gray. The one heroColor instance is shared by the sprite, shot color, Hero, sprite
     * effect slot defaults and indicator, while skeleton slots receive a copy of its values.
     */
    public void spawnHero(int playerId, float x, float y) {
        Players players = Players.getInstance();
        Player player = players.getPlayer(playerId);
        if (player == null || !player.isActive) {
            return;
        }

        Entity e = entityWorld.createEntity();

        Sprite sprite = new Sprite();
        sprite.category = "hero";
        sprite.name = "marine";
        sprite.layer = Sprite.Layer.ACTORS;
        boolean leftHanded = playerId % 2 != 0;

        Color heroColor = new Color(0.5f, 0.5f, 0.5f, 1.0f);
        if(playerId >= 0 && playerId < Constants.HERO_COUNT) {
            heroColor.set(Constants.PLAYER_COLOR[playerId]);
        }

        sprite.color = heroColor;

        e.addComponent(sprite);

        Physics physics = new Physics();
        physics.startX = x;
        physics.startY = y;
        // The radius is used for both box sides, the same size findValidSpawnPoint probes with.
        physics.collisionBoxW = Constants.HERO_COLLISION_RADIUS;
        physics.collisionBoxH = Constants.HERO_COLLISION_RADIUS;
        physics.mobile = true;
        physics.isSphere = true;
        physics.speed = Parameters.instance().BASE_MOVE_SPEED;
        physics.category = Constants.CATEGORY_PLAYER;
        physics.filter = Constants.MASK_PLAYER;
        physics.userData = "Player " + playerId;
        e.addComponent(physics);

        Lights lights = new Lights();
        lights.lights = new ArrayList<Lights.LightSpec>();
        Lights.LightSpec spec = lights.new LightSpec();
        // A small white point light around the hero plus a cone flashlight offset 0.25 on x.
        spec.light = entityWorld.getSystem(LightSystem.class).createPointLight(6, Color.WHITE, 1.1f, 0, 0);
        lights.lights.add(spec);

        // Flashlight
        Color flashlightColor = new Color(1.0f, 1.0f, 1.0f, 0.9f);
        Lights.LightSpec spec2 = lights.new LightSpec();
        spec2.light = entityWorld.getSystem(LightSystem.class).createConeLight(32, flashlightColor, 15.0f, 0, 0, 0, 15);
        lights.lights.add(spec2);
        spec2.offsetX = .25f;

        e.addComponent(lights);

        Combatant combatant = player.createCombatant();
        combatant.shotColor = heroColor;
        // Heroes get twice the global stun immunity value.
        combatant.stunImmunity = Parameters.instance().STUN_IMMUNITY * 2;
        e.addComponent(combatant);

        Animated animated = new Animated();
        animated.state = EntityAnimState.IDLE;
        animated.elapsedTime = 0.0f;
        e.addComponent(animated);

        Skelly skelly = new Skelly();
        skelly.colorSlots = HeroControlSystem.colorSlots;
        SkeletonData skeletonData = game.getHeroSkeletonData(leftHanded);
        AnimationStateData stateData = new AnimationStateData(skeletonData);
        skelly.skeleton = new Skeleton(skeletonData);

        // Recolor the animation according to player number
        for (String slotName : skelly.colorSlots) {
            // Each slot named in HeroControlSystem.colorSlots must exist in the hero skeleton, or
            // findSlot's result cannot be recolored.
            skelly.skeleton.findSlot(slotName).getColor().set(heroColor);
        }

        skelly.state = new AnimationState(stateData);
        skelly.animSpeedMults = new AnimSpeeds();
        // Every animation state plays at normal speed.
        for (EntityAnimState state : EntityAnimState.values()) {
            skelly.animSpeedMults.multipliers[state.ordinal()] = 1.0f;
        }
        sprite.skelly = skelly;

        SpriteEffect effectComponent = new SpriteEffect();
        effectComponent.originalColor.set(skelly.skeleton.getColor());
        effectComponent.originalSlotColors = new HashMap<String, Color>(skelly.colorSlots.length);
        for (String slotName : skelly.colorSlots) {
            // Each slot's original color is recorded as heroColor itself.
            effectComponent.originalSlotColors.put(slotName, heroColor);
        }
        e.addComponent(effectComponent);

        Camouflage cam = new Camouflage();
        cam.currentState = Camouflage.State.Inactive;
        cam.duration = 0;
        cam.recoverTimeRemaining = 0;
        e.addComponent(cam);

        Mobile mobile = new Mobile();
        e.addComponent(mobile);

        Hero hero = new Hero();
        hero.leftHanded = leftHanded;
        hero.setPlayerIndex(playerId);
        hero.color = heroColor;
        e.addComponent(hero);

        // heroCount, getAverageHeroPosition, getHeroSpawnPosition and removeHero all find heroes
        // through this group.
        entityWorld.getManager(GroupManager.class).add(e, "Heroes");
        e.addToWorld();

        // Create an indicator entity to show when the hero is off screen. It starts disabled and is
        // deleted together with the hero in removeHero.
        Entity indicator = createEffectLayer("common", "off_screen_indicator", -1, -1, Sprite.Layer.PARTICLES);
        hero.indicator = indicator;
        hero.indicatorSprite = (Sprite) indicator.getComponent(spriteType);
        hero.indicatorPhysics = (Physics) indicator.getComponent(physicsType);
        hero.indicatorSprite.color = heroColor;
        indicator.addToWorld();
        // Disabled right after being added, so systems skip it until something enables it.
        indicator.disable();

        // Fanfare!
        SoundSystem.getInstance().playOneShot("hero", "spawn");
    }

    /**
     * Deletes the first hero whose player index matches, along with its off-screen indicator, and
     * plays the death sound; an id with no hero does nothing. Every entity in "Heroes" must have a
     * Hero component.
     */
    public void removeHero(int playerId) {
        ImmutableBag<Entity> heroes = entityWorld.getManager(GroupManager.class).getEntities("Heroes");
        for (int i=0; i<heroes.size(); ++i) {
            Entity e = heroes.get(i);
            Hero h = (Hero)e.getComponent(heroType);
            if (h.playerIndex == playerId) {

                SoundSystem.getInstance().playOneShot("hero", "death");

                // Also whack the off screen arrow associated with this hero
                h.indicator.deleteFromWorld();

                e.deleteFromWorld();
                break;
            }
        }
    }

    /**
     * One base position is found for everyone; each active player then searches from its own copy,
     * so the base is not shifted by earlier results, and the copy's final value is where that hero
     * spawns.
     */
    private void spawnHeroes() {
        Vector2 spawnPos = new Vector2(0.5f, 0.5f);
        getHeroSpawnPosition(spawnPos);

        Players players = Players.getInstance();
        for (int i=0; i<players.getMaxPlayers(); ++i) {
            Player player = players.getPlayer(i);
            if (player != null && player.isActive) {
                Vector2 pos = spawnPos.cpy();
                findValidSpawnPoint(pos);
                spawnHero(i, pos.x, pos.y);
            }
        }
    }

    /**
     * Creates the exit sensor plus a separate light overlay entity; the Exit component carries the
     * destination.
     */
    private void placeExit(float x, float y, String destination) {
        Entity light = createEffectLayer("level", "exit_lights", x, y, Sprite.Layer.FIXTURES);
        Sprite lightSprite = (Sprite) light.getComponent(spriteType);

        Entity e = entityWorld.createEntity();

        Physics physics = new Physics();
        physics.startX = x;
        physics.startY = y;
        physics.mobile = false;
        physics.sensor = true;
        physics.category = Constants.CATEGORY_SCENERY;
        physics.filter = Constants.MASK_SCENERY;
        physics.collisionBoxH = 0.5f;
        physics.collisionBoxW = 0.5f;
        physics.userData = "Exit";
        e.addComponent(physics);

        Sprite sprite = new Sprite();
        sprite.category = "level";
        sprite.name = "exit";
        sprite.layer = Sprite.Layer.FIXTURES;
        e.addComponent(sprite);

        Exit exit = new Exit();
        exit.destination = destination;
        e.addComponent(exit);

        e.addToWorld();
        light.addToWorld();

        // The overlay fades to 0.33 opacity and back every 0.6 s, forever.
        Tween.to(lightSprite, SpriteAccessor.OPACITY, .6f)
                .target(0.33f)
                .repeatYoyo(-1, 0).start(tweenManager);
    }

    /**
     * Builds a teleporter sensor with glow and flash overlay entities, both referenced from the
     * Teleporter component, and registers it by group with ContactTeleportSystem.
     */
    private void placeTeleporter(float x, float y, int range, String group) {
        Entity glow = createEffectLayer("level", "teleport_glow", x, y, Sprite.Layer.FIXTURES);
        Entity flash = createEffectLayer("level", "teleport_flash", x, y, Sprite.Layer.PARTICLES);
        Sprite glowSprite = (Sprite) glow.getComponent(spriteType);
        Sprite flashSprite = (Sprite) flash.getComponent(spriteType);

        Entity e = entityWorld.createEntity();

        Physics physics = new Physics();
        physics.startX = x;
        physics.startY = y;
        physics.mobile = false;
        physics.sensor = true;
        physics.category = Constants.CATEGORY_SCENERY;
        physics.filter = Constants.MASK_SCENERY;
        physics.collisionBoxH = 0.33f;
        physics.collisionBoxW = 0.33f;
        physics.userData = "Teleporter";
        e.addComponent(physics);

        Sprite sprite = new Sprite();
        sprite.category = "level";
        sprite.name = "teleport";
        sprite.layer = Sprite.Layer.FIXTURES;
        e.addComponent(sprite);

        Teleporter t = new Teleporter();
        t.range = range;
        t.group = group;
        t.glow = glowSprite;
        t.flash = flashSprite;
        e.addComponent(t);

        e.addToWorld();
        glow.addToWorld();
        flash.addToWorld();

        Lights lights = new Lights();
        lights.lights = new ArrayList<Lights.LightSpec>();
        Lights.LightSpec spec = lights.new LightSpec();
        int rays = 8;
        // A white point light created with distance 0 and no timeline.
        spec.light = entityWorld.getSystem(LightSystem.class).createPointLight(rays, Color.WHITE, 0.0f, 0, 0);
        lights.lights.add(spec);
        spec.timeline = null;
        e.addComponent(lights);

        // Start the flash transparent
        Tween.set(t.flash, SpriteAccessor.OPACITY)
                .target(0.0f).start(tweenManager);

        // The glow fades to 0.33 and back every 0.8 s, forever.
        Tween.to(glowSprite, SpriteAccessor.OPACITY, .8f)
                .target(0.33f)
                .repeatYoyo(-1, 0).start(tweenManager);

        contactTeleportSystem.addTeleporter(e, group);
    }

    /**
     * Creates a destructible spawner for a known mob, or logs and creates nothing when the monster
     * or its spawner definition is missing. Sprite names derive from the def's base: base "b"
     * gives "b_spawner", "b_spawner_lights" and "b_spawner_overlay". The optional light and
     * overlay entities are listed in Children.
     */
    private void placeMobSpawner(float x, float y, String spawnMob, int spawnStrength,
                                 int spawnFrequency, int minCount, int maxCount, int health, int meleeResistance,
                                 int rangeResistance, int scoreKill) {
        MonsterData mobData = game.getMonsterList().monsters.get(spawnMob);
        if (mobData == null) {
            Gdx.app.error("MetalGlove", "Spawner has invalid monster: " + spawnMob);
            return;
        }

        SpawnerDef spawnerDef = game.getSpawnerDefList().spawnerDefs.get(mobData.spawnerName);
        if (spawnerDef == null) {
            Gdx.app.error("MetalGlove", "No spawner def for " + mobData.spawnerName);
            return;
        }

        String spawnerName = spawnerDef.base + "_spawner";
        String lightName = spawnerDef.base + "_spawner_lights";
        String overlayName = spawnerDef.base + "_spawner_overlay";
        Entity light = null;
        if (spawnerDef.lights) {
            light = createEffectLayer("common", lightName, x, y, Sprite.Layer.FIXTURES);
        }

        Entity overlay = null;
        if (spawnerDef.overlay) {
            overlay = createEffectLayer("common", overlayName, x, y, Sprite.Layer.PARTICLES);
        }

        Entity e = entityWorld.createEntity();

        Physics physics = new Physics();
        physics.startX = x;
        physics.startY = y;
        physics.mobile = false;
        physics.sensor = false;
        physics.category = Constants.CATEGORY_SPAWNER;
        physics.filter = Constants.MASK_SPAWNER;
        physics.collisionBoxH = 0.48f;
        physics.collisionBoxW = 0.48f;
        physics.userData = "Spawner";
        e.addComponent(physics);

        Sprite sprite = new Sprite();
        sprite.category = "common";
        sprite.name = spawnerName;
        sprite.layer = Sprite.Layer.FIXTURES;
        e.addComponent(sprite);

        Combatant combatant = new Combatant();
        combatant.maxHealth = health;
        combatant.health = health;
        combatant.showsDamage = true;
        combatant.faction = Combatant.Faction.MONSTERS;
        combatant.subFaction = Combatant.SubFaction.SPAWNER;
        combatant.meleeDamage = 0;
        combatant.meleeResistance = meleeResistance;
        combatant.rangeDamage = 0;
        combatant.rangeResistance = rangeResistance;
        combatant.scoreHit = 0;
        combatant.scoreShoot = 0;
        combatant.scoreMagic = 0;
        combatant.scoreKill = scoreKill;
        combatant.scoreCategory = "level/sample_spawner";
        combatant.deathCounter = 1000;
        combatant.deathAction = DeathEffectExplode.class;
        combatant.deathCategory = "spawner";
        e.addComponent(combatant);

        Spawner spawner = new Spawner();
        spawner.mobName = spawnMob;
        spawner.strength = spawnStrength;
        // First spawn happens at a random time within 10% of the regular frequency
        spawner.frequency = spawnFrequency;
        // The bound is frequency/10, so frequency 1000 adds 0 to 99; processObjects keeps
        // frequency at least 250, so the bound is at least 25.
        spawner.nextSpawnTime = GameTime.getLevelTime() + (random.nextInt((int)(spawner.frequency/10)));
        if (maxCount < minCount) {
            Gdx.app.error("MetalGlove", "Error: spawner max count must be >= min count. Spawner at " + x + ", " +
                    y + " has " + minCount + "<=" + maxCount);
            minCount = Math.max(0, minCount);
            maxCount = Math.max(minCount, maxCount);
        }
        spawner.minSpawnPerCycle = minCount;
        spawner.maxSpawnPerCycle = maxCount;
        e.addComponent(spawner);

        SpriteEffect effectComponent = new SpriteEffect();
        effectComponent.originalColor.set(Color.WHITE);
        e.addComponent(effectComponent);

        Children children = new Children();
        children.children = new ArrayList<Entity>();
        e.addComponent(children);

        combatant.soundCategory = mobData.soundCategory + "/spawner";

        e.addToWorld();

        // The sprite pulse and the optional light pulse share one random start delay of up to 3 s,
        // so each spawner's two pulses stay in step.
        if (spawnerDef.lights && light != null) {
            // Add a delay to the start so not all lights pulse in sync
            float randomDelay = 3.0f * random.nextFloat();

            if (spawnerDef.lightcolor != null) {
                Lights lights = new Lights();
                lights.lights = new ArrayList<Lights.LightSpec>();
                Lights.LightSpec spec = lights.new LightSpec();
                int rays = 8;
                float distance = 1.1f;
                spec.light = entityWorld.getSystem(LightSystem.class).createPointLight(rays, spawnerDef.lightcolor, distance, 0, 0);
                lights.lights.add(spec);
                // The light timeline is stored on the spec and not started here, unlike the sprite
                // timeline below, which is started on tweenManager.
                spec.timeline = Timeline.createSequence()
                        .delay(randomDelay)
                        .push(Tween.to(spec.light, LightAccessor.OPACITY, .8f)
                                .target(0.8f))
                        .repeatYoyo(-1, 0.0f);
                light.addComponent(lights);
            }

            light.addToWorld();
            children.children.add(light);

            Sprite lightSprite = (Sprite) light.getComponent(spriteType);
            Timeline.createSequence()
                    .delay(randomDelay)
                    .push(Tween.to(lightSprite, SpriteAccessor.OPACITY, .8f)
                    .target(0.33f))
                    .repeatYoyo(-1, 0).start(tweenManager);
        }

        if (overlay != null) {
            overlay.addToWorld();
            children.children.add(overlay);
        }
    }

    /**
     * Pickups are sensors with a pulsing sprite, a blinking point light and, when destructible, a
     * one-health Combatant plus a gray tint pulse. Opacity and scale tweens share one random start
     * offset of up to 1 s.
     */
    private void placePickup(float x, float y, Pickup pickup, String spriteName, boolean isDestructible) {
        Entity e = entityWorld.createEntity();

        Physics physics = new Physics();
        physics.startX = x;
        physics.startY = y;
        physics.mobile = false;
        physics.sensor = true;
        physics.category = Constants.CATEGORY_PICKUP;
        physics.filter = Constants.MASK_PICKUP;
        physics.collisionBoxH = 0.5f;
        physics.collisionBoxW = 0.5f;
        physics.userData = "Pickup";
        e.addComponent(physics);

        Sprite sprite = new Sprite();
        sprite.category = "hero";
        sprite.name = spriteName;
        sprite.layer = Sprite.Layer.FIXTURES;
        e.addComponent(sprite);

        float startTime = random.nextFloat();
        Tween.to(sprite, SpriteAccessor.OPACITY, .2f)
                .target(0.8f)
                .delay(startTime)
                .repeatYoyo(-1, 0).start(tweenManager);

        Tween.to(sprite, SpriteAccessor.SCALE, .2f)
                .target(0.98f, 0.98f)
                .delay(startTime)
                .repeatYoyo(-1, 0).start(tweenManager);

        Lights lights = new Lights();
        lights.lights = new ArrayList<Lights.LightSpec>();
        Lights.LightSpec spec = lights.new LightSpec();
        spec.light = entityWorld.getSystem(LightSystem.class).createPointLight(8, Color.WHITE, 0.5f, 0, 0);
        lights.lights.add(spec);
        // Light cycle: a random delay up to 3 s, fade out over 0.5 s, stay dark 4 s, fade in over
        // 0.5 s, then repeat, so each loop lasts 5 s.
        spec.timeline = Timeline.createSequence()
                .delay(3.0f * random.nextFloat())
                .push(Tween.to(spec.light, LightAccessor.OPACITY, .5f).target(0.0f).ease(Quad.INOUT))
                .pushPause(4f)
                .push(Tween.to(spec.light, LightAccessor.OPACITY, .5f).target(1.0f).ease(Quad.INOUT))
                .repeat(-1, 0.0f);

        e.addComponent(lights);

        // Some items (like keys) can be hidden within a destructible object. To do that, make them destructible
        // with very little health.
        if (isDestructible) {
            Combatant combatant = new Combatant();
            combatant.maxHealth = 1;
            combatant.health = combatant.maxHealth;
            combatant.showsDamage = false;
            combatant.magicDamage = 0;
            combatant.meleeDamage = 0;
            combatant.rangeDamage = 0;
            combatant.meleeResistance = 100;
            combatant.magicResistance = 100;
            combatant.faction = Combatant.Faction.ITEM;
            combatant.scoreShoot = 0;
            combatant.scoreHit = 0;
            combatant.scoreMagic = 0;
            combatant.scoreKill = 0;
            combatant.soundCategory = "item";
            combatant.deathCounter = 0;
            combatant.deathCategory = "pickup";
            e.addComponent(combatant);
            // The gray tint pulse uses the same startTime, so it stays in step with the other
            // pulses.
            Tween.to(sprite, SpriteAccessor.COLOR, .8f)
                    .target(Color.GRAY.r, Color.GRAY.g, Color.GRAY.b)
                    .delay(startTime)
                    .repeatYoyo(-1, 0).start(tweenManager);
        }

        e.addComponent(pickup);
        e.addToWorld();
    }

    /**
     * A solid scenery block tagged with its trap group; Adjacent uses the sprite name as its base
     * and allows up to four neighbours.
     */
    private void placeTrapWall(float x, float y, String spriteName, String group) {
        Entity e = entityWorld.createEntity();

        Physics physics = new Physics();
        physics.startX = x;
        physics.startY = y;
        physics.collisionBoxH = 0.48f;
        physics.collisionBoxW = 0.48f;
        physics.mobile = false;
        physics.sensor = false;
        physics.category = Constants.CATEGORY_SCENERY;
        physics.filter = Constants.MASK_SCENERY;
        physics.userData = "Trap Wall";
        e.addComponent(physics);

        Sprite sprite = new Sprite();
        sprite.category = "level";
        sprite.name = spriteName;
        sprite.layer = Sprite.Layer.FIXTURES;
        e.addComponent(sprite);

        Adjacent adjacent = new Adjacent();
        adjacent.maxAdjacent = 4;
        adjacent.minAdjacent = 0;
        adjacent.spriteBase = spriteName;
        adjacent.connectToWallTile = false;
        e.addComponent(adjacent);

        TrapWall wall = new TrapWall();
        wall.group = group;
        e.addComponent(wall);

        e.addToWorld();
    }

    /**
     * Creates the trap floor sensor and its glow overlay; the TrapFloor starts active and
     * untriggered and holds the glow sprite.
     */
    private void placeTrapFloor(float x, float y, int range, String group, int delay) {
        // Warning glow shown over the trap floor
        Entity glow = createEffectLayer("level", "trapfloor_glow", x, y, Sprite.Layer.FIXTURES);
        Sprite glowSprite = (Sprite) glow.getComponent(spriteType);

        // Give the glow entity its own sensor physics
        Physics glowPhysics = new Physics();
        glowPhysics.startX = x;
        glowPhysics.startY = y;
        glowPhysics.sensor = true;
        glowPhysics.category = Constants.CATEGORY_SEE_THROUGH_SCENERY;
        glowPhysics.filter = -1;
        glowPhysics.collisionBoxH = 0.0f;
        glowPhysics.collisionBoxW = 0.0f;
        glow.addComponent(glowPhysics);

        Entity e = entityWorld.createEntity();

        Physics physics = new Physics();
        physics.startX = x;
        physics.startY = y;
        physics.mobile = false;
        physics.sensor = true;
        physics.category = Constants.CATEGORY_SEE_THROUGH_SCENERY;
        physics.filter = Constants.MASK_SEE_THROUGH_SCENERY;
        physics.collisionBoxH = 0.48f;
        physics.collisionBoxW = 0.48f;
        physics.userData = "Trap Floor";
        e.addComponent(physics);

        String spriteName = "trapfloor";
        Sprite sprite = new Sprite();
        sprite.category = "level";
        sprite.name = spriteName;
        sprite.layer = Sprite.Layer.FIXTURES;
        e.addComponent(sprite);

        TrapFloor floor = new TrapFloor();
        floor.range = range;
        floor.triggered = false;
        floor.group = group;
        floor.delay = delay;
        floor.active = true;
        floor.glow = glowSprite;
        e.addComponent(floor);

        e.addToWorld();
        glow.addToWorld();

        // Glow loop: snap to 0, rise to 0.4 over 1.1 s, fall to 0 over 1.1 s, wait 2 s, so 4.2 s
        // per loop, forever.
        Timeline.createSequence()
                .push(Tween.set(glowSprite, SpriteAccessor.OPACITY).target(0f))
                .push(Tween.to(glowSprite, SpriteAccessor.OPACITY, 1.1f).target(0.4f))
                .push(Tween.to(glowSprite, SpriteAccessor.OPACITY, 1.1f).target(0.0f))
                .pushPause(2.0f)
                .repeat(-1, 0).start(tweenManager);
    }

    /**
     * Creates the recharge sensor and its glow, scales the total charge by player count and starts
     * the idle animation through ContactRechargeSystem.
     */
    private void placeRechargePad(float x, float y, long rate, int totalCharge) {
        Entity glow = createEffectLayer("level", "rechargepad_glow", x, y, Sprite.Layer.FIXTURES);
        Sprite glowSprite = (Sprite) glow.getComponent(spriteType);

        Entity e = entityWorld.createEntity();

        Physics physics = new Physics();
        physics.startX = x;
        physics.startY = y;
        physics.mobile = false;
        physics.sensor = true;
        physics.category = Constants.CATEGORY_SEE_THROUGH_SCENERY;
        physics.filter = Constants.MASK_SEE_THROUGH_SCENERY;
        physics.collisionBoxH = 0.5f;
        physics.collisionBoxW = 0.5f;
        physics.userData = "Recharge Pad";
        e.addComponent(physics);

        String spriteName = "rechargepad";
        Sprite sprite = new Sprite();
        sprite.category = "level";
        sprite.name = spriteName;
        sprite.layer = Sprite.Layer.FIXTURES;
        e.addComponent(sprite);

        // Scale the total charge with the number of active players, one step for every two players
        Players players = Players.getInstance();
        int playerCount = 0;
        for (int playerId = 0; playerId < players.getMaxPlayers(); ++playerId) {
            Player player = players.getPlayer(playerId);
            if (player != null && player.isActive) {
                ++playerCount;
            }
        }
        // At least one player counts, so a pad placed with nobody active still gets the base
        // charge.
        playerCount = Math.max(1, playerCount);

        RechargePad pad = new RechargePad();
        pad.chargeRate = rate;
        // The multiplier is (playerCount - 1) × 0.5 truncated, plus one: 1 or 2 players give ×1, 3
        // or 4 give ×2. Example: charge 100 with 3 players gives 200, while -1 stays -1.
        pad.totalCharge = totalCharge >= 0 ? totalCharge * (((int)((playerCount - 1) * 0.5f)) + 1) : totalCharge;
        pad.chargingTime = 0;
        pad.chargingHeroes = new ArrayList<Hero>(4);
        pad.glow = glowSprite;
        e.addComponent(pad);

        e.addToWorld();
        glow.addToWorld();

        ContactRechargeSystem.startIdleAnimation(tweenManager, pad);
    }

    /**
     * Breakable scenery with 80 melee and 100 magic resistance; no collision box size is set here,
     * and CreateDestructibleWall fires after it is added.
     */
    private void placeDestructibleWall(float x, float y, String spriteName, int health) {
        Entity e = entityWorld.createEntity();

        Physics physics = new Physics();
        physics.startX = x;
        physics.startY = y;
        physics.mobile = false;
        physics.sensor = false;
        physics.category = Constants.CATEGORY_SCENERY;
        physics.filter = Constants.MASK_SCENERY;
        physics.userData = "Destructible Wall";
        e.addComponent(physics);

        Sprite sprite = new Sprite();
        sprite.category = "level";
        sprite.name = spriteName;
        sprite.layer = Sprite.Layer.FIXTURES;
        e.addComponent(sprite);

        Combatant combatant = new Combatant();
        combatant.maxHealth = health;
        combatant.health = health;
        combatant.showsDamage = true;
        combatant.magicDamage = 0;
        combatant.meleeDamage = 0;
        combatant.rangeDamage = 0;
        combatant.meleeResistance = 80;
        combatant.magicResistance = 100;
        combatant.faction = Combatant.Faction.SCENERY;
        combatant.scoreShoot = 0;
        combatant.scoreHit = 0;
        combatant.scoreMagic = 0;
        combatant.scoreKill = 0;
        combatant.soundCategory = "wall";
        combatant.deathCounter = 0;
        combatant.deathCategory = "wall";
        e.addComponent(combatant);

        Adjacent adjacent = new Adjacent();
        adjacent.minAdjacent = 0;
        adjacent.maxAdjacent = 4;
        adjacent.spriteBase = spriteName;
        adjacent.connectToWallTile = false;
        e.addComponent(adjacent);

        e.addToWorld();

        triggerSystem.trigger("CreateDestructibleWall");
    }

    /**
     * Closed door with a 0.49 box; destructible doors also get a 40-health Combatant whose death
     * runs DeathEffectOpenDoor and fire CreateDestructibleDoor.
     */
    private void placeDoor(float x, float y, String group, boolean destructible, boolean openWithKey, boolean trigger) {
        Entity e = entityWorld.createEntity();

        Physics physics = new Physics();
        physics.startX = x;
        physics.startY = y;
        physics.mobile = false;
        physics.sensor = false;
        physics.category = Constants.CATEGORY_SCENERY;
        physics.filter = Constants.MASK_SCENERY;
        physics.collisionBoxH = 0.49f;
        physics.collisionBoxW = 0.49f;
        physics.userData = "Door";
        e.addComponent(physics);

        Sprite sprite = new Sprite();
        sprite.category = "level";
        sprite.name = "door";
        sprite.layer = Sprite.Layer.FIXTURES;
        e.addComponent(sprite);

        Door door = new Door();
        door.closed = true;
        door.openWithKey = openWithKey;
        door.group = group;
        e.addComponent(door);

        Adjacent adjacent = new Adjacent();
        adjacent.minAdjacent = 0;
        adjacent.maxAdjacent = 2;
        // destructible takes precedence over trigger: a DOOR object with both set to true uses
        // "destructible_door".
        adjacent.spriteBase = destructible ? "destructible_door" : trigger ? "trigger_door" : "door";
        adjacent.connectToWallTile = true;
        e.addComponent(adjacent);

        if (destructible) {
            // Fired before the door entity is added to the world.
            triggerSystem.trigger("CreateDestructibleDoor");

            Combatant combatant = new Combatant();
            combatant.maxHealth = 40;
            combatant.health = combatant.maxHealth;
            combatant.showsDamage = true;
            combatant.magicDamage = 0;
            combatant.meleeDamage = 0;
            combatant.rangeDamage = 0;
            combatant.meleeResistance = 90;
            combatant.magicResistance = 80;
            combatant.faction = Combatant.Faction.SCENERY;
            combatant.scoreShoot = 0;
            combatant.scoreHit = 0;
            combatant.scoreMagic = 0;
            combatant.scoreKill = 0;
            combatant.soundCategory = "door";
            combatant.deathAction = DeathEffectOpenDoor.class;
            combatant.deathCounter = 1000;
            combatant.deathCategory = "door";
            e.addComponent(combatant);
        }

        e.addToWorld();

        // Pulse the door sprite
        Tween.to(sprite, SpriteAccessor.OPACITY, .66f)
                .target(0.6f)
                .repeatYoyo(-1, 0).start(tweenManager);
    }

    /**
     * A sensor holding the text list, display time and repeat flag, with no sprite.
     */
    private void placeTextTrigger(float x, float y, ArrayList<String> text,
                                  int displayTime, boolean repeat) {
        Entity e = entityWorld.createEntity();

        Physics physics = new Physics();
        physics.startX = x;
        physics.startY = y;
        physics.mobile = false;
        physics.sensor = true;
        physics.category = Constants.CATEGORY_SEE_THROUGH_SCENERY;
        physics.filter = Constants.MASK_SEE_THROUGH_SCENERY;
        physics.collisionBoxH = 0.5f;
        physics.collisionBoxW = 0.5f;
        physics.userData = "Text Trigger";
        e.addComponent(physics);

        TextTrigger trigger = new TextTrigger();
        trigger.text = text;
        trigger.displayTime = displayTime;
        trigger.repeat = repeat;
        e.addComponent(trigger);

        e.addToWorld();
    }

    /**
     * Builds but does not add the light entity; the caller adds it after any extra components. Its
     * Lights list holds exactly one spec, which the pulse setup in processObjects reads as index
     * 0.
     */
    private Entity constructPointLight(String spriteName, float x, float y, float rotation, boolean isSphere,
                                       float collisionWidth, float collisionHeight, Color color, int rays, float distance) {
        Entity e = entityWorld.createEntity();
        Sprite sprite;
        sprite = new Sprite();
        sprite.category = "level";
        sprite.name = spriteName;
        sprite.layer = Sprite.Layer.FIXTURES;
        e.addComponent(sprite);

        Physics physics = new Physics();
        physics.startX = x;
        physics.startY = y;
        physics.startAngle = rotation;
        physics.collisionBoxW = collisionWidth;
        physics.collisionBoxH = collisionHeight;
        physics.mobile = false;
        physics.isSphere = isSphere;
        physics.speed = 0;
        physics.category = Constants.CATEGORY_SCENERY;
        physics.filter = Constants.MASK_SCENERY;
        physics.userData = "Point Light";
        e.addComponent(physics);

        Lights lights = new Lights();
        lights.lights = new ArrayList<Lights.LightSpec>();
        Lights.LightSpec spec = lights.new LightSpec();
        spec.light = entityWorld.getSystem(LightSystem.class).createPointLight(rays, color, distance, 0, 0);
        lights.lights.add(spec);
        e.addComponent(lights);

        return e;
    }

    /**
     * Same as constructPointLight but with a cone light of the given degrees and an offset stored
     * on the spec.
     */
    private Entity constructConeLight(String spriteName, float x, float y, float rotation, boolean isSphere,
                                      float collisionWidth, float collisionHeight, Color color, int rays, float distance,
                                      float degrees,
                                      float xOffset, float yOffset) {
        Entity e = entityWorld.createEntity();
        Sprite sprite;
        sprite = new Sprite();
        sprite.category = "level";
        sprite.name = spriteName;
        sprite.layer = Sprite.Layer.FIXTURES;
        e.addComponent(sprite);

        Physics physics = new Physics();
        physics.startX = x;
        physics.startY = y;
        physics.startAngle = rotation;
        physics.collisionBoxW = collisionWidth;
        physics.collisionBoxH = collisionHeight;
        physics.mobile = false;
        physics.isSphere = isSphere;
        physics.speed = 0;
        physics.category = Constants.CATEGORY_SCENERY;
        physics.filter = Constants.MASK_SCENERY;
        physics.userData = "Point Light";
        e.addComponent(physics);

        Lights lights = new Lights();
        lights.lights = new ArrayList<Lights.LightSpec>();
        Lights.LightSpec spec = lights.new LightSpec();
        spec.light = entityWorld.getSystem(LightSystem.class).createConeLight(rays, color, distance, 0, 0, 0, degrees);
        lights.lights.add(spec);
        spec.offsetX = xOffset;
        spec.offsetY = yOffset;

        e.addComponent(lights);

        return e;
    }

    /**
     * Digital input goes straight to HeroControlSystem, whose result is returned.
     */
    public boolean handleControlDown(int playerId, Controls.GameControl control) {
        return heroControlSystem.handleControlDown(playerId, control);
    }

    public boolean handleControlUp(int playerId, Controls.GameControl control) {
        return heroControlSystem.handleControlUp(playerId, control);
    }

    /**
     * Forwards the new and previous value with a low and high control; for sticks both are the
     * same control.
     */
    private void updateAnalogControl(int playerId, float value, float lastValue, Controls.GameControl lowControl,
                                     Controls.GameControl highControl) {
        heroControlSystem.handleAnalogControl(playerId, value, lastValue, lowControl,
                highControl);
    }

    /**
     * Analog input entry. Sticks pass the current and last value per axis and then store the new
     * one; other controls become digital edges around ANALOG_TOLERANCE, so rising from below it to
     * at or above it calls handleControlDown once and dropping back below calls handleControlUp.
     * Always returns true; playerId must be below HERO_COUNT.
     */
    public boolean handleAnalogControl(int playerId, Controls.GameControl control, float value) {
        boolean result = true;
        AnalogStickStatus status;
        switch (control) {
            case VERTICAL_STICK_MOVE:
                // Status objects are created lazily per player on first use.
                status = playerMoveControlStatus[playerId];
                if (status == null) {
                    playerMoveControlStatus[playerId] = new AnalogStickStatus();
                    status = playerMoveControlStatus[playerId];
                }
                updateAnalogControl(playerId, value, status.lastStickY,
                        Controls.GameControl.VERTICAL_STICK_MOVE,
                        Controls.GameControl.VERTICAL_STICK_MOVE);
                status.lastStickY = value;
                break;
            case HORIZONTAL_STICK_MOVE:
                status = playerMoveControlStatus[playerId];
                if (status == null) {
                    playerMoveControlStatus[playerId] = new AnalogStickStatus();
                    status = playerMoveControlStatus[playerId];
                }
                updateAnalogControl(playerId, value, status.lastStickX,
                        Controls.GameControl.HORIZONTAL_STICK_MOVE,
                        Controls.GameControl.HORIZONTAL_STICK_MOVE);
                status.lastStickX = value;
                break;
            case VERTICAL_STICK_FIRE:
                status = playerFireControlStatus[playerId];
                if (status == null) {
                    playerFireControlStatus[playerId] = new AnalogStickStatus();
                    status = playerFireControlStatus[playerId];
                }
                updateAnalogControl(playerId, value, status.lastStickY,
                        Controls.GameControl.VERTICAL_STICK_FIRE,
                        Controls.GameControl.VERTICAL_STICK_FIRE);
                status.lastStickY = value;
                break;
            case HORIZONTAL_STICK_FIRE:
                status = playerFireControlStatus[playerId];
                if (status == null) {
                    playerFireControlStatus[playerId] = new AnalogStickStatus();
                    status = playerFireControlStatus[playerId];
                }
                updateAnalogControl(playerId, value, status.lastStickX,
                        Controls.GameControl.HORIZONTAL_STICK_FIRE,
                        Controls.GameControl.HORIZONTAL_STICK_FIRE);
                status.lastStickX = value;
                break;
            default:
                // A value staying on the same side of the tolerance produces no call.
                float startVal = analogButtonStatus[playerId][control.ordinal()];
                analogButtonStatus[playerId][control.ordinal()] = value;
                if (startVal >= Controls.ANALOG_TOLERANCE && value < Controls.ANALOG_TOLERANCE) {
                    handleControlUp(playerId, control);
                } else if (startVal < Controls.ANALOG_TOLERANCE && value >= Controls.ANALOG_TOLERANCE) {
                    handleControlDown(playerId, control);
                }
        }

        return result;
    }

    /**
     * Same forwarding as updateAnalogControl, used for the move hat.
     */
    private void updatePovControl(int playerId, float value, float lastValue, Controls.GameControl lowControl,
                                     Controls.GameControl highControl) {
        heroControlSystem.handleAnalogControl(playerId, value, lastValue, lowControl,
                highControl);
    }

    /**
     * Hat input: x maps to LEFT and RIGHT and y to UP and DOWN as low and high controls, each with
     * the player's last hat value. MOVE and FIRE return true; any other control is ignored and
     * returns false. Both last values are stored after both axes were forwarded.
     */
    public boolean handlePovControl(int playerId, Controls.GameControl control, Vector2 dir) {
        boolean result = false;

        AnalogStickStatus status;
        switch (control) {
            case MOVE:
                result = true;
                status = playerMovePovControlStatus[playerId];
                if (status == null) {
                    playerMovePovControlStatus[playerId] = new AnalogStickStatus();
                    status = playerMovePovControlStatus[playerId];
                }
                updatePovControl(playerId, dir.x, status.lastStickX,
                        Controls.GameControl.MOVE_LEFT,
                        Controls.GameControl.MOVE_RIGHT);
                updatePovControl(playerId, dir.y, status.lastStickY,
                        Controls.GameControl.MOVE_UP,
                        Controls.GameControl.MOVE_DOWN);
                status.lastStickX = dir.x;
                status.lastStickY = dir.y;
                break;
            case FIRE:
                result = true;
                status = playerFirePovControlStatus[playerId];
                if (status == null) {
                    playerFirePovControlStatus[playerId] = new AnalogStickStatus();
                    status = playerFirePovControlStatus[playerId];
                }
                updateAnalogControl(playerId, dir.x, status.lastStickX,
                        Controls.GameControl.FIRE_LEFT,
                        Controls.GameControl.FIRE_RIGHT);
                updateAnalogControl(playerId, dir.y, status.lastStickY,
                        Controls.GameControl.FIRE_UP,
                        Controls.GameControl.FIRE_DOWN);
                status.lastStickX = dir.x;
                status.lastStickY = dir.y;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Builds a sprite entity with a zero-size sensor body in the see-through category and a filter
     * of -1 at (x, y); the caller must add it to the world. Used for glows, flashes, light
     * overlays and the off-screen indicator.
     */
    private Entity createEffectLayer(String category, String name, float x, float y, Sprite.Layer layer) {
        Entity entity = entityWorld.createEntity();

        Sprite sprite = new Sprite();
        sprite.category = category;
        sprite.name = name;
        sprite.layer = layer;
        entity.addComponent(sprite);

        Physics physics = new Physics();
        physics.startX = x;
        physics.startY = y;
        physics.sensor = true;
        physics.category = Constants.CATEGORY_SEE_THROUGH_SCENERY;
        physics.filter = -1;
        physics.collisionBoxH = 0.0f;
        physics.collisionBoxW = 0.0f;
        entity.addComponent(physics);

        return entity;
    }

    public TweenManager getTweenManager() {
        return tweenManager;
    }

    /**
     * Returns 0 before initialize or when no MonsterControlSystem is registered.
     */
    public int getActiveMonsterCount() {
        int count = 0;

        if (entityWorld != null) {
            MonsterControlSystem mcs = entityWorld.getSystem(MonsterControlSystem.class);
            if (mcs != null) {
                count = mcs.getActives().size();
            }
        }

        return count;
    }

    /**
     * Returns the same Color instance the level keeps, not a copy.
     */
    public Color getAmbientLightColor() {
        return ambientLightColor;
    }

    /**
     * Pushes a color to the LightSystem without changing ambientLightColor.
     */
    public void setLightColor(Color newColor) {
        entityWorld.getSystem(LightSystem.class).setAmbientLightColor(newColor);
    }

    /**
     * Caps each value at 1 but leaves negatives as given, so (1.5, 0.5, -0.2, 2) stores (1, 0.5,
     * -0.2, 1); the fourth value goes into alpha, and the stored color is then pushed to the
     * LightSystem.
     */
    public void setAmbientLightColor(float r, float g, float b, float shadow) {
        ambientLightColor.r = Math.min(1, r);
        ambientLightColor.g = Math.min(1, g);
        ambientLightColor.b = Math.min(1, b);
        ambientLightColor.a = Math.min(1, shadow);

        setLightColor(ambientLightColor);
    }

    /**
     * Matched case-insensitively against an object's type property in processObjects; UNKNOWN is
     * the fallback for names matching none and has no branch of its own.
     */
    public enum ObjectType {
        HEROSPAWNER, MOBSPAWNER, EXIT, DOOR, TRIGGER_DOOR, DESTRUCTIBLE_DOOR, TELEPORTER, MONSTER,
        KEY, POTION, FOOD, POISON, TREASURE, SHIELD, ARMOR, MAGICRESIST, SPEED, MAGICPOWER, RANGEDPOWER, MELEEPOWER,
        FIRERATE, SHOTSPEED, INVISIBLE, STORAGE,
        TRAPWALL, TRAPFLOOR, DESTRUCTIBLEWALL, RECHARGEPAD, TEXTTRIGGER,
        POINTLIGHT, CONELIGHT, UNKNOWN
    }

    /**
     * Draws the map with entity sprites inserted at the first visible non-tile layer.
     */
    private class GloveOrthoMapRenderer extends OrthogonalTiledMapRenderer {
        public GloveOrthoMapRenderer(TiledMap map, float unitScale) {
            super(map, unitScale);
        }

        @Override
        public void render() {
            // Visible tile layers are drawn in map order; at the first visible object layer the
            // tile batch is closed, sprites are drawn, and the batch reopens for the remaining
            // layers. Later object layers and hidden layers draw nothing. Example: layers floor,
            // objects, roof draw floor, sprites, roof.
            boolean foundSpriteLayer = false;
            beginRender();

            for (MapLayer layer : tileMap.getLayers()) {
                if (layer.isVisible()) {
                    if (layer instanceof TiledMapTileLayer) {
                        // tileMapRenderer is this same renderer, so this draws into the batch
                        // begun above.
                        tileMapRenderer.renderTileLayer((TiledMapTileLayer) layer);
                    }
                    else if (!foundSpriteLayer) {
                        foundSpriteLayer = true;
                        endRender();
                        spriteRenderSystem.draw();
                        beginRender();
                    }
                }
            }

            endRender();

            // Without an object layer, draw the sprites on top of all tile layers
            if (!foundSpriteLayer) {
                spriteRenderSystem.draw();
            }
        }
    }
}
