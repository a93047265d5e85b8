/*
 * Converts objects that implement JsonModel to and from org.json objects by reflection. Each
 * non-static field not marked @JsonIgnore is paired with the JSON key given by its required
 * @JsonName. fromJson builds an instance through the no-argument constructor and fills its fields
 * via readField, which recurses into parseArray for arrays and back into fromJson for nested
 * models. toJson reads fields through toJsonValue, which recurses into toJsonArray and toJson.
 * Both walk the declared fields of the class and of each superclass below Object, and JsonHooks
 * types get onDeserialize before fields are filled and onSerialize after they are written.
 */
package com.obvevio.android.utils.json;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obvevio.android.logging.Logger;

public class JsonMapper {

    private static final String TAG = JsonMapper.class.getSimpleName();

    /**
     * Needs a no-argument constructor of any visibility. Both public entry points lock on the
     * JsonMapper class, and nested calls made from readField re-enter that lock on the same
     * thread.
     */
    public synchronized static <T extends JsonModel> T fromJson(JSONObject jsonObject,
                              Class<T> type) throws JsonMappingException {

        try {
            Constructor<T> declaredConstructor = type.getDeclaredConstructor();

            T instance;
            // A constructor that is not accessible is opened only for the one newInstance call and
            // closed again afterwards.
            if (declaredConstructor.isAccessible()) {
                instance = declaredConstructor.newInstance();
            } else {
                declaredConstructor.setAccessible(true);
                instance = declaredConstructor.newInstance();
                declaredConstructor.setAccessible(false);
            }

            // The hook runs before any field is assigned, so a value it puts into a field that is
            // read below gets overwritten by the mapped value.
            if (instance instanceof JsonHooks) {
                ((JsonHooks) instance).onDeserialize(jsonObject);
            }

            // walking the class hierarchy over all declared fields
            Class<?> c = type;
            // The loop ends once the superclass is Object, so Object's own fields are never
            // scanned.
            do {
                for (Field f : c.getDeclaredFields()) {
                    if (f.isAnnotationPresent(JsonIgnore.class) || Modifier.isStatic(f.getModifiers()))
                        continue;

                    boolean originalAccessibility = f.isAccessible();
                    if (!originalAccessibility)
                        f.setAccessible(true);

                    JsonName jsonName = f.getAnnotation(JsonName.class);
                    if (jsonName == null) {
                        // JsonMappingException extends JSONException, so this one is caught below
                        // and thrown again as "Could not parse JSON." with it as the cause.
                        throw new JsonMappingException(type + "::" + f.getName() + " has no @JsonName annotation, it will break the API contract on minified/obfuscated builds!");
                    }
                    String jsonNameString = jsonName.value();

                    boolean hasField = jsonObject.has(jsonNameString);
                    // Required fields are read even when absent, so a missing key makes
                    // jsonObject.get throw. An @JsonOptional field missing from the JSON keeps
                    // whatever the constructor or hook gave it.
                    if (!f.isAnnotationPresent(JsonOptional.class) || hasField) {
                        f.set(instance, readField(jsonNameString, f.getType(), jsonObject));

                        if (!originalAccessibility)
                            f.setAccessible(false);
                    }
                }

                // walk up the hierarchy
                c = c.getSuperclass();
            } while (!c.equals(Object.class));

            return instance;
        } catch (JSONException e) {
            // Also catches JsonMappingException from nested fromJson calls and from the annotation
            // check, and wraps it once more.
            throw new JsonMappingException("Could not parse JSON.", e);
        } catch (IllegalAccessException e) {
            throw new JsonMappingException("Could not access field.", e);
        } catch (InstantiationException | InvocationTargetException e) {
            throw new JsonMappingException("Could not instantiate instance of " + type, e);
        } catch (NoSuchMethodException e) {
            Logger.debug(TAG, e.getMessage());
            e.printStackTrace();
            // getDeclaredConstructor looks only at this class, not at superclass constructors.
            throw new JsonMappingException(type + ": WHERE'S MY DEFAULT CONSTRUCTOR?! DO I EVEN HAVE ONE?! Do I have one?");
        }
    }

    @SuppressWarnings("unchecked")
    private static Object parseArray(Class<?> type, JSONArray jsonArray) {

        // The result is a typed array, for example int[] for int.class, sized to the JSON array.
        Object arrayObject = Array.newInstance(type,
                                               jsonArray.length());

        // write position; not advanced when a nested array or object cannot be fetched
        int index = 0;
        for (int i = 0; i < Array.getLength(arrayObject); i++) {
            try {
                if (type.equals(boolean.class)) {
                    Logger.debug("TYPE", "boolean");
                    Array.set(arrayObject, index++, jsonArray.getBoolean(i));
                } else if (type.equals(byte.class)) {
                    Logger.debug("TYPE", "byte");
                    // Values are narrowed by cast with no range check: 300 read as a byte becomes
                    // 44.
                    Array.set(arrayObject, index++, (byte) jsonArray.getInt(i));
                } else if (type.equals(char.class)) {
                    Logger.debug("TYPE", "char");
                    // The JSON value must be a number, so 65 becomes 'A'.
                    Array.set(arrayObject, index++, (char) jsonArray.getInt(i));
                } else if (type.equals(short.class)) {
                    Logger.debug("TYPE", "short");
                    Array.set(arrayObject, index++, (short) jsonArray.getInt(i));
                } else if (type.equals(int.class)) {
                    Logger.debug("TYPE", "int");
                    Array.set(arrayObject, index++, jsonArray.getInt(i));
                } else if (type.equals(long.class)) {
                    Logger.debug("TYPE", "long");
                    Array.set(arrayObject, index++, jsonArray.getLong(i));
                } else if (type.equals(float.class)) {
                    Logger.debug("TYPE", "float");
                    Array.set(arrayObject, index++, (float) jsonArray.getDouble(i));
                } else if (type.equals(double.class)) {
                    Logger.debug("TYPE", "double");
                    Array.set(arrayObject, index++, jsonArray.getDouble(i));
                } else if (type.equals(String.class)) {
                    Logger.debug("TYPE", "String");
                    Array.set(arrayObject, index++, jsonArray.getString(i));
                } else if (type.isArray()) {
                    Logger.debug("TYPE", "Array");
                    JSONArray jArray = jsonArray.getJSONArray(i);
                    // Nested arrays recurse with their component type, so an int[][] is read as an
                    // array of int[] rows.
                    Array.set(arrayObject, index++, parseArray(type.getComponentType(),
                            jArray));
                } else {
                    Logger.debug("TYPE", "Other? Array");
                    JSONObject jObj = jsonArray.getJSONObject(i);
                    // Any other component type is taken as a JsonModel, and each element is built
                    // from a JSON object.
                    Array.set(arrayObject, index++, fromJson(jObj,
                                                                  (Class<? extends JsonModel>) type));
                }
            } catch (JSONException e) {
                // A failing element is only printed. Its slot keeps the array's default value (0,
                // false or null), and parsing goes on with the next element.
                e.printStackTrace();
            }

        }
        return arrayObject;
    }

    @SuppressWarnings("unchecked")
    private static Object toJsonValue(Object value) throws JsonMappingException {
        Object returnValue;
        if (value == null) {
            // The key is still written, with a JSON null as its value.
            returnValue = JSONObject.NULL;
        }
        else if (value instanceof JsonModel) {
            returnValue = toJson((JsonModel) value);
        } else if (value.getClass().isArray()) {
            returnValue = toJsonArray(value);
        } else {
            // JSONObject.wrap handles strings, numbers, booleans, collections and maps. A null
            // result means it could not convert the value.
            returnValue = JSONObject.wrap(value);
            if (returnValue == null) {
                throw new JsonMappingException("Field " + value + " is not JSON serializable.");
            }
        }
        return returnValue;
    }

    @SuppressWarnings("unchecked")
    private static Object readField(String jsonName,
                                    Class<?> type,
                                    JSONObject jsonObject)
            throws JSONException {

        // get throws JSONException when the key is absent, which is how a missing required field
        // fails.
        Object field = jsonObject.get(jsonName);
        // JSON null and the strings "", "{}" and "[]" all read as null for every target type, so
        // "count": "" gives null rather than a number.
        if (field == null
                || field.equals(JSONObject.NULL)
                || "".equals(field)
                || "{}".equals(field)
                || "[]".equals(field)) {
            return null;
        }

        // JSONObject and JSONArray fields receive the raw org.json value, with no mapping.
        if (type.equals(JSONObject.class)) {
            return jsonObject.getJSONObject(jsonName);
        } else if (type.equals(JSONArray.class)) {
            return jsonObject.getJSONArray(jsonName);
        } else if (type.equals(boolean.class)) {
            return jsonObject.getBoolean(jsonName);
        } else if (type.equals(byte.class)) {
            return (byte) jsonObject.getInt(jsonName);
        } else if (type.equals(char.class)) {
            return (char) jsonObject.getInt(jsonName);
        } else if (type.equals(short.class)) {
            return (short) jsonObject.getInt(jsonName);
        } else if (type.equals(int.class)) {
            return jsonObject.getInt(jsonName);
        } else if (type.equals(long.class)) {
            return jsonObject.getLong(jsonName);
        } else if (type.equals(float.class)) {
            return (float) jsonObject.getDouble(jsonName);
        } else if (type.equals(double.class)) {
            return jsonObject.getDouble(jsonName);
        } else if (type.equals(String.class)) {
            return jsonObject.getString(jsonName);
        } else if (type.isArray()) {
            JSONArray jArray = jsonObject.getJSONArray(jsonName);
            return parseArray(type.getComponentType(), jArray);
        } else {
            // Any type not matched above is treated as a nested JsonModel read from a JSON object.
            return fromJson(jsonObject.getJSONObject(jsonName), (Class<? extends JsonModel>) type);
        }
    }

    public synchronized static JSONObject toJson(JsonModel model)
            throws JsonMappingException {

        JSONObject jsonObject = new JSONObject();

        // walking the class hierarchy over all declared fields
        Class<?> c = model.getClass();
        do {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(JsonIgnore.class) || Modifier.isStatic(f.getModifiers()))
                    continue;

                JsonName jsonName = f.getAnnotation(JsonName.class);
                if (jsonName == null) {
                    throw new JsonMappingException(model.getClass() + "::" + f.getName() + " has no @JsonName annotation, it will break the API contract on minified/obfuscated builds!");
                }
                String jsonNameString = jsonName.value();

                boolean originalAccessibility = f.isAccessible();
                if (!originalAccessibility)
                    f.setAccessible(true);

                Object value;
                try {
                    value = f.get(model);
                } catch (IllegalAccessException e) {
                    throw new JsonMappingException("Could not access field " + f, e);
                }

                // A null field that is not optional is still written as JSON null. An optional
                // null field is left out.
                if (value != null || !f.isAnnotationPresent(JsonOptional.class)) {
                    Object jsonValue = toJsonValue(value);

                    try {
                        // put rejects NaN and infinite numbers with JSONException, hence the
                        // floating-point message.
                        jsonObject.put(jsonNameString, jsonValue);
                    } catch (JSONException e) {
                        throw new JsonMappingException("Can't serialize floating point value " + value, e);
                    }
                }
            }

            // walk up the hierarchy
            c = c.getSuperclass();
        } while (!c.equals(Object.class));

        // The hook runs last, so it can add keys or replace ones written from fields.
        if (model instanceof JsonHooks) {
            try {
                ((JsonHooks) model).onSerialize(jsonObject);
            } catch (JSONException e) {
                throw new JsonMappingException("Custom serialization failed.", e);
            }
        }

        return jsonObject;
    }

    /**
     * Each element goes through toJsonValue, so arrays of models, nested arrays and null elements
     * (written as JSON null) are handled recursively.
     */
    private static JSONArray toJsonArray(Object objects)
            throws JsonMappingException {

        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < Array.getLength(objects); i++) {
            jsonArray.put(toJsonValue(Array.get(objects, i)));
        }
        return jsonArray;
    }
}
