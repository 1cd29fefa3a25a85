/*
 * Runs one TerminalServer in this JVM through its main(), plus a separate trade server process
 * from stubs/TradeServer.java, and drives the server over its socket line protocol. Setup chooses
 * free ports, points the home and user.home properties at a fresh temporary folder, and writes
 * server files that name the trade server. Each test sends request lines and checks one reply line
 * per request, along with the files the server writes and the processes it starts. All tests share
 * the running server and the folder.
 */
package com.telledor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.telledor.io.PSUtils;
import com.telledor.xml.DOMUtil;

/**
 * The jobs of the server, through one TerminalServer started by its main() and a trading server stand-in.
 */
public class TerminalServerTest {
  /**
   * Fields that follow a server name in RUNTERM, STOPTERM and GETSYMBOLS requests; 1001 and secret
   * match the pair 1001:secret that the trade server is started with.
   */
  private static final String ACCOUNT = "|1001|secret|strategy|jfxhost|7000";
  private static File home;
  private static File userHome;
  private static int port;
  private static Process tradeServer;

  /**
   * Binding port 0 lets the system choose a free port; the socket is closed again so that the real
   * user can bind the same port.
   */
  private static int freePort() throws IOException {
    ServerSocket socket = new ServerSocket(0);
    socket.close();
    return socket.getLocalPort();
  }

  /**
   * Writes a zero-filled 248-byte server file with "localhost:PORT" at offset 216, which is how
   * the tests point a server name at a port.
   */
  private static void writeSrv(String srv, int srvPort) throws IOException {
    byte[] bytes = new byte[248];
    byte[] host = ("localhost:" + srvPort).getBytes();
    System.arraycopy(host, 0, bytes, 216, host.length);
    Files.write(new File(home, "srv/" + srv + ".srv").toPath(), bytes);
  }

  @BeforeClass
  public static void startServers() throws Exception {
    // A fresh folder under target on each run keeps files from an earlier run out of the checks.
    File base = Files.createTempDirectory(Paths.get("target"), "test-run").toFile().getAbsoluteFile();
    home = new File(base, "home");
    userHome = new File(base, "user");
    new File(home, "config").mkdirs();
    // an operator's edited logging.xml, which the start keeps
    Files.write(new File(home, "config/logging.xml").toPath(), ("<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">"
        + "<logger name=\"com.telledor.net\"><level value=\"debug\"/></logger></log4j:configuration>").getBytes());
    // The trade server accepts both accounts 1001 and 1002, so two terminals can log in at the
    // same time.
    int tradePort = freePort();
    tradeServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TradeServer.java", "" + tradePort,
        "stubs/symbols.txt", "1001:secret", "1002:secret").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    port = freePort();
    // The properties must be set before main(), which reads them at start; user.home decides where
    // terminal folders are made.
    System.setProperty("port", "" + port);
    System.setProperty("home", home.getPath());
    System.setProperty("user.home", userHome.getPath());
    TerminalServer.main(new String[0]);
    // This setup creates only home/config, so the srv files are written after main(), which makes
    // home/srv (Demo.srv is checked later).
    writeSrv("Test", tradePort);
    // Dead points to a port on which nothing listens.
    writeSrv("Dead", freePort());
    // Waits up to 60 × 500 ms = 30 s until the trade server accepts connections; the
    // connect-and-close here is answered by the trade server closing the connection without
    // sending anything.
    for (int i = 0; i < 60; i++) {
      try {
        new Socket("localhost", tradePort).close();
        break;
      } catch (IOException e) {
        Thread.sleep(500);
      }
    }
  }

  @AfterClass
  public static void stopServers() {
    // Every terminal was started from a folder under userHome, so matching on that path ends any
    // terminal a test left running.
    PSUtils.killProcess(userHome.getPath());
    tradeServer.destroy();
  }

  /**
   * One request is sent at a time and its reply is read before the next is sent; the 120 s timeout
   * covers requests that start a terminal.
   */
  private static String[] ask(String... lines) throws IOException {
    Socket socket = new Socket("localhost", port);
    socket.setSoTimeout(120000);
    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    String[] answers = new String[lines.length];
    for (int i = 0; i < lines.length; i++) {
      socket.getOutputStream().write((lines[i] + '\n').getBytes());
      answers[i] = in.readLine();
    }
    socket.close();
    return answers;
  }

  private static String read(File dir, String name) throws IOException {
    return new String(Files.readAllBytes(new File(dir, name).toPath()));
  }

  @Test
  public void startMakesConfigAndKeepsEditedLogging() throws Exception {
    assertTrue(new File(home, "srv/Demo.srv").exists());
    // The generated JMX configuration registers the log4j hierarchy that jmxChangesLoggerLevel
    // uses.
    assertTrue(read(home, "config/mbean_config.xml").contains("log4j:hierarchy=default"));
    assertTrue(read(home, "config/logging.xml").contains("com.telledor.net"));
    // TerminalServer is in com.telledor.net, which the kept logging.xml sets to debug, so this
    // proves the edited file was loaded and not replaced.
    assertTrue(Logger.getLogger(TerminalServer.class).isDebugEnabled());

    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setErr(new PrintStream(out));
    // Without the port property main() only prints the error; the finally block restores the
    // property and stderr for the other tests.
    System.clearProperty("port");
    try {
      TerminalServer.main(new String[0]);
    } finally {
      System.setProperty("port", "" + port);
      System.setErr(err);
    }
    assertEquals("Wrong Parameters: -Dport", out.toString().trim());
  }

  @Test
  public void hello() throws Exception {
    assertEquals("HELLOTerminalServer", ask("HELLOtester")[0]);
  }

  @Test
  public void unrecognizedRequestKeepsServing() throws Exception {
    // The third reply shows that the connection is still served after an unknown request.
    String[] answers = ask("HELLOtester", "FOO bar", "HELLOtester");
    assertEquals("Unrecognized client (tester) request: [FOO bar]", answers[1]);
    assertEquals("HELLOTerminalServer", answers[2]);
  }

  @Test
  public void jmxChangesLoggerLevel() throws Exception {
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    // Creates the logger first, so that the hierarchy MBean has a logger to wrap.
    Logger.getLogger("jmx.test");
    ObjectName logger = (ObjectName) server.invoke(new ObjectName("log4j:hierarchy=default"), "addLoggerMBean",
        new Object[] {"jmx.test"}, new String[] {"java.lang.String"});
    server.setAttribute(logger, new Attribute("priority", "ERROR"));
    assertEquals(Level.ERROR, Logger.getLogger("jmx.test").getLevel());
  }

  @Test
  public void runAndStopTerminals() throws Exception {
    // Two accounts on the same server get separate folders, named after the server and the login
    // ("Test 1001").
    assertEquals("OK, started", ask("RUNTERM:Test" + ACCOUNT)[0]);
    assertEquals("OK, started", ask("RUNTERM:Test|1002|secret|other|jfxhost|7000")[0]);
    File dir = new File(userHome, ".jfx_terminals/Test 1001");
    String chart = read(dir, "profiles/default/chart02.chr");
    // The chart profile is filled from the request fields and the symbols that the trade server
    // sends.
    assertTrue(chart.contains("GBPUSD") && chart.contains("strategy2") && chart.contains("jfxhost"));
    assertEquals("EURUSD,H4\nGBPUSD,H4\n", read(dir, "profiles/default/order.wnd"));
    String terminal = dir.getPath() + File.separator + "terminal.exe";
    String otherTerminal = new File(userHome, ".jfx_terminals/Test 1002/terminal.exe").getPath();
    // isRunning matches on the full executable path, which is unique to each account folder.
    assertTrue(PSUtils.isRunning(terminal));

    assertEquals("OK", ask("STOPTERM:Test" + ACCOUNT)[0]);
    assertFalse(PSUtils.isRunning(terminal));
    // Stopping 1001 must leave the terminal of 1002 running, so a stop ends only the terminal of
    // its own folder.
    assertTrue(PSUtils.isRunning(otherTerminal));
    ask("STOPTERM:Test|1002|secret|other|jfxhost|7000");
  }

  @Test
  public void catalogueKeepsEditsAndDropsStaleSymbols() throws Exception {
    // A copy of Test.srv reaches the same trade server under a name whose catalogue no other test
    // touches.
    Files.copy(new File(home, "srv/Test.srv").toPath(), new File(home, "srv/Cat.srv").toPath());
    Files.write(new File(home, "srv/Cat.sym").toPath(), ("<symbols><symbol name=\"EURUSD\" group=\"Forex\" sym_1=\"EUX\" sym_2=\"USD\"/>"
        + "<symbol name=\"OLD\" group=\"Gone\"/></symbols>").getBytes());
    assertEquals("OK, started", ask("RUNTERM:Cat" + ACCOUNT)[0]);
    ask("STOPTERM:Cat" + ACCOUNT);

    Element symbols = DOMUtil.findElement(DOMUtil.getDocument(new File(home, "srv/Cat.sym").getPath()), "symbols");
    // A symbol that the trade server still sends keeps its edited attributes.
    assertEquals("EUX", DOMUtil.findElement(symbols, "symbol", "name", "EURUSD").getAttribute("sym_1"));
    // OLD is not in the trade server's list, so the run drops it from the catalogue.
    assertNull(DOMUtil.findElement(symbols, "symbol", "name", "OLD"));
    Element gbpusd = DOMUtil.findElement(symbols, "symbol", "name", "GBPUSD");
    // A new six-letter Forex symbol gets group Forex and the halves GBP and USD.
    assertEquals("Forex GBP USD", gbpusd.getAttribute("group") + ' ' + gbpusd.getAttribute("sym_1") + ' ' + gbpusd.getAttribute("sym_2"));
    Element index = DOMUtil.findElement(symbols, "symbol", "name", "#DJI30");
    assertEquals("Indices", index.getAttribute("group"));
    // A symbol outside Forex gets its group but no sym_1.
    assertFalse(index.hasAttribute("sym_1"));
  }

  @Test
  public void getSymbolsAnswersCatalogueOnOneLine() throws Exception {
    Files.write(new File(home, "srv/Xml.sym").toPath(), "<symbols>\n<symbol name=\"EURUSD\" group=\"Forex\"/>\n</symbols>\n".getBytes());
    // The reply must fit on one line because ask reads one line; the line breaks of the file are
    // gone and attributes come out sorted by name.
    assertTrue(ask("GETSYMBOLS:Xml" + ACCOUNT)[0].endsWith("?><symbols><symbol group=\"Forex\" name=\"EURUSD\"/></symbols>"));
  }

  @Test
  public void getSymbolsAnswersTerminalListWithoutCatalogue() throws Exception {
    Files.copy(new File(home, "srv/Test.srv").toPath(), new File(home, "srv/List.srv").toPath());
    assertEquals("OK, started", ask("RUNTERM:List" + ACCOUNT)[0]);
    ask("STOPTERM:List" + ACCOUNT);
    // The run created List.sym; deleting it makes GETSYMBOLS fall back to the symbols the terminal
    // holds.
    assertTrue(new File(home, "srv/List.sym").delete());
    // Without a catalogue the reply is NAME,GROUP pairs joined by | in the trade server's order.
    assertEquals("EURUSD,Forex|GBPUSD,Forex|USDJPY,Forex|#DJI30,Indices|DAX,Indices", ask("GETSYMBOLS:List" + ACCOUNT)[0]);
  }

  @Test
  public void getSymbolsWithFieldMissingFailsAndKeepsServing() throws Exception {
    // A failed request is answered with an error line and the connection keeps serving, as the
    // second reply shows.
    String[] answers = ask("GETSYMBOLS:None|1001", "HELLOtester");
    assertEquals("Unexpected error: java.lang.RuntimeException: Invalid terminal params: [None|1001]", answers[0]);
    assertEquals("HELLOTerminalServer", answers[1]);
  }

  @Test
  public void runTerminalWithWrongPassword() throws Exception {
    // The trade server answers DENIED to a pair it does not know.
    assertTrue(ask("RUNTERM:Test|1001|wrong|strategy|jfxhost|7000")[0].startsWith("Invalid user name or password: "));
  }

  @Test
  public void runTerminalWithServerNotAnswering() throws Exception {
    // Dead.srv points to a port on which nothing listens.
    assertTrue(ask("RUNTERM:Dead" + ACCOUNT)[0].startsWith("No connection to server: "));
  }

  @Test
  public void runTerminalWithUnknownServer() throws Exception {
    // No Nope.srv was written, so the server file lookup fails.
    assertEquals("Unexpected error: java.io.IOException: Server configuration file does not exist: Nope.srv", ask("RUNTERM:Nope" + ACCOUNT)[0]);
  }

  @Test
  public void runTerminalWithFieldMissing() throws Exception {
    assertEquals("Unexpected error: java.lang.RuntimeException: Invalid terminal params: [Test|1001|secret]", ask("RUNTERM:Test|1001|secret")[0]);
  }

  @Test
  public void runTerminalOutsideTerminalsFolder() throws Exception {
    // A server name with ../ must not lead out of the terminals folder.
    assertTrue(ask("RUNTERM:../x" + ACCOUNT)[0].startsWith("Unexpected error: java.io.IOException: Path is outside of "));
  }
}
