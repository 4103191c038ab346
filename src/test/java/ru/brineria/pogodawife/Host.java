package ru.brineria.pogodawife;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import weather.WeatherServer;

/** What the tests and the start need of the world around the app. */
final class Host {
    private static int weatherPort;

    /** The weather stand-in, in-process on a free port, and the app pointed at it. */
    static synchronized void startWeatherServer() throws Exception {
        // Port 0 picks a free port on the first call. Later calls only reset the property, e.g.
        // after a test pointed it elsewhere.
        if (weatherPort == 0)
            weatherPort = WeatherServer.start(0).getAddress().getPort();
        System.setProperty("pogoda.server", "http://localhost:" + weatherPort);
    }

    /** The app's AsyncTasks run one after another: waits for them, then runs what they posted. */
    static void finishBackgroundWork() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs in submission order, so this marker finishes only after every task
        // queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        if (!done.await(30, TimeUnit.SECONDS))
            throw new AssertionError("background work did not finish");
        // Runs onPostExecute and anything else the tasks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Keeps the app's AsyncTasks waiting until the latch is released. */
    static CountDownLatch holdBackgroundWork() {
        final CountDownLatch release = new CountDownLatch(1);
        // Tasks queued after this one cannot start until the latch is released.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the executor thread.
                Thread.currentThread().interrupt();
            }
        });
        return release;
    }
}
