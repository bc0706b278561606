/*
 * Turns each change in a holder's name field into a rename request: the trimmed text is sent to
 * the listener, and when the listener accepts it the text becomes prevText, the name
 * handleETEditorAction restores if the field is emptied. The check against iSelectedEditText runs
 * on every change, since holders are recycled and text set during binding must not be reported.
 */
package pl.renranor.arcadia.drafter.adapters.Grid;

import android.text.Editable;
import android.text.TextWatcher;

import pl.renranor.arcadia.drafter.adapters.Grid.GridItemAdapter.OnGridItemInteractionListener;

import timber.log.Timber;

// Watches the item name edit text of one view holder and reports changes only for the
// currently selected edit text.

class ItemNameTextWatcher implements TextWatcher {
    private GridItemAdapter adapter;
    private OnGridItemInteractionListener listener;
    private ViewHolder viewHolder;

    ItemNameTextWatcher(GridItemAdapter adapter, OnGridItemInteractionListener listener, ViewHolder viewHolder) {
        this.adapter = adapter;
        this.listener = listener;
        this.viewHolder = viewHolder;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The position is read at change time because the watcher is attached once and the holder
        // may since have been bound to another item.
        int currAdapterPos = viewHolder.getAdapterPosition();
        int holderSelectedPos = adapter.getCMState().iSelectedEditText;
        if (currAdapterPos != holderSelectedPos) {
            Timber.d("Text changed but this is not a selected element (%d != %d)",
                    currAdapterPos, holderSelectedPos);
            return;
        }

        Timber.d("Text changed \"%s\": start = %d, before = %d, count = %d, selected = %d",
                s, start, before, count, holderSelectedPos);

        // Surrounding spaces are dropped, e.g. " Wall " is sent as "Wall".
        String text = s.toString().trim();

        // The previous text must be updated only when the new text was accepted.

        if (listener.onItemNameChanged(holderSelectedPos, text)) {
            adapter.getCMState().prevText = text;
            Timber.d("Set previous text = \"%s\"", text);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }
}
