/*
 * Declares the leaderboard operations of the games service; each reports through its own callback
 * type rather than a return value. Every operation aimed at one leaderboard, except getMoreScores,
 * comes in two overloads: one takes an MRGSLeaderboard, the other its plain id string. The error
 * callbacks of the show and score operations carry a leaderboard id; only the list callback
 * reports an error without one.
 */
package ru.pelraro.mrgservice.games;

import java.util.List;

import ru.pelraro.mrgservice.MRGSError;

/**
 * Таблицы рекордов. timeSpan и collection передаются игровому сервису как есть.
 */
public interface MRGSLeaderBoards {

    /**
     * Only the id is required of a leaderboard; it is what the string overloads take directly.
     */
    interface MRGSLeaderboard {
        String leaderboardId();
    }

    /**
     * Its error carries no leaderboard id, since the list call is not tied to one leaderboard.
     */
    interface MRGSLeaderboardListCallback {
        void onSuccess(List<MRGSLeaderboard> leaderboards);

        void onError(MRGSError error);
    }

    interface MRGSShowLeaderboardCallback {
        void onSuccess();

        void onError(String leaderboardId, MRGSError error);
    }

    interface MRGSSubmitScoreCallback {
        /**
         * Success echoes both the id and the submitted score, so one callback instance can serve
         * several submissions.
         */
        void onSuccess(String leaderboardId, long score);

        void onError(String leaderboardId, MRGSError error);
    }

    interface MRGSGetScoreCallback {
        void onSuccess(MRGSScore score);

        void onError(String leaderboardId, MRGSError error);
    }

    interface MRGSGetScoreListCallback {
        void onSuccess(List<MRGSScore> scores);

        void onError(String leaderboardId, MRGSError error);
    }

    void getList(boolean forceReload, MRGSLeaderboardListCallback callback);

    void showAll(MRGSShowLeaderboardCallback callback);

    void show(MRGSLeaderboard leaderboard, MRGSShowLeaderboardCallback callback);

    void show(String leaderboardId, MRGSShowLeaderboardCallback callback);

    void submitScore(MRGSLeaderboard leaderboard, long score, MRGSSubmitScoreCallback callback);

    void submitScore(String leaderboardId, long score, MRGSSubmitScoreCallback callback);

    void getCurrentPlayerScore(MRGSLeaderboard leaderboard, int timeSpan, int collection, MRGSGetScoreCallback callback);

    void getCurrentPlayerScore(String leaderboardId, int timeSpan, int collection, MRGSGetScoreCallback callback);

    void getTopScores(MRGSLeaderboard leaderboard, int timeSpan, int collection, int maxResults, boolean forceReload,
                      MRGSGetScoreListCallback callback);

    void getTopScores(String leaderboardId, int timeSpan, int collection, int maxResults, boolean forceReload,
                      MRGSGetScoreListCallback callback);

    void getPlayerCenteredScores(MRGSLeaderboard leaderboard, int timeSpan, int collection, int maxResults,
                                 boolean forceReload, MRGSGetScoreListCallback callback);

    void getPlayerCenteredScores(String leaderboardId, int timeSpan, int collection, int maxResults,
                                 boolean forceReload, MRGSGetScoreListCallback callback);

    /**
     * Unlike the other score queries, it takes only the id, has no timeSpan, collection or
     * forceReload, and adds pageDirection.
     */
    void getMoreScores(String leaderboardId, int maxResults, int pageDirection, MRGSGetScoreListCallback callback);
}
