/*
 * Backs the grid of named thumbnails and keeps three pieces of shared state: the item list, the
 * index of the active item, and the ContextMenuState holding the selected positions and the name
 * being edited. ViewHolder forwards each tap, long press and edit text event to the handle methods
 * here. A long press on a thumbnail starts selection and passes an ActionModeCallback to the
 * listener, which reads and clears the same state. Renaming runs through handleETEdit, the
 * ItemNameTextWatcher and handleETEditorAction, all keyed on iSelectedEditText. add and remove
 * follow each list change with the matching notify call so only affected rows rebind.
 */
package pl.renranor.arcadia.drafter.adapters.Grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import pl.renranor.arcadia.drafter.R;

import timber.log.Timber;

/** An adapter class implementation for the grid displaying the elements' names and thumbnails.
 This class stores the live data along with the context menu (CAB) state and the active element.
 */

public class GridItemAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * Implemented by the host; the adapter and the action mode callback use it to request work
     * they do not do themselves. onItemNameChanged returns whether the new name was accepted,
     * which decides whether it becomes the text to revert to, and isInProjectsFragmentCallback
     * decides whether the share action is shown.
     */
    public interface OnGridItemInteractionListener {
        boolean onItemNameChanged(int position, String text);
        void onItemNameEditRequested(int pos);
        void onImageCaptureRequested(int position);
        void onShowPhotoRequested(int position);
        void onItemRemoveRequested(Set<Integer> selected);
        void onItemShareRequested(Set<Integer> selected);
        void onActionModeRequested(ActionMode.Callback callback);
        void onActionModeDestroyed();
        void onSelectionCountChanged(int count);
        void onSetMultipleSelection(boolean isMultiple, GridItem item);
        void onActiveItemChanged(int pos);
        boolean isInProjectsFragmentCallback();
    }

    /**
     * Positions in iActive and in the selection index into this list.
     */
    private List<GridItem> data = new ArrayList<>();
    private ContextMenuState cmState = new ContextMenuState();
    private OnGridItemInteractionListener listener;
    private ActionModeCallback callback;
    private GridColorCache colorCache;
    private Context context;

    /**
     * RecyclerView.NO_POSITION when no item is active; add and remove shift it when an earlier
     * item is inserted or removed.
     */
    private int iActive;

    /**
     * Decoded once in the constructor and shown for every item without a photo.
     */
    private Bitmap defaultIcon;

    // The default icon resource is used when no photo for the element is provided.

    public GridItemAdapter(OnGridItemInteractionListener listener, Context context, int iActive, int defaultIconResource) {
        this.listener = listener;
        this.context = context;
        this.iActive = iActive;

        callback = new ActionModeCallback(this, listener);
        colorCache = new GridColorCache(context);

        Timber.i("Initializing default icon");
        defaultIcon = BitmapFactory.decodeResource(context.getResources(), defaultIconResource);
    }

    public int getActiveItem() {
        return iActive;
    }

    /**
     * Copies the list only; the GridItem objects are the same instances the adapter holds.
     */
    public ArrayList<GridItem> getDataCopy() {
        return new ArrayList<>(data);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.grid_item, viewGroup, false);
        // Each holder gets the adapter and listener so its view listeners can forward events with
        // the holder's current position.
        return new ViewHolder(view, this, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Timber.d("Binding view holder: %s", holder);

        final GridItem item = data.get(position);
        bindPhoto(holder, item, position);
        bindText(holder, item, position);
    }

    /** Set all elements to the proper state and load the photo for the thumbnail view. */

    private void bindPhoto(ViewHolder holder, GridItem item, int position) {
        if (item.photo == null) {
            holder.itemThumbnailIV.setImageBitmap(defaultIcon);
            // Binding records on the item itself which image was shown, as a side effect.
            item.isDefaultIconSet = true;
        } else {
            Timber.d("Binding photo: (%d, %d)", item.photo.getWidth(), item.photo.getHeight());
            holder.itemThumbnailIV.setImageBitmap(item.photo);
            item.isDefaultIconSet = false;
        }

        // In action mode every row shows an icon, checked for selected positions and unchecked
        // otherwise; outside it the icon is gone.
        if (cmState.inActionMode) {
            if (cmState.iSelected.contains(position)) {
                holder.selectedIconIV.setImageResource(R.drawable.ic_selected_24dp);
                holder.selectedIconIV.setVisibility(View.VISIBLE);
            } else {
                holder.selectedIconIV.setImageResource(R.drawable.ic_toselect_24dp);
                holder.selectedIconIV.setVisibility(View.VISIBLE);
            }
        } else {
            holder.selectedIconIV.setVisibility(View.GONE);
        }
    }

    /** Display the item's name, colored according to whether it is the active element. */

    private void bindText(ViewHolder holder, GridItem item, int position) {
        Timber.d("Binding text = %s, position = %d", item.text, position);

        holder.itemNameET.setText(item.text);
        // Binding always leaves the name read-only, so a recycled holder does not keep the
        // editable state set by startTextEdit.
        holder.itemNameET.setInputType(InputType.TYPE_NULL);
        // Removes the default EditText background drawable from the read-only name.
        holder.itemNameET.setBackground(null);

        // Only the active position gets the accent color; both colors come from GridColorCache so
        // binding does not fetch resources.
        if (position == iActive) {
            holder.itemNameET.setTextColor(colorCache.accent);
        } else {
            holder.itemNameET.setTextColor(colorCache.normal);
        }
    }

    public void add(GridItem item) {
        data.add(item);
        // Appending at the end never shifts the active index.
        notifyItemInserted(data.size() - 1);
    }

    public void add(int pos, GridItem item) {
        data.add(pos, item);
        // Inserting before the active item moves it one place right, e.g. active 3 and insert at 1
        // gives active 4; with no active item the index stays NO_POSITION.
        if (iActive != RecyclerView.NO_POSITION && pos < iActive) {
            ++iActive;
        }

        notifyItemInserted(pos);
    }

    // If the element in the active position is removed, set the state to no active element.

    public boolean remove(int pos) {
        // Out-of-range positions return false and change nothing.
        if (pos < 0 || pos >= data.size()) {
            Timber.e("Bad position for remove = %d", pos);
            return false;
        }

        data.remove(pos);
        // Example with active 4: removing 2 gives 3, removing 4 gives NO_POSITION, removing 6
        // leaves 4. NO_POSITION is -1, so no valid pos is below it and it is never decremented.
        if (pos == iActive) {
            iActive = RecyclerView.NO_POSITION;
        } else if (pos < iActive) {
            --iActive;
        }

        notifyItemRemoved(pos);
        Timber.i("Removed and notified pos = %d", pos);
        return true;
    }

    public boolean refresh(int pos, GridItem item, boolean doNotify) {
        if (pos < 0 || pos >= data.size()) {
            Timber.e("Bad position for refresh = %d", pos);
            return false;
        }

        Timber.i("Refresh requested for position = %d", pos);
        // Replaces the stored item in place; with doNotify false the row keeps its current views
        // until something else rebinds it.
        data.set(pos, item);

        if(doNotify) {
            notifyItemChanged(pos);
        }

        return true;
    }

    public void setActiveItem(int pos) {
        int previousActive = iActive;
        iActive = pos;

        // Both must be refreshed because of the color change.

        notifyItemChanged(previousActive);
        notifyItemChanged(pos);
    }

    ContextMenuState getCMState() {
        return cmState;
    }

    void clearCMState() {
        cmState.clear();
        Timber.d("Notifying data set change (cleared state)");
        // The whole data set is redrawn because every visible row must hide its selection icon.
        notifyDataSetChanged();
    }

    public void setSelectedEditText(int pos) {
        // While this is set, long presses on thumbnails are ignored and the text watcher reports
        // changes only for this position.
        cmState.iSelectedEditText = pos;
    }

    public void setPrevText(String text) {
        Timber.i("Prev text set to = \"%s\"", text);
        cmState.prevText = text;
    }

    @Nullable GridItem getSingleSelectedGridItem() {
        // Returns null when the selection is empty, holds several positions, or holds a position
        // past the end of the list.
        int selected = cmState.getSingleSelected();
        if(selected == RecyclerView.NO_POSITION) {
            return null;
        } else {
            if(selected >= 0 && selected < data.size()) {
                return data.get(selected);
            } else {
                return null;
            }
        }
    }

    private void addSelectedItem(int pos) {
        // Going from exactly one selected item to two tells the listener the selection is now
        // multiple; adding an already selected position changes nothing.
        if(cmState.isSingleSelected() && !cmState.iSelected.contains(pos)) {
            listener.onSetMultipleSelection(true, null);
        }

        if(!cmState.iSelected.contains(pos)) {
            cmState.iSelected.add(pos);
            notifyItemChanged(pos);
        }
    }

    private void removeSelectedItem(int pos) {
        cmState.iSelected.remove(pos);
        // Dropping back to a single item passes the remaining GridItem to the listener.
        if(cmState.isSingleSelected()) {
            listener.onSetMultipleSelection(false, getSingleSelectedGridItem());
        }

        notifyItemChanged(pos);
    }

    void handleClickOnItem(int pos) {
        Timber.i("Click on view: %d, in action mode = %b", pos, cmState.inActionMode);

        // In action mode a tap toggles selection, e.g. with {2}: tapping 2 keeps {2}, tapping 5
        // gives {2, 5} and reports multiple, then tapping 2 gives {5} and reports single with item
        // 5. The count is reported after each tap.
        if(cmState.inActionMode) {
            if (cmState.iSelected.contains(pos)) {
                if (cmState.iSelected.size() > 1) {

                    // The last selected item stays selected.

                    removeSelectedItem(pos);
                }
            } else {
                addSelectedItem(pos);
            }

            listener.onSelectionCountChanged(cmState.iSelected.size());
        } else {
            // Outside action mode a tap makes the item active and reports the new position to the
            // listener.
            iActive = pos;
            listener.onActiveItemChanged(pos);
        }
    }

    void handleLongClickOnItem(int pos) {
        Timber.i("Long click on item: %d, action mode = %b, selected edit text = %d",
                pos, cmState.inActionMode, cmState.iSelectedEditText);

        // A long press while a name is being edited does nothing.
        if (cmState.iSelectedEditText != RecyclerView.NO_POSITION) {
            return;
        }

        // The item is selected before the callback is handed over, so the selection already holds
        // pos when the listener receives it; in a mode already running a long press only adds to
        // the selection.
        addSelectedItem(pos);

        // Entering the action mode redraws all elements to show the selection icons.

        if(!cmState.inActionMode) {
            cmState.inActionMode = true;
            Timber.d("Notifying data set change (item long click)");
            notifyDataSetChanged();

            listener.onActionModeRequested(callback);
        }
    }

    /** Callbacks from the edit texts. */

    void handleClickOnEditText(int pos) {
        // Taps on the name only log; editing starts from a long press on the name or the edit menu
        // item.
        Timber.i("Click on edit text: %d", pos);
    }

    void handleETEdit(int pos) {
        Timber.i("Long click on edit text: %d", pos);

        // Ends any selection first, so the rename does not run alongside the action mode, then
        // asks the listener to start editing pos.
        clearCMState();
        listener.onActionModeDestroyed();

        listener.onItemNameEditRequested(pos);
    }

    boolean handleETEditorAction(@NonNull EditText text, int actionId, KeyEvent keyEvent) {
        // Accepts the IME Done action or a hardware Enter key-down; any other action returns false
        // so the default handling runs.
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                        keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

            // An empty name is reverted to the previously accepted one.

            if (text.getText().length() == 0) {
                if (cmState.prevText == null) {
                    Timber.e("There is no text to revert to from empty");
                } else {
                    Timber.w("Done clicked on empty text, reverting to = \"%s\"", cmState.prevText);
                    // Reverting happens while iSelectedEditText still names this row, so the
                    // watcher reports the restored name to the listener; resetting it first would
                    // make the watcher skip this change.
                    text.setText(cmState.prevText);
                }
            }

            cmState.iSelectedEditText = RecyclerView.NO_POSITION;
            cmState.prevText = null;

            // Clearing focus also calls handleETFocusChange with false, which makes the field
            // read-only again.
            text.clearFocus();

            InputMethodManager imm = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
            }

            // Moves the cursor back to the start of the name.
            text.setSelection(0);
            return true;
        }

        return false;
    }

    void handleETFocusChange(@NonNull EditText text, boolean hasFocus) {
        Timber.i("Edit text: has focus = %b, selected = %d", hasFocus, cmState.iSelectedEditText);

        // On gaining focus the keyboard is shown and the cursor placed after the last character.
        if (hasFocus) {
            InputMethodManager imm = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.showSoftInput(text, 0);
            }

            text.setSelection(text.getText().length());
        } else {

            // Leave the editing mode and reset the selected edit text.

            text.setFocusableInTouchMode(false);
            // TYPE_NULL matches the read-only state set in bindText.
            text.setInputType(InputType.TYPE_NULL);
            cmState.iSelectedEditText = RecyclerView.NO_POSITION;

            Timber.i("Reset the selected edit text due to lost focus");
        }
    }

}
