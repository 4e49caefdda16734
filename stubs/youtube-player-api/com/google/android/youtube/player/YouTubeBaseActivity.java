// Stand-in for the YouTube Android Player API (never published to a Maven repository): base activity of player screens.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
