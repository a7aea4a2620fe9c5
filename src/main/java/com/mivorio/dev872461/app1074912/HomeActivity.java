/*
 * Launcher screen: lists the home_screen_titles entries and, on a tap, starts the activity named
 * by the app package plus the home_screen_classes entry at the same position.
 */
package com.mivorio.dev872461.app1074912;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher and every screen's parent: lists the screens by title and opens the chosen one. */
public class HomeActivity extends MivorioActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs setContentView(), which loads home_main before the list is looked
        // up.
        super.onCreate(savedInstanceState);
        final String[] screens = getResources().getStringArray(R.array.home_screen_classes);
        ListView list = findViewById(R.id.screens);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_screen_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Titles and classes are matched by index, so both arrays need the same length and
                // order.
                startActivity(new Intent().setClassName(HomeActivity.this, getPackageName() + "." + screens[position]));
            }
        });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
