/*
 * Holds one status entry; the constructor sets flag 0, visibility "hide" and an empty description,
 * leaving title and text null.
 */
package app.taxi;

public class StatusInfo {
    public int state;
    public int type;
    public String title;
    public String text;
    public long timestamp;
    public int number;
    public int flag;
    public String visibility;
    public String description;

	public StatusInfo() {
            flag = 0;
            visibility = "hide";
            description = "";
	}
	
}
