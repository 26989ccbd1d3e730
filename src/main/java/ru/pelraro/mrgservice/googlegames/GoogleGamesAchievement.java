/*
 * Adapts a Google Play Games achievement to the MRGSAchievement interface, forwarding id, name,
 * description and state to the wrapped object on each call. Step counts read as zero for
 * non-incremental achievements, and completionPercent turns either steps or the unlocked state
 * into a fraction.
 */
package ru.pelraro.mrgservice.googlegames;

import com.google.android.gms.games.achievement.Achievement;

import ru.pelraro.mrgservice.games.MRGSAchievements;

public class GoogleGamesAchievement implements MRGSAchievements.MRGSAchievement {

    @SuppressWarnings("WeakerAccess")
    public static final int STATE_UNLOCKED = 0;
    @SuppressWarnings("WeakerAccess")
    public static final int STATE_REVEALED = 1;
    @SuppressWarnings("WeakerAccess")
    public static final int STATE_HIDDEN = 2;

    /**
     * Every accessor reads this object directly; nothing is cached.
     */
    private final Achievement mAchievement;

    GoogleGamesAchievement(Achievement achievement) {
        mAchievement = achievement;
    }

    @Override
    public String achievementId() {
        return mAchievement.getAchievementId();
    }

    @Override
    public String name() {
        return mAchievement.getName();
    }

    @Override
    public String description() {
        return mAchievement.getDescription();
    }

    @Override
    public boolean isIncremental() {
        return mAchievement.getType() == Achievement.TYPE_INCREMENTAL;
    }

    /**
     * @return {@link #STATE_UNLOCKED}, {@link #STATE_REVEALED}
     *         or {@link #STATE_HIDDEN}
     */
    @Override
    public int state() {
        return mAchievement.getState();
    }

    @Override
    public int currentSteps() {
        if (!isIncremental()) {
            return 0;
        }
        return mAchievement.getCurrentSteps();
    }

    @Override
    public int totalSteps() {
        if (!isIncremental()) {
            return 0;
        }
        return mAchievement.getTotalSteps();
    }

    @Override
    public double completionPercent() {
        if (!isIncremental()) {
            // A non-incremental achievement gives 1 when unlocked and 0 when revealed or hidden.
            return state() == STATE_UNLOCKED ? 1 : 0;
        }
        if (totalSteps() == 0) {
            // A total of zero returns -1 as a sentinel, avoiding a division that would give NaN or
            // Infinity.
            return -1;
        }
        // The double cast prevents integer division; 3 of 10 steps gives 0.3 rather than 0.
        return currentSteps() / (double) totalSteps();
    }
}
