/*
 * Runs a match as a 20 fps loop: each frame reads the keys, lets the shooter's player object turn
 * them into an action, and either steers cue ball placement, aim and power, or advances the
 * physics up to six steps. A shot flows from control through init and prepare into stepSim, and
 * once every ball rests, finish scores it, passes the turn and may call endFrame. The loop and the
 * rules share state through the fields of the current instance and the static mode. save and load
 * use one fixed field order in the record store, so the two must change together.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One match of eight-ball against the opponent of a level, first to two frames. Positions are
 * fixed point, 10000 to a pixel, and angles run 0..1799 clockwise from straight up. Ball 0 is the
 * cue ball, 1-7 the solids, 8 the black and 9-15 the stripes.
 */
public final class GameProgress {

    /** 0 balls rolling, 1 placing the cue ball, 2 aiming, 3 power. */
    public static int mode;
    /** The human's points, handed to the high-score table. */
    public static int score;
    /**
     * The instance made last by the constructor; the static start plays it.
     */
    public static GameProgress current;

    /**
     * Sine scaled by UNIT for each angle unit, 1800 to a full turn; cosine is read as SIN[(a +
     * 450) % 1800], so SIN[0] is 0 and SIN[450] is 10000.
     */
    public static final int[] SIN = new int[1800];
    // The cloth, in pixels, and the line below which the cue ball is placed.
    public static final int LEFT = 24;
    public static final int RIGHT = 216;
    public static final int TOP = 38;
    public static final int BOTTOM = 288;
    public static final int LINE_Y = 225;
    public static final int RADIUS = 5;
    public static final int UNIT = 10000;
    /**
     * Four corner pockets and two middle pockets on the long sides, the middle ones set 3 pixels
     * outside the side cushions.
     */
    public static final int[] POCKET_X = {LEFT, RIGHT, LEFT - 3, RIGHT + 3, LEFT, RIGHT};
    public static final int[] POCKET_Y = {TOP, TOP, (TOP + BOTTOM) / 2, (TOP + BOTTOM) / 2, BOTTOM, BOTTOM};
    /**
     * Balls in rack order, row by row from the apex; index 4, the middle of the third row, holds
     * the black.
     */
    public static final int[] RACK = {1, 9, 2, 10, 8, 3, 4, 14, 5, 11, 12, 6, 15, 13, 7};
    /**
     * Indexed by ball 0-8; drawBall maps stripes 9-15 onto 1-7, so each stripe shares its solid's
     * colour.
     */
    public static final int[] COLORS = {0xFFFFFF, 0xF0C800, 0x1E3CC8, 0xD21E1E, 0x6E2896, 0xF07800, 0x148232, 0x821E1E, 0x141414};

    static {
        for (int i = 0; i < 1800; ++i) {
            SIN[i] = (int) (Math.sin(i * Math.PI / 900.0) * UNIT);
        }
    }

    public GameScreen screen;
    public int level;
    public int wrapWidth = 108;
    /**
     * 20 frames a second, 50 ms a frame.
     */
    public FrameTimer timer;

    /**
     * Fixed-point centres; pocketed balls are parked at -100 pixels and skipped wherever pocketed
     * is tested.
     */
    public int[] xPositions = new int[16];
    public int[] yPositions = new int[16];
    public int[] velocityX = new int[16];
    public int[] velocityY = new int[16];
    /**
     * 1 once a ball has fallen in this frame; pocketedThisShot holds only the current shot's, and
     * finish clears it.
     */
    public int[] pocketed = new int[16];
    public int[] pocketedThisShot = new int[16];

    /**
     * Index 0 is the human, 1 the AimPlanner opponent; turn indexes the shooter.
     */
    public GameObject[] players;
    public int turn;
    /**
     * True from rack until the next finish, which reads it to send the break event code.
     */
    public boolean breakPending;
    /**
     * 0 until the finish of a real shot finds the shooter holding a group, then 1.
     */
    public int gameMode;

    /**
     * The aim angle, kept in 0..1799 by moveTo.
     */
    public int currentPos;
    /**
     * Limits for the cue ball's centre: minX, maxX and maxY also serve as cushions in stepSim and
     * moveTo, while minY is the line used only for placing.
     */
    public int minX = (LEFT + RADIUS) * UNIT;
    public int maxX = (RIGHT - RADIUS) * UNIT;
    public int minY = LINE_Y * UNIT;
    public int maxY = (BOTTOM - RADIUS) * UNIT;
    /**
     * Squared whole pixels: isFree rejects centres within 10 pixels, two radii, of any ball.
     */
    public int minDist = 4 * RADIUS * RADIUS;
    public int snapStep = 2 * UNIT;
    /**
     * Power, 0..36, swinging by speed each frame in power mode; cursorEnd keeps the last fired
     * power for the bar's marker.
     */
    public int cursor;
    public int speed = 2;
    public int cursorEnd;

    public boolean hitOk;
    public int firstTouched;
    /**
     * Physics steps since the shot began; stepSim gives up at 3000.
     */
    public int shotTick;
    public boolean stopRequested;
    /**
     * The first object ball pocketed in the shot, 0 for none; it decides the groups on an open
     * table.
     */
    public int firstFallen;
    /**
     * 0 for a clean shot, else the foul finish found: 1 nothing hit, 2 wrong first ball, 3 cue
     * ball potted, 4 opponent's ball potted, 5 black too early.
     */
    public int outcome;
    /**
     * -1 after a foul, 1 when the black fell legally, else the count of own balls potted.
     */
    public int lastHit;
    /**
     * While true the HUD shows the thinking status instead of the mood.
     */
    public boolean planning;
    public int resultCode;

    public boolean matchOver;
    /**
     * Set when the cue ball is placed by hand, so finish can report a shot made after a placement.
     */
    public boolean placed;
    /**
     * Frames an aim key has been held, reset on release.
     */
    public int turnFrames;
    public int lastKeys;
    /**
     * mood is shown while moodFrames counts down in play.
     */
    public int mood;
    public int moodFrames;
    public String[] speech;
    public Image portrait;
    // The aim guide in pixels: the cue ball's stop, the ball it meets (0 for none) and that
    // ball's line.
    public int guideX;
    public int guideY;
    public int guideBall;
    public int guideEndX;
    public int guideEndY;

    public GameProgress(int level) {
        // start plays whatever instance is current, so this constructor must run before start.
        current = this;
        this.level = level;
        this.screen = MP.main;
        this.timer = new FrameTimer(20);
        this.players = new GameObject[] {new GameObject(this, 0), new AimPlanner(this, 1)};
    }

    public static void setMode(int value) {
        mode = value;
    }

    /**
     * The argument is ignored: continuing is offered whenever the save record exists.
     */
    public static boolean canContinue(boolean fromStore) {
        return SettingsStore.exists("MPOOL.Game");
    }

    /**
     * Plays the match set up by the last constructor and setMode: mode 0 continues the saved
     * game, otherwise a new match starts. Returns when the match ends or the player leaves.
     */
    public static void start() {
        GameProgress game = current;
        // endFrame sets this to the points when a won match moves on to the next opponent; it
        // stays -1 otherwise.
        GameScreen.pendingScore = -1;
        if (mode == 0) {
            game.load();
        } else {
            // A new match discards any saved one first.
            removeSave();
            game.startFrame(0);
        }

        game.play();
    }

    public void play() {
        this.timer.start();
        // A key still held from the menus is no fresh press.
        this.lastKeys = this.screen.getKeyStates();

        while (!this.matchOver) {
            this.timer.waitFrame();
            int keys = this.screen.getKeyStates();
            // When this key bit is set the match pauses on a dialog; accepting saves the state,
            // which canContinue later finds.
            if ((keys & 16384) != 0) {
                if (GameScreen.showDialog("ВЫЙТИ В МЕНЮ? ИГРА БУДЕТ СОХРАНЕНА.", null)) {
                    this.save();
                    return;
                }

                // Declining swallows this frame's keys and restarts the timer, so the time spent
                // in the dialog is not caught up by skipping draws.
                keys = 0;
                this.timer.start();
            }

            if (mode == 0) {
                boolean moving = true;

                // Up to six physics steps a frame; the first step that reports rest ends the loop
                // and the shot is judged.
                for (int i = 0; i < 6 && moving; ++i) {
                    moving = this.stepSim(false);
                }

                if (!moving) {
                    this.finish(false);
                }
            } else {
                int action = this.players[this.turn].nextAction(keys);
                // The human's fire acts on a fresh press only.
                if (this.turn == 0 && action == 5 && (this.lastKeys & 256) != 0) {
                    action = 0;
                }

                this.control(action);
            }

            this.lastKeys = keys;
            if (this.moodFrames > 0) {
                --this.moodFrames;
            }

            // Skipped while behind schedule and once the match is over.
            if (this.timer.shouldDraw() && !this.matchOver) {
                this.draw(this.screen.graphics);
                this.screen.flushGraphics();
            }

            this.timer.end();
        }
    }

    /**
     * Acts on a player's action: 1-4 left, right, up, down and 5 fire, in the current mode.
     */
    public void control(int action) {
        if (mode == 1) {
            if (action == 1) {
                // Placement moves by snapStep, 2 pixels, clamped to the area below the line.
                this.xPositions[0] = Math.max(this.minX, this.xPositions[0] - this.snapStep);
            } else if (action == 2) {
                this.xPositions[0] = Math.min(this.maxX, this.xPositions[0] + this.snapStep);
            } else if (action == 3) {
                this.yPositions[0] = Math.max(this.minY, this.yPositions[0] - this.snapStep);
            } else if (action == 4) {
                this.yPositions[0] = Math.min(this.maxY, this.yPositions[0] + this.snapStep);
            } else if (action == 5 && this.isFree(this.xPositions[0], this.yPositions[0])) {
                this.placed = true;
                mode = 2;
                // The second argument is the guide's reach past the object ball in pixels: 1 with
                // aimtype 0, else 36.
                this.moveTo(this.currentPos, MP.aimtype == 0 ? 1 : 36);
            }
        } else if (mode == 2) {
            if (action >= 1 && action <= 4) {
                // Left and right turn faster the longer they are held; up and down turn by one.
                int step = action > 2 ? 1 : this.turnFrames < 10 ? 1 : this.turnFrames < 30 ? 4 : 10;
                ++this.turnFrames;
                // Left and up turn anticlockwise; for example, a left key held for 35 frames turns
                // 10 units, two degrees, on each further frame.
                this.moveTo(this.currentPos + (action == 1 || action == 3 ? -step : step), MP.aimtype == 0 ? 1 : 36);
            } else {
                this.turnFrames = 0;
                if (action == 5) {
                    // Power starts at 0 and rises by 2 a frame.
                    mode = 3;
                    this.cursor = 0;
                    this.speed = 2;
                }
            }
        } else if (mode == 3) {
            if (action == 5) {
                // cursorEnd keeps this power for the marker; init clears the shot records before
                // prepare gives the cue ball its speed and mode 0 hands the table to the physics.
                this.cursorEnd = this.cursor;
                this.init();
                this.prepare();
                mode = 0;
            } else {
                this.cursor += this.speed;
                // At either end the cursor is clamped and turns back: from 34 it steps to 36, then
                // falls by 2.
                if (this.cursor >= 36 || this.cursor <= 0) {
                    this.cursor = this.cursor > 0 ? 36 : 0;
                    this.speed = -this.speed;
                }
            }
        }
    }

    public boolean isFree(int x, int y) {
        for (int i = 1; i < 16; ++i) {
            // Offsets are truncated to whole pixels before squaring, which keeps the products in
            // int range; the cue ball, index 0, is not checked.
            int dx = (x - this.xPositions[i]) / UNIT;
            int dy = (y - this.yPositions[i]) / UNIT;
            if (this.pocketed[i] == 0 && dx * dx + dy * dy <= this.minDist) {
                return false;
            }
        }

        return true;
    }

    /**
     * Racks the balls for a new frame that the given player breaks after placing the cue ball.
     */
    public void rack(int breaker) {
        int index = 0;

        // Row r holds r + 1 balls; neighbours in a row are 10.1 pixels apart and rows 8.7 pixels
        // apart, so with radius 5 they nearly touch. The apex sits at y 100 and the rows climb
        // toward the top cushion.
        for (int row = 0; row < 5; ++row) {
            for (int j = 0; j <= row; ++j) {
                int ball = RACK[index++];
                this.xPositions[ball] = 120 * UNIT + (2 * j - row) * (RADIUS * UNIT + 500);
                this.yPositions[ball] = 100 * UNIT - row * 87000;
            }
        }

        for (int i = 0; i < 16; ++i) {
            this.velocityX[i] = 0;
            this.velocityY[i] = 0;
            this.pocketed[i] = 0;
            this.pocketedThisShot[i] = 0;
        }

        // The cue ball starts centred below the line: (225 + 288) / 2 gives y 256.
        this.xPositions[0] = 120 * UNIT;
        this.yPositions[0] = (LINE_Y + BOTTOM) / 2 * UNIT;

        // Group 0 with ballsLeft -1 marks an open table.
        for (int i = 0; i < 2; ++i) {
            this.players[i].group = 0;
            this.players[i].ballsLeft = -1;
            this.players[i].onBlack = false;
        }

        this.turn = breaker;
        this.gameMode = 0;
        this.breakPending = true;
        // The breaker first places the cue ball, aiming straight up.
        mode = 1;
        this.moveTo(0, 36);
    }

    public void startFrame(int breaker) {
        this.rack(breaker);
        this.players[1].onSignal(0);
        this.players[breaker].tick();
    }

    public void moveTo(int angle, int reach) {
        // Wraps any int into 0..1799: -3 becomes 1797.
        this.currentPos = (angle % 1800 + 1800) % 1800;
        int dx = SIN[this.currentPos];
        // Angle 0 points up, so the direction is (sin, -cos), of length UNIT.
        int dy = -SIN[(this.currentPos + 450) % 1800];
        long cx = this.xPositions[0];
        long cy = this.yPositions[0];
        // Distance, in fixed point, to the cushion line the cue ball's centre meets first.
        long t = Long.MAX_VALUE;
        // Because the direction has length UNIT, t is a fixed-point distance: aiming up from y
        // 256, the top limit at 43 pixels lies 213 pixels away.
        if (dx != 0) {
            t = ((dx > 0 ? this.maxX : this.minX) - cx) * UNIT / dx;
        }

        if (dy != 0) {
            t = Math.min(t, ((dy > 0 ? this.maxY : TOP * UNIT + RADIUS * UNIT) - cy) * UNIT / dy);
        }

        long contact = 4L * RADIUS * RADIUS * UNIT * UNIT;
        this.guideBall = 0;

        // For each ball, along is its distance ahead on the aim line and across its distance off
        // it; a ball nearer the line than two radii is met where the centres are 2R apart, at
        // along minus sqrt(contact - across²), and the nearest such point beats the cushion.
        for (int i = 1; i < 16; ++i) {
            long rx = this.xPositions[i] - cx;
            long ry = this.yPositions[i] - cy;
            long along = (rx * dx + ry * dy) / UNIT;
            long across = (rx * dy - ry * dx) / UNIT;
            if (this.pocketed[i] == 0 && along > 0 && across * across < contact) {
                long hit = along - (long) Math.sqrt(contact - across * across);
                if (hit < t) {
                    t = hit;
                    this.guideBall = i;
                }
            }
        }

        // A ball already touching gives a negative hit, held at 0 so the stop is the cue ball
        // itself.
        t = Math.max(t, 0L);
        long px = cx + dx * t / UNIT;
        long py = cy + dy * t / UNIT;
        this.guideX = (int) (px / UNIT);
        this.guideY = (int) (py / UNIT);
        if (this.guideBall > 0) {
            int ball = this.guideBall;
            // Extends the line from the contact point through the object ball's centre; that span
            // is 2R, so the end lies reach pixels past the centre.
            this.guideEndX = (int) ((this.xPositions[ball] + (this.xPositions[ball] - px) * reach / (2 * RADIUS)) / UNIT);
            this.guideEndY = (int) ((this.yPositions[ball] + (this.yPositions[ball] - py) * reach / (2 * RADIUS)) / UNIT);
        }
    }

    /**
     * The signed turn from one angle toward another the shorter way, at most one frame's turn.
     */
    public int nearestStep(int from, int to) {
        // Brings the difference into -900..899 before clamping: from 1790 to 10 gives 20, clamped
        // to 10.
        int delta = ((to - from) % 1800 + 2700) % 1800 - 900;
        return Math.max(-10, Math.min(10, delta));
    }

    public int duration(int delta) {
        return Math.abs(delta);
    }

    public void init() {
        this.hitOk = false;
        this.firstTouched = 0;
        this.shotTick = 0;
        this.stopRequested = false;
    }

    public void prepare() {
        // Speed in fixed units per step, from 4000 at power 0 to 40000, 4 pixels, at 36, split
        // along the aim as in moveTo.
        int power = 4000 + this.cursor * 1000;
        this.velocityX[0] = power * SIN[this.currentPos] / UNIT;
        this.velocityY[0] = -power * SIN[(this.currentPos + 450) % 1800] / UNIT;
        this.firstFallen = 0;
    }

    /**
     * One physics step: balls roll and slow down, fall into pockets, rebound from cushions and
     * from each other. Returns false once all balls rest, when stopped, or past the bound.
     */
    public boolean stepSim(boolean trial) {
        boolean moving = false;
        ++this.shotTick;

        for (int i = 0; i < 16; ++i) {
            if (this.pocketed[i] != 0 || this.velocityX[i] == 0 && this.velocityY[i] == 0) {
                continue;
            }

            moving = true;
            this.xPositions[i] += this.velocityX[i];
            this.yPositions[i] += this.velocityY[i];
            // Friction takes 100 fixed units of speed per step along the motion and a ball at 100
            // or less stops, so a 40000 shot with no contacts rests after about 400 steps.
            long speedNow = (long) Math.sqrt((long) this.velocityX[i] * this.velocityX[i] + (long) this.velocityY[i] * this.velocityY[i]);
            if (speedNow <= 100) {
                this.velocityX[i] = 0;
                this.velocityY[i] = 0;
            } else {
                this.velocityX[i] -= (int) (this.velocityX[i] * 100L / speedNow);
                this.velocityY[i] -= (int) (this.velocityY[i] * 100L / speedNow);
            }

            // A ball falls when its whole-pixel centre lies within 11 pixels of a corner pocket or
            // within 10 of a middle one.
            for (int p = 0; p < 6; ++p) {
                int dx = this.xPositions[i] / UNIT - POCKET_X[p];
                int dy = this.yPositions[i] / UNIT - POCKET_Y[p];
                if (dx * dx + dy * dy < (p == 2 || p == 3 ? 100 : 121)) {
                    this.pocket(i);
                    break;
                }
            }

            // A pocketed ball is parked off the table and skips the cushions.
            if (this.pocketed[i] != 0) {
                continue;
            }

            // Cushions return the ball mirrored, with three quarters of its speed.
            if (this.xPositions[i] < this.minX && this.velocityX[i] < 0 || this.xPositions[i] > this.maxX && this.velocityX[i] > 0) {
                // The overshoot is reflected back inside: 3 pixels past minX ends 3 pixels inside
                // it.
                this.xPositions[i] = this.xPositions[i] < this.minX ? 2 * this.minX - this.xPositions[i] : 2 * this.maxX - this.xPositions[i];
                this.velocityX[i] = -this.velocityX[i] * 3 / 4;
            }

            // The top cushion comes from TOP, since minY is the placement line.
            int top = (TOP + RADIUS) * UNIT;
            if (this.yPositions[i] < top && this.velocityY[i] < 0 || this.yPositions[i] > this.maxY && this.velocityY[i] > 0) {
                this.yPositions[i] = this.yPositions[i] < top ? 2 * top - this.yPositions[i] : 2 * this.maxY - this.yPositions[i];
                this.velocityY[i] = -this.velocityY[i] * 3 / 4;
            }
        }

        long contact = 4L * RADIUS * RADIUS * UNIT * UNIT;

        // Each pair is tested once; coincident centres are skipped because no direction between
        // them exists.
        for (int i = 0; i < 15; ++i) {
            for (int j = i + 1; j < 16; ++j) {
                if (this.pocketed[i] != 0 || this.pocketed[j] != 0) {
                    continue;
                }

                long dx = this.xPositions[j] - this.xPositions[i];
                long dy = this.yPositions[j] - this.yPositions[i];
                long distance2 = dx * dx + dy * dy;
                if (distance2 >= contact || distance2 == 0) {
                    continue;
                }

                // i is 0 only for the cue ball, so this records the first ball it touches and
                // whether that ball was legal for the shooter.
                if (i == 0 && this.firstTouched == 0) {
                    this.firstTouched = j;
                    this.hitOk = this.isLegal(this.players[this.turn], j);
                }

                // Equal masses: the velocity along the line of centres passes from one ball to
                // the other; the balls are then pushed apart to just touching.
                long approach = (this.velocityX[i] - this.velocityX[j]) * dx + (this.velocityY[i] - this.velocityY[j]) * dy;
                // Only approaching pairs exchange velocity, so touching balls already moving apart
                // are left alone.
                if (approach > 0) {
                    int ix = (int) (approach * dx / distance2);
                    int iy = (int) (approach * dy / distance2);
                    this.velocityX[i] -= ix;
                    this.velocityY[i] -= iy;
                    this.velocityX[j] += ix;
                    this.velocityY[j] += iy;
                    moving = true;
                }

                long distance = (long) Math.sqrt(distance2);
                // Each ball moves back by half the overlap plus one fixed unit, so the pair ends
                // just apart.
                long push = (2L * RADIUS * UNIT - distance) / 2 + 1;
                this.xPositions[i] -= (int) (dx * push / distance);
                this.yPositions[i] -= (int) (dy * push / distance);
                this.xPositions[j] += (int) (dx * push / distance);
                this.yPositions[j] += (int) (dy * push / distance);
            }
        }

        // stopRequested and the 3000-step bound end a shot even while balls still move.
        return moving && !this.stopRequested && this.shotTick < 3000;
    }

    public void pocket(int ball) {
        this.pocketed[ball] = 1;
        this.pocketedThisShot[ball] = 1;
        this.velocityX[ball] = 0;
        this.velocityY[ball] = 0;
        this.xPositions[ball] = -100 * UNIT;
        this.yPositions[ball] = -100 * UNIT;
        // The cue ball never counts as the first fallen ball.
        if (ball != 0 && this.firstFallen == 0) {
            this.firstFallen = ball;
        }
    }

    /**
     * Whether a ball is one the player may hit first and pot: any but the black on an open
     * table, its own group's, or the black once the group is cleared.
     */
    public boolean isLegal(GameObject player, int ball) {
        // The black is legal exactly when the player is on it, and then no other ball is; for
        // example, a stripes player, group 2, hitting ball 5 gets group 1, so the hit is not
        // legal.
        if (ball == 8) {
            return player.onBlack;
        }

        return ball != 0 && (player.group == 0 || player.group == (ball < 8 ? 1 : 2)) && !player.onBlack;
    }

    /**
     * Applies the rules to the shot just played. A trial changes only what AimPlanner restores;
     * a real shot also scores, tells the opponent, ends the frame or the match, and readies the
     * next shooter.
     */
    public void finish(boolean trial) {
        int shooter = this.turn;
        GameObject player = this.players[shooter];
        GameObject opponent = this.players[1 - shooter];
        boolean onBlack = player.onBlack;
        boolean breakShot = this.breakPending;
        int groupBefore = player.group;
        // The first check that matches wins: a potted cue ball outranks hitting nothing, which
        // outranks a wrong first ball.
        this.outcome = 0;
        if (this.pocketedThisShot[0] != 0) {
            this.outcome = 3;
        } else if (this.firstTouched == 0) {
            this.outcome = 1;
        } else if (!this.isLegal(player, this.firstTouched)) {
            this.outcome = 2;
        }

        int own = 0;

        // On an open table every potted ball but the black counts as own; otherwise an opponent's
        // ball sets outcome 4 unless a foul is already recorded.
        for (int i = 1; i < 16; ++i) {
            if (this.pocketedThisShot[i] != 0 && i != 8) {
                if (groupBefore == 0 || groupBefore == (i < 8 ? 1 : 2)) {
                    ++own;
                } else if (this.outcome == 0) {
                    this.outcome = 4;
                }
            }
        }

        boolean blackFell = this.pocketedThisShot[8] != 0;
        // Potting the black before the group is cleared is a foul unless an earlier one was found.
        if (blackFell && !onBlack && this.outcome == 0) {
            this.outcome = 5;
        }

        // For example, two own balls and no foul give 2; any foul gives -1.
        this.lastHit = this.outcome != 0 ? -1 : blackFell ? 1 : own;
        // On an open table the first potted ball gives the shooter its group.
        if (groupBefore == 0 && this.outcome == 0 && this.firstFallen > 0 && this.firstFallen != 8) {
            player.group = this.firstFallen < 8 ? 1 : 2;
            opponent.group = 3 - player.group;
        }

        // Each group's remaining balls are recounted from the table; a player with none left moves
        // on to the black.
        for (int p = 0; p < 2; ++p) {
            GameObject each = this.players[p];
            if (each.group == 0) {
                each.ballsLeft = -1;
            } else {
                each.ballsLeft = 0;

                for (int i = 1; i < 16; ++i) {
                    if (i != 8 && this.pocketed[i] == 0 && each.group == (i < 8 ? 1 : 2)) {
                        ++each.ballsLeft;
                    }
                }

                each.onBlack = each.ballsLeft == 0;
            }
        }

        int eventBall = this.firstFallen > 0 ? this.firstFallen : this.firstTouched;

        for (int i = 0; i < 16; ++i) {
            this.pocketedThisShot[i] = 0;
        }

        this.breakPending = false;
        // The shooter keeps the table only after a clean shot that potted something.
        if (this.outcome != 0 || this.lastHit <= 0) {
            this.turn = 1 - shooter;
        }

        mode = 2;
        // A potted cue ball returns to its spot and the next shooter must place it.
        if (this.pocketed[0] != 0) {
            this.pocketed[0] = 0;
            this.xPositions[0] = 120 * UNIT;
            this.yPositions[0] = (LINE_Y + BOTTOM) / 2 * UNIT;
            mode = 1;
        }

        // Everything below changes score, the opponent or the frame, which a trial must leave
        // alone.
        if (trial) {
            return;
        }

        if (player.group != 0) {
            this.gameMode = 1;
        }

        // Ten points per own ball or the black, five off for a foul, never below zero: 3 points
        // and a foul give 0.
        player.score = Math.max(0, player.score + (this.lastHit > 0 ? 10 * this.lastHit : 0) - (this.outcome != 0 ? 5 : 0));
        if (shooter == 0) {
            // Codes gain 100 when the shot scored; the human's shot sends 1 when the event ball is
            // a stripe, else 0, and the opponent's sends 6 for the break, 8 after a placement, 5
            // on the black, else 3.
            this.players[1].onEvent((eventBall >= 9 ? 1 : 0) + (this.lastHit > 0 ? 100 : 0));
        } else {
            this.players[1].onEvent((breakShot ? 6 : this.placed ? 8 : onBlack ? 5 : 3) + (this.lastHit > 0 ? 100 : 0));
        }

        this.placed = false;
        // Any fall of the black ends the frame: a clean shot wins it for the shooter, a foul gives
        // it to the opponent.
        if (blackFell) {
            this.endFrame(this.outcome == 0 ? shooter : 1 - shooter);
        } else {
            this.moveTo(this.currentPos, 36);
            this.players[this.turn].tick();
        }
    }

    public void endFrame(int winner) {
        GameObject won = this.players[winner];
        // Each frame won adds 50 points; the loser of the frame breaks the next one.
        ++won.framesWon;
        won.score += 50;
        if (won.framesWon < 2) {
            this.startFrame(1 - winner);
            return;
        }

        // matchOver ends play's loop after this shot.
        this.matchOver = true;
        score = this.players[0].score;
        // A human win records this level's points in its settings slot.
        if (winner == 0) {
            GameScreen.slotUsed[this.level] = true;
            GameScreen.slotScore[this.level] = score;
            GameScreen.saveSettings();
            this.players[1].onSignal(1);
            boolean all = true;

            for (int i = 0; i < 7; ++i) {
                all &= GameScreen.slotUsed[i];
            }

            // After all seven levels, or on the last level, the save is removed; otherwise the
            // next level is racked with the human to break and saved, so continuing resumes there.
            if (all || this.level == 6) {
                GameScreen.creditsPending = all;
                removeSave();
            } else {
                // The next opponent's match waits in the store, the points kept.
                ++this.level;
                this.players[0].framesWon = 0;
                this.players[1].framesWon = 0;
                this.players[1].reset();
                this.rack(0);
                this.save();
                GameScreen.pendingScore = score;
            }
        } else {
            removeSave();
        }

        this.players[0].onEnd();
        this.players[1].onEnd();
    }

    public static void removeSave() {
        try {
            RecordStore.deleteRecordStore("MPOOL.Game");
        } catch (Exception e) {
        }
    }

    public void save() {
        // The order of these writes is the record's layout and must match load exactly; an
        // exception skips SettingsStore.save, so no new record is written.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            out.writeInt(this.level);
            out.writeInt(mode);
            out.writeInt(this.turn);
            out.writeInt(this.gameMode);
            out.writeBoolean(this.breakPending);
            out.writeInt(this.currentPos);
            out.writeInt(this.cursorEnd);
            out.writeInt(this.firstTouched);
            out.writeInt(this.firstFallen);
            out.writeBoolean(this.placed);

            for (int i = 0; i < 16; ++i) {
                out.writeInt(this.xPositions[i]);
                out.writeInt(this.yPositions[i]);
                out.writeInt(this.velocityX[i]);
                out.writeInt(this.velocityY[i]);
                out.writeInt(this.pocketed[i]);
                out.writeInt(this.pocketedThisShot[i]);
            }

            for (int p = 0; p < 2; ++p) {
                GameObject player = this.players[p];
                out.writeInt(player.group);
                out.writeInt(player.ballsLeft);
                out.writeBoolean(player.onBlack);
                out.writeInt(player.framesWon);
                out.writeInt(player.score);
                player.writeState(out);
            }

            out.flush();
            SettingsStore.save("MPOOL.Game", buffer);
        } catch (Exception e) {
        }
    }

    public void load() {
        // Reads in save's order; an exception leaves the remaining fields as they were.
        DataInputStream in = new DataInputStream(SettingsStore.openInput("MPOOL.Game"));

        try {
            this.level = in.readInt();
            mode = in.readInt();
            this.turn = in.readInt();
            this.gameMode = in.readInt();
            this.breakPending = in.readBoolean();
            this.currentPos = in.readInt();
            this.cursorEnd = in.readInt();
            this.firstTouched = in.readInt();
            this.firstFallen = in.readInt();
            this.placed = in.readBoolean();

            for (int i = 0; i < 16; ++i) {
                this.xPositions[i] = in.readInt();
                this.yPositions[i] = in.readInt();
                this.velocityX[i] = in.readInt();
                this.velocityY[i] = in.readInt();
                this.pocketed[i] = in.readInt();
                this.pocketedThisShot[i] = in.readInt();
            }

            for (int p = 0; p < 2; ++p) {
                GameObject player = this.players[p];
                player.group = in.readInt();
                player.ballsLeft = in.readInt();
                player.onBlack = in.readBoolean();
                player.framesWon = in.readInt();
                player.score = in.readInt();
                player.readState(in);
            }
        } catch (Exception e) {
        }

        // The guide is not stored, so it is recomputed from the restored aim.
        this.moveTo(this.currentPos, 36);
        // Power mode resumes as aiming, since the swinging cursor is not stored.
        if (mode == 3) {
            mode = 2;
        }
    }

    /**
     * Shows the opponent's words, with its portrait, for some frames or until fire; only with
     * replies on.
     */
    public void showLines(String[] lines, boolean withPortrait, int frames) {
        // With replies off nothing is shown and play's timing and keys are left untouched.
        if (MP.replic != 1) {
            return;
        }

        this.speech = lines;
        // The portrait file is picked by level.
        this.portrait = withPortrait ? MainCanvas.loadImage("/ch" + this.level + ".png") : null;
        int startKeys = this.screen.getKeyStates();
        this.timer.start();

        for (int i = 0; i < frames; ++i) {
            this.timer.waitFrame();
            int keys = this.screen.getKeyStates();
            // Only a fresh fire press, with the bit clear on the frame before, ends the speech
            // early.
            if ((keys & 256) != 0 && (startKeys & 256) == 0) {
                break;
            }

            startKeys = keys;
            if (this.timer.shouldDraw()) {
                this.draw(this.screen.graphics);
                this.screen.flushGraphics();
            }

            this.timer.end();
        }

        this.speech = null;
        this.portrait = null;
        // Reading the keys now stops the press that closed the speech from firing a shot in play.
        this.lastKeys = this.screen.getKeyStates();
        this.timer.start();
    }

    /**
     * The opponent's mood after an event: 2 pleased, 3 annoyed, 0 none.
     */
    public void sendEvent(int reply) {
        this.mood = reply;
        // 40 frames is two seconds at 20 fps.
        this.moodFrames = reply != 0 ? 40 : 0;
    }

    public void draw(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x6B3A1A);
        // A 10-pixel rim around the cloth, then the cloth and the placement line.
        g.fillRect(LEFT - 10, TOP - 10, RIGHT - LEFT + 20, BOTTOM - TOP + 20);
        g.setColor(0x0A7A3A);
        g.fillRect(LEFT, TOP, RIGHT - LEFT, BOTTOM - TOP);
        g.setColor(0x2A9A5A);
        g.drawLine(LEFT, LINE_Y, RIGHT - 1, LINE_Y);
        g.setColor(0);

        for (int p = 0; p < 6; ++p) {
            g.fillArc(POCKET_X[p] - 8, POCKET_Y[p] - 8, 16, 16, 0, 360);
        }

        // Aiming and power show the guide: a line to the cue ball's stop, a ring there, and the
        // object ball's path when one is met.
        if (mode >= 2) {
            int bx = this.xPositions[0] / UNIT;
            int by = this.yPositions[0] / UNIT;
            g.setColor(0xFFFFFF);
            g.drawLine(bx, by, this.guideX, this.guideY);
            g.drawArc(this.guideX - RADIUS, this.guideY - RADIUS, 2 * RADIUS, 2 * RADIUS, 0, 360);
            if (this.guideBall > 0) {
                g.drawLine(this.xPositions[this.guideBall] / UNIT, this.yPositions[this.guideBall] / UNIT, this.guideEndX, this.guideEndY);
            }

            // The cue lies behind the ball, drawn back further as the power grows.
            int sin = SIN[this.currentPos];
            int cos = SIN[(this.currentPos + 450) % 1800];
            // The cue lies opposite the aim, along (-sin, cos), starting 7 pixels from the centre
            // and backing off up to 18 more at full power; it is 80 pixels long, and three lines
            // one pixel apart give it width.
            int near = RADIUS + 2 + (mode == 3 ? this.cursor / 2 : 0);
            g.setColor(0xD8B070);

            for (int w = -1; w <= 1; ++w) {
                g.drawLine(bx - sin * near / UNIT + w, by + cos * near / UNIT, bx - sin * (near + 80) / UNIT + w, by + cos * (near + 80) / UNIT);
            }
        }

        for (int i = 0; i < 16; ++i) {
            if (this.pocketed[i] == 0) {
                this.drawBall(g, i, this.xPositions[i] / UNIT, this.yPositions[i] / UNIT);
            }
        }

        if (mode == 1) {
            // During placement the ring shows whether fire would be accepted: yellow where isFree
            // holds, red where it does not.
            g.setColor(this.isFree(this.xPositions[0], this.yPositions[0]) ? 0xFFFF00 : 0xFF0000);
            g.drawArc(this.xPositions[0] / UNIT - RADIUS - 3, this.yPositions[0] / UNIT - RADIUS - 3, 2 * RADIUS + 6, 2 * RADIUS + 6, 0, 360);
        }

        if (mode == 3) {
            g.setColor(0xFFFFFF);
            g.drawRect(228, 60, 9, 201);
            g.setColor(0xFF4000);
            // The bar fills 200 pixels at power 36; the yellow mark shows the last fired power.
            g.fillRect(230, 260 - this.cursor * 200 / 36, 6, this.cursor * 200 / 36);
            g.setColor(0xFFFF00);
            g.drawLine(227, 260 - this.cursorEnd * 200 / 36, 238, 260 - this.cursorEnd * 200 / 36);
        }

        this.drawHud(g);
    }

    public void drawBall(Graphics g, int ball, int x, int y) {
        // Stripes use ball - 8, their solid's colour.
        g.setColor(COLORS[ball < 9 ? ball : ball - 8]);
        g.fillArc(x - RADIUS, y - RADIUS, 2 * RADIUS, 2 * RADIUS, 0, 360);
        if (ball > 8) {
            // Stripes carry a white band.
            g.setColor(0xFFFFFF);
            g.fillRect(x - RADIUS + 1, y - 1, 2 * RADIUS - 2, 3);
        } else if (ball == 8) {
            g.setColor(0xFFFFFF);
            g.fillRect(x - 1, y - 1, 2, 2);
        }
    }

    public void drawHud(Graphics g) {
        String[] names = {GameScreen.playerName, StringTable.levelNames[this.level]};
        int lineHeight = GameScreen.smallLineHeight;

        for (int p = 0; p < 2; ++p) {
            GameObject player = this.players[p];
            this.screen.drawAligned(g, names[p], p == 0, lineHeight + 2);
            if (player.group != 0) {
                // The group icon is the black once on it, otherwise ball 1 for solids or 9 for
                // stripes.
                this.drawBall(g, player.onBlack ? 8 : player.group == 1 ? 1 : 9, p == 0 ? 8 : 232, 2 * lineHeight + 8);
            }
            // A yellow bar under the name marks the shooter.
            if (p == this.turn) {
                g.setClip(0, 0, 240, 320);
                g.setColor(0xFFFF00);
                g.fillRect(p == 0 ? 2 : 198, lineHeight + 3, 40, 2);
            }
        }

        this.screen.drawText(this.players[0].framesWon + ":" + this.players[1].framesWon, 120, lineHeight + 6, 0, g, false, true);
        this.screen.drawText("ОЧКИ " + this.players[0].score, 20, lineHeight + 6, 0, g, false, false);
        // Thinking outranks mood; while moodFrames lasts, mood 2 reads as pleased and any other
        // value as displeased.
        String status = this.planning ? "ДУМАЕТ..." : this.moodFrames > 0 ? (this.mood == 2 ? "ДОВОЛЕН" : "НЕДОВОЛЕН") : null;
        if (status != null) {
            this.screen.drawText(status, 180, lineHeight + 6, 0, g, this.mood == 3 && !this.planning, true);
        }

        this.screen.drawAligned(g, this.turn == 0 ? "ВАШ УДАР" : "ХОД: " + names[1], true, 320);
        this.screen.drawAligned(g, "МЕНЮ", false, 320);
        if (this.speech != null) {
            g.setClip(0, 0, 240, 320);
            if (this.portrait != null) {
                g.drawImage(this.portrait, 4, 150, 0);
            }

            g.setColor(0x202050);
            // The speech box grows with the number of lines.
            g.fillRect(122, 150, 114, this.speech.length * lineHeight + 8);
            g.setColor(0xFFFFFF);
            g.drawRect(122, 150, 113, this.speech.length * lineHeight + 7);

            for (int i = 0; i < this.speech.length; ++i) {
                this.screen.drawText(this.speech[i], 179, 154 + i * lineHeight, 0, g, false, true);
            }
        }
    }
}
