package com.wellerix.keytrustee.html;

public class TagRemover {
  private final String parsedString;
  private int index = 0;

  public TagRemover(String text) {
    this.parsedString = read(text);
  }

  /**
   * Keeps only text tokens. Every token read consumes at least one character, so the loop ends.
   */
  private String read(String text) {
    StringBuilder string = new StringBuilder();
    HtmlLexer lexer = new HtmlLexer(text);

    while (!lexer.isEof()) {
      HtmlToken token = HtmlToken.readToken(lexer);

      if (token instanceof HtmlTextToken) {
        string.append(token.text());
      }

    }

    return string.toString();
  }

  /**
   * Applied after tags are stripped, so an escaped "&lt;" in text never starts a tag. "&amp;" is
   * replaced last, so "&amp;lt;" gives the text "&lt;".
   */
  private String replaceEscapeCodes(String rawText) {
    return rawText.replace("&nbsp;", " ").replace("&quot;", "\"")
                  .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
  }

  public String text() {
    return replaceEscapeCodes(this.parsedString).trim();
  }
}
