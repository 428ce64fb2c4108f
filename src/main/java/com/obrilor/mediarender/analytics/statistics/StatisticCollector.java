/*
 * Buffers analytics events in a local SQLite table and uploads them in batches. report lazily
 * creates one shared collector from the first context it is given, adds app version and type to
 * the caller's values, and packs everything into an Intent. recordIntent unpacks it through
 * saveIntent into a row, then calls DeviceUtils.reportStatistics once the row count reaches the
 * batch size and a network is connected.
 */
package com.obrilor.mediarender.analytics.statistics;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.Map;

public class StatisticCollector {

    private static StatisticCollector instance;
    private final Context context;
    private StatisticDbHelper dbHelper;

    public StatisticCollector(Context _context) {
        context = _context;
        dbHelper = new StatisticDbHelper(context);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Closes the helper's database when the collector is garbage-collected.
        dbHelper.close();
    }

    protected void recordIntent(Intent _intent) {
        if (_intent != null) {
            // The batch size defaults to 10 if the extra is missing. The two-argument report path
            // always sets it, using 8 by default.
            final int count = _intent.getIntExtra("count", 10);
            saveIntent(_intent);
            if (dbHelper.getRecordCount() >= count
                    && DeviceUtils.isNetworkAvailable(context)) {
                DeviceUtils.reportStatistics(context, dbHelper.getWritableDatabase());
            }
        }
    }

    public static void report(Context _context, String _service, String _func, ContentValues _values) {
        report(_context, _service, _func, _values, 8);
    }

    /**
     * The context given here supplies the version lookup, but the shared instance keeps the first
     * context it got for network checks. The caller's ContentValues are modified in place.
     */
    public static void report(Context _context, String _service, String _func, ContentValues _values, int countMax) {
        if (instance == null) {
            instance = new StatisticCollector(_context);
        }
        final Intent intent = new Intent();

        _values.put("app_ver", DeviceUtils.getAppVersion(_context));
        _values.put("app_type", 20);

        intent.putExtra("service", _service);
        intent.putExtra("func", _func);
        intent.putExtra("values", _values);
        intent.putExtra("count", countMax);


        instance.recordIntent(intent);
    }

    private void saveIntent(Intent _intent) {
        String service = _intent.getStringExtra("service");
        String func = _intent.getStringExtra("func");
        ContentValues values = _intent.getParcelableExtra("values");
        // Events with an empty service or func, or with no values, are dropped without a row.
        if (!TextUtils.isEmpty(service) && !TextUtils.isEmpty(func) && values != null && values.size() > 0) {
            StringBuilder paramBuilder = new StringBuilder();
            for (Map.Entry<String, Object> entry : values.valueSet()) {
                DeviceUtils.appendParam(paramBuilder, entry.getKey(), entry.getValue());
            }

            values = new ContentValues();
            // The millisecond timestamp is the primary key. A second event in the same millisecond
            // conflicts, and insert then returns -1 without storing it.
            values.put("_date", System.currentTimeMillis());
            values.put("service", service);
            values.put("func", func);
            values.put("_data", paramBuilder.toString());
            dbHelper.getWritableDatabase().insert("statistics", null, values);
        }
    }

    private static final class StatisticDbHelper extends SQLiteOpenHelper {
        public StatisticDbHelper(final Context context) {
            // Database file "statistic.db" at schema version 1. onUpgrade does nothing, so a
            // version change would keep the existing table as is.
            super(context, "statistic.db", null, 1);
        }

        public final int getRecordCount() {
            SQLiteStatement statement = getWritableDatabase().compileStatement("SELECT COUNT(*) FROM statistics");

            try {
                return (int)statement.simpleQueryForLong();
            } finally {
                statement.close();
            }

        }

        @Override
        public void onCreate(final SQLiteDatabase _sqlDB) {
            _sqlDB.execSQL("CREATE TABLE IF NOT EXISTS statistics (_date INTEGER PRIMARY KEY,service TEXT,func TEXT,_data TEXT)");
        }

        @Override
        public void onUpgrade(final SQLiteDatabase _sqlDB, final int _oldVersion, final int _newVersion) {
        }
    }
}
