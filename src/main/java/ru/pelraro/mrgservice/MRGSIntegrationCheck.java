/*
 * Singleton that records each integration step by name the first time it is reported and logs it
 * then, together with every step seen so far.
 */
package ru.pelraro.mrgservice;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Отмечает, какие шаги интеграции вызывались.
 */
public class MRGSIntegrationCheck {
    private static final MRGSIntegrationCheck instance = new MRGSIntegrationCheck();

    private final Set<String> steps = new CopyOnWriteArraySet<>();

    public static MRGSIntegrationCheck getInstance() {
        return instance;
    }

    public void loadBankProductsCalled() {
        step("loadBankProducts");
    }

    public void bankBuyProductCalled() {
        step("bankBuyProduct");
    }

    public void bankRestoreProductsCalled() {
        step("bankRestoreProducts");
    }

    public void pushNotificationsInitialized() {
        step("pushNotificationsInitialized");
    }

    private void step(String name) {
        // add returns false for a repeat, so each step is logged once, and the concurrent set lets
        // any thread report.
        if (steps.add(name)) {
            MRGSLog.d("MRGSIntegrationCheck " + name + " called, steps: " + steps);
        }
    }
}
