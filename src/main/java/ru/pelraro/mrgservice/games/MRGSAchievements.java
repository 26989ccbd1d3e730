/*
 * Contract for player achievements: loading the list with an optional forced reload, showing all
 * of them, and the unlock, reveal, increment and set-steps actions. Each action can take either an
 * achievement object or its id. Actions report through MRGSAchievementCallback, and both of its
 * methods carry the achievement id, so one callback can serve several calls. Loading the list and
 * showing all achievements each have their own callback.
 */
package ru.pelraro.mrgservice.games;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;

/**
 * Достижения игрока.
 */
public interface MRGSAchievements {

    interface MRGSAchievement {
        String achievementId();

        String name();

        String description();

        boolean isIncremental();

        int state();

        int currentSteps();

        int totalSteps();

        /**
         * @return доля выполнения от 0 до 1, -1 если неизвестна
         */
        double completionPercent();
    }

    interface MRGSAchievementListCallback {
        void onSuccess(List<MRGSAchievement> achievements);

        void onError(MRGSError error);
    }

    /**
     * This callback has no success method, so only failures to show the achievements reach the
     * caller.
     */
    interface MRGSShowAchievementsCallback {
        void onError(MRGSError error);
    }

    interface MRGSAchievementCallback {
        void onSuccess(String achievementId);

        void onError(String achievementId, MRGSError error);
    }

    void getList(boolean forceReload, MRGSAchievementListCallback callback);

    void showAll(MRGSShowAchievementsCallback callback);

    void unlock(MRGSAchievement achievement, MRGSAchievementCallback callback);

    void unlock(String achievementId, MRGSAchievementCallback callback);

    void reveal(MRGSAchievement achievement, MRGSAchievementCallback callback);

    void reveal(String achievementId, MRGSAchievementCallback callback);

    void increment(MRGSAchievement achievement, int numSteps, MRGSAchievementCallback callback);

    void increment(String achievementId, int numSteps, MRGSAchievementCallback callback);

    void setSteps(MRGSAchievement achievement, int numSteps, MRGSAchievementCallback callback);

    void setSteps(String achievementId, int numSteps, MRGSAchievementCallback callback);
}
