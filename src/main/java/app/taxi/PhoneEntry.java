package app.taxi;

/**
 * Phone number with its type stored as an int code.
 */
public class PhoneEntry {
    public String phone;
    public int phoneType;
}
