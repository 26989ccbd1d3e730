package ru.pelraro.mrgservice.games;

/**
 * Игровой сервис: достижения и таблицы рекордов.
 */
public interface MRGSGames {
    MRGSAchievements getAchievements();

    MRGSLeaderBoards getLeaderBoards();
}
