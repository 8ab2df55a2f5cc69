/*
 * Holds a paragraph's runs as an ElementList, plus a leading space that Measurable lets callers
 * read and clear.
 */
package layout;

import element.ElementList;
import element.LayoutElement;
import measure.Measurable;

/** A paragraph: text runs with leading space above them, copied for dry runs. */
public class CopyableElement extends ElementList implements Measurable {

    private float leadingSpace;

    public CopyableElement(float leadingSpace, LayoutElement... runs) {
        this.leadingSpace = leadingSpace;
        for (LayoutElement run : runs) {
            add(run);
        }
    }

    /**
     * Shallow: the copy shares the run objects but keeps its own leading space, so dropping the
     * space on one leaves the other as it was.
     */
    public CopyableElement(CopyableElement other) {
        this.leadingSpace = other.leadingSpace;
        addAll(other);
    }

    @Override
    public float getLeadingSpace() {
        return leadingSpace;
    }

    @Override
    public void dropLeadingSpace() {
        leadingSpace = 0;
    }
}
