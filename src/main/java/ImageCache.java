/*
 * Loads images on demand and wraps a MIDP Graphics for all drawing. An image number is looked up
 * first in the packed file /image.dat, whose header is a count N followed by N+1 byte offsets into
 * the data after the header, and otherwise in a separate /<number>.png resource. Decoded images
 * stay in the images array until cleared. setGraphics must be called before any draw or clip call,
 * since each of them goes through the stored Graphics. drawFrame is the core routine: it draws a
 * clipped cell of an image, optionally mirrored, for SpriteData.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageCache {
    protected Image[] images;
    private Graphics graphics;
    private boolean loaded; //trueなら読み込んだバイト列を保持する
    /**
     * Whole payload of /image.dat after the header; it is dropped after each decode unless loaded
     * is true.
     */
    private byte[] imageBytes;
    /**
     * Image i starts at entry i and ends at entry i+1; the last entry is the payload length.
     */
    private int[] imageOffsets;

    protected ImageCache(short count) {
        images = new Image[count]; //count個分の配列
        // Only the offset table is read here; image bytes are read when an image is first needed.
        loadOffsets();
    }

    private void loadOffsets() {
        // Any failure is swallowed; while imageOffsets stays null, every image falls back to its
        // PNG resource.
        try {
            DataInputStream inputStream = Resources.openResource("/image.dat");

            if (inputStream != null) {
                // N images need N+1 offsets so that each has both a start and an end.
                int offsetCount = inputStream.readInt() + 1;
                this.imageOffsets = new int[offsetCount];

                for (int i = 0; i < offsetCount; ++i) {
                    this.imageOffsets[i] = inputStream.readInt();
                }

                inputStream.close();
            }
        } catch (Exception e) {
        }

    }

    private void loadImage(int number) {
        // Packed data is used only when the number has an entry with a positive byte span; e.g.
        // offsets {0, 100, 250} give image 0 bytes 0..99 and image 1 bytes 100..249, and number 2
        // goes to the fallback.
        if (this.imageOffsets != null && number < this.imageOffsets.length - 1 && this.imageOffsets[number + 1] - this.imageOffsets[number] > 0) {
            loadImageBytes();
            images[number] = Image.createImage(imageBytes, this.imageOffsets[number], this.imageOffsets[number + 1] - this.imageOffsets[number]);
            // Unless loaded is true, the payload is released after each decode, so the next image
            // reads the whole file again.
            if (!loaded) {
                imageBytes = null;
            }
        } else {
            try {
                // Builds the path "/" + number + ".png", e.g. "/7.png"; on failure the slot stays
                // null and the next getImage tries again.
                images[number] = Image.createImage(new StringBuffer().append("/").append(number).append(".png").toString());
            } catch (Exception e) {
            }
        }

    }

    private Image getImage(int number) {
        // A cache miss triggers a load; entries stay until clearImage or clearImages.
        if (images[number] == null) {
            loadImage(number);
        }

        return images[number];
    }

    private int getImageWidth(int number) {
        return getImage(number).getWidth();
    }

    private int getImageHeight(int number) {
        return getImage(number).getHeight();
    }

    public final void clearImage(int number) {
        images[number] = null;
    }

    public final void clearImages() {
        for (int i = 0; i < images.length; ++i) {
            images[i] = null;
        }

    }

    protected final void setGraphics(Graphics value) {
        this.graphics = value;
    }

    public final void drawImage(int number, int x, int y) {
        graphics.drawImage(getImage(number), x, y, 0);
    }

    public final void drawImageClipped(int number, int x, int y, int width, int height, int offsetX, int offsetY) {
        setClip(x, y, width, height);
        drawImage(number, x + offsetX, y + offsetY);
    }

    public final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public final void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Sets a 1000 by 1000 clip from the translated origin, lifting clipping for anything drawn
     * inside that area.
     */
    public final void resetClip() {
        graphics.setClip(0, 0, 1000, 1000);
    }

    public final void setColorRgb(int red, int green, int blue) {
        graphics.setColor(red, green, blue);
    }

    public final void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public final void translate(int x, int y) {
        graphics.translate(x, y);
    }

    /**
     * Draws the width x height cell at (x, y) showing image number shifted by (offsetX, offsetY),
     * so a negative offset picks a cell further into the image; reverse 0 draws plainly, 1 mirrors
     * left-right, 2 mirrors top-bottom, and any other value only sets the clip.
     */
    public final void drawFrame(int number, int x, int y, int width, int height, int offsetX, int offsetY, int reverse) {
        int imageWidth = getImageWidth(number);
        int imageHeight = getImageHeight(number);
        int drawX = 0;
        int drawY = 0;
        // Source rectangle for drawRegion: it starts at -offset when the offset is negative, and
        // its size is trimmed at the image edge; e.g. imageWidth 40, width 16, offsetX -30 gives
        // srcX 30 and srcWidth 10.
        int srcX = -offsetX < 0 ? 0 : -offsetX;
        int srcY = -offsetY < 0 ? 0 : -offsetY;
        int srcWidth = srcX + width > imageWidth ? imageWidth - srcX : width;
        int srcHeight = srcY + height > imageHeight ? imageHeight - srcY : height;

        switch (reverse) {
            case 0:
                drawX = x + offsetX;
                drawY = y + offsetY;
                break;
            case 1:
                if (offsetX > 0) {
                    drawX = x - offsetX;
                } else if (width - offsetX > imageWidth) {
                    int visibleWidth = imageWidth + offsetX;
                    drawX = x + width - visibleWidth;
                    srcWidth = visibleWidth;
                } else {
                    drawX = x;
                }

                // Mirroring left-right leaves rows in place, so vertically the height is only
                // trimmed and the top stays at y or y+offsetY.
                if (offsetY > 0) {
                    drawY = y + offsetY;
                } else if (height - offsetY > imageHeight) {
                    int visibleHeight = imageHeight + offsetY;
                    drawY = y;
                    srcHeight = visibleHeight;
                } else {
                    drawY = y;
                }
                break;
            case 2:
                if (offsetY > 0) {
                    drawY = y - offsetY;
                } else if (height - offsetY > imageHeight) {
                    int visibleHeight = imageHeight + offsetY;
                    drawY = y + height - visibleHeight;
                    srcHeight = visibleHeight;
                } else {
                    drawY = y;
                }

                if (offsetX > 0) {
                    drawX = x + offsetX;
                } else if (width - offsetX > imageWidth) {
                    int visibleWidth = imageWidth + offsetX;
                    drawX = x;
                    srcWidth = visibleWidth;
                } else {
                    drawX = x;
                }
        }

        // The plain drawImage of case 0 draws the whole image, so this clip is what confines it to
        // the cell.
        setClip(x, y, width, height);
        switch (reverse) {
            case 0:
                drawImage(number, drawX, drawY);
                break;
            case 1:
                graphics.drawRegion(getImage(number), srcX, srcY, srcWidth, srcHeight, Sprite.TRANS_MIRROR, drawX, drawY, 0);
                break;
            case 2:
                graphics.drawRegion(getImage(number), srcX, srcY, srcWidth, srcHeight, Sprite.TRANS_MIRROR_ROT180, drawX, drawY, 0);
        }

        setClip(x, y, width, height);
    }

    public final void drawPreservingClip(int number, int x, int y, int reverse) {
        // Saves the caller's clip, because drawFrame returns with the clip set to the drawn
        // image's bounds.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Full image with zero offsets, so nothing is trimmed and reverse only flips it in place.
        drawFrame(number, x, y, getImageWidth(number), getImageHeight(number), 0, 0, reverse);
        setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void loadImageBytes() {
        // Reads the header again, refreshing imageOffsets, then reads the payload, whose size is
        // the last offset.
        if (imageBytes == null) {
            try {
                DataInputStream inputStream = Resources.openResource("/image.dat");
                int offsetCount = inputStream.readInt() + 1;
                this.imageOffsets = new int[offsetCount];

                for (int i = 0; i < offsetCount; ++i) {
                    this.imageOffsets[i] = inputStream.readInt();
                }

                imageBytes = new byte[this.imageOffsets[offsetCount - 1]];
                inputStream.read(imageBytes);
                inputStream.close();
            } catch (Exception e) {
            }

        }
    }
}
