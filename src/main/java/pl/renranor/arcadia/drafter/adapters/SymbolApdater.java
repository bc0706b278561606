/*
 * Presents SymbolItem entries as images in a spinner: each row, closed or dropped down, is a fresh
 * view inflated from the groupid layout and showing the item's image resource. getPosition maps a
 * SymbolEnum back to a list index.
 */
package pl.renranor.arcadia.drafter.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import pl.renranor.arcadia.drafter.R;

/**
 * Adapter for the symbol selection spinner.
 */
public class SymbolApdater extends ArrayAdapter<SymbolItem> {

    ArrayList<SymbolItem> symbolList = new ArrayList<>();

    LayoutInflater inflater;
    int groupid;

    public SymbolApdater(@NonNull Context context, int groupid,
                         int id, ArrayList<SymbolItem> list) {
        super(context, id, list);
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.symbolList = list;
        this.groupid = groupid;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    /**
     * Returns the index of the first item with that type; an empty list and a missing type both
     * give 0, the same as a match on the first item.
     */
    public int getPosition(SymbolItem.SymbolEnum symbolEnum) {
        if(symbolList.isEmpty()) {
            return 0;
        }

        for (SymbolItem symbolItem : symbolList) {
            if(symbolItem.type == symbolEnum) {
                return symbolList.indexOf(symbolItem);
            }
        }

        return 0;
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View c;
        ImageView iv;

        // convertView is not reused, so every call inflates a new view.
        c = inflater.inflate(groupid, parent, false);
        iv = c.findViewById(R.id.symbol_image_view);
        iv.setImageResource(symbolList.get(position).getImage());
        return c;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        // The dropdown rows use the same image layout as the closed spinner.
        return getView(position, convertView, parent);
    }
}
