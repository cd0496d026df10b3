import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// SaveData keeps the high score table and the settings in the phone's record store
public final class SaveData {
    // Widths of the menu font's characters
    public static final byte[] fontWidths = {
        4, 3, 5, 7, 7, 7, 7, 3, 5, 5, 7, 7, 3, 7, 3, 7, 7, 5, 7,
        7, 7, 7, 7, 7, 7, 7, 3, 3, 7, 7, 7, 7, 9, 7, 7, 7, 7, 7,
        7, 7, 7, 5, 7, 7, 7, 9, 7, 7, 7, 7, 7, 7, 7, 7, 7, 9, 7,
        7, 7, 5, 7, 5, 7, 7, 3, 7, 7, 7, 7, 7, 5, 7, 7, 3, 5, 7,
        3, 9, 7, 7, 7, 7, 7, 7, 5, 7, 7, 9, 7, 7, 7, 5, 3, 5, 7 };

    // Characters of the menu font, in the order of the font image
    public static final char[] fontChars = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~".toCharArray();

    // Name of the record store
    private static final String STORE = "GameData";

    // High score table, best first
    private static String[] names = new String[20];
    /**
     * The table is static, so every SaveData shares it and each constructor reloads it.
     */
    private static int[] scores = new int[20];

    // Graphics quality
    private static int quality;

    // Score of the running game
    public int score;

    // Read the table and the quality back, or start with the default table
    public SaveData() {
        for (int i = 0; i < names.length; i++) {
            names[i] = "GHOST";
            // The default table runs from 2000 down to 100 in steps of 100.
            scores[i] = (names.length - i) * 100;
        }

        quality = 0;

        if (RMSUtil.testRecord(STORE)) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(RMSUtil.getRecord(STORE, 1)));
                // The read order must match the write order in save: one quality byte, then 20
                // pairs of name and score.
                quality = in.readByte();

                // A short record fails partway, leaving the rows already read and defaults for the
                // rest.
                for (int i = 0; i < names.length; i++) {
                    names[i] = in.readUTF();
                    scores[i] = in.readInt();
                }
            } catch (IOException e) {
            }
        }
    }

    // Get the names of the table
    public final String[] getScoreNames() {
        return names;
    }

    // Get the scores of the table
    public final int[] getScores() {
        return scores;
    }

    // Check if the score enters the table
    public final boolean isNewBest() {
        // A score that only ties the last row does not enter the table.
        return score > scores[scores.length - 1];
    }

    // Put the name with the score in its rank and save the table
    public final void addScore(String name) {
        int rank = scores.length - 1;

        // The comparison is strict, so a tied score ranks below the entry it ties; the last row
        // falls off.
        while (rank > 0 && score > scores[rank - 1]) {
            names[rank] = names[rank - 1];
            scores[rank] = scores[rank - 1];
            rank--;
        }

        names[rank] = name;
        scores[rank] = score;

        save();
    }

    // Set the graphics quality
    public static void setQuality(int value) {
        quality = value;
    }

    // Write the table and the quality
    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Only the low 8 bits of quality are written, and readByte sign-extends them back.
            out.writeByte(quality);

            for (int i = 0; i < names.length; i++) {
                out.writeUTF(names[i]);
                out.writeInt(scores[i]);
            }

            // A fresh store numbers its first record 1, which the constructor reads.
            RMSUtil.deleteRecord(STORE);
            RMSUtil.setRecord(STORE, bytes.toByteArray());
        } catch (IOException e) {
        }
    }
}
