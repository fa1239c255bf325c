/*
 * Lets players pick a world from a list, shows the selected world's details and lock state in a
 * side panel, and starts a game or a store purchase when an entry is activated. The store
 * callbacks are synchronized with render() and only stash data and set needRefresh. render() and
 * showUI() then call refreshProducts(), which merges new product prices, finishes a pending
 * purchase and rebuilds the list. While a purchase is open, the requesting device and player are
 * kept in busyPurchasing and purchasingPlayerId, and once the purchase is reported that selection
 * is activated again so the now-owned world starts.
 */
package com.dortaren.glove.screen;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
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
import com.dortaren.glove.purchases.IProduct;
import com.dortaren.glove.ui.PickList;

import java.util.ArrayList;
import java.util.HashMap;

public class WorldSelectScreen extends AbstractMenuScreen implements IPurchaseScreen {

	/**
	 * Right-hand panel, created on the first showUI() and rebuilt by displayWorldInfo() each time
	 * the list selection changes.
	 */
	private Table selectedWorldInfo;
	
	/**
	 * Holds the contents of the last selected world's info.txt, or an empty string when that file
	 * is absent.
	 */
	public String selectedWorldInfoText;		

    // UI components
    private PickList<WorldInfo> worldList;
	
    // product data
    private int busyPurchasing = -1; // deviceId
    /**
     * Player id that goes with busyPurchasing; -1 when no purchase is open or the activating input
     * had no player.
     */
    private int purchasingPlayerId = -1;
    /**
     * Store product data keyed by product id; a world whose product id has no entry is shown as
     * not purchasable.
     */
    private HashMap<String, ProductDisplayInfo> allProductInfo = new HashMap<String, ProductDisplayInfo>(30);

    /**
     * Pending product list from setAllProducts(); null means nothing is waiting to be merged into
     * allProductInfo.
     */
    private ArrayList<IProduct> newProductInfo = null;
    private ArrayList<String> newPurchasedProducts = new ArrayList<String>(4);

    /**
     * Callbacks and showUI() set this, and refreshProducts() clears it after rebuilding, so the
     * list is rebuilt at most once per frame whatever the number of callbacks.
     */
    private boolean needRefresh = false; // dirty flag, set in listeners
    
    NinePatchDrawable panelBackground = new NinePatchDrawable();
	
	public WorldSelectScreen(final Glove game) {
		super(game, true);

		// The side panel's background patch is loaded once here and set on the panel in showUI().
		panelBackground.setPatch(skin.getPatch("default-pane"));
	}
	
    /**
     * Builds one list row: the world name and wrapped description, with a "LOCKED" callout stacked
     * over the top-right corner when the world is not owned.
     */
    private class WorldListItemRenderer implements PickList.ItemRenderer<WorldInfo> {

        @Override
        public Button render(WorldInfo data) {
        	
            Button selectionFrame = new Button(skin, "list-item");

            Stack elements = new Stack();
            
            Table worldInfoTable = new Table();

            Label nameLabel = new Label(data.displayName, skin, "header");
            worldInfoTable.add(nameLabel).width(700.0f).left().spaceBottom(5.0f).padTop(-20.0f);
            
            Label descriptionLabel = new Label(data.description, skin, "body");
            descriptionLabel.setWrap(true);
            worldInfoTable.row();
            worldInfoTable.add(descriptionLabel).width(700.0f).spaceBottom(10.0f);

 
            Table calloutHolder = new Table();
            calloutHolder.right().top();

            Stack callout = new Stack();
        	NinePatchDrawable calloutBackground = new NinePatchDrawable();
        	calloutBackground.setPatch(skin.getPatch("callout-charm"));

            Image charm = new Image(calloutBackground);
            callout.add(charm);

            // Ownership is read when the row is built, so rows only change their lock callout when
            // displayWorlds() rebuilds the list.
            boolean isOwned = worldIsOwned(data.worldDir);
            if (!isOwned) {
                Label unavailableLabel;
                // locked
                unavailableLabel = new Label("LOCKED", skin, "locked-price");
                unavailableLabel.setAlignment(Align.center);
                callout.add(unavailableLabel);
                // For owned worlds this is never reached and calloutHolder stays empty, so the
                // stack holds only the text table.
                calloutHolder.add(callout).width(400.0f).height(77.0f).padRight(-100f).padTop(-20.0f);
            }

            
            elements.add(worldInfoTable);
            elements.add(calloutHolder);
            selectionFrame.add(elements);
            
            return selectionFrame;
        }
        
    }
    
	
    /**
     * A world is owned when it exists in the world list and either has no product id, so it is
     * free, or the game owns its product; an unknown key gives false.
     */
    private boolean worldIsOwned(String worldKey) {

        boolean isOwned = false;
        WorldInfo world = game.getWorldList().byName.get(worldKey);
        if (world != null) {
            if (world.productId == null || game.ownsProduct(world.productId)) {
                isOwned = true;
            } 
        }
        
        return isOwned;
    }
    
     
    @Override
    public synchronized void refreshPurchases() {
        needRefresh = true;
    }
    
    /**
     * Rebuilds the side panel for one world: name, description, the text of
     * data/worlds/<worldDir>/info.txt, the level and player counts, and for a locked world either
     * its price or a notice that purchasing is unavailable.
     */
    private void displayWorldInfo(WorldInfo world) {
    	selectedWorldInfo.clear();
    	// read the per-world info text, if any
		FileHandle infoTextFile = game.getAssetResolver().resolve("data/worlds/" + world.worldDir + "/info.txt");
		if (infoTextFile != null && infoTextFile.exists()) {
			selectedWorldInfoText = infoTextFile.readString();
		} else {
			selectedWorldInfoText = "";
		}
    	
		Label nameLabel = new Label(world.displayName, skin, "header");
		nameLabel.setWrap(true);
		nameLabel.setAlignment(Align.center);
		selectedWorldInfo.add(nameLabel).width(650.0f);
		
		selectedWorldInfo.row();
		Label descriptionLabel = new Label(world.description, skin, "header3");
		descriptionLabel.setWrap(true);
		descriptionLabel.setAlignment(Align.center);
		selectedWorldInfo.add(descriptionLabel).width(650.0f);

		selectedWorldInfo.row().padBottom(10.0f);
		Label infoTextLabel = new Label(selectedWorldInfoText, skin, "body");
		infoTextLabel.setWrap(true);
		infoTextLabel.setAlignment(0, Align.center);
		selectedWorldInfo.add(infoTextLabel).width(650.0f).expandY();

		// For example, levelCount 12 with 1 to 4 suggested players gives "12 levels  for 1-4
		// players"; levelCount 0 with min and max both 2 gives "2 players".
		String playerCountText = "";

		if (world.levelCount > 0) {
			playerCountText += world.levelCount;
			playerCountText += " levels  for ";
		}
		
		if (world.minSuggestedPlayers != world.maxSuggestedPlayers) {
			playerCountText += world.minSuggestedPlayers;
			playerCountText += "-";
		}
		
		playerCountText += world.maxSuggestedPlayers;
		playerCountText += " players";
		
		Label playerCountLabel = new Label(playerCountText, skin, "body");
		playerCountLabel.setAlignment(Align.center);
		selectedWorldInfo.row().padTop(10.0f);
		selectedWorldInfo.add(playerCountLabel).width(650.0f);
		
        boolean isOwned = worldIsOwned(world.worldDir);
        if (!isOwned) {

            // allProductInfo only gains entries when store data has arrived, so before
            // setAllProducts() or after setPurchaseUnavailable() a locked world falls through to
            // the "not currently available" branch.
            ProductDisplayInfo productInfo = allProductInfo.get(world.productId);
            if (productInfo != null) {

            	String price = productInfo.product.getPrice();
            	selectedWorldInfo.row().padTop(20);
            	Label locked = new Label("LOCKED", skin, "locked-header");
            	locked.setAlignment(Align.center);
            	selectedWorldInfo.add(locked).width(650.0f);
            	selectedWorldInfo.row().padTop(20);
            	Label priceLabel = new Label("Purchase the full game for", skin, "header3");
            	priceLabel.setAlignment(Align.center);
            	selectedWorldInfo.add(priceLabel).width(650.0f);

            	selectedWorldInfo.row();
            	priceLabel = new Label(price, skin, "callout");
            	priceLabel.setAlignment(Align.center);
            	selectedWorldInfo.add(priceLabel).width(650.0f);

            	selectedWorldInfo.row();
            	priceLabel = new Label("to unlock", skin, "header3");
            	priceLabel.setAlignment(Align.center);
            	selectedWorldInfo.add(priceLabel).width(650.0f);

            } else {
            	
            	selectedWorldInfo.row().padTop(30);
            	Label locked = new Label("LOCKED", skin, "locked-header");
            	locked.setAlignment(Align.center);
            	selectedWorldInfo.add(locked).width(650.0f);
            	selectedWorldInfo.row();
            	
            	Label notAvailable = new Label("Purchasing is not currently available.", skin, "header3");
            	notAvailable.setAlignment(Align.center);
            	selectedWorldInfo.add(notAvailable).width(650.0f);
            }

        }

    }
    
    
    @Override
    public void show() {
        // On the first show the list does not exist yet; showUI() creates it and enables it.
        if (worldList != null) worldList.enable(); 
        
        super.show();
    }

    @Override
    public void hide() {
        if (worldList != null) worldList.disable(); 
        
        super.hide();
    }

    /**
     * The first call builds the list and the panel. Later calls reuse them and clear them. Both
     * set the dirty flag so that refreshProducts() populates them.
     */
    @Override
    public void showUI() {

        // The first call creates the list and panel. Later calls clear and reuse them. Both paths
        // set needRefresh, so the refreshProducts() call below fills the list before layout.
        table.clear();

        if (worldList != null) {
            worldList.clear();
            selectedWorldInfo.clear();
            needRefresh = true;
        } else {
        	
            worldList = new PickList<WorldInfo>(skin, 5, null, new WorldListItemRenderer(), new PickList.SelectedCallback<WorldInfo>() {
				public void selected(int selection, WorldInfo data, int deviceId, int playerId) {
					displayWorldInfo(data);
				}
            }, new PickList.ActivatedCallback<WorldInfo>() { 
                public void activated(int selection, WorldInfo data, int deviceId, int playerId) {
                    
                    // An owned world starts at once. A locked world starts a purchase only when
                    // none is open, and the device and player are saved so the world can start
                    // after the purchase is reported.
                    if (worldIsOwned(data.worldDir)) {

                        // start world
                        startGame(deviceId, playerId, data.worldDir); 
                        
                    } else if (busyPurchasing == -1) {
                        // only allow one purchase at a time
                        busyPurchasing = deviceId;
                        purchasingPlayerId = playerId;

                        game.purchaseProduct(data.productId);                       
                    }
                    
                }
            });
            worldList.enable();


        	selectedWorldInfo = new Table(skin);
        	needRefresh = true;
        }
        selectedWorldInfo.setBackground(panelBackground);
        Label title = new Label("SELECT your WORLD", skin, "header");    
        
        Table leftCol = new Table(skin);
        leftCol.add(title).spaceBottom(20.0f);
        leftCol.row();
        leftCol.add(worldList).width(800.0f);
        
        refreshProducts();

        table.row();
        table.add(leftCol).width(800.0f).left().spaceRight(100.0f);
        table.add(selectedWorldInfo).width(800.0f).height(640.0f).right();
        
        table.layout();
    }

    /**
     * Attaches each new store product to the world whose productId matches it; products that match
     * no world are dropped. The pending list is then cleared so it is merged only once.
     */
    private void updateNewProducts() {

        ProductDisplayInfo displayInfo;

        for (IProduct product : newProductInfo) {
            for(WorldInfo world : game.getWorldList().worlds) {
                if (world.productId != null && world.productId.equals(product.getProductId())) {
                    displayInfo = new ProductDisplayInfo(product, world);
                    // this map is only added to
                    allProductInfo.put(product.getProductId(), displayInfo);
                    break;
                }
            }
        }
        newProductInfo = null;
    }

    /**
     * Clears the open-purchase state before activating again: the activation callback then sees
     * busyPurchasing at -1, and since the world is now owned it starts the game instead of
     * starting a new purchase.
     */
    private void updateNewPurchasedProducts() {
        
        int purchaseDeviceId = busyPurchasing;
        int playerId = purchasingPlayerId;
        
        busyPurchasing = -1;
        purchasingPlayerId = -1;
        
        // re-activate the selection so the purchased world starts
        if (worldList != null && purchaseDeviceId != -1) {
            worldList.activateSelection(purchaseDeviceId, playerId); // bit of a hack
        }
    }
        
    /**
     * Applies pending product data first and purchases second, then rebuilds the list, so the rows
     * and a restarted selection both see the updated ownership.
     */
    private void refreshProducts() {
        if (needRefresh) { // dirty flag
            if (newProductInfo != null) updateNewProducts();
            if (newPurchasedProducts.size() > 0) updateNewPurchasedProducts();
            
             displayWorlds();

            needRefresh = false;
        }    
    }
    
	@Override
	public synchronized void render(float delta) {

	    // Pending store updates are applied on the render path, before the stage draws, while this
	    // method holds the same lock as the store callbacks.
	    refreshProducts();

		super.render(delta);
	}


    @Override
    public boolean onKeyDown(int deviceId, Controls.MenuControl control) {
        // While input is disabled every press is reported as handled, so nothing else reacts; -1
        // stands for no player.
        return (!inputEnabled ? true : worldList.processControlPress(control, deviceId, -1));
    }

    @Override
    public boolean onKeyDown(int deviceId, int playerId, Controls.MenuControl control) {
        return (!inputEnabled ? true : worldList.processControlPress(control, deviceId, playerId));
    }

    @Override
    public boolean onKeyUp(int deviceId, int playerId, Controls.MenuControl control) {
        
        boolean handled;
        if (!inputEnabled) return true;
        
        handled = false;
        // SELECT releases go to the list, which may activate the selection; CANCEL plays the UI
        // sound and returns to the main menu; other controls are left unhandled.
        switch (control) {
            case SELECT:
                    handled = worldList.processControlRelease(control, deviceId, playerId);
                break;
            case CANCEL:
                SoundSystem.getInstance().playOneShot("ui", "selected");        
                game.showMenuScreen();
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int deviceId, Controls.MenuControl control) {
        return onKeyUp(deviceId, -1, control);
    }


    @Override
    protected void showGame() {
    }
    

    
	/**
	 * Resets the game stats and the player roster, then registers one active, unnamed player
	 * before the world's splash screen is shown. A playerId of -1 means the input came only from a
	 * device, so a player is allocated for that device.
	 */
	private void startGame(int deviceId, int playerId, String worldName) {

        GameStats.getInstance().reset();
		GameStats.getInstance().worldName = worldName;

        Players.reset();
        int resolvedPlayerId = (playerId != -1 ? playerId : Players.getInstance().addDevicePlayer(deviceId));
        Player startingPlayer = new Player();
        startingPlayer.name = "";
        Players.getInstance().addPlayer(resolvedPlayerId, startingPlayer);
        startingPlayer.isActive = true;

        game.showWorldSplashScreen(worldName);
	}
    
    /**
     * Re-adding every world makes the renderer recompute each row's lock callout; itemsComplete()
     * is called after the last item is added.
     */
    private void displayWorlds() {
        worldList.clear();

        
        for (WorldInfo world : game.getWorldList().worlds) {
            worldList.addItem(world);
        }

        worldList.itemsComplete();    
    }
    
    @Override
    public synchronized void setAllProducts(ArrayList<IProduct> products) {
        // Only stored here; the products are matched to worlds on the next refreshProducts().
        newProductInfo = products;       
        needRefresh = true;
    }

    @Override
    public synchronized void setPurchaseUnavailable() {
        // Drops any pending product list so that no new prices are merged; prices already in
        // allProductInfo stay.
        newProductInfo = null;
        needRefresh = true;
    }

    @Override
    public synchronized void addPurchasedProduct(IProduct product) {
        // Only the id is queued; a non-empty queue tells refreshProducts() to finish the open
        // purchase.
        newPurchasedProducts.add(product.getProductId());
        
        needRefresh = true;
    }

    @Override
    public synchronized void failedPurchaseProduct(int errorCode, String message) {
        
        // Frees the purchase slot so that activating a locked world can start a new purchase; the
        // list is not refreshed.
        if (busyPurchasing != -1) {
            busyPurchasing = -1;
            purchasingPlayerId = -1;
        }
    }

    @Override
    public synchronized void cancelPurchaseProduct() {
        busyPurchasing = -1;
        purchasingPlayerId = -1;
    }

    @Override
    public void enableInput() {
    }

    @Override
    public void disableInput() {
    }

    
    /**
     * Pairs a store product with the world it unlocks; compareTo orders pairs by the world's
     * sortOrder, ascending.
     */
    private class ProductDisplayInfo implements Comparable<ProductDisplayInfo>{
        public IProduct product;
        public WorldInfo world;
        
        public ProductDisplayInfo(IProduct product, WorldInfo world) {
            this.product = product;
            this.world = world;
        }

        @Override
        public int compareTo(ProductDisplayInfo other) {
            return world.sortOrder - other.world.sortOrder;
        }
    }
    
}
