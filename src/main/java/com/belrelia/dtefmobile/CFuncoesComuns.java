package com.belrelia.dtefmobile;

/** Helpers shared by the smart POS classes. */
public final class CFuncoesComuns {

    private CFuncoesComuns() {
    }

    /** Breaks the text into lines of 16 characters. */
    public static String quebrar16(String text) {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < text.length(); i += 16) {
            if (i > 0) {
                lines.append('\n');
            }
            lines.append(text, i, Math.min(text.length(), i + 16));
        }
        return lines.toString();
    }

    /** True for a non-empty text of decimal digits. */
    public static boolean isNumeric(String text) {
        return text != null && !text.isEmpty() && text.chars().allMatch(Character::isDigit);
    }
}
