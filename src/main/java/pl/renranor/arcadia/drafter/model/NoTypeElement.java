/*
 * Represents a two-point element with no specific type, tagged with Constants.noTypeElementId;
 * thickness defaults to 1 unless given, and toString wraps the parent's text with a no-type
 * marker.
 */
package pl.renranor.arcadia.drafter.model;

import java.util.Locale;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.surface.Point2I;

/**
 * Element without any assigned specific type
 */
public class NoTypeElement extends DrawElement2Point {

    public NoTypeElement(Point2I start, Point2I stop) {
        super(start, stop, 1, Constants.noTypeElementId);
    }

    public NoTypeElement(Point2I start, Point2I stop, int thick) {
        super(start, stop, thick, Constants.noTypeElementId);
    }

    @Override
    public String toString() {

        return String.format(Locale.US, "<%s | no type>", super.toString());
    }
}
