/*
 * Serves as the base for threads that launch one executable from the app's native library folder
 * with an argument list, wait for it to end, and report start and stop to an optional listener.
 * Subclasses append arguments in their constructors and may override prepare. start() runs the
 * whole sequence on the new thread, and interrupt() kills the child process.
 */
package com.service.manager.tunnel.vpn;

import android.content.Context;

import com.pridevik.VpnStatus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A thread that runs one native binary of the app until it ends or the thread is interrupted.
 */
public abstract class NativeEngine extends Thread {
    public interface Listener {
        void onStart();

        void onStop();
    }

    Listener listener;
    /**
     * The first entry is the binary's absolute path, and subclasses append their flags after it.
     */
    final List<String> arguments = new ArrayList<>();
    private volatile Process process;

    NativeEngine(Context context, String binary) {
        arguments.add(new File(context.getApplicationInfo().nativeLibraryDir, binary).getAbsolutePath());
    }

    /**
     * This hook runs on the engine thread before launch. Returning false skips the process, but
     * onStop still fires.
     */
    boolean prepare() {
        return true;
    }

    @Override
    public void run() {
        try {
            if (prepare()) {
                // stderr is merged into stdout, giving one output stream.
                process = new ProcessBuilder(arguments).redirectErrorStream(true).start();
                if (listener != null) listener.onStart();
                // Blocks this thread until the process exits, or until interrupt raises
                // InterruptedException.
                process.waitFor();
            }
        } catch (IOException e) {
            VpnStatus.logException(e);
        } catch (InterruptedException ignored) {
        } finally {
            // Runs on every exit path, so the child is stopped and the listener gets onStop even
            // after an error.
            if (process != null) process.destroy();
            if (listener != null) listener.onStop();
        }
    }

    @Override
    public void interrupt() {
        // Destroying the process first lets waitFor return even if the thread interrupt alone
        // would not.
        if (process != null) process.destroy();
        super.interrupt();
    }
}
