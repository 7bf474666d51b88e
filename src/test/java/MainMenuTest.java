import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    @BeforeClass
    public static void startHost() {
        Host.start();
    }

    @Test
    public void a1_firstScreenAsksForSound() {
        // Both answers are drawn from the font sheet: ДА highlighted (yellow), НЕТ plain (white).
        Host.waitFor(() -> Host.count(Host.pixels(60, 150, 120, 60), 0xFFDC28) > 10, 5000);
        assertTrue(Host.count(Host.pixels(60, 150, 120, 60), 0xFFFFFF) > 10);
        Host.press(Host.RIGHT);
        Host.press(Host.SOFT_LEFT);
        Host.waitFor(() -> Host.inMethod("runMainMenu") && Host.inMethod("end"), 20000);
        assertEquals(0, MP.sound);
        assertTrue(MP.midlet.introShown);
    }
}
