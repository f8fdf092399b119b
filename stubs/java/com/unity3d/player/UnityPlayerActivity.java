// Stand-in for the game engine's activity: it sets the current activity and passes the launching
// intent's engine command line (the "unity" string extra) through updateUnityCommandLineArguments,
// keeping the result in commandLine. Nothing else of the engine runs.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    public String commandLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        commandLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
    }

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }
}
