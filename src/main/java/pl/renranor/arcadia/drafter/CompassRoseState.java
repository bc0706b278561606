/*
 * Tracks which compass-rose arrow is selected and which arrows may be selected for a
 * DrawElement2Point, based on the element's node angle. setArrowsForSelectedElement reads
 * selectedElement, so that field must be set first. It selects the arrow that matches the
 * element's direction and enables only the opposite arrow. After that, trySelectArrow accepts a
 * new arrow only if enabledArrows allows it. Angles are matched to 0, 90, 180, 270 and 360,
 * allowing Constants.angleRangeHalf on each side.
 */
package pl.renranor.arcadia.drafter;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.model.DrawElement2Point;

import timber.log.Timber;

public class CompassRoseState {
    public enum CompassArrow {
        ArrowUp,
        ArrowRightUp,
        ArrowRight,
        ArrowRightDown,
        ArrowDown,
        ArrowLeftDown,
        ArrowLeft,
        ArrowLeftUp,
        ArrowsUpDown,
        ArrowsLeftRight,
        ArrowsAll,
        ArrowNone;

        @Override
        public String toString() {
            // values()[ordinal()] yields this same constant. Every constant has a case, so the
            // trailing empty-string return is there only because the compiler requires it.
            switch (CompassArrow.values()[ordinal()]) {
                case ArrowUp:
                    return "arrow up";
                case ArrowRightUp:
                    return "arrow right up";
                case ArrowRight:
                    return "arrow right";
                case ArrowRightDown:
                    return "arrow right down";
                case ArrowDown:
                    return "arrow down";
                case ArrowLeftDown:
                    return "arrow left down";
                case ArrowLeft:
                    return "arrow left";
                case ArrowLeftUp:
                    return "arrow left up";
                case ArrowsUpDown:
                    return "arrows up-down";
                case ArrowsLeftRight:
                    return "arrows left-right";
                case ArrowsAll:
                    return "arrows all";
                case ArrowNone:
                    return "arrow none";
            }
            return "";
        }
    }

    DrawElement2Point selectedElement;
    CompassArrow selectedArrow;
    CompassArrow enabledArrows;

    public CompassRoseState() {
        enabledArrows = CompassArrow.ArrowNone;
        selectedArrow = CompassArrow.ArrowNone;
    }

    boolean trySelectArrow(CompassArrow arrow) {
        Timber.i("Selecting = %s, selected = %s, enabled = %s", arrow, selectedArrow, enabledArrows);
        // Rejects ArrowNone and re-selecting the current arrow. A composite enabledArrows admits
        // its members: with ArrowsUpDown, ArrowUp passes but ArrowRight fails. With a single
        // enabled arrow, only that exact arrow passes.
        if (arrow != CompassArrow.ArrowNone && arrow != selectedArrow) {
            if (enabledArrows == CompassArrow.ArrowsAll || arrow == enabledArrows ||
                    (enabledArrows == CompassArrow.ArrowsUpDown && (arrow == CompassArrow.ArrowUp || arrow == CompassArrow.ArrowDown)) ||
                    (enabledArrows == CompassArrow.ArrowsLeftRight && (arrow == CompassArrow.ArrowLeft || arrow == CompassArrow.ArrowRight))) {
                selectedArrow = arrow;
                Timber.i("New selected = %s", selectedArrow);
                return true;
            }
        }
        return false;
    }

    /**
     * Angles near 0, 180 or 360 map to ArrowsUpDown, and angles near 90 or 270 map to
     * ArrowsLeftRight. An angle outside every range is logged and still falls back to
     * ArrowsLeftRight.
     */
    public static CompassArrow getArrowsForElement(DrawElement2Point element) {
        float elementAngle = element.calcNodeAngle();
        // UP-DOWN
        if (isAngleInRange(elementAngle, 0) || isAngleInRange(elementAngle, 180) || isAngleInRange(elementAngle, 360)) {
            return CompassArrow.ArrowsUpDown;
        } //LEFT-RIGHT
        else if (isAngleInRange(elementAngle, 90) || isAngleInRange(elementAngle, 270)) {
            return CompassArrow.ArrowsLeftRight;
            //Angle does not fit into any range
        } else {
            Timber.e("Bad element angle");
        }
        return CompassArrow.ArrowsLeftRight;
    }

    void setArrowsForSelectedElement() {
        float elementAngle = selectedElement.calcNodeAngle();
        Timber.i("Selected element angle = %f", elementAngle);
        // UP or DOWN (to DOWN element has to be 180 degrees, for UP is can be either 0 or 360)
        if (isAngleInRange(elementAngle, 180)) {
            selectedArrow = CompassArrow.ArrowDown;
            enabledArrows = CompassArrow.ArrowUp;
        } else if (isAngleInRange(elementAngle, 0) || isAngleInRange(elementAngle, 360)) {
            selectedArrow = CompassArrow.ArrowUp;
            enabledArrows = CompassArrow.ArrowDown;
        } // LEFT or RIGHT (to LEFT element has to be 270 degrees, for RIGHT 90)
        else if (isAngleInRange(elementAngle, 270)) {
            selectedArrow = CompassArrow.ArrowLeft;
            enabledArrows = CompassArrow.ArrowRight;
        } else if (isAngleInRange(elementAngle, 90)) {
            selectedArrow = CompassArrow.ArrowRight;
            enabledArrows = CompassArrow.ArrowLeft;
            //Angle does not fit into any range
        } else {
            // When no range matches, both fields keep their previous values.
            Timber.e("Angle does not fit into any range");
            return;
        }
        Timber.i("Set selected arrow in direction: %s", selectedArrow);
    }

    /**
     * Closed interval from angle - angleRangeHalf to angle + angleRangeHalf; both ends count as in
     * range.
     */
    public static boolean isAngleInRange(float elementAngle, float angle) {
        return elementAngle >= angle - Constants.angleRangeHalf && elementAngle <= angle + Constants.angleRangeHalf;
    }
}
