/*
 * Draws a window over other apps that shows the stored word one letter per item, plus a formatted
 * message. onStartCommand builds the view only once per service instance. The OK button stores the
 * hint reward under "addHint" and brings the game forward. The close button only stops the
 * service. The two toggle buttons write the shared "enable" switch, and the settings button shows
 * or hides the row that holds them. onDestroy removes the overlay, so stopping the service from OK
 * or close also takes the window off the screen.
 */
package com.evnofen.window;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class WindowService extends Service {
    private static final String TAG = "FxService";
    Button offButton;
    Button onButton;
    TextView stateText;
    LinearLayout mFloatLayout;
    WindowManager.LayoutParams wmParams;
    WindowManager mWindowManager;
    /**
     * Holds the word's letters as one-character strings and backs the adapter.
     */
    private List<String> mDatas = new ArrayList<>();
    /**
     * Once the view is built, further start requests are ignored, so a newer word is not shown
     * until this service instance is destroyed.
     */
    private boolean created = false;

    /**
     * An inner class, so it reads the enclosing service's mDatas directly; no change notification
     * is needed because mDatas is filled before the adapter is attached.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder> {
        public RecyclerViewAdapter() {
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the item view itself.
            return new MyViewHolder(LayoutInflater.from(WindowService.this).inflate(R.layout.item_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            holder.tv.setText(WindowService.this.mDatas.get(position));
        }

        @Override
        public int getItemCount() {
            return WindowService.this.mDatas.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView tv;

            public MyViewHolder(View view) {
                super(view);
                this.tv = (TextView) view.findViewById(R.id.word_text);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "oncreat");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && !this.created) {
            // If the intent carries no "hints" extra, the reward defaults to 1.
            createFloatView(intent.getStringExtra("word"), intent.getIntExtra("hints", 1));
            this.created = true;
        }
        // The system may restart the service with a null intent, which the check above ignores.
        return START_STICKY;
    }

    private void createFloatView(String word, int hints) {
        // Width and height stay at their defaults, so the overlay fills the screen.
        this.wmParams = new WindowManager.LayoutParams();
        Application application = getApplication();
        // Uses the application's WindowManager because the overlay belongs to no activity.
        this.mWindowManager = (WindowManager) application.getSystemService(WINDOW_SERVICE);
        Log.i(TAG, "mWindowManager--->" + this.mWindowManager);
        // TYPE_PHONE is a window shown above other apps; adding it needs the draw-over-apps
        // permission.
        this.wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        // An alpha-capable format, so transparent parts of the layout let what is underneath show
        // through.
        this.wmParams.format = PixelFormat.RGBA_8888;
        // Key input keeps going to whatever is underneath.
        this.wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        LayoutInflater inflater = LayoutInflater.from(getApplication());
        // Inflated with no parent because the overlay has none; its window layout comes from
        // wmParams.
        this.mFloatLayout = (LinearLayout) inflater.inflate(R.layout.float_layout, null);
        this.mWindowManager.addView(this.mFloatLayout, this.wmParams);
        // Both specs are UNSPECIFIED, so the layout is measured at its natural size.
        this.mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        Button okButton = (Button) this.mFloatLayout.findViewById(R.id.float_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("jyk", "click ok");
                // The hints are handed to the game through GetHintsAndResetIt.
                WindowService.this.getSharedPreferences("Receiver", MODE_PRIVATE).edit().putInt("addHint", hints).commit();
                if (UnityPlayer.currentActivity != null) {
                    Log.e("jyk", "currentActivity is not null");
                    // Targets the class of the running Unity activity, so the game that is already
                    // open comes forward.
                    Intent intent = new Intent(WindowService.this, UnityPlayer.currentActivity.getClass());
                    // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a service.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    WindowService.this.startActivity(intent);
                    // stopSelf leads to onDestroy, which removes the overlay.
                    WindowService.this.stopSelf();
                } else {
                    Log.e("jyk", "currentActivity is null");
                    // With no Unity activity in this process, the game is launched by its explicit
                    // component name instead.
                    Intent intent = new Intent();
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(new ComponentName("com.alvalix.words.doodle.wordgame", "com.evnofen.googleiab.AndroidAgent"));
                    intent.setAction(Intent.ACTION_VIEW);
                    WindowService.this.startActivity(intent);
                    WindowService.this.stopSelf();
                }
                Log.e("jyk", "send message to unity!");
            }
        });
        Button closeButton = (Button) this.mFloatLayout.findViewById(R.id.float_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowService.this.stopSelf();
            }
        });
        this.stateText = (TextView) this.mFloatLayout.findViewById(R.id.float_state);
        // The overlay opens in the "on" state: only the on button shows and the switch row starts
        // hidden.
        this.stateText.setText(" ON");
        this.offButton = (Button) this.mFloatLayout.findViewById(R.id.float_off);
        // Both toggles write the "enable" key that ShowWindowNotification checks through
        // GetEnable. onReceive reads it too, so an alarm already set shows nothing while it is off.
        this.offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowService.this.offButton.setVisibility(View.GONE);
                WindowService.this.onButton.setVisibility(View.VISIBLE);
                WindowService.this.stateText.setText(" ON");
                SharedPreferences.Editor editor = WindowService.this.getSharedPreferences("Receiver", MODE_PRIVATE).edit();
                editor.putBoolean("enable", true);
                editor.commit();
            }
        });
        // The off listener reads onButton only when it is clicked, and by then this assignment has
        // run.
        this.onButton = (Button) this.mFloatLayout.findViewById(R.id.float_on);
        this.onButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing the on button turns the switch off: until the off button is pressed,
                // ShowWindowNotification arms nothing and onReceive shows nothing.
                WindowService.this.onButton.setVisibility(View.GONE);
                WindowService.this.offButton.setVisibility(View.VISIBLE);
                WindowService.this.stateText.setText("OFF");
                SharedPreferences.Editor editor = WindowService.this.getSharedPreferences("Receiver", MODE_PRIVATE).edit();
                editor.putBoolean("enable", false);
                editor.commit();
            }
        });
        Button settingButton = (Button) this.mFloatLayout.findViewById(R.id.float_setting);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings only shows or hides the row holding the switch; it writes no
                // preferences.
                LinearLayout banView = (LinearLayout) WindowService.this.mFloatLayout.findViewById(R.id.bottom_ban);
                if (banView.getVisibility() == View.GONE) {
                    banView.setVisibility(View.VISIBLE);
                } else {
                    banView.setVisibility(View.GONE);
                }
            }
        });
        LinearLayout banView = (LinearLayout) this.mFloatLayout.findViewById(R.id.bottom_ban);
        banView.setVisibility(View.GONE);
        this.offButton.setVisibility(View.GONE);
        this.mDatas.clear();
        // One list item per letter, and the letters joined by commas for the text
        String content = "";
        for (int i = 0; i < word.length(); i++) {
            this.mDatas.add("" + word.charAt(i));
            content = content + word.charAt(i);
            if (i != word.length() - 1) {
                content = content + ",";
            }
        }
        TextView view = (TextView) this.mFloatLayout.findViewById(R.id.float_content);
        // The comma-joined letters become the first format argument of the R.string.ads string.
        view.setText(String.format(getString(R.string.ads), content));
        RecyclerView list = (RecyclerView) this.mFloatLayout.findViewById(R.id.float_listview);
        RecyclerViewAdapter adapter = new RecyclerViewAdapter();
        list.setAdapter(adapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // The letters lay out in a row.
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        list.setLayoutManager(linearLayoutManager);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The check covers a service that is destroyed without ever having built the overlay, such
        // as one started only with a null intent.
        if (this.mFloatLayout != null) {
            this.mWindowManager.removeView(this.mFloatLayout);
        }
    }
}
