/*
 * Holds a fixed array of five int ids, in this order.
 */
package app.taxi;

public final class ThemeIconIds {
    public static final int[] iconIds = {
	    2130968615
    	,2130968684
	    ,2130968761
	    ,2130968861
	    ,2130968949
    };
}
