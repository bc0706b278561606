package pl.renranor.arcadia.drafter.model;

import java.util.Locale;

import pl.renranor.arcadia.drafter.adapters.SymbolItem;
import pl.renranor.arcadia.drafter.global.Constants;

import timber.log.Timber;

/**
 * An object of this class represents a collection of properties
 * of some draw element
 */
public class ElementProperties {

    /**
     * Element type
     */
    public Constants.DrawElementType elementType;

    /**
     * Description of an element
     */
    public String description = "";

    /**
     * Element's material, applies to wall
     */
    public String material = "";

    /**
     * Index in a list, applies to door
     */
    public int listIndex = -1;

    /**
     * First property, will be thickness of wall, door, hole and window
     * or height of a custom object
     */
    public float property1 = -1;

    /**
     * Second property, will be height of wall, door, hole and window
     * or width of custom object
     */
    public float property2 = -1;

    /**
     * Third property, will be height from the surface
     * of holes, windows and custom objects
     */
    public float property3 = -1;

    /**
     * Symbol, applies to custom object
     */
    public SymbolItem.SymbolEnum symbolEnum = SymbolItem.SymbolEnum.Square;

    /**
     * State of a draw element a.k.a. new, active or held.
     */
    public DrawElement.ObjectState objectState = DrawElement.ObjectState.newInstance;

    /**
     * Length of the element
     */
    public float length = Constants.noLength;

    /**
     * Path where element's image is located
     */
    public String imgPath = "";

    /**
     * Standard constructor
     */
    public ElementProperties() {

    }

    /**
     * Copy constructor
     * @param elementProperties Element properties to copy
     */
    public ElementProperties(ElementProperties elementProperties) {

        // Every field is a primitive, a String or an enum constant, so this field-by-field copy
        // shares no mutable state with the source.
        this.elementType = elementProperties.elementType;
        this.description = elementProperties.description;
        this.material = elementProperties.material;
        this.listIndex = elementProperties.listIndex;
        this.property1 = elementProperties.property1;
        this.property2 = elementProperties.property2;
        this.property3 = elementProperties.property3;
        this.length = elementProperties.length;
        this.imgPath = elementProperties.imgPath;
        this.symbolEnum = elementProperties.symbolEnum;
        this.objectState = elementProperties.objectState;
    }

    /**
     * objectState is not compared, so two property sets that differ only in state are equal.
     * Floats use ==, so an unset -1 matches another -1 exactly.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj == null || getClass() != obj.getClass()) return false;

        ElementProperties o = (ElementProperties)obj;

        return this.elementType == o.elementType &&
            this.description.equals(o.description) &&
            this.material.equals(o.material) &&
            this.listIndex == o.listIndex &&
            this.property1 == o.property1 &&
            this.property2 == o.property2 &&
            this.property3 == o.property3 &&
            this.length == o.length &&
            this.imgPath.equals(o.imgPath) &&
            this.symbolEnum == o.symbolEnum;
    }

    @Override
    public String toString() {

        // Locale.US keeps a dot as the decimal separator. Only the description's length is logged,
        // not its text.
        return String.format(Locale.US, "%s, i = %d, mat = %s, (%.2f, %.2f, %.2f), " +
            "L = %f, #desc = %d, P = %s", this.elementType, this.listIndex, this.material,
            this.property1, this.property2, this.property3, this.length, this.description.length(),
            this.imgPath, this.symbolEnum);
    }

    /**
     * Creates an object of empty properties for the given draw element type
     * @param type Draw element type
     * @return Empty properties of the given type
     */
    public static ElementProperties getEmptyProperties(Constants.DrawElementType type) {

        // All numeric fields stay at -1 (unset) and strings stay empty. Passed to setProperties,
        // this resets wall, door, hole and window sizes to -1, while a custom object keeps its own
        // values.
        ElementProperties elementProperties = new ElementProperties();

        //Setting element type
        elementProperties.elementType = type;

        return elementProperties;
    }

    /**
     * Retrieves element properties from an element of a certain type.
     * Conversion from mm -> m is performed for two point elements
     * @param drawElement Element which properties to get
     * @param type Type of this element
     * @return Valid object of draw element properties or null if invalid
     */
    public static ElementProperties getElementProperties(DrawElement drawElement,
        Constants.DrawElementType type) {

        // Fields not filled below keep their defaults: -1 for numbers, empty strings and the
        // Square symbol.
        ElementProperties elementProperties = new ElementProperties();

        //Standard draw element type
        elementProperties.elementType = type;

        //Standard draw element properties
        elementProperties.description = drawElement.getDescription();
        elementProperties.imgPath = drawElement.getImgPath();
        elementProperties.objectState = drawElement.getObjectState();

        //Single point element's properties
        if (type == Constants.DrawElementType.CustomObject) {

            DrawElement1Point drawElement1Point = (DrawElement1Point)drawElement;

            if (!(drawElement1Point instanceof CustomObject)) {
                Timber.e("Element not a custom object (get properties)");
                return null;
            }

            // Custom object values are copied with no mm -> m scaling, which matches
            // setCustomObjectProperties writing them back unscaled. A -1 value leaves the default
            // -1 in place.
            CustomObject customObject = (CustomObject)drawElement1Point;

            //Wrapping all element sides into properties
            if(customObject.getHeigth() != -1)
                elementProperties.property1 = customObject.getHeigth();

            if(customObject.getWidth() != -1)
                elementProperties.property2 = customObject.getWidth();

            if(customObject.getHeightFromSurfaceMM() != -1)
                elementProperties.property3 = customObject.getHeightFromSurfaceMM();

            if (customObject.getLength() != Constants.noLength)
                elementProperties.length = customObject.getLength();

            elementProperties.symbolEnum = customObject.getSymbol();

            return elementProperties;
        }

        else {

            // Sizes below are divided by 1000, e.g. 2500 mm becomes 2.5 m. The -1 checks keep an
            // unset value at -1 instead of turning it into -0.001.
            DrawElement2Point drawElement2Point = (DrawElement2Point)drawElement;

            //Standard property retrieving
            //Conversion from mm -> m is performed here
            //And it's not needed further
            elementProperties.length = drawElement2Point.getDisplayedLengthMM() / 1000f;

            // The switch follows the passed type, not the element's class. An element whose class
            // doesn't match that type gives null.
            switch (elementProperties.elementType) {

                case Wall: {

                    if (drawElement2Point instanceof Wall) {

                        Wall wallElement = (Wall)drawElement2Point;

                        //Wrapping element's material, thickness and height
                        elementProperties.material = wallElement.getMaterial();

                        if (wallElement.getThicknessMM() != -1)
                            elementProperties.property1 = wallElement.getThicknessMM() / 1000f;

                        if (wallElement.getHeightMM() != -1)
                            elementProperties.property2 = wallElement.getHeightMM() / 1000f;
                    } else {
                        Timber.e("Element not a wall (get properties)");
                        return null;
                    }

                    break;
                }
                case Door: {

                    if (drawElement2Point instanceof Door) {

                        // listIndex stores the opening type's ordinal, and setDoorProperties turns
                        // it back with fromOrdinal. Reordering DoorOpeningType therefore changes
                        // which type a stored index means.
                        Door doorElement = (Door)drawElement2Point;

                        //Wrapping element's opening type, thickness and height
                        elementProperties.listIndex = doorElement.getOpeningType().ordinal();

                        if (doorElement.getThicknessMM() != -1)
                            elementProperties.property1 = doorElement.getThicknessMM() / 1000f;

                        if (doorElement.getHeightMM() != -1)
                            elementProperties.property2 = doorElement.getHeightMM() / 1000f;
                    } else {
                        Timber.e("Element not a door (get properties)");
                        return null;
                    }

                    break;
                }
                case Hole: {

                    if (drawElement2Point instanceof Hole) {

                        Hole holeElement = (Hole)drawElement2Point;

                        //Wrapping element's thickness, height and height from surface
                        if(holeElement.getThicknessMM() != -1)
                            elementProperties.property1 = holeElement.getThicknessMM() / 1000f;

                        if(holeElement.getHeightMM() != -1)
                            elementProperties.property2 = holeElement.getHeightMM() / 1000f;

                        if(holeElement.getHeightFromSurfaceMM() != -1)
                            elementProperties.property3 = holeElement.getHeightFromSurfaceMM() /
                                1000f;
                    } else {
                        Timber.e("Element not a hole (get properties)");
                        return null;
                    }

                    break;
                }
                case Window: {

                    if (drawElement2Point instanceof Window) {

                        Window windowElement = (Window)drawElement2Point;

                        //Wrapping element's thickness, height and height from surface
                        if(windowElement.getThicknessMM() != -1)
                            elementProperties.property1 = windowElement.getThicknessMM() / 1000f;

                        if(windowElement.getHeightMM() != -1)
                            elementProperties.property2 = windowElement.getHeightMM() / 1000f;

                        if(windowElement.getHeightFromSurfaceMM() != -1)
                           elementProperties.property3 = windowElement.getHeightFromSurfaceMM() /
                               1000f;
                    } else {
                        Timber.e("Element not a window (get properties)");
                        return null;
                    }

                    break;
                }
                // Any other type, such as NoTypeElement, has no property mapping.
                default: {
                    Timber.e("Bad element type (get properties)");
                    return null;
                }
            }
        }

        return elementProperties;
    }

    /**
     * Depending on the element type, sets an element's properties
     * Returns true if setting completed successfully
     */
    public static boolean setProperties(DrawElement drawElement,
        ElementProperties elementProperties) {

        //Checking the data
        if (drawElement == null || elementProperties == null) {
            Timber.e("Null data for setting properties");
            return false;
        }

        //If this is an empty properties object, there's nothing to do
        if(elementProperties.elementType == null ||
            elementProperties.elementType == Constants.DrawElementType.NoTypeElement) {
            Timber.e("Bad element type for setting properties");
            return false;
        }

        // Description, image path and state below are written before the type check. A false
        // return for a mismatched class still leaves these three changed.
        Timber.i("Setting properties: %s, for: %s", elementProperties, drawElement);

        //Setting standard properties
        drawElement.setDescription(elementProperties.description);
        drawElement.setImgPath(elementProperties.imgPath);
        drawElement.setObjectState(elementProperties.objectState);

        //Setting element's specific properties
        //Conversion from m -> mm is performed here
        switch(elementProperties.elementType) {

            // The wall, door, hole and window setters use Math.round(m * 1000) to get whole
            // millimetres, e.g. 0.25 -> 250. A -1 is written through as -1, so an unset value
            // clears the element's size.
            case Wall: {

                if (drawElement instanceof Wall) {
                    Wall wallElement = (Wall)drawElement;
                    setWallProperties(wallElement, elementProperties.material,
                        elementProperties.property1, elementProperties.property2);
                } else {
                    Timber.e("Element not a wall (set properties)");
                    return false;
                }

                break;
            }
            case Door: {

                if (drawElement instanceof Door) {
                    Door doorElement = (Door)drawElement;
                    setDoorProperties(doorElement, elementProperties.listIndex,
                        elementProperties.property1, elementProperties.property2);
                } else {
                    Timber.e("Element not a door (set properties)");
                    return false;
                }

                break;
            }
            case Hole: {

                if (drawElement instanceof Hole) {
                    Hole holeElement = (Hole)drawElement;
                    setHoleProperties(holeElement, elementProperties.property1,
                        elementProperties.property2, elementProperties.property3);
                } else {
                    Timber.e("Element not a hole (set properties)");
                    return false;
                }

                break;
            }
            case Window: {

                if (drawElement instanceof Window) {
                    Window windowElement = (Window)drawElement;
                    setWindowProperties(windowElement, elementProperties.property1,
                        elementProperties.property2, elementProperties.property3);
                } else {
                    Timber.e("Element not a window (set properties)");
                    return false;
                }

                break;
            }
            case CustomObject: {

                if (drawElement instanceof CustomObject) {
                    CustomObject customObject = (CustomObject)drawElement;
                    // Unlike the other types, -1 values are skipped here, so an unset property
                    // keeps the object's current value. Values are passed on unscaled.
                    setCustomObjectProperties(customObject, elementProperties.length,
                        elementProperties.symbolEnum, elementProperties.property1,
                        elementProperties.property2, elementProperties.property3);
                } else {
                    Timber.e("Element not a custom object (set properties)");
                    return false;
                }

                break;
            }
            default: {
                Timber.e("Bad element type (set properties)");
                return false;
            }
        }

        return true;
    }

    /**
     * Sets properties of a wall
     * @param wall Wall element for which set parameters
     */
    private static void setWallProperties(Wall wall, String material,
        float property1, float property2) {

        //Setting material parameter
        wall.setMaterial(material);

        //Setting thickness property
        if (property1 != -1)
            wall.setThicknessMM(Math.round(property1 * 1000));
        else
            wall.setThicknessMM(-1);

        //Setting wall height property
        if (property2 != -1)
            wall.setHeightMM(Math.round(property2 * 1000));
        else
            wall.setHeightMM(-1);
    }

    /**
     * Sets properties of a door
     * @param door Door element for which set parameters
     */
    private static void setDoorProperties(Door door, int listIndex,
        float property1, float property2) {

        //Setting index of opening type
        Constants.DoorOpeningType type = Constants.DoorOpeningType.fromOrdinal(listIndex);

        // When fromOrdinal gives null, the door keeps its current opening type. Thickness and
        // height below are still written.
        if (type != null)
            door.setOpeningType(type);
        else
            Timber.e("Bad index for door opening type = %d", listIndex);

        //Setting door thickness property
        if (property1 != -1)
            door.setThicknessMM(Math.round(property1 * 1000));
        else
            door.setThicknessMM(-1);

        //Setting door height property
        if (property2 != -1)
            door.setHeightMM(Math.round(property2 * 1000));
        else
            door.setHeightMM(-1);
    }

    /**
     * Sets properties of a hole
     * @param hole Hole element for which set parameters
     */
    private static void setHoleProperties(Hole hole,
        float property1, float property2, float property3) {

        //Setting hole thickness property
        if (property1 != -1)
            hole.setThicknessMM(Math.round(property1 * 1000));
        else
            hole.setThicknessMM(-1);

        //Setting hole height property
        if (property2 != -1)
            hole.setHeightMM(Math.round(property2 * 1000));
        else
            hole.setHeightMM(-1);

        //Setting hole height from surface property
        if (property3 != -1)
            hole.setHeightFromSurfaceMM(Math.round(property3 * 1000));
        else
            hole.setHeightFromSurfaceMM(-1);
    }

    /**
     * Sets properties of a window
     * @param window Window element for which set parameters
     */
    private static void setWindowProperties(Window window,
        float property1, float property2, float property3) {

        //Setting window thickness property
        if (property1 != -1)
            window.setThicknessMM(Math.round(property1 * 1000));
        else
            window.setThicknessMM(-1);

        //Setting window height property
        if (property2 != -1)
            window.setHeightMM(Math.round(property2 * 1000));
        else
            window.setHeightMM(-1);

        //Setting window height from surface property
        if (property3 != -1)
            window.setHeightFromSurfaceMM(Math.round(property3 * 1000));
        else
            window.setHeightFromSurfaceMM(-1);
    }

    /**
     * Sets properties of a custom object
     * @param customObject Custom object element for which set parameters
     */
    private static void setCustomObjectProperties(CustomObject customObject,
        float length, SymbolItem.SymbolEnum symbolEnum, float property1,
        float property2, float property3) {

        //Setting length of custom object
        if (length != Constants.noLength)
            customObject.setLength(length);

        //Setting custom object height property
        if (property1 != -1)
            customObject.setHeigth(property1);

        //Setting custom object width property
        if (property2 != -1)
            customObject.setWidth(property2);

        //Setting custom object height from surface property
        if (property3 != -1)
            customObject.setHeightFromSurfaceMM(property3);

        //Setting custom object symbol property
        customObject.setSymbol(symbolEnum);
    }
}
