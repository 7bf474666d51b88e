/*
 * Holds one game object's counters and flags and maps input flag bits to action codes through
 * nextAction. reset and resetTimers clear two different sets of fields. readState, writeState,
 * tick, onEvent, onSignal and onEnd have empty bodies here and do nothing when called. The static
 * GameProgress.mode decides whether the first four action bits count at all.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class GameObject {
    public GameProgress game;
    public int frameCount;
    public int ballsLeft;
    public int animFrame;
    public int stateTicks;
    public boolean dirty;
    public int queued;
    public int health;
    public boolean active;
    public int score;
    public int framesWon;
    public int defaultSpeed = 18;
    public boolean onBlack;
    public int group;

    /**
     * Only the owner is stored; position is not kept in any field.
     */
    public GameObject(GameProgress owner, int position) {
        this.game = owner;
    }

    /**
     * Clears animFrame, frameCount, health, score, framesWon and active, but leaves stateTicks,
     * ballsLeft, queued, defaultSpeed, onBlack and group unchanged.
     */
    public void reset() {
        this.animFrame = 0;
        this.frameCount = 0;
        this.health = 0;
        this.score = 0;
        this.framesWon = 0;
        this.active = false;
    }

    public void readState(DataInputStream stream) {
    }

    public void writeState(DataOutputStream stream) {
    }

    /**
     * Sets ballsLeft to -1, unlike the other timer fields, which are cleared to zero or false;
     * being final, this behaviour cannot be overridden.
     */
    public final void resetTimers() {
        this.stateTicks = 0;
        this.dirty = false;
        this.ballsLeft = -1;
        this.queued = 0;
    }

    public void tick() {
    }

    /**
     * Tests the bits in fixed priority 4, 32, 2, 64, 256 and returns the first match as 1 to 5.
     * For example, flags 260 (4|256) return 1 when mode is 1 or 2, but 5 in any other mode,
     * because bit 256 alone ignores the mode.
     */
    public int nextAction(int flags) {
        if ((flags & 4) != 0 && (GameProgress.mode == 2 || GameProgress.mode == 1)) {
            return 1;
        }
        if ((flags & 32) != 0 && (GameProgress.mode == 2 || GameProgress.mode == 1)) {
            return 2;
        }
        if ((flags & 2) != 0 && (GameProgress.mode == 2 || GameProgress.mode == 1)) {
            return 3;
        }
        if ((flags & 64) != 0 && (GameProgress.mode == 2 || GameProgress.mode == 1)) {
            return 4;
        }
        if ((flags & 256) != 0) {
            return 5;
        }
        return 0;
    }

    public void onEvent(int type) {
    }

    public void onSignal(int value) {
    }

    public void onEnd() {
    }
}
