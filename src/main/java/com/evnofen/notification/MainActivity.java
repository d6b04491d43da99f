/*
 * A Unity activity that, when it is recreated with a saved int under "addhint", logs that value
 * and sends it as a string to the AddHint method of the AndroidNotificationListener object.
 */
package com.evnofen.notification;

import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored count is logged and sent to Unity as it is.
        if (savedInstanceState != null && savedInstanceState.containsKey("addhint")) {
            int hint = savedInstanceState.getInt("addhint");
            Log.e("jyk", "add hints:" + hint);
            UnityPlayer.UnitySendMessage("AndroidNotificationListener", "AddHint", String.valueOf(hint));
        }
    }
}
