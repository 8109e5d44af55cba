/*
 * Writes an uncaught exception's thread name and stack trace to a new file in the app's files
 * folder, then passes it on to the default handler that Init replaced.
 */
package io.elvador.flirgwapp;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Records an uncaught exception in the app's files (crash_<ms>.txt) and then hands it on to the
 * handler that was installed before.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler previousHandler;
    private File folder;

    public void Init(Context context) {
        folder = context.getFilesDir();
        // This is read before the replacement on the next line, so the handoff reaches the earlier
        // handler rather than this object.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // A failure to create or write the file is swallowed, so the handoff below still runs.
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(folder, "crash_" + System.currentTimeMillis() + ".txt")))) {
            writer.println("Thread: " + thread.getName());
            e.printStackTrace(writer);
        } catch (Exception ignored) {
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, e);
        }
    }
}
