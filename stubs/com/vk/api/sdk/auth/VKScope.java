// Stand-in for the VK Android SDK's VKScope: the access rights an app asks for at login.
package com.vk.api.sdk.auth;

public enum VKScope {
    NOTIFY, FRIENDS, PHOTOS, AUDIO, VIDEO, STORIES, PAGES, STATUS, NOTES, MESSAGES, WALL, ADS, OFFLINE, DOCS,
    GROUPS, NOTIFICATIONS, STATS, EMAIL, MARKET
}
