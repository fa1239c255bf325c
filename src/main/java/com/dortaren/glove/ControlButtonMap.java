/*
 * A HashMap from strings to strings with no added members, giving such maps their own type.
 */
package com.dortaren.glove;

import java.util.HashMap;

public final class ControlButtonMap extends HashMap<String, String>
{
    
}
