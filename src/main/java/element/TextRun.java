/*
 * An immutable pair of text and font size that forms the leaf of the element tree; lists gather
 * runs through getContents.
 */
package element;

import java.util.Collections;
import java.util.List;

/** A piece of text in one font size. */
public class TextRun implements LayoutElement {

    private final String text;
    private final float size;

    public TextRun(String text, float size) {
        this.text = text;
        this.size = size;
    }

    public String getText() {
        return text;
    }

    public float getSize() {
        return size;
    }

    @Override
    public List<TextRun> getContents() {
        // An empty run yields no runs, so it drops out of any list that gathers contents.
        return text.isEmpty() ? Collections.<TextRun>emptyList() : Collections.singletonList(this);
    }

    @Override
    public String toString() {
        return text;
    }
}
