/*
 * Adapts Google Play Games leaderboards to the MRGSLeaderBoards interface, using the sign-in
 * account given at construction and the activity MRGService reports as current. Every call that
 * reaches the games client is guarded by isLoggedIn and reports error 53 otherwise. Overloads
 * taking an MRGSLeaderboard only pass its id on to the string ones. All score loads, whether top,
 * player-centred or further pages, go through getMRGSScores, which wraps the entries and remembers
 * the last non-empty score buffer per leaderboard id in prevResult. getMoreScores can therefore
 * page only after such a load has returned results. Screens are launched with
 * startActivityForResult, and submitScore reports success as soon as the request is issued.
 */
package ru.pelraro.mrgservice.googlegames;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.games.MRGSLeaderBoards;
import ru.pelraro.mrgservice.games.MRGSScore;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class GoogleGamesLeaderBoards implements MRGSLeaderBoards {

    /**
     * Account behind every leaderboards client built here; it never changes after construction,
     * and while it is absent every guarded call fails with error 53.
     */
    private final Optional<GoogleSignInAccount> signInAccount;
    /**
     * Last score buffer handed out for each leaderboard id, kept unreleased as the paging cursor
     * for getMoreScores. An id is added when a load returns scores and removed when a load returns
     * none. Top, player-centred and paged loads all share it, so a later load for the same id
     * replaces whatever page an earlier one stored.
     */
    private final HashMap<String, LeaderboardScoreBuffer> prevResult;

    GoogleGamesLeaderBoards(Optional<GoogleSignInAccount> signInAccount) {
        this.signInAccount = signInAccount;
        prevResult = new HashMap<>();
    }

    @Override
    public void getList(boolean forceReload, final MRGSLeaderboardListCallback callback) {
        if (isLoggedIn()) {
            Activity activity = MRGService.instance().getCurrentActivity();
            // Unlike getList in the achievements adapter, there is no second activity check here;
            // the code relies on isLoggedIn having just seen one.
            Games.getLeaderboardsClient(activity, signInAccount.get())
                    .loadLeaderboardMetadata(forceReload)
                    .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardBuffer>>() {
                        @Override
                        public void onComplete(@NonNull Task<AnnotatedData<LeaderboardBuffer>> task) {
                            // The AnnotatedData wrapper itself is checked before its buffer is
                            // read. A failed task, a null wrapper and a null buffer all give error
                            // 55.
                            if (task.isSuccessful() && task.getResult() != null) {
                                LeaderboardBuffer leaderboardBuffer = task.getResult().get();
                                if (leaderboardBuffer != null) {
                                    List<MRGSLeaderboard> leaderboardList = new ArrayList<>(leaderboardBuffer.getCount());
                                    for (int i = 0; i < leaderboardBuffer.getCount(); i++) {
                                        // The frozen copies outlive the release of the buffer just
                                        // after the loop.
                                        Leaderboard leaderboard = leaderboardBuffer.get(i).freeze();
                                        leaderboardList.add(new GoogleGamesLeaderBoard(leaderboard));
                                    }
                                    leaderboardBuffer.release();
                                    callback.onSuccess(leaderboardList);
                                } else {
                                    callback.onError(new MRGSError(55, "Can not get leaderboards list"));
                                }
                            } else {
                                callback.onError(new MRGSError(55, "Can not get leaderboards list"));
                            }
                        }
                    });
        } else {
            callback.onError(new MRGSError(53, "Not logged in"));
        }
    }

    @Override
    public void showAll(MRGSShowLeaderboardCallback callback) {
        if (isLoggedIn()) {
            final Activity gamesActivity = MRGService.instance().getCurrentActivity();
            Games.getLeaderboardsClient(gamesActivity, signInAccount.get())
                    .getAllLeaderboardsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            // Request code 0x02 is used on the current activity. onSuccess fires
                            // as soon as the screen is started, not when the user leaves it.
                            gamesActivity.startActivityForResult(intent, 0x02);
                            callback.onSuccess();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // The all-boards screen has no leaderboard id, so the error is
                            // reported with null.
                            callback.onError(null, new MRGSError(55, "GoogleGamesLeaderBoards showAll error: " + e.getMessage()));
                        }
                    });
        } else {
            // The login failure is also logged before the callback is told, unlike in the other
            // methods.
            MRGSLog.error("GoogleGamesLeaderBoards showAll");
            callback.onError(null, new MRGSError(53, "Not logged in"));
        }
    }

    @Override
    public void show(MRGSLeaderboard leaderboard, final MRGSShowLeaderboardCallback callback) {
        // There is no login check here, because the string overload does it. The leaderboard must
        // not be null, since its id is read before any check.
        show(leaderboard.leaderboardId(), callback);
    }

    @Override
    public void show(final String leaderboardId, final MRGSShowLeaderboardCallback callback) {
        if (isLoggedIn()) {
            final Activity gamesActivity = MRGService.instance().getCurrentActivity();
            Games.getLeaderboardsClient(gamesActivity, signInAccount.get())
                    .getLeaderboardIntent(leaderboardId)
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            gamesActivity.startActivityForResult(intent, 0x02);
                            callback.onSuccess();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            callback.onError(leaderboardId, new MRGSError(55, "GoogleGamesLeaderBoards show error: " + e.getMessage()));
                        }
                    });
        } else {
            callback.onError(leaderboardId, new MRGSError(53, "Not logged in"));
        }
    }

    @Override
    public void submitScore(MRGSLeaderboard leaderboard, long score, MRGSSubmitScoreCallback callback) {
        submitScore(leaderboard.leaderboardId(), score, callback);
    }

    @Override
    public void submitScore(String leaderboardId, long score, MRGSSubmitScoreCallback callback) {
        if (isLoggedIn()) {
            Activity gamesActivity = MRGService.instance().getCurrentActivity();
            // submitScore is not awaited. onSuccess echoes the id and score right after the
            // request is issued.
            Games.getLeaderboardsClient(gamesActivity, signInAccount.get())
                    .submitScore(leaderboardId, score);
            callback.onSuccess(leaderboardId, score);
        } else {
            callback.onError(leaderboardId, new MRGSError(53, "Not logged in"));
        }
    }

    @Override
    public void getCurrentPlayerScore(
            MRGSLeaderboard leaderboard,
            int timeSpan,
            int collection,
            MRGSGetScoreCallback callback) {
        getCurrentPlayerScore(leaderboard.leaderboardId(), timeSpan, collection, callback);
    }

    @Override
    public void getCurrentPlayerScore(
            final String leaderboardId,
            int timeSpan,
            int collection,
            final MRGSGetScoreCallback callback) {
        if (isLoggedIn()) {
            Activity gamesActivity = MRGService.instance().getCurrentActivity();
            // timeSpan and collection are passed unchanged to the client.
            Games.getLeaderboardsClient(gamesActivity, signInAccount.get())
                    .loadCurrentPlayerLeaderboardScore(leaderboardId, timeSpan, collection)
                    .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardScore>>() {
                        @Override
                        public void onComplete(@NonNull Task<AnnotatedData<LeaderboardScore>> task) {
                            if (task.isSuccessful()) {
                                // The loaded score is wrapped as-is together with the leaderboard
                                // id. This single-score load does not touch prevResult.
                                LeaderboardScore score = task.getResult().get();
                                callback.onSuccess(new GoogleGamesScore(leaderboardId, score));
                            } else {
                                // Any failed task gives error 55 with a Russian-language message.
                                callback.onError(leaderboardId, new MRGSError(55, "Не удалось получить результат текущего игрока в рейтинге"));
                            }
                        }
                    });
        } else {
            callback.onError(leaderboardId, new MRGSError(53, "Not logged in"));
        }
    }

    @Override
    public void getTopScores(MRGSLeaderboard leaderboard, int timeSpan, int collection, int maxResults, boolean forceReload, MRGSGetScoreListCallback callback) {
        getTopScores(leaderboard.leaderboardId(), timeSpan, collection, maxResults, forceReload, callback);
    }

    @Override
    public void getTopScores(final String leaderboardId, int timeSpan, int collection, int maxResults, boolean forceReload, final MRGSGetScoreListCallback callback) {
        if (isLoggedIn()) {
            Activity gamesActivity = MRGService.instance().getCurrentActivity();
            Games.getLeaderboardsClient(gamesActivity, signInAccount.get())
                    .loadTopScores(leaderboardId, timeSpan, collection, maxResults, forceReload)
                    .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                        @Override
                        public void onComplete(@NonNull Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task) {
                            if (task.isSuccessful()) {
                                LeaderboardsClient.LeaderboardScores leaderboardScores = task.getResult().get();
                                if (leaderboardScores != null) {
                                    callback.onSuccess(getMRGSScores(leaderboardId, leaderboardScores.getScores()));
                                } else {
                                    callback.onError(leaderboardId, new MRGSError(55, "Не удалось загрузить результаты игроков"));
                                }
                            } else {
                                callback.onError(leaderboardId, new MRGSError(55, "Не удалось загрузить результаты игроков"));
                            }
                        }
                    });
        } else {
            callback.onError(leaderboardId, new MRGSError(53, "Not logged in"));
        }
    }

    @Override
    public void getPlayerCenteredScores(MRGSLeaderboard leaderboard, int timeSpan, int collection, int maxResults, boolean forceReload, MRGSGetScoreListCallback callback) {
        getPlayerCenteredScores(leaderboard.leaderboardId(), timeSpan, collection, maxResults, forceReload, callback);
    }

    @Override
    public void getPlayerCenteredScores(final String leaderboardId, int timeSpan, int collection, int maxResults, boolean forceReload, final MRGSGetScoreListCallback callback) {
        if (isLoggedIn()) {
            Activity gamesActivity = MRGService.instance().getCurrentActivity();
            Games.getLeaderboardsClient(gamesActivity, signInAccount.get())
                    .loadPlayerCenteredScores(leaderboardId, timeSpan, collection, maxResults, forceReload)
                    .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                        @Override
                        public void onComplete(@NonNull Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task) {
                            if (task.isSuccessful()) {
                                LeaderboardsClient.LeaderboardScores leaderboardScores = task.getResult().get();
                                if (leaderboardScores != null) {
                                    callback.onSuccess(getMRGSScores(leaderboardId, leaderboardScores.getScores()));
                                } else {
                                    callback.onError(leaderboardId, new MRGSError(55, "Не удалось загрузить результаты игроков"));
                                }
                            } else {
                                callback.onError(leaderboardId, new MRGSError(55, "Не удалось загрузить результаты игроков"));
                            }
                        }
                    });
        } else {
            callback.onError(leaderboardId, new MRGSError(53, "Not logged in"));
        }
    }

    /**
     * Wraps each buffer entry, in buffer order, into a GoogleGamesScore bound to leaderboardId.
     * The entries are not frozen, and the buffer is stored rather than released. For example, a
     * page of 25 scores returns 25 wrappers and stores the buffer under the id. A page of 0
     * returns an empty list and removes the id, so a following getMoreScores for it fails.
     */
    private List<MRGSScore> getMRGSScores(String leaderboardId, LeaderboardScoreBuffer leaderboardScoreBuffer) {
        List<MRGSScore> scores = new ArrayList<>(leaderboardScoreBuffer.getCount());
        if (leaderboardScoreBuffer.getCount() == 0) {
            prevResult.remove(leaderboardId);
        } else {
            for (int i = 0; i < leaderboardScoreBuffer.getCount(); i++) {
                GoogleGamesScore score = new GoogleGamesScore(leaderboardId, leaderboardScoreBuffer.get(i));
                scores.add(score);
            }
            prevResult.put(leaderboardId, leaderboardScoreBuffer);
        }
        return scores;
    }

    @Override
    public void getMoreScores(
            final String leaderboardId,
            int maxResults,
            int pageDirection,
            final MRGSGetScoreListCallback callback) {
        if (isLoggedIn()) {
            Activity gamesActivity = MRGService.instance().getCurrentActivity();
            // Paging needs the buffer from the last non-empty load for this id. Without it, error
            // 55 is reported and nothing is loaded.
            LeaderboardScoreBuffer leaderboardScoreBuffer = prevResult.get(leaderboardId);
            if(leaderboardScoreBuffer != null) {
                // loadMoreScores continues from the stored buffer. pageDirection picks the next or
                // previous page, and maxResults limits its size.
                Games.getLeaderboardsClient(gamesActivity, signInAccount.get())
                        .loadMoreScores(leaderboardScoreBuffer, maxResults, pageDirection)
                        .addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                            @Override
                            public void onComplete(@NonNull Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task) {
                                if (task.isSuccessful() && task.getResult() != null) {
                                    LeaderboardsClient.LeaderboardScores leaderboardScores = task.getResult().get();
                                    if (leaderboardScores != null) {
                                        // The new page also goes through getMRGSScores, so it
                                        // becomes the cursor for the next call, or clears it when
                                        // empty. For example, top 10 stores page one, a call for
                                        // 10 more stores page two, and a further empty page
                                        // removes the id.
                                        callback.onSuccess(getMRGSScores(leaderboardId, leaderboardScores.getScores()));
                                    } else {
                                        callback.onError(leaderboardId, new MRGSError(55, "Не удалось загрузить результаты игроков"));
                                    }
                                } else {
                                    callback.onError(leaderboardId, new MRGSError(55, "Не удалось загрузить результаты игроков"));
                                }
                            }
                        });
            } else {
                callback.onError(leaderboardId, new MRGSError(55, "Нет загруженной страницы результатов"));
            }
        } else {
            callback.onError(leaderboardId, new MRGSError(53, "Not logged in"));
        }
    }

    /**
     * True only when MRGService has a current activity and the account is present. Callers then
     * read the activity again themselves.
     */
    private boolean isLoggedIn() {
        return MRGService.instance().getCurrentActivity() != null
                && signInAccount.isPresent();
    }
}
