/*
 * Plain holder for one chat message; the constructor leaves senderName and senderRole as empty
 * strings.
 */
package app.taxi;

public  class ChatMessage {
    public boolean fromMe;
    public String  text="";
    public String senderName="";
    public String senderRole="";
    public long timestamp=0;


    public ChatMessage( boolean fromMe,String text,long timestamp) {
        this.fromMe = fromMe;
        this.text = text;
        this.timestamp=timestamp;
    }
}
