package obu.standin;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The host that starts the demo app here, in place of a phone: MainActivity under Robolectric
 * (SDK 35) with the OBU stand-in powered on. Not part of the app. It reads one action a line from
 * standard input (a view id to tap, "type TEXT", "pick N", "ok", "cancel", "discover", "wait S")
 * and prints what the screen shows each time it changes. Each action waits for the one before to
 * finish (no worker running, the screen still); at the end of input the activity is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    private static final String EOF = "\u0000";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        LinkedBlockingQueue<String> actions = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) actions.add(line.trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
            actions.add(EOF);
        }, "host-stdin");
        reader.setDaemon(true);
        reader.start();

        Screen screen = new Screen(ObuStandIn.settings());
        String[] shown = {""};
        int[] toasts = {0};
        screen.watcher = () -> {
            String now = screen.shows();
            if (!now.equals(shown[0])) out.print(shown[0] = now);
            while (toasts[0] < screen.toastsShown.size()) out.println("toast: " + screen.toastsShown.get(toasts[0]++));
        };
        screen.idle();
        for (String action; !(action = next(screen, actions)).equals(EOF); ) {
            out.println("> " + action);
            try {
                act(screen, action);
            } catch (RuntimeException e) {
                out.println("? " + e.getMessage());
            }
            screen.idle();
        }
        screen.settle(120_000);
        screen.close();
        out.println("> end");
    }

    /** The next action, once the one before has finished; the main looper runs meanwhile. */
    private static String next(Screen screen, LinkedBlockingQueue<String> actions) {
        screen.settle(120_000);
        String[] action = {null};
        screen.until(() -> (action[0] = actions.poll()) != null, 86_400_000L);
        return action[0].isEmpty() ? next(screen, actions) : action[0];
    }

    private static void act(Screen screen, String action) {
        String[] word = action.split(" ", 2);
        switch (word[0]) {
            case "type": screen.type(word.length > 1 ? word[1] : ""); break;
            case "pick": screen.pick(Integer.parseInt(word[1])); break;
            case "ok": screen.answer("确定"); break;
            case "cancel": screen.answer("取消"); break;
            case "discover": screen.discover(); break;
            case "wait":
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(word[1]) * 1000);
                screen.until(() -> System.currentTimeMillis() > end, 86_400_000L);
                break;
            default: screen.tap(word[0]);
        }
    }
}
