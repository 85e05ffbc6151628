/*
 * Base action-bar activity for screens built around a list. A subclass sets a layout containing a
 * ListView with the platform id android.R.id.list, then passes its adapter through setListAdapter.
 * The up arrow enabled in onCreate finishes the activity.
 */
package com.briletor;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

public abstract class ListViewActivity extends ActionBarActivity {
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar aB = getSupportActionBar();
        if (aB != null)
            aB.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The lookup is lazy and only cached once it succeeds. Called before the subclass sets its
     * content view, it returns null and tries again on the next call.
     */
    protected ListView getListView() {
        if (listView == null) {
        	listView = (ListView) findViewById(android.R.id.list);
        }
        return listView;
    }

    protected void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    /** The up button, shown by onCreate, closes the screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
