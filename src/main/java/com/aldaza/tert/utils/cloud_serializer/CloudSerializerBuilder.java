/*
 * Builds the name-to-field map used by CloudSerializer by scanning a class and all of its
 * superclasses for fields marked with JsonAlias. The map is filled once in the constructor, and
 * each getSerializer call wraps that same map in a new serializer.
 */
package com.aldaza.tert.utils.cloud_serializer;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CloudSerializerBuilder<T> {

    private final HashMap<String, Field> fieldMap;

    private final Class<T> clazz;

    public CloudSerializerBuilder(Class<T> clazz) {
        this.clazz = clazz;
        fieldMap = new HashMap<>();
        generateMap(clazz);
    }

    // Maps each field to the first of its JsonAlias names
    private void generateMap(Class<T> cls) {

        // Subclass fields are listed before those of their parents. So when two fields share a
        // first alias, the later put keeps the superclass field.
        for (Field field : getFields(cls)) {

            if (field.isAnnotationPresent(JsonAlias.class)) {
                String[] aliases = field.getAnnotation(JsonAlias.class).value();
                // An empty alias list gives no name to use, so the field is left out.
                if (aliases.length < 1) continue;
                String alias = aliases[0];
                fieldMap.put(alias, field);
            }

        }

    }

    /**
     * Recurses up the hierarchy until getSuperclass returns null, so Object's fields are reached
     * too.
     */
    private List<Field> getFields(Class cls) {
        List<Field> list = new ArrayList<>(Arrays.asList(cls.getDeclaredFields()));
        Class parent = cls.getSuperclass();
        if (parent != null) list.addAll(getFields(parent));
        return list;
    }

    public StdSerializer<T> getSerializer() {
        return new CloudSerializer<>(fieldMap);
    }

    public StdDeserializer<T> getDeserializer() {
        return null;
    }

}
