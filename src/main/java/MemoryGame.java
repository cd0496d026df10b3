/*
 * Runs one round of a twelve-tile pair-matching game: it deals six pairs, shows them face up for a
 * while, then lets the player flip tiles with the keypad while an energy bar drains. Input, the
 * per-tick state machine and painting share the fields phase, done, firstPick, secondPick, energy
 * and streak. keyPressed records picks, tick() advances tile animations and scores pairs through
 * scorePair, and paint() draws whatever the current phase and flags say. Clearing a stage leads
 * into the next, harder stage. Running out of energy ends in a game-over phase that waits for a
 * key before it switches screens.
 */
import javax.microedition.lcdui.Canvas;

public final class MemoryGame implements Screen {
    private GameManager game;
    private SaveData save;

    /**
     * Current step of the state machine, written only by setState: 0 pre-show countdown, 1 tiles
     * revealed, 2 tiles turned back, 3 waiting for picks, 5 resolving a pair, 6 stage cleared, 7
     * out of energy, 8 auto-resolving the final pair.
     */
    private byte phase;
    /**
     * Tick countdown used by phases 0, 1 and 5; setState reloads it with 10 or revealTime.
     */
    private int delay;
    /**
     * Ticks that the tiles stay face up in phase 1; nextStage shortens it by 5 per stage down to a
     * floor of 5 (50, 45, ... 5).
     */
    private int revealTime = 50;
    /**
     * Board tiles in keypad order, rebuilt and shuffled by startStage for every stage.
     */
    private Actor[] tiles = new Actor[12];
    /**
     * Board indices of the first and second tile of the current pick; -1 means no pick is held,
     * and hasSelection needs both to be set.
     */
    private int firstPick = -1;
    private int secondPick = -1;

    private int stage;
    /**
     * Remaining energy on a 0..560 scale; it drains each idle tick in phase 3, a match adds to it
     * and a mismatch subtracts 120, so it can go below zero.
     */
    private long energy;
    /**
     * Consecutive matches in this stage; it raises pair points and, at 6, selects the
     * perfect-stage sound.
     */
    private int streak;

    private Font font;

    public static final byte[] fontWidths = { 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 5 };
    public static final char[] fontChars = "0123456789=".toCharArray();

    /**
     * Which of the six ambient slot animations (sprite ids 0..5) are playing; at most three are
     * active at once, tracked by activeSlots.
     */
    private boolean[] slotActive = { false, false, false, false, false, false };
    public static final int[] slotX = { 146, 1, 2, 152, 71, 63 };
    public static final int[] slotY = { 144, 51, 126, 51, 137, 178 };

    private boolean soundPlayed = false;
    private int blinkCounter = 0;

    /**
     * Copies of the pick indices, taken before scoring, that settlePair works on.
     */
    int matchA;
    int matchB;
    /**
     * Shared completion flag whose meaning changes with the phase: all tiles finished animating
     * (phases 1, 2, 6), no flip pending so input is allowed (3), a pair is resolved (5, 8) or the
     * game-over animation has ended (7).
     */
    boolean done;
    /**
     * True while the score popup for a match is animating; updateScoreDigits clears it once the
     * last digit and sprite 36 have finished.
     */
    boolean matched;
    boolean celebrating;
    byte lastPick = -1;
    /**
     * Counter stepped by advanceBlink; starting at 8 makes the first call vibrate at once.
     */
    public byte blinkStep = 8;
    int activeSlots = 0;
    /**
     * Tile positions in a 3-wide, 4-high grid, row by row, matching the keypad layout 1-9, *, 0,
     * #.
     */
    public static final int[] tileX = { 28, 69, 111, 26, 69, 112, 22, 69, 114, 19, 68, 115 };
    public static final int[] tileY = { 53, 51, 53, 83, 80, 83, 115, 113, 115, 149, 151, 149 };
      
    private boolean showTimer;
    private int flashCounter;
    /**
     * Energy level at or below which the bar flashes; set to a quarter of the starting 560, which
     * is 140.
     */
    private int threshold;


    /**
     * Per-position state of the score-popup digits, for up to ten digits. They are kept per
     * position because equal digits share one animation id (38 + digit), so a value such as 100
     * needs separate frame, tick and finished values for each of its zeros.
     */
    private static int[] digitValues = new int[ 10 ];
    private static int[] digitFrames = new int[ 10 ];
    private static boolean[] digitFinished = new boolean[ 10 ];
    private static int[] digitTicks = new int[ 10 ];

    byte digitCount;
    byte digitsShown = 0;
    int labelOffsetX, labelOffsetY, labelWidth;

    private byte labelFrame = 0;

    /**
     * Positions of the twelve label cells painted over the board after a stage or the game ends,
     * in the same grid order as the tiles.
     */
    public static final int[] labelX = { 32, 72, 114, 29, 71, 115, 26, 71, 117, 23, 69, 118 };
    public static final int[] labelY = { 55, 53, 55, 85, 83, 85, 117, 115, 117, 151, 151, 151 };
    
    /**
     * Eight 12-cell frames (96 entries), indexed by labelFrame * 12 + cell, that decide which
     * label cells are lit during the stage-clear celebration.
     */
    public static final boolean[] labelLit = { true, true, true, true, true, true, true,
        true, true, true, true, true, true, true, true, true, true, true, true, false,
        true, false, true, false, true, true, true, true, false, true, false, false, 
        false, false, true, false, true, false, true, false, false, false, false, false, 
        false, false, true, false, false, false, false, false, false, false, false, false, 
        false, false, true, false, false, false, false, false, false, false, false, true, 
        false, true, true, true, false, false, false, false, true, false, true, true, true,
        true, true, true, false, true, false, true, true, true, true, true, true, true,
        true, true };


    /**
     * Stage tuning shared as statics: points for the last pair, points per pair at this stage, and
     * energy lost per idle tick.
     */
    private static int pairPoints, basePoints, drainRate;

        public final void initMenu() {
                // Mode 0 starts a fresh stage from the current stage counter; mode 2 only resets
                // the mode to 0 and leaves the board and phase as they are.
                switch(game.getMode()) {
                case 0:              
                startStage();
                break;

                case 2:
                game.setMode( (byte) 0 );

                return;
                }
        }

        public final void playMusic() {}

        /**
         * Besides silencing sound, this switches the game to mode 1 and screen 6, the same target
         * soft key 22 uses, but it keeps the cached images.
         */
        public final void stopMusic() {
                SoundManager.stopAll();
                game.setMode( (byte) 1 );
                game.setScreen( (byte) 6 );
        }

        public final void restart() {}



        /**
         * Moves each picked tile that is in state 2, the state markMatched sets, on to state 3;
         * tiles that checkPair turned back to 0 are left alone.
         */
        private void settlePair() {
                if (tiles[matchA].state  == 2)
                     tiles[matchA].setState( (byte) 3 );
                if (tiles[matchB].state  == 2)
                     tiles[matchB].setState( (byte) 3 );
        }

        // When exactly two face-down tiles remain and they match, select them.
        private boolean findLastPair() {
                int unflipped = 0;
                int[] unflippedIndices = new int[2];
                int indexCount = 0;

                for( int i = 0; i < 12; i++ ) {
                    if (tiles[i].state  == 0) {
                        unflipped++;
                        // Only the first two face-down indices are stored, but counting goes on,
                        // so three or more face-down tiles still fail the test below.
                        if (indexCount < 2)
                             unflippedIndices[indexCount++] = i;
                    }
                }

                if (unflipped == 2 &&
                    tiles[unflippedIndices[0]].type  ==
                    tiles[unflippedIndices[1]].type ) {
                    firstPick = unflippedIndices[0];
                    secondPick = unflippedIndices[1];
                    return true;
                }

                return false;
        }


        public final void tick() {
                // Advances one frame of the current phase, then updates the ambient slots and the
                // low-energy flash, whatever phase ran.
                switch(phase) {


                case 0:
                    // Phase 0 waits 10 ticks after startStage, then reveals every tile.
                    if (delay > 0) {
                        if (--delay == 0)
                            setState( (byte) 1 );
                    }

                break;              
    
                
                case 1:
                    for( byte i = 0; i < 12; i++) {
                        tiles[i].update();
                        // done takes the value of the last tile updated, so the loop ends up
                        // reporting tile 11's state.
                        done = tiles[i].isDone();
                    }
                   
                    // The reveal delay counts down only once the flip animation reports done;
                    // reaching zero turns all tiles back.
                    if (done) {
                        if (delay > 0) {
                            if (--delay == 0)
                                setState( (byte) 2 );
                        }
                    }

                break;


                case 2:
                    for( byte i = 0; i < 12; i++) {
                        tiles[i].update();
                        done = tiles[i].isDone();
                    }
                   
                    // When the turn-back ends, phase 3 starts with done true, so input is accepted
                    // and energy starts to drain.
                    if (done) {
                        setState( (byte) 3 );
                    }
                    else {
                        // Vibrates on every tick of the turn-back, but plays the sound only once
                        // because setState cleared soundPlayed.
                        SoundManager.vibrate();

                        if (!soundPlayed) {
                            SoundManager.play(1, false);

                            soundPlayed = true;
                        }
                    }
    
                break;
    

                case 3:
                                
                    // Energy drains only while no flip is pending; a flip in progress sets done
                    // false and pauses the drain. With drainRate 1, full energy lasts 560 idle
                    // ticks.
                    if (done) {
                        if (energy > 0) {
                            energy -= drainRate;
                        }

                        if (isOutOfEnergy())
                            setState( (byte) 7 );
                    }
                    else {
                        // Animates the tile just picked; only when it finishes and both picks are
                        // held does the pair go to phase 5 for judging.
                        tiles[lastPick].update();
                        done = tiles[lastPick].isDone();

                        if (hasSelection() && done)
                            setState( (byte) 5 );
                    }

                break;
                

                case 5:
                    // Phase 5 holds the two face-up tiles for 10 ticks, then scores them once on
                    // the tick delay reaches zero. scorePair leaves done false, so the branches
                    // below pick up in the same tick.
                    if (delay > 0) {
                        if (--delay == 0) {
                            if (done) {
                                matchA = firstPick;
                                matchB = secondPick;
                                if(scorePair())
                                    SoundManager.vibrate();
                                settlePair();
                            } 
                        }
                    }

                    // After scoring, a match plays the points popup until updateScoreDigits sets
                    // done, and a mismatch animates both tiles back until both finish. The tick
                    // after done, the picks are cleared and setState(3) checks for a final pair.
                    if (delay <= 0) {
                        if (done) {
                            firstPick = -1;
                            secondPick = -1;
                            setState( (byte) 3 );
                        }
                        else if (matched) {

                            updateScoreDigits();

                            if (!soundPlayed) {
                                SoundManager.play( 5, false );

                                soundPlayed = true;
                            }
                        }

                        else {

                            tiles[firstPick].update();
                            tiles[secondPick].update();

                            if (tiles[firstPick].isDone() && tiles[secondPick].isDone())
                                done = true;

                            if (!soundPlayed) {
                                SoundManager.play( 6, false );

                                soundPlayed = true;
                            }
                        }
                    }
                 
                break;


                case 6:

                    if (done) {
                        // Phase 6 first waits for the tiles to finish the animation setState(6)
                        // started, then plays the celebration (sprite 62), then sprite 63, and
                        // only then moves to the next stage.
                        if (celebrating) {

                            // Cycles the lit-label frame through 0..7 to index labelLit.
                            if (labelFrame == 7)
                                labelFrame = 0;
                            else
                                labelFrame++;

                            SpriteData.stepAnimation( 62, false );
                            if (SpriteData.isFlag( 62 ))
                            {
                                celebrating = false;
                                labelFrame = 0;
                            }
        
            
                            if (!soundPlayed) {
                                // A streak of 6 means all six pairs of the stage matched without a
                                // miss, which selects sound 8 instead of 2.
                                SoundManager.play(streak == 6 ? 8 : 2, false );
                                soundPlayed = true;
                            }

                            advanceBlink();
                        }
                        else {

                            SpriteData.stepAnimation( 63, false );
                            if (SpriteData.isFlag( 63 )) {
                                // nextStage ends inside startStage's setState(0), and setState(1)
                                // then overrides it, so later stages skip the 10-tick pre-show
                                // countdown.
                                nextStage();
                                setState( (byte) 1 );
                            }
                        }
                    }
                    else {
                        for( byte i = 0; i < 12; i++) {
                            tiles[i].update();
                            done = tiles[i].isDone();
                        }
                   
                        if (done) {
                            celebrating = true;
                        }
                    }
    
                break;


                case 7:
                    // Once the game-over sprite 64 has finished, blinkCounter cycles 0..9 to blink
                    // the "Press Any Key" prompt.
                    if (done) {
                        blinkCounter++;
                        blinkCounter %= 10;
                    }
                    else {
                        SpriteData.stepAnimation( 64, false );

                        if (SpriteData.isFlag( 64 )) 
                            done = true;

                        if (!soundPlayed) {
                            SoundManager.play( 3, false );
                            soundPlayed = true;
                        }


                        advanceBlink();
                    }

                break;
             

                case 8:
                    // Phase 8 animates the final two tiles that setState(8) flipped, scores them
                    // and sets done. It then shows the points popup while matched is true, and the
                    // stage-clear phase 6 follows once the popup ends. setState(6) is reached only
                    // from here.
                    if (done) {
                        if (matched) {

                            updateScoreDigits();

                            if (!soundPlayed) {
                                SoundManager.play( 5, false );
                                soundPlayed = true;
                            }
                        }
                        else {
                            firstPick = -1;
                            secondPick = -1;            
                            setState( (byte) 6 );
                        }
                    }
                    else {
                        tiles[firstPick].update();
                        tiles[secondPick].update();

                        if (tiles[firstPick].isDone() && tiles[secondPick].isDone() ) {
                            matchA = firstPick;
                            matchB = secondPick;
                            if (scorePair())
                                SoundManager.vibrate();
                            settlePair();
                            done = true;
                        }
                    }
                    
                break;
                }


                // The energy flash runs only in the playing phases 3, 5 and 8; any other phase
                // hides it.
                updateSlots();

                if (phase != 3 && phase != 5 && phase != 8) {
                    showTimer = false;

                    return;
                }

                // At or below threshold, flashCounter cycles 0..9 and paint hides the bar on
                // counts 7..9, so it blinks off for 3 ticks in 10.
                if (energy <= threshold) {
                    showTimer = true;
  
                    tickFlash( showTimer );

                    return;
                }
                

                showTimer = false;

                tickFlash( showTimer );

                // Above threshold the counter is reset, so a new low-energy spell always starts
                // its blink from 0.
                flashCounter = 0;
        }


        private void tickFlash( boolean flag ) {
                if (flag) {
                    // flashCounter wraps to 0 after 9.
                    flashCounter++;
                    flashCounter %= 10;
                }
        }


        private void advanceBlink() {
                // Vibrates once and restarts every 9 calls: 8 resets to 0 with a vibration, then
                // 0..7 just count up.
                if (blinkStep >= 8) {
                    blinkStep = 0;

                    SoundManager.vibrate();

                    return;
                }

                blinkStep++;
        }


        // Plays the active slot animations and randomly activates idle ones.
        private void updateSlots() {
                // Phase 6 steps the alternate slot sprites 6..11, phase 7 freezes them, and every
                // other phase steps sprites 0..5. A slot that finishes is reset and freed.
                switch(phase) {

                case 6:
                    for( byte i = 0; i < slotActive.length; i++) {
                        SpriteData.stepAnimation( 6 + i, false);
                    }
    
                break;
    

                case 7:
    
                return;
    

                default:
                    for( byte i = 0; i < slotActive.length; i++) { 
              
                        if(slotActive[i]) {
                            SpriteData.stepAnimation( 0 + i, false);

                            if(!SpriteData.isFlag( 0 + i))
                                continue;

                            SpriteData.resetState( 0 + i);
                            SpriteData.clearFlag( 0 + i);

                            slotActive[i] = false;
                            activeSlots--;
                        }
            
                        else {
                            // A free slot is started only while fewer than three are running; the
                            // start happens when randomInt(5000) returns a value below 500.
                            if (activeSlots >= 3)
                                continue;
                            slotActive[i] = GameManager.randomInt( 5000 ) < 500;
                            if (slotActive[i])
                                activeSlots++;
                        }
                    }
             
                break;
                }
        }


        public final void paint( ImageCache gfx ) {
                // Draws back to front: HUD, tiles, slot sprites, tile overlays, points popups,
                // score, energy bar, then the end-of-stage or game-over layers. The board and
                // overlays are left out in phase 7.
                paintHud( gfx );
                
                if (phase != 7)
                    for(byte i = 0; i < 12; i++)
                        tiles[i].draw( gfx );

                paintSlots( gfx );


                if (phase != 7) {
                    for( byte i = 0; i < 12; ++i){
                        tiles[i].drawOverlay( gfx );
                    }
                }

                if (matched) {
                    paintPoints( gfx, firstPick, tiles[firstPick].getPosX(),
                        tiles[firstPick].getPosY() - 5 );
                    paintPoints( gfx, secondPick, tiles[secondPick].getPosX(),
                        tiles[secondPick].getPosY() - 5 );
                }

                paintScore( gfx );
 
                // The bar is drawn unless flashing is on and flashCounter is past 6.
                if (phase != 7 && (flashCounter <= 6 || !showTimer)) {
                    paintEnergy( gfx );
                }


                // The stage-clear labels and status sprite wait until the phase-6 tiles have
                // finished their animation.
                if (phase == 6 && done) {
                    paintLabels( gfx );
                    paintStatus( gfx, 88, 104 );
                }

                if (phase == 7) {
                    paintLabels( gfx );
                    paintPressAnyKey( gfx, 88, 104 );
                }
        }


        private void paintHud( ImageCache gfx ) {
                // Frame sprites and decorative tiles at fixed positions. 176 is used as the right
                // edge: image 5 is placed so it ends exactly at x = 176.
                SpriteData.drawSprite(gfx,  3,  0,  0 );

                SpriteData.drawSprite(gfx,  2,  8,  19 );

		gfx.drawPreservingClip( 2, 8 +
                  SpriteData.imageWidths[2], 19, 1 );

                SpriteData.drawSprite(gfx,  4,  4,  12 );
                SpriteData.drawSprite(gfx,  4,  4,  24 );
                SpriteData.drawSprite(gfx,  4,  4,  36 );

                SpriteData.drawSprite(gfx,  4,  19,  12 );
                SpriteData.drawSprite(gfx,  4,  19,  24 );


                SpriteData.drawSprite(gfx,  5,  0,  0 );

                SpriteData.drawSprite(gfx,  4,  157,  6 );
                SpriteData.drawSprite(gfx,  4,  157,  18 );
                SpriteData.drawSprite(gfx,  4,  157,  30 );


		gfx.drawPreservingClip( 5, 176 - 
                  SpriteData.imageWidths[5], 0, 1 );


                if (phase != 7) {
                    // These board decorations are hidden on the game-over screen.
                    SpriteData.drawTile( gfx, 81, 43, 43 );
                    SpriteData.drawTile( gfx, 81, 125, 43 );
                    SpriteData.drawTile( gfx, 82, 82, 34 );
                }
        }


        // Draws the score left-padded with zeros to seven digits.
        private void paintScore( ImageCache gfx ) {
                // Pads with zeros to seven characters, for example 1234 becomes "0001234". A score
                // already seven digits or longer is drawn as is, because the loop bound 7 - length
                // is then zero or negative.
                String digits = Integer.toString( save.score );
                String text = digits;
   
                for (int i = 0; i < (7 - digits.length()); i++)
                    text = new StringBuffer().append("0").append(text).toString();

                font.drawText( gfx,  16,  3,  text );
        }


        private void paintEnergy( ImageCache gfx ) {
                final byte segments = 14;
                final int bars;
  
                // Rounds up to whole bars, so any positive energy shows at least one. For example,
                // 560 gives 14 bars exactly, 300 gives 4200 / 560 = 7 plus 1 = 8, and 1 gives 0 +
                // 1 = 1. Energy at or below zero shows none.
                if (energy <= 0)
                     bars = 0;
                else
                     bars = (int) ((energy * segments)/ 560L + (energy == 560L ? 0 : 1));

                final int startX = 106;

                // Bars are laid out left to right from x = 106, each one tile-53 width apart.
                for (int i = 0; i < bars; ++i)
                    SpriteData.drawTile( gfx, 53,
                      startX + i * SpriteData.tileWidths[53], 4 );
        }


        private void prepareScoreDigits( int value ) {
                // Splits the points value into decimal digits for the popup. For example, 70 gives
                // digitCount 2 and digitValues {7, 0}, animated with sprites 45 and 38. Points are
                // always at least 50, so the popup has at least two digits.
                digitCount = (byte) new StringBuffer().append(
                  "").append( value ).toString().toCharArray().length;

                digitsShown = 0;

                char[] chars = new StringBuffer().append(
                  "").append( value ).toString().toCharArray();

                // The popup is sprite 37, one pixel of spacing, then each digit sprite; the total
                // width is summed for centering.
                labelWidth = SpriteData.animationWidths[37] + 1;

                for (int i = 0; i < digitCount; ++i) {
                    digitValues[i] = Integer.parseInt( String.valueOf(chars[i]) );

                    labelWidth += SpriteData.animationWidths[38 + digitValues[i]];

                    digitFrames[i] = 0;

                    digitFinished[i] = false;

                    digitTicks[i] = 0;
                }

                // Sprite 36 is centered horizontally over the whole popup and vertically against
                // sprite 37.
                labelOffsetX = (labelWidth - SpriteData.animationWidths[36]) /
                  2;
                labelOffsetY = (SpriteData.animationHeights[37] -
                  SpriteData.animationHeights[36]) / 2;

                SpriteData.resetState( 37 );
                SpriteData.clearFlag( 37 );
                SpriteData.resetState( 36 );
                SpriteData.clearFlag( 36 );
        }


        private void updateScoreDigits() {
                // Reveals the popup in sequence: sprite 37 plays first, the first digit starts
                // when 37 reaches state 2, and each further digit starts when the previous digit's
                // animation reaches state 3.
                SpriteData.stepAnimation( 37, false );

                if (SpriteData.getState( 37 ) == 2 &&
                    digitsShown == 0)
                     ++digitsShown;

                if (digitsShown != 0) {
                    for (int i = 0; i < digitsShown; ++i) {
                        // updateState returns the advanced frame, tick and end flag for this
                        // position. They are stored back because the sprite id is shared by equal
                        // digits.
                        final byte[] attr = SpriteData.updateState( 38 + digitValues[i], (byte) digitFrames[i],
                          (byte) digitTicks[i], digitFinished[i], false );

                        digitFrames[i] = attr[0];
                        digitFinished[i] = (attr[2] == 0);
                        digitTicks[i] = attr[1];

                        if (SpriteData.getState( 38 + digitValues[i] ) == 3)
                            if (digitsShown != digitCount)
                                 ++digitsShown;

                        // Sprite 36 is stepped while the second digit of a two-digit value, or the
                        // third digit of a longer one, is being processed.
                        if ((digitCount == 2 && i == 1) || (digitCount > 2 && i == 2)) {
                            SpriteData.stepAnimation( 36, false );
                        }
                    }
                }

                // The popup is over only when the last digit has finished and sprite 36 has raised
                // its flag. This ends the matched display and sets done for phases 5 and 8.
                if (digitFinished[digitCount - 1] && SpriteData.isFlag( 36 )) {
                    matched = false;
                    done = true;
                }
        }


        private void paintPoints( ImageCache gfx, int tile,
          int x, int y ) {
                final int middleColumn = 1;

                final int left;

                // Tiles in the middle column (index % 3 == 1) have their popup centered on the
                // 176-wide area. Other tiles center it on their own sprite (12 + tile). For
                // example, a tile sprite 40 wide with a 30-wide popup gives left = x + 5.
                if (tile % 3 == middleColumn)
                    left = (176 - labelWidth) / 2;
                else
                    left = x + (SpriteData.animationWidths[
                      12 + tile] - labelWidth) / 2;

                SpriteData.drawState( gfx,  37, left, y, 0 );

                int offset = SpriteData.animationWidths[37] + 1;

                // Draws each digit from its stored per-position state, then moves right by that
                // digit's width, the same widths prepareScoreDigits summed.
                for (int j = 0; j < digitCount; ++j) {
                    SpriteData.drawWithState( gfx,  38
                      + digitValues[j], left + offset, y, (byte) digitFrames[j],
                      (byte) digitTicks[j], digitFinished[j], 0 );

                    offset += SpriteData.animationWidths[
                      38 + digitValues[j]];
                }

                SpriteData.drawState( gfx,  36, left +
                  labelOffsetX, y + labelOffsetY, 0 );
        }


        private void paintSlots( ImageCache gfx ) {
                // Uses the same phase split as updateSlots, so the sprites drawn are the ones
                // being stepped.
                switch(phase) {

                case 6:
                    for( byte i = 0; i < slotActive.length; i++) { 
                        SpriteData.drawState( gfx, 
                          6 + i, slotX[i],
                            slotY[i], 0 );     
                    }
    
                break;
    

                // On game over, each slot shows one fixed tile instead of an animation.
                case 7:
                    SpriteData.drawTile( gfx, 54, slotX[0],
                      slotY[0] );
       
                    SpriteData.drawTile( gfx, 59, slotX[1],
                      slotY[1] );

                    SpriteData.drawTile( gfx, 64, slotX[2],
                      slotY[2] );
       
                    SpriteData.drawTile( gfx, 69, slotX[3],
                      slotY[3] );

                    SpriteData.drawTile( gfx, 73, slotX[4],
                      slotY[4] );
       
                    SpriteData.drawTile( gfx, 75, slotX[5],
                      slotY[5] );

                    return;
    

                default:
                    for( byte i = 0; i < slotActive.length; i++) {  
                        SpriteData.drawState( gfx, 
                          0 + i, slotX[i],
                            slotY[i], 0 );     
                    }
            }
        }


        private void paintStatus( ImageCache gfx, int x,
          int y ) {
                // Shows the celebration sprite while celebrating and sprite 63 after it; phase 6
                // plays them in that order.
                SpriteData.drawState( gfx,  (celebrating ? 62 :
                  63), x, y, 0 );
        }


        private void paintLabels( ImageCache gfx ) {
                boolean flag = false;

                // The lit pattern changes only in phase 6. In phase 7, flag stays false, so all
                // twelve cells are drawn unlit.
                for (int i = 0; i < labelX.length; ++i) {
                    if (phase == 6) {
                         flag = labelLit[labelFrame * labelX.length
                          + i];
                    }

                    final int tile = labelTile( i, flag );

                    // Cells 2, 5, 8 and 11 in the right column reuse the left column's tile ids,
                    // but are drawn through gfx.drawFrame from image 8 with flag 1 instead of
                    // drawTile.
                    switch ( i ) {
                        case 2:
                        case 5:
                        case 8:
                        case 11:
		        gfx.drawFrame( 8, labelX[i], 
                            labelY[i],
                            SpriteData.tileWidths[
                            tile],
                            SpriteData.tileHeights[
                            tile],
                            SpriteData.tileOffsetX[
                            tile],
                            SpriteData.tileOffsetY[
                            tile],
                            1 );      
                        break;

                        default:
                            SpriteData.drawTile( gfx,  tile, 
                            labelX[i], labelY[i] );
                        break;
                    }
                }
        }


        // Tile sprite for a label cell, lit or unlit.
        private static int labelTile( int index, boolean lit ) {
                int tile;

                // Maps a cell to its lit or unlit tile id. Left and right cells of a row share an
                // id, and each middle cell has its own.
                switch (index) {
                    case 0:
                    case 2:
                    tile = (lit ? 83 : 84);
                    break;
                    case 1:
                    tile = (lit ?
                        103 : 104);
                    break;
                    case 3:
                    case 5:
                    tile = (lit ?
                    89 : 90);
                    break;
                    case 4:
                    tile = (lit ?
                    107 : 108);
                    break;
                    case 6:
                    case 8:
                    tile = (lit ?
                    95 : 96);
                    break;
                    case 7:
                    tile = (lit ?
                    111 : 112);
                    break;
                    case 9:
                    case 11:
                    tile = (lit ?
                    97 : 98);
                    break;
                    // paintLabels passes only 0..11, so this fallback is reached only for other
                    // indices.
                    default:
                    tile = 115;
                    break;
                }

                return tile;
        }


        private void paintPressAnyKey( ImageCache gfx, int x,
          int y ) {
                SpriteData.drawState( gfx,  64, x, y, 0 );

                gfx.resetClip();

                if (!done)
                     return;

                // The prompt appears only after the game-over animation is done, and is visible
                // for blinkCounter 0..6, 7 of every 10 ticks.
                if (blinkCounter <= 6)
                    MenuScreen.font.drawText( gfx, 88,
                      208 - MenuScreen.font.getWidth()
                       - 5, "Press Any Key",
                        (byte) 1 );
        }



        public final void keyPressed( int key )
        {
                // Phase 8 takes no keys, and phase 7 ignores keys until its animation is done.
                switch( phase ) {

                case 0:
                case 1:
                case 2:
                case 5:
                case 6:
                    handleSoftKey( key );
                break;
        

                case 3:
                    // Board keys count only when no flip is pending, so just one tile animates at
                    // a time. The soft keys work either way.
                    if (done) {
                        handleDigitKey( key );
                    }

                    handleSoftKey( key );
                break;


                case 7:
                if (done) {
                        SpriteData.resetState( 64 );
                        SpriteData.clearFlag( 64 );

                        game.getImages().clearImages();
                        System.gc();

                        // Leaving game over goes to screen 10 with sound 7 on a new best score,
                        // otherwise to screen 3 with sound 0.
                        if (save.isNewBest()) {
                             SoundManager.play( 7, false );
                             game.setScreen( (byte) 10 );
                        }
                        else {
                             SoundManager.play( 0, false );
                             game.setScreen( (byte) 3 );
                        }
                    }
                break;
                }
        }

        private void pickTile( int tile )
        {
                // Only face-down tiles (state 0) can be picked. Picking an already flipped tile,
                // or the first pick again, does nothing.
                if (tiles[tile].state  == 0) {
                    tiles[tile].setDone( false );
                    tiles[tile].setState( (byte) 1 );

                    // The first pick fills firstPick; a different tile then fills secondPick.
                    // Phase 3 moves to phase 5 before a third pick can be made.
                    if (firstPick == -1)
                        firstPick = tile;
                    else if (secondPick == -1 && firstPick != tile)
                        secondPick = tile;

                    lastPick = (byte) tile;

                    // Clearing done pauses the energy drain and blocks input until tick() sees
                    // this tile finish flipping.
                    done = false;

                    SoundManager.play( 4, false );
                }
        }


        private void handleDigitKey( int key ) {
                // Keypad keys map row by row onto the 3x4 board: 1-3 top row, 4-6, 7-9, and *, 0,
                // # bottom row (tiles 9, 10, 11).
                switch(key) {

                case Canvas.KEY_NUM1:
                pickTile( 0 );  
                break;

                case Canvas.KEY_NUM2:
                pickTile( 1 );  
                break;

                case Canvas.KEY_NUM3:
                pickTile( 2 );  
                break;

                case Canvas.KEY_NUM4:
                pickTile( 3 );  
                break;

                case Canvas.KEY_NUM5:
                pickTile( 4 );  
                break;

                case Canvas.KEY_NUM6:
                pickTile( 5 );  
                break;

                case Canvas.KEY_NUM7:
                pickTile( 6 );  
                break;

                case Canvas.KEY_NUM8:
                pickTile( 7 );  
                break;

                case Canvas.KEY_NUM9:
                pickTile( 8 );  
                break;

                case Canvas.KEY_STAR:
                pickTile( 9 );  
                break;

                case Canvas.KEY_NUM0:
                pickTile( 10 );  
                break;

                case Canvas.KEY_POUND:
                pickTile( 11 );  
                break;

                }
        }


        private void handleSoftKey( int key )
        {
                // Key codes 21 and 22 both drop cached images, run the collector and set mode 1.
                // They differ only in the target screen, 3 or 6.
                switch(key) {

                case 21:
                game.getImages().clearImages();
                System.gc();

                game.setMode( (byte) 1 );
                game.setScreen( (byte) 3 );
                break;



                case 22:
                game.getImages().clearImages();
                System.gc();

                game.setMode( (byte) 1 );
                game.setScreen( (byte) 6 );
                break;
                }
        }


        public final void releaseKeys() {}

        private void startStage() {
                // Resets all per-stage state. The score is zeroed only on stage 0, so it carries
                // across stages.
                streak = 0;

                if (stage == 0)
                    save.score = 0;

                // Pair value grows by 100 per stage, capped at 2000 from stage 19 on.
                basePoints = (stage + 1) * 100;
                if (basePoints > 2000)
                     basePoints = 2000;

                energy = 560L;

                // Drain per idle tick is 1 for stages 0..2, then (stage / 3) * 2: stage 3 gives 2,
                // stage 6 gives 4, and from stage 15 it is capped at 10.
                drainRate = (stage / 3 == 0) ? 1 : stage / 3 * 2;
                if (drainRate > 10)
                     drainRate = 10;

                flashCounter = 0;

                threshold = (int) (energy / 4L);
                showTimer = false;

                // New tiles are created before shuffleTiles assigns their kinds and positions.
                for (int i = 0; i < 12; ++i)
                    tiles[i] = new Actor((byte) -1 );

                shuffleTiles();

                SpriteData.resetState( 62 );
                SpriteData.clearFlag( 62 );

                SpriteData.resetState( 63 );
                SpriteData.clearFlag( 63 );

                SpriteData.resetState( 64 );
                SpriteData.clearFlag( 64 );

                // Starts the 10-tick pre-show countdown of phase 0.
                setState( (byte) 0 );
        }

        private void setState( byte state ) {
                // Performs the entry work for a phase, then clears soundPlayed so each phase can
                // play its sound once, and records the phase.
                switch(state) {

                case 0:
                delay = 10;
                break;


                case 1:
                game.getImages().clearImage( 17 );

                for (byte i = 0; i < 12; ++i) {
                    tiles[i].setDone( false );
                    tiles[i].setState( (byte) 1 );
                }

                // The reveal lasts revealTime ticks, which shrinks each stage.
                delay = revealTime;
                break;


                case 2:
                for (byte i = 0; i < 12; ++i) {
                    tiles[i].setDone( false );
                    tiles[i].setState( (byte) 0 );
                }

                break;


                case 3:
                    // If only a matching pair is left face down, play skips straight to phase 8
                    // and flips it. The return keeps the inner call's phase 8 from being
                    // overwritten with 3.
                    if (findLastPair()) {
                        setState( (byte) 8 );
                        return;
                    }
                break;


                case 5:
                delay = 10;
                break;


                case 6:
                // Stage clear and game over both release images 9, 13 and 14 and all sounds. The
                // tiles are restarted so phase 6 can wait for their animation.
                game.getImages().clearImage( 9 );
                game.getImages().clearImage( 13 );
                game.getImages().clearImage( 14 );
                SoundManager.stopAll();
                SoundManager.releaseAll();
                System.gc();

                for (byte i = 0; i < 12; ++i) {
                    tiles[i].setDone( false );
                    tiles[i].setState( (byte) 0 );
                }

                done = false;
                celebrating = false;
                break;


                case 7:
                game.getImages().clearImage( 9 );
                game.getImages().clearImage( 13 );
                game.getImages().clearImage( 14 );
                SoundManager.stopAll();
                SoundManager.releaseAll();

                done = false;
                break;


                // Flips the final pair automatically; the player does not pick these tiles.
                case 8:
                tiles[firstPick].setDone( false );
                tiles[firstPick].setState( (byte) 1 );
                tiles[secondPick].setDone( false );
                tiles[secondPick].setState( (byte) 1 );

                done = false;
                break;


                default:
                break;
                }

                soundPlayed = false;

                phase = state;
        }

        private void markMatched() {
                // Sets both picks to state 2, which settlePair then advances to 3.
                tiles[firstPick].setState( (byte) 2 );
                tiles[secondPick].setState( (byte) 2 );
                done = false;
        }

        private void markMismatched() {
                // A mismatch turns both tiles face down again (state 0) so they can be picked
                // later. done is cleared so phase 5 waits for the turn-back animation.
                tiles[firstPick].setDone( false );
                tiles[firstPick].setState( (byte) 0 );
                tiles[secondPick].setDone( false );
                tiles[secondPick].setState( (byte) 0 );
                done = false;
        }

        private boolean hasSelection() {
                return firstPick != -1 && secondPick != -1;
        }

        private boolean checkPair() {
                // Two tiles match when their kinds are equal; shuffleTiles deals each kind to
                // exactly two tiles.
                if (tiles[firstPick].type  == tiles[secondPick].type ) {
                    markMatched();
                    return true;
                }

                markMismatched();

                return false;
        }

        private boolean scorePair() {
                if (checkPair()) {
                    // Each earlier match in the streak adds a fifth of the base value, and the
                    // result is halved here and doubled when added to the score. For example, at
                    // stage 0 (base 100) with streak 2, points are (2 * 20 + 100) / 2 = 70, the
                    // score gains 140 and the popup shows 70.
                    pairPoints = (streak *
                      (basePoints / 5) + basePoints) / 2;

                    ++streak;

                    save.score += pairPoints * 2;
                    // A match refunds 40 plus twice the drain rate (42 at stage 0), capped at the
                    // full 560.
                    energy += 40 + drainRate * 2;

                    if (energy > 560L)
                         energy = 560L;


                    matched = true;

                    prepareScoreDigits( pairPoints );

                    return true;
                }

                // A miss resets the streak and costs 120 energy. The result may drop below zero,
                // and phase 3 then ends the game on its next idle tick.
                streak = 0;
                pairPoints = 0;
                energy -= 120L;
                matched = false;

                return false;
        }


        private void nextStage() {
                ++stage;

                // Shortens the reveal before startStage rebuilds the board with the tougher stage
                // values.
                if (revealTime > 5)
                     revealTime -= 5;

                startStage();
        }


        private boolean isOutOfEnergy() {
                return energy <= 0L;
        }


        private void shuffleTiles() {
                byte[] kinds = new byte[6];
                boolean[] used = new boolean[7];

                int i = 0;

                // Pick six distinct tile kinds out of seven.
                while (i < 6) {
                    // Draws kinds from 0..6 and keeps only unused ones until six distinct kinds
                    // are chosen, so one of the seven kinds is left out of each stage.
                    byte kind = (byte) GameManager.randomInt( 7 );
                    if (!used[kind]) {
                         kinds[i++] = kind;
                         used[kind] = true;
                    }
                }

                int j = 0;

                // Deals each kind to one adjacent pair of slots: (0,1), (2,3), up to (10,11).
                for(int p = 0; p < 11; p += 2) {
                    if (j < 6) {
                         tiles[p].type = kinds[j];
                         tiles[p + 1].type = kinds[j];

                         ++j;
                    }
                }

                // Mixes the board with 100 random swaps. A swap where x equals y leaves the board
                // unchanged.
                for(int p = 0; p < 100; p++ ) {
                    int x = GameManager.randomInt( 12 );

                    int y = GameManager.randomInt( 12 );


                    Actor swap = tiles[x];
                    tiles[x] = tiles[y];
                    tiles[y] = swap;
                }

                // After shuffling, each tile gets its final board index and grid position.
                for(byte p = 0; p < 12; p++) {
                    tiles[p].setup( p, tileX[p],
                        tileY[p]);
                }
        }




        public MemoryGame( GameManager game, SaveData save ) {
                this.game = game;
                this.save = save;

         	// The font draws the digits 0-9 and '=' with the widths above; paintScore uses it for
         	// the HUD score.
         	font = new Font( (short) 15, fontWidths,
                  (byte) 9, fontChars );
        }
}
