/*
 * Artemis component for a door, starting closed, key-openable, in group "default".
 */
package com.dortaren.glove.component;

import com.artemis.Component;

public class Door extends Component {
	public boolean closed = true;
	public boolean openWithKey = true;
	public String group = "default";
}
