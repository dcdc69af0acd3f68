/*
 * Holds a numeric code paired with a message string, both public.
 */
package app.taxi;

public class CodeMessage {
    public int code=0;
    public String message="";
    public CodeMessage(int code,String message){
        this.code=code;
        this.message=message;
    }
}
