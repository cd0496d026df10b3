import java.io.DataInputStream;
import java.io.InputStream;

// Resources opens the files of the game's jar
public final class Resources {
    // Open a resource, or return null where there is none
    public static DataInputStream openResource(String name) {
        // Null means the jar has no such resource; callers must check for it.
        InputStream stream = Resources.class.getResourceAsStream(name);

        if (stream == null) {
            return null;
        }

        return new DataInputStream(stream);
    }
}
