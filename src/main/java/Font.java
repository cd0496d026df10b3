import java.util.Vector;

// Font draws text with characters cut from a font image
public final class Font {
    // Image of the characters, side by side
    private short image;

    // Width of each character
    private byte[] widths;

    // Height of the characters
    private byte height;

    // Characters of the font
    private char[] chars;

    // Position of each character in the image
    private int[] offsets;

    /**
     * Each character's column in the image starts where the previous one ends; for example, widths
     * 4, 3, 5 give offsets 0, 4, 7.
     */
    public Font(short image, byte[] widths, byte height, char[] chars) {
        this.image = image;
        this.widths = widths;
        this.height = height;
        this.chars = chars;

        offsets = new int[chars.length];

        // Starting at 1 leaves offsets[0] at the array's default 0, so the first character sits at
        // the image's left edge.
        for (int i = 1; i < chars.length; i++) {
            offsets[i] = offsets[i - 1] + widths[i - 1];
        }
    }

    // Draw text left-aligned
    public final void drawText(ImageCache g, int x, int y, String text) {
        drawText(g, x, y, text, (byte) 0);
    }

    // Draw text: 0 left, 1 centred on x, 2 right-aligned at x
    public final void drawText(ImageCache g, int x, int y, String text, byte align) {
        char[] c = text.toCharArray();

        if (align == 1) {
            // Halving rounds down, so a 21 wide text starts 10 left of x.
            x -= getWidth(c, 0, c.length) >> 1;
        } else if (align == 2) {
            x -= getWidth(c, 0, c.length);
        }

        for (int i = 0; i < c.length; i++) {
            int index = indexOf(c[i]);

            // Characters that are not in the font are skipped and take no space.
            if (index >= 0) {
                g.drawImageClipped(image, x, y, widths[index], height, -offsets[index], 0);
                x += widths[index];
            }
        }
    }

    // Get the height of the characters
    public final int getHeight() {
        return height;
    }

    // Get the width of the widest character
    public final int getWidth() {
        int width = 0;

        for (int i = 0; i < widths.length; i++) {
            if (widths[i] > width) {
                width = widths[i];
            }
        }

        return width;
    }

    // Break text into lines no wider than width, at spaces and at '\n'
    public final String[] wrapText(char[] text, int width) {
        Vector lines = new Vector();
        int start = 0;
        int space = -1;

        // Running one past the end adds the last line even without a closing '\n', so empty text
        // gives one empty line.
        for (int i = 0; i <= text.length; i++) {
            if (i == text.length || text[i] == '\n') {
                lines.addElement(new String(text, start, i - start));
                start = i + 1;
                space = -1;
            } else if (text[i] == ' ') {
                // A space never breaks a line by itself; only a later character that overflows
                // makes the break.
                space = i;
            } else if (getWidth(text, start, i + 1) > width) {
                // Break at the last space of the line, else before this character
                int end = space >= start ? space : i;
                lines.addElement(new String(text, start, end - start));
                // A break at a space drops the space, while a cut word keeps character i as the
                // start of the next line.
                start = space >= start ? space + 1 : i;
                space = -1;
            }
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);

        return result;
    }

    // Get the width of some characters of a text
    private int getWidth(char[] text, int start, int end) {
        int width = 0;

        // End is exclusive, and characters that are not in the font add nothing.
        for (int i = start; i < end; i++) {
            int index = indexOf(text[i]);

            if (index >= 0) {
                width += widths[index];
            }
        }

        return width;
    }

    // Get the index of a character in the font, or -1
    private int indexOf(char c) {
        // The first match wins if a character is listed twice.
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == c) {
                return i;
            }
        }

        return -1;
    }
}
