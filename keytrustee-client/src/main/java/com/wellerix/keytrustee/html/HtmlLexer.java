/*
 * Walks a string with a single cursor for the HTML token readers; advance and
 * readCurrentAndAdvance move the cursor forward only. currentIs(String) saves the cursor on a
 * stack and restores it, so lookahead never consumes input. peek and readCurrentAndAdvance expect
 * the caller to check isEof first.
 */
package com.wellerix.keytrustee.html;

import java.util.Stack;

public class HtmlLexer {
  private int index = 0;
  private final String text;
  private final Stack<Integer> undoStack = new Stack<Integer>();

  public HtmlLexer(String text) {
    this.text = text;
  }

  public char peek() {
    // Past the end, String.charAt throws StringIndexOutOfBoundsException, which is why
    // currentIs(char) checks isEof first.
    return text.charAt(index);
  }

  public void advance() {
    this.index++;
  }

  private void pushUndoLocation() {
    this.undoStack.push(index);
  }

  private void rollbackUndoLocation() {
    this.index = this.undoStack.pop();
  }

  public boolean isEof() {
    return this.index >= this.text.length();
  }

  public boolean currentIs(char letter) {
    if (isEof()) {
      return false;
    } else {
      return peek() == letter;
    }
  }

  // Looks ahead for the whole string without consuming any input.
  public boolean currentIs(String string) {
    // Each of the three ways out of the loop pops exactly what is pushed here, so the stack stays
    // balanced. An empty string matches at any position.
    this.pushUndoLocation();

    for (char letter : string.toCharArray()) {
      if (this.isEof()) {
        this.rollbackUndoLocation();
        return false;
      } else if (!this.currentIs(letter)) {
        this.rollbackUndoLocation();
        return false;
      }

      this.advance();
    }

    this.rollbackUndoLocation();
    return true;
  }

  public char readCurrentAndAdvance() {
    char current = peek();
    this.advance();

    return current;
  }

}
