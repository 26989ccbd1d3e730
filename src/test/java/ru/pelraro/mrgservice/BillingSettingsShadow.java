package ru.pelraro.mrgservice;

import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/** The game's settings file with another billing (the shipped one names google); a test sets {@link #billing}. */
@Implements(MRGSSettings.class)
public class BillingSettingsShadow {
    static String billing;

    @RealObject private MRGSSettings real;

    @Implementation
    protected Bundle getOptions() {
        // Puts billing into the real options bundle, so later readers of that bundle see the
        // test's value too.
        Bundle options = ReflectionHelpers.getField(real, "options");
        options.putString("billing", billing);
        return options;
    }
}
