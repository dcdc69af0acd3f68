/*
 * Plain holder of one tariff entry; level starts at 1 and flag at 0.
 */
package app.taxi;

public class TariffInfo {
    public int index;
    public String title;
    public int kind;
    public int count;
    public int id;
    public String code;
    public int level = 1;
    public double limit;
    public double rate;
    public int flag = 0;
}
