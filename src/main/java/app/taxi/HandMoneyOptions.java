package app.taxi;

/**
 * The three "hand margin" buttons of an order (service message 4001: Enable1, Name1, ONOFF1,
 * ValName1 ... 3): shown or not, caption, switched on or not, value text.
 */
public class HandMoneyOptions {
    public boolean enable1, enable2, enable3;
    public String name1, name2, name3;
    public boolean onOff1, onOff2, onOff3;
    public String valName1, valName2, valName3;
}
