import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// GameCanvas runs the game loop and hands the phone's keys and graphics to the current screen
public abstract class GameCanvas extends Canvas implements Runnable {
    // Milliseconds per tick
    private static final int TICK = 100;

    // Random numbers for the game
    private static final Random random = new Random();

    // Screens of the game and the current one
    protected Screen[] screens;
    /**
     * This is an index into screens, so screens must be set before the loop or any key event calls
     * currentScreen.
     */
    protected byte screen;

    // The MIDlet that shows the canvas
    private MIDlet midlet;

    // Images of the game
    private ImageCache images;

    // The loop thread, null once the game quits
    private Thread loop;

    // The screens draw width x height; paint clears the rest of the phone's screen
    protected GameCanvas(MIDlet m, short width, short height) {
        midlet = m;
        images = new ImageCache((short) 19);
        setFullScreenMode(true);
    }

    // Start the game loop
    public final void start() {
        loop = new Thread(this);
        loop.start();
    }

    // Tick and repaint the current screen about ten times a second
    public final void run() {
        // Quit sets loop to null, so this thread ends after its current pass; a second start
        // leaves the older thread to stop at its next check.
        while (loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();

            // This is the same lock that paint and the key handlers take, so a tick never runs
            // alongside them; tests hold it to freeze the loop.
            synchronized (this) {
                currentScreen().tick();
            }

            repaint();
            // This waits for paint to finish before the tick is timed, so painting counts toward
            // the 100 ms.
            serviceRepaints();

            // For example, a pass that took 30 ms sleeps 70; an overrun still sleeps 1 ms.
            long wait = TICK - (System.currentTimeMillis() - start);

            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    // End the loop and the MIDlet
    public final void quit() {
        loop = null;
        midlet.notifyDestroyed();
    }

    protected final synchronized void paint(Graphics g) {
        // Clear the part of the phone's screen that the game does not draw
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());

        images.setGraphics(g);
        currentScreen().paint(images);
    }

    protected final synchronized void keyPressed(int keyCode) {
        // Number keys, * and # go to the screen as they come
        int key = keyCode;

        // Soft keys become 21 and 22; positive codes such as '0' to '9', '*' and '#' pass on as
        // their characters.
        if (keyCode == -6) {
            // Left soft key
            key = 21;
        } else if (keyCode == -7) {
            // Right soft key
            key = 22;
        } else if (keyCode < 0) {
            // Arrows, and fire as 20
            key = getGameAction(keyCode);

            if (key == FIRE) {
                key = 20;
            }
        }

        currentScreen().keyPressed(key);
    }

    protected final synchronized void keyReleased(int keyCode) {
        // Any key release releases every key of the screen.
        currentScreen().releaseKeys();
    }

    protected final synchronized void showNotify() {
        currentScreen().playMusic();
    }

    protected final synchronized void hideNotify() {
        currentScreen().stopMusic();
    }

    // Get the current screen number
    public final byte screenId() {
        return screen;
    }

    // Get the current screen
    public final Screen currentScreen() {
        return screens[screen];
    }

    // Get the images of the game
    public final ImageCache getImages() {
        return images;
    }

    // Get a property of the MIDlet's jar
    public final String getAppProperty(String name) {
        return midlet.getAppProperty(name);
    }

    // Get a random number from 0 to n - 1
    public static int randomInt(int n) {
        // n must be positive, or Random.nextInt throws IllegalArgumentException.
        return random.nextInt(n);
    }
}
