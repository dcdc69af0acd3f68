/*
 * Plain tariff record for a zone: base price, per-kilometre and per-minute rates, minimum fare and
 * wait time, all set to zero initially.
 */
package app.taxi;

public class TariffData {
    public int zoneId;
    public double basePrice;
    public double pricePerKm;
    public double pricePerMinute;
    public int minFare;
    public int waitTime;

    public TariffData() {
        zoneId = 0;
        basePrice = 0;
        pricePerKm = 0;
        pricePerMinute = 0;
        minFare = 0;
        waitTime = 0;
    }
}
