package com.evnofen.notification;

import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored value is only logged; Unity always receives "2".
        if (savedInstanceState != null && savedInstanceState.containsKey("addhint")) {
            int hint = savedInstanceState.getInt("addhint");
            Log.e("jyk", "add hints:" + hint);
            UnityPlayer.UnitySendMessage("AndroidNotificationListener", "AddHint", "2");
        }
    }
}
