import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Phone starts the real MIDlet headless in MicroEmulator and hands its key codes to the canvas
final class Phone {
    /**
     * -6 and -7 are taken as soft keys by GameCanvas; the other negative codes go through
     * getGameAction.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    final GameManager canvas;

    private Phone(GameManager canvas) {
        this.canvas = canvas;
    }

    // Start GhostPub with an empty record store; returns at the sound question
    static Phone start() throws InterruptedException {
        // The JAD gives the app properties that getAppProperty returns.
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "src/test/resources/ghost-pub.jad", "GhostPub" });

        // This waits up to 100 polls of 50 ms, 5 s in all, for the canvas to become current.
        for (int i = 0; i < 100; i++) {
            Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();

            if (current instanceof GameManager) {
                return new Phone((GameManager) current);
            }

            Thread.sleep(50);
        }

        throw new AssertionError("the game did not start");
    }

    // Press and release keys as the phone does
    void press(int... keys) {
        // Both calls run on the test thread and take the canvas lock; inside a test's synchronized
        // block they still run, because the lock is reentrant.
        for (int key : keys) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        }
    }

    // Wait for the game loop to reach a screen
    void waitFor(int screen) throws InterruptedException {
        // This waits up to 200 polls of 50 ms, 10 s in all.
        for (int i = 0; i < 200 && canvas.screenId() != screen; i++) {
            Thread.sleep(50);
        }

        if (canvas.screenId() != screen) {
            throw new AssertionError("screen " + canvas.screenId() + " instead of " + screen);
        }
    }

    // Tick the current screen, the loop held back meanwhile
    void tick(int count) {
        // This is the lock run takes around its tick, so the loop cannot tick in between.
        synchronized (canvas) {
            for (int i = 0; i < count; i++) {
                canvas.currentScreen().tick();
            }
        }
    }

    // Start and go on to the title menu, sound on
    static Phone toTitle() throws InterruptedException {
        Phone phone = start();
        // The left soft key answers the sound question, reaching screen 2, and '5' goes on to the
        // title at 3.
        phone.press(LEFT_SOFT);
        phone.waitFor(2);
        phone.press('5');
        phone.waitFor(3);
        return phone;
    }

    // Read a field of the game's own classes; a class as the target reads a static field
    static Object get(Object target, String name) {
        try {
            // getDeclaredField finds only fields declared on that class, not inherited ones; for a
            // static field the target passed to get is ignored.
            Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // Set a field of the game's own classes
    static void set(Object target, String name, Object value) {
        try {
            // Only instance fields can be set here, since a Class target is not handled.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
