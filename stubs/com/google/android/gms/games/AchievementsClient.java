// Stand-in for Play Games' AchievementsClient: keeps the achievements a caller defined in memory and applies
// unlock, reveal, increment and setSteps of the signed-in player to them.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class AchievementsClient {
    private static final int STATE_UNLOCKED = 0;
    private static final int STATE_REVEALED = 1;
    private static final int STATE_HIDDEN = 2;

    /**
     * Shared by every client and every account, unlike Play Games, which keeps each player's
     * achievement state on its servers.
     */
    private static final Map<String, Achievement> ACHIEVEMENTS = new LinkedHashMap<>();

    private final GoogleSignInAccount account;

    AchievementsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /** A caller defines (or redefines) an achievement of the game, with the player's state and steps. */
    public static void define(Achievement achievement) {
        ACHIEVEMENTS.put(achievement.getAchievementId(), achievement);
    }

    /**
     * forceReload is ignored: the in-memory map is returned every time, where Play Games can fetch
     * afresh from its servers.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        ApiException notSignedIn = Games.checkSignedIn(account);
        if (notSignedIn != null) {
            return Task.forException(notSignedIn);
        }
        return Task.forResult(new AnnotatedData<>(new AchievementBuffer(new ArrayList<>(ACHIEVEMENTS.values()))));
    }

    public Task<Intent> getAchievementsIntent() {
        ApiException notSignedIn = Games.checkSignedIn(account);
        return notSignedIn != null ? Task.forException(notSignedIn)
                : Task.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }

    public void unlock(String achievementId) {
        Achievement a = find(achievementId);
        if (a != null) {
            update(a, STATE_UNLOCKED, a.getTotalSteps());
        }
    }

    public Task<Void> revealImmediate(String achievementId) {
        Achievement a = find(achievementId);
        if (a == null) {
            return Task.forException(new ApiException(8, "Unknown achievement or not signed in: " + achievementId));
        }
        if (a.getState() == STATE_HIDDEN) {
            update(a, STATE_REVEALED, a.getCurrentSteps());
        }
        return Task.forResult(null);
    }

    public void increment(String achievementId, int numSteps) {
        Achievement a = find(achievementId);
        if (a != null && a.getType() == Achievement.TYPE_INCREMENTAL) {
            setSteps(a, a.getCurrentSteps() + numSteps);
        }
    }

    /** Answers whether the achievement was newly unlocked; fails unless it is an incremental one of the player. */
    public Task<Boolean> setStepsImmediate(String achievementId, int numSteps) {
        Achievement a = find(achievementId);
        if (a == null || a.getType() != Achievement.TYPE_INCREMENTAL) {
            return Task.forException(new ApiException(8, "Not an incremental achievement or not signed in: " + achievementId));
        }
        setSteps(a, Math.max(a.getCurrentSteps(), numSteps));
        return Task.forResult(a.getState() != STATE_UNLOCKED && find(achievementId).getState() == STATE_UNLOCKED);
    }

    private Achievement find(String achievementId) {
        return Games.checkSignedIn(account) == null ? ACHIEVEMENTS.get(achievementId) : null;
    }

    private static void setSteps(Achievement a, int steps) {
        steps = Math.min(steps, a.getTotalSteps());
        update(a, steps == a.getTotalSteps() ? STATE_UNLOCKED : a.getState(), steps);
    }

    private static void update(Achievement a, int state, int steps) {
        ACHIEVEMENTS.put(a.getAchievementId(), new Achievement(a.getAchievementId(), a.getName(),
                a.getDescription(), a.getType(), state, steps, a.getTotalSteps()));
    }
}
