package com.selvozo.common.json;

import java.util.Vector;

public final class StringSplitter
{
    /**
     * Splits the input string, using <code>delimeter</code>.
     *
     * <p>If input string starts with the <code>delimeter</code> it will be removed.<br />
     * If the input string contains two delimeters in succession it will result in an empty string.</p>
     *
     * @param input        Input string to split.
     * @param delimter     Delimeter.
     * @return             A Vector of strings from input split by delimeter.
     */
    public static Vector<String> split(String input, String delimter) {
        // Both guards throw NullPointerException. A null delimiter also ends up there, through its
        // length() call.
        if (input == null) {
            throw new NullPointerException("Input string cannot be null.");
        } else if (delimter.length() <= 0) {
            throw new NullPointerException("Delimeter cannot be null or empty.");
        }

        // Only one leading delimiter is removed: ",,a" split on "," gives "" and "a".
        if (input.startsWith(delimter)) {
            input = input.substring(delimter.length());
        }

        Vector<String> result = new Vector<String>();
        int lastIndex = 0;
        int index;

        while ((index = input.indexOf(delimter, lastIndex)) != -1) {
            result.addElement(input.substring(lastIndex, index));
            lastIndex = index + delimter.length();
        }

        int di = input.length() - lastIndex;

        // A trailing delimiter adds no empty last element: "a,b," gives "a" and "b".
        if (di > 0) result.addElement(input.substring(lastIndex, input.length()));

        return result;
    }
}
