package com.briletor;

import android.support.v7.app.ActionBarActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

public abstract class ListViewActivity extends ActionBarActivity {
    private ListView listView;

    /**
     * The layout must contain a ListView with id android.R.id.list. It is looked up once, so call
     * this after setContentView.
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
}
