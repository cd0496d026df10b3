/*
 * Drives the real game through a headless Phone, pressing key codes into the canvas and ticking
 * the current screen by hand. It checks menus and settings through screen ids and, by reflection,
 * through the private options and selected fields of whichever screen is current. Tests that count
 * ticks hold the canvas monitor, which the game loop's synchronized tick also needs, so only the
 * test's own ticks advance the screen. Font wrapping and the high score table are checked directly
 * on their classes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    // Move the title menu to an item, letting the arrow blink
    private static Phone title(int item) throws InterruptedException {
        Phone phone = Phone.toTitle();

        // Three ticks follow each press; the next test shows that two ticks after an arrow are not
        // enough to move the item.
        for (int i = 0; i < item; i++) {
            phone.press(Phone.RIGHT);
            phone.tick(3);
        }

        return phone;
    }

    private static String[] options(Phone phone) {
        return (String[]) Phone.get(phone.canvas.currentScreen(), "options");
    }

    private static int selected(Phone phone) {
        return ((Integer) Phone.get(phone.canvas.currentScreen(), "selected")).intValue();
    }

    @Test
    public void titleArrowsMoveAfterTheBlinkAndTheRightSoftKeyExits() throws Exception {
        Phone phone = Phone.toTitle();

        // While this thread holds the monitor the loop thread cannot tick, so the tick counts
        // below are exact; press still works because keyPressed and keyReleased lock the same
        // monitor, which is reentrant.
        synchronized (phone.canvas) {
            phone.press(Phone.RIGHT);
            phone.tick(2);
            assertEquals(0, selected(phone));
            phone.press(Phone.RIGHT);
            phone.tick(1);
            assertEquals(1, selected(phone));

            // Number keys reach the screen as their character codes, since GameCanvas remaps only
            // negative codes; 6 and then 4 leave the item at 1.
            phone.press('6');
            phone.tick(3);
            phone.press('4');
            phone.tick(3);
            assertEquals(1, selected(phone));

            // No previous item before the first
            phone.press(Phone.LEFT);
            phone.tick(3);
            phone.press(Phone.LEFT);
            phone.tick(3);
            assertEquals(0, selected(phone));
        }

        Object game = MIDletBridge.getCurrentMIDlet();
        phone.press(Phone.RIGHT_SOFT);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void settingsFromTheTitleAreStoredAndReadBack() throws Exception {
        Phone phone = title(2);
        phone.press(Phone.FIRE);
        assertEquals(4, phone.canvas.screenId());

        // The option text changes at once, but SoundManager still reports vibration on until the
        // right soft key leaves the screen.
        phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals("Vibration Off", options(phone)[1]);
        assertTrue(SoundManager.isVibrationEnabled());

        phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, phone.canvas.screenId());
        assertFalse(SoundManager.isVibrationEnabled());

        // The next start reads the same record store
        new SoundManager((short) 9, Display.getDisplay(MIDletBridge.getCurrentMIDlet()));
        assertFalse(SoundManager.isVibrationEnabled());
        assertTrue(SoundManager.isSoundEnabled());
    }

    @Test
    public void settingsFromThePauseMenuGoBackToIt() throws Exception {
        Phone phone = Phone.toTitle();
        phone.press('5');
        phone.press(Phone.RIGHT_SOFT);
        phone.press('8', Phone.LEFT_SOFT);
        assertEquals(5, phone.canvas.screenId());

        // Screen 6 is the screen that the game's right soft key leads to in PlayTest; sound is off
        // once it is reached, and a fresh SoundManager reads it as off too.
        phone.press(Phone.LEFT_SOFT, Phone.RIGHT_SOFT);
        assertEquals(6, phone.canvas.screenId());
        assertFalse(SoundManager.isSoundEnabled());

        new SoundManager((short) 9, Display.getDisplay(MIDletBridge.getCurrentMIDlet()));
        assertFalse(SoundManager.isSoundEnabled());
    }

    @Test
    public void highScoresScrollToTheEndOfTheTable() throws Exception {
        Phone phone = title(1);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(7, phone.canvas.screenId());
        assertEquals(20, options(phone).length);

        // Fifteen presses run past the end: the selection stops at 10, the first of the last ten
        // of 20 rows, and one UP gives 9.
        for (int i = 0; i < 15; i++) {
            phone.press(Phone.DOWN);
        }

        // Ten rows show, so the last ten are on the screen
        assertEquals(10, selected(phone));
        phone.press(Phone.UP);
        assertEquals(9, selected(phone));

        phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, phone.canvas.screenId());
    }

    @Test
    public void instructionsWrapAndAHeldKeyRepeats() throws Exception {
        Phone phone = title(3);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(8, phone.canvas.screenId());
        String[] lines = options(phone);
        assertTrue(lines.length > 9);
        assertEquals("Remember the evil", lines[0]);

        synchronized (phone.canvas) {
            // Without keyReleased, DOWN stays held: the first step comes at once, a repeat within
            // five ticks gives 2, and after the release ten ticks add nothing.
            phone.canvas.keyPressed(Phone.DOWN);
            assertEquals(1, selected(phone));
            phone.tick(5);
            assertEquals(2, selected(phone));
            phone.canvas.keyReleased(Phone.DOWN);
            phone.tick(10);
            assertEquals(2, selected(phone));
        }

        phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, phone.canvas.screenId());
    }

    @Test
    public void aboutShowsTheVersionOfTheJar() throws Exception {
        Phone phone = title(4);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(9, phone.canvas.screenId());
        assertArrayEquals(new String[] { "Examplesoft", "The Ghost Pub", "V.1.0.0" }, new String[] { options(phone)[0], options(phone)[1], options(phone)[2] });

        phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, phone.canvas.screenId());
    }

    @Test
    public void wrapTextBreaksAtSpacesAndNewLines() {
        Font font = new Font((short) 12, SaveData.fontWidths, (byte) 12, SaveData.fontChars);

        // "abc" is 21 wide and a space 4: two words do not fit in 40
        assertArrayEquals(new String[] { "abc", "abc" }, font.wrapText("abc abc".toCharArray(), 40));
        // At width 40 the check at the second 'c' gives 21+4+21 = 46, so the line ends at the last
        // space and the next starts after it; with no space, as in "abcab" at 21, the fourth
        // character (28) overflows and starts the next line.
        assertArrayEquals(new String[] { "abc abc" }, font.wrapText("abc abc".toCharArray(), 46));
        // Each '\n' ends a line even when it is empty, so the second one yields "", and "b c" is
        // 7+4+7 = 18 wide.
        assertArrayEquals(new String[] { "a", "", "b c" }, font.wrapText("a\n\nb c".toCharArray(), 46));
        // A word wider than the line is cut
        assertArrayEquals(new String[] { "abc", "ab" }, font.wrapText("abcab".toCharArray(), 21));
    }

    @Test
    public void theHighScoreTableKeepsItsRanksAndLength() throws Exception {
        Phone.start();
        SaveData save = new SaveData();
        int[] scores = save.getScores();

        // Entry needs a score strictly above the last row, so a tie with it is refused.
        save.score = scores[19];
        assertFalse(save.isNewBest());
        save.score = scores[19] + 1;
        assertTrue(save.isNewBest());

        // A tie ranks below the equal score: addScore only shifts rows with a lower score, so with
        // the score of row 2 the new name stops at 3, and BEST then pushes it to 4.
        save.score = scores[2];
        save.addScore("TIED ");
        assertEquals("TIED ", save.getScoreNames()[3]);
        save.score = scores[0] + 1;
        save.addScore("BEST ");
        assertEquals("BEST ", save.getScoreNames()[0]);
        assertEquals(20, save.getScores().length);

        for (int i = 1; i < 20; i++) {
            assertTrue(save.getScores()[i - 1] >= save.getScores()[i]);
        }

        // A new store object reads the saved table back
        assertEquals("TIED ", new SaveData().getScoreNames()[4]);
    }
}
