// Stand-in for Play Games' LeaderboardsClient: keeps the leaderboards a caller defined in memory, each with the
// best submitted score of each player (higher is better; one list for every time span and collection), and
// pages through them in rank order.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class LeaderboardsClient {
    /** pageDirection of loadMoreScores; any other value pages back. */
    private static final int PAGE_NEXT = 0;

    private static final Map<String, Map<String, LeaderboardScore>> BEST_SCORES = new LinkedHashMap<>();
    private static final Map<LeaderboardScoreBuffer, String> PAGES = new WeakHashMap<>();

    private final GoogleSignInAccount account;

    LeaderboardsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /** A caller defines (or redefines, without scores) a leaderboard of the game. */
    public static void define(String leaderboardId) {
        BEST_SCORES.put(leaderboardId, new LinkedHashMap<>());
    }

    public static class LeaderboardScores {
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            this.scores = scores;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }
    }

    public Task<AnnotatedData<LeaderboardBuffer>> loadLeaderboardMetadata(boolean forceReload) {
        ApiException notSignedIn = Games.checkSignedIn(account);
        if (notSignedIn != null) {
            return Task.forException(notSignedIn);
        }
        List<Leaderboard> leaderboards = new ArrayList<>();
        for (String id : BEST_SCORES.keySet()) {
            leaderboards.add(new Leaderboard(id));
        }
        return Task.forResult(new AnnotatedData<>(new LeaderboardBuffer(leaderboards)));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        ApiException notSignedIn = Games.checkSignedIn(account);
        return notSignedIn != null ? Task.forException(notSignedIn)
                : Task.forResult(new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS"));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        if (ranked(leaderboardId) == null) {
            return Task.forException(unknown(leaderboardId));
        }
        return Task.forResult(new Intent("com.google.android.gms.games.SHOW_LEADERBOARD")
                .putExtra("leaderboardId", leaderboardId));
    }

    public void submitScore(String leaderboardId, long score) {
        if (ranked(leaderboardId) != null) {
            Map<String, LeaderboardScore> best = BEST_SCORES.get(leaderboardId);
            LeaderboardScore mine = best.get(account.getId());
            if (mine == null || score > mine.getRawScore()) {
                best.put(account.getId(), new LeaderboardScore(0, score, Games.playerOf(account)));
            }
        }
    }

    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(
            String leaderboardId, int timeSpan, int collection) {
        List<LeaderboardScore> ranked = ranked(leaderboardId);
        if (ranked == null) {
            return Task.forException(unknown(leaderboardId));
        }
        int mine = indexOfPlayer(ranked);
        return Task.forResult(new AnnotatedData<>(mine < 0 ? null : ranked.get(mine)));
    }

    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(
            String leaderboardId, int timeSpan, int collection, int maxResults, boolean forceReload) {
        // The timeSpan, collection and forceReload arguments are ignored. Every call ranks the
        // same single list of all players, with no cache. Play Games keeps separate rankings for
        // each time span and for the public and friends collections.
        return page(leaderboardId, 0, maxResults);
    }

    public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(
            String leaderboardId, int timeSpan, int collection, int maxResults, boolean forceReload) {
        List<LeaderboardScore> ranked = ranked(leaderboardId);
        int mine = ranked == null ? 0 : Math.max(indexOfPlayer(ranked), 0);
        return page(leaderboardId, Math.max(0, mine - maxResults / 2), maxResults);
    }

    public Task<AnnotatedData<LeaderboardScores>> loadMoreScores(
            LeaderboardScoreBuffer buffer, int maxResults, int pageDirection) {
        String leaderboardId = PAGES.get(buffer);
        if (leaderboardId == null || buffer.getCount() == 0) {
            return Task.forException(new ApiException(8, "Not a page of scores this client loaded"));
        }
        int start = (int) buffer.get(0).getRank() - 1;
        return page(leaderboardId, pageDirection == PAGE_NEXT ? start + buffer.getCount()
                : Math.max(0, start - maxResults), maxResults);
    }

    private Task<AnnotatedData<LeaderboardScores>> page(String leaderboardId, int start, int maxResults) {
        List<LeaderboardScore> ranked = ranked(leaderboardId);
        if (ranked == null) {
            return Task.forException(unknown(leaderboardId));
        }
        int from = Math.min(start, ranked.size());
        // maxResults is used as given here, whereas Play Games accepts only 1 to 25 scores per
        // page.
        LeaderboardScoreBuffer buffer = new LeaderboardScoreBuffer(
                new ArrayList<>(ranked.subList(from, Math.min(from + maxResults, ranked.size()))));
        PAGES.put(buffer, leaderboardId);
        return Task.forResult(new AnnotatedData<>(new LeaderboardScores(buffer)));
    }

    /** The leaderboard's scores, best first, ranked from 1; null when not signed in or the id is unknown. */
    private List<LeaderboardScore> ranked(String leaderboardId) {
        if (Games.checkSignedIn(account) != null || !BEST_SCORES.containsKey(leaderboardId)) {
            return null;
        }
        List<LeaderboardScore> sorted = new ArrayList<>(BEST_SCORES.get(leaderboardId).values());
        sorted.sort((a, b) -> Long.compare(b.getRawScore(), a.getRawScore()));
        List<LeaderboardScore> ranked = new ArrayList<>();
        for (LeaderboardScore s : sorted) {
            ranked.add(new LeaderboardScore(ranked.size() + 1, s.getRawScore(), s.getScoreHolder()));
        }
        return ranked;
    }

    private int indexOfPlayer(List<LeaderboardScore> ranked) {
        for (int i = 0; i < ranked.size(); i++) {
            if (ranked.get(i).getScoreHolder().getPlayerId().equals(account.getId())) {
                return i;
            }
        }
        return -1;
    }

    private static ApiException unknown(String leaderboardId) {
        return new ApiException(8, "Unknown leaderboard or not signed in: " + leaderboardId);
    }
}
