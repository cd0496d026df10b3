import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// GhostPub is the MIDlet that starts The Ghost Pub
public final class GhostPub extends MIDlet {
    // The game, made on the first start
    private GameManager manager;

    protected final void startApp() {
        // startApp runs again after every pause, and this check keeps the game from being built
        // twice.
        if (manager == null) {
            // Sounds 0 to 8
            new SoundManager((short) 9, Display.getDisplay(this));

            // Tiles and animations
            SpriteData.loadData();

            // Start with the sound question
            manager = new GameManager(this, (byte) 0, (short) 176, (short) 208);
            // The canvas is shown before the loop starts, so its first repaint has a display.
            Display.getDisplay(this).setCurrent(manager);
            manager.start();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        // Sounds are static, so they are stopped whatever state the game is in.
        SoundManager.stopAll();
    }
}
