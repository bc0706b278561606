/*
 * Shows the element-type picker layout and turns a tapped type button into a
 * Constants.DrawElementType that is passed to the host activity. onAttach requires the host to
 * implement OnFragmentInteractionListener and onDetach drops that reference, so onTypeSelected can
 * only reach the host while the fragment is attached.
 */
package pl.renranor.arcadia.drafter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

import pl.renranor.arcadia.drafter.R;
import pl.renranor.arcadia.drafter.global.Constants;

import timber.log.Timber;

public class TypeDatabaseFragment extends Fragment {
  private OnFragmentInteractionListener listener;

  public static TypeDatabaseFragment newInstance() {
    return new TypeDatabaseFragment();
  }

  @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View      view    = inflater.inflate(R.layout.fragment_type_database, container, false);
    ButterKnife.bind(this, view);
    return view;
  }

  /**
   * A host without the interface fails with a RuntimeException as soon as it attaches.
   */
  @Override public void onAttach(final Context context) {
    super.onAttach(context);
    if ((context instanceof OnFragmentInteractionListener))
      listener = (OnFragmentInteractionListener) context;
    else
      throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
  }

  @Override public void onDetach() {
    super.onDetach();
    listener = null;
  }


  /**
   * Maps the button's id to the matching element type and asks the host for that type's
   * properties. It does nothing if the fragment is not attached to an activity, and an id other
   * than the five type buttons is only logged.
   */
  public void onTypeSelected(final View selectedButton) {
    if (!isAdded() || (getActivity() == null)) {
      Timber.e("Failed to get activity");
      return;
    }
    switch (selectedButton.getId()) {
      case R.id.custom_object_thumbnail_btn:
        Timber.i("Custom object type selected");
        listener.onElementPropertiesRequested(Constants.DrawElementType.CustomObject);
        break;
      case R.id.door_thumbnail_btn:
        Timber.i("Door type selected");
        listener.onElementPropertiesRequested(Constants.DrawElementType.Door);
        break;
      case R.id.hole_thumbnail_btn:
        Timber.i("Hole type selected");
        listener.onElementPropertiesRequested(Constants.DrawElementType.Hole);
        break;
      case R.id.wall_thumbnail_btn:
        Timber.i("Wall type selected");
        listener.onElementPropertiesRequested(Constants.DrawElementType.Wall);
        break;
      case R.id.window_thumbnail_btn:
        Timber.i("Window type selected");
        listener.onElementPropertiesRequested(Constants.DrawElementType.Window);
        break;
      default:
        Timber.e("Reached the unreachable");
        break;
    }
  }

  /**
   * Receives the element type that onTypeSelected chose.
   */
  public interface OnFragmentInteractionListener {
    public void onElementPropertiesRequested(final Constants.DrawElementType drawElementType);
  }
}
