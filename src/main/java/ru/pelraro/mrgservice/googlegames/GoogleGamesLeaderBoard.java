/*
 * Adapts a Google Play Games Leaderboard to the MRGS leaderboard interface. It exposes only the
 * id, read straight from the wrapped object.
 */
package ru.pelraro.mrgservice.googlegames;

import com.google.android.gms.games.leaderboard.Leaderboard;

import ru.pelraro.mrgservice.games.MRGSLeaderBoards;

public class GoogleGamesLeaderBoard implements MRGSLeaderBoards.MRGSLeaderboard {

    private final Leaderboard mLeaderboard;

    GoogleGamesLeaderBoard(Leaderboard leaderboard) {
        mLeaderboard = leaderboard;
    }

    @Override
    public String leaderboardId() {
        return mLeaderboard.getLeaderboardId();
    }
}
