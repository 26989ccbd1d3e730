package ru.pelraro.mrgservice.games;

/**
 * Результат игрока в таблице рекордов.
 */
public interface MRGSScore {
    String leaderboardId();

    String userId();

    /**
     * @return место в таблице, 1 - лучший результат
     */
    long rank();

    long value();
}
