package obu.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.obuserviceyn20160731.MainActivity;
import com.example.obuserviceyn20160731.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part in starting the demo app here, under Robolectric: the system grants the
 * Bluetooth permissions and launches MainActivity with the OBU stand-in powered on; the user taps
 * views, types and answers dialogs; the screen is read back as text. Not part of the app.
 */
public class Screen {
    public final ObuStandIn obu;
    public final MainActivity activity;
    private final ActivityController<MainActivity> controller;
    private final Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
    private int toasts = ShadowToast.shownToastCount();
    /** The text of each toast shown, in order. */
    public final List<String> toastsShown = new ArrayList<>();
    /** Called each time the main looper has run a task. */
    public Runnable watcher = () -> { };

    public Screen(Properties settings) {
        grantPermissions();
        obu = new ObuStandIn(settings);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** The Bluetooth permissions, granted as the system would. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Taps the view with this id name (btn_scan, tv_info, ...). */
    public void tap(String id) {
        int res = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
        View view = res == 0 ? null : activity.findViewById(res);
        if (view == null) throw new IllegalArgumentException("no view " + id);
        view.performClick();
    }

    public void type(String text) {
        ((EditText) activity.findViewById(R.id.et_cmd)).setText(text);
    }

    public void pick(int row) {
        ListView list = activity.findViewById(R.id.lv_scan_result);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** Taps the open dialog's button with this label (确定 / 取消). */
    public void answer(String label) {
        AlertDialog dialog = dialog();
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog == null ? null : dialog.getButton(which);
            if (button != null && label.contentEquals(button.getText())) {
                button.performClick();
                return;
            }
        }
        throw new IllegalStateException("no button " + label);
    }

    public void discover() {
        obu.discover(activity);
    }

    public AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public String info() {
        return ((TextView) activity.findViewById(R.id.tv_info)).getText().toString();
    }

    /** The list's rows while it is shown, else none. */
    public String rows() {
        ListView list = activity.findViewById(R.id.lv_scan_result);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
            sb.append(i).append(": ").append(list.getAdapter().getItem(i)).append('\n');
        }
        return sb.toString();
    }

    /** What the screen shows, as text: info, the list's rows while shown, an open dialog. */
    public String shows() {
        AlertDialog dialog = dialog();
        String open = dialog == null ? "" : "dialog: " + shadowOf(dialog).getTitle() + " / "
                + ((ShadowAlertDialog) shadowOf(dialog)).getMessage() + "\n";
        return "info: " + info() + "\n" + rows() + open;
    }

    /** Runs the main looper's waiting tasks, noting the toasts they show. */
    public void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                toastsShown.add(ShadowToast.getTextOfLatestToast());
            }
            watcher.run();
            if (looper.isIdle()) return;
            looper.runOneTask();
        }
    }

    /** True while a worker or timer thread that the app started since the launch runs. */
    public boolean busy() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getName().matches("(Thread|Timer)-\\d+") && !before.contains(t)) return true;
        }
        return false;
    }

    /** Keeps the main looper running until the condition holds, or the time runs out. */
    public boolean until(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            sleep(20);
        }
    }

    /** Until no worker runs and the screen has been still for half a second. */
    public void settle(long ms) {
        String[] last = {shows()};
        long[] since = {System.currentTimeMillis()};
        until(() -> {
            String now = shows();
            if (!now.equals(last[0]) || busy()) {
                last[0] = now;
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 500;
        }, ms);
    }

    public void close() {
        controller.pause().stop().destroy();
        idle();
        obu.stop();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
