package data;

// Strings holds texts shared by the screens
public final class Strings {
    // Names of the graphics quality levels
    public static final String[] qualities = { "Low", "Medium", "High" };
}
