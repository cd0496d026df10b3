import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void soundQuestionSplashAndAnyKeyLeadToTheTitleMenu() throws Exception {
        Phone phone = Phone.start();
        assertEquals(0, phone.canvas.screenId());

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
}
