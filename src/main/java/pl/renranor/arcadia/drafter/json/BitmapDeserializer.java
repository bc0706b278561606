/*
 * Rebuilds a Bitmap from a JSON string that holds Base64-encoded image bytes, the reverse of
 * BitmapSerializer.
 */
package pl.renranor.arcadia.drafter.json;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class BitmapDeserializer implements JsonDeserializer<Bitmap>
{
    @Override
    public Bitmap deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Base64.decode throws IllegalArgumentException on malformed input, and that exception is
        // not caught here.
        byte[] bytes = Base64.decode(json.getAsString(), Base64.DEFAULT);
        // BitmapFactory.decodeByteArray returns null when the bytes are not a decodable image, so
        // callers can receive a null Bitmap.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
