/*
 * Chooses the concrete drawing-element class for a JSON object from its type field, then maps the
 * whole object onto that class. UserActionDeserializer registers it for DrawElement, so element
 * fields inside actions come back as the right subclass.
 */
package pl.renranor.arcadia.drafter.json;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.model.CustomObject;
import pl.renranor.arcadia.drafter.model.Door;
import pl.renranor.arcadia.drafter.model.DrawElement;
import pl.renranor.arcadia.drafter.model.Hole;
import pl.renranor.arcadia.drafter.model.NoTypeElement;
import pl.renranor.arcadia.drafter.model.OverlappingSegment;
import pl.renranor.arcadia.drafter.model.Wall;
import pl.renranor.arcadia.drafter.model.Window;

import timber.log.Timber;

class DrawElementDeserializer implements JsonDeserializer<DrawElement>
{
    @Override
    public DrawElement deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // getAsJsonObject throws if the element is not a JSON object. Constants.typeFieldName
        // names the field that holds the element id.
        JsonElement typeElement = json.getAsJsonObject().get(Constants.typeFieldName);

        // A missing type field gives null instead of an exception, so the enclosing field or list
        // entry ends up null.
        if (typeElement == null) {
            Timber.e("DrawElementDeserializer: type is null");
            return null;
        }

        String elementType = typeElement.getAsString();
        Timber.i("DrawElementDeserializer: encountered class type = %s", elementType);

        // Each case compares against an id constant. For example, a type string equal to
        // Constants.wallId yields a Wall.
        switch (elementType) {
            case Constants.windowId:
                // Every branch uses a new plain Gson with no custom adapters, mapping the same
                // JSON, type field included, straight onto the concrete class.
                return new Gson().fromJson(json, Window.class);

            case Constants.overlappingSegmentId:
                return new Gson().fromJson(json, OverlappingSegment.class);

            case Constants.noTypeElementId:
                return new Gson().fromJson(json, NoTypeElement.class);

            case Constants.doorId:
                return new Gson().fromJson(json, Door.class);

            case Constants.wallId:
                return new Gson().fromJson(json, Wall.class);

            case Constants.holeId:
                return new Gson().fromJson(json, Hole.class);

            case Constants.customObjectId:
                return new Gson().fromJson(json, CustomObject.class);

            // An unknown id is logged and turned into null rather than raising JsonParseException.
            default:
                Timber.e("Bad draw element class type = %s", elementType);
                return null;
        }
    }
}
