// Stand-in for the IronSource ads mediation SDK: only setMetaData, which keeps the values it got.
package com.ironsource.mediationsdk;

import java.util.HashMap;
import java.util.Map;

public class IronSource {
    public static final Map<String, String> metaData = new HashMap<>();

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }
}
