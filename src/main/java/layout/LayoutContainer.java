package layout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The surface a layout draws on: it records what is drawn, one line each. */
public class LayoutContainer {

    private final List<String> drawn = new ArrayList<>();

    public void showText(float x, float y, String text) {
        drawn.add(String.format(Locale.US, "text %.1f,%.1f %s", x, y, text));
    }

    public void beginElement(SpacedElement element) {
        drawn.add("begin " + element);
    }

    public void endElement(SpacedElement element) {
        drawn.add("end " + element);
    }

    @Override
    public String toString() {
        return String.join("\n", drawn);
    }
}
