/*
 * Adapts Google Play Games achievements to the MRGSAchievements interface, using the sign-in
 * account fixed at construction and whatever activity MRGService reports as current. Every
 * operation first checks isLoggedIn, which needs both that activity and a present account, and
 * otherwise reports error 53 to the callback without touching the games client. Each call builds a
 * new achievements client from the activity and account. Loading, revealing and step setting
 * report through task listeners, while unlock and increment report success right after issuing the
 * request. Overloads taking an MRGSAchievement only read its id and delegate to the string
 * overloads.
 */
package ru.pelraro.mrgservice.googlegames;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.games.MRGSAchievements;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class GoogleGamesAchievements implements MRGSAchievements {

    /**
     * Account behind every games client built here; it never changes after construction, and while
     * it is absent every call fails with error 53.
     */
    private final Optional<GoogleSignInAccount> signInAccount;

    /**
     * Package-private, so only code in this package can create an instance.
     */
    GoogleGamesAchievements(Optional<GoogleSignInAccount> signInAccount) {
        this.signInAccount = signInAccount;
    }

    /**
     * True only when MRGService has a current activity and the account is present. Callers read
     * the activity again afterwards, since it is not returned from here.
     */
    private boolean isLoggedIn() {
        return MRGService.instance().getCurrentActivity() != null
                && signInAccount.isPresent();
    }

    @Override
    public void getList(
            boolean forceReload,
            final MRGSAchievementListCallback callback) {
        if (isLoggedIn()) {
            // The activity is read a second time because isLoggedIn does not hand it over. If it
            // became null between the two reads, error 56 is reported instead of calling the
            // client.
            Activity activity = MRGService.instance().getCurrentActivity();
            if (activity != null) {
                // forceReload is passed straight to load. The result arrives asynchronously, so
                // the callback fires from the completion listener and never directly from this
                // method.
                Games.getAchievementsClient(activity, signInAccount.get())
                        .load(forceReload)
                        .addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
                            @Override
                            public void onComplete(@NonNull Task<AnnotatedData<AchievementBuffer>> task) {
                                if (task.isSuccessful()) {
                                    // AnnotatedData wraps the buffer. A null buffer is reported
                                    // with the same error 55 as a failed task.
                                    AchievementBuffer achievementBuffer = task.getResult().get();
                                    if (achievementBuffer != null) {
                                        List<MRGSAchievement> achievementsList = new ArrayList<>(achievementBuffer.getCount());
                                        for (int i = 0; i < achievementBuffer.getCount(); i++) {
                                            // freeze copies each entry out of the buffer, so the
                                            // wrappers stay usable after the buffer is released
                                            // below.
                                            Achievement achievement = achievementBuffer.get(i).freeze();
                                            GoogleGamesAchievement ach = new GoogleGamesAchievement(achievement);
                                            achievementsList.add(ach);
                                        }
                                        // The buffer is released before the list is handed over,
                                        // so only frozen copies reach the callback. With three
                                        // achievements, three wrappers are added in buffer order,
                                        // the buffer is released, and onSuccess receives a list of
                                        // size three.
                                        achievementBuffer.release();
                                        callback.onSuccess(achievementsList);
                                    } else {
                                        callback.onError(new MRGSError(55, "Error getting achievements"));
                                    }
                                } else {
                                    callback.onError(new MRGSError(55, "Error getting achievements"));
                                }
                            }
                        });
            } else {
                callback.onError(new MRGSError(56, "Error no activity attached"));
            }
        } else {
            callback.onError(new MRGSError(53, "Not logged in"));
        }
    }

    @Override
    public void showAll(final MRGSShowAchievementsCallback callback) {
        if (isLoggedIn()) {
            final Activity activity = MRGService.instance().getCurrentActivity();
            // The activity is non-null here because isLoggedIn has just checked it. It is final so
            // the success listener can launch the intent on it.
            Games.getAchievementsClient(activity, signInAccount.get())
                    .getAchievementsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            // A successful load starts the achievements screen without calling the
                            // callback; only failures reach it.
                            activity.startActivity(intent);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Error 55 carries the exception message appended to a fixed prefix.
                            MRGSError error = new MRGSError(55, "GoogleGamesAchievements showAll error: " + e.getMessage());
                            callback.onError(error);
                        }
                    });
        } else {
            MRGSError error = new MRGSError(53, "GoogleGamesAchievements showAll error: not logged in");
            callback.onError(error);
        }
    }

    @Override
    public void unlock(
            final MRGSAchievement achievement,
            final MRGSAchievementCallback callback) {
        if (isLoggedIn()) {
            // The string overload checks login again, so either path ends in the same error 53 for
            // this achievement's id.
            unlock(achievement.achievementId(), callback);
        } else {
            callback.onError(achievement.achievementId(),
                             new MRGSError(53, "Not logged in"));
        }
    }

    @Override
    public void unlock(
            final String achievementId,
            final MRGSAchievementCallback callback) {
        if (isLoggedIn()) {
            Activity activity = MRGService.instance().getCurrentActivity();
            // unlock is not awaited here, so onSuccess runs as soon as the request is issued and
            // does not confirm that the server accepted it.
            Games.getAchievementsClient(activity, signInAccount.get())
                    .unlock(achievementId);
            callback.onSuccess(achievementId);
        } else {
            callback.onError(achievementId,
                             new MRGSError(53, "Not logged in"));
        }
    }

    @Override
    public void reveal(
            final MRGSAchievement achievement,
            final MRGSAchievementCallback callback) {
        if (isLoggedIn()) {
            reveal(achievement.achievementId(), callback);
        } else {
            callback.onError(achievement.achievementId(),
                             new MRGSError(53, "Not logged in"));
        }
    }

    @Override
    public void reveal(
            final String achievementId,
            final MRGSAchievementCallback callback) {
        if (isLoggedIn()) {
            Activity activity = MRGService.instance().getCurrentActivity();
            // revealImmediate returns a task, so unlike unlock the callback waits for the outcome;
            // any failure maps to error 55.
            Games.getAchievementsClient(activity, signInAccount.get())
                    .revealImmediate(achievementId)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                callback.onSuccess(achievementId);
                            } else {
                                callback.onError(achievementId, new MRGSError(55, "Can not reveal achievement"));
                            }
                        }
                    });
        } else {
            callback.onError(achievementId,
                             new MRGSError(53, "Not logged in"));
        }
    }

    @Override
    public void increment(
            final MRGSAchievement achievement,
            final int numSteps,
            final MRGSAchievementCallback callback) {
        if (isLoggedIn()) {
            increment(achievement.achievementId(), numSteps, callback);
        } else {
            callback.onError(achievement.achievementId(),
                             new MRGSError(53, "Not logged in"));
        }
    }

    @Override
    public void increment(
            final String achievementId,
            final int numSteps,
            final MRGSAchievementCallback callback) {
        if (isLoggedIn()) {
            Activity activity = MRGService.instance().getCurrentActivity();
            // As with unlock, increment is not awaited: onSuccess is reported immediately for any
            // numSteps.
            Games.getAchievementsClient(activity, signInAccount.get())
                    .increment(achievementId, numSteps);
            callback.onSuccess(achievementId);
        } else {
            callback.onError(achievementId,
                             new MRGSError(53, "Not logged in"));
        }
    }

    @Override
    public void setSteps(
            final MRGSAchievement achievement,
            final int numSteps,
            final MRGSAchievementCallback callback) {
        if (isLoggedIn()) {
            setSteps(achievement.achievementId(), numSteps, callback);
        } else {
            callback.onError(achievement.achievementId(),
                             new MRGSError(53, "Not logged in"));
        }
    }

    @Override
    public void setSteps(
            final String achievementId,
            final int numSteps,
            final MRGSAchievementCallback callback) {
        if (isLoggedIn()) {
            Activity activity = MRGService.instance().getCurrentActivity();
             // setStepsImmediate yields a Boolean task. Only task success is checked, and the
             // Boolean itself is not passed to the callback.
             Games.getAchievementsClient(activity, signInAccount.get())
                    .setStepsImmediate(achievementId, numSteps)
                    .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(@NonNull Task<Boolean> task) {
                            if (task.isSuccessful()) {
                                callback.onSuccess(achievementId);
                            } else {
                                callback.onError(achievementId, new MRGSError(55, "Can no set achievement step"));
                            }
                        }
                    });
        } else {
            callback.onError(achievementId,
                             new MRGSError(53, "Not logged in"));
        }
    }
}
