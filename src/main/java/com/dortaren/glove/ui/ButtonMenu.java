/*
 * A menu of labelled buttons built on PickList, where each option label is paired by index with a
 * callback. Activating an item runs the callback stored at that item's index, passing the device
 * and player through.
 */
package com.dortaren.glove.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;

public class ButtonMenu extends PickList<String> 
{
	public interface OptionCallback
	{
		public void activated(int deviceId, int playerId);
	}


	/**
	 * Kept parallel to the list items: addOption appends to both and clear empties both, so
	 * indices stay aligned.
	 */
	final ArrayList<OptionCallback> callbacks = new ArrayList<>();
	
	
	
	public ButtonMenu(final Skin skin) 
	{
		super(skin, -1, "metal-pane", new PickList.ItemRenderer<String>() 
		{
			@Override
			public Button render(String data) 
			{
				Button button = new Button(skin,"list-item");
				Label label = new Label(data, skin, "header2");
				label.setAlignment(Align.center);
				button.add(label).width(350);
				return button;
			}
		}, null, null);
		
		setActivatedCallback(new PickList.ActivatedCallback<String>()
		{
			@Override
			public void activated(int indexIn, String data, int deviceId, int playerId) {
				// Assumes every item was added through addOption; an item without a matching
				// callback would index past the list.
				callbacks.get(indexIn).activated(deviceId, playerId);
			}
		});
		
		wrapSelector = true;
	}

	
	
	
	public void addOption(String label, OptionCallback callback)
	{
		addItem(label);
		callbacks.add(callback);
	}
	
	
	@Override
	public void clear() {
		super.clear();
		callbacks.clear();
	}

}
