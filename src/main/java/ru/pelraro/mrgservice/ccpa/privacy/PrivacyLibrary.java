package ru.pelraro.mrgservice.ccpa.privacy;

// Рекламный SDK, которому передаётся выбор пользователя (CCPA: продавать ли его данные)
interface PrivacyLibrary {
    boolean isLibraryExists();

    void allowShareData();

    void preventShareData();
}
