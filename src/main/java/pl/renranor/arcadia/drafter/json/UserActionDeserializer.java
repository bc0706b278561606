package pl.renranor.arcadia.drafter.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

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

/**
 * Chooses the UserAction subclass from "classType", which each action passes to the UserAction
 * constructor. For example, "set_length_parent_compound_action" maps to
 * SetLengthParentCompoundAction.
 */
public class UserActionDeserializer implements JsonDeserializer<UserAction>
{
    @Override
    public UserAction deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonElement typeElement = json.getAsJsonObject().get("classType");

        // A missing classType returns null instead of throwing.
        if (typeElement == null) {
            Timber.e("UserActionDeserializer: type is null");
            return null;
        }

        String elementType = typeElement.getAsString();
        Timber.i("UserActionDeserializer: encountered type = %s", elementType);

        // DrawElement fields inside actions are routed through DrawElementDeserializer. Nested
        // UserAction fields such as the parts of compound actions are not routed here and are read
        // as their declared classes.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(DrawElement.class, new DrawElementDeserializer())
                .create();

        // Every action built here has a null dsv, so setDSV must be called before undo.
        switch (elementType) {
            case "add_element_action":
                return gson.fromJson(json, AddElementAction.class);

            case "modify_state_action":
                return gson.fromJson(json, ModifyStateAction.class);

            case "remove_element_action":
                return gson.fromJson(json, RemoveElementAction.class);

            case "move_node_action":
                return gson.fromJson(json, MoveNodeAction.class);

            case "move_node_compound_action":
                return gson.fromJson(json, MoveNodeCompoundAction.class);


            case "move_parent_compound_action":
                return gson.fromJson(json, MoveParentCompoundAction.class);

            case "set_length_action":
                return gson.fromJson(json, SetLengthAction.class);

            case "set_length_parent_compound_action":
                return gson.fromJson(json, SetLengthParentCompoundAction.class);

            case "remove_element_compound_action":
                return gson.fromJson(json, RemoveElementCompoundAction.class);

            case "flip_nodes_action":
                return gson.fromJson(json, FlipNodesAction.class);

            // Unknown types become null actions.
            default:
                Timber.e("Bad user action class type = %s", elementType);
                return null;
        }
    }
}
