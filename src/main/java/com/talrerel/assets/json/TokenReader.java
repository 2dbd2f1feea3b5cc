/*
 * Base for hand-written parsers over a string. parse wraps the source in a PositionReader and runs
 * the subclass's parseDocument, which advances the shared current character through reader.read()
 * and calls the skip helpers between tokens. Failures are thrown as ParseException carrying the
 * reader's line and column, so reader must already be set, as parse does, before error or
 * unexpected is called. PositionReader folds CR and CRLF into LF while counting lines.
 */
package com.talrerel.assets.json;

import java.io.IOException;
import java.io.Reader;

public abstract
class TokenReader {
    /**
     * Holds the character under examination, or -1 at end of input; the skip helpers test it
     * before reading anything, so a subclass must load it before calling them.
     */
    protected int current;
    protected PositionReader reader;
    
    public final void parse(String source) {
        try {
            reader = new PositionReader(source);
            parseDocument();
        } catch (IOException e) {
            // IO errors are rethrown as ParseException with the reader's current position.
            error(e.getMessage());
        }
    }
    
    protected final void error(String message) {
        throw new ParseException(message, reader.getLine(), reader.getColumn());
    }
    
    /**
     * The character is reported as its numeric code, for example 123 for an opening brace.
     */
    protected final void unexpected(int character) {
        error("character.unexpected Current : " + character);
    }
    
    /**
     * Skips tab, line feed, carriage return and space, leaving current on the first other
     * character or on -1.
     */
    protected final void skipWhitespace() {
        while (true) {
            switch(current) {
                case 9, 10, 13, 32 -> {
                    current = reader.read();
                }
                default -> {
                    return;
                }
            }
        }
    }
    
    /**
     * After leading whitespace, consumes at most one comma plus the whitespace after it; for input
     * " , x" current ends on x, and for ", ," it stops on the second comma so a doubled separator
     * stays visible to the caller.
     */
    protected final void skipWhitespaceAndComma() {
        while (true) {
            switch(current) {
                case 9, 10, 13, 32 -> {
                    current = reader.read();
                }
                default -> {
                    if (current == 44) {
                        do {
                            current = reader.read();
                        } while (current == 9 || current == 10 || current == 13 || current == 32);
                    }
        
                    return;
                }
            }
        }
    }
    
    protected abstract
    void parseDocument() throws IOException;
            
    /**
     * Reader over an in-memory string that keeps a line number starting at 1 and resets the column
     * to 0 at each line break.
     */
    static final
    class PositionReader extends Reader {
        protected String source;
        protected int index;
        protected int length;
        protected int line = 1;
        protected int column;
        
        public
        PositionReader(String source) {
            this.source = source;
            length = source.length();
        }
        
        @Override
        public final int read() {
            // Returns -1 once index reaches length, and index is not advanced further.
            int character = length == index ? -1 : source.charAt(index++);
            // CR and CRLF are both returned as a single LF; line breaks advance the line counter
            if (character <= 13) {
                switch(character) {
                    case 13:
                        column = 0;
                        line++;
                        // Peeks without consuming: for "a\r\nb" the CR raises line once, index
                        // then skips the LF, and the next read returns b.
                        int nextCharacter = length == index ? -1 : source.charAt(index);
                        if (nextCharacter != 10) {
                            return 10;
                        }
                
                        index++;
                        return 10;
                    case 10:
                        column = 0;
                        line++;
                }
            }
            
            return character;
        }
        
        @Override
        public final int read(char[] buffer, int offset, int length) {
            // A zero-length request returns 0 before touching the input, and -1 is returned only
            // when not a single character could be read.
            if (length == 0) return 0;
            
            int character = read();
            if (character == -1) return -1;
            
            int counter = 0;
            
            // Reading stops once the buffer is full, so no character is read past the last one
            // stored.
            do {
                buffer[counter + offset] = (char) character;
                counter++;
            } while (counter < length && (character = read()) != -1);
            
            return counter;
        }
        
        public final int getLine() {
            return line;
        }
        
        public final int getColumn() {
            return column;
        }
        
        @Override
        public final void close() {
            source = null;
        }
    }
}
