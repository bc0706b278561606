/*
 * Base for undo records that act on one draw element. It stores the element and its type beside
 * the view and description code that UserAction holds. Subclasses read both fields directly in
 * undo and pass them to the matching view method.
 */
package pl.renranor.arcadia.drafter.interaction;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.model.DrawElement;
import pl.renranor.arcadia.drafter.model.DrawElement2Point;
import pl.renranor.arcadia.drafter.surface.DrawerSurface.DrawerSurfaceView;

/**
 * Represents {@link UserAction}s which work on certain DrawElement entities.
 */
abstract class ElementAction extends UserAction {
    /**
     * Package-visible so that subclasses can use it in undo; setDrawElement can replace it after
     * construction.
     */
    DrawElement drawElement;
    Constants.DrawElementType elementType;

    ElementAction(DrawerSurfaceView dsv, String description, DrawElement drawElement,
                  Constants.DrawElementType elementType) {
        super(dsv, description);

        this.drawElement = drawElement;
        this.elementType = elementType;
    }

    @Override
    public String toString() {
        return String.format("Element action: %s", drawElement);
    }

    // Getters

    public Constants.DrawElementType getElementType() { return elementType; }

    public DrawElement getDrawElement() {
        return drawElement;
    }

    // Setters

    public void setDrawElement(DrawElement2Point drawElement) {
        this.drawElement = drawElement;
    }
}
