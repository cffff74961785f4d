/*
 * Reads the characters up to the next '<', or to end of input, as one text token.
 */
package com.wellerix.keytrustee.html;

public class HtmlTextToken extends HtmlToken {

  public HtmlTextToken(String text) {
    super(text);
  }

  public static boolean isText(HtmlLexer lexer) {
    return !lexer.currentIs('<');
  }

  public static HtmlTextToken readText(HtmlLexer lexer) {
    StringBuilder builder = new StringBuilder();

    // The '<' is not consumed, so the next readToken starts on the tag.
    while (!lexer.isEof() && !lexer.currentIs("<")) {
      char current = lexer.readCurrentAndAdvance();
      builder.append(current);
    }

    return new HtmlTextToken(builder.toString());
  }
}
