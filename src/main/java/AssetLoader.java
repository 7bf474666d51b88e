/*
 * Work passes from the caller's thread to the loader thread through three locked fields: play
 * queues a resource name, and run takes and clears it, loads it outside the lock, then swaps it in
 * for the old player, closing that one. A start request is held until no newer name waits, so it
 * applies to the most recently named track. run polls every 50 ms until stopLoading clears
 * running.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The menus' sound player. play names a MIDI track, which this thread loads; playEffect asks for
 * it to start once loaded. Media failures are swallowed, so a handset without sound stays silent.
 * It runs on a thread of its own rather than being one, since Thread.stop is final on the JVM.
 */
public final class AssetLoader implements Runnable {

    /**
     * run's loop continues while this is true; stopLoading clears it after releasing the player.
     */
    public boolean running = true;
    /**
     * Set by play, taken and cleared by run; null means nothing to load.
     */
    public String pendingResource;
    public boolean startRequested;
    public int loopCount = 1;
    /**
     * The loaded player, or null before any load, after stopAll or after a failed load.
     */
    public Player player;

    public synchronized void play(String resource) {
        // Stopping first silences the old track while the new one loads, and drops any start
        // request made for it.
        this.stop();
        this.pendingResource = resource;
    }

    public synchronized void playEffect(int track, int loops, byte enabled) {
        // Any other value leaves the request untouched, so nothing starts.
        if (enabled == 1) {
            this.loopCount = loops;
            this.startRequested = true;
        }
    }

    public synchronized void stop() {
        this.startRequested = false;

        try {
            if (this.player != null) {
                this.player.stop();
            }
        } catch (Exception e) {
        }
    }

    public synchronized void stopAll() {
        this.stop();
        // Dropping the queued name stops a load that run has not taken yet.
        this.pendingResource = null;

        try {
            if (this.player != null) {
                this.player.close();
            }
        } catch (Exception e) {
        }

        this.player = null;
    }

    public void start() {
        new Thread(this).start();
    }

    public void stopLoading() {
        this.stopAll();
        this.running = false;
    }

    public void run() {
        while (this.running) {
            String resource;
            synchronized (this) {
                resource = this.pendingResource;
                this.pendingResource = null;
            }

            if (resource != null) {
                // Loading runs outside the lock so play and stop are not held up by realize and
                // prefetch; a failure leaves loaded null.
                Player loaded = null;

                try {
                    InputStream stream = this.getClass().getResourceAsStream(resource);
                    loaded = Manager.createPlayer(stream, "audio/midi");
                    loaded.realize();
                    loaded.prefetch();
                } catch (Throwable e) {
                }

                synchronized (this) {
                    try {
                        if (this.player != null) {
                            this.player.close();
                        }
                    } catch (Throwable e) {
                    }

                    // A failed load installs null, so the result is silence rather than the
                    // previous track.
                    this.player = loaded;
                }
            }

            synchronized (this) {
                // A start waits while another resource is queued, so it is applied to that track
                // on a later pass.
                if (this.startRequested && this.pendingResource == null) {
                    this.startRequested = false;

                    try {
                        if (this.player != null) {
                            this.player.setLoopCount(this.loopCount);
                            this.player.start();
                        }
                    } catch (Throwable e) {
                    }
                }
            }

            try {
                Thread.sleep(50L);
            } catch (Throwable e) {
            }
        }
    }
}
