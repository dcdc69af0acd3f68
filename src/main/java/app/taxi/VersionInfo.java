/*
 * Plain public holder of a code, text, status, start/end times and timer.
 */
package app.taxi;

public class VersionInfo {
    public   int code;
    public String text;
    public int status;
    public long startMs;
    public long endMs;
    public long soundTimer;

}
