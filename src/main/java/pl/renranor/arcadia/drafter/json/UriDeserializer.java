/*
 * Turns a JSON string back into an android.net.Uri, the reverse of UriSerializer.
 */
package pl.renranor.arcadia.drafter.json;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class UriDeserializer implements JsonDeserializer<Uri>
{
    @Override
    public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Uri.parse does not validate its input, so any string yields a Uri object.
        return Uri.parse(json.getAsString());
    }
}
