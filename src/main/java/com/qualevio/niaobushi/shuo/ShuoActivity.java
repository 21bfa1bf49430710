/*
 * Plain Activity that only inflates the activity_shuo layout, with no state, handlers or network
 * work.
 */
package com.qualevio.niaobushi.shuo;

import android.app.Activity;
import android.os.Bundle;

import com.qualevio.niaobushi.R;

public class ShuoActivity extends Activity{

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shuo);
	}
}
