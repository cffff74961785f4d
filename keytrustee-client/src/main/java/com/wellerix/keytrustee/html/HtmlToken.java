/*
 * Holds one token's text, and readToken picks the tag or text reader from the current character.
 */
package com.wellerix.keytrustee.html;

public class HtmlToken {
  private final String representation;

  public HtmlToken(String text) {
    this.representation = text;
  }

  public String text() {
    return this.representation;
  }

  @Override
  public String toString() {
    return this.representation;
  }

  public static HtmlToken readToken(HtmlLexer lexer) {
    // Returns null at end of input; TagRemover checks isEof before each call, so it never gets
    // this null.
    if (lexer.isEof()) {
      return null;
    } else if (HtmlTagToken.isHtmlTag(lexer)) {
      return HtmlTagToken.readTag(lexer);
    } else if (HtmlTextToken.isText(lexer)) {
      return HtmlTextToken.readText(lexer);
    }

    return null;
  }
}
