/*
 * Loads the whole region tree from an asset into memory once, then drives three dependent
 * spinners. Choosing a province refills cities and districts, and choosing a city refills
 * districts. Confirm returns the three selected names as a result.
 */
package com.qualevio.niaobushi.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.qualevio.niaobushi.BaseActivity;
import com.qualevio.niaobushi.Constants;
import com.qualevio.niaobushi.R;

import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择所在地区: province, city and district from assets/regions.json
 * ([{"name", "cities":[{"name", "districts":["…"]}]}]); each choice narrows the next.
 */
public class AddressSelectionActivity extends BaseActivity {

	public static void startInstance(Activity context) {
		Intent intent = new Intent(context, AddressSelectionActivity.class);
		// Started for a result with request code 799; the caller reads the picked names under
		// AddAddress's extra keys.
		context.startActivityForResult(intent, 799);
	}

	/**
	 * Root of the parsed regions.json; every lookup indexes into it by the spinners' selected
	 * positions.
	 */
	private JSONArray provinces;
	private Spinner id_province;
	private Spinner id_city;
	private Spinner id_district;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_selection);
		try (Scanner scanner = new Scanner(getAssets().open("regions.json"), "UTF-8")) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// file as one token.
			provinces = new JSONArray(scanner.useDelimiter("\\A").next());
		} catch (Exception e) {
			// A read or parse failure is rethrown unchecked, so onCreate never goes on with a null
			// tree.
			throw new RuntimeException(e);
		}
		initViews();
	}

	void initViews() {
		id_province = (Spinner) findViewById(R.id.id_province);
		id_city = (Spinner) findViewById(R.id.id_city);
		id_district = (Spinner) findViewById(R.id.id_district);
		fill(id_province, provinces);
		// Fills cities and districts for the first province before any selection listener exists.
		resetCities();
		id_province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				resetCities();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		id_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				resetDistricts();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra(AddAddress.EXTRA_PROVINCE, (String) id_province.getSelectedItem());
				data.putExtra(AddAddress.EXTRA_CITY, (String) id_city.getSelectedItem());
				data.putExtra(AddAddress.EXTRA_DISTRICT, (String) id_district.getSelectedItem());
				setResult(Constants.RESULT_OK, data);
				finish();
			}
		});
	}

	private JSONArray cities() {
		// fill lists provinces in array order, so the spinner position is the index into
		// provinces; e.g. position 2 reads provinces[2].cities.
		return provinces.optJSONObject(id_province.getSelectedItemPosition()).optJSONArray("cities");
	}

	private void resetCities() {
		fill(id_city, cities());
		// Once the city list is replaced, the first city is selected, so the districts must be
		// rebuilt from it.
		resetDistricts();
	}

	private void resetDistricts() {
		fill(id_district, cities().optJSONObject(id_city.getSelectedItemPosition()).optJSONArray("districts"));
	}

	/**
	 * Lists the items' names (an object's "name", or the text itself) in the spinner, first one selected.
	 */
	private void fill(Spinner spinner, JSONArray items) {
		ArrayList<String> names = new ArrayList<String>();
		for (int n = 0; n < items.length(); n++) {
			JSONObject item = items.optJSONObject(n);
			// Provinces and cities are objects with a name; districts are plain strings, read by
			// index.
			names.add(item != null ? item.optString("name") : items.optString(n));
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	@Override
	public String getTitleText() {
		return "选择所在地区";
	}
}
