/*
 * Represents a two-point segment tagged with Constants.overlappingSegmentId, whose thickness the
 * caller must always supply.
 */
package pl.renranor.arcadia.drafter.model;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.surface.Point2I;

/**
 * Two point segment of type "overlapping_segment"
 */
public class OverlappingSegment extends DrawElement2Point {

    public OverlappingSegment(Point2I start, Point2I stop, int thickness) {
        super(start, stop, thickness, Constants.overlappingSegmentId);
    }
}
