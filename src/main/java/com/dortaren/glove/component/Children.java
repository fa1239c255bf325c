/*
 * Artemis component holding a list of child entities; the list starts null.
 */
package com.dortaren.glove.component;

import com.artemis.Component;
import com.artemis.Entity;

import java.util.ArrayList;

public class Children extends Component {
	public ArrayList<Entity> children;
}
