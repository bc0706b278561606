/*
 * Stores an android.net.Uri in JSON as its plain string form, which UriDeserializer parses back.
 */
package pl.renranor.arcadia.drafter.json;

import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class UriSerializer implements JsonSerializer<Uri>
{
    @Override
    public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {
        // toString gives the full encoded URI text, which Uri.parse can rebuild.
        return new JsonPrimitive(src.toString());
    }
}
