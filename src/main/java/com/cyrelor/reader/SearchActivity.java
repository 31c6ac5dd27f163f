package com.cyrelor.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;

import com.graphicpop.reader.asia.R;

/**
 * Search: the browse collection until a query is submitted, then the results of each query.
 */
public class SearchActivity extends AppCompatActivity implements SearchFragment.SearchHost {

    private boolean searchEnabled = true;
    private SearchFragment searchFragment;

    public static Intent createIntent(Context context) {
        return new Intent(context, SearchActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        searchFragment = (SearchFragment) getFragmentManager().findFragmentById(R.id.detail_container);
        if (searchFragment == null) {
            searchFragment = SearchFragment.newInstance();
            getFragmentManager().beginTransaction().add(R.id.detail_container, searchFragment).commit();
        }
        // The host must be known before the fragment creates its first loader.
        searchFragment.setSearchHost(this);
    }

    /**
     * The search view is handed over once the fragment has its views, since a restored query is
     * submitted right away.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        searchFragment.setSearchView((SearchView) findViewById(R.id.search_view));
    }

    @Override
    public void setSearchEnabled(boolean searchEnabled) {
        this.searchEnabled = searchEnabled;
    }

    @Override
    public boolean isSearchEnabled() {
        return searchEnabled;
    }
}
