package io.milerix.awb.sql;

import org.antlr.v4.runtime.ANTLRInputStream;

/**
 * Input stream that shows the lexer every character in upper case, so the upper-case keywords of
 * the HiveSql and SparkSql grammars match in any case. Token text is read from the original
 * input and keeps the case it was written in.
 */
public class AntlrCaseInsensitiveInputStream extends ANTLRInputStream {

    public AntlrCaseInsensitiveInputStream(String input) {
        super(input);
    }

    @Override
    public int LA(int i) {
        int c = super.LA(i);
        // 0 and EOF (-1) are not characters.
        if (c <= 0) {
            return c;
        }
        // Character.toUpperCase(int) works on whole code points, so letters beyond ASCII are
        // upper-cased too, e.g. 'é' becomes 'É'.
        return Character.toUpperCase(c);
    }
}
