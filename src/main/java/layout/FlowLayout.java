/*
 * Flows a queue of layout elements down a region whose edges are left, top and bottomLimit, with y
 * falling as content is placed. layoutItems walks the pending items, gathering plain elements and
 * type 2 or 3 floats into a batch for layoutLines, and lays out every other SpacedElement on its
 * own after flushing the batch. layoutLines narrows the line with left floats (currentX) and right
 * floats (cursorY), and places other elements through the shared LayoutState. When a narrowed line
 * fails, it retries at full width below the floats. Bit 1 of the status means success, and
 * anything unplaced is pushed back to the front of the list. maxExtent keeps the widest width
 * used.
 */
package layout;

import element.ElementList;
import element.LayoutElement;
import element.LayoutException;
import element.TextRun;
import java.util.ArrayList;
import java.util.List;
import measure.Measurable;

public final class FlowLayout {

    public final List<LayoutElement> items;

    public final boolean keepTogether;

    public final LayoutState state;

    public float left;

    public float top;

    public float bottomLimit;

    public float currentY;

    public float currentX;

    public float cursorY;

    public float maxExtent;

    public float initialY;

    /**
     * The state starts with no container; layoutItems must set one before any layout runs.
     */
    public FlowLayout(ArrayList<LayoutElement> items, boolean keepTogether) {
        this.state = new LayoutState(null);
        this.state.setKeepTogether(keepTogether);
        this.keepTogether = keepTogether;
        this.items = items;
    }

    /**
     * Lays out the queued elements; bit 1 of the result is set while everything fitted.
     */
    public final int layoutLines(ArrayList<LayoutElement> lines, boolean isDry)
            throws LayoutException {
        // Starting at 1 lets an empty list report success.
        int status = 1;
        LayoutState savedState;
        // A dry run works through the duplicate from LayoutState.duplicate, while a real run uses
        // state itself.
        if (isDry) {
            savedState = LayoutState.duplicate(state);
        } else {
            savedState = state;
        }
        // breakY is the lowest y reached beside the current line, so the next full-width line
        // starts there.
        float breakY = currentY;
        boolean atBeginning = initialY == currentY;

        float rightWidth = 0;
        float leftWidth = 0;

        while (!lines.isEmpty()) {
            LayoutElement item = lines.remove(0);

            if (item instanceof SpacedElement) {
                SpacedElement box = (SpacedElement) item;

                // This is a trial placement (isDry true) at the narrowed position; the real
                // placement follows only once it fits.
                status = box.layout(state.container, keepTogether, true,
                        currentX, bottomLimit, cursorY, currentY);
                if ((status & 1) == 0) {
                    // Retry below the current break, using the full width.
                    currentY = breakY;
                    currentX = left;
                    cursorY = top;
                    status = box.layout(state.container, keepTogether, true,
                            currentX, bottomLimit, cursorY, breakY);
                    if ((status & 1) == 0) {
                        lines.add(0, item);
                        break;
                    }
                }
                if (box.floatType == 2) {
                    status = box.layout(state.container, keepTogether, isDry,
                            currentX, bottomLimit, cursorY, currentY);
                    currentX += box.width;
                    leftWidth += box.width;
                } else if (box.floatType == 3) {
                    // A right float sits just left of the current right edge: with cursorY 500 and
                    // width 100 it is placed at 399.99, and cursorY becomes 400.
                    status = box.layout(state.container, keepTogether, isDry,
                            currentX, bottomLimit, (cursorY - box.width - 0.01F),
                            currentY);
                    cursorY -= box.width;
                    rightWidth += box.width;
                }
                // Keeping the lowest float bottom makes the next full-width line clear every float
                // placed so far.
                breakY = Math.min(breakY, currentY - box.height);
            } else if (bottomLimit > breakY) {
                // Item doesn't fit in the current line, flow to the next.
                lines.add(0, item);
                if (savedState != null) {
                    savedState.clear();
                }
                // Status 2 clears bit 1 and the element goes back first, so a later call resumes
                // with it.
                status = 2;
                break;
            } else {
                if (item instanceof Measurable) {
                    // Leading space is dropped only at the very start of the region; elsewhere it
                    // moves currentY down.
                    if (atBeginning && savedState.skipLeadingSpace) {
                        ((Measurable) item).dropLeadingSpace();
                    } else {
                        currentY -= ((Measurable) item).getLeadingSpace();
                    }
                }

                // In a dry run, the state receives a CopyableElement copy rather than the element
                // left in the list.
                if (isDry && (item instanceof CopyableElement)) {
                    savedState.addElement(new CopyableElement(
                            (CopyableElement) item));
                } else {
                    savedState.addElement(item);
                }
                // While currentY is above breakY, the line is still beside floats, so the column
                // spans only the narrowed width and ends at breakY; otherwise it spans full width
                // down to bottomLimit.
                if(currentY > breakY){
                	savedState.setColumn(currentX, currentY, cursorY, breakY);
                } else {
                    currentX = left;
                    cursorY = top;
                    savedState.setColumn(currentX, currentY, cursorY, bottomLimit);
                }
                savedState.usedWidth = 0;
                status = savedState.layout(isDry, null);

                // Se a currentY final for > breakY e a linha estava estreitada, refaz com a largura integral.
                if (currentY > breakY && (currentX > left || cursorY < top)
                        && (status & 1) == 0) {

                    // The narrowed attempt failed, so float widths are folded into maxExtent and
                    // the element is laid out again at full width below the floats.
                    currentY = breakY;
                    currentX = left;
                    cursorY = top;

                    if (leftWidth != 0 && rightWidth != 0) {
                        maxExtent = cursorY - left;
                    } else {
                        if (leftWidth > maxExtent) {
                            maxExtent = leftWidth;
                        }
                        if (rightWidth > maxExtent) {
                            maxExtent = rightWidth;
                        }
                    }
                    leftWidth = rightWidth = 0;

                    if (isDry && (item instanceof CopyableElement)) {
                        savedState.addElement(new CopyableElement( (CopyableElement) item));
                    }
                    savedState.setColumn(currentX, currentY, cursorY, bottomLimit);
                    status = savedState.layout(isDry, null);
                    // The next line starts at the baseline plus descent of what was just laid out.
                    currentY = breakY = savedState.lineY + savedState.descent;

                    if (savedState.usedWidth > maxExtent) {
                        maxExtent = savedState.usedWidth;
                    }
                } else {
                    // Beside a float, the text width adds to that float's side, so leftWidth 120
                    // plus text 300 gives 420 when compared with maxExtent.
                    if (rightWidth > 0) {
                        rightWidth += savedState.usedWidth;
                    } else {
                        float currElementWidth = savedState.usedWidth;
                        if (leftWidth > 0) {
                            leftWidth += currElementWidth;
                        } else if (currElementWidth > maxExtent) {
                            maxExtent = currElementWidth;
                        }
                    }

                    breakY = Math.min(savedState.lineY + savedState.descent, breakY);
                    currentY = savedState.lineY + savedState.descent;
                }

                // On failure, a real run returns the state's elements to the front of the list,
                // while a dry run returns the original item.
                if ((status & 1) == 0) {
                    if (!isDry) {
                        lines.addAll(0, savedState.elements);
                        savedState.elements.clear();
                    } else {
                        lines.add(0, item);
                        savedState.clear();
                    }
                    break;
                }
                savedState.clear();
            }

            // Stays at the beginning only while empty elements that are not text or measurable come through.
            boolean blank = true;
            if (atBeginning) {
                if (item instanceof ElementList) {
                    if (item.getContents().size() != 0
                            || ((ElementList) item).get(0) instanceof TextRun) {
                        blank = false;
                    }
                } else {
                    if (item.getContents().size() != 0
                            || item instanceof Measurable) {
                        blank = false;
                    }
                }
            } else {
                blank = false;
            }
            atBeginning = blank;
        }

        // Floats still open at the end are folded into maxExtent the same way as on a full-width
        // retry.
        if (leftWidth != 0 && rightWidth != 0) {
            maxExtent = top - left;
        } else {
            if (leftWidth > maxExtent) {
                maxExtent = leftWidth;
            }
            if (rightWidth > maxExtent) {
                maxExtent = rightWidth;
            }
        }

        // The cursor is left at full width below everything placed, ready for the next call.
        currentY = breakY;
        currentX = left;
        cursorY = top;
        return status;
    }

    public final int layoutItems(LayoutContainer container, boolean isDry)
            throws LayoutException {
        state.setContainer(container);
        ArrayList<LayoutElement> accum = new ArrayList<LayoutElement>();  
        int returnLayout = 1;
        // A dry run consumes a new list built from items, so items keeps all its elements; a real
        // run removes placed elements from items itself.
        List<LayoutElement> pending = isDry ? new ArrayList<LayoutElement>(
                items) : items;
        while (!pending.isEmpty()) {
        	LayoutElement line;
        	if(pending.get(0) instanceof SpacedElement){
        		SpacedElement spacedElement = (SpacedElement)pending.get(0);
        		line = spacedElement;
        		int type = spacedElement.floatType;
        		// Elements of type 2 and 3 flow with the lines; the others are laid out on their own.
        		if (type != 2 && type != 3) {
        			// The batch is flushed first so that lines before this element are placed
        			// before it.
        			if (!accum.isEmpty()) {
        				returnLayout = layoutLines(accum, isDry);
        				if ((returnLayout & 1) == 0) {
        					break;
        				}
        			}
        			pending.remove(0);
        			// The trial layout decides fit; the real layout, framed by beginElement and
        			// endElement, runs only when not dry.
        			returnLayout = spacedElement.layout(container, this.keepTogether,true,this.currentX, this.bottomLimit, this.cursorY, this.currentY);

        			if(!isDry){
        				container.beginElement(spacedElement);
        				returnLayout = spacedElement.layout(container, this.keepTogether,isDry,this.currentX, this.bottomLimit, this.cursorY, this.currentY);
        				container.endElement(spacedElement);
        			}

        			if(spacedElement.width > maxExtent){
        				maxExtent = spacedElement.width;
        			}

        			// On failure the element goes back to pending and currentY takes the element's
        			// endY.
        			if((returnLayout & 1) == 0){
        				pending.add(0, line);
        				currentY = spacedElement.endY;
        				// Can't go to the next page, get out of here.
        				break;
        			}

        			currentY -= spacedElement.height;
        			continue;
        		}
        	} else {
        		line = pending.get(0);
        	}
        	accum.add(line);
        	pending.remove(0);
        }

        // The last batch is laid out only if everything before it succeeded.
        int result = ((returnLayout & 1) != 0 && !accum.isEmpty())
                ? layoutLines(accum, isDry) : returnLayout;
        // Whatever layoutLines left unplaced in accum returns to the front of pending.
        pending.addAll(0, accum);
        return result;
    }

}
