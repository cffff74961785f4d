package com.wellerix.keytrustee.html;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TagRemoverTest {

  @Test
  public void serverErrorPageBecomesItsText() {
    String page = "<html><head><title>403</title></head>\n<body><h1>Forbidden:</h1> "
        + "<p>deposit&nbsp;&quot;a&amp;b&quot; is &lt;disabled&gt;</p></body></html>\n";

    assertEquals("403\nForbidden: deposit \"a&b\" is <disabled>", new TagRemover(page).text());
  }
}
