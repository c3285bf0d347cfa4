/*
 * Runs the whole app in-process for tests. start brings up a DataServer on port 0. launch passes
 * the server's URL through the live4dtv.webURL system property and then builds MainActivity with
 * Robolectric. Every action (press, type, waitFor, step and launch) ends in settle, which advances
 * the main looper until the loading overlays are gone or an alert shows, so the next check sees a
 * finished screen. view looks names up in the popup when one is showing and otherwise in the
 * activity window; screen walks the same views to produce a text dump.
 */
package com.belnomex.live4dtv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnomex.live4dtv.Main.MainActivity;

import dataserver.DataServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app as the start command and the tests do: the data server from stubs/, MainActivity
 * under Robolectric pointed at it, the steps (ID:KEY, ID=TEXT, back, home, wait:MS) and the screen dump.
 */
public class AppDriver {

    static {
        // This is a JVM-wide property set when the class loads, so every later
        // SAXParserFactory.newInstance call returns the wrapper below.
        System.setProperty("javax.xml.parsers.SAXParserFactory", NamespaceAwareSAXParserFactory.class.getName());
    }

    /** Android's SAX parsers report namespaces, which androidsvg's parser needs; the JDK's don't by default. */
    public static class NamespaceAwareSAXParserFactory extends SAXParserFactory {
        /**
         * newDefaultInstance ignores the system property, so building the inner factory does not
         * loop back into this class.
         */
        final SAXParserFactory factory = SAXParserFactory.newDefaultInstance();

        public NamespaceAwareSAXParserFactory() {
            factory.setNamespaceAware(true);
        }

        @Override
        public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
            return factory.newSAXParser();
        }

        @Override
        public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
            factory.setFeature(name, value);
        }

        @Override
        public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
            return factory.getFeature(name);
        }
    }

    /**
     * These are all the loading views that settle waits on; any one of them shown means a request
     * is still running.
     */
    static final int[] OVERLAYS = {R.id.loading, R.id.resultLoading, R.id.moneyLoading, R.id.analysisLoading, R.id.dreamLoading};

    public DataServer server;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /**
     * The number of toasts already reported by screen, so that each toast is printed once.
     */
    int toasts = 0;

    /** Starts the data server on a free port and the app pointed at it, then waits for loading. */
    public static AppDriver start() throws Exception {
        // With port 0 the server picks a free port, and url() then carries the real one.
        DataServer server = new DataServer(0);
        AppDriver app = launch(server.url());
        app.server = server;
        return app;
    }

    public static AppDriver launch(String webURL) {
        // Set before buildActivity, so the value is in place from the app's first lifecycle call.
        System.setProperty("live4dtv.webURL", webURL);
        AppDriver app = new AppDriver();
        // setup() takes the activity through create, start and resume.
        app.controller = Robolectric.buildActivity(MainActivity.class).setup();
        app.activity = app.controller.get();
        app.settle();
        return app;
    }

    public static int freePort() throws IOException {
        // The socket closes on return, so the port is free but nothing listens on it; the
        // failed-start tests rely on this to get a refused connection.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper until no loading overlay is shown, or the popup is. */
    public void settle() {
        // A 15-second wall-clock limit. The sleep below gives background work real time, because
        // idleFor only moves Robolectric's clock.
        long end = System.currentTimeMillis() + 15000;
        do {
            // Advances the main looper by 1 ms and runs whatever is due, so posted results are
            // delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            // A popup ends the wait even while an overlay shows, because a failed request leaves
            // its overlay up behind the dialog.
            if (!loading() || popup() != null) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("still loading");
    }

    boolean loading() {
        for (int id : OVERLAYS) {
            View v = activity.findViewById(id);
            // isShown needs the view and all its parents to be visible, so an overlay inside a
            // hidden page does not count.
            if (v != null && v.isShown()) {
                return true;
            }
        }
        return false;
    }

    public AlertDialog popup() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog counts; if the latest dialog was dismissed, this returns
        // null.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    public <T extends View> T view(String name) {
        // getIdentifier returns 0 when the app has no id with that name.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View root = popup() != null ? popup().getWindow().getDecorView() : activity.getWindow().getDecorView();
        T v = id == 0 ? null : root.findViewById(id);
        if (v == null) {
            // Falls back to the framework's own ids, such as the views inside an alert.
            v = root.findViewById(activity.getResources().getIdentifier(name, "id", "android"));
        }
        if (v == null) {
            throw new IllegalArgumentException("no view " + name + " on the screen");
        }
        return v;
    }

    public String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    /** Focuses the view and presses the key (down and up) on its window. */
    public void key(String name, int keyCode) {
        View v = view(name);
        // Fails at once instead of sending the key to whichever view holds the focus.
        if (!v.requestFocus()) {
            throw new IllegalStateException(name + " can't take the focus now");
        }
        press(keyCode);
    }

    public void press(int keyCode) {
        Dialog d = popup();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // The repeat count is 0 for both events, so each call is one press, not a held key.
            KeyEvent event = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, keyCode, 0);
            // d is read once, so the up event goes to the same window even if the down event
            // closed the popup.
            if (d != null) {
                d.dispatchKeyEvent(event);
            } else {
                activity.dispatchKeyEvent(event);
            }
        }
        settle();
    }

    public void type(String name, String text) {
        TextView v = view(name);
        v.requestFocus();
        // setText fires the view's text watchers, as typing would, but sends no key events.
        v.setText(text);
        settle();
    }

    public void waitFor(long ms) {
        // Moves the looper clock ms ahead in one go, running every message due within that span;
        // for example, wait:1300 runs a message posted 1300 ms ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    /** One step of the start command. */
    public void step(String step) {
        if (step.equals("back")) {
            press(KeyEvent.KEYCODE_BACK);
        } else if (step.equals("home")) {
            // Takes the activity through pause and stop and back to resume without destroying it,
            // as leaving to the home screen and returning does.
            controller.pause().stop().restart().start().resume();
            settle();
        } else if (step.startsWith("wait:")) {
            waitFor(Long.parseLong(step.substring(5)));
        } else if (step.contains("=")) {
            type(step.substring(0, step.indexOf('=')), step.substring(step.indexOf('=') + 1));
        } else if (step.contains(":")) {
            // The part after the first colon is a key name without its KEYCODE_ prefix; for
            // example, listZone:DPAD_DOWN presses KEYCODE_DPAD_DOWN.
            key(step.substring(0, step.indexOf(':')), KeyEvent.keyCodeFromString("KEYCODE_" + step.substring(step.indexOf(':') + 1)));
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** The visible text of the screen: a line per view with an id, list rows included. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        if (activity.isFinishing()) {
            out.append("(the app has finished)\n");
        }
        // When a popup is up, focus is read from the popup's window, since the activity window
        // then reports no focused view of its own.
        View focus = (popup() != null ? popup().getWindow() : activity.getWindow()).getDecorView().findFocus();
        out.append("focus: ").append(focus == null ? "none" : name(focus)).append('\n');
        dump(activity.getWindow().getDecorView(), out, "");
        if (popup() != null) {
            out.append("popup:\n");
            dump(popup().getWindow().getDecorView(), out, "  ");
        }
        // Only a toast newer than the last dump is printed.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    static String name(View v) {
        try {
            // Throws for NO_ID or for an id with no resource entry, in which case the class name
            // is used instead.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return v.getClass().getSimpleName();
        }
    }

    void dump(View v, StringBuilder out, String indent) {
        // Hidden views and everything under them are skipped.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof ListView) {
            ListView list = (ListView) v;
            // getCount counts every adapter row, but only the children on screen are listed, each
            // numbered by its adapter position.
            out.append(indent).append(name(v)).append(": ").append(list.getCount()).append(" rows\n");
            for (int i = 0; i < list.getChildCount(); i++) {
                // Child i is at adapter position firstVisible + i; for example, child 0 with a
                // first visible position of 4 prints as [4].
                int position = list.getFirstVisiblePosition() + i;
                out.append(indent).append("  [").append(position).append("]");
                rowText(list.getChildAt(i), out);
                out.append(list.isItemChecked(position) ? " (checked)" : "")
                        .append(list.getSelectedItemPosition() == position ? " (selected)" : "").append('\n');
            }
        } else if (v instanceof TextView && v.getId() != View.NO_ID) {
            // TextViews without an id are skipped, and so are empty ones.
            CharSequence text = ((TextView) v).getText();
            if (text.length() > 0) {
                out.append(indent).append(name(v)).append(": ").append(text).append(v.isSelected() ? " (selected)" : "")
                        .append(lit(v) ? " (lit)" : "").append('\n');
            }
        } else if (v instanceof ImageView && v.getId() != View.NO_ID) {
            out.append(indent).append(name(v)).append(" (image)\n");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), out, indent);
            }
        }
    }

    /** True for a money box cell that shows the highlight. */
    public static boolean lit(View v) {
        // Compares the resource Robolectric recorded the background as created from against the
        // highlight drawable.
        return v.getBackground() != null
                && shadowOf(v.getBackground()).getCreatedFromResId() == R.drawable.money_nobox_highlight;
    }

    static void rowText(View row, StringBuilder out) {
        if (row instanceof TextView) {
            // Appends every TextView in the row in child order, each preceded by a space.
            out.append(' ').append(((TextView) row).getText());
        } else if (row instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
                rowText(((ViewGroup) row).getChildAt(i), out);
            }
        }
    }
}
