/*
 * A titled group with a count, name, description and a list of IpAddress entries; this class does
 * not keep count in step with entries.
 */
package app.taxi;

import java.util.ArrayList;

public class ItemGroup {
    public String title;
    public int count;
    public String groupName;
    public String description;

    public ArrayList<IpAddress> entries;

    public ItemGroup() {
        title = "";
        count = 0;
        groupName = "";
        description = "";
        entries = new ArrayList<>();
    }
}
