/*
 * Artemis component with an exit destination string and an active flag that starts true.
 */
package com.dortaren.glove.component;

import com.artemis.Component;

public class Exit extends Component {
	public String destination;
	public boolean active = true;
}
