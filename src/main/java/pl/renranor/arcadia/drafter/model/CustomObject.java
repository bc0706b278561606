/*
 * Holds a one-point drawing element, created with the custom object id prefix, that carries its
 * own width, height, length, height above the surface and display symbol. All of these are plain
 * fields read and written through accessors; toString adds only the surface height to the
 * inherited position text.
 */
package pl.renranor.arcadia.drafter.model;

import java.util.Locale;

import pl.renranor.arcadia.drafter.adapters.SymbolItem;
import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.surface.Point2I;

// Custom object model class
public class CustomObject extends DrawElement1Point {
    /**
     * Width, height and surface height start at -1 and length at Constants.noLength until a setter
     * runs; the symbol defaults to Square.
     */
    private float heightFromSurfaceMM = -1;

    private float width = -1;
    private float heigth = -1;
    private float length = Constants.noLength;
    private SymbolItem.SymbolEnum symbol = SymbolItem.SymbolEnum.Square;


    public CustomObject(Point2I pos) {
        super(pos, Constants.customObjectId);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "<%s | sH = %f, customObject>", super.toString(), heightFromSurfaceMM);
    }


    public float getHeightFromSurfaceMM() {
        return heightFromSurfaceMM;
    }

    public void setHeightFromSurfaceMM(float heightFromSurfaceMM) {
        this.heightFromSurfaceMM = heightFromSurfaceMM;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeigth() {
        return heigth;
    }

    public void setHeigth(float heigth) {
        this.heigth = heigth;
    }

    public float getLength() {
        return length;
    }

    public void setLength(float length) {
        this.length = length;
    }

    public void setSymbol(SymbolItem.SymbolEnum s) {
        symbol = s;
    }

    public SymbolItem.SymbolEnum getSymbol() {
        return symbol;
    }
}
