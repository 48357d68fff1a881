// Stand-in for Brigadier's StringReader, written for this project.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() { return string; }

    public int getCursor() { return cursor; }

    public void setCursor(int cursor) { this.cursor = cursor; }

    public boolean canRead() { return cursor < string.length(); }

    public char peek() { return string.charAt(cursor); }

    public void skip() { cursor++; }

    /** Reads up to the next space. */
    public String readWord() {
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    public long readLong() throws CommandSyntaxException {
        String word = readNumber();
        try {
            return Long.parseLong(word);
        } catch (NumberFormatException invalid) {
            // Brigadier puts the cursor back at the number's start before throwing; here it stays
            // after the text.
            throw new CommandSyntaxException("Invalid long '" + word + "'");
        }
    }

    public double readDouble() throws CommandSyntaxException {
        String word = readNumber();
        try {
            return Double.parseDouble(word);
        } catch (NumberFormatException invalid) {
            throw new CommandSyntaxException("Invalid double '" + word + "'");
        }
    }

    private String readNumber() throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '.' || peek() == '-' || peek() == 'E')) cursor++;
        if (start == cursor) throw new CommandSyntaxException("Expected a number at position " + start + ": " + string);
        return string.substring(start, cursor);
    }
}
