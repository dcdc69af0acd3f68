/*
 * Tree node with a label, several integer fields and child nodes; a new node has limit 10, an
 * empty label and an empty child list.
 */
package app.taxi;

import java.util.ArrayList;

public class MenuNode {
    public String label;
    public int index;
    public int limit;
    public int count;
    public int state;
    public int kind;
    public ArrayList<MenuNode> children;

    public MenuNode() {
        kind     = 0;
        state    = 0;
        count    = 0;
        index    = 0;
        limit    = 10;
        label    = "";
        children = new ArrayList<>();
    }
}
