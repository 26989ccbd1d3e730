package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSReflection;

// SDK вызывается только через рефлексию, поэтому для сборки он не нужен
abstract class BasePrivacy implements PrivacyLibrary {
    @NonNull
    protected final Activity activity;

    BasePrivacy(@NonNull Activity activity) {
        this.activity = activity;
    }

    // Класс SDK, по которому определяется его наличие
    @NonNull
    abstract String getLibraryClassName();

    // Передаёт выбор пользователя публичному privacy API SDK
    abstract void setShareData(boolean allow) throws Exception;

    @Override
    public boolean isLibraryExists() {
        return MRGSReflection.isClassExists(getLibraryClassName());
    }

    @Override
    public void allowShareData() {
        shareData(true);
    }

    @Override
    public void preventShareData() {
        shareData(false);
    }

    private void shareData(boolean allow) {
        String tag = getClass().getSimpleName();
        try {
            setShareData(allow);
            MRGSLog.vp(tag + " shareData: " + allow);
        } catch (Exception e) {
            MRGSLog.error(tag, e);
        }
    }

    // Вызывает публичный метод класса className; статический, если target == null
    @Nullable
    static Object invoke(@NonNull String className, @Nullable Object target, @NonNull String method,
                         @NonNull Class<?>[] types, Object... args) throws Exception {
        return Class.forName(className).getMethod(method, types).invoke(target, args);
    }

    @NonNull
    static Object newInstance(@NonNull String className, @NonNull Class<?>[] types, Object... args) throws Exception {
        return Class.forName(className).getConstructor(types).newInstance(args);
    }

    @NonNull
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object enumValue(@NonNull Class<?> enumClass, @NonNull String name) {
        return Enum.valueOf((Class<? extends Enum>) enumClass, name);
    }

    // IAB US Privacy String: версия 1, уведомление показано, отказ от продажи Y/N, не LSPA
    @NonNull
    static String usPrivacyString(boolean allow) {
        return allow ? "1YNN" : "1YYN";
    }
}
