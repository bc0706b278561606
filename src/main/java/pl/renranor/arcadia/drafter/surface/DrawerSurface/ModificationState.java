/*
 * Tracks which element and which of its nodes are picked for modification. Index -1 and null
 * fields mean that nothing is picked. clearCurrentModification restores that empty state, the same
 * one the constructor leaves, and the TreeMap keeps the node indices in ascending order.
 */
package pl.renranor.arcadia.drafter.surface.DrawerSurface;

import java.util.Map;
import java.util.TreeMap;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.surface.Point2I;

public class ModificationState {
    int iSelectedElement = -1;
    Map<Integer, Boolean> iSelectedNodes;
    Constants.DrawElementType selectedElementType;
    Point2I absElementStart;

    public ModificationState() {
        this.iSelectedNodes = new TreeMap<>();
        this.absElementStart = null;
    }

    void clearCurrentModification() {
        iSelectedElement = -1;
        iSelectedNodes.clear();
        selectedElementType = null;
        absElementStart = null;
    }
}
