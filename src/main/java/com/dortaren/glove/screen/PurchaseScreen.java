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
import com.dortaren.glove.ProductInfo;
import com.dortaren.glove.SoundSystem;
import com.dortaren.glove.WorldInfo;
import com.dortaren.glove.purchases.IProduct;
import com.dortaren.glove.ui.PickList;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This is the screen that shows the different purchase options for the game
 */
public class PurchaseScreen extends AbstractMenuScreen implements IPurchaseScreen {

    /**
     * Info about an item that can be purchased.  Combines the store product with the
     * game's own product definition.
     */
    protected class ProductDisplayInfo implements Comparable<ProductDisplayInfo> {
        /**
         * The store-side product, which supplies the id, display name and localized price.
         */
        public IProduct product;
        /**
         * The game's own definition matched to the store product by productId. It supplies the
         * world, the provided subproducts and the sort order.
         */
        public ProductInfo productInfo;
        /**
         * True when this bundle is not owned itself but at least one product it provides is owned.
         * Computed in setAllProducts and also set by updateNewlyPurchasedProducts.
         */
        public boolean ownsSubProduct;

        public ProductDisplayInfo(IProduct product, ProductInfo info, boolean ownsSubProduct) {
            this.product = product;
            this.productInfo = info;
            this.ownsSubProduct = ownsSubProduct;
        }

        @Override
        public int compareTo(ProductDisplayInfo other) {
            // A product that provides the other one sorts first, so bundles list ahead of their
            // contents. Otherwise the order is ascending sortOrder, e.g. sortOrder 3 against 5
            // gives -2, so the 3 comes first.
            return productInfo.providesProduct(other.productInfo.productId) ? -1 :
                    other.productInfo.providesProduct(productInfo.productId) ? 1 :
                            productInfo.sortOrder - other.productInfo.sortOrder;
        }
    }

    /**
     * The products the list actually shows. It is replaced only by swapping with newProductInfo in
     * refreshProducts.
     */
    private ArrayList<ProductDisplayInfo> allProductInfo = new ArrayList<>(30);
    /**
     * The staging list that store callbacks fill. It is swapped in on the next refresh only when
     * it is non-empty.
     */
    private ArrayList<ProductDisplayInfo> newProductInfo = new ArrayList<>(30);
    /**
     * Ids bought since the last refresh. They are applied to bundles and then cleared in
     * updateNewlyPurchasedProducts.
     */
    private ArrayList<String> newPurchasedProducts = new ArrayList<>(30);
    private PickList<ProductDisplayInfo> productList;
    private String selectedProductId = null;
    private Table leftCol;
    private Table productInfoTable;
    /**
     * Set just before a purchase starts. Key input and activation are ignored until a store
     * callback (purchased, failed or cancelled) clears it.
     */
    boolean busyPurchasing = false;  // Used to try and block the case where a product can be clicked before the purchase is complete
    /**
     * Set by the synchronized store callbacks and consumed by refreshProducts, so list changes
     * happen on the render thread.
     */
    boolean needRefresh = false;

    /**
     * Constructs a new PurchaseScreen
     * @param game  the game that owns this screen
     */
    public PurchaseScreen(Glove game) {
        super(game, true);
    }

    /**
     * Sets the id of the product that is currently selected
     * @param productId  the id of the selected product
     */
    public void setSelectedProductId(String productId) {
        selectedProductId = productId;
    }

    /*
     * @see IPurchaseScreen#refreshPurchases()
     */
    @Override
    public synchronized void refreshPurchases() {
        // Only flags the change. The rebuild happens on the next render.
        needRefresh = true;
    }

    /*
     * @see IPurchaseScreen#setPurchaseUnavailable()
     */
    @Override
    public synchronized void setPurchaseUnavailable() {
        // Because refreshProducts swaps in only a non-empty staged list, this keeps the products
        // already shown while still forcing a rebuild.
        newProductInfo.clear();
        needRefresh = true;
    }

    /*
     * @see IPurchaseScreen#setAllProducts(ArrayList)
     */
    @Override
    public synchronized void setAllProducts(ArrayList<IProduct> products) {
        // Store products without a matching game definition are dropped. Only the first definition
        // with the same id is used.
        newProductInfo.clear();

        for (IProduct product : products) {
            for (ProductInfo info : game.getProductList().products) {
                if (info.productId != null && info.productId.equals(product.getProductId())) {
                    boolean containsOwnedProduct = false;

                    // Go through each of the subproducts of the product, and see if the user
                    // has purchased any of them.  If so then we can display that fact in the
                    // store and let them know which ones they still need to buy.
                    for (String otherProductId : info.providedProductIds) {
                        // A bundle that is already owned is never marked as partially owned.
                        if (!game.ownsProduct(info.productId) && game.ownsProduct(otherProductId)) {
                            containsOwnedProduct = true;
                            break;
                        }
                    }

                    ProductDisplayInfo displayInfo = new ProductDisplayInfo(product, info, containsOwnedProduct);
                    newProductInfo.add(displayInfo);
                    break;
                }
            }
        }

        // Sorting here keeps bundles ahead of the products they contain before the list is swapped
        // in.
        Collections.sort(newProductInfo);

        needRefresh = true;
    }

    /**
     * Updates the product information based on the specified product
     * @param displayInfo  the product to display info for
     */
    private void updateProductInfo(ProductDisplayInfo displayInfo) {
        // Does nothing until showUI has created the details panel.
        if (productInfoTable != null) {
            productInfoTable.clear();
            String worldInfo = "";
            Table productDesc = new Table();

            boolean isOwned = game.ownsProduct(displayInfo.productInfo.productId);

            // If this product defines a single world associated with it then show the world details
            if (displayInfo.productInfo.world != null) {
                WorldInfo world = game.getWorldList().byName.get(displayInfo.productInfo.world);
                if (world != null) {
                    // Extra world text comes from data/worlds/<worldDir>/info.txt. If that file is
                    // missing, the text is empty.
                    FileHandle infoTextFile = game.getAssetResolver().resolve("data/worlds/" + world.worldDir + "/info.txt");
                    if (infoTextFile != null && infoTextFile.exists()) {
                        worldInfo = infoTextFile.readString();
                    }
                    else {
                        worldInfo = "";
                    }

                    Label productDescText = new Label(world.description, skin, "header3");
                    productDescText.setWrap(true);
                    productDescText.setAlignment(Align.center);
                    productDesc.add(productDescText);
                }
            }
            else {
                // If the player already owns part of this product because of a purchased subproduct then
                // display a message indicating that fact
                if (displayInfo.ownsSubProduct && !isOwned) {
                    // Only provided products that also appear in the current store list are
                    // counted. If none of the unowned ones are listed, the "already own all"
                    // message is shown.
                    ArrayList<PurchaseScreen.ProductDisplayInfo> providedUnownedProducts = new ArrayList<>(displayInfo.productInfo.providedProductIds.length);
                    for (String providedProductId : displayInfo.productInfo.providedProductIds) {
                        if (!game.ownsProduct(providedProductId)) {
                            for (PurchaseScreen.ProductDisplayInfo providedProductInfo : allProductInfo) {
                                if (providedProductId.equals(providedProductInfo.product.getProductId())) {
                                    providedUnownedProducts.add(providedProductInfo);
                                    break;
                                }
                            }
                        }
                    }

                    // If the player owns all of the products then warn that they won't get anything more
                    if (providedUnownedProducts.size() == 0) {
                        Label productWarningText = new Label("You already own all of the contained worlds.", skin, "locked-price");
                        productWarningText.setWrap(true);
                        productWarningText.setAlignment(Align.center);
                        productDesc.add(productWarningText).width(800).spaceBottom(20);
                        productDesc.row();
                    }
                    else {
                        // List all of the worlds the player doesn't yet own
                        Label productWarningText = new Label("You already own one or more of the contained worlds.", skin, "owned-subproduct");
                        productWarningText.setWrap(true);
                        productWarningText.setAlignment(Align.center);
                        productDesc.add(productWarningText).width(800).spaceBottom(20);
                        productDesc.row();

                        Label productListHeader = new Label("The worlds you don't own yet are:", skin, "header3");
                        productListHeader.setWrap(true);
                        productListHeader.setAlignment(Align.center);
                        productDesc.add(productListHeader).width(800);
                        productDesc.row();

                        Table ownedProductTable = new Table();
                        for (PurchaseScreen.ProductDisplayInfo ownedProduct : providedUnownedProducts) {
                            Label ownedProductLabel = new Label(ownedProduct.productInfo.displayName, skin, "header3");
                            // Left alignment lines the unowned world names up on their left edge.
                            ownedProductLabel.setAlignment(Align.left);
                            ownedProductTable.add(ownedProductLabel).left();
                            ownedProductTable.row();
                        }
                        productDesc.add(ownedProductTable).center().spaceBottom(20);
                        productDesc.row();
                    }
                }

                Label productDescText = new Label(displayInfo.productInfo.description, skin, "header3");
                productDescText.setWrap(true);
                productDescText.setAlignment(Align.center);
                productDesc.add(productDescText).width(800);
            }

            // The heading uses the store's display name, while the list row uses the game
            // definition's displayName.
            Label productNameLabel = new Label(displayInfo.product.getDisplayName(), skin, "header");
            productNameLabel.setWrap(true);
            productNameLabel.setAlignment(Align.center);
            productInfoTable.add(productNameLabel).width(800);

            productInfoTable.row().spaceTop(20);
            productInfoTable.add(productDesc).width(800);

            productInfoTable.row().spaceTop(10);
            Label productInfoText = new Label(worldInfo, skin, "header3");
            productInfoText.setWrap(true);
            productInfoText.setAlignment(Align.center);
            productInfoTable.add(productInfoText).width(800);

            // Adds the purchase price info for items that aren't owned and indicates that the item is already owned otherwise
            String price, priceStyle = "header";
            // Ownership is checked against this product's own id. A partially owned bundle still
            // shows its price.
            if (isOwned) {
                price = "Already Purchased!";
                priceStyle = "locked-header";
            }
            else {
                price = "Purchase for " + displayInfo.product.getPrice();
            }
            Label priceLabel = new Label(price, skin, priceStyle);
            priceLabel.setWrap(true);
            priceLabel.setAlignment(Align.center);
            productInfoTable.row().spaceTop(20);
            productInfoTable.add(priceLabel).width(800);
        }
    }

    /**
     * Updates the product list
     */
    private void updateProductList() {
        // Can't update the new list if the ui hasn't been rendered yet.
        if (productList != null) {
            // Does nothing before showUI creates the PickList. Rows are rebuilt from
            // allProductInfo in its current sorted order.
            productList.clear();

            // Add all of the products that are available for purchase
            for (PurchaseScreen.ProductDisplayInfo displayInfo : allProductInfo) {
                productList.addItem(displayInfo);
            }

            productList.itemsComplete();
        }
    }

    /**
     * Starts a new game for the specified device and player.  This will shut down this screen
     * and replace it with a game screen.
     * @param deviceId   the device that started the game
     * @param playerId   the player that started the game, or -1 to add a player for the device
     * @param worldName  the world to start
     */
    private void startGame(int deviceId, int playerId, String worldName) {
        // Stats and players are reset before any player is added, so the player added below goes
        // into the freshly reset state.
        GameStats.getInstance().reset();
        GameStats.getInstance().worldName = worldName;
        Players.reset();

        // -1 means no player is bound yet, so a new player is created for the device that made the
        // choice.
        if (playerId == -1) {
            playerId = Players.getInstance().addDevicePlayer(deviceId);
        }

        Player startingPlayer = new Player();
        startingPlayer.name = "";
        Players.getInstance().addPlayer(playerId, startingPlayer);
        startingPlayer.isActive = true;

        game.showWorldSplashScreen(worldName);
    }

    /*
     * @see com.dortaren.glove.screen.AbstractMenuScreen#hide()
     */
    @Override
    public void hide() {
        if (productList != null) {
            // The list is disabled before hiding so it stops reacting to input while off screen.
            productList.disable();
        }
        super.hide();
    }

    /**
     * Displays the UI for the screen
     */
    @Override
    public void showUI() {
        // Create the product list if it doesn't yet exist.  This initializes the ui
        if (productList == null) {
            // The PickList and its callbacks are built once. Later calls only re-enable it (while
            // the screen's input is enabled) and re-add it to the layout.
            productList = new PickList<ProductDisplayInfo>(skin, 8, null, new PickList.ItemRenderer<ProductDisplayInfo>() {
                @Override
                public Button render(ProductDisplayInfo data) {
                    Button productRow = new Button(skin, "list-item");
                    Stack elements = new Stack();
                    Table infoTable = new Table();

                    final String productId = data.product.getProductId();

                    productRow.padTop(10).padBottom(10);
                    String labelText = data.productInfo.displayName;
                    Label productNameLabel = new Label(labelText, skin, "header");
                    productNameLabel.setAlignment(9);

                    infoTable.add(productNameLabel).width(700).left().spaceBottom(5).padTop(-20);

                    Table calloutHolder = new Table();
                    calloutHolder.right().top();
                    Stack callout = new Stack();

                    NinePatchDrawable calloutBackground = new NinePatchDrawable();
                    calloutBackground.setPatch(skin.getPatch("callout-charm"));
                    final Image charm = new Image(calloutBackground);
                    callout.add(charm);

                    // Row callouts: an owned world shows "Play now!", and an unowned product shows
                    // its price. A partially owned bundle shows its price only while it still
                    // lacks something. An owned bundle, or a bundle whose contents are all owned,
                    // gets no callout.
                    boolean isOwned = game.ownsProduct(productId);

                    if (data.productInfo.world != null) {
                        if (isOwned) {
                            Label playLabel = new Label("Play now!", skin, "callout");
                            playLabel.setAlignment(Align.center);
                            callout.add(playLabel);
                            calloutHolder.add(callout).width(260).height(62).padRight(-100).padTop(-10);
                        }
                        else {
                            String buyText = data.product.getPrice();
                            Label buyLabel = new Label(buyText, skin, "header3");
                            buyLabel.setAlignment(Align.center);
                            callout.add(buyLabel);
                            calloutHolder.add(callout).width(260).height(62).padRight(-100).padTop(-10);
                        }
                    }
                    else {
                        if (!isOwned) {
                            if (data.ownsSubProduct) {
                                boolean missingAny = false;
                                for (String subProductId : data.productInfo.providedProductIds) {
                                    if (!game.ownsProduct(subProductId)) {
                                        missingAny = true;
                                    }
                                }

                                if (missingAny) {
                                    Label playLabel = new Label(data.product.getPrice(), skin, "owned-subproduct");
                                    playLabel.setAlignment(Align.center);
                                    callout.add(playLabel);
                                    calloutHolder.add(callout).width(260).height(62).padRight(-100).padTop(-10);
                                }
                            }
                            else {
                                String buyText = data.product.getPrice();
                                Label buyLabel = new Label(buyText, skin, "header3");
                                buyLabel.setAlignment(Align.center);
                                callout.add(buyLabel);
                                calloutHolder.add(callout).width(260).height(62).padRight(-100).padTop(-10);
                            }
                        }
                    }

                    elements.add(infoTable);
                    elements.add(calloutHolder);
                    productRow.add(elements);

                    return productRow;
                }
            },
            new PickList.SelectedCallback<ProductDisplayInfo>() {
                @Override
                public void selected(int index, ProductDisplayInfo data, int deviceId, int playerId) {
                    // The selection is remembered because activation acts on selectedProductId
                    // rather than on the activated row.
                    PurchaseScreen.this.selectedProductId = data.product.getProductId();
                    PurchaseScreen.this.updateProductInfo(data);
                }
            },
            new PickList.ActivatedCallback<ProductDisplayInfo>() {
                @Override
                public void activated(int index, ProductDisplayInfo data, int deviceId, int playerId) {
                    // Activations that arrive while a purchase is pending are dropped.
                    if (!busyPurchasing) {
                        // If the user already owns the product then start the game
                        if (game.ownsProduct(selectedProductId)) {
                            ProductDisplayInfo displayInfo = null;
                            for (PurchaseScreen.ProductDisplayInfo info : allProductInfo) {
                                String productId = info.product.getProductId();
                                if (productId.equals(selectedProductId)) {
                                    displayInfo = info;
                                    break;
                                }
                            }

                            // If there is an associated world with this product then start that world
                            if (displayInfo != null && displayInfo.productInfo.world != null) {
                                WorldInfo world = game.getWorldList().byName.get(displayInfo.productInfo.world);
                                if (world != null) {
                                    startGame(deviceId, playerId, world.worldDir);
                                }
                            }
                        }
                        else {
                            // Check to see if the user owns all of the subproducts
                            boolean isAvailable = true;
                            // The "nothing left to buy" check only applies when the activated row
                            // is the selected one and is a bundle without a world.
                            if (data.productInfo.productId.equals(selectedProductId) && data.productInfo.world == null) {
                                isAvailable = false;
                                for (String providedProductId : data.productInfo.providedProductIds) {
                                    if (!game.ownsProduct(providedProductId)) {
                                        isAvailable = true;
                                        break;
                                    }
                                }
                            }

                            if (isAvailable) {
                                // The flag is set before the purchase call so no further input
                                // gets through until the store reports back.
                                busyPurchasing = true;
                                game.purchaseProduct(selectedProductId);
                            }
                        }
                    }
                }
            });
        }

        if (inputEnabled) productList.enable();

        // The panels are created once. They are cleared and re-added below so repeated showUI
        // calls do not stack duplicate widgets.
        if (productInfoTable == null) {
            productInfoTable = new Table(skin);
            NinePatchDrawable panelBackground = new NinePatchDrawable();
            panelBackground.setPatch(skin.getPatch("default-pane"));
            productInfoTable.setBackground(panelBackground);
        }

        if (leftCol == null) {
            leftCol = new Table();
        }

        table.clear();
        leftCol.clear();

        leftCol.top();
        leftCol.add(new Label("AVAILABLE WORLDS", skin)).spaceBottom(50);
        leftCol.row();
        leftCol.add(productList);

        table.add(leftCol).top().left();
        table.add(productInfoTable).padLeft(40).expand();
        // Picks up any product changes that arrived before the UI existed, then lays the table out
        // immediately.
        refreshProducts();
        table.layout();
    }

    /**
     * Updates the list of products that contain content not owned directly, but through subproducts
     */
    private synchronized void updateNewlyPurchasedProducts() {
        // Go through all of the purchased products and inform any products that have that
        // product as a subproduct that one of their subproducts is now owned
        for (final String productId : newPurchasedProducts) {
            for (PurchaseScreen.ProductDisplayInfo entry : allProductInfo) {
                // A bundle is skipped if its id is the purchased one, since that bundle is now
                // owned outright.
                if (!productId.equals(entry.product.getProductId()) && entry.productInfo.providesProduct(productId)) {
                    // Products that provide all of the content aren't marked as partially owned
                    if (!entry.productInfo.providesAllContent) {
                        entry.ownsSubProduct = true;
                    }
                }
            }
        }

        // Cleared so each purchase is applied only once, even after later list swaps.
        newPurchasedProducts.clear();
    }

    /**
     * Refreshes the current list of products based on whether there are currently any updates
     * to the purchase list
     */
    private synchronized void refreshProducts() {
        // Expects showUI to have created productList and productInfoTable. The flag is cleared
        // first, so a callback during the rebuild triggers another rebuild on the next frame.
        if (needRefresh) {
            needRefresh = false;

            productList.clear();
            // The details panel stays empty until the next selection fills it again.
            productInfoTable.clear();

            if (newProductInfo.size() > 0) {
                // Replace the existing products with the new ones.  Swapping the lists helps to avoid allocations.
                ArrayList<PurchaseScreen.ProductDisplayInfo> tmpInfo = allProductInfo;
                allProductInfo = newProductInfo;
                newProductInfo = tmpInfo;
                newProductInfo.clear();
            }

            // This runs after the swap so the subproduct marks land on the list about to be shown.
            updateNewlyPurchasedProducts();
            updateProductList();

            // The details panel is hidden when there is nothing to list.
            productInfoTable.setVisible(allProductInfo.size() > 0 ? true : false);
        }
    }

    /*
     * @see com.dortaren.glove.screen.AbstractMenuScreen#render(float)
     */
    @Override
    public synchronized void render(float delta) {
        // Runs under the same lock as the store callbacks, so the lists cannot change in the
        // middle of a swap.
        refreshProducts();
        super.render(delta);
    }

    /*
     * @see com.dortaren.glove.screen.AbstractMenuScreen#onKeyDown(int, com.dortaren.glove.Controls.MenuControl)
     */
    @Override
    public boolean onKeyDown(int deviceId, Controls.MenuControl control) {
        return onKeyDown(deviceId, -1, control);
    }

    /*
     * @see com.dortaren.glove.screen.AbstractMenuScreen#onKeyDown(int, int, com.dortaren.glove.Controls.MenuControl)
     */
    @Override
    public boolean onKeyDown(int deviceId, int playerId, Controls.MenuControl control) {
        // While disabled or purchasing, input is reported as handled so it does not fall through
        // to anything else.
        if (!inputEnabled || busyPurchasing) {
            return true;
        }

        return productList.processControlPress(control, deviceId, playerId);
    }

    /*
     * @see com.dortaren.glove.screen.AbstractMenuScreen#onKeyUp(int, int, com.dortaren.glove.Controls.MenuControl)
     */
    @Override
    public boolean onKeyUp(int deviceId, int playerId, Controls.MenuControl control) {
        if (!inputEnabled || busyPurchasing) {
            return true;
        }

        boolean handled = true;

        switch(control) {
            case SELECT:
                // Activation happens on release of SELECT, which passes through the PickList.
                handled = productList.processControlRelease(control, deviceId, playerId);
                break;
            case CANCEL:
                SoundSystem.getInstance().playOneShot("ui", "selected");
                game.showPreviousScreen();
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    /*
     * @see com.dortaren.glove.screen.AbstractMenuScreen#onKeyUp(int, com.dortaren.glove.Controls.MenuControl)
     */
    @Override
    public boolean onKeyUp(int deviceId, Controls.MenuControl control) {
        return onKeyUp(deviceId, -1, control);
    }

    /*
     * @see com.dortaren.glove.screen.AbstractMenuScreen#showGame()
     */
    @Override
    protected void showGame() {
    }

    /*
     * @see com.dortaren.glove.screen.AbstractMenuScreen#drawGame(float)
     */
    @Override
    public void drawGame(float delta) {
        super.drawGame(delta);
    }

    /*
     * @see IPurchaseScreen#addPurchasedProduct(IProduct)
     */
    @Override
    public synchronized void addPurchasedProduct(IProduct product) {
        // Add the product to the purchased list.  The list will be cleared when the products are refreshed.
        newPurchasedProducts.add(product.getProductId());
        needRefresh = true;
        // Purchase success unblocks input and queues the id. The bundle marks are applied on the
        // next render.
        busyPurchasing = false;
    }

    /*
     * @see IPurchaseScreen#failedPurchaseProduct(int, String)
     */
    @Override
    public synchronized void failedPurchaseProduct(int errorCode, String message) {
        // Failure only unblocks input. The product list is left as it is.
        busyPurchasing = false;
    }

    /*
     * @see IPurchaseScreen#cancelPurchaseProduct()
     */
    @Override
    public synchronized void cancelPurchaseProduct() {
        busyPurchasing = false;
    }

    /*
     * @see com.dortaren.glove.screen.AbstractMenuScreen#enableInput()
     */
    @Override
    public void enableInput() {
        if (this.productList != null) {
            this.productList.enable();
            showUI();
        }
    }

    /*
     * @see com.dortaren.glove.screen.AbstractMenuScreen#disableInput()
     */
    @Override
    public void disableInput() {
        if (this.productList != null) {
            this.productList.disable();
            showUI();
        }
    }
}
