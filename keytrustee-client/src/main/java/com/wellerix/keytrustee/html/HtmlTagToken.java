/*
 * Reads one tag from the lexer and drops its angle brackets and any leading slash.
 */
package com.wellerix.keytrustee.html;

public class HtmlTagToken extends HtmlToken {
  public HtmlTagToken(String text) {
    super(text);
  }

  public static boolean isHtmlTag(HtmlLexer lexer) {
    return lexer.currentIs('<');
  }

  public static HtmlToken readTag(HtmlLexer lexer) {
    StringBuilder builder = new StringBuilder();

    if (lexer.currentIs("<")) {
      lexer.advance(); // push past the '<'

      if (lexer.currentIs("/")) {
        lexer.advance(); // push past the '/' if this is present
      }
    }

    // For example, "</b>x" collects "b" and leaves the cursor on 'x'; an unclosed "<b" stops at
    // end of input with "b".
    while (!lexer.isEof() && !lexer.currentIs(">")) {
      char current = lexer.readCurrentAndAdvance();
      builder.append(current);
    }

    if (lexer.currentIs(">")) {
      lexer.advance(); // push past the '>'
    }

    // A plain HtmlToken is returned, so TagRemover's HtmlTextToken check leaves tags out.
    return new HtmlToken(builder.toString());
  }
}
