/*
 * Plays matches end to end through the running host, and the tests run in name order because each
 * one continues from the screen and store that the previous one leaves. a1 starts a match and
 * plays a weak foul shot, and a2 waits out the computer's turn. a3 pauses and resumes the game, a4
 * keeps the save when a new game is offered, and a5 to a7 load a crafted final shot from the store
 * to end matches won, lost and final. The helpers pause and leave, write that final shot with
 * GameProgress.save, and pick the continue item in the main menu.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Matches played as the MIDlet runs them: a shot of each player, the pause and the saved game,
 * and the end of a match won or lost.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * U converts the table units of LEFT and TOP into the units held in xPositions and yPositions.
     */
    static final int U = GameProgress.UNIT;

    @BeforeClass
    public static void startHost() {
        Host.toMenu();
        MP.replic = 0;
    }

    /** Leaves the match through the pause, which saves it, back to the main menu. */
    static void pauseAndLeave() {
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(() -> Host.inMethod("showDialog"), 2000);
        Host.press(Host.FIRE);
        // The level-1 match that a5 starts is still running when a6 begins, so a6 leaves it first
        // and its save is then replaced.
        Host.waitForMenu();
    }

    /**
     * Puts a match in the store in which the human's shot has touched the black, which is
     * rolling into the top left pocket, with the scores and frames given.
     */
    static void savedLastShot(int level, boolean humanOnBlack, int humanFramesWon, int computerFramesWon) {
        GameProgress game = new GameProgress(level);
        // Racks, then pockets every ball from 1 to 15 except the black, 8. Clearing
        // pocketedThisShot keeps those balls from counting toward the coming shot.
        game.rack(0);
        for (int i = 1; i < 16; i++) {
            if (i != 8) {
                game.pocket(i);
            }
            game.pocketedThisShot[i] = 0;
        }
        // The human plays group 1 and the computer group 2, and the black is the only ball left.
        game.players[0].group = 1;
        game.players[0].onBlack = humanOnBlack;
        game.players[1].group = 2;
        game.players[0].framesWon = humanFramesWon;
        game.players[1].framesWon = computerFramesWon;
        game.players[0].score = 200;
        game.gameMode = 1;
        game.breakPending = false;
        // The black sits 8 table units in from the top-left corner, with equal negative velocities
        // sending it diagonally toward that corner's pocket.
        game.xPositions[8] = (GameProgress.LEFT + 8) * U;
        game.yPositions[8] = (GameProgress.TOP + 8) * U;
        game.velocityX[8] = -3000;
        game.velocityY[8] = -3000;
        // Recording the black as the first ball touched means the shot is judged by humanOnBlack:
        // legal when true (a5, a7) and a foul when false (a6).
        game.firstTouched = 8;
        // Mode 0 is the mode the match is in while a struck shot plays out, so the resumed game
        // lets the black roll on.
        GameProgress.mode = 0;
        game.save();
    }

    static void continueGame() {
        // UP moves toward index 0, and the assertion confirms that item 0 carries action 0, the
        // continue entry.
        while (MainMenu.selectedIndex != 0) {
            Host.press(Host.UP);
        }
        assertEquals(0, MainMenu.itemActions[0]);
        Host.press(Host.FIRE);
    }

    @Test
    public void a1_humanPlacesAimsAndStrikes() {
        Host.select(1);
        Host.waitFor(() -> Host.inMethod("enterName"), 2000);
        Host.press(Host.SOFT_LEFT);
        Host.waitFor(() -> Host.inMethod("runMenu") && Host.inMethod("end"), 5000);
        Host.press(Host.FIRE);
        Host.waitFor(() -> Host.inMethod("play"), 10000);
        GameProgress game = GameProgress.current;
        assertEquals(1, GameProgress.mode);
        // Placing refused on another ball.
        int x = game.xPositions[0];
        int y = game.yPositions[0];
        game.xPositions[0] = game.xPositions[1];
        game.yPositions[0] = game.yPositions[1];
        Host.press(Host.FIRE);
        assertEquals(1, GameProgress.mode);
        game.xPositions[0] = x;
        game.yPositions[0] = y;
        Host.press(Host.LEFT);
        assertTrue(game.xPositions[0] < x);
        Host.press(Host.FIRE);
        // Placing moves the game to mode 2. RIGHT there sets currentPos strictly between 0 and 20,
        // and FIRE moves on to mode 3, where the next FIRE strikes.
        assertEquals(2, GameProgress.mode);
        Host.press(Host.RIGHT);
        assertTrue(game.currentPos > 0 && game.currentPos < 20);
        Host.press(Host.FIRE);
        assertEquals(3, GameProgress.mode);
        Host.press(Host.FIRE);
        // A weak shot that reaches no ball: a foul, and the computer's turn.
        Host.waitFor(() -> GameProgress.mode != 0 && game.turn == 1, 10000);
        assertTrue(game.cursorEnd < 12);
        assertTrue(game.yPositions[0] < y);
        assertEquals(1, game.outcome);
    }

    @Test
    public void a2_computerTakesItsTurn() {
        GameProgress game = GameProgress.current;
        Host.waitFor(() -> GameProgress.mode == 0 && game.turn == 1, 30000);
        // Its turn lasts while it pots its balls; then the human plays on, from hand after a foul.
        Host.waitFor(() -> GameProgress.mode != 0 && game.turn == 0 || game.players[1].framesWon > 0, 60000);
    }

    @Test
    public void a3_pauseSavesAndContinueResumesTheSameFrame() {
        GameProgress game = GameProgress.current;
        // The positions are cloned because resuming builds a new GameProgress (assertNotSame
        // below), and the saved arrays must match the ones loaded.
        int[] x = game.xPositions.clone();
        int[] y = game.yPositions.clone();
        pauseAndLeave();
        assertEquals("ПРОДОЛЖИТЬ shows", 0, MainMenu.startIndex);
        continueGame();
        Host.waitFor(() -> Host.inMethod("play"), 10000);
        GameProgress resumed = GameProgress.current;
        assertNotSame(game, resumed);
        assertArrayEquals(x, resumed.xPositions);
        assertArrayEquals(y, resumed.yPositions);
        assertEquals(game.turn, resumed.turn);
        assertEquals(game.players[0].group, resumed.players[0].group);
        assertEquals(game.players[0].score, resumed.players[0].score);
        assertEquals(game.players[1].framesWon, resumed.players[1].framesWon);
        // The computer player is an AimPlanner, and its failCount must survive the save as well.
        assertEquals(((AimPlanner) game.players[1]).failCount, ((AimPlanner) resumed.players[1]).failCount);
    }

    @Test
    public void a4_newGameOverASavedGameAsksFirst() {
        pauseAndLeave();
        Host.select(1);
        Host.waitFor(() -> Host.inMethod("showDialog"), 2000);
        // RIGHT then FIRE picks the dialog's second choice, which keeps the saved game, as
        // canContinue(true) confirms.
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        Host.waitForMenu();
        assertTrue(GameProgress.canContinue(true));
    }

    @Test
    public void a5_wonMatchUnlocksTheNextOpponentAndScores() {
        // On the black and 1-0 up, potting the black wins the match. The 200 points become 260,
        // recorded in slot 0 and in high score 0.
        savedLastShot(0, true, 1, 0);
        continueGame();
        Host.waitFor(() -> Host.inMethod("showHighScores"), 10000);
        assertTrue(GameScreen.slotUsed[0]);
        assertEquals(260, GameScreen.slotScore[0]);
        assertEquals(260, GameScreen.pendingScore);
        assertEquals(0, MainMenu.lastResult);
        assertEquals(260, MainMenu.highScores[0]);
        // ИГРАТЬ goes on to the next opponent's match, the points kept.
        Host.press(Host.SOFT_LEFT);
        Host.waitFor(() -> Host.inMethod("play"), 10000);
        GameProgress game = GameProgress.current;
        assertEquals(1, game.level);
        // A pendingScore of -1 shows the 260 points were carried into the new match rather than
        // left pending.
        assertEquals(-1, GameScreen.pendingScore);
        assertEquals(260, game.players[0].score);
        assertEquals(0, game.players[0].framesWon);
        assertEquals(1, GameProgress.mode);
    }

    @Test
    public void a6_lostMatchLeavesNoSavedGame() {
        pauseAndLeave();
        // Not on the black, yet hitting and potting it loses the match. The 200 points drop by a
        // 5-point foul to 195, and slot 1 stays unused.
        savedLastShot(1, false, 0, 1);
        continueGame();
        Host.waitFor(() -> Host.inMethod("showHighScores") && Host.inMethod("end"), 10000);
        assertEquals(1, MainMenu.lastResult);
        assertEquals("200 less the foul", 195, MainMenu.highScores[1]);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForMenu();
        assertEquals("no ПРОДОЛЖИТЬ", 1, MainMenu.startIndex);
        assertFalse(GameProgress.canContinue(true));
        assertFalse(GameScreen.slotUsed[1]);
    }

    @Test
    public void a7_beatingTheSeventhOpponentShowsTheCredits() {
        // Marking opponents 0 to 5 beaten makes the selection open on the seventh, index 6.
        Arrays.fill(GameScreen.slotUsed, 0, 6, true);
        Host.select(1);
        Host.waitFor(() -> Host.inMethod("enterName"), 2000);
        Host.press(Host.SOFT_LEFT);
        Host.waitFor(() -> Host.inMethod("runMenu") && Host.inMethod("end"), 5000);
        assertEquals(6, MenuScreen.selectedIndex);
        Host.press(Host.FIRE);
        Host.waitFor(() -> Host.inMethod("play"), 10000);
        pauseAndLeave();
        // At 1-1 and on the black, this shot wins the last opponent's match, so credits come
        // before the high scores.
        savedLastShot(6, true, 1, 1);
        continueGame();
        Host.waitFor(() -> Host.inMethod("showCredits") && Host.inMethod("end"), 10000);
        assertTrue(GameScreen.slotUsed[6]);
        Host.press(Host.FIRE);
        Host.waitFor(() -> Host.inMethod("showHighScores") && Host.inMethod("end"), 10000);
        // Showing the credits clears creditsPending, and winning the match leaves no game to
        // continue.
        assertFalse(GameScreen.creditsPending);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForMenu();
        assertFalse(GameProgress.canContinue(true));
    }
}
