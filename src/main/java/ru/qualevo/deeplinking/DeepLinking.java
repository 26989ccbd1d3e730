/*
 * Holds one process-wide deep-link URL in a static field; null means none is set or it was
 * cleared.
 */
package ru.qualevo.deeplinking;

public class DeepLinking {
    private static String deeplinkingURL;

    public static String GetDeepLinkingURL () {
        return deeplinkingURL;
    }

    public static void SetDeepLinkingURL (String url) {
        deeplinkingURL = url;
    }

    public static void ClearDeepLinkingURL () {
        deeplinkingURL = null;
    }
}
