// Screen is one screen of the game, ticked, painted and given keys by the GameCanvas
public interface Screen {
    // Initialize the screen when it is shown
    void initMenu();

    // Called before the screen is replaced
    void restart();

    // Stop the sounds when the canvas is hidden
    void stopMusic();

    // Start the music when the canvas is shown
    void playMusic();

    // Advance the screen by one tick
    void tick();

    // Paint the screen
    void paint(ImageCache g);

    // Release all pressed keys
    void releaseKeys();

    // Handle a pressed key
    void keyPressed(int k);
}
