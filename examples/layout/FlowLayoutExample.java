/*
 * Lays four queued elements into one column with FlowLayout, first as a dry run and then for real.
 * The column is 200 wide: a float 60 wide, two paragraphs and a block box 200 wide. Before each
 * run, setColumn puts the cursor fields back to the same values, so both runs start alike. Each
 * run prints its status, the container and what is left in the list.
 */
package layout;

import element.LayoutElement;
import element.TextRun;
import java.util.ArrayList;
import org.junit.Test;

/** Lays a left float, a wrapping paragraph, a block box and a paragraph into a 200-wide column. */
public class FlowLayoutExample {

    @Test
    public void run() throws Exception {
        ArrayList<LayoutElement> items = new ArrayList<>();
        // The same values from setColumn are needed before each run, because layoutItems moves the
        // cursor.
        items.add(new SpacedElement(2, 60, new TextRun("Left float with a note", 10)));
        items.add(new CopyableElement(5, new TextRun("This paragraph is long enough to wrap beside"
                + " the floating box on the left and then to go on below it at the full width of"
                + " the column.", 10)));
        items.add(new SpacedElement(1, 200, new TextRun("A block box standing on its own", 10)));
        items.add(new CopyableElement(5, new TextRun("This last paragraph no longer fits in the"
                + " column and stays queued for the next one.", 10)));

        FlowLayout flow = new FlowLayout(items, false);
        LayoutContainer dry = new LayoutContainer();
        setColumn(flow);
        // The dry run passes true; items.size() shows how many elements are still queued
        // afterwards.
        System.out.println("dry run status: " + flow.layoutItems(dry, true)
                + ", drawn: [" + dry + "], queued: " + items.size());

        LayoutContainer page = new LayoutContainer();
        setColumn(flow);
        int status = flow.layoutItems(page, false);
        System.out.println(page);
        System.out.println("real run status: " + status);
        System.out.println("still queued: " + items);
    }

    /**
     * Column edge at x 0, top 200, bottom limit 40; initialY and currentY both 120, with the X and
     * Y cursors at the left edge and the top.
     */
    private static void setColumn(FlowLayout flow) {
        flow.left = 0;
        flow.top = 200;
        flow.bottomLimit = 40;
        flow.initialY = flow.currentY = 120;
        flow.currentX = flow.left;
        flow.cursorY = flow.top;
    }
}
