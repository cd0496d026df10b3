/**
 * Drives one background character seated in a window using two animations: a window animation
 * drawn at the position passed to setup, and a ghost animation for the character drawn at a spot
 * looked up from xTable and yTable by type and window. Each animation's frame, ticks and finished
 * flag live in this object. They are fed through SpriteData.updateState on each update and
 * SpriteData.drawWithState on each draw, so SpriteData's per-id slots serve only as scratch. setup
 * picks the animation ids and the table position, so it comes before update or draw; done turns
 * true once both animations have finished.
 */
public final class Actor { //BGのキャラの顔や体などのアニメさせる際の座標計算や決定
    /**
     * Selects behaviour: 0 and 1 animate in update, 0 to 3 are drawn, and any other value leaves
     * the actor idle and invisible.
     */
    byte state;
    byte type;
    private int baseX;
    private int baseY;
    private byte ghostAnimation;
    private byte ghostFrame;
    private boolean ghostFlag;
    private byte ghostSubFrame;
    private byte window;
    private int posX;
    private int posY;
    private byte windowAnimation;
    private byte frame;//具体的な状態（パターン）を決める数字
    /**
     * True once the window animation has stopped on its last frame; while it is true, SpriteData
     * no longer advances that animation.
     */
    private boolean frameFlag;
    private byte subFrame;
    private boolean done;
    public static final int[][] xTable;
    public static final int[][] yTable;

    static { //BGキャラの表示位置の座標表
        //呼び出し方→xTable[キャラクター][窓]
        xTable = new int[][]{{30, 70, 110, 28, 70, 112, 25, 70, 115, 23, 70, 118}, {25, 68, 108, 26, 68, 110, 24, 68, 112, 21, 68, 115}, {30, 70, 111, 28, 70, 112, 25, 70, 115, 23, 70, 117}, {30, 70, 110, 28, 70, 112, 26, 70, 114, 23, 70, 117}, {31, 71, 111, 29, 71, 114, 27, 71, 116, 24, 71, 118}, {29, 69, 110, 28, 69, 111, 25, 70, 114, 23, 69, 116}, {32, 73, 113, 30, 73, 115, 27, 73, 118, 25, 73, 120}};
        // Same [type][window] layout as xTable; the twelve columns form four rows of three
        // windows, and type 3's row sits 6 pixels higher than the others.
        yTable = new int[][]{{50, 49, 50, 81, 80, 81, 114, 113, 114, 148, 149, 148}, {50, 49, 50, 81, 80, 81, 114, 113, 114, 148, 149, 148}, {50, 49, 50, 81, 80, 81, 114, 113, 114, 148, 149, 148}, {44, 43, 44, 75, 74, 75, 108, 107, 108, 142, 143, 142}, {50, 49, 50, 81, 80, 81, 114, 113, 114, 148, 149, 148}, {50, 49, 50, 81, 80, 81, 114, 113, 114, 148, 149, 148}, {50, 49, 50, 81, 80, 81, 114, 113, 114, 148, 149, 148}};
    }

    public Actor(byte type) {
        this.type = type;
    }

    public final void setup(byte window, int x, int y) {
        this.window = window;
        this.posX = x;
        this.posY = y;
        // setState(0) zeroes the frame counters and copies done into both flags; the ids it picks
        // are then replaced below, so a fresh actor plays window animation 12+window and ghost
        // animation 48+type while state is 0.
        this.setState((byte) 0);
        this.windowAnimation = (byte) (12 + this.window);
        // type must be 0..6 and window 0..11 to stay inside the tables; e.g. type 3, window 4
        // gives (70, 74).
        this.baseX = xTable[this.type][this.window];
        this.baseY = yTable[this.type][this.window];
        this.ghostAnimation = (byte) (48 + this.type);
    }

    public final void update() {
        switch (this.state) {
            case 0:
                this.animate();
                return;
            case 1:
                this.animate();
                return;
            case 2:
                // State 2 only prints and falls through to default, so neither animation advances.
                System.out.println("disapper");
            default:
        }
    }

    private void animate() {
        // The returned array is {frame, ticks, 0 if finished else 1}; comparing with 0 turns the
        // last byte back into a finished flag.
        byte[] frameState = SpriteData.updateState(this.windowAnimation, this.frame, this.subFrame, this.frameFlag, false);
        this.frame = frameState[0];
        this.frameFlag = frameState[2] == 0;
        this.subFrame = frameState[1];
        byte[] ghostState = SpriteData.updateState(this.ghostAnimation, this.ghostFrame, this.ghostSubFrame, this.ghostFlag, false);
        this.ghostFrame = ghostState[0];
        this.ghostFlag = ghostState[2] == 0;
        this.ghostSubFrame = ghostState[1];
        // animate only ever sets done to true; clearing it takes setDone(false).
        if (this.frameFlag && this.ghostFlag) {
            this.done = true;
        }

    }

    public final void draw(ImageCache cache) {
        switch (this.state) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Drawn unmirrored at the setup position; only the stored frame selects what
                // appears.
                SpriteData.drawWithState(cache, this.windowAnimation, this.posX, this.posY, this.frame, this.subFrame, this.frameFlag, 0);
        }

    }

    public final void drawOverlay(ImageCache cache) {
        switch (this.state) {
            case 0:
            case 1:
            case 2:
            case 3:
                SpriteData.drawWithState(cache, this.ghostAnimation, this.baseX, this.baseY, this.ghostFrame, this.ghostSubFrame, this.ghostFlag, 0);
        }

    }

    public final void setState(byte newState) {
        switch (newState) {
            case 0:
                // Gives ids 24..35, one per window, and below 55..61, one per type.
                this.windowAnimation = (byte) (24 + this.window);
                this.frame = 0;
                this.subFrame = 0;
                // Copying done here means that if done is already true, the new animations start
                // finished and stay on frame 0 until setState runs again with done false.
                this.frameFlag = this.done;
                this.ghostAnimation = (byte) (55 + this.type);
                this.ghostFrame = 0;
                this.ghostSubFrame = 0;
                this.ghostFlag = this.done;
                this.state = newState;
                break;
            case 1:
                this.windowAnimation = (byte) (12 + this.window);
                this.frame = 0;
                this.subFrame = 0;
                this.frameFlag = this.done;
                this.ghostAnimation = (byte) (48 + this.type);
                this.ghostFrame = 0;
                this.ghostSubFrame = 0;
                this.ghostFlag = this.done;
            // Case 1 falls through here to store the state; any value other than 0 or 1 only
            // changes state and keeps the current animations and frames.
            default:
                this.state = newState;
        }
    }

    public final void setDone(boolean done) {
        this.done = done;
    }

    public final boolean isDone() {
        return this.done;
    }

    public final int getPosX() {
        return this.posX;
    }

    public final int getPosY() {
        return this.posY;
    }
}
