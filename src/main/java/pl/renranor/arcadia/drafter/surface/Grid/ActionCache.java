/*
 * Holds four public lists that callers fill and read directly: index/type pairs for removed and
 * shifted elements, the removed elements themselves, and pairs of points for old positions.
 * clear() empties all four together and logs it.
 */
package pl.renranor.arcadia.drafter.surface.Grid;

import java.util.ArrayList;
import java.util.List;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.model.DrawElement;
import pl.renranor.arcadia.drafter.surface.Point2I;
import pl.renranor.arcadia.drafter.utility.Pair;

import timber.log.Timber;

public class ActionCache {
    public final List<Pair<Integer, Constants.DrawElementType>> removed = new ArrayList<>();
    public final List<DrawElement> removedElements = new ArrayList<>();
    public final List<Pair<Integer, Constants.DrawElementType>> shifted = new ArrayList<>();
    public final List<Pair<Point2I, Point2I>> oldPositions = new ArrayList<>();

    public void clear() {
        removed.clear();
        removedElements.clear();
        shifted.clear();
        oldPositions.clear();
        Timber.i("Action cache cleared");
    }
}
