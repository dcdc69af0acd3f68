package app.measurement;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stand-in for the measurement library's local datastore (obfuscated in play-services-measurement):
 * the "messages" table kept while the service is not reachable.
 */
public final class ClientSettings extends BaseTracker {
    private SQLiteOpenHelper helper;

    public ClientSettings(MeasurementManager manager) {
        super(manager);
    }

    public SQLiteDatabase getDatabase() {
        if (helper == null) {
            helper = new SQLiteOpenHelper(getContext(), "google_app_measurement_local.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE IF NOT EXISTS messages (type INTEGER NOT NULL, entry BLOB NOT NULL)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }
}
