/*
 * Plain holder of receipt printing options, timestamps and counters; the Boolean fields and
 * receiptBytes start null.
 */
package app.taxi;

public class ReceiptSettings {
    public long lastPrintTime;
    public long lastSentTime;
    public Boolean useBluetooth;
    public int paperType;
    public Boolean printLogo;
    public Boolean autoCut;
    public int fontSize;
    public int lineWidth;
    public byte[] receiptBytes;
    public int retryCount;
    public long sessionTime;
    public int copies;
}
