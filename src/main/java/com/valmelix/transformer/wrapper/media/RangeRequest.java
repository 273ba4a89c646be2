/*
 * Parses one HTTP Range header line into a start offset and an optional end offset for
 * LocalHttpServer. RangeTokenizer splits the line into words, digit runs and single separators,
 * and parseRangeHeader expects the exact sequence Range:, bytes=, a number, a dash and an optional
 * number. Any mismatch surfaces as NoSuchElementException, which parseRange turns into a false
 * result with parsed left false.
 */
package com.valmelix.transformer.wrapper.media;

import java.util.NoSuchElementException;

/**
 * A utility class to extract required Range from a Range request.
 */
class RangeRequest {
    boolean parsed;
    long firstPos;
    /**
     * null means the range is open-ended, as in bytes=500-.
     */
    Long lastPos;
    /**
     * Character index the tokenizer had reached when parsing ended, set on success and on failure
     * alike.
     */
    int consumed;

    boolean parseRange(String line) {
        boolean result;
        try {
            // Cleared first so that a failed parse never leaves an earlier success in place,
            // though firstPos may already hold the new value.
            parsed = false;
            parseRangeHeader(line);
            parsed = true;
            result = true;
        } catch (NoSuchElementException e) {
            result = false;
        }
        return result;
    }

    /**
     * Example: "Range: bytes=0-499" yields 0 and 499; "Range: bytes=-500" fails at nextLong
     * because "-" is not a number, so the server sends the full body.
     */
    private void parseRangeHeader(String header) throws NoSuchElementException {
        RangeTokenizer tokenizer = new RangeTokenizer(header);

        try {
            tokenizer.expectToken("Range:");
            tokenizer.expectToken("bytes=");
            firstPos = tokenizer.nextLong();
            tokenizer.expectToken("-");
            // Only the first range is read; in "bytes=0-499,600-" parsing stops after 499 and
            // consumed points at the comma.
            lastPos = tokenizer.nextOptionalLong();
        } finally {
            consumed = tokenizer.getPosition();
        }
    }

    /**
     * Tokens are either one separator character, a run of digits, or a run of any other
     * non-whitespace characters, so "bytes=100" splits into "bytes=" and "100".
     */
    static final class RangeTokenizer {
        private static final String WHITESPACE = " \t\r\n";
        private static final String SEPARATORS = "-,/";

        private final String input;
        private int position;
        private int mark;

        RangeTokenizer(String input) {
            this.input = input;

            position = 0;
            mark = 0;
        }

        private static boolean isWhitespace(char ch) {
            return WHITESPACE.indexOf(ch) != -1;
        }

        private static boolean isSeparator(char ch) {
            return SEPARATORS.indexOf(ch) != -1;
        }

        private void skipWhitespace() {
            while (position < input.length() && isWhitespace(input.charAt(position))) {
                ++position;
            }
        }

        int getPosition() {
            return position;
        }

        /**
         * Returns null only at end of input; mark keeps the start of the token just read so rewind
         * can step back over it.
         */
        String nextToken() {
            skipWhitespace();
            if (position >= input.length())
                return null;

            mark = position;
            char ch = input.charAt(position);
            if (isSeparator(ch)) {
                ++position;
                return Character.toString(ch);
            } else {
                StringBuilder token = new StringBuilder();
                if (Character.isDigit(ch)) {
                    while (position < input.length()) {
                        ch = input.charAt(position);
                        if (!Character.isDigit(ch))
                            break;

                        token.append(ch);
                        ++position;
                    }

                    return token.toString();
                } else {
                    while (position < input.length()) {
                        ch = input.charAt(position);
                        if (isWhitespace(ch) || isSeparator(ch) || Character.isDigit(ch))
                            break;

                        token.append(ch);
                        ++position;
                    }

                    return token.toString();
                }
            }
        }

        private void rewind() {
            position = mark;
        }

        void expectToken(String expected) {
            String token = nextToken();
            if (token == null || !token.equals(expected))
                throw new NoSuchElementException();
        }

        long nextLong() {
            String token = nextToken();
            if (token != null && Character.isDigit(token.charAt(0))) {
                return parseDecimal(token);
            } else {
                throw new NoSuchElementException();
            }
        }

        /**
         * A non-numeric token is pushed back with rewind, so the caller sees no end offset and the
         * token remains unread.
         */
        Long nextOptionalLong() {
            String token = nextToken();
            if (token == null) {
                return null;
            }

            if (!Character.isDigit(token.charAt(0))) {
                rewind();
                return null;
            }

            return parseDecimal(token);
        }

        /**
         * Numbers too large for a long are reported as NoSuchElementException, so they count as a
         * failed parse.
         */
        private static long parseDecimal(String token) {
            try {
                return Long.parseLong(token);
            } catch (NumberFormatException e) {
                throw new NoSuchElementException();
            }
        }
    }
}
