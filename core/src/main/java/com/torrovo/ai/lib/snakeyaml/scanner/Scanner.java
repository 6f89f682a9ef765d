/*
 * Declares token access: test the next token against a set of IDs, peek at it, take it, and reset
 * the document index.
 */
package com.torrovo.ai.lib.snakeyaml.scanner;

import com.torrovo.ai.lib.snakeyaml.tokens.Token;

public interface Scanner {
    boolean checkToken(Token.ID... choices);

    Token peekToken();

    Token getToken();

    void resetDocumentIndex();
}
