package element;

import java.util.List;

/** Anything a column can lay out. */
public interface LayoutElement {

    /** The text this element holds, run by run. */
    List<TextRun> getContents();
}
