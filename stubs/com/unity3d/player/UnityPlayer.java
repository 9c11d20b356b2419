// Stand-in for Unity's player class, which a Unity game brings.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
