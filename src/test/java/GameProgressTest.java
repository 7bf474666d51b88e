/*
 * Drives a GameProgress of its own, outside the running MIDlet, once Host.start has loaded the
 * classes. Each test gets a freshly racked frame with the human to shoot, sets a shot by hand
 * (first ball touched, balls pocketed), calls finish and reads outcome, turn, groups, scores and
 * mode back. Other tests run stepSim for motion and collisions, moveTo for the aim guide, and
 * render the HUD into an image to check that its parts redraw in separate regions.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of a frame and the physics under them, on a GameProgress of its own while the MIDlet
 * waits at its first screen.
 */
public class GameProgressTest {

    /**
     * Positions are table pixels times U: the tests write 120 * U for pixel 120, while guideX and
     * guideY are compared in plain pixels.
     */
    static final int U = GameProgress.UNIT;
    GameProgress game;
    GameObject human;
    GameObject computer;

    @BeforeClass
    public static void startHost() {
        Host.start();
    }

    @Before
    public void newFrame() {
        // With replies off, finish shows no line of words, which AimPlannerTest finds holds the
        // thread for seconds.
        MP.replic = 0;
        game = new GameProgress(0);
        game.rack(0);
        human = game.players[0];
        computer = game.players[1];
        // init is followed by clearing the break and setting mode 0, so each test starts mid-frame
        // with turn 0, the human, shooting.
        game.init();
        game.breakPending = false;
        GameProgress.mode = 0;
    }

    /** The human's shot touched the first ball and potted the others. */
    void shot(int first, int... potted) {
        game.firstTouched = first;
        for (int ball : potted) {
            game.pocket(ball);
        }
    }

    /**
     * Groups are 1 and 2, so 3 - humanGroup gives the computer the other one; gameMode 1 marks the
     * table as no longer open.
     */
    void groups(int humanGroup) {
        human.group = humanGroup;
        computer.group = 3 - humanGroup;
        game.gameMode = 1;
    }

    @Test
    public void noBallTouchedIsAFoulAndPassesTheTurn() {
        // Nothing was touched or potted after newFrame, so this is a shot that met no ball.
        game.finish(false);
        assertEquals(1, game.outcome);
        assertEquals(1, game.turn);
        assertEquals(2, GameProgress.mode);
    }

    @Test
    public void theOtherGroupsBallFirstIsAFoul() {
        groups(1);
        shot(9, 2);
        game.finish(false);
        assertEquals(2, game.outcome);
        assertEquals(-1, game.lastHit);
        assertEquals(1, game.turn);
    }

    @Test
    public void cueBallPottedGivesBallInHandBelowTheLine() {
        // Ball 0 is the cue ball; potting it gives mode 1 to the computer, with the ball back on
        // the table between minY and maxY.
        shot(3, 0);
        game.finish(false);
        assertEquals(3, game.outcome);
        assertEquals(1, game.turn);
        assertEquals(1, GameProgress.mode);
        assertEquals(0, game.pocketed[0]);
        assertTrue(game.yPositions[0] >= game.minY && game.yPositions[0] <= game.maxY);
    }

    @Test
    public void anOpponentsBallPottedIsAFoul() {
        groups(1);
        shot(2, 2, 12);
        game.finish(false);
        assertEquals(4, game.outcome);
        assertEquals(1, game.turn);
    }

    @Test
    public void theFirstPottedBallGivesTheGroupsAndTheShooterPlaysOn() {
        // On the open table the first potted ball, 11, puts the human in group 2; each group then
        // has 7 - 1 = 6 left, since 11 and 4 came from different groups.
        shot(3, 11, 4);
        game.finish(false);
        assertEquals(0, game.outcome);
        assertEquals(2, human.group);
        assertEquals(1, computer.group);
        assertEquals(1, game.gameMode);
        assertEquals(6, human.ballsLeft);
        assertEquals(6, computer.ballsLeft);
        assertEquals(0, game.turn);
        assertEquals(20, human.score);
    }

    @Test
    public void theBlackPottedEarlyLosesTheFrame() {
        groups(1);
        shot(1, 8);
        game.finish(false);
        assertEquals(-1, game.lastHit);
        assertEquals(1, computer.framesWon);
        assertEquals(0, human.framesWon);
        // The loser of the frame breaks the next one, from hand.
        assertEquals(0, game.turn);
        assertEquals(1, GameProgress.mode);
        assertTrue(game.breakPending);
        assertEquals(0, game.pocketed[8]);
    }

    @Test
    public void theBlackPottedLegallyWinsTheFrame() {
        groups(1);
        // Clearing balls 1 to 7 puts the human on the black; turn and per-shot state are then
        // reset so the black is the human's next shot.
        for (int ball = 1; ball < 8; ball++) {
            game.pocket(ball);
        }
        game.finish(false);
        assertTrue(human.onBlack);
        game.turn = 0;
        game.init();
        shot(8, 8);
        game.finish(false);
        assertEquals(0, game.outcome);
        assertEquals(1, human.framesWon);
        assertEquals(1, game.turn);
    }

    @Test
    public void aTrialChangesNothingButWhatThePlannerRestores() {
        shot(3, 3);
        // finish(true) reports outcome and lastHit and even sets the human's group, but leaves
        // gameMode, score, frames and mood untouched.
        game.finish(true);
        assertEquals(0, game.outcome);
        assertEquals(1, game.lastHit);
        assertEquals(1, human.group);
        // The table stays open and nothing is scored or said until the real shot.
        assertEquals(0, game.gameMode);
        assertEquals(0, human.score);
        assertEquals(0, computer.framesWon);
        assertEquals(0, game.mood);
    }

    @Test
    public void aCollisionPassesTheMotionOn() {
        // All balls but 1 go off the table, leaving the cue ball and ball 1 alone, 30 pixels apart
        // on one row.
        for (int i = 1; i < 16; i++) {
            game.pocket(i);
        }
        game.pocketed[1] = 0;
        game.xPositions[0] = 100 * U;
        game.yPositions[0] = 150 * U;
        game.xPositions[1] = 130 * U;
        game.yPositions[1] = 150 * U;
        game.velocityX[0] = 30000;
        for (int i = 0; i < 20; i++) {
            // After 20 steps the contact has passed almost all the motion on: the cue ball is
            // under 2000 and ball 1 over 20000, at least 10 pixels apart less a 10-unit tolerance.
            game.stepSim(false);
        }
        assertEquals(1, game.firstTouched);
        assertTrue(game.velocityX[1] > 20000);
        assertTrue(Math.abs(game.velocityX[0]) < 2000);
        assertTrue(game.xPositions[1] - game.xPositions[0] >= 10 * U - 10);
    }

    @Test
    public void aShotEndsWithTheBallsAtRestOnTheTable() {
        game.moveTo(0, 36);
        game.cursor = 36;
        game.prepare();
        int steps = 0;
        // stepSim returns true while the shot is still running; the 3000-step bound catches a
        // simulation that never stops.
        while (game.stepSim(false)) {
            steps++;
        }
        assertTrue(steps > 10 && steps < 3000);
        for (int i = 0; i < 16; i++) {
            assertEquals(0, game.velocityX[i]);
            assertEquals(0, game.velocityY[i]);
            if (game.pocketed[i] == 0) {
                assertTrue(game.xPositions[i] >= game.minX && game.xPositions[i] <= game.maxX);
                // The lower y bound is TOP + RADIUS rather than minY, because minY only limits the
                // ball-in-hand area below the line.
                assertTrue(game.yPositions[i] >= (GameProgress.TOP + GameProgress.RADIUS) * U && game.yPositions[i] <= game.maxY);
            }
        }
    }

    @Test
    public void theAimGuideStopsAtTheFirstBallInTheWay() {
        game.xPositions[0] = 120 * U;
        game.yPositions[0] = 256 * U;
        // From (120, 256) the aim at 0 meets ball 1 near y 110; 1800 + 450 is stored as 450, so
        // 1800 is a full turn, and that line reaches the right cushion at RIGHT - RADIUS.
        game.moveTo(0, 36);
        assertEquals(1, game.guideBall);
        assertEquals(120, game.guideX);
        assertEquals(110, game.guideY, 1);
        game.moveTo(1800 + 450, 36);
        assertEquals(0, game.guideBall);
        assertEquals(GameProgress.RIGHT - GameProgress.RADIUS, game.guideX, 1);
        assertEquals(450, game.currentPos);
    }

    int[] hud() {
        // Renders the HUD into a 240 x 320 image and returns its pixels row by row.
        Image image = Image.createImage(240, 320);
        game.drawHud(image.getGraphics());
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    /** The box {left, top, right, bottom} of the pixels that differ from the HUD as it was. */
    int[] changed(int[] before) {
        int[] after = hud();
        // The box starts inverted, so the first differing pixel sets all four sides; i % 240 is
        // the column and i / 240 the row, and the assert fails when nothing changed.
        int[] box = {240, 320, -1, -1};
        for (int i = 0; i < after.length; i++) {
            if (after[i] != before[i]) {
                box[0] = Math.min(box[0], i % 240);
                box[1] = Math.min(box[1], i / 240);
                box[2] = Math.max(box[2], i % 240);
                box[3] = Math.max(box[3], i / 240);
            }
        }
        assertTrue(box[2] >= 0);
        return box;
    }

    static void apart(int[] box, int[]... others) {
        for (int[] o : others) {
            // Two boxes are apart when one lies wholly left of, right of, above or below the
            // other.
            assertTrue(box[2] < o[0] || o[2] < box[0] || box[3] < o[1] || o[3] < box[1]);
        }
    }

    @Test
    public void theFramesAndTheMoodMeetNoNameNorThePoints() {
        String playerName = GameScreen.playerName;
        // A long name and a four-digit score make those fields as large as the test draws them;
        // the real name is put back at the end.
        GameScreen.playerName = "ЩЩЩЩЩЩ";
        human.score = 9999;
        for (int level = 0; level < 7; level++) {
            game.level = level;
            // Each change is made, boxed against the same baseline, then undone before the next
            // one, for each of the seven levels.
            int[] before = hud();
            human.framesWon = computer.framesWon = 2;
            int[] frames = changed(before);
            human.framesWon = computer.framesWon = 0;
            game.mood = 3;
            game.moodFrames = 40;
            int[] mood = changed(before);
            game.moodFrames = 0;
            human.score = 0;
            int[] points = changed(before);
            human.score = 9999;
            GameScreen.playerName = "";
            int[] player = changed(before);
            GameScreen.playerName = "ЩЩЩЩЩЩ";
            // The level's name is blanked to box the opponent's label.
            String name = StringTable.levelNames[level];
            StringTable.levelNames[level] = "";
            int[] opponent = changed(before);
            StringTable.levelNames[level] = name;
            // Frames are checked against all four other boxes and mood against the remaining
            // three; points, player and opponent are not compared with one another.
            apart(frames, mood, points, player, opponent);
            apart(mood, points, player, opponent);
        }
        GameScreen.playerName = playerName;
    }
}
