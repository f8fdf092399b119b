// Stand-in for the audio framework's entry point: it keeps the context it was given, where the real
// framework would open the audio device.
package com.rmsl.juce;

import android.content.Context;

public final class Java {
    public static Context context;

    public static void initialiseJUCE(Context context) {
        Java.context = context;
    }
}
