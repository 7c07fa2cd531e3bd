/*
 * Builds the start screen at runtime. onCreate reads class names from the screens array, looks up
 * a title string for each and shows them in a plain ListView. onItemClick starts the class named
 * by the package name plus the chosen entry, so entries must be simple class names in this
 * package.
 */
package com.syrefen.burung.merpati.dara;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the screens named in R.array.screens by their titles and opens the one tapped.
 */
public class StartActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	private String[] screens;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screens = getResources().getStringArray(R.array.screens);
		// Each screen's title is its string <name>_activity_title
		String[] titles = new String[screens.length];
		for (int i = 0; i < screens.length; i++) {
			// A screen without a matching string gets id 0 from getIdentifier, and getString then
			// throws.
			titles[i] = getString(getResources().getIdentifier(screens[i] + "_activity_title", "string", getPackageName()));
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent().setClassName(this, getPackageName() + "." + screens[position]));
	}
}
