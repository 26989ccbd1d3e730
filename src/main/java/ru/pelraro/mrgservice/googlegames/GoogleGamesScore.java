/*
 * Adapts a Google Play Games LeaderboardScore to MRGSScore. The leaderboard id is the one passed
 * to the constructor, not read from the score. The user id comes from the score holder, and value
 * is the raw numeric score.
 */
package ru.pelraro.mrgservice.googlegames;

import com.google.android.gms.games.leaderboard.LeaderboardScore;

import ru.pelraro.mrgservice.games.MRGSScore;

public class GoogleGamesScore implements MRGSScore {

    private final String mLeaderboardId;
    private final LeaderboardScore mScore;

    GoogleGamesScore(String leaderboardId, LeaderboardScore score) {
        mLeaderboardId = leaderboardId;
        mScore = score;
    }

    @Override
    public String leaderboardId() {
        return mLeaderboardId;
    }

    @Override
    public String userId() {
        return mScore.getScoreHolder().getPlayerId();
    }

    @Override
    public long rank() {
        return mScore.getRank();
    }

    @Override
    public long value() {
        return mScore.getRawScore();
    }
}
