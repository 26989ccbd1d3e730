/*
 * Checks whether a class can be loaded by name, and any Throwable, including linkage errors,
 * counts as the class being absent.
 */
package ru.pelraro.mrgservice;

public class MRGSReflection {
    public static boolean isClassExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
