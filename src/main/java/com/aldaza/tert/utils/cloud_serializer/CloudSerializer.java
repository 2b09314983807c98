/*
 * Writes an object to JSON by hand as one flat object. Its keys come from a name-to-field map, and
 * its values come from calling the public getter matched to each field. Reflection finds the
 * getter for the object's runtime class again on every field of every call. No type is given to
 * the base serializer, so the serializer's behaviour rests only on the map, which
 * CloudSerializerBuilder produces.
 */
package com.aldaza.tert.utils.cloud_serializer;

import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class CloudSerializer<T> extends StdSerializer<T> {

    private static final String LOG_TAG = CloudSerializer.class.getName();

    /**
     * The keys are the JSON property names and the values are the fields whose getters supply
     * them. Iteration follows HashMap order, not declaration order, so the key order in the output
     * is unspecified.
     */
    private HashMap<String, Field> fieldMap;

    public CloudSerializer(HashMap<String, Field> fMap) {
        this((Class<T>) null);
        fieldMap = fMap;
    }

    protected CloudSerializer(Class<T> cs) {
        super(cs);
    }

    /**
     * A field with no usable getter, or whose getter throws, is still written, with a JSON null
     * value.
     */
    @Override
    public void serialize(T t, JsonGenerator json, SerializerProvider serializerProvider) throws IOException {
        json.writeStartObject();

        for (Map.Entry<String, Field> entry : fieldMap.entrySet()) {
            json.writeObjectField(entry.getKey(), getFieldValue(entry.getValue(), t));
        }

        json.writeEndObject();
    }

    // Finds a non-void public method named "get"/"is" + field name, ignoring case
    private static <B> Method getGetMethod(Field f, Class<B> cls) {
        // Only primitive boolean fields get "is". A Boolean field gets "get". So a boolean field
        // named active matches isActive(), and the case-insensitive compare also accepts
        // isactive().
        String fName = f.getName(),
            prefix = f.getType() == boolean.class ? "is" : "get",
            getter = prefix + fName;

        // getMethods covers public methods, including inherited ones. If several names match, the
        // first in the returned order wins.
        for (Method m : cls.getMethods()) {

            if (getter.equalsIgnoreCase(m.getName())
                    && m.getReturnType() != void.class) {
                return m;
            }

        }

        return null;
    }

    /**
     * Failures are logged and turned into null rather than thrown, so one bad field does not stop
     * the object from serializing.
     */
    private Object getFieldValue(Field field, T obj) {
        try {

            Method m = getGetMethod(field, obj.getClass());

            if (m == null) {
                Log.e(LOG_TAG, "No get method for -> " + field.toString());

                return null;
            } else {
                return m.invoke(obj);
            }
        } catch (IllegalAccessException | InvocationTargetException ex) {
            Log.e(LOG_TAG, "Could not get value of -> " + field, ex);
            return null;
        }
    }

}
