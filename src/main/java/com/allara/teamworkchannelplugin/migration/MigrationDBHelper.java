/*
 * Opens a per-id SQLite file at schema version 4. For example, databaseId 7 gives
 * "7_conversations.db". Both onCreate and onUpgrade are empty, so the helper itself creates and
 * alters no tables.
 */
package com.allara.teamworkchannelplugin.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MigrationDBHelper extends SQLiteOpenHelper {
	private static final int VER_16 = 4;
	private static final int DATABASE_VERSION = VER_16;
	public static final String DATABASE_NAME = "conversations.db";

	public MigrationDBHelper(Context context, int databaseId) {
		super(context, databaseId + "_" + DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
