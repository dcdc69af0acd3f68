/*
 * Mutable message record whose strings start empty, except status "0" and version "1", with
 * priority 0.
 */
package app.taxi;

public class MessageInfo {

    public String title;
    public int priority;
    public String text;
    public String status;
    public String note;
    public String version;
    public String extra;

    public MessageInfo()
    {
        text = "";
        title = "";
        priority = 0;
        status = "0";
        extra = "";
        version = "1";
        note = "";
    }
}
