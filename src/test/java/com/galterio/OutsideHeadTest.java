/*
 * Drives the OutsideHead service through Robolectric. Creating the service adds two windows, the
 * head first and then the panel, and setUp relies on that order. Tests press the head, the panel
 * title, the spinner, the copy button and the notification, then read the window layout params,
 * clipboard, toasts and stored preferences. The head position and the ad count are stored outside
 * the service, so they last across a destroy and a fresh create within one test.
 */
package com.galterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OutsideHeadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<OutsideHead> controller;
    private View head;
    private View panel;
    private EditText input;
    private EditText output;

    @Before
    public void setUp() {
        // Only create() runs, so everything checked here must be set up in onCreate, not
        // onStartCommand.
        controller = Robolectric.buildService(OutsideHead.class).create();
        List<View> views = windows();
        assertEquals(2, views.size());
        head = views.get(0);
        panel = views.get(1);
        input = panel.findViewById(R.id.outside_input);
        output = panel.findViewById(R.id.outside_output);
    }

    private List<View> windows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    /** Raw coordinates as given; local ones far outside, so a layout's children do not take it. */
    private static void touch(View view, int action, float rawX, float rawY) {
        // obtain sets both raw and local coordinates, and offsetLocation moves only the local
        // ones. The raw values reach the code under test, while no child view lies under the point
        // and takes the event.
        MotionEvent event = MotionEvent.obtain(0, 0, action, rawX, rawY, 0);
        event.offsetLocation(-10000, -10000);
        assertTrue(view.dispatchTouchEvent(event));
    }

    /** What the window manager holds for a view's window. */
    private static WindowManager.LayoutParams window(View view) {
        // These are the attributes the window manager holds for the window, so x and y show where
        // the window was last placed.
        return view.getViewRootImpl().mWindowAttributes;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void launcherStartsOutsideHeadAndFinishes() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertTrue(activity.get().isFinishing());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OutsideHead.class.getName(), started.getComponent().getClassName());
        // A non-null result means the manifest declares the service that MainActivity starts.
        assertNotNull(app.getPackageManager().resolveService(started, 0));
    }

    @Test
    public void serviceStartShowsPanelAndPostsNotification() {
        // The service starts expanded: the head is hidden and the panel is shown.
        assertEquals(View.INVISIBLE, head.getVisibility());
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(R.id.outside_container, panel.getId());
        Notification notification = shadowOf(notifications()).getNotification(10881);
        // FLAG_ONGOING_EVENT is one bit of flags, so it is tested with a mask.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void typingEncodesInTeenCode() {
        input.setText("xin chào");
        // No looper idle is needed, so the output updates as the text changes.
        assertEquals("><j|\\| c|-|4`0", output.getText().toString());
    }

    @Test
    public void spinnerChoosesStyleInItsEntryOrder() {
        int[] hints = {R.string.category_teencode, R.string.category_reverse, R.string.category_circle,
                R.string.category_backward, R.string.category_add_s};
        String[] outputs = {"e", "me", "ⓔⓜ", "ǝɯ", "em's"};
        Spinner nav = panel.findViewById(R.id.outside_nav);
        input.setText("em");
        // Position 0 is already selected, so selecting it first would fire no change; it is
        // visited last to check the return to teen code.
        for (int position : new int[] {1, 2, 3, 4, 0}) {
            assertEquals(app.getString(hints[position]), nav.getAdapter().getItem(position).toString());
            nav.setSelection(position);
            // The Spinner reports a selection through the main looper, so the queue is run before
            // the hint and output are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app.getString(hints[position]), output.getHint().toString());
            assertEquals(outputs[position], output.getText().toString());
        }
    }

    @Test
    public void copyCopiesCollapsesClearsAndCountsDown() {
        input.setText("em");
        panel.findViewById(R.id.outside_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("e", clipboard.getPrimaryClip().getItemAt(0).getText());
        assertEquals(app.getString(R.string.label_copy), ShadowToast.getTextOfLatestToast());
        assertCollapsedAndCleared();
    }

    @Test
    public void copyOfEmptyOutputOnlyCollapsesAndCountsDown() {
        panel.findViewById(R.id.outside_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertFalse(clipboard.hasPrimaryClip());
        assertEquals(0, ShadowToast.shownToastCount());
        assertCollapsedAndCleared();
    }

    private void assertCollapsedAndCleared() {
        assertEquals(View.VISIBLE, head.getVisibility());
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals("", input.getText().toString());
        assertEquals("", output.getText().toString());
        // A count of 1 shows that one copy adds one step to the ad countdown, starting from no
        // stored value.
        assertEquals(1, app.getSharedPreferences(app.getString(R.string.ads_count_down), 0)
                .getInt(app.getString(R.string.ads_count_down_key), -1));
    }

    @Test
    public void headTapExpandsAndSlowDragSavesPosition() throws InterruptedException {
        // The outside touch collapses the panel first, so that the head can be tapped.
        touch(panel, MotionEvent.ACTION_OUTSIDE, 0, 0);
        touch(head, MotionEvent.ACTION_DOWN, 300, 500);
        // Down and up at the same point count as a tap, which expands the panel.
        touch(head, MotionEvent.ACTION_UP, 300, 500);
        assertEquals(View.INVISIBLE, head.getVisibility());
        assertEquals(View.VISIBLE, panel.getVisibility());

        touch(head, MotionEvent.ACTION_DOWN, 300, 500);
        touch(head, MotionEvent.ACTION_MOVE, 350, 520);
        // The window moves by the raw delta of (50, 20) between down and move.
        assertEquals(50, window(head).x);
        assertEquals(220, window(head).y);
        // The pause makes this a slow press. The test's name ties saving the position to this slow
        // drag, not to a tap.
        Thread.sleep(300);
        touch(head, MotionEvent.ACTION_UP, 350, 520);
        // A new start puts the head where it was left.
        controller.destroy();
        // A new service instance reads the stored position, so the head comes back at (50, 220).
        Robolectric.buildService(OutsideHead.class).create();
        assertEquals(50, window(windows().get(0)).x);
        assertEquals(220, window(windows().get(0)).y);
    }

    @Test
    public void panelMovesByItsTitleAndCollapsesOnOutsideTouch() {
        View title = panel.findViewById(R.id.outside_title);
        touch(title, MotionEvent.ACTION_DOWN, 100, 100);
        touch(title, MotionEvent.ACTION_MOVE, 130, 90);
        // Dragging the title moves the panel window by the raw delta (30, -10), and y may go below
        // 0.
        assertEquals(30, window(panel).x);
        assertEquals(-10, window(panel).y);

        touch(panel, MotionEvent.ACTION_OUTSIDE, 0, 0);
        assertEquals(View.VISIBLE, head.getVisibility());
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    @Test
    public void notificationTapStopsServiceAndDestroyCleansUp() throws Exception {
        PendingIntent tap = shadowOf(notifications()).getNotification(10881).contentIntent;
        // Only a receiver in the manifest gets this explicit broadcast on a device.
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(shadowOf(tap).getSavedIntent(), 0).size());
        tap.send();
        // The broadcast is delivered only when the main looper runs. Its receiver then stops the
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OutsideHead.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The receiver count is taken before destroy, to show that exactly one receiver is
        // unregistered.
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        controller.destroy();
        // Destroy removes both windows, cancels the notification and unregisters the receiver.
        assertTrue(windows().isEmpty());
        assertNull(shadowOf(notifications()).getNotification(10881));
        assertEquals(receivers - 1, shadowOf(app).getRegisteredReceivers().size());
    }
}
