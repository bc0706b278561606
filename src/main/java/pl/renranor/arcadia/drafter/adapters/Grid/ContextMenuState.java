package pl.renranor.arcadia.drafter.adapters.Grid;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Set;
import java.util.TreeSet;

import pl.renranor.arcadia.drafter.utility.CollectionUtil;

// State holder for the context menu operations. It holds references to represent allowed context
// menu operations. When implementing a new CAB operation, this class gets extended.

public class ContextMenuState {
    String prevText;
    /**
     * Adapter positions of the selected items, kept in ascending order.
     */
    Set<Integer> iSelected = new TreeSet<>();
    /**
     * Position of the name field being edited, or NO_POSITION (-1) when none.
     */
    int iSelectedEditText = RecyclerView.NO_POSITION;
    boolean inActionMode = false;

    boolean isSingleSelected() {
        return iSelected.size() == 1;
    }

    /**
     * Returns the only selected position; a null from the helper maps to NO_POSITION.
     */
    int getSingleSelected() {
        Integer element = CollectionUtil.getSingleSetElement(iSelected);
        if (element != null) {
            return element;
        } else {
            return RecyclerView.NO_POSITION;
        }
    }

    /**
     * prevText is left as it is.
     */
    void clear() {
        iSelected.clear();
        iSelectedEditText = RecyclerView.NO_POSITION;
        inActionMode = false;
    }
}
