package app.data.json.util;

import android.util.Base64;

import com.github.cliftonlabs.json_simple.JsonException;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the claims part of a JWT as a JSON object and typed values out of it.
 */
public class JwtHelper {

    /**
     * Base64url-decodes the middle (claims) segment of the token and parses it as a JSON object.
     */
    public static JsonObject decodeJson(String jwt) {
        String json = new String(Base64.decode(jwt.split("\\.")[1], Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8);
        try {
            return (JsonObject) Jsoner.deserialize(json);
        } catch (JsonException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String getString(JsonObject object, String key) {
        return (String) object.get(key);
    }

    public static long getLong(JsonObject object, String key) {
        return ((Number) object.get(key)).longValue();
    }

    @SuppressWarnings("unchecked")
    public static List<String> getStringList(JsonObject object, String key) {
        return new ArrayList<>((List<String>) object.get(key));
    }
}
