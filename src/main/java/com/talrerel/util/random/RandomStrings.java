package com.talrerel.util.random;

/**
 * Random string generation.
 */
public final class RandomStrings {
    private static final char[] ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

    /**
     * Generates a string of 10 characters picked at random from the alphanumeric alphabet.
     *
     * @return return a random characters string
     */
    public static String generate() {
        // Each call returns exactly this many characters.
        final int SEQUENCE_SIZE = 10;
        int alphabetSize = ALPHABET.length;
        if (alphabetSize > ALPHABET.length) {
            throw new IllegalArgumentException();
        }
        final char data[] = new char[SEQUENCE_SIZE];
        for (int i = 0; i < SEQUENCE_SIZE; ++i) {
            // Math.random() is in [0, 1), so the index always falls in [0, alphabetSize - 1].
            data[i] = ALPHABET[(int) (Math.random() * alphabetSize)];
        }
        return new String(data);
    }
}
