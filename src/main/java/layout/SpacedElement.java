package layout;

import element.LayoutElement;
import element.LayoutException;
import element.TextRun;
import java.util.ArrayList;
import java.util.List;

/**
 * A box of a given width holding elements. Float type 2 sits at the left of the text, 3 at the
 * right; any other type stands on its own.
 */
public class SpacedElement implements LayoutElement {

    public final int floatType;
    public final float width;
    /** Height its content took in the last layout. */
    public float height;
    /** Where its content stopped in the last layout. */
    public float endY;

    private final List<LayoutElement> content = new ArrayList<>();

    public SpacedElement(int floatType, float width, LayoutElement... content) {
        this.floatType = floatType;
        this.width = width;
        for (LayoutElement element : content) {
            this.content.add(element);
        }
    }

    /**
     * Lays the content out from top down to bottom, at x = left, or at x = right for a right float,
     * within the box's width. A real run that did not fit keeps only the rest.
     */
    public int layout(LayoutContainer container, boolean keepTogether, boolean isDry,
            float left, float bottom, float right, float top) throws LayoutException {
        float x = floatType == 3 ? right : left;
        LayoutState state = new LayoutState(container);
        state.setKeepTogether(keepTogether);
        state.elements.addAll(content);
        state.setColumn(x, top, x + width, bottom);
        int status = state.layout(isDry, container);
        endY = state.lineY + state.descent;
        height = top - endY;
        if (!isDry && (status & 1) == 0) {
            content.clear();
            content.addAll(state.elements);
        }
        return status;
    }

    @Override
    public List<TextRun> getContents() {
        List<TextRun> runs = new ArrayList<>();
        for (LayoutElement element : content) {
            runs.addAll(element.getContents());
        }
        return runs;
    }

    @Override
    public String toString() {
        return "box(type " + floatType + ", width " + width + ")";
    }
}
