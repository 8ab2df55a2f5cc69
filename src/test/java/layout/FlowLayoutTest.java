/*
 * Checks how FlowLayout.layoutItems fills one column whose top is at y 100. The cases are word
 * wrapping, left and right floats that narrow the lines beside them, block boxes, dry runs, a
 * column that fills up, keep-together paragraphs and the first item's leading space. Each test
 * builds the column with column(), runs layoutItems against a LayoutContainer, then compares the
 * container's text dump, the returned code, currentY or the items left queued. The tests expect 1
 * when every item fits and 2 when the bottom limit stops the layout.
 */
package layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import element.LayoutElement;
import element.TextRun;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

public class FlowLayoutTest {

    /**
     * Records the drawing calls, one line per drawn item, for the tests to compare; JUnit makes a
     * new test instance per test, so each test starts with an empty page.
     */
    private final LayoutContainer page = new LayoutContainer();

    /**
     * The list is copied into an ArrayList because layoutItems removes laid-out items from
     * flow.items, which a list from Arrays.asList cannot do. The column is 100 wide here: a right
     * float of width 30 lands at x 70.
     */
    private static FlowLayout column(boolean keepTogether, float bottom, LayoutElement... items) {
        FlowLayout flow = new FlowLayout(new ArrayList<>(Arrays.asList(items)), keepTogether);
        flow.left = 0;
        flow.top = 100;
        // The lowest y the layout may reach; 0 leaves room for every item in the wrapping and
        // float tests.
        flow.bottomLimit = bottom;
        // y falls as lines are placed: size-10 text gets its first line at 92 and the next at 82.
        flow.initialY = flow.currentY = 100;
        flow.currentX = 0;
        flow.cursorY = 100;
        return flow;
    }

    private static CopyableElement para(float leading, String text) {
        return new CopyableElement(leading, new TextRun(text, 10));
    }

    @Test
    public void wrapsWordsWithinTheColumn() throws Exception {
        FlowLayout flow = column(false, 0, para(0, "aaaa bbbb cccc dddd eeee"));
        assertEquals(1, flow.layoutItems(page, false));
        // At size 10, "aaaa bbbb cccc dddd" fills the first line and "eeee" wraps 10 lower. An
        // empty items list afterwards shows that every item was consumed.
        assertEquals("text 0.0,92.0 aaaa bbbb cccc dddd\ntext 0.0,82.0 eeee", page.toString());
        assertTrue(flow.items.isEmpty());
    }

    @Test
    public void floatsNarrowTheLinesBesideThemThenTextTakesTheFullWidth() throws Exception {
        // Type 2 floats left and is 30 wide, so the first text line starts at x 30 beside it. The
        // next line, past the float's single line, goes back to x 0.
        FlowLayout flow = column(false, 0, new SpacedElement(2, 30, new TextRun("L", 10)),
                para(0, "aa bb cc dd ee ff gg hh"));
        flow.layoutItems(page, false);
        assertEquals("text 0.0,92.0 L\ntext 30.0,92.0 aa bb cc dd ee\ntext 0.0,82.0 ff gg hh",
                page.toString());

        LayoutContainer right = new LayoutContainer();
        // Type 3 floats right at x 100 - 30 = 70; the text beside it starts at x 0 and wraps after
        // the same words as with a left float.
        column(false, 0, new SpacedElement(3, 30, new TextRun("R", 10)), para(0, "aa bb cc dd ee ff gg hh"))
                .layoutItems(right, false);
        assertEquals("text 70.0,92.0 R\ntext 0.0,92.0 aa bb cc dd ee\ntext 0.0,82.0 ff gg hh",
                right.toString());
    }

    @Test
    public void floatThenParagraphWithLeadingSpaceGivesTheSameResultDryAndReal() throws Exception {
        // A dry run and a real run of the same items must return the same code and stop at the
        // same currentY.
        for (boolean isDry : new boolean[] {true, false}) {
            // With the bottom at 88, the column fills after the float's line, so both runs return
            // 2 and currentY ends at the limit.
            FlowLayout flow = column(false, 88, new SpacedElement(2, 50, new TextRun("Fish", 12)), para(6, "soup"));
            assertEquals(2, flow.layoutItems(new LayoutContainer(), isDry));
            assertEquals(88, flow.currentY, 0.01);
        }
    }

    @Test
    public void textEndingAtAFloatsBottomGoesOnAtFullWidth() throws Exception {
        column(false, 0, new SpacedElement(2, 40, new TextRun("Menu of the day", 8)),
                new CopyableElement(0, new TextRun("aa bb cc dd ee ff gg hh ii jj", 8)),
                new CopyableElement(0, new TextRun("Fish chips peas", 8))).layoutItems(page, false);
        // The paragraph beside the 40-wide float keeps x 40 through "ff gg hh ii jj" at 85.6. The
        // next paragraph returns to x 0, 8 lower at 77.6.
        assertTrue(page.toString().endsWith("text 40.0,85.6 ff gg hh ii jj\ntext 0.0,77.6 Fish chips peas"));
    }

    @Test
    public void blockBoxIsDrawnOnItsOwnAndTheNextParagraphStartsBelowIt() throws Exception {
        FlowLayout flow = column(false, 0, new SpacedElement(1, 100, new TextRun("box", 10)), para(5, "after"));
        assertEquals(1, flow.layoutItems(page, false));
        // The type-1 box is drawn between begin and end markers around its content. "after" sits
        // at 82, the line below the box text, minus its leading 5, which gives 77.
        assertEquals("begin box(type 1, width 100.0)\ntext 0.0,92.0 box\nend box(type 1, width 100.0)\n"
                + "text 0.0,77.0 after", page.toString());
    }

    @Test
    public void dryRunDrawsAndConsumesNothing() throws Exception {
        CopyableElement paragraph = para(0, "aaaa bbbb cccc dddd eeee ffff gggg");
        SpacedElement box = new SpacedElement(1, 100, new TextRun("box", 10));
        FlowLayout flow = column(false, 85, box, paragraph);
        // The box and paragraph do not both fit above 85, so 2 comes back. The dry run draws
        // nothing, keeps both items queued and leaves their contents unsplit.
        assertEquals(2, flow.layoutItems(page, true));
        assertEquals("", page.toString());
        assertEquals(Arrays.asList(box, paragraph), flow.items);
        assertEquals("[aaaa bbbb cccc dddd eeee ffff gggg]", paragraph.getContents().toString());
        assertEquals("[box]", box.getContents().toString());
    }

    @Test
    public void fullColumnReturnsTwoAndKeepsTheRestQueued() throws Exception {
        CopyableElement last = para(0, "kept");
        FlowLayout flow = column(false, 80, para(0, "aaaa bbbb cccc dddd eeee ffff gggg hhhh iiii"), last);
        // Lines at 92 and 82 fit above the limit of 80, and a third line would not. The unplaced
        // word "iiii" stays queued as its own element ahead of "kept".
        assertEquals(2, flow.layoutItems(page, false));
        assertEquals("text 0.0,92.0 aaaa bbbb cccc dddd\ntext 0.0,82.0 eeee ffff gggg hhhh", page.toString());
        assertEquals("[[iiii], [kept]]", flow.items.toString());
    }

    @Test
    public void keepTogetherMovesAParagraphWhole() throws Exception {
        CopyableElement second = para(0, "aaaa bbbb cccc dddd eeee");
        FlowLayout flow = column(true, 75, para(0, "first"), second);
        // The second paragraph needs two lines, at 82 and 72, and 72 is below the limit of 75.
        // With keepTogether none of it is drawn and it stays queued whole.
        assertEquals(2, flow.layoutItems(page, false));
        assertEquals("text 0.0,92.0 first", page.toString());
        assertEquals(Arrays.asList(second), flow.items);
        assertEquals("[aaaa bbbb cccc dddd eeee]", second.getContents().toString());
    }

    @Test
    public void firstParagraphDropsItsLeadingSpaceOthersKeepIt() throws Exception {
        CopyableElement first = para(7, "one");
        column(false, 0, first, para(7, "two")).layoutItems(page, false);
        // The first item's leading space is set to 0, so "one" sits at 92. "two" keeps its 7 and
        // sits at 82 - 7 = 75.
        assertEquals(0, first.getLeadingSpace(), 0);
        assertEquals("text 0.0,92.0 one\ntext 0.0,75.0 two", page.toString());
    }
}
