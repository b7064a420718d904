package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The countries the phone-number screens offer: ISO code, dialling code and national number length
 * (0 = not fixed), in a SQLite file built once from the bundled asset countries.csv, in its order.
 */
public class CountryDatabase {

	public static class Country {
		private final String iso;
		private final int zipCode;
		private final int phoneNumberLength;
		private final String name;

		public Country(String iso, int zipCode, int phoneNumberLength, String name) {
			this.iso = iso;
			this.zipCode = zipCode;
			this.phoneNumberLength = phoneNumberLength;
			this.name = name;
		}

		public String getIso() { return iso; }
		/** The dialling prefix, without "+". */
		public int getZipCode() { return zipCode; }
		public int getPhoneNumberLength() { return phoneNumberLength; }
		public String getName() { return name; }
	}

	private static final String DB_NAME = "countries.db";
	private static final String ASSET = "countries.csv";

	private final Context context;
	private SQLiteDatabase database;

	public CountryDatabase(Context context) {
		this.context = context;
	}

	/** Builds the database file from the asset unless it is there already. */
	public void createDatabase() throws IOException {
		File file = context.getDatabasePath(DB_NAME);
		if (file.exists()) return;
		file.getParentFile().mkdirs();
		File partial = new File(file.getPath() + ".part");
		partial.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(partial, null);
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(ASSET), "UTF-8"));
		try {
			db.execSQL("CREATE TABLE countries (_id INTEGER PRIMARY KEY, iso TEXT, zip_code INTEGER, phone_length INTEGER, name TEXT)");
			db.beginTransaction();
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("#") || line.trim().length() == 0) continue;
				String[] fields = line.split(",", 4);
				ContentValues values = new ContentValues();
				values.put("iso", fields[0]);
				values.put("zip_code", Integer.parseInt(fields[1]));
				values.put("phone_length", Integer.parseInt(fields[2]));
				values.put("name", fields[3]);
				db.insert("countries", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			if (db.inTransaction()) db.endTransaction();
			db.close();
			reader.close();
		}
		if (!partial.renameTo(file)) throw new IOException("cannot create " + file);
	}

	public void openDatabase() throws IOException {
		File file = context.getDatabasePath(DB_NAME);
		if (!file.exists()) throw new IOException(file + " does not exist");
		database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
	}

	public synchronized void close() {
		if (database != null) database.close();
		database = null;
	}

	/** Every country, in the list's order; empty when the database is not open. */
	public ArrayList<Country> getCountries() {
		ArrayList<Country> countries = new ArrayList<Country>();
		if (database == null) return countries;
		Cursor cursor = database.rawQuery("SELECT iso, zip_code, phone_length, name FROM countries ORDER BY _id", null);
		try {
			while (cursor.moveToNext()) {
				countries.add(new Country(cursor.getString(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3)));
			}
		} finally {
			cursor.close();
		}
		return countries;
	}

	/** The 1-based position of the country in getCountries(); 0 when unknown. */
	public int getCountryIndex(String iso) {
		Integer position = queryInt("SELECT _id FROM countries WHERE iso = ?", iso);
		return position != null ? position : 0;
	}

	/** The national number length of the country; 0 when it is not fixed or unknown. */
	public int getPhoneNumberLength(String iso) {
		Integer length = queryInt("SELECT phone_length FROM countries WHERE iso = ?", iso);
		return length != null ? length : 0;
	}

	/** The dialling code of the country; 0 when unknown. */
	public int getCountryCode(String iso) {
		Integer code = queryInt("SELECT zip_code FROM countries WHERE iso = ?", iso);
		return code != null ? code : 0;
	}

	private Integer queryInt(String sql, String arg) {
		if (database == null || arg == null) return null;
		Cursor cursor = database.rawQuery(sql, new String[] { arg });
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : null;
		} finally {
			cursor.close();
		}
	}
}
