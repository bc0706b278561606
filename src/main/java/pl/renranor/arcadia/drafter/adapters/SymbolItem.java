/*
 * Pairs a SymbolEnum with a drawable resource id; SymbolApdater shows the image and matches on the
 * type in getPosition.
 */
package pl.renranor.arcadia.drafter.adapters;

/**
 * Symbol spinner item class.
 */
public class SymbolItem {

    public enum SymbolEnum {
        Cross,
        Square,
        Circle,
        Triangle,
        Star
    }

    SymbolEnum type;
    int image;

    public SymbolItem(SymbolEnum type, int image) {
        this.type = type;
        this.image = image;
    }

    public SymbolEnum getType() {
        return type;
    }

    public int getImage() {
        return image;
    }
}
