/*
 * Runs in name order against one live MIDlet, each test starting at the main menu where the
 * previous one left it. Keys go in through Host, and each test waits until the wanted screen
 * method appears on the MIDlet thread's stack. Some tests read statics of MP, GameScreen and
 * MainMenu, call private static loaders by reflection, or read the record stores back through
 * SettingsStore. The last test exits the MIDlet, so it has to stay last in name order.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start, the main menu and its screens, as the MIDlet runs them; the last test leaves it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    @BeforeClass
    public static void startHost() {
        Host.start();
    }

    static Object call(Class<?> owner, String name) throws Exception {
        // Looks up a no-argument static method, private ones included; invoke returns its result
        // boxed, an Integer for insertHighScore.
        Method method = owner.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(null);
    }

    @Test
    public void a1_firstScreenAsksForSoundThenTheMenuWraps() {
        // Both answers are drawn from the font sheet: ДА highlighted (yellow), НЕТ plain (white).
        Host.waitFor(() -> Host.count(Host.pixels(60, 150, 120, 60), 0xFFDC28) > 10, 5000);
        // The dialog may not be drawn yet when start returns, hence the wait; the 120 x 60 region
        // covers both answers.
        assertTrue(Host.count(Host.pixels(60, 150, 120, 60), 0xFFFFFF) > 10);
        Host.press(Host.RIGHT);
        // RIGHT moves the highlight to the second answer and SOFT_LEFT confirms it, leaving sound
        // at 0.
        Host.press(Host.SOFT_LEFT);
        Host.waitForMenu();
        assertEquals(0, MP.sound);
        assertTrue(MP.midlet.introShown);
        // Five items match the action row without action 0, and UP from item 0 wraps round to 4.
        assertEquals(5, MainMenu.itemCount);
        Host.press(Host.UP);
        assertEquals(4, MainMenu.selectedIndex);
        Host.press(Host.DOWN);
        assertEquals(0, MainMenu.selectedIndex);
        // ВЫБОР and ВЫХОД at the bottom corners.
        assertTrue(Host.count(Host.pixels(0, 300, 60, 20), 0xFFFFFF) > 10);
        assertTrue(Host.count(Host.pixels(180, 300, 60, 20), 0xFFFFFF) > 10);
    }

    @Test
    public void a2_optionsToggleAndAreKept() throws Exception {
        // Action 3 opens options; FIRE, DOWN FIRE, DOWN FIRE flip the three settings, and
        // SOFT_RIGHT leaves.
        Host.select(3);
        Host.waitFor(() -> Host.inMethod("showOptions"), 2000);
        Host.press(Host.FIRE);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForMenu();
        assertEquals(0, MP.replic);
        assertEquals(1, MP.aimtype);
        assertEquals(1, MP.sound);
        // A restart reads them back from the store.
        MP.replic = 1;
        MP.aimtype = 0;
        call(GameScreen.class, "loadSettings");
        assertEquals(0, MP.replic);
        assertEquals(1, MP.aimtype);
    }

    @Test
    public void a3_highScoresShowTheDefaultTable() {
        Host.select(2);
        Host.waitFor(() -> Host.inMethod("showHighScores"), 2000);
        assertArrayEquals(new int[] {6, 5, 4, 3, 2, 1}, MainMenu.highScores);
        assertEquals("ИГРОК 1", MainMenu.highScoreNames[0]);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForMenu();
    }

    @Test
    public void a4_aScoreGoesInAtItsRankBelowAnEqualOneAndIsKept() throws Exception {
        // Score 1 ties the sixth entry and goes below it, past the end, so -1; score 4 ties index
        // 2 and lands at 3, pushing 3 and 2 down and dropping 1.
        GameProgress.score = 1;
        assertEquals(-1, call(MainMenu.class, "insertHighScore"));
        GameProgress.score = 4;
        assertEquals(3, call(MainMenu.class, "insertHighScore"));
        assertEquals(0, GameProgress.score);
        assertArrayEquals(new int[] {6, 5, 4, 4, 3, 2}, MainMenu.highScores);
        assertEquals("ИГРОК", MainMenu.highScoreNames[3]);
        // The table is cleared before loading, so the equal arrays prove the insert was saved.
        MainMenu.highScores = new int[6];
        call(MainMenu.class, "loadHighScores");
        assertArrayEquals(new int[] {6, 5, 4, 4, 3, 2}, MainMenu.highScores);
        assertEquals("ИГРОК 3", MainMenu.highScoreNames[2]);
    }

    @Test
    public void a5_aBrokenHighScoreStoreFallsBackToTheDefaults() throws Exception {
        ByteArrayOutputStream broken = new ByteArrayOutputStream();
        // A three-byte record too short to hold the table overwrites the store the previous test
        // saved.
        broken.write(new byte[] {0, 9, 1});
        SettingsStore.save("MPOOL.HiScores", broken);
        call(MainMenu.class, "loadHighScores");
        assertArrayEquals(new int[] {6, 5, 4, 3, 2, 1}, MainMenu.highScores);
    }

    @Test
    public void a6_helpScrollsAndSoftRightLeaves() {
        Host.select(4);
        Host.waitFor(() -> Host.inMethod("showText"), 2000);
        // The pause lets the text finish drawing before the baseline is taken.
        Host.sleep(200);
        int[] before = Host.pixels(0, 60, 228, 200);
        Host.press(Host.DOWN);
        Host.sleep(200);
        assertFalse(java.util.Arrays.equals(before, Host.pixels(0, 60, 228, 200)));
        Host.press(Host.SOFT_RIGHT);
        Host.waitForMenu();
    }

    @Test
    public void a7_aboutShowsTheVersionAndFireLeaves() {
        Host.select(5);
        Host.waitFor(() -> Host.inMethod("showText"), 2000);
        // The version comes from the manifest that Host passes as the JAD properties.
        assertEquals("1.0.0", MP.midlet.getAppProperty("MIDlet-Version"));
        Host.press(Host.FIRE);
        Host.waitForMenu();
    }

    @Test
    public void a8_newGameAsksForTheName() throws Exception {
        Host.select(1);
        Host.waitFor(() -> Host.inMethod("enterName"), 2000);
        Host.press(Host.SOFT_RIGHT);
        Host.waitForMenu();
        assertEquals("ИГРОК", GameScreen.playerName);
        Host.select(1);
        Host.waitFor(() -> Host.inMethod("enterName"), 2000);
        // Six DOWNs and five RIGHTs reach ^; five presses delete the five letters of the default
        // name, leaving it empty.
        for (int i = 0; i < 6; i++) {
            Host.press(Host.DOWN); // to the row of ^ and then onto it
        }
        for (int i = 0; i < 5; i++) {
            Host.press(Host.RIGHT);
        }
        for (int i = 0; i < 5; i++) {
            Host.press(Host.FIRE); // ^ deletes a letter
        }
        Host.press(Host.SOFT_LEFT);
        assertTrue("no name, no confirm", Host.inMethod("enterName"));
        Host.press(Host.LEFT);
        Host.press(Host.FIRE); // 9
        // With 9 entered, SOFT_LEFT now confirms and the game reaches runMenu.
        Host.press(Host.SOFT_LEFT);
        Host.waitFor(() -> Host.inMethod("runMenu"), 5000);
        assertEquals("9", GameScreen.playerName);
        DataInputStream settings = new DataInputStream(SettingsStore.openInput("MPOOL.Settings"));
        // The name follows 2 + 7 * 5 = 37 bytes in the settings record and was written with
        // writeUTF.
        settings.skipBytes(2 + 7 * 5);
        assertEquals("9", settings.readUTF());
        // Back from the selection with credits pending: they run once before the menu.
        GameScreen.creditsPending = true;
        // Leaving the selection with the flag set runs the credits once, with end on the stack;
        // FIRE closes them and the flag is cleared.
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(() -> Host.inMethod("showCredits") && Host.inMethod("end"), 5000);
        Host.press(Host.FIRE);
        Host.waitForMenu();
        assertFalse(GameScreen.creditsPending);
    }

    @Test
    public void a9_hiddenCanvasStopsTheMusicAndShownStartsIt() {
        // A loader whose thread is not started yet keeps the requests for the test to read.
        AssetLoader running = GameScreen.soundPlayer;
        AssetLoader loader = new AssetLoader();
        loader.pendingResource = "/menu.mid";
        GameScreen.soundPlayer = loader;
        // The running player is stopped so only the unstarted loader receives the requests.
        running.stopLoading();
        MP.main.hideNotify();
        Host.waitFor(() -> Host.inMethod("playMenuMusic"), 2000);
        Host.sleep(200);
        // Hiding clears the pending resource and leaves no start requested; showing restores both.
        assertNull(loader.pendingResource);
        assertFalse(loader.startRequested);
        MP.main.showNotify();
        Host.waitFor(() -> !Host.inMethod("playMenuMusic"), 2000);
        assertEquals("/menu.mid", loader.pendingResource);
        assertTrue(loader.startRequested);
        // Starting the loader leaves a running player in GameScreen.soundPlayer, as before the
        // test.
        loader.start();
    }

    @Test
    public void b1_exitAsksAndYesEndsTheMidletAndSavesTheSettings() throws Exception {
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(() -> Host.inMethod("showDialog"), 2000);
        // The first exit dialog is answered with the second choice, which returns to the menu.
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        Host.waitForMenu();
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(() -> Host.inMethod("showDialog"), 2000);
        // The name is changed while the dialog is up, so reading it back shows that exiting saves
        // the settings.
        GameScreen.playerName = "ПОКА";
        Host.press(Host.FIRE);
        // An empty stack means the thread running GameScreen.run has ended.
        Host.waitFor(() -> Host.stack().length == 0, 5000);
        assertTrue(GameScreen.exitRequested);
        DataInputStream settings = new DataInputStream(SettingsStore.openInput("MPOOL.Settings"));
        settings.skipBytes(2 + 7 * 5);
        assertEquals("ПОКА", settings.readUTF());
    }
}
