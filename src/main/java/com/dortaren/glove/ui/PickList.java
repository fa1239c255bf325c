/*
 * Shows a vertical list of generic data items as checkable Buttons built by a renderer, moved with
 * up/down controls and activated by a select release or a click. Callers add items, then call
 * itemsComplete, which checks item 0, fires the selected callback and installs the group, or a
 * fallback label when the list is empty. When items exceed the window, each move rebuilds the
 * visible slice between two arrow buttons. clear() resets everything so the list can be refilled.
 */
package com.dortaren.glove.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.dortaren.glove.Controls;
import com.dortaren.glove.SoundSystem;

import java.util.ArrayList;

public class PickList<T> extends Container<Actor> {

	public interface ItemRenderer<T> {
		Button render(T data);
	}

	public interface SelectedCallback<T> {
		void selected(int index, T data, int deviceId, int playerId);
	}
	
	public interface ActivatedCallback<T> {
		void activated(int index, T data, int deviceId, int playerId);
	}
	
	boolean wrapSelector = false;
	
	/**
	 * Index of the checked item; -1 before itemsComplete finds items and again after clear().
	 */
	protected int selection = -1;
	protected ArrayList<T> dataItems = new ArrayList<T>();
	protected ArrayList<Table> displayItems = new ArrayList<Table>();

	Skin skin;
	boolean scrollable;
	/**
	 * Window size; -1 shows all items, and itemsComplete replaces it with the item count.
	 */
	int maxToDisplay;
	// The window size the list was built with; itemsComplete turns -1 into the item count, and
	// clear() puts it back.
	final int requestedMaxToDisplay;
	/**
	 * Computed once here, so a list built with -1 gets 0, which does no harm because such a list
	 * never scrolls.
	 */
	int halfMax;
	Button topArrow;
	Button bottomArrow;
	
	ItemRenderer<T> itemRenderer;
	SelectedCallback<T> selectedCallback;
	ActivatedCallback<T> activatedCallback;

	/**
	 * Gates only mouse clicks on item buttons, which do nothing until enable(); control presses
	 * ignore it.
	 */
	boolean enabled;
	
	public VerticalGroup group;
	
	public PickList(Skin skin, int maxToDisplay, String background, ItemRenderer<T> itemRenderer, 
			SelectedCallback<T> selectedCallback, ActivatedCallback<T> activatedCallback
			) {
		this.skin = skin;
		this.maxToDisplay = maxToDisplay; 
		this.requestedMaxToDisplay = maxToDisplay;
		halfMax = maxToDisplay/2;
		this.itemRenderer = itemRenderer;
		this.selectedCallback = selectedCallback;
		this.activatedCallback = activatedCallback;
		
		enabled = false;

		if (background != null) {
			NinePatchDrawable panelBackground = new NinePatchDrawable();
			panelBackground.setPatch(skin.getPatch(background));
			this.setBackground(panelBackground);
		}

		group = new VerticalGroup();
		group.space(-5);
	}
	
	public void enable() {
		enabled = true;
	}
	
	public void disable() {
		enabled = false;
	}
	
	public void addItem(T data) {
		// With a window of 3, indices 0 to 2 join the group now; index 3 gets min(2, 3) = 2, not
		// 3, so it waits in displayItems until scrolling shows it.
		final int index = dataItems.size();
		Button displayItem = itemRenderer.render(data);
		final int lastItemShown = Math.min(maxToDisplay - 1, index);
		if (maxToDisplay == -1 || lastItemShown == index) {
			group.addActor(displayItem);
		}
		if (activatedCallback != null) {
			// The listener captures this item's index and data and reports -1 as both device and
			// player id.
			displayItem.addListener(new ClickListener() {
				public void clicked (InputEvent event, float x, float y) {
			        if (enabled) {
			    		activatedCallback.activated(index,  data, -1, -1);
			        }
			    }
			});			
		}
		dataItems.add(data);
		displayItems.add(displayItem);
	}

	/**
	 * Must follow the last addItem: selection stays -1 until here, and the move and activate
	 * methods do nothing while it is -1.
	 */
	public void itemsComplete() {
		if (maxToDisplay == -1) {
			maxToDisplay = dataItems.size();
		}
		if (displayItems.size() == 0) {
			Label noProductsLabel = new Label("Purchasing not available", skin);
			this.setActor(noProductsLabel);
		} else {
	    	selection = 0;
			((Button) displayItems.get(0)).setChecked(true);
	        if (selectedCallback != null)
	        	selectedCallback.selected(selection,  dataItems.get(selection), -1, -1);
	
	
			if (displayItems.size() > maxToDisplay) {
				scrollable = true;
				
				topArrow = new Button(skin, "up-arrow");
				bottomArrow = new Button(skin, "down-arrow");
		    	// The top arrow starts disabled because the first window begins at item 0.
		    	topArrow.setDisabled(true);
				group.addActorAt(0, topArrow);
				group.addActor(bottomArrow);
			}

			this.setActor(group);
		}
	}
	
	public void setSelectedCallback(SelectedCallback<T> selectedCallback) {
		this.selectedCallback = selectedCallback;
	}
	
	public void setActivatedCallback(ActivatedCallback<T> activatedCallback) {
		this.activatedCallback = activatedCallback;
	}
	
	/**
	 * Restoring maxToDisplay lets a list built with -1 size itself from the next batch of items.
	 */
	public void clear() {
		setActor(null);
		super.clear();
		dataItems.clear();
		displayItems.clear();
		group.clear();
		selection = -1;
		scrollable = false;
		maxToDisplay = requestedMaxToDisplay;
	}
	
	/**
	 * Clamps both ends to valid indices and disables each arrow once its end of the list is on
	 * screen.
	 */
	protected void rebuildDisplay(int start, int end) {
		group.clear();
		group.addActor(topArrow);
		start = Math.max(0, start);
		end = Math.min(displayItems.size() - 1, end);
		for (int i = start; i <=end; i++) {
			group.addActor(displayItems.get(i));
		}
		group.addActor(bottomArrow);
		group.pack();
		topArrow.setDisabled(start == 0);
		bottomArrow.setDisabled(end == displayItems.size() - 1);
	}
	
	/**
	 * Ignores out-of-range values, fires no callback and does not scroll the window.
	 */
	public void setSelection(int newSelection) {
		int itemCount = displayItems.size();
		if (newSelection < itemCount && newSelection >= 0) {
			clearSelection();
    		selection = newSelection;
			((Button) displayItems.get(selection)).setChecked(true);
		}
	}
	
	protected void clearSelection() {
		((Button) displayItems.get(selection)).setChecked(false);
	}
		
	protected void markSelection(int deviceId, int playerId) {
		((Button) displayItems.get(selection)).setChecked(true);
		SoundSystem.getInstance().playOneShot("ui", "selection_change");
        if (selectedCallback != null)
        	selectedCallback.selected(selection,  dataItems.get(selection), deviceId, playerId);
	}

	protected void moveSelectionUp(int deviceId, int playerId) {
		if (selection != -1 && (wrapSelector || selection != 0)) {
			int itemCount = displayItems.size();
			clearSelection();
			// Adding itemCount keeps the value non-negative, so 0 with 5 items wraps to 4.
			selection = (selection + itemCount - 1) % itemCount;
			markSelection(deviceId, playerId);
			if (scrollable) {
				// keep the selection roughly centred in the visible window
				int displayEnd = Math.max(Math.min(itemCount - 1, selection + halfMax), maxToDisplay - 1);
				int displayStart = displayEnd - maxToDisplay + 1;
				rebuildDisplay(displayStart, displayEnd);
			}
		}
	}
	
	protected void moveSelectionDown(int deviceId, int playerId) {
		int itemCount = displayItems.size();
		if (selection != -1 && (wrapSelector || selection != itemCount - 1)) {
			clearSelection();
			selection = (selection + 1) % itemCount;
			markSelection(deviceId, playerId);
			if (scrollable) {
				int displayEnd = Math.max(Math.min(itemCount - 1, selection + halfMax), maxToDisplay - 1);
				int displayStart = displayEnd - maxToDisplay + 1;
				rebuildDisplay(displayStart, displayEnd);
			}
		}
	}
	
	/**
	 * Fires for the current selection without checking enabled, unlike item clicks.
	 */
	public void activateSelection(int deviceId, int playerId) {
		if (activatedCallback != null && selection != -1) {
			SoundSystem.getInstance().playOneShot("ui", "selected");
			activatedCallback.activated(selection,  dataItems.get(selection), deviceId, playerId);
		}
	}
	
	/**
	 * Moves act on press and activation on release; false tells the caller this list did not use
	 * the control.
	 */
	public boolean processControlPress(Controls.MenuControl control, int deviceId, int playerId) {
		boolean handled = true;
		switch (control) {
		case MOVE_UP:
			moveSelectionUp(deviceId, playerId);
			break;
		case MOVE_DOWN:
			moveSelectionDown(deviceId, playerId);
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}
	
	public boolean processControlRelease(Controls.MenuControl control, int deviceId, int playerId) {
		boolean handled = true;
		switch (control) {
		case SELECT:
			activateSelection(deviceId, playerId);
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}
	
	public boolean processControlPress(Controls.GameControl control, int deviceId, int playerId) {
		boolean handled = true;
		switch (control) {
		case MOVE_UP:
			moveSelectionUp(deviceId, playerId);
			break;
		case MOVE_DOWN:
			moveSelectionDown(deviceId, playerId);
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}
	
	/**
	 * An ATTACK release acts as select for gameplay controls.
	 */
	public boolean processControlRelease(Controls.GameControl control, int deviceId, int playerId) {
		boolean handled = true;
		switch (control) {
		case ATTACK:
			activateSelection(deviceId, playerId);
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}
	

}
