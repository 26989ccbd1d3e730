// Stand-in for Play Games' Leaderboard: a leaderboard the game defined.
package com.google.android.gms.games.leaderboard;

public class Leaderboard {
    private final String leaderboardId;

    public Leaderboard(String leaderboardId) {
        this.leaderboardId = leaderboardId;
    }

    public String getLeaderboardId() {
        return leaderboardId;
    }

    /** A copy that outlives its buffer; this leaderboard is an immutable value already. */
    public Leaderboard freeze() {
        return this;
    }
}
