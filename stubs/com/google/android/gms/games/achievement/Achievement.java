// Stand-in for Play Games' Achievement: an achievement as the game defined it, with the player's state and steps.
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int TYPE_INCREMENTAL = 1;

    private final String achievementId;
    private final String name;
    private final String description;
    private final int type;
    private final int state;
    private final int currentSteps;
    private final int totalSteps;

    public Achievement(String achievementId, String name, String description, int type, int state,
                       int currentSteps, int totalSteps) {
        this.achievementId = achievementId;
        this.name = name;
        this.description = description;
        this.type = type;
        this.state = state;
        this.currentSteps = currentSteps;
        this.totalSteps = totalSteps;
    }

    public String getAchievementId() {
        return achievementId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    /** A copy that outlives its buffer; this achievement is an immutable value already. */
    public Achievement freeze() {
        return this;
    }
}
