/*
 * Converts any Gson JsonElement into plain Java values. deserialize recurses through arrays and
 * objects, and toPrimitive picks the boxed type for each leaf. Every nested element goes back
 * through deserialize, so the result is a tree of HashMaps and Object arrays whatever typeOfT
 * says. typeOfT and context are only passed down the recursion and are never read.
 */
package com.beldenia.androidbrowser.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 把JSON读成Java的自然类型：对象为 HashMap&lt;String,Object&gt;，数组为 Object[]，
 * 整数为 Integer（放不下时为 Long），其它数字为 Double
 */
public class NaturalDeserializer implements JsonDeserializer<Object> {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // A JSON null becomes a Java null, so arrays and map values can hold nulls.
        if (json.isJsonNull()) {
            return null;
        } else if (json.isJsonPrimitive()) {
            return toPrimitive(json.getAsJsonPrimitive());
        } else if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            Object[] result = new Object[array.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = deserialize(array.get(i), typeOfT, context);
            }
            return result;
        }
        // Anything that is not null, primitive or array is taken to be an object; getAsJsonObject
        // throws if it is not.
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            map.put(entry.getKey(), deserialize(entry.getValue(), typeOfT, context));
        }
        return map;
    }

    private Object toPrimitive(JsonPrimitive primitive) {
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        } else if (primitive.isString()) {
            return primitive.getAsString();
        }
        // Any primitive that is neither boolean nor string is read as a number through BigDecimal,
        // so no precision is lost before the type is chosen.
        BigDecimal number = primitive.getAsBigDecimal();
        try {
            // longValueExact throws ArithmeticException when there is a nonzero fraction or the
            // value is outside long range. For example 3.0 gives Integer 3, 3.5 gives Double 3.5,
            // 5000000000 gives Long, and 1e30 gives Double.
            long whole = number.longValueExact();
            // Whole numbers that fit in 32 bits are narrowed to Integer; larger ones stay Long.
            if (whole >= Integer.MIN_VALUE && whole <= Integer.MAX_VALUE) {
                return (int) whole;
            }
            return whole;
        } catch (ArithmeticException e) {
            return number.doubleValue();
        }
    }
}
