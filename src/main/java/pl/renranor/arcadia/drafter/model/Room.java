/*
 * Holds one drawn room as its photo, thumbnail and name plus ordered lists of walls, doors, holes,
 * windows, untyped elements and custom objects, and keeps the index links between those lists in
 * step as elements are inserted, removed or resized. Doors, holes and windows store a parent index
 * into the wall list, walls store child pairs whose iChild points into the door, hole or window
 * list, and two lists of connection lists run parallel to the wall and untyped-element lists.
 * Inserting at a position, and removing a wall, renumbers these links. The refresh methods rebuild
 * connections and overlaps from node positions, and length changes shift connected neighbours by
 * however far the moved end travelled. Identity rests on a random UUID, not on content.
 */
package pl.renranor.arcadia.drafter.model;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import pl.renranor.arcadia.drafter.global.Constants.DrawElementType;
import pl.renranor.arcadia.drafter.global.ElementTypeCache;
import pl.renranor.arcadia.drafter.global.interfaces.HasFullSizePhoto;
import pl.renranor.arcadia.drafter.global.interfaces.HasThumbnail;
import pl.renranor.arcadia.drafter.global.interfaces.HasUniqueId;
import pl.renranor.arcadia.drafter.global.interfaces.Nameable;
import pl.renranor.arcadia.drafter.surface.DynamicRoomState;
import pl.renranor.arcadia.drafter.surface.GeometryTools;
import pl.renranor.arcadia.drafter.surface.Point2I;
import pl.renranor.arcadia.drafter.utility.Pair;
import pl.renranor.arcadia.drafter.utility.StringUtil;

import timber.log.Timber;

/**
 * Class representing a room defined as a drawing and photo of inputted scheme
 */

public class Room implements HasFullSizePhoto, HasThumbnail, HasUniqueId, Nameable {

    /**
     * Two rooms are equal only when they are of exactly the same class and share the same UUID;
     * names, photos and drawn elements play no part, so an edited or renamed room still equals its
     * earlier reference.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;

        Room room = (Room) o;

        return id.equals(room.id);

    }

    /**
     * Hashes the UUID alone, matching equals, so the hash stays the same however the room's
     * contents change.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Returns the single state object created with the room, so every caller shares and mutates
     * the same instance.
     */
    public DynamicRoomState getDynamicState() {
        return dynamicState;
    }

    /**
     * Logs and string conversions show the room by its name; this is null when the constructor was
     * given null.
     */
    @Override
    public String toString() {
        return getName();
    }



    /**
     * Only the name is set here; the UUID is already assigned by the instance initializer at the
     * end of the class, which runs before this body, and every element list starts empty.
     */
    public Room(String _name)
    {
        name = _name;
    }

    @Override
    public String getFullSizePhotoName() {
        return this.photoName;
    }

    @Override
    public void setFullSizePhotoName(String value) {
        photoName = value;
    }

    @Override
    public Uri getFullSizePhotoPath() {
        return this.photoPath;
    }

    @Override
    public void setFullSizePhotoPath(Uri value) {
        this.photoPath = value;
    }

    @Override
    public Bitmap getThumbnail() {
        return this.thumbnail;
    }

    @Override
    public void setThumbnail(Bitmap value) {
        this.thumbnail = value;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String _name) {
        this.name = _name;
    }

    public List<Wall> getWalls() {
        return walls;
    }

    public List<Door> getDoors() {
        return doors;
    }

    public List<Hole> getHoles() {
        return holes;
    }

    public List<Window> getWindows() {
        return windows;
    }

    public List<NoTypeElement> getNoTypeElements() {
        return noTypeElements;
    }

    /**
     * Unlike the other element lists this field is not final and can be null, so it is created on
     * first access; other methods in this class call this getter before reading customObjects
     * directly for that reason.
     */
    public List<CustomObject> getCustomObjects()
    {
        if(customObjects == null)
            customObjects = new ArrayList<>();

        return customObjects;
    }

    public List<OverlappingSegment> getOverlapping() {
        return overlapping;
    }


    /**
     * Returns the end point of the most recently appended element of the given type: the second
     * node for two-node elements and the single node for custom objects. Null means that list is
     * empty or the type is not one of the six handled cases.
     */
    public Point2I getLastNode(DrawElementType drawElementType) {

        switch(drawElementType) {
            case Wall:
                if(walls.isEmpty())
                    return null;
                else
                    return walls.get(walls.size() - 1).getNode2Pos();
            case Door:
                if(doors.isEmpty())
                    return null;
                else
                    return doors.get(doors.size() - 1).getNode2Pos();
            case Hole:
                if(holes.isEmpty())
                    return null;
                else
                    return holes.get(holes.size() - 1).getNode2Pos();
            case Window:
                if(windows.isEmpty())
                    return null;
                else
                    return windows.get(windows.size() - 1).getNode2Pos();
            case NoTypeElement:
                if(noTypeElements.isEmpty())
                    return null;
                else
                    return noTypeElements.get(noTypeElements.size() - 1).getNode2Pos();
            case CustomObject:
                // The getter runs first so the direct field access in the else branch cannot meet
                // a null list.
                if(getCustomObjects().isEmpty())
                    return null;
                else
                    return customObjects.get(customObjects.size() - 1).getNodePos();

        }

        return null;
    }

    /**
     * Finds the wall by equality and turns its stored connection indexes into wall references,
     * returning a new list the caller may change without touching the stored links. Null is
     * returned both when the wall is not in the room and when walls and nextWalls have different
     * sizes.
     */
    public List<Pair<Wall, Boolean>> getNextWalls(Wall wall) // 2nd pair member - true = on 1st position, false = on 2nd position
    {
        // The two lists are indexed together, so position i in nextWalls only refers to wall i
        // while both have the same length.
        if(walls.size() != nextWalls.size()) {
            Timber.e("Bad wall connection list sizes");
            return null;
        }

        for(int i=0;i<walls.size();i++) {

            Wall currWall = walls.get(i);

            if(currWall.equals(wall)) {

                List<NextElementPair> nextElements = nextWalls.get(i);
                List<Pair<Wall, Boolean>> nextElementsCopy = new ArrayList<>();

                for(NextElementPair elem : nextElements) {
                    // Example: a stored pair (2, true) becomes (walls[2], true), meaning wall 2 is
                    // linked at its first node.
                    nextElementsCopy.add(new Pair<>(walls.get(elem.iElem), elem.isFirstNode));
                }

                return nextElementsCopy;
            }
        }

        return null;
    }

    /**
     * Inserts the wall and an empty connection list at the same position so the parallel lists
     * stay aligned, then raises every door, hole and window parent index at or above pos by one.
     * Example: with three walls, inserting at 1 leaves parent 0 alone and turns parents 1 and 2
     * into 2 and 3. Indexes stored inside other walls' connection lists are not renumbered here.
     */
    public int addWall(Wall wall, int pos){
        walls.add(pos, wall);
        nextWalls.add(pos, new ArrayList<>());

        // Runs after the insert because refreshParentIndexes checks pos and the shifted indexes
        // against the already grown wall count.
        refreshParentIndexes(pos, true);

        if(walls.size() != nextWalls.size()){
            Timber.e("Bad wall connection list sizes");
        }

        Timber.i("Added wall: %s, #walls = %d", wall, walls.size());
        return pos;
    }

    /**
     * Appending needs no parent-index refresh because every existing parent index lies below the
     * new last position, which is returned.
     */
    public int addWall(Wall wall){
        walls.add(wall);
        nextWalls.add(new ArrayList<>());

        if(walls.size() != nextWalls.size()){
            Timber.e("Bad wall connection list sizes");
        }

        Timber.i("Added wall: %s, #walls = %d", wall, walls.size());
        return walls.size() - 1;
    }

    /**
     * Removes the first wall equal to the argument together with its connection list, then lowers
     * door, hole and window parent indexes above that position by one. Returns the removed
     * position, or -1 when nothing matched, in which case no list changes.
     */
    public int tryRemoveWall(Wall wall)
    {
        int removedIndex = -1;

        for(int i=0;i<walls.size();i++){
            if(walls.get(i).equals(wall)){
                removedIndex = i;
                break;
            }
        }

        if(removedIndex >= 0){
            walls.remove(removedIndex);
            nextWalls.remove(removedIndex);

            refreshParentIndexes(removedIndex, false);

            if(walls.size() != nextWalls.size()){
                Timber.e("Bad wall connection list sizes");
            }
        }

        return removedIndex;
    }

    /**
     * Renumbers door, hole and window parent indexes after a wall insert or removal that has
     * already happened. The allowed index differs by direction: after an insert the new wall sits
     * inside the list, so index must be below the size; after a removal index may equal the new
     * size, as when the last wall was taken off.
     */
    private void refreshParentIndexes(int index, boolean isAdded){

        if (isAdded) {

            if (index < 0 || index >= walls.size()) {
                Timber.e("Bad wall index for refreshing parent indexes (added)");
                return;
            }

            Timber.i("Refreshing parent indexes (added), index = %d", index);
        }
        else {
            if (index < 0 || index > walls.size()) {
                Timber.e("Bad wall index for refreshing parent indexes (removed)");
                return;
            }

            Timber.i("Refreshing parent indexes (removed), index = %d", index);
        }

        for(Door door : doors) {

            int parentIndex = door.getParentIndex();

            if(isAdded) {

                if (parentIndex < index)
                    continue;

                // After an insert the wall count already includes the new wall, so a parent index
                // that was valid before stays below it once shifted; a result at or past the end
                // is logged and the element keeps its old index.
                int newIndex = parentIndex + 1;

                if(newIndex >= walls.size()) {
                    Timber.e("Bad new parent index");
                    continue;
                }

                door.setParentIndex(newIndex);
                Timber.d("Refreshed door parent index: %d -> %d", parentIndex, door.getParentIndex());

            }
            else
            {
                // Parents equal to the removed index are skipped along with lower ones, so such an
                // element keeps that number, which now names the wall that followed the removed
                // one.
                if (parentIndex <= index)
                    continue;

                int newIndex = parentIndex - 1;

                door.setParentIndex(newIndex);
                Timber.d("Refreshed door parent index: %d -> %d", parentIndex, door.getParentIndex());
            }
        }

        // Holes get the same renumbering as doors, with the same skip rules in each direction.
        for (Hole hole : holes) {

            int parentIndex = hole.getParentIndex();

            if(isAdded) {

                if (parentIndex < index)
                    continue;

                int newIndex = parentIndex + 1;

                if(newIndex >= walls.size()) {
                    Timber.e("Bad new parent index");
                    continue;
                }

                hole.setParentIndex(newIndex);
                Timber.d("Refreshed hole parent index: %d -> %d", parentIndex, hole.getParentIndex());

            }
            else
            {
                if (parentIndex <= index)
                    continue;

                int newIndex = parentIndex - 1;

                hole.setParentIndex(newIndex);
                Timber.d("Refreshed hole parent index: %d -> %d", parentIndex, hole.getParentIndex());
            }

        }

        // Windows get the same renumbering as doors and holes.
        for (Window window : windows) {

            int parentIndex = window.getParentIndex();

            if(isAdded) {

                if (parentIndex < index)
                    continue;

                int newIndex = parentIndex + 1;

                if(newIndex >= walls.size()) {
                    Timber.e("Bad new parent index");
                    continue;
                }

                window.setParentIndex(newIndex);
                Timber.d("Refreshed window index: %d -> %d", parentIndex, window.getParentIndex());

            }
            else
            {
                if (parentIndex <= index)
                    continue;

                int newIndex = parentIndex - 1;

                window.setParentIndex(newIndex);
                Timber.d("Refreshed window index: %d -> %d", parentIndex, window.getParentIndex());
            }
        }

    }

    /**
     * Inserts the door at index and raises every wall child pair of type Door that points at index
     * or later, so walls keep referring to the same door objects. Example: inserting at 1 turns
     * iChild 1 into 2 and leaves iChild 0. The door's own parent index is not touched.
     */
    public int addDoor(Door door, int index){
        doors.add(index, door);

        refreshChildIndexes(index, DrawElementType.Door, true);

        return index;
    }

    /**
     * Appending leaves existing child indexes valid, so no refresh is needed.
     */
    public int addDoor(Door door){
        doors.add(door);
        return doors.size() - 1;
    }

    /**
     * Removes the first equal door and returns its former position or -1. Wall child indexes are
     * not renumbered here; refreshChildIndexes with isAdded false does that for a given position.
     */
    public int tryRemoveDoor(Door door)
    {
        int removedIndex = -1;

        for(int i=0;i<doors.size();i++){
            if(doors.get(i).equals(door)){
                removedIndex = i;
                break;
            }
        }

        if(removedIndex >= 0)
            doors.remove(removedIndex);

        return removedIndex;
    }

    /**
     * Same insert-and-renumber as addDoor, applied to holes and Hole child pairs.
     */
    public int addHole(Hole hole, int index){
        holes.add(index, hole);

        refreshChildIndexes(index, DrawElementType.Hole, true);

        return index;
    }

    public int addHole(Hole hole){
        holes.add(hole);
        return holes.size() - 1;
    }

    /**
     * Removes the first equal hole and returns its position or -1, without renumbering wall child
     * pairs.
     */
    public int tryRemoveHole(Hole hole)
    {
        int removedIndex = -1;

        for(int i=0;i<holes.size();i++){
            if(holes.get(i).equals(hole)){
                removedIndex = i;
                break;
            }
        }

        if(removedIndex >= 0)
            holes.remove(removedIndex);

        return removedIndex;
    }

    /**
     * Same insert-and-renumber as addDoor, applied to windows and Window child pairs.
     */
    public int addWindow(Window window, int index){
        windows.add(index, window);

        refreshChildIndexes(index, DrawElementType.Window, true);

        return index;
    }

    public int addWindow(Window window){
        windows.add(window);
        return windows.size() - 1;
    }

    /**
     * Removes the first equal window and returns its position or -1, without renumbering wall
     * child pairs.
     */
    public int tryRemoveWindow(Window window)
    {
        int removedIndex = -1;

        for(int i=0;i<windows.size();i++){
            if(windows.get(i).equals(window)){
                removedIndex = i;
                break;
            }
        }

        if(removedIndex >= 0)
            windows.remove(removedIndex);

        return removedIndex;
    }

    /**
     * Walks every wall's child pairs and, for pairs of the given type only, adjusts iChild after
     * an insert or removal at index in that type's list. Example of a removal at 2: iChild 3
     * becomes 2, iChild 1 stays, and a pair still at 2 is logged and left as it is. Unlike the
     * parent refresh, index is not range-checked.
     */
    public void refreshChildIndexes(int index, DrawElementType drawElementType, boolean isAdded){

        if (isAdded) {

            Timber.i("Refreshing child indexes (added), index = %d, type = %s", index, drawElementType);

            for (Wall wall : walls) {

                for (WallChildPair pair : wall.getChildren()) {

                    if (pair.elementType != drawElementType)
                        continue;

                    int childIndex = pair.iChild;

                    if (childIndex < index)
                        continue;

                    int newIndex = childIndex + 1;

                    pair.iChild = newIndex;
                    Timber.d("Refreshed child index: %d -> %d", childIndex, newIndex);

                }
            }
        }
        else
        {
            Timber.i("Refreshing child indexes (removed), index = %d, type = %s", index, drawElementType);

            for (Wall wall : walls) {

                for (WallChildPair pair : wall.getChildren()) {

                    if (pair.elementType != drawElementType)
                        continue;

                    int childIndex = pair.iChild;

                    // A pair still naming the removed position has no element to follow, so it is
                    // reported and not changed.
                    if(childIndex == index)
                    {
                        Timber.e("Element was removed but index is still present");
                        continue;
                    }

                    if (childIndex <= index)
                        continue;

                    int newIndex = childIndex - 1;

                    pair.iChild = newIndex;
                    Timber.d("Refreshed child index: %d -> %d", childIndex, newIndex);

                }
            }
        }
    }


    /**
     * Inserts the element and an empty connection list at the same position to keep the two lists
     * aligned; indexes held in other elements' connection lists are not renumbered here.
     */
    public int addNoTypeElement(NoTypeElement elem, int index){
        noTypeElements.add(index, elem);
        nextNoTypeElements.add(index, new ArrayList<>());

        if(noTypeElements.size() != nextNoTypeElements.size()){
            Timber.e("Bad no type element connection list sizes");
        }

        return index;
    }

    /**
     * Appends the element and its empty connection list together and returns the new last
     * position.
     */
    public int addNoTypeElement(NoTypeElement elem){
        noTypeElements.add(elem);
        nextNoTypeElements.add(new ArrayList<>());

        if(noTypeElements.size() != nextNoTypeElements.size()){
            Timber.e("Bad no type element connection list sizes");
        }

        return noTypeElements.size() - 1;
    }

    /**
     * Removes the first equal element together with its connection list at the same position, and
     * returns that position or -1 when nothing matched.
     */
    public int tryRemoveNoTypeElement(NoTypeElement element)
    {
        int removedIndex = -1;

        for(int i=0;i<noTypeElements.size();i++){
            if(noTypeElements.get(i).equals(element)){
                removedIndex = i;
                break;
            }
        }

        if(removedIndex >= 0){
            noTypeElements.remove(removedIndex);
            nextNoTypeElements.remove(removedIndex);

            if(noTypeElements.size() != nextNoTypeElements.size()){
                Timber.e("Bad no type element connection list sizes");
            }
        }

        return removedIndex;
    }


    /**
     * Goes through the getter so the list exists; pos must lie between 0 and the current size or
     * ArrayList.add throws IndexOutOfBoundsException.
     */
    public int addCustomObject(CustomObject obj, int pos){
        getCustomObjects().add(pos, obj);
        return pos;
    }

    public int addCustomObject(CustomObject obj){
        getCustomObjects().add(obj);
        // The getter call just above guarantees customObjects is not null here.
        return customObjects.size() - 1;
    }

    public int tryRemoveCustomObject(CustomObject obj)
    {
        int removedIndex = -1;

        for(int i=0;i<getCustomObjects().size();i++){
            if(customObjects.get(i).equals(obj)){
                removedIndex = i;
                break;
            }
        }

        if(removedIndex >= 0)
            customObjects.remove(removedIndex);

        return removedIndex;
    }

    /**
     * Reapplies type-dependent properties to each wall, door, hole and window by looking up its
     * type name for that element kind in the shared ElementTypeCache. Elements whose type has no
     * cached properties are left untouched, and a failed apply is logged without stopping the
     * loop. Untyped elements and custom objects are not visited.
     */
    void refreshElementProperties()
    {
        for (Wall wall : walls) {

            String type = wall.getTypeName();

            ElementProperties properties = ElementTypeCache.getInstance().getElementPropertiesForTypeName(type, DrawElementType.Wall);

            if(properties != null) {
                if (!ElementProperties.setProperties(wall, properties))
                    Timber.e("Failed to set properties for: %s", wall);
            }
        }

        Timber.i("Refreshed #walls = %d", walls.size());


        for (Door door : doors) {

            String type = door.getTypeName();

            ElementProperties properties = ElementTypeCache.getInstance().getElementPropertiesForTypeName(type, DrawElementType.Door);

            if(properties != null) {
                if (!ElementProperties.setProperties(door, properties))
                    Timber.e("Failed to set properties for: %s", door);
            }
        }

        Timber.i("Refreshed #doors = %d", doors.size());


        for (Hole hole : holes) {

            String type = hole.getTypeName();

            ElementProperties properties = ElementTypeCache.getInstance().getElementPropertiesForTypeName(type, DrawElementType.Hole);

            if(properties != null) {
                if (!ElementProperties.setProperties(hole, properties))
                    Timber.e("Failed to set properties for: %s", hole);
            }
        }

        Timber.i("Refreshed #holes = %d", holes.size());


        for (Window window : windows) {

            String type = window.getTypeName();

            ElementProperties properties = ElementTypeCache.getInstance().getElementPropertiesForTypeName(type, DrawElementType.Window);

            if(properties != null) {
                if (!ElementProperties.setProperties(window, properties))
                    Timber.e("Failed to set properties for: %s", window);
            }
        }

        Timber.i("Refreshed #windows = %d", windows.size());
    }

    /**
     * Moves one end of the first matching wall back to prevPos, the first node when restoreFirst
     * is true and the second otherwise, and returns its index or -1. Unlike trySetWallLength,
     * connected walls are not shifted along.
     */
    public int tryRestoreWallNode(Wall wall, boolean restoreFirst, Point2I prevPos)
    {
        Timber.i("Restoring wall node to: %s (first = %b) for: %s", prevPos, restoreFirst, wall);

        for(int i=0;i<walls.size();i++){
            Wall w = walls.get(i);

            if(w.equals(wall)){

                if(restoreFirst)
                    w.setNode1Pos(prevPos);
                else
                    w.setNode2Pos(prevPos);

                return i;
            }
        }

        return -1;
    }


    /**
     * Same node restore for doors; returns the door's index or -1.
     */
    public int tryRestoreDoorNode(Door door, boolean restoreFirst, Point2I prevPos)
    {
        Timber.i("Restoring door node to: %s (first = %b) for: %s", prevPos, restoreFirst, door);

        for(int i=0;i<doors.size();i++){
            Door d = doors.get(i);

            if(d.equals(door)){

                if(restoreFirst)
                    d.setNode1Pos(prevPos);
                else
                    d.setNode2Pos(prevPos);

                return i;
            }
        }

        return -1;
    }

    /**
     * Same node restore for holes; returns the hole's index or -1.
     */
    public int tryRestoreHoleNode(Hole hole, boolean restoreFirst, Point2I prevPos)
    {
        Timber.i("Restoring hole node to: %s (first = %b) for: %s", prevPos, restoreFirst, hole);

        for(int i=0;i<holes.size();i++){
            Hole h = holes.get(i);

            if(h.equals(hole)){

                if(restoreFirst)
                    h.setNode1Pos(prevPos);
                else
                    h.setNode2Pos(prevPos);

                return i;
            }
        }

        return -1;
    }

    /**
     * Same node restore for windows; returns the window's index or -1.
     */
    public int tryRestoreWindowNode(Window window, boolean restoreFirst, Point2I prevPos)
    {
        Timber.i("Restoring window node to: %s (first = %b) for: %s", prevPos, restoreFirst, window);

        for(int i=0;i<windows.size();i++){
            Window w = windows.get(i);

            if(w.equals(window)){

                if(restoreFirst)
                    w.setNode1Pos(prevPos);
                else
                    w.setNode2Pos(prevPos);

                return i;
            }
        }

        return -1;
    }


    /**
     * Same node restore for untyped elements, without moving their connected neighbours.
     */
    public int tryRestoreNoTypeElementNode(NoTypeElement element, boolean restoreFirst, Point2I prevPos)
    {
        Timber.i("Restoring notype node to: %s (first = %b) for: %s", prevPos, restoreFirst, element);

        for(int i=0;i<noTypeElements.size();i++){
            NoTypeElement e = noTypeElements.get(i);

            if(e.equals(element)){

                if(restoreFirst)
                    e.setNode1Pos(prevPos);
                else
                    e.setNode2Pos(prevPos);

                return i;
            }
        }

        return -1;
    }

    /**
     * Custom objects have a single node, so only that position is restored.
     */
    public int tryRestoreCustomObjectNode(CustomObject obj, Point2I prevPos)
    {
        Timber.i("Restoring custom object to %s (for: %s", prevPos, obj);

        for(int i=0;i<getCustomObjects().size();i++){
            CustomObject o = customObjects.get(i);

            if(o.equals(obj)){

                o.setNodePos(prevPos);
                return i;
            }
        }

        return -1;
    }

    /**
     * Applies the new length to the first matching wall, then moves every directly connected wall
     * end by the same amount its second node moved. Example: if the second node goes from (100, 0)
     * to (150, 0), the shift is (50, 0) and each linked node moves by (50, 0). Returns the wall's
     * index, or -1 when no wall matches or the shift overflows.
     */
    public int trySetWallLength(Wall wall, float newLength)
    {
        Timber.i("Setting wall length = %.2f for: %s", newLength, wall);

        for(int i=0;i<walls.size();i++){
            Wall w = walls.get(i);

            if(w.equals(wall)){

                // Copied before setLength so the old position survives whatever setLength does to
                // the stored point.
                Point2I prevNode2Pos = new Point2I(w.getNode2Pos());

                w.setLength(newLength);

                Point2I shift;

                try {
                    shift = Point2I.subtract(w.getNode2Pos(), prevNode2Pos);
                }
                catch (ArithmeticException e)
                {
                    Timber.e(e, "Overflow occurred when calculating the wall shift");
                    return -1;
                }

                Timber.i("Shifted 2nd node: %s -> %s, shift = %s", prevNode2Pos, w.getNode2Pos(), shift);
                shiftConnectedWalls(i, shift);

                return i;
            }
        }

        return -1;
    }

    /**
     * Moves the linked end of each wall listed in nextWalls for the fixed wall: the first node
     * when the pair says isFirstNode, otherwise the second. Only direct neighbours move; their own
     * connections are not followed. Indexes outside the wall list are logged and skipped.
     */
    private void shiftConnectedWalls(int fixedWallIndex, Point2I shift)
    {
        List<NextElementPair> nextWallList = nextWalls.get(fixedWallIndex);

        Timber.i("Shifting connected walls for wall: i = %d, #next = %d, shift = %s", fixedWallIndex, nextWallList.size(), shift);

        for(NextElementPair pair : nextWallList)
        {
            int iWall = pair.iElem;

            if(iWall >= 0 && iWall < walls.size())
            {
                Wall w = walls.get(iWall);
                if(pair.isFirstNode) {
                    Timber.i("Shifting 1st position for wall i = %d (1st = %s, 2nd = %s) by %s", iWall, w.getNode1Pos(), w.getNode2Pos(), shift);
                    w.shiftPosition(shift, true, false);
                }
                else {
                    Timber.i("Shifting 2nd position for wall i = %d (1st = %s, 2nd = %s) by %s", iWall, w.getNode1Pos(), w.getNode2Pos(), shift);
                    w.shiftPosition(shift, false, true);
                }
            }
            else
            {
                Timber.e("Bad next wall index = %d", iWall);
            }
        }
    }

    /**
     * Rebuilds every connection list from positions: wall j is linked to wall i when i's second
     * node equals j's first node (isFirstNode true) or, failing that, j's second node (false).
     * Node 1 of wall i is never compared, so links run only from a wall's second end. Example:
     * wall 0 (0,0)-(100,0) and wall 1 (100,0)-(100,50) give list 0 = [(1, true)] and an empty list
     * 1.
     */
    public void refreshConnectedWalls()
    {
        Timber.w("Refreshing connected walls");

        // With mismatched sizes the lists cannot be indexed together, so nothing is rebuilt and
        // the old links stay.
        if (nextWalls.size() != walls.size())
            {
                Timber.e("Bad wall connection list sizes");
                return;
            }

        for(int i=0; i<walls.size(); i++)
        {
            List<NextElementPair> nextWallList = nextWalls.get(i);
            // Cleared in place so the list object stored at position i is reused rather than
            // replaced.
            nextWallList.clear();

            Wall wi = walls.get(i);

            for(int j=0;j<walls.size();j++)
            {
                if(j == i)
                    continue;

                Wall wj = walls.get(j);

                if(wi.getNode2Pos().equals(wj.getNode1Pos())) {
                    NextElementPair pair = new NextElementPair(j, true);
                    nextWallList.add(pair);
                    Timber.d("Added next wall: %d -> %d (1st)", i, j);
                }
                else if (wi.getNode2Pos().equals(wj.getNode2Pos())) {
                    NextElementPair pair = new NextElementPair(j, false);
                    nextWallList.add(pair);
                    Timber.d("Added next wall: %d -> %d (2nd)", i, j);
                }
            }

            Timber.d("Wall %d, 1st pos = %s, 2nd pos = %s, #next = %s (# = %d)", i,
                    wi.getNode1Pos(), wi.getNode2Pos(), StringUtil.iterableToString(nextWallList), nextWallList.size());
        }
    }


    /**
     * Recomputes from scratch the stretches where two walls lie on top of each other and returns
     * how many were found. Each unordered wall pair is tested once and counts when GeometryTools
     * reports the segments parallel and intersecting. Synchronized so two callers cannot
     * interleave clearing and filling the shared list; the other methods here are not
     * synchronized.
     */
    public synchronized int refreshOverlappingSegments()
    {
        Timber.i("Refreshing overlapping segments");

        overlapping.clear();

        for(int i=0;i<walls.size();i++)
        {
            Wall wall1 = walls.get(i);

            for(int j=i+1;j<walls.size();j++)
            {
                Wall wall2 = walls.get(j);

                Point2I W1P1 = wall1.getNode1Pos();
                Point2I W1P2 = wall1.getNode2Pos();

                Point2I W2P1 = wall2.getNode1Pos();
                Point2I W2P2 = wall2.getNode2Pos();

                if(GeometryTools.lineSegmentsParallel(W1P1, W1P2, W2P1, W2P2))
                {
                    if(GeometryTools.lineSegmentsIntersect(W1P1, W1P2, W2P1, W2P2))
                    {
                        Timber.i("Found collinear walls: %d, %d", i, j);

                        // Once the four end points of two overlapping collinear segments are
                        // ordered along their line, the second and third points bound the shared
                        // part. Example: (0,0)-(100,0) and (50,0)-(150,0) sort to x = 0, 50, 100,
                        // 150, giving the overlap (50,0)-(100,0).
                        List<Point2I> points = Arrays.asList(W1P1, W1P2, W2P1, W2P2);

                        boolean sortByX;

                        // A vertical first wall has all its points at one x, so ordering must use
                        // y; the second wall must then be vertical too, otherwise the pair is
                        // skipped.
                        if(wall1.getNode1Pos().x == wall1.getNode2Pos().x)
                        {
                            if(wall2.getNode1Pos().x != wall2.getNode2Pos().x)
                            {
                                Timber.e("Points are not collinear after all");
                                continue;
                            }

                            Timber.i("Using Y for overlaps");
                            sortByX = false;
                        }
                        else{
                            Timber.i("Using X for overlaps");
                            sortByX = true;
                        }

                        Point2I.sortPoints(points, sortByX);

                        Point2I overlapBegin = points.get(1);
                        Point2I overlapEnd = points.get(2);

                        // Walls that only touch end to end yield equal middle points and no
                        // segment.
                        if(overlapBegin.equals(overlapEnd))
                            continue;

                        Timber.i("Adding overlapping segment: (%s, %s)", overlapBegin, overlapEnd);

                        OverlappingSegment segment = new OverlappingSegment(overlapBegin, overlapEnd, -1);
                        overlapping.add(segment);
                    }
                }
            }
        }

        Timber.i("Current #overlapping = %d", overlapping.size());
        return overlapping.size();
    }

    /**
     * Same procedure as trySetWallLength for untyped elements and their own connection lists; on
     * overflow the new length stays set and -1 is returned.
     */
    public int trySetNoTypeElementLength(NoTypeElement element, float newLength)
    {
        Timber.i("Setting no type elem length = %.2f for: %s", newLength, element);

        for(int i=0;i<noTypeElements.size();i++){
            NoTypeElement e = noTypeElements.get(i);

            if(e.equals(element)){

                Point2I prevNode2Pos = new Point2I(e.getNode2Pos());

                e.setLength(newLength);

                Point2I shift;

                try {
                    shift = Point2I.subtract(e.getNode2Pos(), prevNode2Pos);
                }
                catch (ArithmeticException exc)
                {
                    Timber.e(exc, "Overflow occurred when calculating the wall shift");
                    return -1;
                }

                Timber.i("Shifted 2nd node: %s -> %s, shift = %s", prevNode2Pos, e.getNode2Pos(), shift);
                shiftConnectedNoTypeElements(i, shift);

                return i;
            }
        }

        return -1;
    }

    /**
     * Moves the linked end of each directly connected untyped element by the shift, choosing the
     * first or second node from isFirstNode; out-of-range indexes are logged and skipped.
     */
    private void shiftConnectedNoTypeElements(int fixedElemIndex, Point2I shift)
    {
        List<NextElementPair> nextElementList = nextNoTypeElements.get(fixedElemIndex);

        Timber.i("Shifting connected elems for elem: i = %d, #next = %d, shift = %s", fixedElemIndex, nextElementList.size(), shift);

        for(NextElementPair pair : nextElementList)
        {
            int iElem = pair.iElem;

            if(iElem >= 0 && iElem < noTypeElements.size())
            {
                NoTypeElement e = noTypeElements.get(iElem);
                if(pair.isFirstNode) {
                    Timber.i("Shifting 1st position for elem i = %d (1st = %s, 2nd = %s) by %s", iElem, e.getNode1Pos(), e.getNode2Pos(), shift);
                    e.shiftPosition(shift, true, false);
                }
                else {
                    Timber.i("Shifting 2nd position for elem i = %d (1st = %s, 2nd = %s) by %s", iElem, e.getNode1Pos(), e.getNode2Pos(), shift);
                    e.shiftPosition(shift, false, true);
                }
            }
            else
            {
                Timber.e("Bad next elem index = %d", iElem);
            }
        }
    }

    /**
     * Same position-matching rebuild as refreshConnectedWalls, run over untyped elements and
     * nextNoTypeElements, and likewise abandoned when the two lists differ in size.
     */
    public void refreshConnectedNoTypeElements()
    {
        Timber.w("Refreshing connected no type elements");

        if (noTypeElements.size() != nextNoTypeElements.size())
        {
            Timber.e("Bad no type element connection list sizes");
            return;
        }

        for(int i=0; i<noTypeElements.size(); i++)
        {
            List<NextElementPair> nextElemList = nextNoTypeElements.get(i);
            nextElemList.clear();

            NoTypeElement ei = noTypeElements.get(i);

            for(int j=0; j<noTypeElements.size(); j++)
            {
                if(j == i)
                    continue;

                NoTypeElement ej = noTypeElements.get(j);

                if(ei.getNode2Pos().equals(ej.getNode1Pos())) {
                    NextElementPair pair = new NextElementPair(j, true);
                    nextElemList.add(pair);
                    Timber.d("Added next elem: %d -> %d (1st)", i, j);
                }
                else if (ei.getNode2Pos().equals(ej.getNode2Pos())) {
                    NextElementPair pair = new NextElementPair(j, false);
                    nextElemList.add(pair);
                    Timber.d("Added next elem: %d -> %d (2nd)", i, j);
                }
            }

            Timber.d("No type elem %d, 1st pos = %s, 2nd pos = %s, #next = %s (# = %d)", i,
                    ei.getNode1Pos(), ei.getNode2Pos(), StringUtil.iterableToString(nextElemList), nextElemList.size());
        }

    }

    /**
     * Only the door changes; doors, holes and windows have no connection lists here, so nothing
     * else is shifted.
     */
    public int trySetDoorLength(Door door, float newLength)
    {
        Timber.i("Setting door length = %.2f for: %s", newLength, door);

        for(int i=0;i<doors.size();i++){
            Door d = doors.get(i);

            if(d.equals(door)){
                d.setLength(newLength);
                return i;
            }
        }

        return -1;
    }

    /**
     * Sets the first matching hole's length and returns its index or -1; nothing else moves.
     */
    public int trySetHoleLength(Hole hole, float newLength)
    {
        Timber.i("Setting hole length = %.2f for: %s", newLength, hole);

        for(int i=0;i<holes.size();i++){
            Hole h = holes.get(i);

            if(h.equals(hole)){
                h.setLength(newLength);
                return i;
            }
        }

        return -1;
    }

    /**
     * Sets the first matching window's length and returns its index or -1; nothing else moves.
     */
    public int trySetWindowLength(Window window, float newLength)
    {
        Timber.i("Setting window length = %.2f for: %s", newLength, window);

        for(int i=0;i<windows.size();i++){
            Window w = windows.get(i);

            if(w.equals(window)){
                w.setLength(newLength);
                return i;
            }
        }

        return -1;
    }


    private String photoName = "";
    private Uri photoPath;
    private Bitmap thumbnail;
    /**
     * Final and assigned in the instance initializer below; equals and hashCode rely on it alone.
     */
    private final UUID id;

    private String name;

    // TODO: determine if ordered collections should be used (at least for CustomObject list)
    private List<CustomObject> customObjects = new ArrayList<>();
    /**
     * Positions in this list are the parent indexes stored in doors, holes and windows and the
     * indexes into nextWalls, so order matters.
     */
    private final List<Wall> walls = new ArrayList<>();
    /**
     * Positions here are the iChild values of wall child pairs of type Door.
     */
    private final List<Door> doors = new ArrayList<>();
    private final List<Hole> holes = new ArrayList<>();
    private final List<Window> windows = new ArrayList<>();
    private final List<NoTypeElement> noTypeElements = new ArrayList<>();

    /**
     * Filled only by refreshOverlappingSegments, which clears it first; written by Gson under this
     * name.
     */
    @SerializedName("overlappingWallSegments")
    private final List<OverlappingSegment> overlapping = new ArrayList<>();

    /**
     * Entry i lists the walls attached to wall i's second node, each as an index into walls plus
     * whether that wall touches at its first node. It must match walls in length, which each add
     * and remove keeps by changing both lists together.
     */
    @SerializedName("connectedWalls")
    private final List<List<NextElementPair>> nextWalls = new ArrayList<>();

    /**
     * Entry i lists the untyped elements attached to element i's second node and must match
     * noTypeElements in length.
     */
    @SerializedName("connectedNoTypeElements")
    private final List<List<NextElementPair>> nextNoTypeElements = new ArrayList<>();

    private final DynamicRoomState dynamicState = new DynamicRoomState();

    {
        // Runs before every constructor body, so each new room gets a fresh random UUID whichever
        // constructor is used.
        id = UUID.randomUUID();
    }
}
