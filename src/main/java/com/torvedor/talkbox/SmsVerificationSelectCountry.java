/*
 * Builds the country list in onCreate and answers taps in onListItemClick, both over the same
 * countries field. The database has to be created, then opened, and is read before it is closed.
 * The labels are built in the same order as countries, so a list position indexes countries
 * directly.
 */
package com.torvedor.talkbox;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;

import unnamed.CountryDatabase;
import unnamed.Logger;

/**
 * The country picker of the phone-number screen: lists the countries with their dialling codes
 * and returns the chosen one's code (zipCode) and number length (phoneNumberLength).
 */
public class SmsVerificationSelectCountry extends ListActivity {

	private ArrayList<CountryDatabase.Country> countries;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CountryDatabase countryDatabase = new CountryDatabase(this);
		// createDatabase has to run before openDatabase. If either one throws, the screen closes
		// without setting a result, so the caller gets the default RESULT_CANCELED and
		// onListItemClick never runs.
		try {
			countryDatabase.createDatabase();
			countryDatabase.openDatabase();
		} catch (IOException exception) {
			Logger.error("error create country database");
			countryDatabase.close();
			finish();
			return;
		}
		countries = countryDatabase.getCountries();
		countryDatabase.close();

		ArrayList<String> labels = new ArrayList<String>();
		for (CountryDatabase.Country country : countries) {
			// Each label is the name plus the code, for example a country with code 44 shows as
			// "Name (+44)".
			labels.add(country.getName() + " (+" + country.getZipCode() + ")");
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		CountryDatabase.Country country = countries.get(position);
		Intent result = new Intent();
		// The code goes back as a string, while the number length goes back as its own value.
		result.putExtra(ContactSyncActivity.EXTRA_ZIP_CODE, String.valueOf(country.getZipCode()));
		result.putExtra(ContactSyncActivity.EXTRA_PHONE_NUMBER_LENGTH, country.getPhoneNumberLength());
		setResult(RESULT_OK, result);
		finish();
	}
}
