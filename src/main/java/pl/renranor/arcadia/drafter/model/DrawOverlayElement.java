/*
 * Two-point element that rests on another element, linked only through parentIndex, and adds a
 * thickness and height in millimetres that stay -1 until set. The constructor is package-private,
 * so instances come from subclasses such as Door or from code in this package.
 */
package pl.renranor.arcadia.drafter.model;

import java.util.Locale;

import pl.renranor.arcadia.drafter.surface.Point2I;

// Base class for elements that can lie on other elements
public class DrawOverlayElement extends DrawElement2Point {
    private int thicknessMM = -1;
    private int heightMM = -1;
    private int parentIndex; // Index of parent element

    DrawOverlayElement(Point2I node1, Point2I node2, int implicitGridMultiplier, String idPrefix, int parentIndex) {
        super(node1, node2, implicitGridMultiplier, idPrefix);

        this.parentIndex = parentIndex;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "<%s | overlay th = %d, h = %d, par = %d>", super.toString(), thicknessMM, heightMM, parentIndex);
    }


    public int getThicknessMM() {
        return thicknessMM;
    }

    public void setThicknessMM(int thicknessMM) {
        this.thicknessMM = thicknessMM;
    }

    public int getHeightMM() {
        return heightMM;
    }

    public void setHeightMM(int heightMM) {
        this.heightMM = heightMM;
    }

    public int getParentIndex() {
        return parentIndex;
    }

    public void setParentIndex(int parentIndex) {
        this.parentIndex = parentIndex;
    }
}
