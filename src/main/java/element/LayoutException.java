package element;

/** Raised when elements cannot be laid out. */
public class LayoutException extends Exception {

    public LayoutException(String message) {
        super(message);
    }
}
