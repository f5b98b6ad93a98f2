/*
 * Wraps one shared Gson instance for converting JSON trees and strings to and from model objects.
 * The instance writes null fields instead of dropping them. Its factory sends every String through
 * StringTypeAdapter, so a JSON null read into a String field arrives as an empty string, while a
 * null String is still written out as JSON null.
 */
package app.calderio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Json parse, serialize and deserialize
 */
public class JsonHelper {

    private static Gson gson = new GsonBuilder().serializeNulls().registerTypeAdapterFactory(new StringTypeAdapterFactory<>()).create();

    public static <T> T fromJson(JsonElement jsonElement, Type type) {
        return gson.fromJson(jsonElement, type);
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    static class StringTypeAdapterFactory<T> implements TypeAdapterFactory {

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {

            // Returning null tells Gson to try its other adapters, so only String uses the custom
            // adapter.
            if (type.getRawType() != String.class) {
                return null;
            }
            return (TypeAdapter<T>) new StringTypeAdapter();
        }
    }

    // Reads JSON null strings as empty strings
    static class StringTypeAdapter extends TypeAdapter<String> {

        @Override
        public String read(JsonReader in) throws IOException {
            return readString(in);
        }

        @Override
        public void write(JsonWriter jsonWriter, String value) throws IOException {
            writeString(jsonWriter, value);
        }

        public String readString(JsonReader jsonReader) throws IOException {

            if (jsonReader.peek() == JsonToken.NULL) {
                jsonReader.nextNull();
                return "";
            }

            // Gson's nextString also returns a number token as text, while an object or array
            // token throws IllegalStateException.
            return jsonReader.nextString();
        }

        public void writeString(JsonWriter jsonWriter, String value) throws IOException {

            // Writing keeps the default behaviour of null in, JSON null out; the empty-string
            // conversion happens only when reading.
            if (value == null) {
                jsonWriter.nullValue();
                return;
            }

            jsonWriter.value(value);
        }
    }
}
