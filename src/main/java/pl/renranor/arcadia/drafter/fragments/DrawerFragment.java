/*
 * Android fragment that owns one DrawerSurfaceView and forwards UI commands to it; while the view
 * does not exist, each command does nothing or returns a default such as null, false, -1 or an
 * empty list. onCreateView builds the view once, replays an input-enable request queued by
 * setInputEnabled, and posts a task that builds the grid model from the laid-out size and then
 * tells the listener the surface is ready. The host activity must implement
 * OnFragmentInteractionListener; onAttach captures it and onDetach clears it. Undoing an added
 * element also deletes its image file when no cached type, project or pending action still uses
 * that path.
 */
package pl.renranor.arcadia.drafter.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.renranor.arcadia.drafter.CompassRoseState;
import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.global.ElementTypeCache;
import pl.renranor.arcadia.drafter.interaction.AddElementAction;
import pl.renranor.arcadia.drafter.interaction.UserAction;
import pl.renranor.arcadia.drafter.managers.ProjectManager;
import pl.renranor.arcadia.drafter.model.DrawElement;
import pl.renranor.arcadia.drafter.model.DrawElement2Point;
import pl.renranor.arcadia.drafter.model.ElementProperties;
import pl.renranor.arcadia.drafter.surface.DrawerSurface.DrawerSurfaceView;
import pl.renranor.arcadia.drafter.surface.Grid.GridModel;
import pl.renranor.arcadia.drafter.utility.FileUtil;
import pl.renranor.arcadia.drafter.utility.ScopedStorageUtil;

import timber.log.Timber;

public class DrawerFragment extends Fragment {
    /**
     * Host activity, set in onAttach and null after onDetach; also handed to the surface view and
     * grid model so they can call back into it.
     */
    private OnFragmentInteractionListener listener;
    /**
     * Built once in onCreateView and reused for later view creations; every forwarding method
     * checks it for null first.
     */
    private DrawerSurfaceView drawerSV;
    /**
     * Input-enable request stored by setInputEnabled while drawerSV is null, applied and reset
     * when the view is first built.
     */
    private boolean enableInputOnSVInit = false;

    public DrawerFragment() {
        // Required empty public constructor
    }

    /**
     * Sets no arguments bundle, so it behaves exactly like the empty constructor.
     */
    public static DrawerFragment newInstance() {
        DrawerFragment fragment = new DrawerFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.w("Finished CREATE");
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing the existing view means init runs once per fragment instance, and later calls
        // return the same view object.
        if (drawerSV == null) {
            drawerSV = new DrawerSurfaceView(getContext(), listener);
            drawerSV.init();

            // Only a queued true is replayed; a queued false makes no call and leaves the view's
            // own default.
            if (enableInputOnSVInit) {
                drawerSV.setInputEnabled(true);
                enableInputOnSVInit = false;
            }

            // Places this surface above another regular surface view in the window, though still
            // behind the window itself.
            drawerSV.setZOrderMediaOverlay(true);
            Timber.w("Initialized the drawer surface view (DSV)");
        }

        // The grid needs the real view size, which is known only after layout
        drawerSV.post(new Runnable() {
            @Override
            public void run() {
                // The runnable runs on the UI thread after layout, so these are laid-out sizes; it
                // is posted on every onCreateView, not only the first.
                int h = drawerSV.getHeight();
                int w = drawerSV.getWidth();

                // A zero side aborts before any grid exists and skips onSurfaceInitialized, so the
                // listener is not told the surface is ready for this view creation.
                if (h == 0 || w == 0) {
                    Timber.e("Screen size cannot be 0: h = %d, w = %d", h, w);
                    return;
                }

                Timber.w("Runnable posted on drawer surface view (DSV) got sizes: h = %d, w = %d (measured: %d, %d)", h, w, drawerSV.getMeasuredHeight(), drawerSV.getMeasuredWidth());

                // Height goes first, then width; the other constants pass to GridModel unchanged.
                GridModel gridModel = new GridModel(h, w, 100, 5.0F, getContext(), listener);

                // A rejected grid model is only logged; the listener is still notified below.
                if (!drawerSV.setGridModel(gridModel))
                    Timber.e("Failed to set grid model");

                // The listener can be null here if the fragment detached before the posted task
                // ran.
                if (listener != null)
                    listener.onSurfaceInitialized();
                else
                    Timber.w("DSV is initialized but listener is still null");
            }
        });

        Timber.w("Finished CREATE VIEW");

        return drawerSV;
    }

    @Override
    public void onPause() {
        super.onPause();
        Timber.i("Drawer fragment pausing, requesting box and rose finish");
        // Closes any open measurement box and compass rose whenever the fragment leaves the
        // foreground; listener is set from onAttach until onDetach, which comes after onPause.
        listener.onMeasurementBoxFinished();
        listener.onCompassRoseFinished();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any context that does not implement the listener fails fast with a RuntimeException, so
        // listener is non-null while attached.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
            Timber.w("Drawer fragment has been ATTACHED to its activity");
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment does not keep the activity after detaching; the posted grid task
        // checks for this null.
        listener = null;
        Timber.w("Drawer fragment has been DETACHED from its activity");
    }

    public void loadActiveRoom() {
        // Logs and returns when called before onCreateView has built the view.
        if (drawerSV == null) {
            Timber.w("Surface view not initialized for loading active room");
            return;
        }

        drawerSV.loadActiveRoom();
    }

    public void clearSelectedElement() {
        if (drawerSV == null) return;

        drawerSV.clearSelectedElement();
    }

    public int getSelectedElement() {
        // -1 stands for "no view" here; otherwise the view's own value is returned unchanged.
        if (drawerSV == null) {
            return -1;
        }

        return drawerSV.getSelectedElement();
    }

    public void removeSelectedElement() {
        if (drawerSV == null) {
            return;
        }

        drawerSV.removeSelectedElement();
    }

    public Constants.DrawElementType getDrawElementType(){
        // Returns null, not a default type, when the view does not exist yet.
        if (drawerSV == null) {
            return null;
        }
        return drawerSV.getDrawElementType();
    }

    public void setDrawElementType(Constants.DrawElementType type) {
        if (drawerSV == null)
            return;

        drawerSV.setDrawElementType(type);
    }

    public boolean isInFollowMode() {
        // False when there is no surface view.
        return drawerSV != null && drawerSV.isInFollowMode();
    }

    /**
     * Synchronized on the fragment, as is setDirectionAngle, so those two never run at the same
     * time; returns false when there is no view.
     */
    public synchronized boolean insertMeasurement(float value, boolean isRelative) {
        if (drawerSV != null) {
            return drawerSV.insertMeasurement(value, isRelative);
        }
        return false;
    }

    public String getSelectedElementTypeName() {
        if (drawerSV != null) {
            return drawerSV.getSelectedElementTypeName();
        } else {
            return null;
        }
    }

    /**
     * Get properties of the selected element.
     *
     * @return Properties, or null if the surface view is not initialized
     */
    public ElementProperties getSelectedElementProperties() {
        if (drawerSV != null) {
            return drawerSV.getSelectedElementProperties();
        } else {
            return null;
        }
    }

    public boolean insertElementProperties(String elementTypeName, ElementProperties elementProperties) {
        if (drawerSV != null) {
            return drawerSV.insertElementProperties(elementTypeName, elementProperties);
        }
        return false;
    }

    /**
     * Same as the two-argument overload but passes the index through; both return false without a
     * view.
     */
    public boolean insertElementProperties(String elementTypeName, ElementProperties elementProperties, int index) {
        if (drawerSV != null) {
            return drawerSV.insertElementProperties(elementTypeName, elementProperties, index);
        }
        return false;
    }

    /**
     * Flip the nodes of the current selected element.
     * Returns false if the surface view is not initialized or the flip did not happen.
     */
    public boolean flipSelectedElementNodes() {
        if (drawerSV != null) {
            return drawerSV.flipSelectedElementNodes();
        }
        return false;
    }

    public synchronized void setDirectionAngle(float directionAngle) {
        if (drawerSV != null) {
            drawerSV.setDirectionAngle(directionAngle);
        }
    }

    public void setRelativeMode(boolean isRelative) {
        // Logged even when there is no view, in which case the mode is dropped rather than queued
        // like input enabling.
        Timber.i("Relative mode: %b", isRelative);

        if (drawerSV != null) {
            drawerSV.setRelativeMode(isRelative);
        }
    }

    public void undo(ProjectManager projectManager) {
        if (drawerSV != null) {
            //Get the action to undo
            UserAction usrAction = drawerSV.undo();
            // Nothing was undone, so there is no image to consider.
            if (usrAction == null)
                return;

            // Only undoing an add-element action can leave an unused image; any other class type
            // ends here, which also guards the cast below.
            String usrActionClass = usrAction.getClassType();
            if (!usrActionClass.equals(Constants.addElementActionId))
                return;

            //When undoing an added element, delete its image file
            //unless the model, a project or a pending action still uses it
            AddElementAction elementAction = (AddElementAction) usrAction;
            if (elementAction.getDrawElement() == null)
                return;

            String drawElemImgPath = elementAction.getDrawElement().getImgPath();
            // An empty path, or a missing or unnamed element type, leaves nothing to look up, so
            // the file is kept.
            if (drawElemImgPath.isEmpty() || elementAction.getElementType() == null)
                return;
            if (elementAction.getElementType().name().isEmpty())
                return;

            // The cache lists every image path of that element type; a match means the current
            // model still shows this image.
            List<String> allFromCurrModel = ElementTypeCache.getInstance().getAllTypeImgPaths(elementAction.getElementType());
            if (allFromCurrModel.contains(drawElemImgPath))//image is still part of a current model, don't delete it
                return;

            // Second check: any element of that type in the projects or pending actions with
            // exactly the same path keeps the file, e.g. another project drawing the same image
            // stops deletion at the loop.
            List<DrawElement> allFromProjectsAndActions = projectManager.getDrawElementsFromProjectsAndActions(elementAction.getElementType());
            for (DrawElement element : allFromProjectsAndActions) {
                if (element.getImgPath().equals(drawElemImgPath))
                    return;
            }

            //The image is no longer used anywhere, remove the file from storage
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the file is found and removed through ScopedStorageUtil; any
                // exception is logged and swallowed, so the undo itself still stands.
                try {
                    Uri imgUri = ScopedStorageUtil.findFile(getContext(), drawElemImgPath);
                    // Deletion is skipped when the path resolves to no file or the fragment has no
                    // context.
                    if (imgUri != null && getContext() != null)
                        ScopedStorageUtil.removeFile(getContext(), imgUri);
                } catch (Exception e) {
                    Timber.e("Can't remove file on UNDO");
                }
            } else {
                // Older versions delete by file path; a missing file is ignored and only a failed
                // delete is logged.
                File file = new File(drawElemImgPath);
                if (file.exists() && !FileUtil.deleteFile(file))
                    Timber.e("file " + drawElemImgPath + " could not be removed");

            }
        }
    }

    public List<DrawElement> getRemovedElementsFromActions(Constants.DrawElementType type) {
        // A fresh list is returned even without a view, so callers get an empty, modifiable list
        // instead of null.
        List<DrawElement> allDrawElemsToBeRemoved = new ArrayList<>();
        if (drawerSV != null) {
            allDrawElemsToBeRemoved.addAll(drawerSV.getRemovedElementsFromActions(type));
        }
        return allDrawElemsToBeRemoved;
    }

    /**
     * Discards the undone action, so unlike undo(ProjectManager) no image file is ever deleted.
     */
    public void undo() {
        if (drawerSV != null) {
            drawerSV.undo();
        }
    }

    public void centerCamera() {
        if (drawerSV != null) {
            drawerSV.centerCamera();
        }
    }

    public void setInputEnabled(boolean enabled) {
        // Before the view exists, the value is stored and applied in onCreateView instead of being
        // lost.
        if (drawerSV != null) {
            drawerSV.setInputEnabled(enabled);
        } else {
            enableInputOnSVInit = enabled;
        }
    }

    public void onInstructionSnackbarFinished() {
        // These last forwarders do nothing silently when there is no view.
        if (drawerSV != null)
            drawerSV.onInstructionSnackbarFinished();
    }

    public void onRoomsFragmentDismissed() {
        if (drawerSV != null)
            drawerSV.onRoomsFragmentDismissed();
    }

    public void refreshPreferences() {
        if (drawerSV != null)
            drawerSV.refreshPreferences();
    }

    public void refreshSurface() {
        if (drawerSV != null)
            drawerSV.refresh();
    }

    /**
     * Implemented by the host activity; this fragment itself calls onSurfaceInitialized,
     * onMeasurementBoxFinished and onCompassRoseFinished, and passes the same object to the
     * surface view and grid model.
     */
    public interface OnFragmentInteractionListener {

        void onShowInstructionSnackbarRequested(String instruction, boolean showSkipButton, boolean force);

        void onDismissSnackbarRequested();

        void onShowSnackbarWithUndoRequested(String message);

        void onPropertyRequested(Constants.DrawElementType type, boolean isChangeSlave);

        void onDrawingElementTypeChanged(Constants.DrawElementType type);

        void onMeasurementBoxRequested(float currVal, Constants.DrawElementType elementType, boolean isPreferred);

        void onMeasurementBoxFinished();

        boolean onCompassRoseRequestedForNewElement(CompassRoseState.CompassArrow origFollowArrow, boolean isAdvertentNode);

        void onCompassRoseRequestedForSelectedElement(DrawElement2Point mEditedElement);

        void onCompassRoseFinished();

        void onMeasurementSuccessfullyInserted();

        void onShowSnackbarRequested(String msg, int lengthShort);

        /**
         * Called by this fragment only from the posted task, after both view sides are nonzero and
         * a grid model was offered.
         */
        void onSurfaceInitialized();

        void onSurfaceRefreshRequested();
    }
}
