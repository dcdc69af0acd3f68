package app.taxi;

/**
 * Address of a dispatch server: host (IP) and port.
 */
public class IpAddress {
    public String host;
    public int port;
}
