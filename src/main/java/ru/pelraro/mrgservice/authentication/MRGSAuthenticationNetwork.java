package ru.pelraro.mrgservice.authentication;

/**
 * Сети, через которые выполняется вход пользователя.
 */
public enum MRGSAuthenticationNetwork {
    MRGSAuthenticationNetworkGoogleGames,
    MRGSAuthenticationNetworkVKontakte
}
