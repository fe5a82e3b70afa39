package com.beldenia.androidbrowser;

import com.beldenia.androidbrowser.util.Utility;

import org.junit.Test;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Checks the Gson from Utility.CreateGson reading untyped JSON into natural Java values: whole
 * numbers as Integer or Long, fractions as Double, arrays as Object[] and objects as HashMap.
 */
public class NaturalDeserializerTest {
    @Test
    public void readsJsonAsNaturalJavaTypes() {
        HashMap<?, ?> map = Utility.CreateGson().fromJson(
                "{\"must\":1,\"big\":12345678901,\"rate\":0.5,\"name\":\"a\",\"ok\":true,\"none\":null,"
                        + "\"files\":[{\"appDataId\":2},3],\"inner\":{\"code\":0}}", HashMap.class);
        assertEquals(1, map.get("must"));
        // 12345678901 exceeds Integer.MAX_VALUE of 2147483647, so it must come back as a Long
        // while 1 stays an Integer.
        assertEquals(12345678901L, map.get("big"));
        assertEquals(0.5, map.get("rate"));
        assertEquals("a", map.get("name"));
        assertEquals(true, map.get("ok"));
        assertNull(map.get("none"));
        // Arrays become Object[] that mix maps and numbers, here a map and the Integer 3.
        Object[] files = (Object[]) map.get("files");
        assertEquals(2, ((HashMap<?, ?>) files[0]).get("appDataId"));
        assertEquals(3, files[1]);
        assertEquals(0, ((HashMap<?, ?>) map.get("inner")).get("code"));
    }
}
