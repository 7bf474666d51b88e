import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The computer opponent: its placing of the cue ball, its words and moods after events, and the
 * jitter its aim gets from the counts. The MIDlet waits at its first screen meanwhile.
 */
public class AimPlannerTest {

    GameProgress game;
    AimPlanner planner;

    @BeforeClass
    public static void startHost() {
        Host.start();
    }

    @Before
    public void newGame() {
        // With replies off, finish shows no words line and does not wait on one.
        MP.replic = 0;
        game = new GameProgress(3);
        game.rack(1);
        // The computer is player 1.
        planner = (AimPlanner) game.players[1];
    }

    @Test
    public void placingTheCueBallAvoidsTheBallsOnTheTable() {
        for (int round = 0; round < 12; round++) {
            game.rack(1);
            // Fifteen balls spread over the area below the line, after the rack has moved away.
            for (int i = 1; i < 16; i++) {
                // A 5 by 3 grid in units: x from 40 to 200 in steps of 40, and y at 235, 255 and
                // 275.
                game.xPositions[i] = (40 + (i - 1) % 5 * 40) * GameProgress.UNIT;
                game.yPositions[i] = (235 + (i - 1) / 5 * 20) * GameProgress.UNIT;
            }
            planner.tick();
            // Mode 1 is ball in hand. The frame cap makes a stuck planner fail the assertion
            // instead of hanging.
            for (int frame = 0; frame < 400 && GameProgress.mode == 1; frame++) {
                game.control(planner.nextAction(0));
            }
            assertEquals("the cue ball is placed", 2, GameProgress.mode);
            assertTrue(game.isFree(game.xPositions[0], game.yPositions[0]));
        }
    }

    @Test
    public void computerAimsAndShootsOnItsTurn() {
        game.control(5); // ball in hand: placed where it stands
        assertEquals(2, GameProgress.mode);
        planner.tick();
        for (int frame = 0; frame < 2000 && GameProgress.mode != 0; frame++) {
            game.control(planner.nextAction(0));
        }
        assertEquals("it struck", 0, GameProgress.mode);
        assertEquals(-1, game.resultCode);
        assertTrue(game.velocityX[0] != 0 || game.velocityY[0] != 0);
    }

    @Test
    public void jitterFollowsTheHumansMissRate() {
        // Nine misses to one success sets ratioFlag on the next tick; the reverse clears it.
        planner.failCount = 9;
        planner.successCount = 1;
        planner.tick();
        assertTrue(planner.ratioFlag);
        planner.failCount = 1;
        planner.successCount = 9;
        planner.tick();
        assertFalse(planner.ratioFlag);
    }

    @Test
    public void humanShotEventReachesTheOpponentsWordsAndMood() {
        MP.replic = 1;
        game.players[0].group = 1;
        game.gameMode = 1;
        game.turn = 0;
        game.firstTouched = 3;
        game.pocketedThisShot[3] = 1;
        game.pocketed[3] = 1;
        // finish blocks while a line is shown, so the elapsed time tells whether one was shown.
        long start = System.currentTimeMillis();
        game.finish(false);
        // The line stays up for 45 frames; the human potted a solid, which annoys the opponent.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertEquals(3, game.mood);
        assertEquals(0, planner.failCount);
    }

    @Test
    public void repliesOffSaysNothingButShowsTheMood() {
        game.turn = 0;
        game.firstTouched = 0;
        long start = System.currentTimeMillis();
        game.finish(false);
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertEquals(2, game.mood);
        // Touching nothing counts as one miss for the human.
        assertEquals(1, planner.failCount);
    }
}
