package pl.renranor.arcadia.drafter.model;

import java.util.UUID;

import pl.renranor.arcadia.drafter.global.interfaces.HasDescription;
import pl.renranor.arcadia.drafter.global.interfaces.HasImagePath;

/**
 * Base of every drawn element. The id prefix is kept under the JSON key "classType", on which
 * DrawElementDeserializer and UserActionDeserializer choose the subclass.
 */
public abstract class DrawElement implements HasImagePath, HasDescription {

    /**
     * A new element, one that defines a saved type, or one whose values come from a saved type.
     */
    public static enum ObjectState {
        newInstance, typeDefined, basedOnType
    }

    // Unique, compared by the subclasses' equals
    String id;
    private final String classType;

    private String typeName = "";
    private String description = "";
    private String imgPath = "";
    private ObjectState objectState = ObjectState.newInstance;


    protected DrawElement(String idPrefix) {
        this.classType = idPrefix;
        this.id = idPrefix + "_" + UUID.randomUUID();
    }


    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getImgPath() {
        return imgPath;
    }

    @Override
    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public ObjectState getObjectState() {
        return objectState;
    }

    public void setObjectState(ObjectState objectState) {
        this.objectState = objectState;
    }
}
