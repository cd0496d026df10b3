/*
 * Plays rounds of the memory game through window keys while holding the canvas monitor, so the
 * loop cannot tick while the test ticks the screen itself, and reads the game's private state by
 * reflection. ready ticks until a key is awaited or the game ends, pair finds two closed windows
 * by type, and pick opens them. From these the tests check scoring, energy, stages, the slot
 * limit, the last pair, both game over paths and pausing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    // The keys of windows 1 to 12
    private static final int[] KEYS = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#' };

    private Phone phone;
    private MemoryGame game;

    // Start a new game from the title menu and hold the game loop back
    private void newGame() throws InterruptedException {
        phone = Phone.toTitle();
        phone.press(Phone.LEFT_SOFT);
        game = (MemoryGame) phone.canvas.currentScreen();

        synchronized (phone.canvas) {
            ready();
        }
    }

    private int intField(String name) {
        return ((Number) Phone.get(game, name)).intValue();
    }

    private int score() {
        return ((SaveData) Phone.get(game, "save")).score;
    }

    private Actor[] tiles() {
        return (Actor[]) Phone.get(game, "tiles");
    }

    // Tick until the game waits for a window key, or the game is over
    private void ready() {
        // The cap of 3000 ticks ends a wait that never comes, leaving the assertions to fail.
        for (int i = 0; i < 3000 && !(intField("phase") == 3 && game.done) && intField("phase") != 7; i++) {
            phone.tick(1);
        }
    }

    // Two closed windows of one kind, or of two kinds
    private int[] pair(boolean same) {
        Actor[] tiles = tiles();

        for (int a = 0; a < 12; a++) {
            for (int b = a + 1; b < 12; b++) {
                // State 0 marks a closed window here; comparing the type equality with same
                // selects either a matching pair or a mismatched one.
                if (tiles[a].state == 0 && tiles[b].state == 0 && (tiles[a].type == tiles[b].type) == same) {
                    return new int[] { a, b };
                }
            }
        }

        throw new AssertionError("no such pair");
    }

    // Open two windows and play on until the game waits for a key again
    private void pick(int[] windows) {
        phone.press(KEYS[windows[0]]);
        ready();
        phone.press(KEYS[windows[1]]);
        ready();
    }

    // Miss, with the tick that a player waits before the next key, until the energy runs out
    private void missUntilGameOver() {
        int[] miss = pair(false);

        // Ten misses bound the loop, and the assert after it fails if the energy outlasts them.
        for (int i = 0; i < 10 && intField("phase") != 7; i++) {
            pick(miss);
            phone.tick(1);
        }

        assertEquals(7, intField("phase"));
    }

    private void clearBoard() {
        for (int i = 0; i < 5; i++) {
            pick(pair(true));
        }
    }

    @Test
    public void clearedBoardsDealStagesWithAShorterRevealMorePointsAndAFasterDrain() throws Exception {
        newGame();

        synchronized (phone.canvas) {
            // Pair points rise by 20 with the streak, from 100 to 200, so six pairs give 900; the
            // board is then dealt again with every window closed.
            clearBoard();

            // Five pairs picked, the sixth opened by itself, the streak growing the points
            assertEquals(100 + 120 + 140 + 160 + 180 + 200, score());
            assertEquals(1, intField("stage"));
            assertEquals(45, intField("revealTime"));
            assertEquals(200, intField("basePoints"));
            assertEquals(1, intField("drainRate"));
            assertEquals(560, intField("energy"));

            for (int i = 0; i < 12; i++) {
                assertEquals(0, tiles()[i].state);
            }

            clearBoard();
            clearBoard();
            // From stage 1 to stage 3 the reveal time falls by 10, the base points rise by 200 and
            // the drain doubles.
            assertEquals(3, intField("stage"));
            assertEquals(35, intField("revealTime"));
            assertEquals(400, intField("basePoints"));
            assertEquals(2, intField("drainRate"));
        }
    }

    @Test
    public void pairsScoreWithTheStreakAndAMissCostsEnergy() throws Exception {
        newGame();

        synchronized (phone.canvas) {
            int energy = intField("energy");
            // With no key pressed, 100 ticks at the start take exactly 100 energy.
            phone.tick(100);
            assertEquals(energy - 100, intField("energy"));
            energy = intField("energy");

            pick(pair(true));
            assertEquals(100, score());
            // The +42 is the net change over the whole pick, including every tick that ready
            // spent.
            assertEquals(energy + 42, intField("energy"));

            pick(pair(true));
            assertEquals(100 + 120, score());

            int[] miss = pair(false);
            phone.press(KEYS[miss[0]]);
            ready();
            // Energy is read after the first window of the miss is open, so the 120 lost covers
            // only the second key and the ticks after it.
            energy = intField("energy");
            phone.press(KEYS[miss[1]]);
            ready();
            assertEquals(energy - 120, intField("energy"));
            assertEquals(0, tiles()[miss[0]].state);
            assertEquals(0, tiles()[miss[1]].state);

            // The miss ended the streak
            pick(pair(true));
            assertEquals(100 + 120 + 100, score());
        }
    }

    @Test
    public void noMoreThanThreeSlotsPlayAtOnce() throws Exception {
        newGame();

        synchronized (phone.canvas) {
            for (int i = 0; i < 200; i++) {
                phone.tick(1);
                int active = 0;

                for (boolean slot : (boolean[]) Phone.get(game, "slotActive")) {
                    active += slot ? 1 : 0;
                }

                assertTrue(active <= 3);
            }
        }
    }

    @Test
    public void theLastPairOpensByItself() throws Exception {
        newGame();

        synchronized (phone.canvas) {
            for (int i = 0; i < 4; i++) {
                pick(pair(true));
            }

            int[] fifth = pair(true);
            phone.press(KEYS[fifth[0]]);
            ready();
            // No ready follows the second key: ticking until phase 8 lets the game open the
            // remaining two windows by itself, and they must share a type.
            phone.press(KEYS[fifth[1]]);

            for (int i = 0; i < 200 && intField("phase") != 8; i++) {
                phone.tick(1);
            }

            assertEquals(8, intField("phase"));
            int[] rest = new int[2];
            int n = 0;

            for (int i = 0; i < 12; i++) {
                if (i != fifth[0] && i != fifth[1] && tiles()[i].state == 1) {
                    rest[n++] = i;
                }
            }

            assertEquals(2, n);
            assertEquals(tiles()[rest[0]].type, tiles()[rest[1]].type);
        }
    }

    @Test
    public void gameOverLeadsToNameEntryWhenTheScoreEntersTheTable() throws Exception {
        newGame();

        synchronized (phone.canvas) {
            pick(pair(true));
            pick(pair(true));
            // Two pairs score 100 + 120 = 220; in the default table this passes 200 at row 18 but
            // not 300 at row 17, so the name lands at 18.
            missUntilGameOver();

            assertTrue(intField("energy") <= 0);
            phone.press('5');
            assertEquals(11, phone.canvas.screenId());
            phone.tick(20);
        }

        phone.press('5');
        assertEquals(10, phone.canvas.screenId());

        // B, then a space after it
        phone.press(Phone.DOWN, Phone.RIGHT, Phone.UP, Phone.LEFT_SOFT);
        assertEquals(7, phone.canvas.screenId());
        SaveData save = new SaveData();
        assertEquals("B AAA", save.getScoreNames()[18]);
        assertEquals(220, save.getScores()[18]);
    }

    @Test
    public void gameOverWithoutANewBestGoesToTheTitle() throws Exception {
        newGame();

        synchronized (phone.canvas) {
            int[] miss = pair(false);

            // With no pair scored, the score of 0 is not above the last row, so '5' leads to the
            // title rather than to name entry.
            missUntilGameOver();

            phone.tick(20);
            phone.press('5');
            assertEquals(3, phone.canvas.screenId());
        }
    }

    @Test
    public void pauseAndTitleKeepTheGameToResume() throws Exception {
        newGame();

        synchronized (phone.canvas) {
            pick(pair(true));
            // One window of the next pair is left open, so the game is left in the middle of a
            // turn.
            phone.press(KEYS[pair(true)[0]]);
        }

        // The lock is released from here on, so the game loop ticks between presses and energy may
        // drain a little, hence the bounds below instead of equality.
        int score = score();
        int energy = intField("energy");

        phone.press(Phone.RIGHT_SOFT);
        assertEquals(6, phone.canvas.screenId());
        phone.press(Phone.LEFT_SOFT);
        assertSame(game, phone.canvas.currentScreen());

        // From screen 6, two DOWN presses and the left soft key reach the title, whose first
        // option then reads Resume Game.
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals(3, phone.canvas.screenId());
        assertEquals("Resume Game", ((String[]) Phone.get(phone.canvas.currentScreen(), "options"))[0]);
        phone.press(Phone.LEFT_SOFT);
        assertSame(game, phone.canvas.currentScreen());

        // The left soft key goes to the title, and hiding the game pauses it
        phone.press(Phone.LEFT_SOFT);
        assertEquals(3, phone.canvas.screenId());
        phone.press(Phone.FIRE);
        assertSame(game, phone.canvas.currentScreen());
        // Called directly, as the phone does when the canvas is hidden; its stopMusic call on the
        // game screen leaves screen 6 current.
        phone.canvas.hideNotify();
        assertEquals(6, phone.canvas.screenId());
        phone.press(Phone.FIRE);
        assertSame(game, phone.canvas.currentScreen());

        assertEquals(score, score());
        assertTrue(intField("energy") <= energy);
        assertTrue(intField("energy") > energy - 30);
    }
}
