/*
 * Holds the active room taken from the project singleton together with a camera state, and mirrors
 * every element list of that room into parallel lists of screen coordinates that the drawing code
 * reads. loadActiveRoom sizes those screen lists and prepares the camera. Camera calls
 * (centerCamera, moveCamera, tryZoom) then change the camera state, test the viewport against the
 * grid boundary, roll back on failure and rebuild the screen positions. Editing calls add, remove,
 * restore, move, flip and resize elements, keep walls and their door, hole and window children
 * consistent through stored offsets, log undo data into the ActionCache and recompute the camera
 * gravity. Index alignment between each room list and its screen list is the central invariant,
 * and overlapping wall segments are recomputed on a background task.
 */
package pl.renranor.arcadia.drafter.surface.Grid;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import pl.renranor.arcadia.drafter.R;
import pl.renranor.arcadia.drafter.fragments.DrawerFragment;
import pl.renranor.arcadia.drafter.global.ActiveProjectSingleton;
import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.global.UserPreferenceCache;
import pl.renranor.arcadia.drafter.model.CustomObject;
import pl.renranor.arcadia.drafter.model.Door;
import pl.renranor.arcadia.drafter.model.DrawElement;
import pl.renranor.arcadia.drafter.model.DrawElement1Point;
import pl.renranor.arcadia.drafter.model.DrawElement2Point;
import pl.renranor.arcadia.drafter.model.DrawOverlayElement;
import pl.renranor.arcadia.drafter.model.Hole;
import pl.renranor.arcadia.drafter.model.NoTypeElement;
import pl.renranor.arcadia.drafter.model.OverlappingSegment;
import pl.renranor.arcadia.drafter.model.Project;
import pl.renranor.arcadia.drafter.model.Room;
import pl.renranor.arcadia.drafter.model.Wall;
import pl.renranor.arcadia.drafter.model.WallChildPair;
import pl.renranor.arcadia.drafter.model.WallOffsetTriplet;
import pl.renranor.arcadia.drafter.model.Window;
import pl.renranor.arcadia.drafter.surface.DynamicRoomState;
import pl.renranor.arcadia.drafter.surface.GeometryTools;
import pl.renranor.arcadia.drafter.surface.ModificationMessageFactory;
import pl.renranor.arcadia.drafter.surface.Point2F;
import pl.renranor.arcadia.drafter.surface.Point2I;
import pl.renranor.arcadia.drafter.utility.Pair;
import pl.renranor.arcadia.drafter.utility.Triplet;

import timber.log.Timber;

/**
 * Not thread-safe apart from loadActiveRoom: all editing and camera calls mutate room,
 * cameraState, screenPositions and actionCache directly. Every method that reads cameraState needs
 * a prior successful loadActiveRoom, because the field stays null until then.
 */
public class GridModel {

    /**
     * True only while loadActiveRoom is between fetching the room and finishing the first refresh.
     * Every early return inside that window resets it, so it cannot stay stuck at true after a
     * null room.
     */
    private boolean isRoomLoading = false;
    private final float screenHeight;
    private final float screenWidth;
    /**
     * Passed into every new Wall, Door, Hole, Window and NoTypeElement. trySetZoom also treats it
     * as the multiplier at which zooming in stops cycling grid factors and just enlarges curL.
     */
    private final int implicitGridMultiplier;
    /**
     * Tolerance handed to GeometryTools for deciding whether a segment lies on a wall and for the
     * overlap and intersection tests used when adding or moving elements.
     */
    private final float elementBelongingnessDistancePrecision;
    private final Context context;
    /**
     * Receives every snackbar message shown when an addition, move, length change or centering
     * zoom is refused or clamped.
     */
    private final DrawerFragment.OnFragmentInteractionListener listener;
    /**
     * Half the screen size, used to place an abstract point at the screen center and as the
     * half-width and half-height the fit-to-content zoom works with. For example, a 1080 by 1920
     * screen gives (540, 960).
     */
    private final Point2F screenCenterShift;

    // cameraState object and derivatives
    private Point2F gridStart = new Point2F(Point2F.Zero);
    /**
     * Index i of each list holds the screen coordinates of element i of the matching room list.
     * Counts must match the room for refreshScreenElements to run. The overlapping list is the
     * exception: it is cleared and rebuilt on every refresh instead of being kept in step.
     */
    private final ScreenPositions screenPositions = new ScreenPositions();
    /**
     * Taken from the room's dynamic state when available, so the view position and zoom travel
     * with the room and are reused on later loads.
     */
    private CameraState cameraState;

    /**
     * The project's active room object itself, not a copy: every add, remove or move here changes
     * the project data directly.
     */
    private Room room;
    /**
     * Undo log. Removals are inserted at index 0, so the newest comes first. Moves append one
     * entry to shifted and one to oldPositions at the same time, keeping those two lists parallel.
     */
    private final ActionCache actionCache = new ActionCache();

    /**
     * Only stores sizes and collaborators. No room or camera exists yet, so loadActiveRoom must
     * run before any camera, refresh or editing call.
     */
    public GridModel(float screenHeight, float screenWidth, int implicitGridMultiplier, float elementBelongingnessDistancePrecision,
                     Context context, DrawerFragment.OnFragmentInteractionListener listener){
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
        this.implicitGridMultiplier = implicitGridMultiplier;
        this.elementBelongingnessDistancePrecision = elementBelongingnessDistancePrecision;
        this.context = context;
        this.listener = listener;
        // Computed once, so the model assumes the screen size does not change for its lifetime.
        screenCenterShift = new Point2F(this.screenWidth/2, this.screenHeight/2);
    }

    /**
     * Returns null, leaving the previous room and camera fields in place, when there is no
     * singleton, no active project or no active room.
     */
    public synchronized Room loadActiveRoom(){
        /* Converts the abstract room data to screen positions. */
        Timber.i("Trying to load active room");
        if(ActiveProjectSingleton.getInstance() == null){
            Timber.e("Active project singleton has no instance");
            return null;
        }
        Project activeProject;
        if((activeProject = ActiveProjectSingleton.getInstance().getProject()) == null){
            Timber.w("Grid could not get active project");
            return null;
        }
        // Raised before the room field is replaced, so pollers of isRoomLoading see the flag
        // during the whole swap.
        isRoomLoading = true;
        room = activeProject.getActiveRoom();
        if(room == null){
            Timber.w("Cannot load active room, data not initialized");
            isRoomLoading = false;
            return null;
        }
        // Screen lists must be sized first. loadCameraState may call centerCameraGravity, which
        // ends in refreshScreenElements, and that refuses to run when room and screen list sizes
        // differ.
        loadScreenPositions(room);
        loadCameraState(room);

        // Needed because a camera restored from saved state skips centering, and centering itself
        // never runs refresh when the boundary check fails.
        refreshScreenGrid();
        refreshScreenElements();

        isRoomLoading = false;
        Timber.i("Loaded active room: %s, #walls = %d", room.getName(), room.getWalls().size());
        return room;
    }

    private void loadCameraState(Room room){
        // Starting curL is a tenth of the shorter screen side. On a 1080 by 1920 screen that is
        // 108 screen pixels per grid step.
        float initialCurL = Math.min(screenHeight, screenWidth) * 0.1F;
        DynamicRoomState dynamicRoomState = room.getDynamicState();
        if(dynamicRoomState != null){
            // First display of this room: a new camera is centered on the content and stored in
            // the dynamic state, so later loads take the else branch and keep the user's view.
            if(dynamicRoomState.cameraState == null){
                cameraState = new CameraState(initialCurL);
                // cameraState must already be assigned here because centerCameraGravity reads the
                // field, not a local variable.
                centerCameraGravity();
                dynamicRoomState.cameraState = cameraState;
            }
            else{
                cameraState = dynamicRoomState.cameraState;
            }
        }
        else{
            // The fallback camera is not stored anywhere, so each load of such a room starts again
            // from the default zoom and position.
            Timber.e("Dynamic room state is null");
            cameraState = new CameraState(initialCurL);
        }
    }

    /**
     * Rebuilds every mirrored list with one placeholder per room element. Coordinates are filled
     * in later by the refresh methods, which overwrite entries by index. The overlapping list is
     * left alone because refreshScreenOverlapping clears and refills it.
     */
    private void loadScreenPositions(Room room){
        screenPositions.walls.clear();
        screenPositions.doors.clear();
        screenPositions.holes.clear();
        screenPositions.windows.clear();
        screenPositions.noTypeElements.clear();
        screenPositions.customObjects.clear();

        // Empty pairs; their elem1 and elem2 are assigned by refreshScreenWalls.
        for(int i = 0; i < room.getWalls().size(); i++)
            screenPositions.walls.add(new Pair<>());
        for(int i = 0; i < room.getDoors().size(); i++)
            screenPositions.doors.add(new Pair<>());
        for(int i = 0; i < room.getHoles().size(); i++)
            screenPositions.holes.add(new Pair<>());
        for(int i = 0; i < room.getWindows().size(); i++)
            screenPositions.windows.add(new Pair<>());
        for(int i = 0; i < room.getNoTypeElements().size(); i++)
            screenPositions.noTypeElements.add(new Pair<>());
        // Custom objects get a Point2F whose x and y are overwritten in place by
        // refreshScreenCustomObjects.
        for(int i = 0; i < room.getCustomObjects().size(); i++)
            screenPositions.customObjects.add(new Point2F());
        Timber.i("Loaded screen positions, #walls = %d, #doors = %d, #holes = %d, #windows = %d, #no type elems = %d," +
                        " #custom objects = %d",
                screenPositions.walls.size(), screenPositions.doors.size(), screenPositions.holes.size(),
                screenPositions.windows.size(), screenPositions.noTypeElements.size(), screenPositions.customObjects.size());
    }

    public Room getRoom(){
        return room;
    }

    public boolean isRoomLoading(){
        return isRoomLoading;
    }

    /**
     * Delegates to the room and yields null before any room is loaded.
     */
    public Point2I getLastNode(Constants.DrawElementType elementType){
        if(room == null)
            return null;
        return room.getLastNode(elementType);
    }

    public Point2F getScreenGridStart(){
        return gridStart;
    }

    /**
     * Returns the live list the model keeps updating, not a snapshot. A caller that adds or
     * removes entries would break the size check in refreshScreenElements.
     */
    public List<Pair<Point2F, Point2F>> getScreenWalls(){
        Timber.i("Querying screen #walls = %d", screenPositions.walls.size());
        return screenPositions.walls;
    }

    public List<Pair<Point2F, Point2F>> getScreenDoors(){
        Timber.i("Querying screen #doors = %d", screenPositions.doors.size());
        return screenPositions.doors;
    }

    public List<Pair<Point2F, Point2F>> getScreenHoles(){
        Timber.i("Querying screen #holes = %d", screenPositions.holes.size());
        return screenPositions.holes;
    }

    public List<Pair<Point2F, Point2F>> getScreenWindows(){
        Timber.i("Querying screen #windows = %d", screenPositions.windows.size());
        return screenPositions.windows;
    }

    public List<Pair<Point2F, Point2F>> getScreenNoTypeElements(){
        Timber.i("Querying screen #notype elems = %d", screenPositions.noTypeElements.size());
        return screenPositions.noTypeElements;
    }

    /**
     * Replaced entry by entry on every refreshScreenOverlapping call, so its size follows the
     * room's overlapping segments rather than any element list.
     */
    public List<Pair<Point2F, Point2F>> getScreenOverlapping(){
        return screenPositions.overlapping;
    }

    /**
     * Live list whose points are mutated in place, so held references see each refresh.
     */
    public List<Point2F> getScreenCustomObjects(){ return screenPositions.customObjects; }

    public float getScreenHeight(){
        return screenHeight;
    }

    public float getScreenWidth(){
        return screenWidth;
    }

    public int getImplicitGridMultiplier(){
        return implicitGridMultiplier;
    }

    public CameraState getCameraState(){
        return cameraState;
    }

    /**
     * Reads cameraState directly, so before loadActiveRoom this throws a NullPointerException.
     */
    public float getCurL(){
        return cameraState.curL;
    }

    public int getGridFactor(){
        return cameraState.gridFactor;
    }

    public ActionCache getActionCache(){
        return actionCache;
    }

    /**
     * Returns null for a null room or type, an index outside the type's list or an unknown type.
     * It covers both one-node custom objects and two-node elements.
     */
    public DrawElement getDrawElement(int index, Constants.DrawElementType drawElementType){
        /* Retrieves a draw element of the given type by its index in the room. */
        if(room == null || drawElementType == null){
            Timber.e("Null room or null element type passed");
            return null;
        }
        switch(drawElementType){
            case Wall:
                if(index < 0 || index >= room.getWalls().size())
                    return null;
                return room.getWalls().get(index);
            case Door:
                if(index < 0 || index >= room.getDoors().size())
                    return null;
                return room.getDoors().get(index);
            case Hole:
                if(index < 0 || index >= room.getHoles().size())
                    return null;
                return room.getHoles().get(index);
            case Window:
                if(index < 0 || index >= room.getWindows().size())
                    return null;
                return room.getWindows().get(index);
            case NoTypeElement:
                if(index < 0 || index >= room.getNoTypeElements().size())
                    return null;
                return room.getNoTypeElements().get(index);
            case CustomObject:
                if(index < 0 || index >= room.getCustomObjects().size() || drawElementType == null)
                    return null;
                return room.getCustomObjects().get(index);
            default:
                return null;
        }
    }

    /**
     * Only CustomObject can produce a result. Every two-node type falls to default and returns
     * null.
     */
    public DrawElement1Point getDrawElement1Point(int index, Constants.DrawElementType drawElementType){
        /* Retrieves a one-node draw element (custom object) by its index in the room. */
        if(room == null || drawElementType == null){
            Timber.e("Null room or null element type passed");
            return null;
        }
        switch(drawElementType){
            case CustomObject:
                if(index < 0 || index >= room.getCustomObjects().size() || drawElementType == null)
                    return null;
                return room.getCustomObjects().get(index);
            default:
                return null;
        }
    }

    /**
     * The two-node counterpart. CustomObject is not a case here, so asking for one yields null.
     */
    public DrawElement2Point getDrawElement2Point(int index, Constants.DrawElementType drawElementType){
        /* Retrieves a draw element, which is a generic type of a wall or overlay element. */
        if(room == null || drawElementType == null){
            Timber.e("Null room or null element type passed");
            return null;
        }
        switch(drawElementType){
            case Wall:
                if(index < 0 || index >= room.getWalls().size())
                    return null;
                return room.getWalls().get(index);
            case Door:
                if(index < 0 || index >= room.getDoors().size())
                    return null;
                return room.getDoors().get(index);
            case Hole:
                if(index < 0 || index >= room.getHoles().size())
                    return null;
                return room.getHoles().get(index);
            case Window:
                if(index < 0 || index >= room.getWindows().size())
                    return null;
                return room.getWindows().get(index);
            case NoTypeElement:
                if(index < 0 || index >= room.getNoTypeElements().size())
                    return null;
                return room.getNoTypeElements().get(index);
            default:
                return null;
        }
    }

    /**
     * Matches with equals and returns the room's own instance, so later edits hit the stored
     * element. The first equal entry wins. Custom objects are not searched and give null.
     */
    public DrawElement2Point getDrawElementRef(DrawElement element){
        /* Searches through the room wall and overlay element lists looking for an original reference. */
        if(room == null || element == null){
            Timber.e("Null room or null element passed");
            return null;
        }
        if(element instanceof Wall){
            for(Wall wall : room.getWalls())
                if(wall.equals(element))
                    return wall;
        }
        else if(element instanceof Door){
            for(Door door : room.getDoors())
                if(door.equals(element))
                    return door;
        }
        else if(element instanceof Hole){
            for(Hole hole : room.getHoles())
                if(hole.equals(element))
                    return hole;
        }
        else if(element instanceof Window){
            for(Window window : room.getWindows())
                if(window.equals(element))
                    return window;
        }
        else if(element instanceof NoTypeElement){
            for(NoTypeElement noTypeElement : room.getNoTypeElements())
                if(noTypeElement.equals(element))
                    return noTypeElement;
        }
        return null;
    }

    /**
     * Used to continue drawing from the end of a chain: returns the angle of the first wall or no
     * type element whose second node sits at lastNode. Returns -1 when nothing matches or the type
     * is not supported. Needs a loaded room, since room is used without a check.
     */
    public float getLastDirectionAngle(Point2I lastNode, Constants.DrawElementType elementType){
        // Essentially looks for the angle of an element whose second node is at the given position.
        List tmp;
        if(elementType == Constants.DrawElementType.Wall)
            tmp = room.getWalls();
        else if(elementType == Constants.DrawElementType.NoTypeElement)
            tmp = room.getNoTypeElements();
        else{
            Timber.e("Bad element type for direction angle: %s", elementType);
            return -1F;
        }
        // The raw list is cast because both branches hold DrawElement2Point subclasses.
        for(DrawElement2Point drawElement : (List<DrawElement2Point>) tmp){
            if(drawElement.getNode2Pos().equals(lastNode))
                return drawElement.calcNodeAngle();
        }
        return -1F;
    }

    /**
     * If centering is refused by the boundary check, zoom is left untouched. When the
     * fit-to-content zoom changes curL or gridFactor, centering runs again, because the camera
     * position is derived from both.
     */
    public void centerCameraGravity(){
        Timber.i("Centering camera on gravity: %s", cameraState.gravity);
        if(!centerCamera(cameraState.gravity))
            return;
        if(adjustZoomToAllWalls(cameraState.gravity))
            centerCamera(cameraState.gravity);
    }

    /**
     * Abstract to screen mapping. The y axis is negated, then the point is divided by gridFactor,
     * scaled by curL and shifted by half the screen so the target lands mid-screen. Example:
     * center (100, 50), gridFactor 10, curL 108 on 1080 by 1920 gives (100, -50) → (10, -5) →
     * (1080, -540) → (540, -1500).
     */
    public boolean centerCamera(Point2F centerCoords){
        // A copy, so a rejected position can be put back exactly.
        Point2F oldCameraPos = new Point2F(cameraState.cameraPos);
        Point2F newCameraPos = new Point2F(centerCoords.x, centerCoords.y * -1.0F);
        newCameraPos.dividePoint(cameraState.gridFactor);
        newCameraPos.multiplyPoint(cameraState.curL);
        newCameraPos.subtractFromPoint(screenCenterShift);
        cameraState.cameraPos = newCameraPos;

        // A rejected position is reverted before any refresh, so the screen lists stay as they
        // were.
        if(isCameraBoundaryReached()){
            Timber.e("Boundary reached when centering the camera");
            cameraState.cameraPos = oldCameraPos;
            return false;
        }
        refreshScreenGrid();
        refreshScreenElements();
        return true;
    }

    /**
     * movement is in screen pixels and is added to cameraPos. Returns false for a null state or
     * movement, or when the shifted viewport would cross the grid boundary.
     */
    public boolean moveCamera(Point2F movement){
        /* Moves the camera relative to current camera pos on screen. */
        if(cameraState == null || movement == null){
            Timber.e("Cannot move camera for null camera state or movement");
            return false;
        }
        Timber.d("Trying to move camera position %s by %s (grid factor = %d)", cameraState.cameraPos, movement, cameraState.gridFactor);
        // The previous position is kept so the shift can be rolled back if the boundary check
        // fails.
        Point2F oldCameraPos = cameraState.cameraPos;
        cameraState.cameraPos = Point2F.add(cameraState.cameraPos, movement);
        if(isCameraBoundaryReached()){
            Timber.e("New moved viewport reached boundaries, not moving, old = %s", cameraState.cameraPos);
            cameraState.cameraPos = oldCameraPos;
            return false;
        }
        Timber.d("Set new camera position = %s (abs = %s)", cameraState.cameraPos,
                GeometryTools.screenPointToAbstractPoint(cameraState.cameraPos, cameraState));
        refreshScreenGrid();
        refreshScreenElements();
        return true;
    }

    /**
     * With refreshImmediately false, the caller must later run refreshScreenGrid and
     * refreshScreenElements before drawing, or the screen lists will still reflect the old zoom.
     */
    public boolean tryZoom(float zoomToAdd, boolean refreshImmediately){
        /* Called on a scaling event to the camera view, which multiplies the current L field by the
         * scaling ratio. Beyond scaling, it also does the boundary check. If the boundary check does
         * not pass, then the previous scale is restored. Optionally, this method can skip the
         * refresh of the model. */
        Timber.d("Try zoom called, scale = %f, refresh = %b", zoomToAdd, refreshImmediately);
        if(!trySetZoom(zoomToAdd)){
            Timber.w("Failed to set zoom");
            return false;
        }
        if(refreshImmediately){
            refreshScreenGrid();
            refreshScreenElements();
        }
        return true;
    }

    /**
     * Keeps curL between zoomOutLThreshold and zoomInLThreshold. When a step would leave that
     * band, the grid factor moves to the next or previous table entry instead, and curL is
     * rescaled by the factor ratio so screen pixels per abstract unit stay continuous. Returns
     * false, with the old values restored, when a limit or the boundary is hit.
     */
    private boolean trySetZoom(float zoomToAdd){
        // Guards the array reads below against a corrupted saved index.
        if(cameraState.iGridFactor < 0 || cameraState.iGridFactor >= Constants.gridFactors.length){
            Timber.e("Bad grid factor index = %d", cameraState.iGridFactor);
            return false;
        }
        float oldCurL = cameraState.curL;
        int oldIGridFactor = cameraState.iGridFactor;
        int oldGridFactorMultiplier = cameraState.gridFactorMultiplier;
        // zoomToAdd is a ratio, so 1.1 means ten percent closer and 0.9 ten percent farther.
        float newCurL = cameraState.curL * zoomToAdd;

        // Zooming out past the lower band edge: each grid cell would get too small on screen, so a
        // coarser grid factor is used.
        if(newCurL < cameraState.zoomOutLThreshold){
            Timber.i("Out threshold exceeded: %f < %f", newCurL, cameraState.zoomOutLThreshold);
            // The coarsest allowed grid is the last table entry at or above the maximum
            // multiplier. Nothing coarser exists, so the zoom is refused.
            if(cameraState.iGridFactor == Constants.gridFactors.length-1 &&
                    cameraState.gridFactorMultiplier >= Constants.maxGridFactorMultiplier){
                Timber.w("Minimum zoom reached");
                return false;
            }
            cameraState.iGridFactor++;
            // Past the end of the table, the index wraps to 0 and the multiplier grows by one
            // step, so the sequence continues at a larger scale.
            if(cameraState.iGridFactor == Constants.gridFactors.length){
                // Change cur scale
                cameraState.iGridFactor = 0;
                cameraState.gridFactorMultiplier *= Constants.gridMultiplierStep;
            }
            float oldGridFactor = cameraState.gridFactor;
            cameraState.gridFactor = Constants.gridFactors[cameraState.iGridFactor] * cameraState.gridFactorMultiplier;
            // Keeps curL / gridFactor constant, so abstract units keep their screen size. Example:
            // curL 40 with gridFactor moving from 10 to 20 becomes 80, still 4 pixels per unit.
            cameraState.curL *= cameraState.gridFactor/oldGridFactor;

            // A very fast pinch can push curL above the upper edge after rescaling. Clamping keeps
            // it in the band.
            if(cameraState.curL > cameraState.zoomInLThreshold)
                // Prevent skipping above the upper threshold when zooming out super quickly.
                cameraState.curL = cameraState.zoomInLThreshold;

            Timber.i("Zoomed out, new gf = %d, new curL = %f", cameraState.gridFactor, cameraState.curL);
        }
        else if(newCurL > cameraState.zoomInLThreshold){
            Timber.i("In threshold exceeded: %f > %f", newCurL, cameraState.zoomInLThreshold);
            // At the first factor with the implicit multiplier there is no finer grid. curL grows
            // directly, but only up to defL times maxZoomThreshold.
            if(cameraState.iGridFactor == 0 && cameraState.gridFactorMultiplier == implicitGridMultiplier){
                // Prevent zooming in without end
                if(newCurL > cameraState.defL * Constants.maxZoomThreshold) {
                    Timber.w("Maximum zoom reached");
                    return false;
                }
                cameraState.curL = newCurL;
            }
            else{
                // Stepping back before index 0 wraps to the last entry of the table and divides
                // the multiplier by one step.
                cameraState.iGridFactor--;
                if(cameraState.iGridFactor == -1){
                    Timber.i("Wrapping around the grid factor list");
                    cameraState.iGridFactor = Constants.gridFactors.length-1;
                    cameraState.gridFactorMultiplier /= Constants.gridMultiplierStep;
                }
                int oldGridFactor = cameraState.gridFactor;
                cameraState.gridFactor = Constants.gridFactors[cameraState.iGridFactor] * cameraState.gridFactorMultiplier;
                // The cast forces float division. Without it, integer division would give 0 for
                // any ratio below 1.
                cameraState.curL *= (float)cameraState.gridFactor/oldGridFactor;

                // During zooming it can actually fall below the threshold.
                if(cameraState.curL < cameraState.zoomOutLThreshold)
                    cameraState.curL = cameraState.zoomOutLThreshold;

                Timber.i("Zoomed in, new gf = %d (index = %d), prev gf = %d, new curL = %f",
                        cameraState.gridFactor, cameraState.iGridFactor, oldGridFactor, cameraState.curL);
            }
        }
        else
            cameraState.curL = newCurL;

        // Checked after every branch. On failure all four camera fields return to their saved
        // values; gridFactor is recomputed from the restored index and multiplier rather than
        // saved separately.
        if(isCameraBoundaryReached()){
            // Invalid camera position, restore previous scale.
            Timber.e("New scaled viewport reached boundaries, not scaling");
            cameraState.curL = oldCurL;
            cameraState.iGridFactor = oldIGridFactor;
            cameraState.gridFactorMultiplier = oldGridFactorMultiplier;
            cameraState.gridFactor = Constants.gridFactors[cameraState.iGridFactor] * cameraState.gridFactorMultiplier;
            return false;
        }
        Timber.d("New curL = %f (defL = %f), grid factor = %d", cameraState.curL, cameraState.defL, cameraState.gridFactor);
        return true;
    }

    /**
     * Collects the x and y coordinates of all wall nodes and custom objects, measures the farthest
     * one from center on each axis, and compares that with how far the screen reaches at the
     * current zoom. Only zooming out is ever done here.
     */
    private boolean adjustZoomToAllWalls(Point2F center){
        /* Runs when centering the camera gravity to ensure all walls and custom objects can be seen.
         * The distances are calculated in abstract units, then the screen grid is zoomed out based
         * on the length that it needs to fit. Returns true if the zoom was adjusted. */
        List<Point2I> allNodes = DrawElement2Point.getFullNodesListNoDuplicates(room.getWalls());
        List<Integer> xList = Point2I.getXList(allNodes);
        List<Integer> yList = Point2I.getYList(allNodes);

        List<Point2I> allObjectNodes = DrawElement1Point.getFullNodesListNoDuplicates(room.getCustomObjects());
        List<Integer> objectXList = Point2I.getXList(allObjectNodes);
        List<Integer> objectYList = Point2I.getYList(allObjectNodes);

        // Custom object coordinates join the wall lists, so objects placed away from the walls
        // also stay visible.
        if(!objectXList.isEmpty())
            xList.addAll(objectXList);
        if(!objectYList.isEmpty())
            yList.addAll(objectYList);

        /* Abstract distance from the center to the screen edge at the current scale. */
        float xL = screenCenterShift.x / cameraState.curL * cameraState.gridFactor;
        // Abstract units from the center to the screen edge: half the screen in pixels divided by
        // pixels per grid step, times units per step. Example: 540 / 108 * 10 gives 50 units.
        float yL = screenCenterShift.y / cameraState.curL * cameraState.gridFactor;
        float scaleXToFarthestElement = GeometryTools.calcDistToFarthestElement(center.x, xList);
        float scaleYToFarthestElement = GeometryTools.calcDistToFarthestElement(center.y, yList);
        // -1 marks an axis that already fits. Otherwise the value is the pixels per abstract unit
        // that would just fit it, e.g. 540 / 80 = 6.75 when the farthest x is 80 units away.
        float targetLX = -1;
        float targetLY = -1;

        Timber.i("Dist X = (%.2f, %.2f), Y = (%.2f, %.2f), center = %s, threshold = %f",
                xL, scaleXToFarthestElement, yL, scaleYToFarthestElement,
                center, cameraState.zoomOutLThreshold);
        if(xL < scaleXToFarthestElement){
            targetLX = screenCenterShift.x / scaleXToFarthestElement;
        }
        if(yL < scaleYToFarthestElement){
            targetLY = screenCenterShift.y / scaleYToFarthestElement;
        }
        // When both axes overflow, the smaller target pixels per unit needs the stronger zoom out,
        // so that axis drives the adjustment and the other then fits as well.
        if(targetLX != -1 || targetLY != -1){
            if(targetLX != -1 && targetLY == -1){
                Timber.i("Zooming out for X, targetLX = %f", targetLX);
                adjustZoomToTarget(scaleXToFarthestElement, screenCenterShift.x);
            }
            else if(targetLX == -1){
                Timber.i("Zooming out for Y, targetLY = %f", targetLY);
                adjustZoomToTarget(scaleYToFarthestElement, screenCenterShift.y);
            }
            else{
                Timber.i("Zooming out for min(LX = %f, LY = %f)", targetLX, targetLY);
                if(targetLX < targetLY)
                    adjustZoomToTarget(scaleXToFarthestElement, screenCenterShift.x);
                else
                    adjustZoomToTarget(scaleYToFarthestElement, screenCenterShift.y);
            }
            return true;
        }
        Timber.i("No need to zoom out");
        return false;
    }

    /**
     * Walks the grid factors from the finest, with multiplier 1, until as many cells as fit on the
     * half screen at the minimum cell size span the target. For example, with half width 540 and
     * threshold 30 there are 18 segments. For a target of 400 and a factor table of 1, 2, 5 with
     * step 10, the cell sizes tried are 1, 2, 5, 10, 20, 50, giving totals 18, 36, 90, 180, 360,
     * 900, so 50 is chosen.
     */
    private void adjustZoomToTarget(float targetLength, float screenStartLength){
        /* Zooms to target (abstract) length given a starting (screen) length of a segment. The
         * segment is always a distance from the starting point to the edge of the screen. Cycles
         * through the grid factors until the target is reached. */
        int iGridFactor = 0;
        int gridFactorMultiplier = 1;
        // The number of whole minimum-size cells that fit between the center and the screen edge.
        int segments = (int)(screenStartLength / cameraState.zoomOutLThreshold);
        int cycledLength = Constants.gridFactors[iGridFactor];
        int totalLength = segments * cycledLength;
        while(totalLength < targetLength){
            iGridFactor++;
            if(iGridFactor == Constants.gridFactors.length){
                gridFactorMultiplier *= Constants.gridMultiplierStep;
                iGridFactor = 0;
            }
            cycledLength = gridFactorMultiplier * Constants.gridFactors[iGridFactor];
            totalLength = segments * cycledLength;
        }
        Timber.i("Adjusted zoom to target: iGridFactor = %d, multiplier = %d", iGridFactor, gridFactorMultiplier);
        // The needed scale lies beyond the coarsest allowed grid, so the camera is set to the
        // coarsest grid at its smallest cell size and the user is told that not everything fits.
        if(gridFactorMultiplier > Constants.maxGridFactorMultiplier){
            // The required zoom is beyond the minimum; clamp to it and inform the user.
            Timber.w("Maximum zoom out reached, scaling down to max allowed");
            cameraState.iGridFactor = Constants.gridFactors.length-1;
            cameraState.gridFactorMultiplier = Constants.maxGridFactorMultiplier;
            cameraState.gridFactor = cameraState.gridFactorMultiplier * Constants.gridFactors[cameraState.iGridFactor];
            cameraState.curL = cameraState.zoomOutLThreshold;
            listener.onShowSnackbarRequested(context.getString(R.string.center_zoomout_outside_boundary), -1);
        }
        else{
            cameraState.iGridFactor = iGridFactor;
            cameraState.gridFactorMultiplier = gridFactorMultiplier;
            cameraState.gridFactor = cameraState.gridFactorMultiplier * Constants.gridFactors[cameraState.iGridFactor];
            // Pixels per cell chosen so the target distance exactly fills the half screen.
            // Continuing the example, 540 / 400 * 50 gives 67.5 before the margin factor is
            // applied.
            cameraState.curL = screenStartLength / targetLength * cycledLength;
            // Leave a small margin around the outermost elements.
            cameraState.curL *= Constants.gridCenteringZoomOutLMarginFactor;
            // The margin factor can push curL under the band. Clamping keeps the later trySetZoom
            // band logic valid.
            if(cameraState.curL < cameraState.zoomOutLThreshold) {
                Timber.w("Zooming out threshold exceeded when centering");
                cameraState.curL = cameraState.zoomOutLThreshold;
            }
        }

        Timber.i("Adjusted zoom, scale = %d, #segments = %d, gridF = %d, gridMultiplier = %d, curL = %f",
                cycledLength, segments, Constants.gridFactors[iGridFactor], gridFactorMultiplier, cameraState.curL);
    }

    /**
     * Converts the two screen corners to abstract points. Abstract y grows upward, so the top-left
     * corner tests min x and max y, and the bottom-right corner tests max x and min y. Touching a
     * boundary already counts as reached. A null conversion is treated as an overflow, so the move
     * or zoom is rejected.
     */
    private boolean isCameraBoundaryReached(){
        /* Checks that the viewport stays within the allowed abstract rectangle of -200.000.000 to +200.000.000. */
        Point2I tmpViewportTopLeft = GeometryTools.screenPointToAbstractPoint(Point2F.Zero, cameraState);
        if(tmpViewportTopLeft == null) {
            Timber.e("Overflow occurred (pos1)");
            return true;
        }
        if(tmpViewportTopLeft.x <= Constants.minGridBoundary || tmpViewportTopLeft.y >= Constants.maxGridBoundary){
            Timber.e("1) %s <> %d, %d (CP = %s)", tmpViewportTopLeft, Constants.minGridBoundary, Constants.maxGridBoundary, cameraState.cameraPos);
            return true;
        }
        Point2I tmpViewportBottomRight = GeometryTools.screenPointToAbstractPoint(new Point2F(screenWidth,
                screenHeight), cameraState);
        if(tmpViewportBottomRight == null){
            Timber.e("Overflow occurred (pos2)");
            return true;
        }

        if(tmpViewportBottomRight.x >= Constants.maxGridBoundary || tmpViewportBottomRight.y <= Constants.minGridBoundary){
            Timber.e("2) %s <> %d, %d (CP = %s)", tmpViewportBottomRight, Constants.minGridBoundary, Constants.maxGridBoundary, cameraState.cameraPos);
            return true;
        }
        Timber.v("%s, %s <= %d, %d (CP = %s)", tmpViewportTopLeft, tmpViewportBottomRight,
                Constants.minGridBoundary, Constants.maxGridBoundary, cameraState.cameraPos);
        return false;
    }

    /**
     * canAddElement for one node only checks that a room exists, so a custom object can be placed
     * anywhere. The new object is appended and returned, or null on failure.
     */
    public DrawElement1Point tryAddElement(Point2I nodeForOneNodeDrawElement, Constants.DrawElementType drawElementType){
        // Returns null if failed to add the element
        if(!canAddElement(nodeForOneNodeDrawElement, drawElementType, true))
            return null;
        DrawElement1Point drawElement1Point;
        Timber.i("Adding element type = %s: %s", drawElementType, nodeForOneNodeDrawElement);
        switch(drawElementType){
            case CustomObject:
                drawElement1Point = new CustomObject(nodeForOneNodeDrawElement);
                addCustomObject((CustomObject) drawElement1Point, -1);
                // Gravity is recomputed after each successful add, so a later centerCameraGravity
                // includes the new element.
                cameraState.updateGravity(room);
                return drawElement1Point;
            default:
                Timber.e("Bad element type (tryAddElement)");
                return null;
        }
    }

    /**
     * Returns the new element, or null when the segment fails canAddElement or an overlay has no
     * parent wall. The parent wall index is computed once more here because canAddElement does not
     * return it.
     */
    public DrawElement2Point tryAddElement(Point2I node1, Point2I node2, Constants.DrawElementType drawElementType){
        // Returns null if failed to add the element because it is colliding with the others
        if(!canAddElement(node1, node2, drawElementType, true))
            return null;

        DrawElement2Point drawElement;
        Timber.i("Adding element type = %s: %s -> %s", drawElementType, node1, node2);
        switch(drawElementType){
            case Wall:
                drawElement = new Wall(node1, node2, implicitGridMultiplier);
                addWall((Wall) drawElement, -1);
                break;
            case Door:
                // A -1 index from elementBelongsToWall turns into a null parent through
                // getDrawElement2Point's range check, so no door is created.
                int iWall = GeometryTools.elementBelongsToWall(node1, node2, room.getWalls(), elementBelongingnessDistancePrecision);
                Wall parentWall = (Wall) getDrawElement2Point(iWall, Constants.DrawElementType.Wall);
                if(parentWall == null) {
                    Timber.e("Door has no parent");
                    return null;
                }
                drawElement = new Door(node1, node2, implicitGridMultiplier, iWall);
                addDoor((Door) drawElement, parentWall, -1);
                break;
            case Hole:
                int iParent = GeometryTools.elementBelongsToWall(node1, node2, room.getWalls(), elementBelongingnessDistancePrecision);
                Wall parent = (Wall) getDrawElement2Point(iParent, Constants.DrawElementType.Wall);
                if(parent == null) {
                    Timber.e("Hole has no parent");
                    return null;
                }
                drawElement = new Hole(node1, node2, implicitGridMultiplier, iParent);
                addHole((Hole)drawElement, parent, -1);
                break;
            case Window:
                int windowParentIndex = GeometryTools.elementBelongsToWall(node1, node2, room.getWalls(), elementBelongingnessDistancePrecision);
                Wall windowParent = (Wall) getDrawElement2Point(windowParentIndex, Constants.DrawElementType.Wall);
                if(windowParent == null){
                    Timber.e("Window has no parent");
                    return null;
                }
                drawElement = new Window(node1, node2, implicitGridMultiplier, windowParentIndex);
                addWindow((Window)drawElement, windowParent, -1);
                break;
            case NoTypeElement:
                drawElement = new NoTypeElement(node1, node2, implicitGridMultiplier);
                addNoTypeElement((NoTypeElement)drawElement, -1);
                break;
            default:
                Timber.e("Bad element type (tryAddElement)");
                return null;
        }
        // Reached only after a successful add of any two-node type.
        cameraState.updateGravity(room);
        return drawElement;
    }

    /**
     * iPos -1 appends. An invalid index is logged and the wall is appended anyway. Connections and
     * overlapping segments are recomputed because a new wall can join or overlap others.
     */
    private void addWall(Wall wall, int iPos){
        if(iPos == -1)
            room.addWall(wall);
        else if(iPos < 0 || iPos > room.getWalls().size()) {
            Timber.e("Bad index for adding wall = %d", iPos);
            room.addWall(wall);
        }
        else
            room.addWall(wall, iPos);

        refreshWallConnections(true);
        // The placeholder must exist before refreshScreenWalls, which indexes the screen list by
        // room position. Appending at the end is enough even when inserting mid-list, since every
        // pair is rewritten by index.
        screenPositions.walls.add(new Pair<>());
        refreshScreenWalls();
    }

    /**
     * The index returned by the room, not iPos, is registered with the parent, because it reflects
     * where the door actually landed. A null parent, which happens during undo when the wall is
     * missing, adds the door without a parent link.
     */
    private void addDoor(Door door, Wall parentWall, int iPos){
        int finalIndex;
        if(iPos == -1)
            finalIndex = room.addDoor(door);
        else if(iPos < 0 || iPos > room.getDoors().size()) {
            Timber.e("Bad index for adding door = %d", iPos);
            finalIndex = room.addDoor(door);
        }
        else
            finalIndex = room.addDoor(door, iPos);

        if(parentWall != null) {
            // Offsets describe where the door sits along the parent wall. They are later used to
            // slide the door when the wall's nodes move.
            Triplet<Float, Float, Boolean> offsets = GeometryTools.calcOffsets(door, parentWall);
            parentWall.addChild(finalIndex, Constants.DrawElementType.Door, new WallOffsetTriplet(offsets));
            Timber.i("Added door to parent, offsets = %s", offsets);
        }
        screenPositions.doors.add(new Pair<>());
        refreshScreenDoors();
    }

    /**
     * Same flow as addDoor: position chosen by iPos, parent registration with computed offsets,
     * then one appended screen placeholder.
     */
    private void addHole(Hole hole, Wall parent, int iPos){
        int finalIndex;
        if(iPos == -1)
            finalIndex = room.addHole(hole);
        else if(iPos < 0 || iPos > room.getHoles().size()) {
            Timber.e("Bad index for adding hole = %d", iPos);
            finalIndex = room.addHole(hole);
        }
        else
            finalIndex = room.addHole(hole, iPos);

        if(parent != null) {
            Triplet<Float, Float, Boolean> offsets = GeometryTools.calcOffsets(hole, parent);
            parent.addChild(finalIndex, Constants.DrawElementType.Hole, new WallOffsetTriplet(offsets));
            Timber.i("Added hole, offsets = %s", offsets);
        }
        screenPositions.holes.add(new Pair<>());
        refreshScreenHoles();
    }

    /**
     * Same flow as addDoor, registering the child under the Window type so the wall can find it in
     * the window list.
     */
    private void addWindow(Window window, Wall parent, int iPos){
        int finalIndex;
        if(iPos == -1)
            finalIndex = room.addWindow(window);
        else if(iPos < 0 || iPos > room.getWindows().size()) {
            Timber.e("Bad index for adding window = %d", iPos);
            finalIndex = room.addWindow(window);
        }
        else
            finalIndex = room.addWindow(window, iPos);

        if(parent != null) {
            Triplet<Float, Float, Boolean> offsets = GeometryTools.calcOffsets(window, parent);
            parent.addChild(finalIndex, Constants.DrawElementType.Window, new WallOffsetTriplet(offsets));
            Timber.i("Added window, offsets = %s", offsets);
        }
        screenPositions.windows.add(new Pair<>());
        refreshScreenWindows();
    }

    /**
     * No type elements have their own connection graph, which is rebuilt here. They have no
     * overlapping-segment step.
     */
    private void addNoTypeElement(NoTypeElement noTypeElement, int iPos){
        if(iPos == -1)
            room.addNoTypeElement(noTypeElement);
        else if(iPos < 0 || iPos > room.getNoTypeElements().size()) {
            Timber.e("Bad index for adding no type element = %d", iPos);
            room.addNoTypeElement(noTypeElement);
        }
        else
            room.addNoTypeElement(noTypeElement, iPos);

        refreshNoTypeElementConnections();
        screenPositions.noTypeElements.add(new Pair<>());
        refreshScreenNoTypeElements();
    }

    /**
     * Custom objects have no connections or parent, so only the screen point list is extended and
     * refreshed.
     */
    private void addCustomObject(CustomObject customObject, int iPos){
        if(iPos == -1)
            room.addCustomObject(customObject);
        else if(iPos < 0 || iPos > room.getCustomObjects().size()) {
            Timber.e("Bad index for adding no type element = %d", iPos);
            room.addCustomObject(customObject);
        }
        else
            room.addCustomObject(customObject, iPos);

        screenPositions.customObjects.add(new Point2F());
        refreshScreenCustomObjects();
    }

    /**
     * Undo path for a removed custom object. It adds no entry to the action cache, and
     * showReasonMessage is false so the check stays silent.
     */
    public boolean restoreElement(DrawElement1Point drawElement, Constants.DrawElementType drawElementType, int iPos){
        /* Re-adds a previously deleted draw element at iPos or -1 for adding to last. */
        if(!canAddElement(drawElement.getNodePos(), drawElementType, false)){
            Timber.e("Restoring element %s which cannot be added back", drawElement);
            return false;
        }
        switch(drawElementType){
            case CustomObject:
                if(!(drawElement instanceof CustomObject)){
                    Timber.e("Element not a custom object");
                    return false;
                }
                CustomObject customObject = (CustomObject)drawElement;
                addCustomObject(customObject, iPos);
                Timber.i("Restored custom object");
                break;
            default:
                Timber.e("Bad element type (restoreElement)");
                return false;
        }
        cameraState.updateGravity(room);
        return true;
    }

    /**
     * Undo path for two-node elements, reinserted at their old index. Walls must come back without
     * children: children are restored afterwards as separate elements and re-register with the
     * wall found at their stored parent index, so parents must be restored first.
     */
    public boolean restoreElement(DrawElement2Point drawElement, Constants.DrawElementType drawElementType, int iPos){
        /* Re-adds a previously deleted draw element at iPos or -1 for adding to last. */
        if(!canAddElement(drawElement.getNode1Pos(), drawElement.getNode2Pos(), drawElementType, false)){
            Timber.e("Restoring element %s which cannot be added back", drawElement);
            return false;
        }
        switch(drawElementType){
            case Wall:
                if(!(drawElement instanceof Wall)){
                    Timber.e("Element not a wall");
                    return false;
                }
                Wall wall = (Wall)drawElement;
                // A restored wall with stale children would get duplicate registrations when those
                // children are re-added, so it is refused.
                if(wall.getChildren().size() != 0) {
                    Timber.e("Restored walls should not have any children (these are reinserted later");
                    return false;
                }
                addWall(wall, iPos);
                Timber.i("Restored wall");
                break;
            case Door:
                if(!(drawElement instanceof Door)){
                    Timber.e("Element not a door");
                    return false;
                }
                Door door = (Door)drawElement;
                // The parent index saved in the door still refers to the wall's old position,
                // which holds only if the wall was restored at that same index.
                int iParent = door.getParentIndex();
                Wall parentWall = (Wall) getDrawElement2Point(iParent, Constants.DrawElementType.Wall);
                if(parentWall == null)
                    Timber.e("Parent should be restored before children");
                addDoor(door, parentWall, iPos);
                Timber.i("Restored door with parent index = %d", iParent);
                break;
            case Hole:
                if(!(drawElement instanceof Hole)){
                    Timber.e("Element not a hole");
                    return false;
                }
                Hole hole = (Hole)drawElement;
                int iParentHole = hole.getParentIndex();
                Wall parentHole = (Wall) getDrawElement2Point(iParentHole, Constants.DrawElementType.Wall);
                if(parentHole == null)
                    Timber.e("Parent should be restored before children");
                addHole(hole, parentHole, iPos);
                Timber.i("Restored hole with parent index = %d", iParentHole);
                break;
            case Window:
                if(!(drawElement instanceof Window)){
                    Timber.e("Element not a window");
                    return false;
                }
                Window window = (Window) drawElement;
                int iParentWindow = window.getParentIndex();
                Wall parentWindow = (Wall) getDrawElement2Point(iParentWindow, Constants.DrawElementType.Wall);
                if(parentWindow == null)
                    Timber.e("Parent should be restored before children");
                addWindow(window, parentWindow, iPos);
                Timber.i("Restored window with parent index = %d", iParentWindow);
                break;
            case NoTypeElement:
                if(!(drawElement instanceof NoTypeElement)){
                    Timber.e("Element not a no type element");
                    return false;
                }
                NoTypeElement noTypeElement = (NoTypeElement)drawElement;
                addNoTypeElement(noTypeElement, iPos);
                break;
            default:
                Timber.e("Bad element type (restoreElement)");
                return false;
        }
        // Gravity follows the restored content, just as after an add.
        cameraState.updateGravity(room);
        return true;
    }

    /**
     * Dispatches on type, then logs the removal for undo. adjustParent false is used when the
     * parent wall itself is being removed, so the children are not unlinked one by one. Returns -1
     * and logs nothing to the cache on a type mismatch or when the element is not in the room.
     */
    public int removeElement(DrawElement drawElement, Constants.DrawElementType elementType, boolean adjustParent){
        int removedIndex;
        switch(elementType){
            case Wall:
                if(!(drawElement instanceof Wall)){
                    Timber.e("Element not a wall (remove element)");
                    return -1;
                }
                Wall wall = (Wall)drawElement;
                removedIndex = removeWall(wall);
                break;
            case Door:
                if(!(drawElement instanceof Door)){
                    Timber.e("Element not a door (remove element)");
                    return -1;
                }
                Door door = (Door)drawElement;
                removedIndex = removeDoor(door, adjustParent);
                break;
            case Hole:
                if(!(drawElement instanceof Hole)){
                    Timber.e("Element not a hole (remove element)");
                    return -1;
                }
                Hole hole = (Hole)drawElement;
                removedIndex = removeHole(hole, adjustParent);
                break;
            case Window:
                if(!(drawElement instanceof Window)){
                    Timber.e("Element not a window (remove element)");
                    return -1;
                }
                Window window = (Window)drawElement;
                removedIndex = removeWindow(window, adjustParent);
                break;
            case NoTypeElement:
                if(!(drawElement instanceof NoTypeElement)){
                    Timber.e("Element not a no type element (remove element)");
                    return -1;
                }
                NoTypeElement noTypeElement = (NoTypeElement)drawElement;
                removedIndex = removeNoTypeElement(noTypeElement);
                break;
            case CustomObject:
                if(!(drawElement instanceof CustomObject)){
                    Timber.e("Element not a custom object (remove element)");
                    return -1;
                }
                CustomObject customObject = (CustomObject)drawElement;
                removedIndex = removeCustomObject(customObject);
                break;
            default:
                Timber.e("Bad element type (remove element)");
                return -1;
        }
        if(removedIndex == -1){
            Timber.e("Failed to remove element");
            return -1;
        }
        // Inserting at index 0 keeps the newest first. For a wall, its children are inserted
        // during removeWall, before the wall, so the cache reads [wall, last child, …, first
        // child]. Undoing from index 0 therefore restores the wall before its children.
        actionCache.removedElements.add(0, drawElement);
        actionCache.removed.add(0, new Pair<>(removedIndex, elementType));
        cameraState.updateGravity(room);
        return removedIndex;
    }

    /**
     * The wall leaves the room first and its index is kept for the screen list. Children are then
     * resolved to objects before any of them is removed, because each removal shortens a door,
     * hole or window list and would shift the indexes stored in the wall's child pairs.
     */
    private int removeWall(Wall wall){
        /* Removes the wall passed to the method, as well as any potential overlay elements that it
         * contains. */
        Timber.i("Removing wall: %s", wall);
        int iWall = room.tryRemoveWall(wall);
        if(iWall == -1) {
            Timber.e("Could not find wall in the current room");
            return -1;
        }
        List<Pair<DrawOverlayElement, Constants.DrawElementType>> mappedChildren = new ArrayList<>();
        for(WallChildPair childPair : wall.getChildren()){
            Timber.i("Removing child, index = %d, type = %s", childPair.iChild, childPair.elementType);
            // Only doors, holes and windows are valid children. Anything else is skipped rather
            // than removed.
            if(childPair.elementType != Constants.DrawElementType.Door &&
                    childPair.elementType != Constants.DrawElementType.Hole &&
                    childPair.elementType != Constants.DrawElementType.Window){
                Timber.e("Child type is not an overlay element = %s", childPair.elementType);
                continue;
            }
            DrawElement2Point child = getDrawElement2Point(childPair.iChild, childPair.elementType);
            if(child instanceof DrawOverlayElement) {
                mappedChildren.add(new Pair<>((DrawOverlayElement) child, childPair.elementType));
                continue;
            }
            Timber.e("Child is not an overlay element: %s", child);
        }
        Timber.i("Processing to remove #elements = %d", mappedChildren.size());
        for(Pair<DrawOverlayElement, Constants.DrawElementType> pair : mappedChildren){
            // adjustParent is false because the parent is no longer in the room's wall list; its
            // child list is cleared in one step below.
            if(removeElement(pair.elem1, pair.elem2, false) == -1)
                Timber.e("Failed to remove child: %s", pair.elem1);
        }
        Timber.i("Removed wall #children = %d, clearing", wall.getChildren().size());
        wall.clearAllChildren();
        refreshWallConnections(true);
        Timber.i("Refreshed wall connections");
        // Removing at the same index keeps the screen list aligned. The other walls' pairs are not
        // refreshed here; the caller's next refreshScreenElements rewrites them.
        screenPositions.walls.remove(iWall);
        return iWall;
    }

    /**
     * Unlinks the door from its parent wall when asked, then renumbers the child indexes the room
     * keeps for the remaining doors, since every door after iDoor moved down one place.
     */
    private int removeDoor(Door door, boolean adjustParent){
        Timber.i("Removing door: %s", door);
        int iDoor = room.tryRemoveDoor(door);
        if(iDoor == -1) {
            Timber.e("Could not find door in the current room");
            return -1;
        }
        if(adjustParent){
            int iParent = door.getParentIndex();
            Timber.i("Removing door from parent, index = %d", iParent);
            Wall parent = (Wall) getDrawElement2Point(iParent, Constants.DrawElementType.Wall);
            if(parent != null){
                // The door's former list index identifies it in the parent's child list.
                boolean removeSuccess = parent.removeChild(iDoor, Constants.DrawElementType.Door);
                if(!removeSuccess)
                    Timber.e("Bad parent to remove door from");
                if(parent.getChildren() != null)
                    Timber.i("Parent #children after removing = %d", parent.getChildren().size());
            }
            else
                Timber.e("Door has null parent");
        }
        // Must run after removeChild, which still uses the old index, and before any later lookups
        // of doors by index.
        room.refreshChildIndexes(iDoor, Constants.DrawElementType.Door, false);
        Timber.i("Refreshed child indexes");
        screenPositions.doors.remove(iDoor);
        Timber.i("Removed screen door: %d %d", room.getDoors().size(), screenPositions.doors.size());
        return iDoor;
    }

    /**
     * Same sequence as removeDoor for the hole list: parent unlink, child index renumbering, then
     * the aligned screen removal.
     */
    private int removeHole(Hole hole, boolean adjustParent){
        Timber.i("Removing hole: %s", hole);
        int iHole = room.tryRemoveHole(hole);
        if(iHole == -1) {
            Timber.e("Could not find hole in the current room");
            return -1;
        }
        if(adjustParent){
            int iParent = hole.getParentIndex();
            Timber.i("Removing hole from parent, index = %d", iParent);
            Wall parent = (Wall) getDrawElement2Point(iParent, Constants.DrawElementType.Wall);
            if(parent != null){
                boolean removeSuccess = parent.removeChild(iHole, Constants.DrawElementType.Hole);
                if(!removeSuccess)
                    Timber.e("Bad parent to remove hole from");
                if(parent.getChildren() != null)
                    Timber.i("Parent #children after removing = %d", parent.getChildren().size());
            }
            else
                Timber.e("Hole has null parent");
        }
        room.refreshChildIndexes(iHole, Constants.DrawElementType.Hole, false);
        Timber.i("Refreshed child indexes");
        screenPositions.holes.remove(iHole);
        Timber.i("Removed screen hole: %d %d", room.getHoles().size(), screenPositions.holes.size());
        return iHole;
    }

    /**
     * Same sequence as removeDoor for the window list.
     */
    private int removeWindow(Window window, boolean adjustParent){
        Timber.i("Removing window: %s", window);
        int iWindow = room.tryRemoveWindow(window);
        if(iWindow == -1) {
            Timber.e("Could not find window in the current room");
            return -1;
        }
        if(adjustParent){
            int iParent = window.getParentIndex();
            Timber.i("Removing window from parent, index = %d", iParent);
            Wall parent = (Wall) getDrawElement2Point(iParent, Constants.DrawElementType.Wall);
            if(parent != null){
                boolean removeSuccess = parent.removeChild(iWindow, Constants.DrawElementType.Window);
                if(!removeSuccess)
                    Timber.e("Bad parent to remove window from");
                if(parent.getChildren() != null)
                    Timber.i("Parent #children after removing = %d", parent.getChildren().size());
            }
            else
                Timber.e("Window has null parent");
        }
        room.refreshChildIndexes(iWindow, Constants.DrawElementType.Window, false);
        Timber.i("Refreshed child indexes");
        screenPositions.windows.remove(iWindow);
        Timber.i("Removed screen window: %d %d", room.getWindows().size(), screenPositions.windows.size());
        return iWindow;
    }

    /**
     * The connection graph of no type elements is rebuilt because the removed element may have
     * joined two others.
     */
    private int removeNoTypeElement(NoTypeElement noTypeElement){
        Timber.i("Removing no type element: %s", noTypeElement);
        int iNoTypeElement = room.tryRemoveNoTypeElement(noTypeElement);
        if(iNoTypeElement == -1) {
            Timber.e("Could not find no type element in the current room");
            return -1;
        }
        refreshNoTypeElementConnections();
        screenPositions.noTypeElements.remove(iNoTypeElement);
        return iNoTypeElement;
    }

    /**
     * Gravity and the undo record are handled by removeElement, which is the only caller shown.
     */
    private int removeCustomObject(CustomObject customObject){
        Timber.i("Removing custom object: %s", customObject);
        int iCustomObject = room.tryRemoveCustomObject(customObject);
        if(iCustomObject == -1) {
            Timber.e("Could not find no type element in the current room");
            return -1;
        }
        // The screen entry is removed at the room's index to keep the lists aligned, then the
        // remaining entries are refreshed.
        screenPositions.customObjects.remove(iCustomObject);
        refreshScreenCustomObjects();
        return iCustomObject;
    }

    /**
     * The map key is an element index and the value is true when that element's first node moves.
     * Every listed node moves to the same point, which is how a shared joint between elements is
     * dragged.
     */
    public boolean tryMoveNodes(Point2I newNodePos, Map<Integer, Boolean> iNodeMap, Constants.DrawElementType elementType){
        /* Given a map of element indexes and which of their nodes is affected, moves the nodes to
         * the new abstract position. */
        switch(elementType){
            case Wall:
                if(!tryMoveWallNodes(newNodePos, iNodeMap))
                    return false;
                break;
            case NoTypeElement:
                if(!moveNoTypeElementNodes(newNodePos, iNodeMap))
                    return false;
                break;
            default:
                Timber.e("Bad element type for moving nodes");
        }
        // Screen positions and gravity are updated only after the whole move succeeded.
        refreshScreenElements();
        cameraState.updateGravity(room);
        return true;
    }

    /**
     * All checks run before any node changes: canMoveWallNodes validates every index and every
     * resulting wall, so a refused move leaves the room untouched. Each moved wall adds one
     * shifted entry and one oldPositions entry, keeping those lists parallel.
     */
    private boolean tryMoveWallNodes(Point2I newNodePos, Map<Integer, Boolean> iNodeMap){
        if(iNodeMap.isEmpty()){
            Timber.e("Empty nodes passed for moving wall nodes");
            return false;
        }
        if(!canMoveWallNodes(newNodePos, iNodeMap)){
            Timber.w("Cannot move wall nodes");
            return false;
        }
        /* Move the affected wall nodes. */
        Timber.i("Moving wall #nodes = %d", iNodeMap.size());
        List<Wall> affectedWalls = new ArrayList<>();
        List<Boolean> updateNode1 = new ArrayList<>();
        for(Map.Entry<Integer, Boolean> entry : iNodeMap.entrySet()){
            int iWall = entry.getKey();
            Wall wall = (Wall) getDrawElement2Point(iWall, Constants.DrawElementType.Wall);
            if(wall == null){
                Timber.e("Bad wall index for moving nodes = %d", iWall);
                return false;
            }
            // true means the first node moves, so children are later re-placed from the unmoved
            // second node.
            boolean addToFirst = entry.getValue();
            affectedWalls.add(wall);
            updateNode1.add(addToFirst);
            actionCache.shifted.add(new Pair<>(iWall, Constants.DrawElementType.Wall));
            if(addToFirst){
                // A copy, so the recorded old position stays fixed while the wall's node is
                // replaced.
                Point2I oldPos1 = new Point2I(wall.getNode1Pos());
                wall.setNode1Pos(newNodePos);
                actionCache.oldPositions.add(new Pair<>(oldPos1, wall.getNode2Pos()));
                Timber.i("Set wall index = %d, 1st pos = %s", iWall, newNodePos);
            }
            else{
                Point2I oldPos2 = new Point2I(wall.getNode2Pos());
                wall.setNode2Pos(newNodePos);
                actionCache.oldPositions.add(new Pair<>(wall.getNode1Pos(), oldPos2));
                Timber.i("Set wall index = %d, 2nd pos = %s", iWall, newNodePos);
            }
        }
        // setLength false suppresses the snackbar about removed children, which trySetWallLength
        // shows instead.
        if(!updateWallChildrenBasedOnOffsets(affectedWalls, updateNode1, false))
            Timber.e("Failed to update children after moving wall nodes");
        // Node moves can create or break joins and overlaps, so both are recomputed.
        refreshWallConnections(true);
        return true;
    }

    /**
     * The two lists pair each changed wall with which node moved. For each wall, every child is
     * slid along the wall from its stored offset. Children that no longer fit are collected and
     * removed only after the scan, because removeElement with adjustParent true changes the very
     * child list being scanned. Offsets are recomputed at the end for every affected wall.
     */
    private boolean updateWallChildrenBasedOnOffsets(List<Wall> affectedWalls, List<Boolean> updateNode1, boolean setLength){
        if(affectedWalls.isEmpty() || updateNode1.isEmpty() || affectedWalls.size() != updateNode1.size()){
            Timber.e("Bad affected list sizes");
            return false;
        }
        /* See if new location still allows for each child to be in the wall. */
        Timber.i("Updating affected #walls = %d", affectedWalls.size());
        for(int i = 0; i < affectedWalls.size(); i++){
            Wall currentWall = affectedWalls.get(i);
            // true when the wall's first node moved, so positions are measured from the second
            // node.
            boolean fixFirstNode = updateNode1.get(i);

            /* Shifts each overlay element based on its stored offset from the wall node that is
             * not moved. */
            List<WallChildPair> children = currentWall.getChildren();
            List<WallOffsetTriplet> offsets = currentWall.getChildOffsets();
            Timber.i("Processing affected wall %s, first = %b, #children = %d",
                    currentWall, fixFirstNode, children.size());

            List<Pair<DrawOverlayElement, Constants.DrawElementType>> toRemove = new ArrayList<>();
            for(int j = 0; j < children.size(); j++){
                WallChildPair childPair = children.get(j);
                DrawElement2Point tmpChild = getDrawElement2Point(childPair.iChild, childPair.elementType);
                if(!(tmpChild instanceof DrawOverlayElement)){
                    Timber.e("Bad child for updating based on offsets");
                    return false;
                }
                DrawOverlayElement child = (DrawOverlayElement)tmpChild;
                // Offsets are stored in the same order as the children, so index j pairs them.
                WallOffsetTriplet offset = offsets.get(j);
                updateWallChildBasedOnOffsets(currentWall, fixFirstNode,
                        childPair, child, offset, toRemove);
            }
            Timber.i("Marked for removal #children = %d", toRemove.size());

            /* Go through the previously identified list of elements that are not allowed and actually
             * remove them from the room. */
            for(Pair<DrawOverlayElement, Constants.DrawElementType> entry : toRemove){
                // adjustParent true, since the parent wall stays in the room and must drop these
                // children.
                if(removeElement(entry.elem1, entry.elem2, true) == -1)
                    Timber.e("Failed to remove child: %s", entry.elem1);
            }
            // Only length changes report removals: one child gives a type-specific message,
            // several give a combined message.
            if(setLength){
                if(toRemove.size() == 1){
                    String msg = ModificationMessageFactory.getElementRemovedMsg(context, toRemove.get(0).elem2);
                    listener.onShowSnackbarRequested(msg, -1);
                }
                else if(toRemove.size() > 1){
                    String msg = ModificationMessageFactory.getElementsMultipleRemovedMsg(context);
                    listener.onShowSnackbarRequested(msg, -1);
                }
            }
            Timber.i("Processed to remove #children = %d", toRemove.size());
        }
        /* Consequently recalculate all offsets because at least one wall was changed. */
        for(Wall wall : affectedWalls)
            refreshWallOffsets(wall);
        // Offsets are refreshed last because sliding children and removing some changed both the
        // children's positions and the child lists.
        Timber.i("Refreshed offsets for affected #walls = %d", affectedWalls.size());
        return true;
    }

    /**
     * Tries the new position on a throwaway NoTypeElement first, so a rejected child is never
     * moved. The real child is shifted only when the trial segment passes the overlay rules and
     * still belongs to the same wall index. A segment that would land on another wall is removed
     * as well.
     */
    private void updateWallChildBasedOnOffsets(Wall parentWall, boolean firstNodeAffected,
                                               WallChildPair childPair, DrawOverlayElement child,
                                               WallOffsetTriplet offsetPair,
                                               List<Pair<DrawOverlayElement, Constants.DrawElementType>> toRemove){
        /* Shifts the child along its parent wall after the wall has been changed, or marks it for
         * removal if the new position is not allowed. */
        Timber.i("Updating child = %s, offsets = %s", child, offsetPair);

        /* Check the shifted position on a temporary copy first. */
        DrawElement2Point query = new NoTypeElement(child.getNode1Pos(), child.getNode2Pos(), implicitGridMultiplier);
        if(firstNodeAffected){
            // The second wall node is fixed, so the child is placed using its offset from that
            // node.
            query.shiftOnOffset(offsetPair.offsetFromSecondNode, false, !offsetPair.isFirstNodeOffset,
                    parentWall.getNode1Pos(), parentWall.getNode2Pos());
            Timber.i("Child query shifted on offset = %f: [%s -> %s], [%s -> %s] (1st wall node affected)",
                    offsetPair.offsetFromSecondNode, child.getNode1Pos(), query.getNode1Pos(),
                    child.getNode2Pos(), query.getNode2Pos());
        }
        else{
            query.shiftOnOffset(offsetPair.offsetFromFirstNode, true, offsetPair.isFirstNodeOffset,
                    parentWall.getNode1Pos(), parentWall.getNode2Pos());
            Timber.i("Child query shifted on offset = %f: [%s -> %s], [%s -> %s] (2nd wall node affected)",
                    offsetPair.offsetFromFirstNode, child.getNode1Pos(), query.getNode1Pos(),
                    child.getNode2Pos(), query.getNode2Pos());
        }
        // The child is passed as original so it is not compared with itself. false only suppresses
        // the not-in-wall message; intersection messages are still shown.
        boolean estPosAllowed = isOverlayElementAllowed(query.getNode1Pos(), query.getNode2Pos(), child,
                childPair.elementType, false);
        int iParent = GeometryTools.elementBelongsToWall(query.getNode1Pos(), query.getNode2Pos(),
                room.getWalls(), elementBelongingnessDistancePrecision);
        Timber.i("Checking child, allowed = %b, iParent = %d", estPosAllowed, iParent);
        // Both conditions are needed: an allowed position on a different wall would leave the
        // child registered under the wrong parent.
        if(estPosAllowed && iParent == child.getParentIndex()){
            // The undo record is written before the shift so it captures the child's pre-move
            // nodes.
            actionCache.shifted.add(new Pair<>(childPair.iChild, childPair.elementType));
            actionCache.oldPositions.add(new Pair<>(child.getNode1Pos(), child.getNode2Pos()));
            if(firstNodeAffected)
                // The first wall node moved, apply the position based on the second node offset.
                child.shiftOnOffset(offsetPair.offsetFromSecondNode, false, !offsetPair.isFirstNodeOffset,
                        parentWall.getNode1Pos(), parentWall.getNode2Pos());
            else
                // The second wall node moved, apply the position based on the first node offset.
                child.shiftOnOffset(offsetPair.offsetFromFirstNode, true, offsetPair.isFirstNodeOffset,
                        parentWall.getNode1Pos(), parentWall.getNode2Pos());
            Timber.i("Child is allowed, added shift action, #actions = %d",
                    actionCache.shifted.size());
        }
        else {
            /* Simply remove the original element if the estimated pos is not allowed. */
            toRemove.add(new Pair<>(child, childPair.elementType));
            Timber.i("Child is not allowed and it is marked for removal");
        }
    }

    /**
     * Validates every index before moving anything, so a bad index never leaves a half-applied
     * move. No collision checks apply to no type elements. An empty map is refused.
     */
    private boolean moveNoTypeElementNodes(Point2I newNodePos, Map<Integer, Boolean> iNodeMap){
        if(iNodeMap.isEmpty())
            return false;
        List<NoTypeElement> allElements = room.getNoTypeElements();
        for(Map.Entry<Integer, Boolean> entry : iNodeMap.entrySet()){
            int iElement = entry.getKey();
            if(iElement < 0 || iElement >= allElements.size()){
                Timber.e("Bad no type elem index for moving nodes = %d", iElement);
                return false;
            }
        }
        Timber.i("Moving no type elem #nodes = %d", iNodeMap.size());
        // The shifted and oldPositions entries are appended as parallel pairs, just as for walls.
        for(Map.Entry<Integer, Boolean> entry : iNodeMap.entrySet()){
            int iElement = entry.getKey();
            NoTypeElement element = (NoTypeElement) getDrawElement2Point(iElement, Constants.DrawElementType.NoTypeElement);
            if(element == null){
                Timber.e("Bad no type elem index for moving nodes = %d", iElement);
                return false;
            }
            boolean updateNode1 = entry.getValue();
            actionCache.shifted.add(new Pair<>(iElement, Constants.DrawElementType.NoTypeElement));
            if(updateNode1){
                Point2I oldPos1 = new Point2I(element.getNode1Pos());
                element.setNode1Pos(newNodePos);
                actionCache.oldPositions.add(new Pair<>(oldPos1, element.getNode2Pos()));
                Timber.i("Set no type elem index = %d, 1st pos = %s", iElement, newNodePos);
            }
            else{
                Point2I oldPos2 = new Point2I(element.getNode2Pos());
                element.setNode2Pos(newNodePos);
                actionCache.oldPositions.add(new Pair<>(element.getNode1Pos(), oldPos2));
                Timber.i("Set no type elem index = %d, 2nd pos = %s", iElement, newNodePos);
            }
        }
        // The shared-node graph of no type elements is rebuilt after the nodes move.
        refreshNoTypeElementConnections();
        return true;
    }

    /**
     * Undo of a node move: puts one node of an element back at nodePos through the room. It then
     * refreshes the screen but does not recompute gravity.
     */
    public boolean restoreNode(DrawElement drawElement, Constants.DrawElementType drawElementType,
                               boolean restoreToFirstNode, Point2I nodePos){
        switch (drawElementType){
            case Wall:
                if(!(drawElement instanceof Wall)){
                    Timber.e("Element not a wall (restore node)");
                    return false;
                }
                Wall wall = (Wall)drawElement;
                if(!restoreWallNode(wall, restoreToFirstNode, nodePos))
                    return false;
                break;
            case Door:
                if(!(drawElement instanceof Door)){
                    Timber.e("Element not a door (restore node)");
                    return false;
                }
                Door door = (Door)drawElement;
                if(!restoreDoorNode(door, restoreToFirstNode, nodePos))
                    return false;
                break;
            case Hole:
                if(!(drawElement instanceof Hole)){
                    Timber.e("Element not a hole (restore node)");
                    return false;
                }
                Hole hole = (Hole)drawElement;
                if(!restoreHoleNode(hole, restoreToFirstNode, nodePos))
                    return false;
                break;
            case Window:
                if(!(drawElement instanceof Window)){
                    Timber.e("Element not a window (restore node)");
                    return false;
                }
                Window window = (Window)drawElement;
                if(!restoreWindowNode(window, restoreToFirstNode, nodePos))
                    return false;
                break;
            case NoTypeElement:
                if(!(drawElement instanceof NoTypeElement)){
                    Timber.e("Element not a no type element (restore node)");
                    return false;
                }
                NoTypeElement noTypeElement = (NoTypeElement)drawElement;
                if(!restoreNoTypeElementNode(noTypeElement, restoreToFirstNode, nodePos))
                    return false;
                break;
            case CustomObject:
                if(!(drawElement instanceof CustomObject)){
                    Timber.e("Element not a custom object (restore node)");
                }
            default:
                Timber.e("Bad element type (restore node)");
        }
        refreshScreenElements();
        return true;
    }

    /**
     * Connections and overlapping segments are recomputed even when the room could not find the
     * wall, and only the index result decides the return value.
     */
    private boolean restoreWallNode(Wall wall, boolean restoringFirstNode, Point2I prevNodePos){
        /* Restores the previous node position. */
        Timber.i("Restoring node position for: %s, pos = %s (f = %b)", wall, prevNodePos, restoringFirstNode);
        int iWall = room.tryRestoreWallNode(wall, restoringFirstNode, prevNodePos);
        refreshWallConnections(true);
        return (iWall != -1);
    }

    /**
     * After the door's node returns, its parent wall's offsets are recomputed for all children, so
     * later wall moves slide the door from its restored place.
     */
    private boolean restoreDoorNode(Door door, boolean restoringFirstNode, Point2I prevNodePos){
        Timber.i("Restoring node position for: %s, pos = %s (f = %b)", door, prevNodePos, restoringFirstNode);
        int iDoor = room.tryRestoreDoorNode(door, restoringFirstNode, prevNodePos);
        if(iDoor != -1){
            Wall parent = (Wall) getDrawElement2Point(door.getParentIndex(), Constants.DrawElementType.Wall);
            if(parent == null){
                Timber.e("Door has no parent (restore node)");
                return false;
            }
            return refreshWallOffsets(parent);
        }
        return false;
    }

    /**
     * Same as restoreDoorNode for holes: restore through the room, then refresh the parent wall's
     * offsets.
     */
    private boolean restoreHoleNode(Hole hole, boolean restoringFirstNode, Point2I prevNodePos){
        Timber.i("Restoring node position for: %s, pos = %s (f = %b)", hole, prevNodePos, restoringFirstNode);
        int iHole = room.tryRestoreHoleNode(hole, restoringFirstNode, prevNodePos);
        if(iHole != -1){
            Wall parent = (Wall) getDrawElement2Point(hole.getParentIndex(), Constants.DrawElementType.Wall);
            if(parent == null){
                Timber.e("Hole has no parent (restore node)");
                return false;
            }
            return refreshWallOffsets(parent);
        }
        return false;
    }

    /**
     * Same as restoreDoorNode for windows.
     */
    private boolean restoreWindowNode(Window window, boolean restoringFirstNode, Point2I prevNodePos){
        Timber.i("Restoring node position for: %s, pos = %s (f = %b)", window, prevNodePos, restoringFirstNode);
        int iWindow = room.tryRestoreWindowNode(window, restoringFirstNode, prevNodePos);
        if(iWindow != -1){
            Wall parent = (Wall) getDrawElement2Point(window.getParentIndex(), Constants.DrawElementType.Wall);
            if(parent == null){
                Timber.e("Window has no parent (restore node)");
                return false;
            }
            return refreshWallOffsets(parent);
        }
        return false;
    }

    /**
     * The no type element connection graph is rebuilt after the node is put back.
     */
    private boolean restoreNoTypeElementNode(NoTypeElement noTypeElement, boolean restoringFirstNode, Point2I prevNodePos){
        /* Restores the previous node position. */
        Timber.i("Restoring node position for: %s, pos = %s (f = %b)", noTypeElement, prevNodePos, restoringFirstNode);
        int iNoTypeElement = room.tryRestoreNoTypeElementNode(noTypeElement, restoringFirstNode, prevNodePos);
        refreshNoTypeElementConnections();
        return (iNoTypeElement != -1);
    }

    /**
     * Delegates to the room and reports success as a non -1 index. No screen or connection refresh
     * is done here.
     */
    private boolean restoreCustomObjectNode(CustomObject customObject, Point2I prevNodePos){
        /* Restores the previous node position. */
        Timber.i("Restoring node position for: %s, pos = %s", customObject, prevNodePos);
        int iCustomObject = room.tryRestoreCustomObjectNode(customObject, prevNodePos);
        return (iCustomObject != -1);
    }

    /**
     * Swapping the nodes changes which end each child offset is measured from, so offsets are
     * recomputed for a wall, or for an overlay element's parent wall.
     */
    public boolean flipElementNodes(DrawElement2Point drawElement, Constants.DrawElementType drawElementType){
        /* Changes node1 pos to node2 pos and vice versa, then refreshes dependent data. */
        if(drawElement == null){
            Timber.e("Failed to obtain element for flipping nodes");
            return false;
        }
        drawElement.flipNodes();
        switch (drawElementType){
            case Wall:
                if(!(drawElement instanceof Wall)){
                    Timber.e("Element not a wall");
                    return false;
                }
                Wall wall = (Wall)drawElement;
                if(!refreshWallOffsets(wall))
                    Timber.e("Failed to refresh wall offsets");
                // The flip keeps both endpoints in place, so joins are recomputed but the
                // overlapping-segment task is not started.
                refreshWallConnections(false);
                break;
            case Door:
            case Hole:
            case Window:
                if(!(drawElement instanceof DrawOverlayElement)){
                    Timber.e("Element not an overlay element");
                    return false;
                }
                DrawOverlayElement overlayElement = (DrawOverlayElement)drawElement;
                int iParent = overlayElement.getParentIndex();
                Wall parentWall = (Wall) getDrawElement2Point(iParent, Constants.DrawElementType.Wall);
                if(parentWall == null){
                    Timber.e("Bad parent for flipping child nodes");
                    return false;
                }
                // The child's own node order feeds into the offsets the parent stores for it.
                refreshWallOffsets(parentWall);
                break;
            case NoTypeElement:
                if(!(drawElement instanceof NoTypeElement)){
                    Timber.e("Element not a no type element");
                    return false;
                }
                refreshNoTypeElementConnections();
                break;
            default:
                Timber.e("Bad draw element type for flipping nodes");
                return false;
        }
        refreshScreenElements();
        return true;
    }

    /**
     * A bad child is logged and skipped so the remaining children still get fresh offsets. The
     * result is false if any child failed.
     */
    private boolean refreshWallOffsets(Wall wall){
        /* Updates the positions of the offset for each child (door, hole, window), which must be
         * done whenever wall nodes are being moved around the screen. */
        boolean success = true;
        for(WallChildPair childPair : wall.getChildren()) {
            DrawElement2Point tmp = getDrawElement2Point(childPair.iChild, childPair.elementType);
            if(tmp == null){
                Timber.e("Bad wall child");
                success = false;
                continue;
            }
            Triplet<Float, Float, Boolean> updateOffset = GeometryTools.calcOffsets(tmp, wall);
            boolean updateOffsetSuccess = wall.updateOffsets(childPair.iChild, childPair.elementType,
                    new WallOffsetTriplet(updateOffset));
            if(!updateOffsetSuccess) {
                Timber.e("Failed to update offsets for wall: %s", wall);
                success = false;
            }
        }
        return success;
    }

    /**
     * Overlay elements are checked first with the segment their new length would produce, then
     * resized by the room. Their offsets in the parent wall are updated at the index the room
     * returns. Walls go through trySetWallLength, which also moves connected walls. The screen is
     * refreshed only on success.
     */
    public boolean trySetLength(DrawElement drawElement, Constants.DrawElementType drawElementType, float newLength){
        if(drawElement == null){
            Timber.e("Bad element for setting length");
            return false;
        }
        if(newLength <= 0)
            Timber.e("Length passed to setting length is <= 0");
        int index;
        Timber.i("Trying to set length for: %s", drawElement);
        switch (drawElementType){
            case Wall:
                if(!(drawElement instanceof Wall)){
                    Timber.e("Element not a wall (try set length)");
                    return false;
                }
                Wall wall = (Wall)drawElement;
                index = trySetWallLength(wall, newLength);
                break;
            case Door:
                if(!(drawElement instanceof Door)){
                    Timber.e("Element not a door (try set length)");
                    return false;
                }
                Door door = (Door)drawElement;
                // Refused before any change, so a disallowed length leaves the door untouched.
                if(!isNewOverlayElementLengthAllowed(door, Constants.DrawElementType.Door, newLength))
                    return false;
                index = room.trySetDoorLength(door, newLength);
                Wall parentWall = (Wall) getDrawElement2Point(door.getParentIndex(), Constants.DrawElementType.Wall);
                if(parentWall == null){
                    Timber.e("Door has bad parent");
                    return false;
                }
                // A resized door keeps its place on the wall, but its distances to both wall ends
                // change and must be stored again.
                Triplet<Float, Float, Boolean> updateDoorOffset = GeometryTools.calcOffsets(door, parentWall);
                if(!parentWall.updateOffsets(index, Constants.DrawElementType.Door,
                        new WallOffsetTriplet(updateDoorOffset)))
                    Timber.e("Failed to update door offsets");
                break;
            case Hole:
                if(!(drawElement instanceof Hole)){
                    Timber.e("Element not a hole (try set length)");
                    return false;
                }
                Hole hole = (Hole)drawElement;
                if(!isNewOverlayElementLengthAllowed(hole, Constants.DrawElementType.Hole, newLength))
                    return false;
                index = room.trySetHoleLength(hole, newLength);
                Wall parentHole = (Wall) getDrawElement2Point(hole.getParentIndex(), Constants.DrawElementType.Wall);
                if(parentHole == null){
                    Timber.e("Hole has bad parent");
                    return false;
                }
                Triplet<Float, Float, Boolean> updateHoleOffset = GeometryTools.calcOffsets(hole, parentHole);
                if(!parentHole.updateOffsets(index, Constants.DrawElementType.Hole,
                        new WallOffsetTriplet(updateHoleOffset)))
                    Timber.e("Failed to update hole offsets");
                break;
            case Window:
                if(!(drawElement instanceof Window)){
                    Timber.e("Element not a window (try set length)");
                    return false;
                }
                Window window = (Window)drawElement;
                if(!isNewOverlayElementLengthAllowed(window, Constants.DrawElementType.Window, newLength))
                    return false;
                index = room.trySetWindowLength(window, newLength);
                Wall parentWindow = (Wall) getDrawElement2Point(window.getParentIndex(), Constants.DrawElementType.Wall);
                if(parentWindow == null){
                    Timber.e("Hole has bad parent");
                    return false;
                }
                Triplet<Float, Float, Boolean> updateWindowOffset = GeometryTools.calcOffsets(window, parentWindow);
                if(!parentWindow.updateOffsets(index, Constants.DrawElementType.Window,
                        new WallOffsetTriplet(updateWindowOffset)))
                    Timber.e("Failed to update window offsets");
                break;
            case NoTypeElement:
                if(!(drawElement instanceof NoTypeElement)){
                    Timber.e("Element not a no type element (try set length)");
                    return false;
                }
                NoTypeElement noTypeElement = (NoTypeElement)drawElement;
                // No type elements are resized without collision checks. Only their connections
                // are rebuilt.
                index = room.trySetNoTypeElementLength(noTypeElement, newLength);
                refreshNoTypeElementConnections();
                break;
            default:
                Timber.e("Bad element type (try set length)");
                return false;
        }
        // -1 means the room could not find or resize the element, so no refresh is done.
        if(index == -1){
            Timber.w("Could not set elem type = %s length to: %f", drawElementType, newLength);
            return false;
        }
        refreshScreenElements();
        return true;
    }

    /**
     * The room changes the length. The wall itself is marked with false, meaning its second node
     * moved. The walls joined to it, as reported by getNextWalls together with which node of each
     * moved, are added. All their children are slid with setLength true, so the user is told about
     * removed children.
     */
    private int trySetWallLength(Wall wall, float newLength){
        int iWall = room.trySetWallLength(wall, newLength);
        if(iWall == -1)
            return -1;
        List<Wall> affectedWalls = new ArrayList<>();
        List<Boolean> updateNode1 = new ArrayList<>();
        affectedWalls.add(wall);
        updateNode1.add(false);
        // Each pair gives a connected wall and whether its first node was the one dragged along.
        List<Pair<Wall, Boolean>> connectedWallsWithUpdateNodes = room.getNextWalls(wall);
        for(Pair<Wall, Boolean> pair : connectedWallsWithUpdateNodes){
            affectedWalls.add(pair.elem1);
            updateNode1.add(pair.elem2);
        }
        Timber.i("Set length for wall: %s, #affected walls = %d", wall, affectedWalls.size());
        if(!updateWallChildrenBasedOnOffsets(affectedWalls, updateNode1, true))
            Timber.e("Failed to update children after setting wall length");
        refreshWallConnections(true);
        return iWall;
    }

    /**
     * The connection graph is rebuilt synchronously. The overlapping-segment work is optional and
     * runs on a background task.
     */
    private void refreshWallConnections(boolean refreshOverlapping){
        if(room == null){
            Timber.e("Cannot refresh room connections when there is no active room");
            return;
        }
        room.refreshConnectedWalls();
        if(refreshOverlapping) {
            // Overlapping segments are refreshed in a background thread
            refreshRoomOverlappingSegmentsInBackground();
        }
    }

    private void refreshNoTypeElementConnections(){
        if(room == null){
            Timber.e("Cannot refresh room connections when there is no active room");
            return;
        }
        room.refreshConnectedNoTypeElements();
    }

    /**
     * Runs on AsyncTask's shared thread pool, so several refreshes can run in parallel. The task
     * receives this model, the listener and the room.
     */
    private void refreshRoomOverlappingSegmentsInBackground(){
        /* Identifies segments that are overlapping between walls. */
        new OverlappingSegmentsRefresherTask(this, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, room);
    }

    /**
     * Validates only the first tap of a two-node element. A wall may not start anywhere on a door,
     * hole or window, endpoints included. An overlay must start on a wall and may touch, but not
     * fall inside, an existing overlay. Each refusal shows a message, and all other types are
     * always allowed.
     */
    public boolean canStartAddingElement(Point2I startNodePos, Constants.DrawElementType drawElementType){
        if(room == null){
            Timber.e("Cannot start adding element because the room is not instantiated");
            return false;
        }
        boolean overlap;

        // For wall: cannot start inside an overlay element
        // Overlay: cannot start anywhere below an already existing overlay
        switch(drawElementType){
            case Wall:
                overlap = GeometryTools.positionHasOverlapWith(startNodePos, room.getDoors(), -1, elementBelongingnessDistancePrecision);
                if(overlap){
                    String msg = ModificationMessageFactory.getElementIsOverlappingMsg(context, drawElementType);
                    listener.onShowSnackbarRequested(msg, -1);
                    return false;
                }
                overlap = GeometryTools.positionHasOverlapWith(startNodePos, room.getHoles(), -1, elementBelongingnessDistancePrecision);
                if(overlap){
                    String msg = ModificationMessageFactory.getElementIsOverlappingMsg(context, drawElementType);
                    listener.onShowSnackbarRequested(msg, -1);
                    return false;
                }
                overlap = GeometryTools.positionHasOverlapWith(startNodePos, room.getWindows(), -1, elementBelongingnessDistancePrecision);
                if(overlap){
                    String msg = ModificationMessageFactory.getElementIsOverlappingMsg(context, drawElementType);
                    listener.onShowSnackbarRequested(msg, -1);
                    return false;
                }
                break;
            case Door:
            case Hole:
            case Window:
                overlap = GeometryTools.positionHasOverlapWith(startNodePos, room.getWalls(), -1, elementBelongingnessDistancePrecision);
                if(!overlap) {
                    // The node is supposed to be inside a wall
                    String msg = ModificationMessageFactory.getOverlayElementStartNotInWallMsg(context, drawElementType);
                    listener.onShowSnackbarRequested(msg, -1);
                    return false;
                }
                // The no-endpoint test lets a new door start exactly where another overlay ends.
                overlap = GeometryTools.positionHasOverlapWithNoEndpoints(startNodePos, room.getDoors(), -1, elementBelongingnessDistancePrecision);
                if(overlap){
                    String msg = ModificationMessageFactory.getElementIsOverlappingMsg(context, drawElementType);
                    listener.onShowSnackbarRequested(msg, -1);
                    return false;
                }
                overlap = GeometryTools.positionHasOverlapWithNoEndpoints(startNodePos, room.getHoles(), -1, elementBelongingnessDistancePrecision);
                if(overlap){
                    String msg = ModificationMessageFactory.getElementIsOverlappingMsg(context, drawElementType);
                    listener.onShowSnackbarRequested(msg, -1);
                    return false;
                }
                overlap = GeometryTools.positionHasOverlapWithNoEndpoints(startNodePos, room.getWindows(), -1, elementBelongingnessDistancePrecision);
                if(overlap){
                    String msg = ModificationMessageFactory.getElementIsOverlappingMsg(context, drawElementType);
                    listener.onShowSnackbarRequested(msg, -1);
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Only requires a loaded room. The node, type and message flag are not checked, so any custom
     * object position is accepted.
     */
    public boolean canAddElement(Point2I nodeForOneNodeDrawElement, Constants.DrawElementType drawElementType, boolean showReasonMessage){
        if(room == null){
            Timber.e("Cannot add element because container are not instantiaced!");
            return false;
        }
        return true;
    }

    /**
     * Zero-length segments are refused for every type. Walls must not duplicate or cross existing
     * walls. Overlays must lie on a wall and not cross any door, hole or window. No type elements
     * are always accepted. Custom objects and unknown types are refused here.
     */
    public boolean canAddElement(Point2I currentNodePos, Point2I nextNodePos, Constants.DrawElementType drawElementType, boolean showReasonMessage){
        // Overlay elements cannot be added if the segment does not belong to a wall
        if(room == null){
            Timber.e("Cannot add element because the containers are not instantiated!");
            return false;
        }
        if(currentNodePos.equals(nextNodePos)){
            Timber.w("Abstract element positions are equal");
            return false;
        }
        switch(drawElementType){
            case Wall:
                // null means no wall is exempt from the duplicate and intersection tests.
                if(!isWallAllowed(currentNodePos, nextNodePos, null)){
                    Timber.w("The wall is not allowed");
                    return false;
                }
                break;
            case Door:
                if(!isOverlayElementAllowed(currentNodePos, nextNodePos, null, Constants.DrawElementType.Door, showReasonMessage)){
                    Timber.w("The door is not allowed");
                    return false;
                }
                break;
            case Hole:
                if(!isOverlayElementAllowed(currentNodePos, nextNodePos, null, Constants.DrawElementType.Hole, showReasonMessage)){
                    Timber.w("The hole is not allowed");
                    return false;
                }
                break;
            case Window:
                if(!isOverlayElementAllowed(currentNodePos, nextNodePos, null, Constants.DrawElementType.Window, showReasonMessage)){
                    Timber.w("The window is not allowed");
                    return false;
                }
                break;
            case NoTypeElement:
                return true;
            default:
                return false;
        }
        return true;
    }

    /**
     * Every wall whose node moves is excluded from the comparisons, because those walls move
     * together and their old geometry must not block the new one. Indexes are validated before any
     * wall is tested, and each moved wall is then checked with its new node in place.
     */
    private boolean canMoveWallNodes(Point2I newNodePos, Map<Integer, Boolean> iNodeMap){
        // Checks that every affected wall would still be allowed with the moved node
        Set<Integer> affectedWallIndexes = new TreeSet<>();
        List<Wall> allWalls = room.getWalls();
        for(Map.Entry<Integer, Boolean> entry : iNodeMap.entrySet()){
            int iWall = entry.getKey();
            if(iWall < 0 || iWall >= allWalls.size()){
                Timber.e("Bad wall index for moving nodes = %d", iWall);
                return false;
            }
            affectedWallIndexes.add(iWall);
        }
        for(Map.Entry<Integer, Boolean> entry : iNodeMap.entrySet()){
            Wall wallToBeModified = allWalls.get(entry.getKey());
            boolean checkFirstNode = entry.getValue();
            if(checkFirstNode){
                if(!isWallAllowed(newNodePos, wallToBeModified.getNode2Pos(), affectedWallIndexes)){
                    return false;
                }
            }
            else{
                if(!isWallAllowed(wallToBeModified.getNode1Pos(), newNodePos, affectedWallIndexes)){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The duplicate test always runs. The intersection test is skipped when the user preference
     * allows intersecting walls. Endpoint contacts are not counted, so walls may share a corner.
     * Indexes in ignoreItems are skipped in both tests.
     */
    private boolean isWallAllowed(Point2I currentWallNode1, Point2I currentWallNode2, Set<Integer> ignoreItems){
        // Checks whether the wall overlaps or intersects with any other walls. Optionally ignores a set of wall indexes
        if(currentWallNode1 == null || currentWallNode2 == null){
            Timber.i("Null wall positions are not allowed");
            return false;
        }
        List<Wall> allWalls = room.getWalls();
        // A temporary wall is built only so arePositionsEqual can compare it with the existing
        // walls.
        Wall tmp = new Wall(currentWallNode1, currentWallNode2, implicitGridMultiplier);
        Timber.i("Checking if wall is allowed against #walls = %d", allWalls.size());
        if(ignoreItems != null){
            for(int i = 0; i < allWalls.size(); i++){
                if(ignoreItems.contains(i))
                    continue;
                Wall existingWall = allWalls.get(i);
                if(tmp.arePositionsEqual(existingWall)){
                    Timber.w("Equal walls");
                    String msg = ModificationMessageFactory.getElementIsFullyOverlappingMsg(context, Constants.DrawElementType.Wall);
                    listener.onShowSnackbarRequested(msg, -1);
                    return false;
                }
            }
        }
        else{
            for(Wall existingWall : allWalls)
                if(tmp.arePositionsEqual(existingWall)){
                    Timber.w("Equal walls");
                    String msg = ModificationMessageFactory.getElementIsFullyOverlappingMsg(context, Constants.DrawElementType.Wall);
                    listener.onShowSnackbarRequested(msg, -1);
                    return false;
                }
        }
        // With intersecting walls allowed, only exact duplicates are rejected.
        if(UserPreferenceCache.getInstance().getIntersectingWalls())
            return true;
        if(ignoreItems != null){
            for(int i = 0; i < allWalls.size(); i++){
                if(ignoreItems.contains(i))
                    continue;
                Wall existingWall = allWalls.get(i);
                if(GeometryTools.lineSegmentsIntersectNoEndpoints(tmp.getNode1Pos(), tmp.getNode2Pos(), existingWall.getNode1Pos(),
                        existingWall.getNode2Pos(), elementBelongingnessDistancePrecision)){
                    String msg = ModificationMessageFactory.getElementIsIntersectingMsg(context, Constants.DrawElementType.Wall);
                    listener.onShowSnackbarRequested(msg, -1);
                    return false;
                }
            }
        }
        else{
            for(int i = 0; i < allWalls.size(); i++){
                Wall existingWall = allWalls.get(i);
                if(GeometryTools.lineSegmentsIntersectNoEndpoints(tmp.getNode1Pos(), tmp.getNode2Pos(), existingWall.getNode1Pos(),
                        existingWall.getNode2Pos(), elementBelongingnessDistancePrecision)){
                    String msg = ModificationMessageFactory.getElementIsIntersectingMsg(context, Constants.DrawElementType.Wall);
                    listener.onShowSnackbarRequested(msg, -1);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * First the segment must lie on some wall; only that refusal is gated by showReasonMessage.
     * Then it must not cross the interior of any door, hole or window. original is skipped only in
     * the list of its own type, so a door being moved or resized is not compared with itself.
     */
    private boolean isOverlayElementAllowed(Point2I currentOverlayNode1, Point2I currentOverlayNode2,
                                            DrawElement2Point original, Constants.DrawElementType drawElementType, boolean showReasonMessage){
        // The overlay element must belong to a wall and must not intersect with another overlay
        // element, except for the original
        if(currentOverlayNode1 == null || currentOverlayNode2 == null){
            Timber.i("Null overlay positions are not allowed");
            return false;
        }
        int iParent = GeometryTools.elementBelongsToWall(currentOverlayNode1, currentOverlayNode2, room.getWalls(), elementBelongingnessDistancePrecision);
        if(iParent == -1){
            Timber.i("Overlay element (%s, %s, %s) not allowed: not in wall", currentOverlayNode1, currentOverlayNode2, drawElementType);
            if(showReasonMessage){
                String msg = ModificationMessageFactory.getOverlayElementNotInWallMsg(context, drawElementType);
                listener.onShowSnackbarRequested(msg, -1);
            }
            return false;
        }
        else
            Timber.i("Overlay element (%s, %s, %s) allowed (partial check): in wall", currentOverlayNode1, currentOverlayNode2, drawElementType);
        List<Door> allDoors = room.getDoors();
        // The skip by equals applies only when editing an existing door. A new element passes null
        // and is compared with every door.
        if(drawElementType == Constants.DrawElementType.Door && original != null){
            for(int i = 0; i < allDoors.size(); i++){
                Door existingDoor = allDoors.get(i);
                if(original.equals(existingDoor))
                    continue;
                if(GeometryTools.lineSegmentsIntersectNoEndpoints(currentOverlayNode1, currentOverlayNode2, existingDoor.getNode1Pos(),
                        existingDoor.getNode2Pos(), elementBelongingnessDistancePrecision)){
                    String msg = ModificationMessageFactory.getElementIsIntersectingMsg(context, drawElementType);
                    listener.onShowSnackbarRequested(msg, -1);
                    return false;
                }
            }
        }
        else{
            for(int i = 0; i < allDoors.size(); i++){
                Door tmp = allDoors.get(i);
                if(GeometryTools.lineSegmentsIntersectNoEndpoints(currentOverlayNode1, currentOverlayNode2,
                        tmp.getNode1Pos(), tmp.getNode2Pos(), elementBelongingnessDistancePrecision)){
                    String msg = ModificationMessageFactory.getElementIsIntersectingMsg(context, drawElementType);
                    listener.onShowSnackbarRequested(msg, -1);
                    return false;
                }
            }
        }

        List<Hole> allHoles = room.getHoles();
        if(drawElementType == Constants.DrawElementType.Hole && original != null){
            for(int i = 0; i < allHoles.size(); i++){
                Hole existingHole = allHoles.get(i);
                if(original.equals(existingHole))
                    continue;
                if(GeometryTools.lineSegmentsIntersectNoEndpoints(currentOverlayNode1, currentOverlayNode2, existingHole.getNode1Pos(),
                        existingHole.getNode2Pos(), elementBelongingnessDistancePrecision)){
                    String msg = ModificationMessageFactory.getElementIsIntersectingMsg(context, drawElementType);
                    listener.onShowSnackbarRequested(msg, -1);
                    return false;
                }
            }
        }
        else{
            for(int i = 0; i < allHoles.size(); i++){
                Hole tmp = allHoles.get(i);
                if(GeometryTools.lineSegmentsIntersectNoEndpoints(currentOverlayNode1, currentOverlayNode2,
                        tmp.getNode1Pos(), tmp.getNode2Pos(), elementBelongingnessDistancePrecision)){
                    String msg = ModificationMessageFactory.getElementIsIntersectingMsg(context, drawElementType);
                    listener.onShowSnackbarRequested(msg, -1);
                    return false;
                }
            }
        }

        List<Window> allWindows = room.getWindows();
        if(drawElementType == Constants.DrawElementType.Window && original != null){
            for(int i = 0; i < allWindows.size(); i++){
                Window existingWindow = allWindows.get(i);
                if(original.equals(existingWindow))
                    continue;
                if(GeometryTools.lineSegmentsIntersectNoEndpoints(currentOverlayNode1, currentOverlayNode2, existingWindow.getNode1Pos(),
                        existingWindow.getNode2Pos(), elementBelongingnessDistancePrecision)){
                    String msg = ModificationMessageFactory.getElementIsIntersectingMsg(context, drawElementType);
                    listener.onShowSnackbarRequested(msg, -1);
                    return false;
                }
            }
        }
        else{
            for(int i = 0; i < allWindows.size(); i++){
                Window tmp = allWindows.get(i);
                if(GeometryTools.lineSegmentsIntersectNoEndpoints(currentOverlayNode1, currentOverlayNode2,
                        tmp.getNode1Pos(), tmp.getNode2Pos(), elementBelongingnessDistancePrecision)){
                    String msg = ModificationMessageFactory.getElementIsIntersectingMsg(context, drawElementType);
                    listener.onShowSnackbarRequested(msg, -1);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * The element keeps its first node and only the far end moves. It is passed as original so its
     * current extent does not block its own change.
     */
    private boolean isNewOverlayElementLengthAllowed(DrawElement2Point drawElement, Constants.DrawElementType drawElementType, float newLength){
        /* Gets the endpoint the element would have with the new length and calls
         * isOverlayElementAllowed with the resulting segment. */
        Point2I newEndpoint = drawElement.getNewLengthEndpoint(newLength);
        if(newEndpoint == null){
            Timber.e("New length endpoint is null");
            return false;
        }
        return isOverlayElementAllowed(drawElement.getNode1Pos(), newEndpoint, drawElement, drawElementType, true);
    }

    /**
     * The grid start depends only on cameraPos and curL, so this runs after every camera change
     * but not after element edits.
     */
    public void refreshScreenGrid(){
        /* Updates the potential screen coords of the grid start point and saves it to a variable.
         * This method is called whenever the screen positions have to be updated following a
         * change of the cameraState model. */
        gridStart = GeometryTools.findStartingScreenPoint(cameraState.cameraPos, cameraState.curL);
        Timber.d("Screen grid start point = %s", gridStart);
    }

    /**
     * Refreshes every mirrored list, then rebuilds the overlapping list. A size mismatch skips the
     * whole refresh and leaves the old coordinates in place, instead of indexing past the end of a
     * list.
     */
    public void refreshScreenElements(){
        // Updates the screen walls and overlay list
        if(room == null){
            Timber.w("Cannot refresh elements when room is null");
            return;
        }
        if(!areDrawElementListsEqual()){
            Timber.e("Fatal error: screen position lists are not equal, w = (%d, %d), d = (%d, %d)," +
                     " h = (%d, %d), win = (%d, %d), notype = (%d, %d)",
                    room.getWalls().size(), screenPositions.walls.size(),
                    room.getDoors().size(), screenPositions.doors.size(),
                    room.getHoles().size(), screenPositions.holes.size(),
                    room.getWindows().size(), screenPositions.windows.size(),
                    room.getNoTypeElements().size(), screenPositions.noTypeElements.size());
            return;
        }
        refreshScreenWalls();
        refreshScreenDoors();
        refreshScreenHoles();
        refreshScreenWindows();
        refreshScreenNoTypeElements();
        refreshScreenCustomObjects();
        // Runs last and clears its list first, since overlapping segments are not kept aligned
        // with any element list.
        refreshScreenOverlapping();
    }

    /**
     * The overlapping list is not part of this check because it is rebuilt rather than kept in
     * step.
     */
    private boolean areDrawElementListsEqual(){
        return room.getWalls().size() == screenPositions.walls.size() &&
               room.getDoors().size() == screenPositions.doors.size() &&
               room.getHoles().size() == screenPositions.holes.size() &&
               room.getWindows().size() == screenPositions.windows.size() &&
                room.getNoTypeElements().size() == screenPositions.noTypeElements.size() &&
                room.getCustomObjects().size() == screenPositions.customObjects.size();
    }

    /**
     * Overwrites the pairs in place by room index. This depends on the sizes already being equal.
     */
    private void refreshScreenWalls(){
        List<Wall> walls = room.getWalls();
        for(int i = 0; i < walls.size(); i++){
            Wall wall = walls.get(i);
            screenPositions.walls.get(i).elem1 = GeometryTools.abstractPointToScreenPoint(wall.getNode1Pos(), cameraState);
            screenPositions.walls.get(i).elem2 = GeometryTools.abstractPointToScreenPoint(wall.getNode2Pos(), cameraState);
        }
        Timber.d("Refreshed screen #walls = %d", screenPositions.walls.size());
    }

    private void refreshScreenDoors(){
        List<Door> doors = room.getDoors();
        for(int i = 0; i < doors.size(); i++){
            Door door = doors.get(i);
            screenPositions.doors.get(i).elem1 = GeometryTools.abstractPointToScreenPoint(door.getNode1Pos(), cameraState);
            screenPositions.doors.get(i).elem2 = GeometryTools.abstractPointToScreenPoint(door.getNode2Pos(), cameraState);
        }
        Timber.d("Refreshed screen #doors = %d", screenPositions.doors.size());
    }

    private void refreshScreenHoles(){
        List<Hole> holes = room.getHoles();
        for(int i = 0; i < holes.size(); i++){
            Hole hole = holes.get(i);
            screenPositions.holes.get(i).elem1 = GeometryTools.abstractPointToScreenPoint(hole.getNode1Pos(), cameraState);
            screenPositions.holes.get(i).elem2 = GeometryTools.abstractPointToScreenPoint(hole.getNode2Pos(), cameraState);
        }
        Timber.d("Refreshed screen #holes = %d", screenPositions.holes.size());
    }

    private void refreshScreenWindows(){
        List<Window> windows = room.getWindows();
        for(int i = 0; i < windows.size(); i++){
            Window window = windows.get(i);
            screenPositions.windows.get(i).elem1 = GeometryTools.abstractPointToScreenPoint(window.getNode1Pos(), cameraState);
            screenPositions.windows.get(i).elem2 = GeometryTools.abstractPointToScreenPoint(window.getNode2Pos(), cameraState);
        }
        Timber.d("Refreshed screen #windows = %d", screenPositions.windows.size());
    }

    private void refreshScreenNoTypeElements(){
        List<NoTypeElement> elements = room.getNoTypeElements();
        for(int i = 0; i < elements.size(); i++){
            NoTypeElement element = elements.get(i);
            screenPositions.noTypeElements.get(i).elem1 = GeometryTools.abstractPointToScreenPoint(element.getNode1Pos(), cameraState);
            screenPositions.noTypeElements.get(i).elem2 = GeometryTools.abstractPointToScreenPoint(element.getNode2Pos(), cameraState);
        }
    }

    /**
     * Writes into the existing Point2F objects rather than replacing them, so references obtained
     * from getScreenCustomObjects stay current.
     */
    private void refreshScreenCustomObjects(){
        List<CustomObject> objects = room.getCustomObjects();
        for(int i = 0; i < objects.size(); i++){
            CustomObject element = objects.get(i);
            Point2F p = GeometryTools.abstractPointToScreenPoint(element.getNodePos(), cameraState);
            screenPositions.customObjects.get(i).x = p.x;
            screenPositions.customObjects.get(i).y = p.y;
        }
    }

    /**
     * Package-private, unlike the other refresh helpers, so code in the same package can call it.
     * Each call discards the previous screen segments and converts the room's current overlapping
     * list.
     */
    void refreshScreenOverlapping(){
        /* Converts abstract coords for potentially overlapping segment to screen coords. */
        List<OverlappingSegment> allOverlapping = room.getOverlapping();
        screenPositions.overlapping.clear();
        for(int i = 0; i < allOverlapping.size(); i++) {
            screenPositions.overlapping.add(new Pair<>());
            OverlappingSegment segment = allOverlapping.get(i);
            screenPositions.overlapping.get(i).elem1 = GeometryTools.abstractPointToScreenPoint(segment.getNode1Pos(), cameraState);
            screenPositions.overlapping.get(i).elem2 = GeometryTools.abstractPointToScreenPoint(segment.getNode2Pos(), cameraState);
        }
        Timber.d("Refreshed screen #overlapping = %d", screenPositions.overlapping.size());
    }
}
