/*
 * Queues statistics events in a local SQLite table and triggers an upload once enough rows have
 * piled up. report adds app version, type and channel to the caller's values, packs everything
 * into an Intent and passes it straight to handleIntent on a lazily created shared instance.
 * saveRecord flattens the values into one query string per row, and StatsHelper later sends and
 * deletes those rows.
 */
package com.obrilor.cast.report.statistics;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.Map;

@SuppressLint("HandlerLeak")
public class StatsReporter {

	private final Context context;
	private StatsDbHelper dbHelper;

	/**
	 * Created by the first report call with that call's context and reused afterwards.
	 */
	private static StatsReporter instance;

	public StatsReporter(Context context) {
		this.context = context;
		this.dbHelper = new StatsDbHelper(context);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		this.dbHelper.close();
	}

	/**
	 * The threshold counts rows in the table, not calls. With the default of 8, the eighth stored
	 * row starts an upload if a network is connected, and while rows remain unsent each later
	 * report may start another.
	 */
	protected void handleIntent(Intent intent) {
		if (intent != null) {
			int updateThreshold = intent.getIntExtra(PROP_RECORD_COUNT, 10);
			saveRecord(intent);

			if (dbHelper.getRecordCount() >= updateThreshold) {
				if (StatsHelper.isNetworkConnected(context)) {
					StatsHelper.uploadStatistics(context, dbHelper.getWritableDatabase());
				}
			}
		}
	}

	private final static String PROP_SERVICE_NAME = "service";
	private final static String PROP_FUNC_NAME = "func";
	private final static String PROP_VALUES = "values";
	private final static String PROP_APP_VER = "app_ver";
	private final static String PROP_APP_TYPE = "app_type";
	private final static String PROP_CHANNEL = "channel";
	private final static String PROP_RECORD_COUNT = "count";

	public static void report(Context context, String service, String func, ContentValues values) {
		report(context, service, func, values, 8);
	}

	public static void report(Context context, String service, String func, ContentValues values, int updateThreshold) {
		if (instance == null) {
			instance = new StatsReporter(context);
		}

		Intent intent = new Intent();
		// These keys are written into the caller's ContentValues, so the caller's object gains
		// them too.
		values.put(PROP_APP_VER, StatsHelper.getAppVersion(context));
		values.put(PROP_APP_TYPE, 20);
		values.put(PROP_CHANNEL, StatsHelper.getChannel(context));

		intent.putExtra(PROP_SERVICE_NAME, service);
		intent.putExtra(PROP_FUNC_NAME, func);
		intent.putExtra(PROP_VALUES, values);
		intent.putExtra(PROP_RECORD_COUNT, updateThreshold);

		instance.handleIntent(intent);
	}

	private void saveRecord(Intent intent) {
		String service = intent.getStringExtra(PROP_SERVICE_NAME);
		String func = intent.getStringExtra(PROP_FUNC_NAME);
		ContentValues values = intent.getParcelableExtra(PROP_VALUES);

		// mac is stripped because the upload appends its own mac parameter.
		values.remove("mac");
		if (TextUtils.isEmpty(service) || TextUtils.isEmpty(func) || values == null || values.size() <= 0)
			return;

		StringBuilder param = new StringBuilder();
		for (Map.Entry<String, Object> entry: values.valueSet()) {
			StatsHelper.appendParam(param, entry.getKey(), entry.getValue());
		}

		ContentValues recordValues = new ContentValues();
		// The insert time in milliseconds is also the primary key, and it is the key used to
		// delete the row after a successful upload.
		recordValues.put("_date", System.currentTimeMillis());
		recordValues.put("service", service);
		recordValues.put("func", func);
		recordValues.put("_data", param.toString());
		dbHelper.getWritableDatabase().insert("statistics", null, recordValues);
	}

	private final static class StatsDbHelper extends SQLiteOpenHelper {

		public StatsDbHelper(Context context) {
			super(context, "statistic.db", null, 1);
		}

		/**
		 * Counts rows with a compiled COUNT(*) statement and closes the statement even if the
		 * query throws.
		 */
		public final int getRecordCount() {
			SQLiteDatabase db = getWritableDatabase();
			SQLiteStatement s = db.compileStatement("SELECT COUNT(*) FROM statistics");
			try {
				return (int)s.simpleQueryForLong();
			} finally {
				s.close();
			}
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS statistics (" +
					"_date INTEGER PRIMARY KEY," +
					"service TEXT," +
					"func TEXT," +
					"_data TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
