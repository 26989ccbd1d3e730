// Stand-in for Play Games' LeaderboardBuffer: the loaded leaderboards.
package com.google.android.gms.games.leaderboard;

import java.util.List;

public class LeaderboardBuffer {
    private final List<Leaderboard> leaderboards;

    public LeaderboardBuffer(List<Leaderboard> leaderboards) {
        this.leaderboards = leaderboards;
    }

    public int getCount() {
        return leaderboards.size();
    }

    public Leaderboard get(int position) {
        return leaderboards.get(position);
    }

    public void release() {
        leaderboards.clear();
    }
}
