package elvinor.reccomplex.legacy;

/**
 * A structure file that was read but does not hold a usable legacy structure. Checked, and
 * separate from IOException, so callers can catch both together.
 */
public class LegacyStructureLoadException extends Exception {
    public LegacyStructureLoadException(String message) {
        super(message);
    }

    public LegacyStructureLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
