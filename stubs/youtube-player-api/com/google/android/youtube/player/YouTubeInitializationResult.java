// Stand-in for the YouTube Android Player API (never published to a Maven repository): why a player could not start.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SERVICE_MISSING
}
