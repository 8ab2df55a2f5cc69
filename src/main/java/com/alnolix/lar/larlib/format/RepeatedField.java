/*
 * Reads a count and then that many copies of a template Format, one after another, each holding
 * its own data. Each copy is parsed from where the previous one ended. Results are kept in a list
 * that getFields returns.
 */
package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import java.util.ArrayList;
import java.util.List;

/** A count, then that many repetitions of a format, each read into a fresh copy of it. */
public class RepeatedField extends Field {

    private final DataNumber count;
    private final Format format;
    /**
     * Cleared at the start of each parse, so it holds only the last parse's repetitions.
     */
    private final List<Field> fields = new ArrayList<>();

    public RepeatedField(DataNumber count, Format format) {
        super(null);
        this.count = count;
        this.format = format;
    }

    /** One copy of the format per repetition read. */
    public List<Field> getFields() {
        return fields;
    }

    @Override
    protected int parse(String input, int pos) {
        // The count is as many digits as its data is wide; a count of zero reads nothing more.
        count.putInt(number(take(input, pos, count.getSize())));
        pos += count.getSize();
        fields.clear();
        for (int i = 0; i < count.getInt(); i++) {
            // The template stays unfilled, and each repetition parses into a copy of it.
            Format repetition = format.copy();
            pos = repetition.parse(input, pos);
            fields.add(repetition);
        }
        return pos;
    }

    @Override
    protected Field copy() {
        // The copy has no repetitions until it is parsed.
        return new RepeatedField(count.copy(), format.copy());
    }

    @Override
    public String toString() {
        // The printed count is the number of repetitions held, not the parsed count value.
        StringBuilder text = new StringBuilder(pad(Integer.toString(fields.size()), count.getSize(), '0', true));
        for (Field field : fields) text.append(field);
        return text.toString();
    }
}
