/*
 * Shows the active project's rooms as a grid inside a frameless dialog, placed below the action
 * bar with fixed margins. newInstance computes the dialog's screen position and size from
 * resources and the host's display metrics, and stores them as arguments. onCreateView then styles
 * the window, positions it, sizes the RecyclerView from those arguments, derives the column count
 * from that width, and fills a new GridItemAdapter from ActiveProjectSingleton. The floating
 * action button adds rooms straight to the active project and the grid, while the host updates
 * cells through the add, remove, refresh, set-active and edit-name methods. Dismissal is passed on
 * to the activity when it listens for it.
 */
package pl.renranor.arcadia.drafter.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.renranor.arcadia.drafter.R;
import pl.renranor.arcadia.drafter.adapters.Grid.GridItem;
import pl.renranor.arcadia.drafter.adapters.Grid.GridItemAdapter;
import pl.renranor.arcadia.drafter.adapters.Grid.ViewHolder;
import pl.renranor.arcadia.drafter.global.ActiveProjectSingleton;
import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.model.Room;
import pl.renranor.arcadia.drafter.surface.Point2I;
import pl.renranor.arcadia.drafter.utility.WindowUtil;

import timber.log.Timber;

public class RoomsFragment extends DialogFragment {
  private GridItemAdapter.OnGridItemInteractionListener   listener;
  private GridItemAdapter adapter;

  /**
   * Pending name-edit position waiting for its view holder, or Constants.noIndexSelected when none
   * is pending.
   */
  private int iSelectedEditText = Constants.noIndexSelected;
  private int spanCount = Constants.noCount;
  /**
   * Width that initLayout gives the RecyclerView; initSpanCount divides it into columns, so it
   * stays 0 if the layout arguments were missing.
   */
  private int viewWidth;

  RecyclerView recyclerView;
  FloatingActionButton fab;

  /**
   * The margins apply on both sides, and the vertical margin is added to the action bar height.
   * With a 1080×1920 display, a 32 px horizontal margin, a 24 px vertical margin and a 168 px
   * action bar, the dialog sits at (32, 192) and measures 1016×1536.
   */
  public static RoomsFragment newInstance(final Context context, final RoomsFragment.OnFragmentInteractionListener listener) {
    Timber.w("Initializing rooms fragment");
    final int marginX  = (int) context.getResources().getDimension(R.dimen.rooms_fragment_horizontal_margin);
    final int marginY  = (int) context.getResources().getDimension(R.dimen.rooms_fragment_vertical_margin);
    final int actionBarHeight = WindowUtil.getActionBarHeight(context);
    final Point2I position = new Point2I(marginX, marginY + actionBarHeight);
    final DisplayMetrics displayMetrics = listener.getDisplayMetrics();
    final int screenWidth  = displayMetrics.widthPixels - 2 * marginX;
    Timber.i("Rooms fragment: widths: %d %d", displayMetrics.widthPixels, marginX);
    final int screenHeight = displayMetrics.heightPixels - 2 * (marginY + actionBarHeight);
    Timber.i("Rooms fragment: heights: %d %d %d", displayMetrics.heightPixels, screenHeight, actionBarHeight);
    final Point2I screenSize = new Point2I(screenWidth, screenHeight);
    return RoomsFragment.newInstancePositions(position, screenSize);
  }

  private static RoomsFragment newInstancePositions(final Point2I position, final Point2I size) {
    final RoomsFragment fragment = new RoomsFragment();
    final Bundle bundle  = new Bundle();
    bundle.putParcelable(Constants.dialogScrPositionMsg, position);
    bundle.putParcelable(Constants.dialogScrSizeMsg, size);
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * STYLE_NO_FRAME removes the dialog's default frame, so the window shows only what initStyle and
   * the layout draw.
   */
  @Override public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(DialogFragment.STYLE_NO_FRAME, getTheme());
  }

  @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_rooms, container, false);
    ButterKnife.bind(this, view);
    // Without a dialog window, the inflated view is returned unstyled and with no adapter set on
    // the RecyclerView.
    if ((getDialog() == null) || (getDialog().getWindow() == null)) {
      Timber.e("No window for dialog");
      return view;
    }
    final Window window = getDialog().getWindow();
    initStyle(window);
    // Order matters here: initLayout sets viewWidth, which initSpanCount then divides into
    // columns.
    initLayout(window);
    initFab();
    if (spanCount == Constants.noCount)
      initSpanCount(inflater, container);
    // Unlike the span count, the adapter is rebuilt on every view creation, so it reflects the
    // active project's current rooms.
    initAdapter();
    recyclerView.setAdapter(adapter);
    recyclerView.setLayoutManager(new GridLayoutManager(getContext(), spanCount, LinearLayoutManager.VERTICAL, false));
    recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Timber.i("Layout change occurred");
        // Retry a name edit that was requested before its holder existed
        if (iSelectedEditText != Constants.noIndexSelected) {
          requestEditRoomName(iSelectedEditText);
        }
      }
    });

    // Clearing FLAG_NOT_TOUCH_MODAL keeps touches outside the dialog from being passed to the
    // window behind it.
    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    if (window != null)
      window.getAttributes().windowAnimations = R.style.DialogAnimation;


    return view;
  }

  @Override public void onAttach(final Context context) {
    super.onAttach(context);
    if ((context instanceof GridItemAdapter.OnGridItemInteractionListener))
      listener = (GridItemAdapter.OnGridItemInteractionListener) context;
    else
      throw new RuntimeException(context.toString() + " must implement OnGridItemInteractionListener");
  }

  /**
   * Passes the dismissal on to the activity when it implements DialogInterface.OnDismissListener;
   * otherwise the dismissal is only logged.
   */
  @Override public void onDismiss(final DialogInterface dialog) {
    super.onDismiss(dialog);
    Timber.w("Rooms fragment being dismissed");
    final FragmentActivity fragmentActivity = getActivity();
    if (!(fragmentActivity instanceof DialogInterface.OnDismissListener)) {
      Timber.w("Bad activity listener");
      return;
    }
    ((DialogInterface.OnDismissListener) fragmentActivity).onDismiss(dialog);
  }

  public void addRoom(final int position, final Room room) {
    final GridItem  gridItem = new GridItem(room.getThumbnail(), room.getName());
    adapter.add(position, gridItem);
  }

  /**
   * The list is copied and sorted in descending order, so for example [0, 3, 1] is removed in the
   * order 3, 1, 0.
   */
  public void removeRooms(final List<Integer> selectedIds) {
    Timber.i("Removing #rooms = %d", selectedIds.size());
    final List<Integer> list = new ArrayList<>(selectedIds);
    // Remove from the highest position down so earlier removals don't shift later ones
    Collections.sort(list, Collections.reverseOrder());
    for (final int q : list)
      adapter.remove(q);
  }

  /**
   * Returns without change when there is no adapter, which happens if the view was never built or
   * there was no active project.
   */
  public void refreshRoom(final int position, final Room room, final boolean highlight) {
    if (adapter == null)
      return;
    Timber.i("Refreshing room at position = %d", position);
    final GridItem  gridItem = new GridItem(room.getThumbnail(), room.getName());
    adapter.refresh(position, gridItem, highlight);
  }

  public void setActiveRoom(final int activeRoom) {
    Timber.i("Setting active room: active item = %d, active room = %d", adapter.getActiveItem(), activeRoom);
    adapter.setActiveItem(activeRoom);
  }

  /**
   * A missing holder keeps the position for the layout listener to retry. A found holder clears
   * it, the adapter records the edited cell and its current text, and the holder starts editing.
   */
  public void requestEditRoomName(final int position) {
    Timber.i("Room name edit requested for position = %d", position);
    final ViewHolder viewHolder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
    if (viewHolder == null) {
      Timber.w("Cannot edit project name, holder is null (not initialized yet)");
      iSelectedEditText = position;
      return;
    }
    iSelectedEditText = Constants.noIndexSelected;
    adapter.setSelectedEditText(position);
    final String prevText = viewHolder.getText();
    adapter.setPrevText(prevText);
    viewHolder.startTextEdit();
  }

  /**
   * Window features must be requested before content is added to the dialog, and DialogFragment
   * adds that content after this method returns.
   */
  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.requestWindowFeature(Window.FEATURE_ACTION_BAR);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    return dialog;
  }

  /**
   * Starts modal: touches outside the dialog are not passed through, and they cancel the dialog.
   */
  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    setOutsideTouch(false);
  }


  /**
   * Clears the RecyclerView's own background so the window's accent drawable shows behind the
   * grid.
   */
  private void initStyle(final Window window) {
    if (getContext() != null)
      window.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.shape_accent_background));
    recyclerView.setBackground(null);
    Timber.i("Initialized style");
  }

  /**
   * START|TOP gravity makes layoutParams.x and y offsets from the top-left corner, which places
   * the dialog at the position computed in newInstance. If the arguments are missing, the window
   * and RecyclerView keep their layout defaults and viewWidth stays 0.
   */
  private void initLayout(final Window window) {
    Point2I position = null;
    Point2I size     = null;
    if (getArguments() != null) {
      position = (Point2I) getArguments().getParcelable(Constants.dialogScrPositionMsg);
      size     = (Point2I) getArguments().getParcelable(Constants.dialogScrSizeMsg);
    }
    if ((position == null) || (size == null)) {
      Timber.e("Bad args");
      return;
    }
    window.setGravity(Gravity.START | Gravity.TOP);
    WindowManager.LayoutParams layoutParams = window.getAttributes();
    Timber.i("Dialog position = %s", position);
    layoutParams.x = position.x;
    layoutParams.y = position.y;
    window.setAttributes(layoutParams);
    final ViewGroup.LayoutParams recViewLayoutParams = recyclerView.getLayoutParams();
    Timber.i("Dialog size = %s", size);
    recViewLayoutParams.width  = size.x;
    recViewLayoutParams.height = size.y;
    recyclerView.setLayoutParams(recViewLayoutParams);
    viewWidth = size.x;
  }

  /**
   * Both a click and a long click append a new room to the active project and to the end of the
   * grid; the long click returns true to consume the event. Neither does anything while the
   * adapter or the active project is null.
   */
  private void initFab() {
    fab.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Timber.i("Fab clicked");
        if (adapter == null || ActiveProjectSingleton.getInstance().getProject() == null) {
          Timber.e("Cannot add a room, active project is null");
          return;
        }
        final Room room = ActiveProjectSingleton.getInstance().getProject().addRoom();
        final GridItem  gridItem = new GridItem(room.getThumbnail(), room.getName());
        adapter.add(gridItem);
      }
    });
    fab.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        Timber.i("Fab long clicked");
        if (adapter == null || ActiveProjectSingleton.getInstance().getProject() == null) {
          Timber.e("Cannot add a room, active project is null");
          return true;
        }
        final Room room = ActiveProjectSingleton.getInstance().getProject().addRoom();
        final GridItem  gridItem = new GridItem(room.getThumbnail(), room.getName());
        adapter.add(gridItem);
        return true;
      }
    });
  }

  /**
   * The column count is the dialog width divided by a sample cell's natural width, rounded down
   * and never below 1. For example, 1016 / 300 gives 3, while 250 / 300 gives 0 and is raised to
   * 1.
   */
  private void initSpanCount(final LayoutInflater inflater, final ViewGroup container) {
    final View sampleView = inflater.inflate(R.layout.grid_item, container, false);
    sampleView.measure(0, 0);
    final int gridItemWidth = sampleView.getMeasuredWidth();
    spanCount = viewWidth / gridItemWidth;
    if (spanCount == 0) {
      Timber.e("Span count is 0, not a single column can fit");
      spanCount = 1;
    }
    Timber.i("Initialized span count = %d (%d / %d)", spanCount, viewWidth, gridItemWidth);
  }

  /**
   * Takes the active room index and the room list from the singleton's project; with no active
   * project the adapter field is left unchanged.
   */
  private void initAdapter() {
    if (ActiveProjectSingleton.getInstance().getProject() == null) {
      Timber.e("Cannot init rooms fragment adapter, active project is null");
      return;
    }
    final int activeRoom = ActiveProjectSingleton.getInstance().getProject().getiActiveRoom();
    adapter = new GridItemAdapter(listener, getContext(), activeRoom, R.drawable.ic_room_folder_blue_72dp);
    for (Room room: ActiveProjectSingleton.getInstance().getProject().getRooms()) {
      final GridItem  gridItem = new GridItem(room.getThumbnail(), room.getName());
      adapter.add(gridItem);
    }
  }

  /**
   * Passing true sets FLAG_NOT_TOUCH_MODAL, so touches outside reach the window behind, and turns
   * off cancelling on an outside touch. Passing false clears the flag and turns that cancelling
   * on. The view is then invalidated so it redraws.
   */
  public void setOutsideTouch(final boolean canceledOnTouchOutside) {
    Dialog dialog = getDialog();
    if (dialog == null)
      return;
    final Window window = dialog.getWindow();
    if (window == null)
      return;
    Timber.i("Setting outside touch allowed = %b", canceledOnTouchOutside);
    if (canceledOnTouchOutside) {
      window.setFlags(
              WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
              WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
      dialog.setCanceledOnTouchOutside(false);
    } else {
      window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
      dialog.setCanceledOnTouchOutside(true);
    }
    View view = getView();
    if (view != null)
      view.invalidate();
  }

  /**
   * Implemented by the caller of newInstance to supply the display size that the dialog is fitted
   * to.
   */
  public interface OnFragmentInteractionListener {
    public DisplayMetrics getDisplayMetrics();
  }
}
