package com.alnolix.lar.larlib.format;

import java.util.Arrays;
import java.util.List;

/** A BC layout: its fields in order. A Format is itself a field. */
public class Format extends Field {

    private final List<Field> fields;

    public Format(Field... fields) {
        super(null);
        this.fields = Arrays.asList(fields);
    }

    /** Reads every field from the input in order; throws on a short, long or ill-typed input. */
    public void feed(String input) {
        int end = parse(input, 0);
        if (end != input.length()) {
            throw new IllegalArgumentException("input too long: " + input.substring(end));
        }
    }

    public Field getFieldById(String id) {
        for (Field field : fields) {
            if (id.equals(field.getId())) return field;
        }
        return null;
    }

    @Override
    protected int parse(String input, int pos) {
        for (Field field : fields) pos = field.parse(input, pos);
        return pos;
    }

    @Override
    protected Format copy() {
        Field[] copies = new Field[fields.size()];
        for (int i = 0; i < copies.length; i++) copies[i] = fields.get(i).copy();
        return new Format(copies);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Field field : fields) text.append(field);
        return text.toString();
    }
}
