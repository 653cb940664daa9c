/*
 * Runs a floating overlay made of two windows that onCreate adds to the window manager: a
 * draggable icon, which starts hidden, and an expandable text panel. A short tap on the icon hides
 * it and shows the panel. A touch outside the panel, or the copy button, reverses that. Every edit
 * of the panel's input is re-encoded through the application-level Dictionary using the style
 * picked in the spinner, and the icon's position is kept in shared preferences. An ongoing
 * notification broadcasts to StopOutsideHeadReceiver to stop the service, and onDestroy then
 * removes both windows and the notification.
 */
package com.galterio;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.galterio.Dictionary.STYLE;

public class OutsideHead extends Service {
    /**
     * Layout of the icon window; the drag handler changes its x and y, and those values are
     * written to preferences when a drag ends.
     */
    WindowManager.LayoutParams params;
    private LinearLayout expandView;
    private LinearLayout outsideTitle;
    private Dictionary mDictionary;
    /**
     * Style shared by the spinner listener and the text watcher; whichever changed it last decides
     * how the next edit is encoded.
     */
    private STYLE mCurrentStyle;
    private EditText outsideInput;
    private EditText outsideOutput;
    private SharedPreferences pref;
    private BroadcastReceiver stopOutsideReceiver;
    private NotificationManager mNotificationManager;
    private ImageView outerHead;
    private WindowManager windowManager;
    /**
     * Layout of the panel window; the title drag handler changes its x and y.
     */
    private WindowManager.LayoutParams expandParams;
    private LinearLayout outsideContainer;
    private Spinner outsideNav;

    public OutsideHead() {
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind, so the service only runs when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application object must be a Dictionary, or this cast throws ClassCastException and
        // the service fails to start.
        mDictionary = (Dictionary) getApplicationContext();

        pref = getSharedPreferences(getString(R.string.position), MODE_PRIVATE);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        outerHead = new ImageView(this);
        outerHead.setImageResource(R.drawable.ic_outside);
        outerHead.setVisibility(View.INVISIBLE);
        // FLAG_NOT_FOCUSABLE keeps the icon window from taking keyboard focus, so it never steals
        // input from the app underneath.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Defaults of x 0 and y 200 apply until a drag has been saved.
        params.x = pref.getInt("x", 0);
        params.y = pref.getInt("y", 200);

        outerHead.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            public long currentClickTime;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Press time is recorded so ACTION_UP can tell a tap from a drag.
                        currentClickTime = System.currentTimeMillis();
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The time between press and release decides the case: released after 180
                        // ms it counts as a tap even if the finger moved, and the moved position
                        // is not saved; released after 300 ms it counts as a drag and the position
                        // is stored.
                        if (System.currentTimeMillis() - currentClickTime <= 250) {
                            // Short tap expands the panel
                            outerHead.setVisibility(View.INVISIBLE);
                            expandView.setVisibility(View.VISIBLE);
                        } else {
                            // Drag ended: remember the position
                            pref.edit().putInt("x", params.x).putInt("y", params.y).apply();
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Offsets are relative to the press point, not the last move. With
                        // params.x 0 at press and raw x going from 100 to 160, x becomes 60.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(outerHead, params);
                        return true;
                }
                // Other actions, such as ACTION_CANCEL, are not consumed.
                return false;
            }
        });
        windowManager.addView(outerHead, params);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        expandView = (LinearLayout) layoutInflater.inflate(R.layout.outside, null, false);
        expandView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_OUTSIDE only arrives because expandParams sets FLAG_WATCH_OUTSIDE_TOUCH.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    minimizeOutside();
                    return true;
                }
                return false;
            }
        });

        outsideInput = expandView.findViewById(R.id.outside_input);
        outsideOutput = expandView.findViewById(R.id.outside_output);
        outsideTitle = expandView.findViewById(R.id.outside_title);
        outsideContainer = expandView.findViewById(R.id.outside_container);

        outsideNav = expandView.findViewById(R.id.outside_nav);
        outsideNav.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to 4 each pick a style and a matching output hint. Any other
                // position keeps the previous style but still re-encodes below.
                switch (position) {
                    case 0:
                        mCurrentStyle = STYLE.TEEN_CODE;
                        outsideOutput.setHint(R.string.category_teencode);
                        break;
                    case 1:
                        mCurrentStyle = STYLE.REVERSE;
                        outsideOutput.setHint(R.string.category_reverse);
                        break;
                    case 2:
                        mCurrentStyle = STYLE.CIRCLE;
                        outsideOutput.setHint(R.string.category_circle);
                        break;
                    case 3:
                        mCurrentStyle = STYLE.BACKWARD;
                        outsideOutput.setHint(R.string.category_backward);
                        break;
                    case 4:
                        mCurrentStyle = STYLE.ADD_S;
                        outsideOutput.setHint(R.string.category_add_s);
                        break;
                }
                // Re-encoding the current input makes the output follow a style change at once,
                // without waiting for the next keystroke.
                outsideOutput.setText(mDictionary.encode(outsideInput.getText().toString(), mCurrentStyle));

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        outsideTitle.setOnTouchListener(new View.OnTouchListener() {
            public float initialTouchX;
            public float initialTouchY;
            public int initialX;
            public int initialY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Start position and raw touch point are captured here; each later move is
                        // measured against them.
                        initialX = expandParams.x;
                        initialY = expandParams.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        expandParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                        expandParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(outsideContainer, expandParams);
                        return true;
                }
                return false;
            }
        });

        // Starts with the same style as spinner position 0, so text typed before any selection
        // callback is still encoded.
        mCurrentStyle = STYLE.TEEN_CODE;
        outsideInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The whole current text is encoded on each change, not just the inserted
                // characters.
                outsideOutput.setText(mDictionary.encode(s.toString(), mCurrentStyle));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ImageView outsideCopy = expandView.findViewById(R.id.outside_copy);
        outsideCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String output = outsideOutput.getText().toString();
                // With empty output nothing is copied and no toast is shown, but the panel still
                // minimizes and both fields are cleared.
                if (!TextUtils.isEmpty(output)) {
                    Dictionary.copyToClipBoard(getApplicationContext(), output);
                    Toast.makeText(getApplicationContext(), getString(R.string.label_copy), Toast.LENGTH_LONG)
                            .show();
                }
                minimizeOutside();
                // Clearing the input fires the text watcher, which writes the encoding of an empty
                // string into the output. The output is cleared afterwards, so it always ends up
                // empty.
                if (outsideInput != null)
                    outsideInput.setText("");
                if (outsideOutput != null)
                    outsideOutput.setText("");
                // This runs on every copy click, including ones with empty output.
                mDictionary.incrementAdsCountDown();
            }
        });

        // The panel window has no FLAG_NOT_FOCUSABLE, so its EditText can get the keyboard.
        // FLAG_NOT_TOUCH_MODAL passes touches outside it to windows behind, while
        // FLAG_WATCH_OUTSIDE_TOUCH still reports them as ACTION_OUTSIDE.
        expandParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        // Resizes the panel when the soft keyboard opens instead of letting the keyboard cover it.
        expandParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        windowManager.addView(expandView, expandParams);

        stopOutsideReceiver = new StopOutsideHeadReceiver();
        registerReceiver(stopOutsideReceiver, new IntentFilter());
        // Tapping the notification sends an explicit broadcast to StopOutsideHeadReceiver.
        // FLAG_ONE_SHOT lets the pending intent fire once, and auto-cancel removes the
        // notification on that tap.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_outside)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.close_outside_head))
                        .setOngoing(true)
                        .setContentIntent(
                                PendingIntent.getBroadcast(
                                        getApplicationContext(),
                                        0,
                                        new Intent(getApplicationContext(), StopOutsideHeadReceiver.class),
                                        PendingIntent.FLAG_ONE_SHOT))
                        .setAutoCancel(true);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The same id is passed to cancel in onDestroy; the two must match for the notification to
        // be removed.
        mNotificationManager.notify(10881, mBuilder.build());
    }

    /**
     * Shows the icon and hides the panel. The null checks let it be called before the views exist.
     */
    private void minimizeOutside() {
        if (outerHead != null) {
            outerHead.setVisibility(View.VISIBLE);
        }
        if (expandView != null) {
            expandView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each teardown step is guarded, so onDestroy does not throw on a null field if onCreate
        // stopped before setting it.
        if (stopOutsideReceiver != null) {
            unregisterReceiver(stopOutsideReceiver);
        }
        if (outerHead != null) {
            windowManager.removeView(outerHead);
        }
        if (expandView != null) {
            windowManager.removeView(expandView);
        }
        if (mNotificationManager != null) {
            mNotificationManager.cancel(10881);
        }
    }

    /**
     * Public static, with a public no-argument constructor, so it can be created by class name
     * from the notification's explicit intent without an OutsideHead instance.
     */
    public static class StopOutsideHeadReceiver extends BroadcastReceiver {
        public StopOutsideHeadReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Stopping through the application context ends the service, which then runs onDestroy
            // to remove the windows and the notification.
            context.getApplicationContext().stopService(new Intent(context, OutsideHead.class));
        }
    }
}
