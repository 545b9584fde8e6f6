package com.britedor.baseapplet.utils;

import java.util.HashMap;

/**
 * Maps numeric key codes to the characters they type. Codes 48–57 and 65–90 equal the ASCII values
 * of the digits and uppercase letters. The punctuation codes follow one keyboard layout, and
 * another layout needs different values.
 */
public class Keycodes {

    public HashMap<Integer, String> keyCodes;
    public HashMap<Integer, String> shiftCodes;
    public HashMap<Integer, String> altCodes;
    /**
     * Keyed either by a dead-key character alone or by a base letter followed by the dead key, for
     * example "a~" gives "ã".
     */
    public HashMap<String, String> accentCodes;

    public Keycodes() {
        keyCodes = new HashMap<>();
        shiftCodes = new HashMap<>();
        altCodes = new HashMap<>();
        accentCodes = new HashMap<>();

        // digits
        keyCodes.put(48, "0");
        keyCodes.put(49, "1");
        keyCodes.put(50, "2");
        keyCodes.put(51, "3");
        keyCodes.put(52, "4");
        keyCodes.put(53, "5");
        keyCodes.put(54, "6");
        keyCodes.put(55, "7");
        keyCodes.put(56, "8");
        keyCodes.put(57, "9");

        // numpad digits
        keyCodes.put(96, "0");
        keyCodes.put(97, "1");
        keyCodes.put(98, "2");
        keyCodes.put(99, "3");
        keyCodes.put(100, "4");
        keyCodes.put(101, "5");
        keyCodes.put(102, "6");
        keyCodes.put(103, "7");
        keyCodes.put(104, "8");
        keyCodes.put(105, "9");

        // Letters are stored lowercase only, and shiftCodes has no letter entries.
        keyCodes.put(65, "a");
        keyCodes.put(66, "b");
        keyCodes.put(67, "c");
        keyCodes.put(68, "d");
        keyCodes.put(69, "e");
        keyCodes.put(70, "f");
        keyCodes.put(71, "g");
        keyCodes.put(72, "h");
        keyCodes.put(73, "i");
        keyCodes.put(74, "j");
        keyCodes.put(75, "k");
        keyCodes.put(76, "l");
        keyCodes.put(77, "m");
        keyCodes.put(78, "n");
        keyCodes.put(79, "o");
        keyCodes.put(80, "p");
        keyCodes.put(81, "q");
        keyCodes.put(82, "r");
        keyCodes.put(83, "s");
        keyCodes.put(84, "t");
        keyCodes.put(85, "u");
        keyCodes.put(86, "v");
        keyCodes.put(87, "w");
        keyCodes.put(88, "x");
        keyCodes.put(89, "y");
        keyCodes.put(90, "z");
        keyCodes.put(192, "ç");

        // characters
        keyCodes.put(8, ""); // backspace
        keyCodes.put(32, " "); // space
        // 187 and numpad 107 both give "+", and 189 and 109 both give "-".
        keyCodes.put(187, "+");
        keyCodes.put(189, "-");
        keyCodes.put(190, ".");
        keyCodes.put(111, "/");
        keyCodes.put(220, "\\");
        keyCodes.put(188, ",");
        keyCodes.put(219, "'");
        keyCodes.put(222, "º");
        keyCodes.put(186, "´");
        keyCodes.put(191, "~");
        keyCodes.put(226, "<");
        keyCodes.put(221, "«");

        keyCodes.put(106, "*");
        keyCodes.put(107, "+");
        keyCodes.put(109, "-");
        keyCodes.put(110, ".");

        shiftCodes.put(220, "|");
        shiftCodes.put(48, "=");
        shiftCodes.put(49, "!");
        shiftCodes.put(50, "\"");
        shiftCodes.put(51, "#");
        shiftCodes.put(52, "$");
        shiftCodes.put(53, "%");
        shiftCodes.put(54, "&");
        shiftCodes.put(55, "/");
        shiftCodes.put(56, "(");
        shiftCodes.put(57, ")");
        shiftCodes.put(219, "?");
        shiftCodes.put(186, "`");
        shiftCodes.put(222, "ª");
        // Shift+191 gives the dead key "^", which accentCodes then combines with a letter.
        shiftCodes.put(191, "^"); // dead key
        shiftCodes.put(188, ";");
        shiftCodes.put(190, ":");
        shiftCodes.put(189, "_");
        shiftCodes.put(226, ">");
        shiftCodes.put(221, "»");

        shiftCodes.put(187, "*"); // same as 106

        altCodes.put(50, "@");
        altCodes.put(51, "£");
        altCodes.put(52, "§");
        altCodes.put(69, "€");
        altCodes.put(55, "{");
        altCodes.put(56, "[");
        altCodes.put(57, "]");
        altCodes.put(48, "}");

        // HashMap.put replaces earlier values, so after this block the single-character keys end
        // as "´"→"ú", "`"→"ù", "^"→"û" and "~"→"õ".
        accentCodes.put("´", "á");
        accentCodes.put("`", "à");
        accentCodes.put("~", "ã");
        accentCodes.put("^", "â");

        accentCodes.put("´", "é");
        accentCodes.put("`", "è");
        accentCodes.put("^", "ê");

        accentCodes.put("´", "í");
        accentCodes.put("`", "ì");
        accentCodes.put("^", "î");

        accentCodes.put("´", "ó");
        accentCodes.put("`", "ò");
        accentCodes.put("~", "õ");
        accentCodes.put("^", "ô");

        accentCodes.put("´", "ú");
        accentCodes.put("`", "ù");
        accentCodes.put("^", "û");

        accentCodes.put("a´", "á");
        accentCodes.put("a`", "à");
        accentCodes.put("a~", "ã");
        accentCodes.put("a^", "â");

        accentCodes.put("e´", "é");
        accentCodes.put("e`", "è");
        accentCodes.put("e^", "ê");

        accentCodes.put("i´", "í");
        accentCodes.put("i`", "ì");
        accentCodes.put("i^", "î");

        accentCodes.put("o´", "ó");
        accentCodes.put("o`", "ò");
        accentCodes.put("o~", "õ");
        accentCodes.put("o^", "ô");

        accentCodes.put("u´", "ú");
        accentCodes.put("u`", "ù");
        accentCodes.put("u^", "û");
    }
}
