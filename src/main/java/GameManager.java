import javax.microedition.midlet.MIDlet;

// GameManager implements the main state changes for all the different game
// screens
public final class GameManager extends GameCanvas {
    // Data store
    private SaveData store;

    // Game mode: 0 new game, 1 game kept while at the title menu, 2 resuming the kept game
    private byte mode = 0;

    // Create game manager for a screen and make it active
    public GameManager(MIDlet m, byte screen, short width, short height) {
        // Only three steps follow: create the store, size the screen array, and activate the first
        // screen.
        super(m, width, height);

        // Create data store
        store = new SaveData();

        // Create screen array
        screens = new Screen[20];

        // Set default screen
        setScreen(screen);
    }

    // Set game screen and clean up previous screen
    public final synchronized void setScreen(byte screen) {
        // Notify previous screen
        if (screens[this.screen] != null) {
            screens[this.screen].restart();
        }

        // Keep the previous screen while a game is kept
        if (mode != 1) {
            // While mode is 1, the outgoing screen object stays in the array, so a later resume in
            // mode 2 can reuse it instead of building a new one.
            screens[this.screen] = null;
        }

        // Adjust new screen
        this.screen = screen;

        // Create new screen unless the kept one is resumed
        if (mode != 2) {
            // In mode 2 nothing is created here, so the target slot must already hold a kept
            // screen, or the initMenu call below has nothing to run on.
            switch (screen) {
            case 0:
                // Sound yes/no
            case 1:
                // Splash screen
            case 2:
                // Press any key
            case 3:
                // Title menu
            case 4:
                // Settings from title
            case 5:
                // Settings when in game
            case 6:
                // Pause menu
            case 7:
                // High scores
            case 8:
                // Instructions
            case 9:
                // About
            case 10:
                // Name input
            case 12:
                screens[screen] = new MenuScreen(this, store);
                break;
            case 11:
                // Game screen
                screens[screen] = new MemoryGame(this, store);
                break;

            // Ids outside 0 to 12 create nothing and need an entry that already exists in the
            // array, which holds ids 0 to 19.
            default:
                break;
            }
        }

        // Set screen
        screens[screen].initMenu();
    }

    // Set mode
    public final void setMode(byte mode) {
        this.mode = mode;
    }

    // Get mode
    public final int getMode() {
        return mode;
    }
}
