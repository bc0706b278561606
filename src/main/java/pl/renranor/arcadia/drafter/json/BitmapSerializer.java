/*
 * Writes a Bitmap into JSON as a single Base64 string holding its PNG encoding, which
 * BitmapDeserializer turns back into an image.
 */
package pl.renranor.arcadia.drafter.json;

import android.graphics.Bitmap;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;

public class BitmapSerializer implements JsonSerializer<Bitmap>
{
    @Override
    public JsonElement serialize(Bitmap src, Type typeOfSrc, JsonSerializationContext context) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 100 and the pixels survive the
        // round trip unchanged.
        src.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        // DEFAULT flags insert line breaks into the output; BitmapDeserializer decodes with
        // DEFAULT too, which accepts them.
        String encodedString = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT );
        return new JsonPrimitive(encodedString);
    }
}
