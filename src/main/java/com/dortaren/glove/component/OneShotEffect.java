/*
 * Artemis component with no fields, so it serves only as a marker on entities.
 */
package com.dortaren.glove.component;

import com.artemis.Component;

public class OneShotEffect extends Component {
}
