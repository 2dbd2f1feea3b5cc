/*
 * Walks the path text one character at a time, with current as a single-character lookahead, and
 * turns each command letter and the numbers after it into listener calls. A letter is followed by
 * as many numbers, or number pairs, as start next, so repeated values reuse the last letter. The
 * listener must be set through parse(GestureListener) before parseDocument runs. It then sees
 * onStart before any step and onEnd after the last one.
 */
package com.talrerel.assets.json;

/**
 * Reads SVG path data (M, L, H, Z, and m, l, h, v, z) and reports each step to a GestureListener:
 * moves as onRotate/onDrag, lines as onPinch/onMove, horizontal lines as onZoom/onScale, vertical
 * relative lines as onTilt and closing as onReset, between onStart and onEnd.
 */
public final class PathParser extends TokenReader {
    private GestureListener listener;

    /** Sets the listener that receives the path steps of the next parse. */
    public final void parse(final GestureListener listener) {
        this.listener = listener;
    }

    @Override
    protected final void parseDocument() {
        // Primes the lookahead; the loop below stops once a read returns -1.
        current = reader.read();
        listener.onStart();
        skipWhitespace();
        while (current != -1) {
            final int command = current;
            current = reader.read();
            skipWhitespace();
            switch (command) {
                case 'M':
                case 'm':
                case 'L':
                case 'l':
                    final boolean relative = command == 'm' || command == 'l';
                    boolean move = command == 'M' || command == 'm';
                    do {
                        final float x = parseNumber();
                        skipWhitespaceAndComma();
                        final float y = parseNumber();
                        skipWhitespaceAndComma();
                        // Pairs after the first of a move are lines.
                        if (move) {
                            if (relative) listener.onDrag(x, y);
                            else listener.onRotate(x, y);
                        } else if (relative) listener.onMove(x, y);
                        else listener.onPinch(x, y);
                        // Example: "M 1 2 3 4" calls onRotate(1, 2) and then onPinch(3, 4).
                        move = false;
                    } while (isNumberStart());
                    break;
                case 'H':
                case 'h':
                case 'v':
                    do {
                        final float value = parseNumber();
                        skipWhitespaceAndComma();
                        // Only H, h and v reach this point, and v goes to onTilt. V has no case,
                        // so it falls to unexpected.
                        if (command == 'H') listener.onZoom(value);
                        else if (command == 'h') listener.onScale(value);
                        else listener.onTilt(value);
                    } while (isNumberStart());
                    break;
                case 'Z':
                case 'z':
                    listener.onReset();
                    break;
                default:
                    unexpected(command);
            }
        }
        listener.onEnd();
    }

    private boolean isNumberStart() {
        return (current >= '0' && current <= '9') || current == '.' || current == '-' || current == '+';
    }

    private float parseNumber() {
        final StringBuilder text = new StringBuilder();
        // Starting previous at 'e' lets a leading sign through. After a digit a sign ends the
        // number, so "1-2" reads as 1 then -2, while "2e-3" stays one number.
        int previous = 'e';
        while ((current >= '0' && current <= '9') || current == '.' || current == 'e' || current == 'E'
                || ((current == '-' || current == '+') && (previous == 'e' || previous == 'E'))) {
            text.append((char) current);
            previous = current;
            current = reader.read();
        }
        try {
            return Float.parseFloat(text.toString());
        } catch (NumberFormatException e) {
            // Text such as "." or "1e" fails to parse; 0 is returned only if error returns
            // normally.
            error("number.invalid : " + text);
            return 0f;
        }
    }
}
