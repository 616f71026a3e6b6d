/*
 * Converts between hex text and bytes: parse reads one key line, and toHexString prints any byte
 * array.
 */
package com.ixdavex.mifarehandler.util;

import java.util.Locale;

public class KeyParser {

    /**
     * A 6-byte key from a line of 12 hex digits; any other line throws.
     */
    public static byte[] parse(String line) {
        String hex = line.trim();
        // Surrounding whitespace is trimmed first; a separator, a prefix or a wrong length fails
        // the pattern. For example, "0A1B2C3D4E5F" gives 0A 1B 2C 3D 4E 5F.
        if (!hex.matches("[0-9A-Fa-f]{12}"))
            throw new IllegalArgumentException("Not a 6-byte hex key: " + line);

        byte[] key = new byte[6];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return key;
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // For a byte, %02X prints the unsigned value, so -1 gives FF; Locale.ROOT keeps the
            // digits ASCII whatever the device locale.
            sb.append(String.format(Locale.ROOT, "%02X", b));
        }
        return sb.toString();
    }

}
