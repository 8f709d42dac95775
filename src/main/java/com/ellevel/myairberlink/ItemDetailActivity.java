/*
 * Hosts an ItemPagerFragment that fills the content area and tracks the page on show. It does this
 * so that recreation keeps the page and up returns to the list at that item. The position comes
 * from the launch intent the first time and from the saved state afterwards. The pager reports
 * page changes back through Callbacks.
 */
package com.ellevel.myairberlink;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Shows the items one page at a time on a handset; up leads back to the list at the current page.
 */
public class ItemDetailActivity extends BaseActivity implements ItemPagerFragment.Callbacks {

    private int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupCustomBar(true);

        // The fragment manager restores the pager itself, but the restored instance has no
        // callback, so it must be set again here.
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt(ItemDetailFragment.ARG_POSITION, -1);
            ((ItemPagerFragment) getSupportFragmentManager().findFragmentById(android.R.id.content))
                    .setCallback(this);
        } else {
            mPosition = getIntent().getIntExtra(ItemDetailFragment.ARG_POSITION, -1);
            Bundle arguments = new Bundle();
            // The pager reads its first page under the key "position"; -1 makes it start at page
            // 0.
            arguments.putInt("position", mPosition);
            ItemPagerFragment fragment = new ItemPagerFragment();
            fragment.setArguments(arguments);
            fragment.setCallback(this);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    public void onPageChanged(int position) {
        mPosition = position;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ItemDetailFragment.ARG_POSITION, mPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, ItemListActivity.class);
            intent.putExtra("position", mPosition);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
