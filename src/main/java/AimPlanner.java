/*
 * Runs the computer player's turns in a game of 16 balls held in `game`, with one behaviour per
 * game.mode chosen in nextAction: placing ball 0 at a random free spot, finishing a cursor, or
 * searching for an aim position. The search copies the table into this object with copyFromGame.
 * On each later frame it restores the table with copyToGame, simulates one trial shot and records
 * the best positions in chosenPos, cleanPos and startPos, and once the search stops it steps the
 * aim toward the pick. tick must run before each search to reset those fields and to draw delta
 * and ratioFlag. onEvent shows a random line for each reported result and keeps the failCount and
 * successCount tallies that tick turns into ratioFlag. readState and writeState carry all fields
 * across a save.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class AimPlanner extends GameObject {

    /**
     * breakPending, firstTouched, the two on-black flags, the six 16-entry arrays, mode, turn and
     * the balls-left and group pairs mirror game state; copyFromGame fills them and copyToGame
     * writes them back, and index i of every array refers to the same ball.
     */
    public boolean breakPending;
    /**
     * Aim position the next trial steps from; set to game.currentPos when a search starts and
     * advanced by delta after each trial.
     */
    public int basePos;
    public int firstTouched;
    /**
     * Position of the latest trial with outcome 0 and game.lastHit of at least 0, possibly
     * jittered; becomes the target once the 1800 budget is spent.
     */
    public int cleanPos;
    public boolean humanOnBlack;
    public boolean computerOnBlack;
    public int[] velocityX = new int[16];
    public int[] velocityY = new int[16];
    public int[] xPositions = new int[16];
    public int[] yPositions = new int[16];
    public int[] pocketed = new int[16];
    public int[] pocketedThisShot = new int[16];
    public int mode;
    public int turn;
    public int humanBallsLeft;
    public int humanGroup;
    /**
     * Position of the trial with the highest positive game.lastHit; the target when the search
     * stops before the budget runs out. Starts as game.currentPos.
     */
    public int chosenPos;
    public int computerBallsLeft;
    /**
     * Running sum of game.duration(delta) over all trials, compared against 1800.
     */
    public int elapsed;
    public int lastResult;
    public int delta;
    public int computerGroup;
    /**
     * Random fallback target from tick, replaced by the position of every trial in which
     * game.hitOk was set.
     */
    public int startPos;
    public int mostPotted;
    /**
     * When true, recorded positions get a random offset from AnimTables.jitter.
     */
    public boolean ratioFlag;
    /**
     * failCount and successCount are tallied in onEvent, survive tick, and are cleared only by
     * reset.
     */
    public int failCount;
    public int successCount;
    /**
     * 0 before the snapshot is taken, 1 while trials run; any other value makes mode 2 return 7
     * without acting.
     */
    public int phase;
    /**
     * targetX and targetY are the placement target in mode 1; -1 in both means no target is chosen
     * yet.
     */
    public int targetX;
    public int targetY;

    public AimPlanner(GameProgress owner, int index) {
        super(owner, index);
    }

    /**
     * After this the arrays are null, so copyFromGame, copyToGame and nextAction would throw.
     * readState and writeState would stop at the arrays and swallow the exception.
     */
    public final void onEnd() {
        velocityX = null;
        velocityY = null;
        xPositions = null;
        yPositions = null;
        pocketed = null;
        pocketedThisShot = null;
    }

    /**
     * Reads in exactly the order writeState writes: the scalars, then for each of the 16 balls one
     * int from each array in turn. Any change to one method must be mirrored in the other. An
     * exception, such as a stream that ends early, is swallowed and leaves the remaining fields
     * unchanged.
     */
    public final void readState(DataInputStream in) {
        try {
            targetX = in.readInt();
            targetY = in.readInt();
            phase = in.readInt();
            basePos = in.readInt();
            lastResult = in.readInt();
            elapsed = in.readInt();
            delta = in.readInt();
            mostPotted = in.readInt();
            chosenPos = in.readInt();
            cleanPos = in.readInt();
            startPos = in.readInt();
            score = in.readInt();
            framesWon = in.readInt();
            active = in.readBoolean();
            breakPending = in.readBoolean();
            humanOnBlack = in.readBoolean();
            computerOnBlack = in.readBoolean();
            mode = in.readInt();
            humanBallsLeft = in.readInt();
            computerBallsLeft = in.readInt();
            humanGroup = in.readInt();
            computerGroup = in.readInt();
            turn = in.readInt();
            firstTouched = in.readInt();
            failCount = in.readInt();
            successCount = in.readInt();

            for(int i = 0; i < 16; i++) {
                velocityX[i] = in.readInt();
                velocityY[i] = in.readInt();
                xPositions[i] = in.readInt();
                yPositions[i] = in.readInt();
                pocketed[i] = in.readInt();
                pocketedThisShot[i] = in.readInt();
            }
        } catch (Exception e) {
        }
    }

    /**
     * On an exception, writing stops where it failed, so the stream may hold only the first part
     * of the record.
     */
    public final void writeState(DataOutputStream out) {
        try {
            out.writeInt(targetX);
            out.writeInt(targetY);
            out.writeInt(phase);
            out.writeInt(basePos);
            out.writeInt(lastResult);
            out.writeInt(elapsed);
            out.writeInt(delta);
            out.writeInt(mostPotted);
            out.writeInt(chosenPos);
            out.writeInt(cleanPos);
            out.writeInt(startPos);
            out.writeInt(score);
            out.writeInt(framesWon);
            out.writeBoolean(active);
            out.writeBoolean(breakPending);
            out.writeBoolean(humanOnBlack);
            out.writeBoolean(computerOnBlack);
            out.writeInt(mode);
            out.writeInt(humanBallsLeft);
            out.writeInt(computerBallsLeft);
            out.writeInt(humanGroup);
            out.writeInt(computerGroup);
            out.writeInt(turn);
            out.writeInt(firstTouched);
            out.writeInt(failCount);
            out.writeInt(successCount);

            for(int i = 0; i < 16; i++) {
                out.writeInt(velocityX[i]);
                out.writeInt(velocityY[i]);
                out.writeInt(xPositions[i]);
                out.writeInt(yPositions[i]);
                out.writeInt(pocketed[i]);
                out.writeInt(pocketedThisShot[i]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A single-entry array is returned wrapped without drawing a random number; an empty array
     * throws ArrayIndexOutOfBoundsException.
     */
    public final String[] pickLine(String[] src) {

        String text = src.length > 1 ? src[game.screen.nextRandom(src.length)] : src[0];
        return game.screen.wrapText(text, game.wrapWidth);
    }

    /**
     * With both tallies at zero, the next tick picks ratioFlag at random.
     */
    public final void reset() {
        super.reset();
        failCount = 0;
        successCount = 0;
    }

    public final void tick() {
        targetX = -1;
        targetY = -1;
        phase = 0;
        // If speeds[level] were 4, delta is 20 or -20 with equal chance, so trials sweep the aim
        // in one direction.
        delta = AnimTables.speeds[game.level] * 5;
        if (game.screen.nextRandom(2) == 0) {
            delta = -delta;
        }

        elapsed = 0;
        // MIN_VALUE means no potted count is recorded yet. MAX_VALUE in cleanPos means no clean
        // hit has been found.
        mostPotted = Integer.MIN_VALUE;
        chosenPos = game.currentPos;
        cleanPos = Integer.MAX_VALUE;
        // nextRandom(1799) yields 0 to 1798.
        startPos = game.screen.nextRandom(1799);
        lastResult = 0;
        if (successCount + failCount == 0) {
            ratioFlag = game.screen.nextRandom(2) == 0;
        } else {
            // Integer percentage of misses: 3 fails and 7 successes give 30, so with a threshold
            // of 25 ratioFlag is true.
            ratioFlag = failCount * 100 / (successCount + failCount) > AnimTables.thresholds[game.level];
        }

    }

    /**
     * Takes the snapshot that every trial in mode 2 starts from; players[0] goes to the human
     * fields and players[1] to the computer fields.
     */
    private void copyFromGame() {
        breakPending = game.breakPending;

        for(int i = 0; i < 16; i++) {
            velocityX[i] = game.velocityX[i];
            velocityY[i] = game.velocityY[i];
            xPositions[i] = game.xPositions[i];
            yPositions[i] = game.yPositions[i];
            pocketed[i] = game.pocketed[i];
            pocketedThisShot[i] = game.pocketedThisShot[i];
        }

        humanOnBlack = game.players[0].onBlack;
        computerOnBlack = game.players[1].onBlack;
        firstTouched = game.firstTouched;
        mode = game.mode;
        humanBallsLeft = game.players[0].ballsLeft;
        computerBallsLeft = game.players[1].ballsLeft;
        humanGroup = game.players[0].group;
        computerGroup = game.players[1].group;
        turn = game.turn;
    }

    /**
     * Exact inverse of copyFromGame, field for field; run before and after each simulated trial so
     * a trial leaves no trace on the table.
     */
    private void copyToGame() {
        game.breakPending = breakPending;

        for(int i = 0; i < 16; i++) {
            game.velocityX[i] = velocityX[i];
            game.velocityY[i] = velocityY[i];
            game.xPositions[i] = xPositions[i];
            game.yPositions[i] = yPositions[i];
            game.pocketed[i] = pocketed[i];
            game.pocketedThisShot[i] = pocketedThisShot[i];
        }

        game.players[0].onBlack = humanOnBlack;
        game.players[1].onBlack = computerOnBlack;
        game.firstTouched = firstTouched;
        game.mode = mode;
        game.players[0].ballsLeft = humanBallsLeft;
        game.players[1].ballsLeft = computerBallsLeft;
        game.players[0].group = humanGroup;
        game.players[1].group = computerGroup;
        game.turn = turn;
    }

    // In mode 2 the game state is saved, trial shots are simulated from positions
    // stepped by delta, and the best position found is then approached.
    public final int nextAction(int frame) {
        int result = 0;
        if (game.mode == 1) {
            if (this.targetX == -1 && this.targetY == -1) {
                boolean blocked;
                do {
                    blocked = false;
                    // nextRandom(n) yields 0..n-1, so targetX falls in minX..maxX-2, and likewise
                    // for targetY.
                    this.targetX = game.minX + game.screen.nextRandom(game.maxX - game.minX - 1);
                    this.targetY = game.minY + game.screen.nextRandom(game.maxY - game.minY - 1);

                    for(int i = 1; i < 16; ++i) {
                        // Differences are scaled down by 10000 with integer division before
                        // squaring, so minDist is compared in those coarse units; ball 0 is
                        // skipped because it is the ball being placed.
                        int dx = (this.targetX - game.xPositions[i]) / 10000;
                        int dy = (this.targetY - game.yPositions[i]) / 10000;
                        if (dx * dx + dy * dy <= game.minDist) {
                            blocked = true;
                            break;
                        }
                    }
                } while(blocked);

                // The frame that picks a target returns 7 and moves nothing; the approach starts
                // on the next frame.
                return 7;
            } else {
                // X is settled completely before Y is touched. With x 100000, targetX 130000 and
                // snapStep 50000, x snaps to 130000 and the frame returns 0; the following frames
                // handle Y.
                if (game.xPositions[0] < this.targetX) {
                    if (this.targetX - game.xPositions[0] < game.snapStep) {
                        game.xPositions[0] = this.targetX;
                        result = 0;
                    } else {
                        result = 2;
                    }
                } else if (game.xPositions[0] > this.targetX) {
                    if (game.xPositions[0] - this.targetX < game.snapStep) {
                        game.xPositions[0] = this.targetX;
                        result = 0;
                    } else {
                        result = 1;
                    }
                } else if (game.yPositions[0] < this.targetY) {
                    if (this.targetY - game.yPositions[0] < game.snapStep) {
                        game.yPositions[0] = this.targetY;
                        result = 0;
                    } else {
                        result = 4;
                    }
                } else if (game.yPositions[0] > this.targetY) {
                    if (game.yPositions[0] - this.targetY < game.snapStep) {
                        game.yPositions[0] = this.targetY;
                        result = 0;
                    } else {
                        result = 3;
                    }
                } else {
                    // Returned only once both coordinates equal the target.
                    result = 5;
                }

                return result;
            }
        } else if (game.mode == 3) {
            // Once cursor is within speed of 36, it and cursorEnd are clamped to 36 and 5 is
            // returned; until then 0.
            if (game.cursor >= 36 - game.speed) {
                game.cursor = 36;
                game.cursorEnd = 36;
                result = 5;
                game.timer.start();
            }

            return result;
        } else if (game.mode == 2) {
            result = 7;
            // First frame of a search: snapshot, remember the start aim, set game.planning, and
            // return without simulating.
            if (this.phase == 0) {
                this.copyFromGame();
                this.basePos = game.currentPos;
                this.phase = 1;
                game.resultCode = 0;
                game.init();
                game.planning = true;
                return 7;
            } else if (this.phase != 1) {
                return 7;
            } else {
                // Restores the snapshot on every frame, so each trial starts from the same table
                // and not from the previous trial's result.
                this.copyToGame();
                // Trials continue while the 1800 budget lasts, until a positive potted count has
                // been recorded and the latest outcome is 0.
                if (this.elapsed < 1800 && (this.mostPotted <= 0 || this.lastResult != 0)) {
                    game.hitOk = false;
                    game.firstTouched = 0;
                    game.shotTick = 0;
                    // Each trial aims one delta further than the last, and its duration counts
                    // toward the 1800 budget.
                    int pos = this.basePos + this.delta;
                    game.moveTo(pos, 36);
                    this.basePos = pos;
                    this.elapsed += game.duration(this.delta);
                    game.cursor = 36;
                    game.prepare();

                    boolean running;
                    // Runs the simulation to its end in one frame; a held soft-left key or a
                    // hidden screen sets game.stopRequested, and the loop ends when stepSim
                    // returns false.
                    do {
                        running = game.stepSim(true);
                        if (game.screen.leftHeld || game.screen.hidden || MP.canvasHidden) {
                            game.stopRequested = true;
                        }
                    } while(running);

                    game.finish(true);
                    if (game.hitOk) {
                        this.startPos = pos;
                    }

                    this.lastResult = game.outcome;
                    // A trial counts as clean when game.outcome is 0 and game.lastHit is at least
                    // 0.
                    if (this.lastResult == 0 && game.lastHit >= 0) {
                        if (this.ratioFlag) {
                            // nextRandom(2j) - j gives an offset from -j to j-1; with j 3 the
                            // offset is -3..2, and j 0 gives no offset because nextRandom(0)
                            // returns 0.
                            pos += game.screen.nextRandom(AnimTables.jitter[game.level] * 2) - AnimTables.jitter[game.level];
                        }

                        this.cleanPos = pos;
                    }

                    if (game.lastHit > this.mostPotted && game.lastHit > 0) {
                        this.mostPotted = game.lastHit;
                        if (this.ratioFlag) {
                            // pos may already carry an offset from the clean branch above, in
                            // which case a second offset is added to it.
                            pos += game.screen.nextRandom(AnimTables.jitter[game.level] * 2) - AnimTables.jitter[game.level];
                        }

                        this.chosenPos = pos;
                    }

                    // Puts the snapshot back after the simulation and shows the aim at the trial
                    // position; result stays 7.
                    this.copyToGame();
                    game.moveTo(pos, MP.aimtype == 0 ? 1 : 36);
                } else {
                    // Reached when the budget is spent, or when a positive potted count exists and
                    // the last outcome was 0; only the budget case switches the target from
                    // chosenPos to cleanPos.
                    int target = this.chosenPos;
                    if (this.elapsed >= 1800) {
                        if (this.cleanPos == Integer.MAX_VALUE) {
                            this.cleanPos = this.startPos;
                            // Logs the final position to standard error, with one label for the
                            // startPos fallback and another for a real clean position.
                            System.err.println("" + "Случайный угол " + this.cleanPos);
                        } else {
                            System.err.println("" + "Безошибочный угол " + this.cleanPos);
                        }

                        target = this.cleanPos;
                    }

                    int step;
                    // A nonzero step from nearestStep moves the aim one step per frame; zero means
                    // the target is reached, so the final move, result 5 and game.resultCode -1
                    // follow.
                    if ((step = game.nearestStep(game.currentPos, target)) != 0) {
                        game.moveTo(game.currentPos + step, MP.aimtype == 0 ? 1 : 36);
                    } else {
                        game.moveTo(target, 36);
                        result = 5;
                        game.resultCode = -1;
                        game.planning = false;
                        game.timer.start();
                        game.timer.waitFrame();
                    }
                }

                return result;
            }
        } else {
            return 0;
        }
    }

    public final void onEvent(int event) {
        // Values of 100 and above mean a hit: 103 gives kind 3 with hit true, so hitLines3 is
        // shown and 2 is sent.
        int kind = event >= 100 ? event - 100 : event;
        boolean hit = event >= 100;
        String[] lines = null;
        int reply = 0;
        switch(kind) {
            case 0:
                // Kinds 0 and 1 share the Ex0 tables when gameMode is 1; for a gameMode other than
                // 0 or 1, lines stays null and 0 is sent.
                if (game.gameMode == 1) {
                    lines = hit ? StringTable.hitLinesEx0[game.level] : StringTable.missLinesEx0[game.level];
                    reply = hit ? 3 : 2;
                    if (!hit) {
                        ++this.failCount;
                    }
                    break;
                }

                if (game.gameMode == 0) {
                    lines = hit ? StringTable.hitLines0[game.level] : StringTable.missLines0[game.level];
                    reply = hit ? 3 : 2;
                    if (!hit) {
                        ++this.failCount;
                    }
                }
                break;
            case 1:
                if (game.gameMode == 1) {
                    lines = hit ? StringTable.hitLinesEx0[game.level] : StringTable.missLinesEx0[game.level];
                    reply = hit ? 3 : 2;
                    if (!hit) {
                        ++this.failCount;
                    }
                    break;
                }

                if (game.gameMode == 0) {
                    lines = hit ? StringTable.hitLines1[game.level] : StringTable.missLines1[game.level];
                    reply = hit ? 3 : 2;
                    if (!hit) {
                        ++this.failCount;
                    }
                }
                break;
            // Kinds 3, 5, 6 and 8 send the reverse codes of kinds 0 and 1, and count a miss as a
            // success for the computer instead of a failure.
            case 3:
                lines = hit ? StringTable.hitLines3[game.level] : StringTable.missLines3[game.level];
                reply = hit ? 2 : 3;
                if (!hit) {
                    ++this.successCount;
                }
                break;
            case 5:
                lines = hit ? StringTable.hitLines5[game.level] : StringTable.missLines5[game.level];
                reply = hit ? 2 : 3;
                if (!hit) {
                    ++this.successCount;
                }
                break;
            case 6:
                lines = hit ? StringTable.hitLines6[game.level] : StringTable.missLines6[game.level];
                reply = hit ? 2 : 3;
                if (!hit) {
                    ++this.successCount;
                }
                break;
            // Shares the kind 3 tables.
            case 8:
                lines = hit ? StringTable.hitLines3[game.level] : StringTable.missLines3[game.level];
                reply = hit ? 2 : 3;
                if (!hit) {
                    ++this.successCount;
                }
                break;
            default:
                break;
        }

        if (lines != null) {
            game.showLines(this.pickLine(lines), true, 45);
        }

        // Sent for every event, including 0 for kinds with no case.
        game.sendEvent(reply);
    }

    public final void onSignal(int signal) {
        String[] lines = null;
        switch(signal) {
            case 0:
                lines = StringTable.introLines[game.level];
                break;
            case 1:
                // The bonus line is shown only when the current level's slot is marked used.
                if (GameScreen.slotUsed[game.level]) {
                    lines = StringTable.bonusLines[game.level];
                }
        }

        if (lines != null) {
            game.showLines(this.pickLine(lines), true, 45);
        }

    }
}
