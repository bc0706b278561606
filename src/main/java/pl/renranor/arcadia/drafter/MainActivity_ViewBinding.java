/*
 * Binds MainActivity's view fields to views found under a root view, and attaches debounced click
 * listeners that forward to the activity's handlers; unbind undoes all of it. The constructor
 * looks up each id and casts it to the field's type, then stores it in the activity. For each
 * clickable view it also keeps a private reference so unbind can detach the listener later. unbind
 * may run once: it nulls the target, every bound field and every listener. Several buttons share
 * one handler, which receives the clicked View as its argument.
 */
package pl.renranor.arcadia.drafter;

import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared in unbind; a null value marks the bindings as already
   * released.
   */
  private MainActivity target;

  /**
   * One reference for each view that has a click listener, kept so unbind can remove that
   * listener. Plain fields such as drawer get no entry.
   */
  private View toolbarTitleView;
  private View moveElemStartBtnView;
  private View drawElemPropertiesBtnView;
  private View fabWallView;
  private View fabDoorView;
  private View fabHoleView;
  private View fabWindowView;
  private View fabCustomObjectView;
  private View fabNoTypeElemView;
  private View compassArrowUpView;
  private View compassArrowRightUpView;
  private View compassArrowRightView;
  private View compassArrowRightDownView;
  private View compassArrowDownView;
  private View compassArrowLeftDownView;
  private View compassArrowLeftView;
  private View compassArrowLeftUpView;
  private View compassRelativeSwitchBtnView;
  private View removeDrawElementBtnView;

  /**
   * Uses the window's decor view as the search root, so every id must exist somewhere in the
   * activity's current view hierarchy.
   */
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each required lookup throws if the id is absent or the view has another type. The quoted text
   * names the field or method that needed the view, for the error message.
   */
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    // Reused for every clickable view: found first, then cast, stored and given a listener.
    View view;
    // drawer, navigationView and toolbar are bound as fields only; findRequiredViewAsType does the
    // find and the cast in one call.
    target.drawer = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawer'", DrawerLayout.class);
    target.navigationView = Utils.findRequiredViewAsType(source, R.id.nav_view, "field 'navigationView'", NavigationView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // A view that is both a field and a click target is found once and cast into the field, and
    // the uncast reference is kept for unbind.
    view = Utils.findRequiredView(source, R.id.toolbar_title, "field 'toolbarTitle' and method 'onToolbarTitleClicked'");
    target.toolbarTitle = Utils.castView(view, R.id.toolbar_title, "field 'toolbarTitle'", TextView.class);
    toolbarTitleView = view;
    // DebouncingOnClickListener filters closely repeated clicks before calling doClick, which
    // passes the clicked view on to the handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // p0 is the title view itself, passed unchanged to the activity.
        target.onToolbarTitleClicked(p0);
      }
    });
    // rootView is looked up without a cast, so it stays a plain View.
    target.rootView = Utils.findRequiredView(source, R.id.root_layout, "field 'rootView'");
    target.measurementET = Utils.findRequiredViewAsType(source, R.id.measurement_et, "field 'measurementET'", EditText.class);
    target.mainProgressBar = Utils.findRequiredViewAsType(source, R.id.main_progress_bar, "field 'mainProgressBar'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.move_elem_start_btn, "field 'moveElemStartBtn' and method 'onMoveElementStartClicked'");
    target.moveElemStartBtn = Utils.castView(view, R.id.move_elem_start_btn, "field 'moveElemStartBtn'", ImageButton.class);
    // Keeping this reference lets unbind reach the view without another lookup.
    moveElemStartBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // This handler takes no argument, so the clicked view is not passed on.
        target.onMoveElementStartClicked();
      }
    });
    target.elementActionsLayout = Utils.findRequiredViewAsType(source, R.id.draw_element_actions_layout, "field 'elementActionsLayout'", LinearLayout.class);
    // Same pattern as the toolbar title: find the view, cast it into drawElementPropertiesBtn,
    // keep the view, and forward the click with it.
    view = Utils.findRequiredView(source, R.id.draw_element_properties_btn, "field 'drawElementPropertiesBtn' and method 'onDrawElementPropertiesClicked'");
    target.drawElementPropertiesBtn = Utils.castView(view, R.id.draw_element_properties_btn, "field 'drawElementPropertiesBtn'", ImageButton.class);
    drawElemPropertiesBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDrawElementPropertiesClicked(p0);
      }
    });
    // fabMain gets a field but no listener here.
    target.fabMain = Utils.findRequiredViewAsType(source, R.id.fab_main, "field 'fabMain'", FloatingActionButton.class);
    // All six FAB views share onFabDrawElementClicked. p0 is the only value that differs between
    // these six calls.
    view = Utils.findRequiredView(source, R.id.fab_wall, "field 'fabWall' and method 'onFabDrawElementClicked'");
    target.fabWall = Utils.castView(view, R.id.fab_wall, "field 'fabWall'", FloatingActionButton.class);
    fabWallView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFabDrawElementClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.fab_door, "field 'fabDoor' and method 'onFabDrawElementClicked'");
    target.fabDoor = Utils.castView(view, R.id.fab_door, "field 'fabDoor'", FloatingActionButton.class);
    fabDoorView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFabDrawElementClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.fab_hole, "field 'fabHole' and method 'onFabDrawElementClicked'");
    target.fabHole = Utils.castView(view, R.id.fab_hole, "field 'fabHole'", FloatingActionButton.class);
    fabHoleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFabDrawElementClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.fab_window, "field 'fabWindow' and method 'onFabDrawElementClicked'");
    target.fabWindow = Utils.castView(view, R.id.fab_window, "field 'fabWindow'", FloatingActionButton.class);
    fabWindowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFabDrawElementClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.fab_custom_object, "field 'fabCustomObject' and method 'onFabDrawElementClicked'");
    target.fabCustomObject = Utils.castView(view, R.id.fab_custom_object, "field 'fabCustomObject'", FloatingActionButton.class);
    fabCustomObjectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFabDrawElementClicked(p0);
      }
    });
    // fabNoTypeElem is bound like the typed FABs and goes to the same handler.
    view = Utils.findRequiredView(source, R.id.fab_no_type_elem, "field 'fabNoTypeElem' and method 'onFabDrawElementClicked'");
    target.fabNoTypeElem = Utils.castView(view, R.id.fab_no_type_elem, "field 'fabNoTypeElem'", FloatingActionButton.class);
    fabNoTypeElemView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFabDrawElementClicked(p0);
      }
    });
    // The grid that holds the arrows is a plain field with no listener.
    target.compassRose = Utils.findRequiredViewAsType(source, R.id.compass_rose, "field 'compassRose'", GridLayout.class);
    // All eight arrow buttons route to onCompassRoseArrowClicked with the clicked view, following
    // the same pattern as the FABs.
    view = Utils.findRequiredView(source, R.id.compass_arrow_up, "field 'compassArrowUp' and method 'onCompassRoseArrowClicked'");
    target.compassArrowUp = Utils.castView(view, R.id.compass_arrow_up, "field 'compassArrowUp'", ImageButton.class);
    compassArrowUpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCompassRoseArrowClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.compass_arrow_right_up, "field 'compassArrowRightUp' and method 'onCompassRoseArrowClicked'");
    target.compassArrowRightUp = Utils.castView(view, R.id.compass_arrow_right_up, "field 'compassArrowRightUp'", ImageButton.class);
    compassArrowRightUpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCompassRoseArrowClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.compass_arrow_right, "field 'compassArrowRight' and method 'onCompassRoseArrowClicked'");
    target.compassArrowRight = Utils.castView(view, R.id.compass_arrow_right, "field 'compassArrowRight'", ImageButton.class);
    compassArrowRightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCompassRoseArrowClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.compass_arrow_right_down, "field 'compassArrowRightDown' and method 'onCompassRoseArrowClicked'");
    target.compassArrowRightDown = Utils.castView(view, R.id.compass_arrow_right_down, "field 'compassArrowRightDown'", ImageButton.class);
    compassArrowRightDownView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCompassRoseArrowClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.compass_arrow_down, "field 'compassArrowDown' and method 'onCompassRoseArrowClicked'");
    target.compassArrowDown = Utils.castView(view, R.id.compass_arrow_down, "field 'compassArrowDown'", ImageButton.class);
    compassArrowDownView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCompassRoseArrowClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.compass_arrow_left_down, "field 'compassArrowLeftDown' and method 'onCompassRoseArrowClicked'");
    target.compassArrowLeftDown = Utils.castView(view, R.id.compass_arrow_left_down, "field 'compassArrowLeftDown'", ImageButton.class);
    compassArrowLeftDownView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCompassRoseArrowClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.compass_arrow_left, "field 'compassArrowLeft' and method 'onCompassRoseArrowClicked'");
    target.compassArrowLeft = Utils.castView(view, R.id.compass_arrow_left, "field 'compassArrowLeft'", ImageButton.class);
    compassArrowLeftView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCompassRoseArrowClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.compass_arrow_left_up, "field 'compassArrowLeftUp' and method 'onCompassRoseArrowClicked'");
    target.compassArrowLeftUp = Utils.castView(view, R.id.compass_arrow_left_up, "field 'compassArrowLeftUp'", ImageButton.class);
    compassArrowLeftUpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCompassRoseArrowClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.compass_relative_switch, "field 'compassRelativeSwitchBtn' and method 'onCompassRoseRelativeSwitchClicked'");
    target.compassRelativeSwitchBtn = Utils.castView(view, R.id.compass_relative_switch, "field 'compassRelativeSwitchBtn'", ImageButton.class);
    compassRelativeSwitchBtnView = view;
    // The relative switch has its own handler, separate from the arrows' shared one.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCompassRoseRelativeSwitchClicked(p0);
      }
    });
    // The remove button is bound only for its click handler. No activity field receives it, so
    // unbind only clears its listener.
    view = Utils.findRequiredView(source, R.id.remove_draw_element_btn, "method 'onRemoveDrawElementClicked'");
    removeDrawElementBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRemoveDrawElementClicked(p0);
      }
    });
  }

  /**
   * A second call throws IllegalStateException because target is already null.
   */
  @Override
  public void unbind() {
    // Copied to a local so the method can keep working on the activity after the field is cleared.
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before any other step is what marks the bindings as released.
    this.target = null;

    // Nulls every bound field in the activity so it no longer holds the views; rootView is cleared
    // here even though it has no listener.
    target.drawer = null;
    target.navigationView = null;
    target.toolbar = null;
    target.toolbarTitle = null;
    target.rootView = null;
    target.measurementET = null;
    target.mainProgressBar = null;
    target.moveElemStartBtn = null;
    target.elementActionsLayout = null;
    target.drawElementPropertiesBtn = null;
    target.fabMain = null;
    target.fabWall = null;
    target.fabDoor = null;
    target.fabHole = null;
    target.fabWindow = null;
    target.fabCustomObject = null;
    target.fabNoTypeElem = null;
    target.compassRose = null;
    target.compassArrowUp = null;
    target.compassArrowRightUp = null;
    target.compassArrowRight = null;
    target.compassArrowRightDown = null;
    target.compassArrowDown = null;
    target.compassArrowLeftDown = null;
    target.compassArrowLeft = null;
    target.compassArrowLeftUp = null;
    // compassRose and the arrows lose their field references here; their listeners are removed
    // below through the private view fields.
    target.compassRelativeSwitchBtn = null;

    // Removing each listener also drops the anonymous listener object, which captured the activity
    // as target.
    toolbarTitleView.setOnClickListener(null);
    toolbarTitleView = null;
    moveElemStartBtnView.setOnClickListener(null);
    moveElemStartBtnView = null;
    drawElemPropertiesBtnView.setOnClickListener(null);
    drawElemPropertiesBtnView = null;
    fabWallView.setOnClickListener(null);
    fabWallView = null;
    fabDoorView.setOnClickListener(null);
    fabDoorView = null;
    fabHoleView.setOnClickListener(null);
    fabHoleView = null;
    fabWindowView.setOnClickListener(null);
    fabWindowView = null;
    fabCustomObjectView.setOnClickListener(null);
    fabCustomObjectView = null;
    fabNoTypeElemView.setOnClickListener(null);
    fabNoTypeElemView = null;
    // The compass listeners are removed in the same order they were attached.
    compassArrowUpView.setOnClickListener(null);
    compassArrowUpView = null;
    compassArrowRightUpView.setOnClickListener(null);
    compassArrowRightUpView = null;
    compassArrowRightView.setOnClickListener(null);
    compassArrowRightView = null;
    compassArrowRightDownView.setOnClickListener(null);
    compassArrowRightDownView = null;
    compassArrowDownView.setOnClickListener(null);
    compassArrowDownView = null;
    compassArrowLeftDownView.setOnClickListener(null);
    compassArrowLeftDownView = null;
    compassArrowLeftView.setOnClickListener(null);
    compassArrowLeftView = null;
    compassArrowLeftUpView.setOnClickListener(null);
    compassArrowLeftUpView = null;
    compassRelativeSwitchBtnView.setOnClickListener(null);
    compassRelativeSwitchBtnView = null;
    // removeDrawElementBtnView is handled like the other clickable views, even though no activity
    // field refers to it.
    removeDrawElementBtnView.setOnClickListener(null);
    removeDrawElementBtnView = null;
  }
}
