/*
 * Converts between Java Boolean and JSON as a Gson TypeAdapter, reading by peeking at the next
 * token's kind and dispatching on it.
 */
package com.cyrotro.flambesdk.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads the booleans of the Playground API in the forms it sends them: true/false, 1/0, or the
 * same as strings. Writes plain JSON booleans.
 */
public class BooleanTypeAdapter extends TypeAdapter<Boolean> {

    @Override
    public void write(JsonWriter out, Boolean value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value);
        }
    }

    @Override
    public Boolean read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        switch (token) {
            case BOOLEAN:
                return in.nextBoolean();
            case NUMBER:
                // Any nonzero number is true, so 2 or -1 read as true; nextInt throws on a
                // fraction such as 0.5.
                return in.nextInt() != 0;
            case STRING:
                String text = in.nextString().trim();
                // After trimming, only "true" in any case or "1" is true; "yes" or "0" read as
                // false.
                return text.equalsIgnoreCase("true") || text.equals("1");
            case NULL:
                in.nextNull();
                return null;
            default:
                throw new IllegalStateException("Expected a boolean but was " + token);
        }
    }
}
