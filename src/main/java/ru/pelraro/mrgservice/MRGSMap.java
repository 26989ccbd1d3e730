/*
 * A HashMap with a chainable put (addObject returns the same map), used to build request payloads
 * and turned into JSON through MRGSJson by asJsonString and toString.
 */
package ru.pelraro.mrgservice;

import java.util.HashMap;

public class MRGSMap extends HashMap<Object, Object> {
    public MRGSMap addObject(Object key, Object value) {
        put(key, value);
        return this;
    }

    public Object valueForKey(Object key) {
        return get(key);
    }

    public String asJsonString() {
        return MRGSJson.stringWithMap(this);
    }

    @Override
    public String toString() {
        return asJsonString();
    }
}
