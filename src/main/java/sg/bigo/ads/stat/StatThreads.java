/*
 * Sets up two shared background channels for stat work once, when the class loads: an executor
 * with one thread and a Handler on its own looper thread.
 */
package sg.bigo.ads.stat;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sg.bigo.ads.threading.NamedThreadFactory;

public abstract class StatThreads {

    public static final ExecutorService statExecutor;
    public static final Handler statHandler;

    static {
        statExecutor = Executors.newFixedThreadPool(1, new NamedThreadFactory("Stat-Worker", false));
        HandlerThread handlerThread = new HandlerThread("BGAd-Stat-Handler");
        // The thread is started before getLooper is called, so that the looper exists for the
        // Handler to attach to.
        handlerThread.start();
        statHandler = new Handler(handlerThread.getLooper());
    }
}
