/*
 * Finds the thumbnail, selection icon and name field of one grid cell and wires their listeners to
 * the adapter, passing the holder's position at the moment of each event. Thumbnail taps and long
 * presses drive selection and the active item; the name field's watcher, focus, editor action and
 * long press drive renaming. startTextEdit makes the field editable and focused, which through
 * handleETFocusChange shows the keyboard. The adapter returns the field to read-only when focus is
 * lost or the row is rebound.
 */
package pl.renranor.arcadia.drafter.adapters.Grid;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pl.renranor.arcadia.drafter.R;
import pl.renranor.arcadia.drafter.adapters.Grid.GridItemAdapter.OnGridItemInteractionListener;

import timber.log.Timber;

/** A view holder class that is bound to the grid item views. */

public class ViewHolder extends RecyclerView.ViewHolder {

    private GridItemAdapter adapter;
    private OnGridItemInteractionListener listener;

    /**
     * Read and set directly by the adapter when binding.
     */
    ImageView itemThumbnailIV;
    ImageView selectedIconIV;
    EditText itemNameET;

    ViewHolder(View itemView, GridItemAdapter adapter, OnGridItemInteractionListener listener) {
        super(itemView);

        this.adapter = adapter;
        this.listener = listener;

        itemThumbnailIV = itemView.findViewById(R.id.item_thumbnail_iv);
        selectedIconIV = itemView.findViewById(R.id.selected_icon_iv);
        itemNameET = itemView.findViewById(R.id.item_name_et);

        initEditTextListeners();
        initThumbnailListeners();
    }

    // Switches the name field into the text editing mode.

    public void startTextEdit() {
        Timber.i("Started text edit on view holder, pos = %d", getAdapterPosition());

        // The field must be focusable in touch mode before requestFocus, otherwise the request
        // does not take focus on a touch screen.
        itemNameET.setFocusableInTouchMode(true);
        itemNameET.setInputType(InputType.TYPE_CLASS_TEXT);
        itemNameET.requestFocus();
    }

    public String getText() {
        return itemNameET.getText().toString();
    }

    // Edit text callbacks forwarding to the adapter.

    private void initEditTextListeners() {
        itemNameET.addTextChangedListener(new ItemNameTextWatcher(adapter, listener, this));

        itemNameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                adapter.handleETFocusChange(itemNameET, hasFocus);
            }
        });

        itemNameET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Returning the adapter's answer lets unhandled editor actions fall through to the
                // default behavior.
                return adapter.handleETEditorAction(itemNameET, id, keyEvent);
            }
        });

        itemNameET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.handleClickOnEditText(getAdapterPosition());
            }
        });

        itemNameET.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                adapter.handleETEdit(getAdapterPosition());
                // Returning true consumes the long press so no click is delivered after it.
                return true;
            }
        });
    }

    private void initThumbnailListeners() {
        itemThumbnailIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whether a tap selects or activates the item depends on the action mode, as
                // decided in handleClickOnItem.
                adapter.handleClickOnItem(getAdapterPosition());
            }
        });

        itemThumbnailIV.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                adapter.handleLongClickOnItem(getAdapterPosition());
                return true;
            }
        });
    }
}
