package sample;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MessagingExampleTest {

  @Test
  public void joinGroupAndPutDeleteStatusComeBackOverTheLocalPort() throws Exception {
    PrintStream console = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try {
      MessagingExample.main(new String[] {"group1", "password"});
    } finally {
      System.setOut(console);
    }
    String printed = out.toString("UTF-8");
    assertTrue(printed, printed.contains("Received DepositGroupRequest for [group1]."));
    assertTrue(printed, printed.contains("Result: {\"depositGroup\": {\"uuid\": \"hnawe9hf8h23r\", \"name\": \"group1\""));
    assertTrue(printed, printed.contains("\"hostname\": \"keyserver.example\", \"port\": \"1234\""));
    assertTrue(printed, printed.endsWith("Result: null" + System.lineSeparator()));
  }
}
