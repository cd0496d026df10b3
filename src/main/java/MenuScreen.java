import javax.microedition.lcdui.Canvas;

import data.Strings;

// MenuScreen implements the intro, title and menu screens for the game
public final class MenuScreen implements Screen {
    // Game manager reference
    private GameManager canvas;

    // data store
    private SaveData store;

    // The default font
    public static Font font;

    // The number of ticks
    private int count = 0;

    // Options in the menu
    private String[] options;

    // Selected option
    private int selected;

    // current pressed key
    private int key;

    // number of ticks until a held key repeats
    private int keyTicks;

    // Width of text window
    private int textW = 0;

    // Height of text window
    private int textH = 0;

    // Position X of text window
    private int textX = 0;

    // Position Y of text window
    private int textY = 0;

    // The number of items visible at a time
    private int visible;

    // characters of name
    private int[] nameChars = new int[5];

    // Current graphics quality
    private int quality;

    // Flags for blinking arrows in title menu
    private byte[] keyBlink;

    // number of ticks for blinking arrows in title menu
    private byte keyBlinkTicks = 2;

    // previous/next arrow key
    private boolean previousPressed = false;
    private boolean nextPressed = false;

    // skip play sound in top screen on startup
    public static boolean soundStarted = false;

    // boolean to check if an arrow key is still blinking
    boolean pressed = false;

    // Create a menu with GameManager
    public MenuScreen(GameManager canvas, SaveData data) {
        this.canvas = canvas;
        this.store = data;
        // One flag per arrow: index 0 is the previous arrow, index 1 is the next arrow; 1 hides
        // that arrow while it blinks.
        keyBlink = new byte[2];
    }

    // Initialize the menu screen
    public final void initMenu() {
        // Set font
        font = new Font((short) 12, SaveData.fontWidths, (byte) 12, SaveData.fontChars);

        // Set default text options
        textW = 115;
        textH = 120;
        textX = 28;
        textY = 42;
        // Rows that fit are one font height plus 1 pixel apart, matching the row step in
        // paintList; with a 12 pixel font, 120 / 13 gives 9 rows.
        visible = textH / (font.getHeight() + 1);

        // Set options for menu depending on screen
        switch (canvas.screenId()) {
        case 2:
            // Press any key screen
            SoundManager.play(0, false);
            // Lets the title menu skip starting the same sound again right after this screen.
            soundStarted = true;
            return;

        case 3:
            // Title menu
            if (!soundStarted) {
                // Reached only when the previous screen did not start sound 0; otherwise the flag
                // is cleared, so a later return to the title menu plays it again.
                System.out.println("play sound");

                SoundManager.play(0, false);
            } else {
                // Sound already started on the previous screen
                soundStarted = false;
            }

            // resume only while a game is kept
            options = canvas.getMode() == 1 ? 
                new String[]{ "Resume Game", "New Game", "High Score", "Settings", "Instructions", "About" } // in-game
                    : new String[]{ "New Game", "High Score", "Settings", "Instructions", "About" }; // out-of-game

            break;

        case 6:
            // Pause menu
            SoundManager.stopAll();
            options = new String[]{ "Resume Game", "Settings", "Back to Title" };

            break;

        case 4:
        case 5:
            // Settings
            SoundManager.play(7, false);

            // Set options array
            options = new String[2];

            // sound
            options[0] = SoundManager.isSoundEnabled() ? "Sound On" : "Sound Off";

            // vibration
            options[1] = SoundManager.isVibrationEnabled() ? "Vibration On" : "Vibration Off";
            return;

        case 8:
            // Instructions
            SoundManager.play(7, false);

            // The text is broken into lines no wider than textW, and each line becomes one
            // scrollable entry for paintList.
            options = font.wrapText("Remember the evil being hidden underneath the 12 windows. Press the corresponding numbers on your phone to the window number  on the screen. Select two windows at a time to pick the same pair of evil underneath.\n\nIf you select the right pairs, you will get points and time bonus. The bar at the top right fraction indicates the time left. If you run out of time, the game will be over.\nTake your time and be prepared for the Halloween party!\n\nLeft Softkey: Back to Title\nRight Softkey: Pause Menu"
                    .toCharArray(), textW);

            break;

        case 9:
            // About
            SoundManager.play(7, false);

            // Get version
            String v = "Examplesoft\nThe Ghost Pub\n" + getVersion();

            // Update text with version
            v += "\n" + "\nProgram by Examplesoft." + "\n(c) Examplesoft 2006." + "\nAll Rights Reserved." + "\nhttp://corp." + "\nexamplesoft.example";

            // getVersion may return an empty string, which leaves that line blank.
            options = font.wrapText(v.toCharArray(), textW);

            break;

        case 7:
            // High scores
            SoundManager.play(7, false);

            // Score height
            textH = 130;
            textY = 34;

            // This list is 10 pixels taller and starts 8 pixels higher, so with a 12 pixel font it
            // shows 130 / 13 = 10 rows instead of 9.
            visible = textH / (font.getHeight() + 1);
            // paintHighScore pairs these names with getScores by index, so both arrays must have
            // the same length.
            options = store.getScoreNames();

            break;

        case 10:
            // Name entry
            SoundManager.play(7, false);

            // Set choices
            options = new String[1];
            options[0] = "Your Name: ";

            break;

        default:
            // Ignore
            return;
        }
    }

    // Called by the manager before this screen is replaced
    public final void restart() {
        canvas.currentScreen().initMenu();
    }

    // Stop all sounds
    public final void stopMusic() {
        SoundManager.stopAll();
    }

    // Start the music.
    public final void playMusic() {
        switch (canvas.screenId()) {
        case 0:
        case 1:
        case 5:
        case 6:
            // No music on these screens
            return;
        default:
            SoundManager.play(0, false);
            return;
        }
    }

    // Tick the menu screen
    public final void tick() {
        // Depending on the screen...
        switch (canvas.screenId()) {
        case 1:
            // Check if the user has been displayed
            // this screen for more than 20 ticks
            count++;

            // The splash stays for 21 ticks, then moves to the press any key screen.
            if (count > 20) {
                canvas.setScreen((byte) 2);
                return;
            }
            break;

        case 2:
            // Animate blinking text
            count++;
            // count cycles from 0 to 9, and the text shows while count is at most 6, so it is
            // visible for 7 ticks out of 10.
            count %= 10;
            return;

        case 3:
            // undo blinking arrows
            if (pressed) {
                // A left or right press only records the direction and hides its arrow; the
                // selection itself moves here, after the blink.
                if (previousPressed) {
                    keyBlink[0] = 1;
                }

                if (nextPressed) {
                    keyBlink[1] = 1;
                }

                for (int i = 0; i < keyBlink.length; i++) {
                    if (keyBlink[i] == 1) {
                        // Worked timing: the counter goes from 2 to 1 to 0 on the first two ticks
                        // after the press, and the third tick moves the selection and resets the
                        // counter to 2.
                        if (keyBlinkTicks > 0) {
                            keyBlinkTicks--;
                        } else {
                            if (previousPressed) {
                                selected--;
                                previousPressed = false;
                            }
                            if (nextPressed) {
                                selected++;
                                nextPressed = false;
                            }
                            keyBlinkTicks = 2;
                            keyBlink[i] = 0;
                            // Clearing pressed lets handleTitleMenu accept keys again.
                            pressed = false;
                        }
                    }
                }
            }
            // end undo blinking of arrows

            break;

        case 7:
        case 8:
        case 9:
            // Check keys over time
            if (key != -9999 && keyTicks > 0) {
                // keyPressed resets keyTicks to 5, so a held key repeats every 5 ticks, and only
                // on the high score, instructions and about screens.
                keyTicks--;
                // Repeat keys after pressed and held
                if (keyTicks == 0) {
                    // Pass over keystroke
                    keyPressed(key);
                }
            }
            break;

        default:
            break;
        }
    }

    // Paint the menu screen
    public final void paint(ImageCache g) {
        // Depending on the screen...
        switch (canvas.screenId()) {
        case 0:
            paintSoundQuestion(g);
            return;

        case 1:
            paintSplash(g);
            return;

        case 2:
            paintPressAnyKey(g);
            return;

        case 3:
            paintTitleMenu(g);
            return;

        case 4:
        case 5:
            paintSettings(g);
            return;

        case 6:
            paintPause(g);
            return;

        case 7:
            paintHighScore(g);
            return;

        case 8:
            paintInstructions(g);
            return;

        case 9:
            paintAbout(g);
            return;

        case 10:
            paintNameEntry(g);
            break;

        default:
            // Do nothing
            break;
        }
    }

    // Paint the enable sound question
    private void paintSoundQuestion(ImageCache g) {
        paintBackground(g);
        // The shift binds after the subtraction, so this is (208 - height) / 2, a vertically
        // centred line on the 208 pixel high screen.
        font.drawText(g, 88, 208 - font.getHeight() >> 1, "Enable Sound?", (byte) 1);
        paintSoftKeys(g, "Yes", "No");
    }

    // Draw splash screen
    private static void paintSplash(ImageCache g) {
        g.setColorRgb(255, 255, 255);
        // The whole 176 by 208 screen is cleared to white before the logo is drawn.
        g.fillRect(0, 0, 176, 208);

        // Blit the logo centered
        g.drawImage(0, 176 - SpriteData.imageWidths[0] >> 1, 208 - SpriteData.imageHeights[0] >> 1);
    }

    // paint PRESS ANY KEY
    private void paintPressAnyKey(ImageCache g) {
        // Draw background
        SpriteData.drawSprite(g, 1, 0, 0);

        // Blink the text
        if (count <= 6) {
            font.drawText(g, 88, 156, "Press Any Key", (byte) 1);
        }
    }

    // Paint title menu
    private void paintTitleMenu(ImageCache g) {
        // Draw background
        SpriteData.drawSprite(g, 1, 0, 0);
        // Tile 15 is drawn once and then again as a frame right beside it, forming a box twice the
        // tile width that is centred on the 176 pixel screen.
        SpriteData.drawTile(g, 15, (176 - SpriteData.tileWidths[15] * 2) / 2, 159);
        g.drawFrame(10, 29 + SpriteData.tileWidths[15], 159, SpriteData.tileWidths[15], SpriteData.tileHeights[15], SpriteData.tileOffsetX[15], SpriteData.tileOffsetY[15], 1);

        // Draw icon of the selected item centered in the frame
        int icon = getMenuIcon(options[selected]);
        // Centres the icon inside that double width box: the left edge of the box plus half the
        // width left over.
        SpriteData.drawTile(g, icon, (176 - SpriteData.tileWidths[15] * 2) / 2 + (SpriteData.tileWidths[15] * 2 - SpriteData.tileWidths[icon]) / 2, 161);

        // Draw the previous and next arrows
        for (int i = 0; i < 2; i++) {
            // Don't draw if arrow is pressed
            if (keyBlink[i] == 0) {
                // There is no previous arrow on the first item and no next arrow on the last,
                // matching the bounds checked in handleTitleMenu.
                if (i == 0) {
                    // Display previous arrow
                    if (selected != 0) {
                        SpriteData.drawTile(g, 16, 29, 159);
                    }
                } else if (selected != options.length - 1) {
                    // Display next arrow when there are elements left
                    g.drawFrame(10, 29 + SpriteData.tileWidths[15] * 2 - SpriteData.tileWidths[16], 159, SpriteData.tileWidths[16], SpriteData.tileHeights[16], SpriteData.tileOffsetX[16], SpriteData.tileOffsetY[16], 1);
                }
            }
        }

        // Paint soft keys
        paintSoftKeys(g, "Select", "Exit");
    }

    // Icon tile for a title menu item
    private static int getMenuIcon(String s) {
        if (s.equals("Resume Game")) {
            return 10;
        } else if (s.equals("New Game")) {
            return 9;
        } else if (s.equals("High Score")) {
            return 14;
        } else if (s.equals("Settings")) {
            return 11;
        } else if (s.equals("Instructions")) {
            return 12;
        } else if (s.equals("About")) {
            return 13;
        }
        // Labels that are not listed fall back to tile 0.
        return 0;
    }

    // Paint pause menu
    private void paintPause(ImageCache g) {
        paintBackground(g);

        // Centres three rows spaced one font height plus 2 apart; with a 12 pixel font this is 42
        // + (120 - 38) / 2 = 83.
        int sy = textY + ((textH - ((font.getHeight() * 3) + 2)) / 2);

        for (int i = 0; i < 3; i++) {
            font.drawText(g, 88, sy + (i * (font.getHeight() + 2)), options[i], (byte) 1);
        }

        // Markers sit on both sides of the selected row, at x 33 and x 138, one pixel below the
        // top of the text.
        g.drawFrame(7, 138, (sy + 1) + (selected * (font.getHeight() + 2)), SpriteData.tileWidths[8], SpriteData.tileHeights[8], SpriteData.tileOffsetX[8], SpriteData.tileOffsetY[8], 1);
        SpriteData.drawTile(g, 8, 33, (sy + 1) + (selected * (font.getHeight() + 2)));

        // Paint soft keys
        paintSoftKeys(g, "Select", null);
    }

    // Paint hiscore screen
    private void paintHighScore(ImageCache g) {
        // Get hiscores
        int[] scores = store.getScores();
        paintBackground(g);

        // Draw each visible score
        for (int i = selected; i < selected + visible; i++) {
            if (i >= options.length) {
                break;
            }

            // selected is the first visible row here, not a highlighted item, and scores[i] must
            // exist for every name index.
            font.drawText(g, textX + 4, textY + 4 + ((i - selected) * (font.getHeight() + 1)), (i + 1) + ". ");
            font.drawText(g, textX + 4 + 15, textY + 4 + ((i - selected) * (font.getHeight() + 1)), options[i]);
            font.drawText(g, textX + textW, textY + 4 + ((i - selected) * (font.getHeight() + 1)), "" + scores[i], (byte) 2);
        }

        // Draw up and down arrows
        if (options.length > visible) {
            // UP arrow tile depends on being at the top
            SpriteData.drawTile(g, selected != 0 ? 6 : 5, textX + textW, 40);
            // DOWN arrow tile depends on being at the bottom
            g.drawFrame(7, textX + textW, 140, 
                SpriteData.tileWidths[selected != options.length - visible ? 6 : 5], 
                SpriteData.tileHeights[selected != options.length - visible ? 6 : 5], 
                SpriteData.tileOffsetX[selected != options.length - visible ? 6 : 5], 
                SpriteData.tileOffsetY[selected != options.length - visible ? 6 : 5], 
                2);
        }

        // Paint softkeys
        paintSoftKeys(g, null, "Back");
    }

    // Paint instructions
    private void paintInstructions(ImageCache g) {
        // Draw background
        paintBackground(g);

        // Draw instructions
        paintList(g, textX, textY, textW);

        // Draw soft keys
        paintSoftKeys(g, null, "Back");
    }

    // Paint About screen
    private void paintAbout(ImageCache g) {
        paintInstructions(g);
    }

    // Paint Settings screen
    private void paintSettings(ImageCache g) {
        // Draw background
        paintBackground(g);

        // Draw options with select item
        int sy = textY + ((textH - ((font.getHeight() * 2) + 2)) / 2);

        // Relies on the two entry options array that initMenu builds for screens 4 and 5; with a
        // 12 pixel font the rows start at 42 + (120 - 26) / 2 = 89.
        for (int i = 0; i < 2; i++) {
            font.drawText(g, 88, sy + (i * (font.getHeight() + 2)), options[i], (byte) 1);
        }

        // Draw selection markers
        g.drawFrame(7, 138, (sy + 1) + (selected * (font.getHeight() + 2)), SpriteData.tileWidths[8], SpriteData.tileHeights[8], SpriteData.tileOffsetX[8], SpriteData.tileOffsetY[8], 1);

        SpriteData.drawTile(g, 8, 33, (sy + 1) + (selected * (font.getHeight() + 2)));

        // Draw soft keys
        paintSoftKeys(g, "Select", "Confirm");
    }

    // Paint name entry screen
    private void paintNameEntry(ImageCache g) {
        // Paint background
        paintBackground(g);

        // Draw name prompt
        font.drawText(g, 88, textY + 4 + ((font.getHeight() + 1) * 3), options[0], (byte) 1);

        // Get base x position
        int x = textX + (textW >> 1) - 24;

        // Draw arrow above the selected letter
        g.drawFrame(7, x + (selected * 12) - 4, textY + 4 + ((font.getHeight() + 1) * 4) + 4, SpriteData.tileWidths[7], SpriteData.tileHeights[7], SpriteData.tileOffsetX[7], SpriteData.tileOffsetY[7], 2);

        // Draw name
        for (int i = 0; i < nameChars.length; i++) {
            // nameChars holds indexes 0 to 26 into this 27 character alphabet, whose last
            // character is a space. Letters sit 12 pixels apart from x = 28 + 57 - 24 = 61, so the
            // five letters span 60 pixels and end near the front arrow at x + 57.
            font.drawText(g, x + (i * 12), textY + 4 + ((font.getHeight() + 1) * 5), "" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(nameChars[i]), (byte) 1);
        }

        // Draw arrow below the selected letter
        SpriteData.drawTile(g, 7, x + (selected * 12) - 4, textY + 4 + ((font.getHeight() + 1) * 6) + 1);

        // Draw back arrow
        g.drawFrame(7, x - 15, (textY + 4) + ((font.getHeight() + 1) * 5) + 1, SpriteData.tileWidths[8], SpriteData.tileHeights[8], SpriteData.tileOffsetX[8], SpriteData.tileOffsetY[8], 1);

        // Draw front arrow
        SpriteData.drawTile(g, 8, x + 60 - 3, textY + 4 + ((font.getHeight() + 1) * 5) + 1);

        // Draw soft keys
        paintSoftKeys(g, "Confirm", null);
    }

    // Paint plain text list
    private void paintList(ImageCache g, int x, int y, int w) {
        // Draw each option
        for (int i = selected; i < selected + visible; i++) {
            // Stops early when fewer entries remain than visible rows; handleContent keeps
            // selected between 0 and options.length - visible.
            if (i >= options.length) {
                break;
            }

            font.drawText(g, x, y + ((i - selected) * (font.getHeight() + 1)), options[i]);
        }

        // Draw up and down arrows
        if (options.length > visible) {
            // UP arrow tile depends on being at the top
            SpriteData.drawTile(g, selected != 0 ? 6 : 5, x + w, 40);

            // DOWN arrow tile depends on being at the bottom
            g.drawFrame(7, x + w, 140, 
                SpriteData.tileWidths[selected != options.length - visible ? 6 : 5], 
                SpriteData.tileHeights[selected != options.length - visible ? 6 : 5], 
                SpriteData.tileOffsetX[selected != options.length - visible ? 6 : 5], 
                SpriteData.tileOffsetY[selected != options.length - visible ? 6 : 5],                                            
                2);
        }
    }

    // Paint background for intro screens
    private void paintBackground(ImageCache g) {
        // Draw background
        SpriteData.drawSprite(g, 3, 0, 0);

        // Draw footer
        SpriteData.drawSprite(g, 6, (176 - SpriteData.imageWidths[6]) / 2, 208 - SpriteData.imageHeights[6]);

        // Draw screen title
        switch (canvas.screenId()) {
        case 4:
        case 5:
            // Each title tile is centred horizontally and drawn at the top edge of the footer
            // image.
            SpriteData.drawTile(g, 2, (176 - SpriteData.tileWidths[2]) / 2, 208 - SpriteData.imageHeights[6]);
            break;
        case 6:
            SpriteData.drawTile(g, 4, (176 - SpriteData.tileWidths[4]) / 2, 208 - SpriteData.imageHeights[6]);
            break;
        case 7:
        case 10:
            SpriteData.drawTile(g, 3, (176 - SpriteData.tileWidths[3]) / 2, 208 - SpriteData.imageHeights[6]);
            break;
        case 8:
            SpriteData.drawTile(g, 0, (176 - SpriteData.tileWidths[0]) / 2, 208 - SpriteData.imageHeights[6]);
            break;
        case 9:
            SpriteData.drawTile(g, 1, (176 - SpriteData.tileWidths[1]) / 2, 208 - SpriteData.imageHeights[6]);
            break;
        default:
            break;
        }
    }

    // Paint the default 2 soft keys
    private static void paintSoftKeys(ImageCache g, String left, String right) {
        // Draw left soft key
        if (left != null) {
            // Only whether a label is null matters here; the label text itself is never drawn.
            SpriteData.drawTile(g, 17, 0, 208 - SpriteData.tileHeights[17]);
        }

        // Draw right soft key
        if (right != null) {
            // "Exit" and "No" get tile 18 on the right, and every other right label gets tile 19.
            if (!right.equals("Exit") && !right.equals("No")) {
                SpriteData.drawTile(g, 19, 176 - SpriteData.tileWidths[19], 208 - SpriteData.tileHeights[19]);
            } else {
                SpriteData.drawTile(g, 18, 176 - SpriteData.tileWidths[18], 208 - SpriteData.tileHeights[18]);
            }
        }
    }

    // Release all pressed keys
    public final void releaseKeys() {
        // Stop keys
        key = -9999;
    }

    // Handle key pressing for the menu screen
    public final void keyPressed(int k) {
        // Save keystroke
        key = k;
        // Every key starts the repeat countdown, but tick counts it down only on screens 7, 8 and
        // 9.
        keyTicks = 5;

        // Check depending on screen
        switch (canvas.screenId()) {
        case 0:
            handleSoundQuestion(k);
            return;

        case 1:
            return;

        case 2:
            // Go to title menu
            canvas.setScreen((byte) 3);
            return;

        case 3:
            handleTitleMenu(k);
            return;

        case 4:
        case 5:
            handleSettings(k);
            return;

        case 6:
            handlePause(k);
            return;

        case 7:
        case 8:
        case 9:
            handleContent(k);
            return;

        case 10:
            handleNameEntry(k);
            break;

        default:
            // Do nothing
            break;
        }
    }

    // Yes No menu
    private void handleSoundQuestion(int keyCode) {
        boolean sound = false;
        switch (keyCode) {
        // Yes
        case 21:
            // There is no break here: after setting sound to true, 21 falls into the 22 branch, so
            // both keys store the choice and go to the splash screen.
            sound = true;
        // No
        case 22:
            SoundManager.setSoundEnabled(sound);
            canvas.setScreen((byte) 1);
            break;
        default:
            // Do nothing
            break;
        }
    }

    // Handle keys for settings menu
    private void handleSettings(int keyCode) {
        // Check which key
        switch (keyCode) {
        case Canvas.UP:
        case Canvas.KEY_NUM2:
            // can move up
            if (selected > 0) {
                selected--;
            }
            break;
        case Canvas.DOWN:
        case Canvas.KEY_NUM8:
            // can move down
            if (selected < options.length - 1) {
                selected++;
            }
            break;

        case 20:
        case 21:
        case Canvas.KEY_NUM5:
            // Toggles only change the label text. Nothing reaches SoundManager until key 22,
            // except that switching vibration on vibrates once at once.
            if (selected == 0) {
                // sound
                if (options[0].endsWith(" Off")) {
                    // Change to sound on
                    options[0] = "Sound On";
                } else {
                    // Change to sound off
                    options[0] = "Sound Off";
                }
            } else if (selected == 1) {
                // vibration
                if (options[1].endsWith(" Off")) {
                    // Change to vibration on
                    options[1] = "Vibration On";
                    // Start vibration
                    SoundManager.vibrate();
                } else {
                    // Change to vibration off
                    options[1] = "Vibration Off";
                }
            } else if (selected == 2) {
                // Cycle graphics profile
                quality = (quality + 1) % 3;

                // Update menu option
                options[2] = "Quality " + Strings.qualities[quality];
            }

            break;
        // Compares each label with the current SoundManager state and changes only what differs,
        // then saves and leaves.
        case 22:
            // Save sound changes
            boolean s = SoundManager.isSoundEnabled();

            // Set sound on
            if (!s && options[0].endsWith(" On")) {
                SoundManager.setSoundEnabled(true);
            } else if (s && options[0].endsWith(" Off")) {
                SoundManager.setSoundEnabled(false);
            }

            // Save vibration changes
            boolean vib = SoundManager.isVibrationEnabled();

            if (!vib && options[1].endsWith(" On")) {
                SoundManager.setVibrationEnabled(true);
            } else if (vib && options[1].endsWith(" Off")) {
                SoundManager.setVibrationEnabled(false);
            }

            // quality
            SaveData.setQuality(quality);

            // Save settings
            SaveData.save();

            switch (canvas.screenId()) {
            case 4:
                // Back to title menu
                canvas.setScreen((byte) 3);
                break;

            // Screen 5 was opened from the pause menu, so it returns there; screen 4 returns to
            // the title menu.
            case 5:
                // Back to pause menu
                SoundManager.stopAll();
                canvas.setScreen((byte) 6);
                break;

            default:
                // Do nothing
                break;
            }
            break;
        default:
            // Do Nothing
            break;
        }
    }

    // user presses key in title menu
    private void handleTitleMenu(int keyCode) {
        // Ignore keys while an arrow blinks
        if (!pressed) {
            switch (keyCode) {
            case Canvas.LEFT:
            case Canvas.KEY_NUM4:
                // can move back, the move happens after the arrow blinked
                if (selected > 0) {
                    // Only the flag is set here; the break reaches pressed = true below, and tick
                    // applies the move.
                    previousPressed = true;
                    break;
                }
                // At the first item the key is ignored and no blink starts.
                return;
            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:
                // can move forward, the move happens after the arrow blinked
                if (selected < options.length - 1) {
                    nextPressed = true;
                    break;
                }
                return;
            case 20:
            case 21:
            case Canvas.KEY_NUM5:
                // Check item selected
                String s = options[selected];

                // Resume sets mode 2, so GameManager reuses the kept game screen instead of
                // creating a new one.
                if (s.equals("Resume Game")) {
                    // Set resume mode
                    canvas.setMode((byte) 2);

                    // Stop any possible music
                    SoundManager.stopAll();

                    canvas.currentScreen().initMenu();

                    // Clean memory
                    System.gc();

                    // Start play screen
                    canvas.setScreen((byte) 11);
                } else if (s.equals("New Game")) {
                    // Set new game mode
                    canvas.setMode((byte) 0);

                    // Stop any possible music
                    SoundManager.stopAll();

                    canvas.currentScreen().initMenu();

                    // Clean memory
                    System.gc();

                    // Start play screen
                    canvas.setScreen((byte) 11);
                } else if (s.equals("High Score")) {
                    // Start hiscore screen
                    canvas.setScreen((byte) 7);
                } else if (s.equals("Settings")) {
                    // Start settings
                    canvas.setScreen((byte) 4);
                } else if (s.equals("Instructions")) {
                    // Start instructions screen
                    canvas.setScreen((byte) 8);
                } else if (s.equals("About")) {
                    // Start about screen
                    canvas.setScreen((byte) 9);
                }

                return;
            case 22:
                // Exit game
                SoundManager.stopAll();
                canvas.quit();
                return;
            default:
                // Do Nothing
                return;
            }

            // Reached only after a left or right move was accepted, and blocks further title keys
            // until tick finishes the blink.
            pressed = true;
        }
    }

    // user presses key in pause screen
    private void handlePause(int keyCode) {
        switch (keyCode) {

        case Canvas.UP:
        case Canvas.KEY_NUM2:
            // can move up, so we move the selection up
            if (selected > 0) {
                selected--;
            }
            break;
        case Canvas.DOWN:
        case Canvas.KEY_NUM8:
            // can move down, so we move the selection down
            if (selected < options.length - 1) {
                selected++;
            }
            break;
        case 20:
        case 21:
        case Canvas.KEY_NUM5:
            // "Back to Title" sets mode 1 before switching, so the outgoing screen is kept and the
            // title menu offers "Resume Game".
            String s = options[selected];

            if (s.equals("Resume Game")) {
                // Set resume mode
                canvas.setMode((byte) 2);

                // Stop any possible music
                SoundManager.stopAll();

                canvas.currentScreen().initMenu();

                // Clean up memory
                System.gc();

                // Start game screen
                canvas.setScreen((byte) 11);
            } else if (s.equals("Settings")) {
                // Start settings
                canvas.setScreen((byte) 5);
            } else if (s.equals("Back to Title")) {
                // Keep the game while at the title menu
                canvas.setMode((byte) 1);

                // Start title menu
                canvas.setScreen((byte) 3);
            }

            break;
        default:
            // Do Nothing
            break;
        }
    }

    // Handle keys for hiscore, instructions and about screens
    private void handleContent(int keyCode) {
        // Check which key
        switch (keyCode) {
        case Canvas.UP:
        case Canvas.KEY_NUM2:
            // can move up
            if (selected > 0) {
                selected--;
            }
            break;
        // Scrolling down stops once the last row is visible, with selected at most options.length
        // - visible; with 20 lines and 9 rows that is 11, and shorter lists never scroll.
        case Canvas.DOWN:
        case Canvas.KEY_NUM8:
            // can move down
            if (selected < options.length - visible) {
                selected++;
            }
            break;
        case 22:
            // Go back to title menu
            canvas.setScreen((byte) 3);
            break;
        default:
            // Do nothing
            break;
        }
    }

    // Handle keys for name entry
    private void handleNameEntry(int keyCode) {
        // Check key
        switch (keyCode) {
        // Adding the alphabet length before subtracting keeps the index from going negative, so 0
        // wraps to 26, the space.
        case Canvas.UP:
        case Canvas.KEY_NUM2:
            // Previous letter, wrap around
            nameChars[selected] = ((nameChars[selected] + "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length()) - 1) % "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length();
            break;
        // 26 wraps back to 0.
        case Canvas.DOWN:
        case Canvas.KEY_NUM8:
            // Next letter, wrap around
            nameChars[selected] = (nameChars[selected] + 1) % "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length();
            break;
        case Canvas.LEFT:
        case Canvas.KEY_NUM4:

            if (selected > 0) {
                selected--;
            }
            break;
        case Canvas.RIGHT:
        case Canvas.KEY_NUM6:
            if (selected < (nameChars.length - 1)) {
                selected++;
            }
            break;
        case 20:
        case 21:
        case Canvas.KEY_NUM5:
            // Get characters
            String s = "";

            // The name is always 5 characters long, trailing spaces included.
            for (int i = 0; i < nameChars.length; i++) {
                s += "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(nameChars[i]);
            }

            // Add name to scores
            store.addScore(s);

            // Go to hiscore screen
            canvas.setScreen((byte) 7);
            break;
        default:
            // Do nothing
            break;
        }
    }

    // Return version when properly formatted
    private String getVersion() {
        // Get version
        String version = canvas.getAppProperty("MIDlet-Version");

        // Check if version is null or empty
        if (version == null || version.trim().equals("") || version.length() < 2 || version.charAt(1) != '.') {
            // A version passes only if its second character is a dot: "1.0.2" becomes "V.1.0.2",
            // while "10.1" or a one character value gives an empty string.
            return "";
        }

        return "V." + version;
    }
}
