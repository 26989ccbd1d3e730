package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.gdpr.MRGSGDPRImpl;

/**
 * GDPR: версия пользовательского соглашения с сервера и его принятие.
 */
public interface MRGSGDPR {

    /**
     * @return true, если принятая пользователем версия соглашения ниже версии с сервера
     */
    boolean shouldShowGDPR();

    /**
     * Пользователь принял текущую версию соглашения: сохраняем ее и отправляем OpenGDPR запрос.
     */
    void acceptGDPR();

    class MRGSGDPRFactory {
        private static MRGSGDPRImpl instance;

        public static MRGSGDPR getMRGSGDPR() {
            if (instance == null) {
                instance = new MRGSGDPRImpl();
            }
            return instance;
        }
    }
}
