/*
 * Reports one numeric metric to the MRGS server: addMetric logs the four ints and hands them to
 * MRGSTransferManager as an AddMetric message keyed metricId, value, level and objectId.
 */
package ru.pelraro.mrgservice;

public class MRGSMetrics {
    public static void addMetric(int metricId, int value, int level, int objectId) {
        MRGSLog.v("MRGSMetrics addMetric " + metricId + " value: " + value + " level: " + level + " objectId: " + objectId);
        MRGSTransferManager.send("AddMetric", new MRGSMap()
                .addObject("metricId", metricId)
                .addObject("value", value)
                .addObject("level", level)
                .addObject("objectId", objectId));
    }
}
