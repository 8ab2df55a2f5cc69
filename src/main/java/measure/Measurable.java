package measure;

/** An element with space above it. */
public interface Measurable {

    float getLeadingSpace();

    void dropLeadingSpace();
}
