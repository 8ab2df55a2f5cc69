package element;

import java.util.ArrayList;
import java.util.List;

/** Elements that belong together; its contents are its members' contents. */
public class ElementList extends ArrayList<LayoutElement> implements LayoutElement {

    @Override
    public List<TextRun> getContents() {
        List<TextRun> runs = new ArrayList<>();
        for (LayoutElement element : this) {
            runs.addAll(element.getContents());
        }
        return runs;
    }
}
