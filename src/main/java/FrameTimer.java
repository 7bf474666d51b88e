/**
 * Paces a loop at a fixed frame rate. A loop calls waitFrame at the top of each frame, draws only
 * when shouldDraw says so, and calls end at the bottom.
 */
public class FrameTimer {

    public int frameTime;
    public long frameStart;
    public long nextFrame;

    public FrameTimer(int fps) {
        // Frame time is in whole milliseconds: 20 fps gives 50 ms.
        this.frameTime = 1000 / fps;
        this.start();
    }

    public void start() {
        this.nextFrame = System.currentTimeMillis();
        this.frameStart = this.nextFrame;
    }

    public void waitFrame() {
        this.frameStart = System.currentTimeMillis();
        // The next frame is advanced from the schedule, not from now, so a late frame makes the
        // following ones shorter until the loop has caught up.
        this.nextFrame += this.frameTime;
        // A loop more than a second behind stops catching up and starts afresh.
        if (this.frameStart - this.nextFrame > 1000L) {
            this.nextFrame = this.frameStart + this.frameTime;
        }
    }

    /**
     * False while the loop is behind its schedule, so a frame's drawing is skipped to catch up.
     */
    public boolean shouldDraw() {
        return System.currentTimeMillis() <= this.nextFrame;
    }

    public void end() {
        long rest = this.nextFrame - System.currentTimeMillis();

        try {
            // It sleeps at least 1 ms, so a loop behind schedule still yields to other threads.
            Thread.sleep(rest > 0L ? rest : 1L);
        } catch (Throwable e) {
        }
    }
}
