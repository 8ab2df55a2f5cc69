package layout;

import element.ElementList;
import element.LayoutElement;
import element.LayoutException;
import element.TextRun;
import java.util.ArrayList;
import java.util.List;

/**
 * The column engine: wraps the words of its elements into lines between left and right, from top
 * down to bottom (y grows upwards). A char is size/2 wide and a line is size high, its baseline
 * 0.8 size below its top.
 */
public class LayoutState {

    public static final int NO_MORE_TEXT = 1;
    public static final int NO_MORE_COLUMN = 2;

    public LayoutContainer container;
    public final List<LayoutElement> elements = new ArrayList<>();
    /** A column's first paragraph drops its leading space. */
    public boolean skipLeadingSpace = true;
    /** Widest line laid out, added up by the caller. */
    public float usedWidth;
    /** Baseline of the last line laid out. */
    public float lineY;
    /** Below the baseline of the last line: negative. */
    public float descent;

    private boolean keepTogether;
    private float left;
    private float top;
    private float right;
    private float bottom;

    public LayoutState(LayoutContainer container) {
        this.container = container;
    }

    public static LayoutState duplicate(LayoutState other) {
        LayoutState copy = new LayoutState(other.container);
        copy.elements.addAll(other.elements);
        copy.skipLeadingSpace = other.skipLeadingSpace;
        copy.keepTogether = other.keepTogether;
        copy.setColumn(other.left, other.top, other.right, other.bottom);
        return copy;
    }

    /** A paragraph that does not fit whole stays whole in elements. */
    public void setKeepTogether(boolean keepTogether) {
        this.keepTogether = keepTogether;
    }

    public void setContainer(LayoutContainer container) {
        this.container = container;
    }

    public void clear() {
        elements.clear();
    }

    public void addElement(LayoutElement element) {
        elements.add(element);
    }

    public void setColumn(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.lineY = top;
        this.descent = 0;
    }

    /**
     * Lays the elements out, drawing each line on target (the own container when null) unless dry.
     * A real run consumes what it drew and leaves the rest in elements; a dry run drops each
     * element it measured and changes no text.
     *
     * @return NO_MORE_TEXT when all fitted, NO_MORE_COLUMN when the column is full
     */
    public int layout(boolean isDry, LayoutContainer target) throws LayoutException {
        LayoutContainer out = target != null ? target : container;
        if (out == null && !isDry) {
            throw new LayoutException("no container to draw on");
        }
        while (!elements.isEmpty()) {
            List<TextRun> words = words(elements.get(0));
            List<List<TextRun>> lines = wrap(words);
            int fitted = 0;
            float y = top;
            for (List<TextRun> line : lines) {
                y -= size(line);
                if (y < bottom - 0.001f) break;
                fitted++;
            }
            boolean whole = fitted == lines.size();
            if (!whole && keepTogether) fitted = 0;
            int consumed = 0;
            for (int i = 0; i < fitted; i++) {
                List<TextRun> line = lines.get(i);
                float size = size(line);
                lineY = top - 0.8f * size;
                descent = -0.2f * size;
                top -= size;
                usedWidth = Math.max(usedWidth, width(line));
                if (!isDry) out.showText(left, lineY, text(line));
                consumed += line.size();
            }
            if (whole || isDry) {
                elements.remove(0);
                if (whole) continue;
            } else if (consumed > 0) {
                keepRest(words.subList(consumed, words.size()));
            }
            return NO_MORE_COLUMN;
        }
        return NO_MORE_TEXT;
    }

    /** The element in front keeps only the words not yet drawn. */
    private void keepRest(List<TextRun> rest) {
        LayoutElement element = elements.get(0);
        ElementList list = element instanceof ElementList ? (ElementList) element : new ElementList();
        list.clear();
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < rest.size(); i++) {
            run.append(run.length() == 0 ? "" : " ").append(rest.get(i).getText());
            if (i + 1 == rest.size() || rest.get(i + 1).getSize() != rest.get(i).getSize()) {
                list.add(new TextRun(run.toString(), rest.get(i).getSize()));
                run.setLength(0);
            }
        }
        elements.set(0, list);
    }

    private static List<TextRun> words(LayoutElement element) {
        List<TextRun> words = new ArrayList<>();
        for (TextRun run : element.getContents()) {
            for (String word : run.getText().trim().split("\\s+")) {
                if (!word.isEmpty()) words.add(new TextRun(word, run.getSize()));
            }
        }
        return words;
    }

    private List<List<TextRun>> wrap(List<TextRun> words) {
        List<List<TextRun>> lines = new ArrayList<>();
        List<TextRun> line = new ArrayList<>();
        for (TextRun word : words) {
            line.add(word);
            if (line.size() > 1 && width(line) > right - left) {
                line.remove(line.size() - 1);
                lines.add(line);
                line = new ArrayList<>();
                line.add(word);
            }
        }
        if (!line.isEmpty()) lines.add(line);
        return lines;
    }

    private static float width(List<TextRun> line) {
        float width = 0;
        for (int i = 0; i < line.size(); i++) {
            TextRun word = line.get(i);
            width += (word.getText().length() + (i > 0 ? 1 : 0)) * word.getSize() / 2;
        }
        return width;
    }

    private static float size(List<TextRun> line) {
        float size = 0;
        for (TextRun word : line) size = Math.max(size, word.getSize());
        return size;
    }

    private static String text(List<TextRun> line) {
        StringBuilder text = new StringBuilder();
        for (TextRun word : line) {
            text.append(text.length() == 0 ? "" : " ").append(word.getText());
        }
        return text.toString();
    }
}
