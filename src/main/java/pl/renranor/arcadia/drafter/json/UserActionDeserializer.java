/*
 * Restores a saved undo action from JSON by reading its type field and mapping the object onto the
 * matching UserAction subclass. Nested drawing elements go through DrawElementDeserializer so they
 * keep their concrete types. The surface field is transient and never read, so callers must call
 * setDSV on each returned action before undoing it.
 */
package pl.renranor.arcadia.drafter.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import pl.renranor.arcadia.drafter.global.Constants;
import pl.renranor.arcadia.drafter.interaction.AddElementAction;
import pl.renranor.arcadia.drafter.interaction.FlipNodesAction;
import pl.renranor.arcadia.drafter.interaction.ModifyStateAction;
import pl.renranor.arcadia.drafter.interaction.MoveNodeAction;
import pl.renranor.arcadia.drafter.interaction.MoveNodeCompoundAction;
import pl.renranor.arcadia.drafter.interaction.MoveParentCompoundAction;
import pl.renranor.arcadia.drafter.interaction.RemoveElementAction;
import pl.renranor.arcadia.drafter.interaction.RemoveElementCompoundAction;
import pl.renranor.arcadia.drafter.interaction.SetLengthAction;
import pl.renranor.arcadia.drafter.interaction.SetLengthParentCompoundAction;
import pl.renranor.arcadia.drafter.interaction.UserAction;
import pl.renranor.arcadia.drafter.model.DrawElement;

import timber.log.Timber;

public class UserActionDeserializer implements JsonDeserializer<UserAction>
{
    @Override
    public UserAction deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The type field is read with the same Constants.typeFieldName key that
        // DrawElementDeserializer uses.
        JsonElement typeElement = json.getAsJsonObject().get(Constants.typeFieldName);

        // A missing type field yields null instead of an exception.
        if (typeElement == null) {
            Timber.e("UserActionDeserializer: type is null");
            return null;
        }

        String elementType = typeElement.getAsString();
        Timber.i("UserActionDeserializer: encountered type = %s", elementType);

        // A new Gson is built on each call, with DrawElementDeserializer registered so that
        // DrawElement-typed fields resolve to concrete subclasses. It has no UserAction adapter,
        // so nested action fields are mapped only by their declared class.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(DrawElement.class, new DrawElementDeserializer())
                .create();

        // Each id constant selects one concrete action class, and the whole JSON object is then
        // mapped onto it.
        switch (elementType) {
            case Constants.addElementActionId:
                return gson.fromJson(json, AddElementAction.class);

            case Constants.modifyStateActionId:
                return gson.fromJson(json, ModifyStateAction.class);

            case Constants.removeElementActionId:
                return gson.fromJson(json, RemoveElementAction.class);

            case Constants.moveNodeActionId:
                return gson.fromJson(json, MoveNodeAction.class);

            case Constants.moveNodeCompoundActionId:
                return gson.fromJson(json, MoveNodeCompoundAction.class);


            case Constants.moveParentCompoundActionId:
                return gson.fromJson(json, MoveParentCompoundAction.class);

            case Constants.setLengthActionId:
                return gson.fromJson(json, SetLengthAction.class);

            case Constants.setLengthParentCompoundActionId:
                // The three sub-action fields of this class are declared with concrete types, so
                // this gson fills them directly without needing the type field. The surface
                // reference is not among them; SetLengthParentCompoundAction.setDSV later hands it
                // down to all three.
                return gson.fromJson(json, SetLengthParentCompoundAction.class);

            case Constants.removeElementCompoundActionId:
                return gson.fromJson(json, RemoveElementCompoundAction.class);

            case Constants.flipNodesActionId:
                return gson.fromJson(json, FlipNodesAction.class);

            // An unrecognised id is logged and returned as null; no JsonParseException is thrown.
            default:
                Timber.e("Bad user action class type = %s", elementType);
                return null;
        }
    }
}
