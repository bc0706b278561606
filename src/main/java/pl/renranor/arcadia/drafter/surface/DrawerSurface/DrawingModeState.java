/*
 * Holds the user's current drawing choices: the follow and relative flags, the element type and a
 * direction angle. It also classifies the chosen element type for the drawing code. The defaults
 * come from Constants, except for the angle, which starts at -1.
 */
package pl.renranor.arcadia.drafter.surface.DrawerSurface;

import java.util.Locale;

import pl.renranor.arcadia.drafter.global.Constants;

public class DrawingModeState {
    public boolean isFollowModeOn = Constants.defIsFollowModeOn, isRelativeModeOn = Constants.defIsRelativeModeOn;
    public Constants.DrawElementType elementType = Constants.defaultDrawElementType;
    float directionAngle = -1.f;

    @Override
    public String toString() {
        // Locale.US fixes the decimal point regardless of the device locale. The element type is
        // printed as its ordinal number, not its name.
        return String.format(
                Locale.US,
                "follow = %b, relative = %b, elem type = %d, direction angle = %f",
                isFollowModeOn, isRelativeModeOn,
                elementType.ordinal(),
                directionAngle);
    }

    /**
     * Door, Hole and Window count as overlay types. A type that is in neither this list nor the
     * next, or a null type, makes both methods return false.
     */
    boolean isSelectedElementOverlay() {
        return elementType == Constants.DrawElementType.Door ||
                elementType == Constants.DrawElementType.Hole ||
                elementType == Constants.DrawElementType.Window;
    }
    boolean isSelectedElementNotOverlay() {
        return elementType == Constants.DrawElementType.Wall ||
                elementType == Constants.DrawElementType.NoTypeElement ||
                elementType == Constants.DrawElementType.CustomObject;
    }

    /**
     * Wall, Door, Window and NoTypeElement map to the multi-point parent. Anything else maps to
     * the one-point parent, including Hole, CustomObject and a null type. Note that Hole is an
     * overlay type yet maps to one-point.
     */
    Constants.DrawElementParentType getParentType() {
        if (elementType == Constants.DrawElementType.Wall ||
                elementType == Constants.DrawElementType.Door ||
                elementType == Constants.DrawElementType.Window ||
                elementType == Constants.DrawElementType.NoTypeElement) {
            return Constants.DrawElementParentType.MultiPointDrawElement;
        }
        else return Constants.DrawElementParentType.OnePointDrawElement;
    }
}
