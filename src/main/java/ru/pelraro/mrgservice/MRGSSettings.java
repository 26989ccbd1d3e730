/*
 * Reads options from the settings XML in the app assets by copying the attributes of its first
 * element, as strings, into a Bundle that getOptions returns. Read errors are logged and leave the
 * options as they were.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Bundle;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * Настройки из assets/MRGService.xml: атрибуты одного элемента.
 */
public class MRGSSettings {
    private static final String SETTINGS_FILE = "MRGService.xml";

    private final Bundle options = new Bundle();

    public void readSettingFile(Context context) {
        try (InputStream stream = context.getAssets().open(SETTINGS_FILE)) {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, "UTF-8");
            // Skips events up to the first start tag, and a document with no start tag ends the
            // read with the Bundle untouched.
            while (parser.next() != XmlPullParser.START_TAG) {
                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                    return;
                }
            }
            // Only the root element's attributes are read, so an element with attributes host and
            // billing gives those two keys and child elements are ignored. Reading again
            // overwrites equal keys.
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                options.putString(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
        } catch (Exception e) {
            MRGSLog.error("MRGSSettings: can't read " + SETTINGS_FILE, e);
        }
    }

    public Bundle getOptions() {
        return options;
    }
}
