package protocol;

/** Maps each state of SatChannel's reply reader to the case of its switch that handles it. */
public final class ResponseState {

    public static final int READ_HEADER = 0;
    public static final int READ_BLOCK = 3;
    public static final int END = 5;

    private ResponseState() {
    }

    /** States 1 and 2 (re)start a header read, 4 reads the data block; any other ends. */
    public static int ordinal(int state) {
        switch (state) {
            case 1:
            case 2:
                return READ_HEADER;
            case 4:
                return READ_BLOCK;
            default:
                return END;
        }
    }
}
