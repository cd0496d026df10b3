/*
 * Drives the game through a Phone test harness, reading private fields with Phone.get: one test
 * walks from startup to the title menu, the other checks that a track requested while the loader
 * holds another pending one is the one finally playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void soundQuestionSplashAndAnyKeyLeadToTheTitleMenu() throws Exception {
        Phone phone = Phone.start();
        assertEquals(0, phone.canvas.screenId());

        // The left soft key answers the sound question; the test later expects sound to be
        // enabled.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, phone.canvas.screenId());
        phone.waitFor(2);
        phone.press('7');
        assertEquals(3, phone.canvas.screenId());

        String[] options = (String[]) Phone.get(phone.canvas.currentScreen(), "options");
        assertEquals("New Game", options[0]);
        assertEquals(5, options.length);
        assertTrue(SoundManager.isSoundEnabled());
    }

    @Test
    public void aTrackAskedForWhileTheLastOneStartsIsPlayed() throws Exception {
        Phone.toTitle();
        waitForTheLoader();

        synchronized (SoundManager.class) {
            // the loader has read the request for track 4 and waits to start it
            SoundManager.play(4, false);
            // Polls at most 100 times at 20 ms, about two seconds, then goes on either way.
            for (int i = 0; i < 100 && (Integer) Phone.get(SoundManager.class, "pendingIndex") != 4; i++) {
                Thread.sleep(20);
            }
            // Still inside the lock, so this request arrives while track 4 is pending.
            SoundManager.play(5, false);
        }

        waitForTheLoader();
        assertEquals(5, Phone.get(SoundManager.class, "musicIndex"));
    }

    private static void waitForTheLoader() throws InterruptedException {
        // At most 200 polls of 20 ms, about four seconds; returns silently if the thread is still
        // set.
        for (int i = 0; i < 200 && Phone.get(SoundManager.class, "loaderThread") != null; i++) {
            Thread.sleep(20);
        }
    }
}
