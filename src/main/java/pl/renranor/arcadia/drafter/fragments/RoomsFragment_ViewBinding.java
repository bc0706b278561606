/*
 * Binds RoomsFragment's recyclerView and fab fields to the views with ids rooms_recview and
 * fab_room_dialog, and fails if either view is missing or of another type. unbind clears both
 * fields and drops the target, and a second call to unbind throws IllegalStateException.
 */
package pl.renranor.arcadia.drafter.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import pl.renranor.arcadia.drafter.R;

public class RoomsFragment_ViewBinding implements Unbinder {
  private RoomsFragment target;

  public RoomsFragment_ViewBinding(RoomsFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rooms_recview, "field 'recyclerView'", RecyclerView.class);
    target.fab = Utils.findRequiredViewAsType(source, R.id.fab_room_dialog, "field 'fab'", FloatingActionButton.class);
  }

  @Override
  public void unbind() {
    RoomsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.fab = null;
  }
}
