/*
 * Drives MainActivity under Robolectric from system properties and prints what the screen shows.
 * run sets up Host with the permission choice, plugs a USB reader, and pairs Bluetooth and BLE
 * readers when their properties name one. It then builds the activity from a main or NDEF intent
 * and handles each comma-separated text of launch.action in turn. settle runs the main looper,
 * answers permission requests, pushes activities started for a result, pops finished ones and
 * delivers their results, then calls print. stack and requestCodes move together: each activity
 * above the first has one request code.
 */
package de.renrator.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import de.renrator.demosoft_2022.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import standin.reader.StandInReader;

/**
 * Run by the Launcher, not a test: launches MainActivity as Android would, clicks the texts given in
 * -Dlaunch.action (comma-separated), and prints the texts the screen shows after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Screen
{
    /**
     * The top entry is the activity on screen; one is pushed when it is started with an explicit
     * intent and popped once it is finishing.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Holds one code for each activity above the bottom of stack, popped together with it; a
     * negative code means no result is delivered to the activity below.
     */
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    /**
     * Any value of launch.permissions other than "deny", including none, grants the requests.
     */
    private final boolean grant = !"deny".equals(System.getProperty("launch.permissions"));
    /** Seconds the app runs after each step before the screen is printed (readers answer in the background). */
    private final long waitMs = 1000 * Long.getLong("launch.wait", 0);
    /**
     * Count of toasts already reported, so that print reports only a toast shown since the last
     * screen.
     */
    private int toasts;
    /** The spinner whose list the last click opened, if any. */
    private Spinner open;

    @Test
    public void run() throws Exception
    {
        Host.setUp(grant);
        Host.plugUsb(StandInReader.fromDefaultFile());
        String bluetooth = System.getProperty("launch.bluetooth", "");
        if (!bluetooth.isEmpty())
            Host.pairBluetooth(bluetooth, "00:11:22:33:44:55", StandInReader.fromDefaultFile());
        String ble = System.getProperty("launch.ble", "");
        if (!ble.isEmpty())
            Host.pairBle(ble, "00:11:22:33:44:66", StandInReader.fromDefaultFile());
        String ndef = System.getProperty("launch.ndef", "");
        // An empty launch.ndef starts the app as from the launcher; otherwise Host builds the
        // intent from that value.
        Intent intent = ndef.isEmpty() ? new Intent(Intent.ACTION_MAIN) : Host.ndefIntent(ndef);
        // setup() takes the activity through create, start and resume, as Android does on launch.
        stack.push(Robolectric.buildActivity(MainActivity.class, intent).setup());
        // Prints the first screen before any click is made.
        settle();
        // For example, "Start, ,Mode" gives two steps: the blank entry is skipped and each text is
        // trimmed before it is matched.
        for (String text : System.getProperty("launch.action", "").split(","))
        {
            if (text.isBlank())
                continue;
            System.out.println("> click \"" + text.trim() + "\"");
            // A spinner list stays open for one step only; open is cleared whether or not the text
            // picks one of its items.
            Spinner list = open;
            open = null;
            // Items are compared case-insensitively; with no list open, or no matching item, the
            // text is looked up on the screen instead.
            int item = list == null ? -1 : position(list, text.trim());
            if (item >= 0)
                list.setSelection(item); // the user taps this item of the open list
            else
            {
                // find searches the showing dialog if there is one, otherwise the top activity.
                View view = find(root(), text.trim());
                if (view == null)
                    throw new AssertionError("Nothing to click reads \"" + text.trim() + "\"");
                if (view instanceof Spinner)
                {
                    // A spinner is not clicked: its items are printed, and continue skips settle,
                    // so the screen is printed again only after the next step.
                    open = (Spinner) view; // its list opens over the screen
                    for (int i = 0; i < open.getCount(); i++)
                        System.out.println("  " + open.getItemAtPosition(i));
                    continue;
                }
                view.performClick();
            }
            settle();
        }
    }

    /** Lets the app run, answers permission requests, follows started and finished activities, then prints the screen. */
    @SuppressWarnings("unchecked")
    private void settle() throws Exception
    {
        long start = System.currentTimeMillis();
        while (!stack.isEmpty())
        {
            // Runs every main-looper task that is due before the top activity is inspected.
            shadowOf(Looper.getMainLooper()).idle();
            Activity top = stack.peek().get();
            // Takes the next started intent off the shadow, so each start is handled only once.
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (Host.answerPermissions(top, grant))
                System.out.println("(the user " + (grant ? "grants" : "denies") + " the permission request)");
            else if (next != null && next.intent.getComponent() != null)
            {
                // An explicit intent: the current top is paused and stopped, its target class is
                // loaded by name, and the new activity is built and pushed.
                stack.peek().pause().stop();
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName());
                requestCodes.push(next.requestCode);
                stack.push(Robolectric.buildActivity(type, next.intent).setup());
            }
            else if (next != null)
                System.out.println("(opens " + next.intent.getAction() + ")");
            else if (top.isFinishing())
            {
                // The finishing activity is taken through its remaining lifecycle; an empty stack
                // means the first activity has finished.
                stack.pop().pause().stop().destroy();
                if (stack.isEmpty())
                {
                    System.out.println("(the app has closed)");
                    return;
                }
                int requestCode = requestCodes.pop();
                // The result code and intent the finished activity set are handed to the activity
                // below under its request code.
                if (requestCode >= 0)
                    shadowOf(stack.peek().get()).callOnActivityResult(requestCode,
                            shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                // The activity below comes back on screen, as after Android's back navigation.
                stack.peek().restart().resume();
            }
            else if (System.currentTimeMillis() - start < waitMs)
            {
                // Real time passes so that background reader answers can arrive, and the looper
                // clock is moved on by the same 20 ms; launch.wait=2 gives about 100 such rounds.
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the device's clock runs on
            }
            else
                break;
        }
        // Reached when nothing else happens and the wait is over; an app that closed has already
        // returned without printing.
        print();
    }

    private View root()
    {
        // A dialog that is still showing covers the activity, so its window is searched and
        // printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            return dialog.getWindow().getDecorView();
        return stack.peek().get().getWindow().getDecorView();
    }

    private void print()
    {
        // Reports only the latest toast, even if several were shown during one step.
        if (ShadowToast.shownToastCount() > toasts)
            System.out.println("(toast) " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        System.out.println("=== " + stack.peek().get().getClass().getSimpleName() + " ===");
        print(root());
    }

    /**
     * Prints depth-first in child order; an invisible view hides its whole subtree. A checked box
     * "Sound" prints "(x) Sound" and a disabled clickable "Send" prints "[Send] (disabled)".
     */
    private static void print(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            String text = ((TextView) view).getText().toString();
            if (view instanceof CompoundButton)
                text = (((CompoundButton) view).isChecked() ? "(x) " : "( ) ") + text;
            else if (view.isClickable())
                text = "[" + text + (view.isEnabled() ? "]" : "] (disabled)");
            System.out.println(text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }

    /**
     * Returns the index of the first item whose String.valueOf matches case-insensitively, or -1
     * when none does.
     */
    private static int position(Spinner spinner, String text)
    {
        for (int i = 0; i < spinner.getCount(); i++)
            if (String.valueOf(spinner.getItemAtPosition(i)).equalsIgnoreCase(text))
                return i;
        return -1;
    }

    /** The visible view showing this text, or the clickable one that holds it. */
    private static View find(View view, String text)
    {
        // Invisible views and everything inside them are never matched.
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                // A match that is not clickable is replaced by the enclosing clickable group;
                // applied at each level, the click goes to the innermost clickable ancestor of the
                // matching text, or to the text itself if no ancestor is clickable.
                if (found != null)
                    return found.isClickable() || !view.isClickable() ? found : view;
            }
        return null;
    }
}
