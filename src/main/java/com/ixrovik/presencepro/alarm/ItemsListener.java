/*
 * Callbacks for SelectedItem lists: the list changed, one entry was selected at an index, or the
 * list finished loading.
 */
package com.ixrovik.presencepro.alarm;

import com.ixrovik.presencepro.adapters.RecoverVideoViewAdapter.SelectedItem;

import java.util.ArrayList;

public interface ItemsListener {
    public void onItemsChanged(ArrayList<SelectedItem> items, SelectedItem selectedItem);

    public void onItemSelected(int which, SelectedItem selectedItem);

    public void onItemsLoaded(ArrayList<SelectedItem> items);
}
