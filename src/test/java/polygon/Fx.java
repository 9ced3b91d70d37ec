/*
 * Lets tests start the JavaFX toolkit once, run code on the FX thread, and wait for its result or
 * for a condition. It also finds windows the program opens. start creates the store, exe and logs
 * folders and empties store and exe.prg, once per JVM. packet, announce and bytes build the device
 * packets and byte arrays the tests feed in or compare.
 */
package polygon;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import bo.XBeeMessage;

// Test helper: the headless JavaFX toolkit, the FX thread and a clean working directory
public final class Fx {

    private static boolean started = false;

    /**
     * Platform.startup may be called only once per JVM, so the flag and synchronized make later
     * calls from every test class return at once.
     */
    public static synchronized void start() {
        if (started) {
            return;
        }
        Platform.startup(() -> { });
        // Keeps the toolkit running when the last window a test opened is closed.
        Platform.setImplicitExit(false);
        started = true;
        for (String dir : new String[] {"store", "exe", "logs"}) {
            new File(dir).mkdirs();
        }
        // Every file in store is deleted, not only .json files, after mkdirs has made sure the
        // folder exists.
        File[] devices = new File("store").listFiles();
        for (File f : devices) {
            f.delete();
        }
        new File("exe/exe.prg").delete();
    }

    /**
     * Blocks the caller for up to 20 seconds and turns an exception, a timeout or an interrupt
     * into an AssertionError. Called on the FX thread itself, it would wait for a task that cannot
     * run until it returns.
     */
    public static <T> T call(Callable<T> callable) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(callable.call());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        });
        try {
            return result.get(20, TimeUnit.SECONDS);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    public static void run(Runnable runnable) {
        call(() -> {
            runnable.run();
            return null;
        });
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 50 ms for 20 s, testing the condition on the FX thread through call.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (call(condition::getAsBoolean)) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
        throw new AssertionError("timed out waiting for: " + what);
    }

    // a window that the program opened, found by the start of its title
    public static Stage window(String title) {
        // A one-element array carries the stage out of the lambda.
        Stage[] found = new Stage[1];
        waitFor("window " + title, () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Stage && w.isShowing() && ((Stage) w).getTitle() != null
                        && ((Stage) w).getTitle().startsWith(title)) {
                    found[0] = (Stage) w;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    // what SerialWorker hands its listeners: a device packet ("STRT" .. "STOP" cut off)
    public static XBeeMessage packet(int... values) {
        XBeeMessage message = new XBeeMessage();
        message.rawDeviceData = bytes(values);
        return message;
    }

    // a device announcing itself: command, macH and macL, low byte first
    public static XBeeMessage announce(int command, int macH, int macL) {
        // Address FF FF, then the command and both MAC halves low byte first, so macL 41000001
        // becomes 01 00 00 41.
        return packet(0xFF, 0xFF, command, macH, macH >> 8, macH >> 16, macH >> 24,
                macL, macL >> 8, macL >> 16, macL >> 24);
    }

    public static byte[] bytes(int... values) {
        // The cast keeps the low 8 bits, so 0xFF and -1 give the same byte.
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }
}
