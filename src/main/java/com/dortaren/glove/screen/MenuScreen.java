/*
 * Builds the main menu as a button list, rebuilds it whenever a refresh flag is set, and switches
 * to the idle screen after 15 seconds with no input. showUI creates the panel once. render then
 * rebuilds its options on the next frame after show or any purchase callback sets needRefresh, so
 * the callbacks never touch the option list directly. The purchase callbacks decide whether a "Buy
 * For" option, a "Buy Stuff" option or neither appears. The input handlers reset the idle timer
 * that drawGame advances.
 */
package com.dortaren.glove.screen;

import com.badlogic.gdx.Gdx;
import com.dortaren.glove.Controls;
import com.dortaren.glove.Glove;
import com.dortaren.glove.ProductInfo;
import com.dortaren.glove.purchases.IProduct;
import com.dortaren.glove.ui.ButtonMenu;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Scene for the main menu.
 */
public class MenuScreen extends AbstractMenuScreen implements IPurchaseScreen {

    /**
     * Amount of time player is allowed to idle on this screen before we go to the idle menu screen.
     */
    private static final float IDLE_DELAY = 15f;
    /**
     * Created in showUI; render and the purchase outcome callbacks use it without a null check, so
     * they require showUI to have run first.
     */
    ButtonMenu menuPanel;
    /**
     * Time spent idle on this screen.
     */
    private float idleTime = 0;
    /**
     * Starts true, so the first render rebuilds the options showUI already added; render clears
     * the panel first so they are not duplicated.
     */
    private boolean needRefresh = true;

    /**
     * Set when a buy option fires and cleared by each of the three purchase outcome callbacks, so
     * only one purchase is pending at a time.
     */
    private boolean isPurchasing = false;
    /**
     * When set, offers a direct "Buy For" option instead of "Buy Stuff"; chosen by setAllProducts
     * and cleared by setPurchaseUnavailable.
     */
    private ProductInfo gameProductInfo = null;
    private boolean canPurchase = false;

    /**
     * Read each time the options are built, so a change takes effect at the next rebuild.
     */
    public static boolean includeQuitButton = false;

    public MenuScreen(Glove game) {
        super(game, true);
    }

    @Override
    public void show() {
        super.show();
        idleTime = 0;
        // Forces a rebuild so the options reflect any ownership change made while another screen
        // was shown.
        needRefresh = true;
    }

    @Override
    public void hide() {
        // The panel does not exist yet if hide runs before showUI.
        if (menuPanel != null) {
            menuPanel.disable();
        }
        super.hide();
    }

    @Override
    public synchronized void render(float delta) {
        if (needRefresh) {
            // The panel is disabled and emptied before the options are re-added, then re-enabled
            // and laid out so the table sizes to the new option count.
            menuPanel.disable();
            menuPanel.clear();
            displayOptions();

            menuPanel.enable();
            table.layout();

            needRefresh = false;
        }
        super.render(delta);
    }

    @Override
    public void showUI() {
        table.add("ORDER of the METAL GLOVE").spaceBottom(50);
        table.row();

        menuPanel = new ButtonMenu(skin);
        menuPanel.enable();
        table.add(menuPanel);

        displayOptions();

        table.layout();
    }

    private void selectWorld() {
        game.showWorldSelectScreen();
    }

    /**
     * Appends options in a fixed order: Start Game, at most one buy option, Options, Credits, then
     * Quit if enabled, and finishes with itemsComplete. It never clears the panel, so callers must
     * clear it first.
     */
    private void displayOptions() {
        menuPanel.addOption("Start Game", new ButtonMenu.OptionCallback() {
            @Override
            public void activated(int deviceId, int playerId) {
                selectWorld();
            }
        });

        // If the product is set but already owned, no buy option appears at all; "Buy Stuff" is
        // only considered when no product is set.
        if (gameProductInfo != null) {
            if (!game.ownsProduct(gameProductInfo.productId)) {
                IProduct product = game.getProductPurchaseInfo(gameProductInfo.productId);
                menuPanel.addOption("Buy For " + product.getPrice(), new ButtonMenu.OptionCallback() {
                    @Override
                    public void activated(int deviceId, int playerId) {
                        // The panel is disabled while a purchase is pending; the flag still
                        // catches an activation that arrives anyway and logs it instead of
                        // starting a second purchase.
                        if (!isPurchasing) {
                            isPurchasing = true;
                            menuPanel.disable();
                            game.purchaseProduct(gameProductInfo.productId);
                        } else {
                            Gdx.app.log("MetalGlove", "Activated buy option while already purchasing.");
                        }
                    }
                });
            }
        } else if (canPurchase) {
            menuPanel.addOption("Buy Stuff", new ButtonMenu.OptionCallback() {
                @Override
                public void activated(int deviceId, int playerId) {
                    game.showPurchaseScreen();
                }
            });
        }

        menuPanel.addOption("Options", new ButtonMenu.OptionCallback() {
            @Override
            public void activated(int deviceId, int playerId) {
                game.showOptionsScreen();
            }
        });

        menuPanel.addOption("Credits", new ButtonMenu.OptionCallback() {
            @Override
            public void activated(int deviceId, int playerId) {
                game.showCreditsScreen();
            }
        });

        if (includeQuitButton) {
            menuPanel.addOption("Quit", new ButtonMenu.OptionCallback() {
                @Override
                public void activated(int deviceId, int playerId) {
                    Gdx.app.exit();
                }
            });
        }

        menuPanel.itemsComplete();
    }


    @Override
    public boolean onKeyDown(int deviceId, Controls.MenuControl control) {
        idleTime = 0;
        // The device-only variants pass -1 as the player id.
        return menuPanel.processControlPress(control, deviceId, -1);
    }

    @Override
    public boolean onKeyDown(int deviceId, int playerId, Controls.MenuControl control) {
        idleTime = 0;
        return menuPanel.processControlPress(control, deviceId, playerId);
    }

    @Override
    public boolean onKeyUp(int deviceId, Controls.MenuControl control) {
        idleTime = 0;
        return menuPanel.processControlRelease(control, deviceId, -1);
    }

    @Override
    public boolean onKeyUp(int deviceId, int playerId, Controls.MenuControl control) {
        idleTime = 0;
        return menuPanel.processControlRelease(control, deviceId, playerId);
    }

    @Override
    public boolean onControlMoved(int deviceId, int playerId, Controls.MenuControl control, float value) {
        idleTime = 0;
        return super.onControlMoved(deviceId, playerId, control, value);
    }

    @Override
    protected void showGame() {

    }

    @Override
    protected void drawGame(float deltaTime) {
        // Accumulates frame time; at 60 frames per second, 15 seconds is about 900 frames without
        // input. The counter is not reset here, only by show and the input handlers.
        idleTime += deltaTime;

        if (idleTime > IDLE_DELAY) {
            game.showIdleMenuScreen();
        }
    }

    @Override
    public void enableInput() {
        if (menuPanel != null) {
            menuPanel.enable();
        }
    }

    @Override
    public void disableInput() {
        if (menuPanel != null) {
            menuPanel.disable();
        }
    }

    @Override
    public void refreshPurchases() {
        // Only flags a rebuild; displayOptions rechecks ownership when it runs.
        needRefresh = true;
    }

    @Override
    public void setPurchaseUnavailable() {
        // If canPurchase is true, "Buy Stuff" replaces the direct buy option at the next rebuild.
        gameProductInfo = null;
        needRefresh = true;
    }

    @Override
    public void setAllProducts(ArrayList<IProduct> products) {
        // Reset first so that, when no product qualifies, no direct buy option is offered.
        gameProductInfo = null;
        String gamePlatform = game.getCurrentPlatform();

        for (IProduct product : products) {
            for (ProductInfo info : game.getProductList().products) {
                // The break stops at the first ProductInfo with a matching id, whether or not it
                // qualifies. A match qualifies only with sortOrder -1 and the current platform
                // listed. If several store products qualify, the last one in the list wins.
                if (info.productId != null && info.productId.equals(product.getProductId())) {
                    if (info.sortOrder == -1
                            && Arrays.asList(info.platforms).contains(gamePlatform)) {
                        gameProductInfo = info;
                    }
                    break;
                }
            }
        }
        needRefresh = true;
    }

    @Override
    public void addPurchasedProduct(IProduct product) {
        // Each outcome clears the pending flag, re-enables the panel and rebuilds, so after a
        // success the owned product's buy option disappears.
        isPurchasing = false;
        menuPanel.enable();
        needRefresh = true;
    }

    @Override
    public void failedPurchaseProduct(int errorCode, String message) {
        isPurchasing = false;
        menuPanel.enable();
        needRefresh = true;
    }

    @Override
    public void cancelPurchaseProduct() {
        isPurchasing = false;
        menuPanel.enable();
        needRefresh = true;
    }

}
