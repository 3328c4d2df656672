package unnamed;

/**
 * Trims from the front until a non-blank char, then from the back. Empty or all-blank input gives
 * an empty sequence.
 */
public abstract class StringUtilsKt extends UtilsBase {
    /** Trims leading and trailing whitespace and space characters. */
    public static CharSequence trim(String string) {
        int end = string.length() - 1;
        int start = 0;
        boolean startFound = false;
        do {
            if (start > end) break;
            // Reads the front char until the first non-blank one is found, and the back char after
            // that.
            char c = string.charAt(!startFound ? start : end);
            boolean isBlank = Character.isWhitespace(c) || Character.isSpaceChar(c);
            if (!startFound) {
                if (isBlank) {
                    ++start;
                    continue;
                }
                startFound = true;
                continue;
            }
            // The char at start is non-blank, so this backward scan always stops at start at the
            // latest and end never drops below it.
            if (!isBlank) break;
            --end;
        } while (true);
        return string.subSequence(start, end + 1);
    }

    /**
     * String input goes straight to String.indexOf. Any other sequence is scanned by hand from a
     * start index clamped to 0.
     */
    public static final int indexOf(CharSequence sequence, String element, int startIndex) {
        if (!(sequence instanceof String)) {
            int length = sequence.length();
            startIndex = startIndex < 0 ? 0 : startIndex;
            int sequenceLength;
            IntRange range = new IntRange(startIndex, length > (sequenceLength = sequence.length()) ? sequenceLength : length, 1);
            boolean isString = sequence instanceof String;
            int last = range.last;
            if (isString) {
                if (startIndex <= last) {
                    for (; !element.regionMatches(0, (String) sequence, startIndex, element.length()); startIndex++) {
                        if (startIndex == last) {
                            return -1;
                        }
                    }
                    return startIndex;
                }
            } else if (startIndex <= last) {
                while (true) {
                    int elementLength = element.length();
                    matching: {
                        // A position counts only if the whole element fits before the end of the
                        // sequence.
                        if (startIndex >= 0 && element.length() - elementLength >= 0 && startIndex <= sequence.length() - elementLength) {
                            for (int j = 0; j < elementLength; j++) {
                                if (element.charAt(j) != sequence.charAt(startIndex + j)) {
                                    break matching;
                                }
                            }
                            return startIndex;
                        }
                    }
                    if (startIndex == last) {
                        return -1;
                    }
                    startIndex++;
                }
            }
            // Reached when the clamped start is past the sequence length.
            return -1;
        }
        return ((String) sequence).indexOf(element, startIndex);
    }

    public static Integer toIntOrNull(String string, int radix) {
        CommonUtils.checkRadix(radix);
        int length = string.length();
        if (length == 0) {
            return null;
        }
        int start;
        boolean isNegative;
        char firstChar = string.charAt(0);
        // Digits are accumulated as a negative number, so Integer.MIN_VALUE can be parsed. The
        // limit is -MAX_VALUE for a positive result and MIN_VALUE for a negative one.
        int limit = -Integer.MAX_VALUE;
        // Letters and digits are all at or above '0', so only a sign or another symbol lands here.
        // A lone "+" or "-" gives null.
        if (firstChar < '0') {
            start = 1;
            if (length == 1) {
                return null;
            }
            if (firstChar == '+') {
                isNegative = false;
            } else if (firstChar == '-') {
                limit = Integer.MIN_VALUE;
                isNegative = true;
            } else {
                return null;
            }
        } else {
            start = 0;
            isNegative = false;
        }
        // -59652323 is MIN_VALUE / 36, the largest limit/radix over all radixes. Values below it
        // trigger the exact limit / radix check for the actual radix.
        int multmin = -59652323;
        int result = 0;
        for (int i = start; i < length; ++i) {
            int digit = Character.digit((int) string.charAt(i), radix);
            if (digit < 0) {
                return null;
            }
            if (result < multmin) {
                if (multmin == -59652323) {
                    multmin = limit / radix;
                    if (result < multmin) return null;
                } else {
                    return null;
                }
            }
            // Fails on overflow before the subtraction, so result never goes below limit.
            if ((result *= radix) < limit + digit) return null;
            result -= digit;
        }
        // For "-128" in radix 10, result goes -1, -12, -128 and is returned as is. Unsigned input
        // is negated back.
        return isNegative ? result : -result;
    }
}
