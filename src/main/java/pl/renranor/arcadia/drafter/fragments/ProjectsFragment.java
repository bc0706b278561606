/*
 * Shows the user's projects as a grid of thumbnail-and-name cells in a RecyclerView, backed by a
 * GridItemAdapter that is filled from the hosting activity. onAttach requires the host to
 * implement both listener interfaces. newInstance puts the active item index into the arguments,
 * initAdapter reads it, and onSaveInstanceState writes the adapter's current active item back, so
 * a re-created grid highlights the same item. The activity then drives the grid through the add,
 * remove, refresh, set-active and edit-name methods, each turning a Project into a GridItem or
 * passing on an adapter position. A name edit requested before its cell is laid out is kept in
 * iSelectedEditText and retried on the next layout change.
 */
package pl.renranor.arcadia.drafter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.renranor.arcadia.drafter.R;
import pl.renranor.arcadia.drafter.adapters.Grid.GridItem;
import pl.renranor.arcadia.drafter.adapters.Grid.GridItemAdapter;
import pl.renranor.arcadia.drafter.adapters.Grid.ViewHolder;
import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.model.Project;

import timber.log.Timber;

public class ProjectsFragment extends Fragment {
  private OnFragmentInteractionListener fragListener;
  private GridItemAdapter.OnGridItemInteractionListener listener;
  private GridItemAdapter adapter;
  /**
   * Adapter position of a name edit still waiting for its view holder, or
   * Constants.noIndexSelected when none is pending.
   */
  private int iSelectedEditText = Constants.noIndexSelected;
  /**
   * Column count, computed once from the screen width and kept for later view re-creations.
   */
  private int spanCount = Constants.noCount;

  RecyclerView recyclerView;

  /**
   * The active item index goes in the arguments bundle so that initAdapter can still read it after
   * the fragment is re-created.
   */
  public static ProjectsFragment newInstance(final int activeItem) {
    final ProjectsFragment returnValue = new ProjectsFragment();
    final Bundle bundle = new Bundle();
    bundle.putInt(Constants.iActiveItemMsg, activeItem);
    returnValue.setArguments(bundle);
    return returnValue;
  }

  @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View view    = inflater.inflate(pl.renranor.arcadia.drafter.R.layout.fragment_projects, container, false);
    ButterKnife.bind(this, view);
    // Span count and adapter are fields, so when the view is re-created they are reused and only
    // the new RecyclerView is bound to them; the adapter keeps its items.
    if (spanCount == Constants.noCount)
      initSpanCount(inflater, container);
    if (adapter == null) {
      initAdapter(false);
    }
    recyclerView.setAdapter(adapter);
    recyclerView.setLayoutManager(new GridLayoutManager(getContext(), spanCount, LinearLayoutManager.VERTICAL, false));
    recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Timber.i("Layout change occurred");
        // Retry a name edit that was requested before its holder existed
        if (iSelectedEditText != Constants.noIndexSelected) {
          requestEditProjectName(iSelectedEditText);
        }
      }
    });
    Timber.w("Finished CREATE VIEW");
    return view;
  }

  /**
   * Measuring with 0, 0 passes an unspecified measure spec, so the sample cell reports its natural
   * width. The column count is the screen width divided by that width, rounded down: a 1080 px
   * screen and a 300 px cell give 3 columns.
   */
  private void initSpanCount(final LayoutInflater inflater, final ViewGroup container) {
    final View sampleView = inflater.inflate(R.layout.grid_item, container, false);
    sampleView.measure(0, 0);
    final int viewWidth = sampleView.getMeasuredWidth();
    final DisplayMetrics displayMetrics = new DisplayMetrics();
    if (getActivity() != null) {
      getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }
    final int displayWidth = displayMetrics.widthPixels;
    spanCount = displayWidth / viewWidth;
    Timber.d("Initialized span count = %d (%d / %d)", spanCount, displayWidth, viewWidth);
  }

  /**
   * Builds a new adapter with the active item from the arguments and copies the host's grid items
   * into it; with no arguments nothing changes. Pass true to also put it into an existing
   * RecyclerView, since onCreateView sets the adapter itself.
   */
  public void initAdapter(final boolean updateRecyclerView) {
    Timber.w("Initializing adapter");
    if (getArguments() == null) {
      Timber.e("No arguments for projects fragment");
      return;
    }
    final int activeItem = getArguments().getInt(Constants.iActiveItemMsg);
    adapter = new GridItemAdapter(listener, getContext(), activeItem, R.drawable.ic_project_folder_blue_96dp);
    final ArrayList<GridItem> projectGridItems = fragListener.getProjectGridItems();
    if (projectGridItems != null) {
      for (int q = 0 ; q < projectGridItems.size() ; ++q)
        adapter.add(projectGridItems.get(q));
      Timber.w("Loaded #items = %d", adapter.getItemCount());
    }
    if (updateRecyclerView)
      if (recyclerView != null)
        recyclerView.setAdapter(adapter);
  }

  /**
   * Hides the soft keyboard through the root view's window token before stopping, so the keyboard
   * does not stay up after the fragment leaves the screen.
   */
  @Override public void onStop() {
    final View viewFocus = getView();
    if ((viewFocus != null) && (getContext() != null)) {
      final InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (manager != null) {
        manager.hideSoftInputFromWindow(viewFocus.getWindowToken(), 0);
        Timber.i("Hid the soft keyboard");
      }
    }
    super.onStop();
  }

  /**
   * Both interfaces are required; a host lacking either one fails at attach time with a
   * RuntimeException.
   */
  @Override public void onAttach(final Context context) {
    super.onAttach(context);
    if ((context instanceof GridItemAdapter.OnGridItemInteractionListener))
      listener = (GridItemAdapter.OnGridItemInteractionListener) context;
    else
      throw new RuntimeException(context.toString() + " must implement OnGridItemInteractionListener");
    if ((context instanceof OnFragmentInteractionListener))
      fragListener = (OnFragmentInteractionListener) context;
    else
      throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
  }

  @Override public void onDetach() {
    super.onDetach();
    listener = null;
  }

  /**
   * The active item is stored in the arguments bundle, which the fragment keeps across re-creation
   * and initAdapter reads, rather than in outState.
   */
  @Override public void onSaveInstanceState(final Bundle outState) {
    if (getArguments() == null) {
      Timber.e("Args bundle is null");
      setArguments(new Bundle());
    }
    if (getArguments() != null)
      getArguments().putInt(Constants.iActiveItemMsg, adapter.getActiveItem());
    Timber.w("Refreshed arguments, #items = %d, active item = %d", adapter.getItemCount(), adapter.getActiveItem());
  }

  public int getNProjects() {
    return adapter.getItemCount();
  }

  public void addProject(final Project project) {
    final GridItem		gridItem	= new GridItem(project.getThumbnail(), project.getName());
    adapter.add(gridItem);
  }

  public void addProject(final int position, final Project project) {
    Timber.i("Adding project: %s, pos = %d", project, position);
    final GridItem  gridItem = new GridItem(project.getThumbnail(), project.getName());
    adapter.add(position, gridItem);
  }

  /**
   * Works on a copy so the caller's list is not reordered; for example, positions [1, 4, 2] are
   * removed in the order 4, 2, 1.
   */
  public void removeProjects(final List<Integer> selectedIds) {
    Timber.i("Removing #projects = %d", selectedIds.size());
    final List<Integer> list = new ArrayList<>(selectedIds);
    // Remove from the highest position down so earlier removals don't shift later ones
    Collections.sort(list, Collections.reverseOrder());
    for (final int q : list)
      adapter.remove(q);
  }

  public void refreshProject(final int position, final Project project, boolean highlight) {
    Timber.i("Refreshing project, position = %d", position);
    final GridItem  gridItem = new GridItem(project.getThumbnail(), project.getName());
    adapter.refresh(position, gridItem, highlight);
  }

  public void setActiveProject(final int activeProject) {
    Timber.i("Setting active project: %d -> %d", adapter.getActiveItem(), activeProject);
    adapter.setActiveItem(activeProject);
  }

  /**
   * findViewHolderForAdapterPosition returns null for a position that has no laid-out holder, such
   * as one off screen or one requested before the first layout; the position is then remembered
   * for the layout listener. On success the pending index is cleared, the adapter records the
   * edited cell and its current text, and the holder starts editing.
   */
  public void requestEditProjectName(final int position) {
    Timber.i("Project name edit requested for position = %d", position);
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
   * Implemented by the host to supply the grid items that initAdapter loads; a null list leaves
   * the adapter empty.
   */
  public interface OnFragmentInteractionListener {
    public ArrayList<GridItem> getProjectGridItems();
  }
}
