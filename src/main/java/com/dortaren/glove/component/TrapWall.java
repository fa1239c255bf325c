/*
 * Artemis component with a triggered flag and a group name, "default" unless set.
 */
package com.dortaren.glove.component;

import com.artemis.Component;

public class TrapWall extends Component {
	public boolean triggered = false;
	public String group = "default";

}
