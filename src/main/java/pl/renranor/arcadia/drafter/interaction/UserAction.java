/*
 * Base type for undoable drawing actions. Each action carries a surface reference and a string
 * type id, and subclasses supply undo.
 */
package pl.renranor.arcadia.drafter.interaction;

import pl.renranor.arcadia.drafter.surface.DrawerSurface.DrawerSurfaceView;

public abstract class UserAction
{
    /**
     * Gson skips transient fields, so this is null after deserialization until setDSV is called.
     */
    transient DrawerSurfaceView dsv;
    /**
     * The id each subclass passes in, such as Constants.setLengthParentCompoundActionId.
     */
    private final String classType;

    UserAction(DrawerSurfaceView dsv, String classType)
    {
        this.dsv = dsv;
        this.classType = classType;
    }

    public String getClassType() {
        return classType;
    }

    public abstract boolean undo(boolean withRedo);

    public void setDSV(DrawerSurfaceView dsv) {
        this.dsv = dsv;
    }
}
