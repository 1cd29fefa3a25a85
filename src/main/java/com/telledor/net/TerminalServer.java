/*
 * Runs a line-based TCP command server that prepares, launches, stops and queries per-account
 * trading terminal processes on this host. Static initialisers run before any instance exists:
 * they create the home config and srv directories, unpack bundled server files, write default
 * logging and JMX configs, and start logging and JMX. main then opens the listening socket, and
 * its listener thread starts one worker thread per connection. Each worker reads
 * newline-terminated requests, dispatches the HELLO, RUNTERM, STOPTERM and GETSYMBOLS commands and
 * replies with single text lines. RUNTERM starts a terminal once so it logs in and writes symbol
 * data, merges that data into a per-server XML file, writes chart and order files, then starts it
 * again.
 */
package com.telledor.net;

import com.telledor.io.PSUtils;
import com.telledor.io.ResourceReader;
import com.telledor.jmx.JMXServer;
import com.telledor.xml.DOMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Instance state is the listening socket, the port text and the list of connected workers;
 * everything about terminals lives in the static paths and in each worker.
 */
public class TerminalServer {
  private ServerSocket serverSocket;

  /**
   * Static initialisers run in textual order, so JFX_HOME must be declared before the block below
   * that writes it back into the "home" property; that makes the property hold the default too
   * when it was not given on the command line.
   */
  private static final String JFX_HOME = System.getProperty("home", "./jfx_term");
  static {
    System.setProperty("home", JFX_HOME);
    // ngs.root is only defaulted to the config directory, so a value passed at launch wins.
    if (System.getProperty("ngs.root") == null) {
      System.setProperty("ngs.root", JFX_HOME + "/config");
    }
  }
  private static final String JFX_HOME_CONFIG = JFX_HOME + "/config";
  private static final String JFX_HOME_SRV_DIR = JFX_HOME + "/srv";

  public static final String JMX_CONFIG_XML = JFX_HOME_CONFIG + "/mbean_config.xml";
  public static final String LOGGING_CONFIG_XML = JFX_HOME_CONFIG + "/logging.xml";

  static {
    // The srv directory is created before extraction because extractResourceSrv does nothing when
    // that directory is missing.
    new File(JFX_HOME_CONFIG).mkdirs();
    new File(JFX_HOME_SRV_DIR).mkdirs();
    try {
      // Extraction failures are only printed, so startup continues with whatever srv files already
      // exist.
      extractResourceSrv();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Default files are written only when absent, so edits made to them survive restarts.
    if (!new File(LOGGING_CONFIG_XML).exists()) {
      try {
        FileOutputStream fos = new FileOutputStream(LOGGING_CONFIG_XML);
        fos.write(ResourceReader.getClassResourceReader(TerminalServer.class, true).getProperty("logging.xml").getBytes());
        fos.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if (!new File(JMX_CONFIG_XML).exists()) {
      try {
        FileOutputStream fos = new FileOutputStream(JMX_CONFIG_XML);
        fos.write(ResourceReader.getClassResourceReader(TerminalServer.class).getProperty("mbean_config.xml").getBytes());
        fos.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // The logging file must exist before this call; configureAndWatch also reloads it when the
    // file changes on disk.
    DOMConfigurator.configureAndWatch(LOGGING_CONFIG_XML);
    // Both properties are set before the JMX server is first obtained on the next line.
    System.setProperty("jmx.impl.class", "com.telledor.jmx.mx4j.JMXServerImpl");
    System.setProperty("mx4j.config.xml", JMX_CONFIG_XML);
    JMXServer.getInstance();
  }
  /**
   * Declared after the static block, so that block cannot log through it and reports its errors
   * with printStackTrace instead.
   */
  private static final Logger LOGGER = Logger.getLogger(TerminalServer.class);

  /**
   * Copies each entry of the bundled srv.zip into the srv directory under the entry's name,
   * skipping names that already exist there, so existing files are never overwritten.
   */
  private static void extractResourceSrv() throws IOException {
    if (new File(JFX_HOME_SRV_DIR).exists()) {
      ZipInputStream zis = new ZipInputStream(TerminalServer.class.getResourceAsStream("resources/srv.zip"));
      ZipEntry zipEntry;
      while ((zipEntry = zis.getNextEntry()) != null) {
        String name = zipEntry.getName();
        String pathname = JFX_HOME_SRV_DIR + "/" + name;
        if (!new File(pathname).exists()) {
          FileOutputStream fos = new FileOutputStream(pathname);
          byte[] buf = new byte[1024];
          int cnt;
          // read returns -1 at the end of the current entry, so this loop copies exactly one entry
          // before getNextEntry moves on.
          while ((cnt = zis.read(buf)) > 0) {
            fos.write(buf, 0, cnt);
          }
          fos.close();
        }
      }
      zis.close();
    }
  }

  /**
   * Returns the absolute path of a subdirectory of rootDir/history that holds symbols.raw, or null
   * when history is missing or no subdirectory matches; runTerminal uses a non-null result as the
   * sign that a login succeeded.
   */
  private static String getSymbolsDir(String rootDir) throws IOException {
    File hist = new File(rootDir + "/history");
    if (hist.exists()) {
      File[] files = hist.listFiles();
      for (int i = 0; i < files.length; i++) {
        File file = files[i];
        if (file.isDirectory()) {
          String pathname = file.getAbsolutePath() + "/symbols.raw";
          if (new File(pathname).exists()) {
            return file.getAbsolutePath();
          }
        }
      }
    }
    return null;
  }

  /**
   * Builds "name,group" strings, one per symbol record, by first reading group names from
   * symgroups.raw and then resolving each symbol's group index against them; returns null when no
   * symbols directory exists.
   */
  private static ArrayList<String> loadSymbols(String dir) throws IOException {
    String rawSymDir = getSymbolsDir(dir);
    if (rawSymDir != null) {
      String pathname = rawSymDir + "/symbols.raw";
      if (new File(pathname).exists()) {
        ArrayList<String> groups = new ArrayList<String>();
        RandomAccessFile raf = null;
        try {
          raf = new RandomAccessFile(rawSymDir + "/symgroups.raw", "r");
          long len = raf.length();
          byte[] grp = new byte[16];
          StringBuffer sb = new StringBuffer();
          // The group file is walked in 80-byte strides; only the first 16 bytes of each stride
          // are read, as text ending at the first zero byte, and empty names are not added.
          for (int j = 0; j < len; j += 80) {
            raf.seek(j);
            raf.read(grp);
            sb.setLength(0);
            for (int k = 0; k < grp.length; k++) {
              byte b = grp[k];
              if (b == 0) {
                break;
              }
              sb.append((char) b);
            }
            if (sb.length() > 0) {
              groups.add(sb.toString());
            }
          }
          // The fallback keeps the list non-empty, so groups.size() - 1 below is never -1 and the
          // clamped lookup cannot fail on an empty file.
          if (groups.size() == 0) {
            groups.add("All");
          }
        } finally {
          if (raf != null) {
            raf.close();
          }
        }
        ArrayList<String> symbols = new ArrayList<String>();
        raf = null;
        try {
          raf = new RandomAccessFile(pathname, "r");
          long len = raf.length();
          byte[] sym = new byte[12];
          StringBuffer sb = new StringBuffer();
          // Symbol records are walked in 1936-byte strides, with the name taken from the first 12
          // bytes up to the first zero byte.
          for (int j = 0; j < len; j += 1936) {
            raf.seek(j);
            raf.read(sym);
            sb.setLength(0);
            for (int k = 0; k < sym.length; k++) {
              byte b = sym[k];
              if (b == 0) {
                break;
              }
              sb.append((char) b);
            }
            // group index of the symbol record, stored at offset 100
            raf.seek(j + 100);
            byte b1 = raf.readByte();
            byte b2 = raf.readByte();
            byte b3 = raf.readByte();
            byte b4 = raf.readByte();
            // Assembles the four bytes little-endian; the 0xff masks stop sign extension. For
            // bytes 0x02 0x00 0x00 0x00 the index is 2.
            int groupIndex = (b4 & 0xff) << 24 | (b3 & 0xff) << 16 | (b2 & 0xff) << 8 | b1 & 0xff;
            // Math.min clamps an index past the end to the last group: with 3 groups and index 7,
            // the symbol gets groups.get(2).
            sb.append(',').append(groups.get(Math.min(groupIndex, groups.size() - 1)));
            symbols.add(sb.toString());
          }
        } finally {
          if (raf != null) {
            raf.close();
          }
        }
        return symbols;
      }
    }
    return null;
  }

  /**
   * Created in main before the server starts; runTerminal schedules the delayed init.ini deletion
   * on it.
   */
  public static ScheduledExecutorService scheduledExecutorService;

  public static void main(String[] args) throws IOException {
    // The port comes from the -Dport system property, not from args; without it the server prints
    // a message and exits.
    String port = System.getProperty("port");
    if (port == null) {
      System.err.println("Wrong Parameters: -Dport");
      return;
    }

    scheduledExecutorService = Executors.newScheduledThreadPool(2);
    new TerminalServer(port);
  }

  public TerminalServer(String port) throws IOException {
    this.port = port;
    // A non-numeric port makes parseInt throw NumberFormatException before any thread starts.
    serverSocket = new ServerSocket(Integer.parseInt(this.port));
    new ListenerThread().start();
  }

  private class ListenerThread extends Thread {
    public ListenerThread() {
      super("Listener");
    }

    /**
     * The accept loop never ends; an IOException from accept is printed and the loop keeps
     * listening. This thread is not a daemon, so it keeps the JVM running after main returns.
     */
    public void run() {
      System.out.println("Terminal Server, port=" + serverSocket.getLocalPort());
      while (true) {
        try {
          Socket socket = serverSocket.accept();
          ClientWorkerThread thread = new ClientWorkerThread(socket);
          thread.start();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  private class ClientWorkerThread extends Thread {
    private final Socket socket;
    private String clientName;
    private static final String RUNTERM = "RUNTERM:";
    private static final String STOPTERM = "STOPTERM:";
    private static final String GETSYMBOLS = "GETSYMBOLS:";

    /**
     * The worker adds itself to clients on construction, which runs on the listener thread; run
     * removes it again in its finally block. As a daemon it does not keep the JVM alive.
     */
    public ClientWorkerThread(Socket socket) {
      super("Terminal Server Client Worker");
      this.socket = socket;
      setDaemon(true);
      clients.add(this);
    }

    /**
     * Reads one byte at a time and casts each to char, so each byte becomes one character. Either
     * CR or LF ends a request, and text left over at end of stream without a terminator is
     * dropped.
     */
    public void run() {
      StringBuffer sb = new StringBuffer();
      try {
        while (true) {
          int b = socket.getInputStream().read();
          if (b < 0) {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("Client " + clientName + " disconnected");
            }
            return;
          }
          if (b == '\n' || b == '\r') { // LF or CR
            String line = sb.toString();
            sb.setLength(0);
            processClientRequest(line);
          } else {
            sb.append((char) b);
          }
        }
      } catch (IOException e) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Client " + clientName + " disconnected (" + e + ")");
        }
      } finally {
        // Runs on every exit path, so the client leaves the list and the socket is closed even
        // after an IOException.
        clients.remove(this);
        try {
          socket.close();
        } catch (IOException e) {
        }
      }
    }

    /**
     * Dispatches on the line prefix. Command failures are turned into a one-line error reply, but
     * an IOException thrown while replying propagates to run and ends the connection.
     */
    private void processClientRequest(String line) throws IOException {
      if (LOGGER.isDebugEnabled()) {
        // terminal commands carry the account password, so their parameters are not logged
        String logged = line.startsWith(RUNTERM) || line.startsWith(STOPTERM) || line.startsWith(GETSYMBOLS)
            ? line.substring(0, line.indexOf(':') + 1) + "..." : line;
        LOGGER.debug("GOT FROM " + clientName + ": " + logged);
      }
      if (line.startsWith("HELLO")) {
        // The client name is whatever follows "HELLO", e.g. "HELLOdesk1" gives "desk1"; it stays
        // null in log lines until HELLO arrives.
        clientName = line.substring(5);
        if (LOGGER.isInfoEnabled()) {
          LOGGER.info("Client " + clientName + " connected.");
        }
        sendToClient("HELLOTerminalServer");
      } else if (line.startsWith(RUNTERM)) {
        try {
          runTerminal(line);
        } catch (NoSrvConnection e) {
          String m = "No connection to server: " + e;
          LOGGER.error(m);
          sendToClient(m);
        } catch (InvalidUserNamePassword e) {
          String m = "Invalid user name or password: " + e;
          LOGGER.error(m);
          sendToClient(m);
        } catch (Throwable e) {
          e.printStackTrace();
          String m = "Unexpected error: " + e;
          LOGGER.error(m);
          sendToClient(m);
        }
      } else if (line.startsWith(STOPTERM)) {
        try {
          stopTerminal(line);
        } catch (Throwable e) {
          String m = "Unexpected error: " + e;
          LOGGER.error(m);
          sendToClient(m);
        }
      } else if (line.startsWith(GETSYMBOLS)) {
        try {
          getSymbols(line);
        } catch (Throwable e) {
          String m = "Unexpected error: " + e;
          LOGGER.error(m);
          sendToClient(m);
        }
      } else {
        String m = "Unrecognized client (" + clientName + ") request: [" + line + ']';
        LOGGER.error(m);
        sendToClient(m);
      }
    }

    /**
     * Splits the text after a command prefix on '|' into srv|user|pass|strategy|jfxHost|jfxPort,
     * in that order; e.g. "s1|u|p|st|h|9000" sets jfxPort to "9000". Fewer than six fields throws,
     * and fields after the sixth are ignored.
     */
    private class TerminalParams {
      String srv;
      String user;
      String pass;
      String strategy;
      String jfxHost;
      String jfxPort;

      private int bar1Pos, bar2Pos;
      private String params;

      TerminalParams(String params) {
        this.params = params;
        // Starting at -1 makes the first search begin at index 0 and the first field start at
        // index 0.
        bar2Pos = -1;
        srv = next();
        user = next();
        pass = next();
        strategy = next();
        jfxHost = next();
        jfxPort = next();
        if (srv == null || user == null || pass == null || strategy == null || jfxHost == null || jfxPort == null) {
          throw new RuntimeException("Invalid terminal params: [" + params + ']');
        }
      }

      private String next() {
        // -1024 is the sentinel set once the last field has been returned, so every later call
        // yields null and the constructor's null check catches missing fields.
        if (bar2Pos == -1024) {
          return null;
        }
        bar1Pos = bar2Pos;
        bar2Pos = params.indexOf('|', bar1Pos + 1);
        if (bar2Pos >= 0) {
          return params.substring(bar1Pos + 1, bar2Pos);
        } else {
          // With no further '|', the rest of the text is the field.
          bar2Pos = -1024;
          return params.substring(bar1Pos + 1);
        }
      }
    }

    private void runTerminal(String line) throws IOException {
      TerminalParams terminalParams = new TerminalParams(line.substring(RUNTERM.length()));

      // The terminal directory is "<termDir>/<srv> <user>"; checkInside rejects srv or user values
      // whose canonical path leaves termDir, for example ones containing "../".
      String dir = checkInside(getTermDir(), getTermDir() + File.separatorChar + terminalParams.srv + ' ' + terminalParams.user);
      String terminalProcessName = dir + File.separator + "terminal.exe";
      // Any terminal already running from this directory is killed and polled every second until
      // gone, so its files can be rewritten below.
      while (PSUtils.isRunning(terminalProcessName)) {
        if (LOGGER.isInfoEnabled()) {
          LOGGER.info("Stop terminal for " + terminalParams.srv + '/' + terminalParams.user);
        }
        PSUtils.killProcess(terminalProcessName);
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
      }

      initTerminalDirectory(dir);
      // Besides providing the .srv file, createSrvFile checks that the trading server is reachable
      // and throws NoSrvConnection before anything is launched.
      createSrvFile(dir, terminalParams);
      writeInitIni(dir, terminalParams);

      // The old history symbols directory is deleted so that its reappearance after launch shows
      // that this login succeeded.
      String symDir = getSymbolsDir(dir);
      if (symDir != null) {
        deleteDir(new File(symDir));
      }
      File profilesDefaultDir = new File(dir + "/profiles/default");
      // Empties profiles/default but keeps the directory, then leaves an empty order.wnd for the
      // first launch.
      deleteDir(profilesDefaultDir, true);
      FileOutputStream fos = new FileOutputStream(profilesDefaultDir.getAbsolutePath() + "/order.wnd");
      fos.close();

      boolean ok;
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info("Start terminal for " + terminalParams.srv + '/' + terminalParams.user);
      }
      // A startProcess result of 0 counts as success; the window is hidden unless the SW_HIDE
      // property is set to something other than "true".
      ok = 0 == PSUtils.startProcess('"' + terminalProcessName + "\" init.ini", dir, System.getProperty("SW_HIDE", "true").equals("true"));
      if (ok) {
        // wait login succ
        long start = System.currentTimeMillis();
        symDir = null;
        // Polls every 2 seconds for about 30 seconds; since the check follows the sleep, at least
        // one 2-second wait always happens. A timeout is reported as invalid credentials.
        do {
          try {
            Thread.sleep(2000);
          } catch (InterruptedException e) {
          }
          symDir = getSymbolsDir(dir);
        } while (symDir == null && System.currentTimeMillis() - start < 30000);
        if (symDir == null) {
          throw new InvalidUserNamePassword(terminalParams.user);
        }

        // terminate
        killProcess(terminalProcessName);

        // get symbols
        String symFileName = checkInside(JFX_HOME_SRV_DIR, getSymbolsXMLFileName(terminalParams));
        Document doc;
        Element eSymbols;
        // Tracks whether the XML file must be rewritten; a freshly created document always counts
        // as changed.
        boolean isChanged = false;
        File symFile = new File(symFileName);
        if (symFile.exists()) {
          doc = DOMUtil.getDocument(symFileName);
          eSymbols = DOMUtil.findElement(doc, "symbols");
        } else {
          isChanged = true;
          doc = DOMUtil.createDocument();
          eSymbols = doc.createElement("symbols");
          doc.appendChild(eSymbols);
        }

        // sym1 and sym2 become the first symbols whose "name,group" string contains both EUR and
        // USD, or both GBP and USD; e.g. "EURUSD,Forex" sets sym1 to "EURUSD".
        String sym1 = null;
        String sym2 = null;
        HashSet<String> symbolNames = new HashSet<String>();

        ArrayList<String> symbols = loadSymbols(dir);
        for (int i = 0; i < symbols.size(); i++) {
          String s = symbols.get(i);
          // Splits at the first comma, so the name never contains one while the group part may.
          String sym = s.substring(0, s.indexOf(','));
          symbolNames.add(sym);
          String grp = s.substring(s.indexOf(',') + 1);
          if (sym1 == null && s.indexOf("EUR") >= 0 && s.indexOf("USD") >= 0) {
            sym1 = sym;
          }
          if (sym2 == null && s.indexOf("GBP") >= 0 && s.indexOf("USD") >= 0) {
            sym2 = sym;
          }
          // Existing entries keep their attributes. New names get their group and, when at least 6
          // characters long without '#', sym_1 and sym_2 from the first two 3-letter pieces:
          // "EURUSDm" gives EUR and USD.
          Element eSymbol = DOMUtil.findElement(eSymbols, "symbol", "name", sym);
          if (eSymbol == null) {
            isChanged = true;
            eSymbol = doc.createElement("symbol");
            eSymbol.setAttribute("name", sym);
            eSymbol.setAttribute("group", grp);
            if (sym.length() >= 6 && sym.indexOf("#") < 0) {
              eSymbol.setAttribute("sym_1", sym.substring(0, 3));
              eSymbol.setAttribute("sym_2", sym.substring(3, 6));
            }
            eSymbols.appendChild(eSymbol);
          }
        }

        // delete stale symbols
        Iterator topSymbols = DOMUtil.getTopElements(eSymbols, "symbol");
        // Stale elements are collected first and removed afterwards, so the tree is not changed
        // while the iterator walks it.
        ArrayList<Element> staleSymbols = new ArrayList<Element>();
        while (topSymbols.hasNext()) {
          Element eSym = (Element) topSymbols.next();
          if (!symbolNames.contains(eSym.getAttribute("name"))) {
            staleSymbols.add(eSym);
          }
        }
        for (int i = 0; i < staleSymbols.size(); i++) {
          Element element = staleSymbols.get(i);
          eSymbols.removeChild(element);
          isChanged = true;
        }

        // save changes
        if (isChanged) {
          FileOutputStream symFos = new FileOutputStream(symFileName);
          DOMUtil.serializeDocument(doc, symFos);
          symFos.close();
        }

        // writeChart returns without writing when no matching symbol was found.
        writeChart(dir, terminalParams, "chart01", sym1);
        writeChart(dir, terminalParams, "chart02", sym2);

        // order.wnd is rewritten with one "SYMBOL,H4" line per symbol found, or left empty when
        // neither was found.
        fos = new FileOutputStream(profilesDefaultDir.getAbsolutePath() + "/order.wnd");
        fos.write((sym1 == null ? "" : sym1 + ",H4\n").getBytes());
        fos.write((sym2 == null ? "" : sym2 + ",H4\n").getBytes());
        fos.close();

        // Second launch, now with the chart and order files in place.
        ok = 0 == PSUtils.startProcess('"' + terminalProcessName + "\" init.ini", dir, System.getProperty("SW_HIDE", "true").equals("true"));
        if (ok) {
          // init.ini holds the plain-text password, so it is deleted 5 seconds after a successful
          // start on the shared scheduler.
          scheduledExecutorService.schedule(new Runnable() {
            public void run() {
              deleteIniFile(dir);

            }
          }, 5, TimeUnit.SECONDS);
          sendToClient("OK, started");
        } else {
          sendToClient("NOK, can not start terminal");
        }

      } else {
        sendToClient("NOK, can not start terminal");
      }
    }

    /**
     * One symbols file per server name, shared by every user of that server.
     */
    private String getSymbolsXMLFileName(TerminalParams terminalParams) {
      return JFX_HOME_SRV_DIR + '/' + terminalParams.srv + ".sym";
    }

    /**
     * Sleeps before each kill attempt and repeats until the process is no longer reported running.
     */
    private void killProcess(String processName) {
      while (PSUtils.isRunning(processName)) {
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        PSUtils.killProcess(processName);
      }
    }

    /**
     * Makes a single kill attempt without waiting and replies "OK" whether or not a terminal was
     * running; all six parameters are still required even though only srv and user are used.
     */
    private void stopTerminal(String line) throws IOException {
      TerminalParams terminalParams = new TerminalParams(line.substring(STOPTERM.length()));

      String dir = checkInside(getTermDir(), getTermDir() + File.separatorChar + terminalParams.srv + ' ' + terminalParams.user);
      String processName = dir + File.separator + "terminal.exe";
      if (PSUtils.isRunning(processName)) {
        if (LOGGER.isInfoEnabled()) {
          LOGGER.info("Stop terminal for " + terminalParams.srv + '/' + terminalParams.user);
        }
        PSUtils.killProcess(processName);
      }
      sendToClient("OK");
    }

    /**
     * When the server's XML file exists it is sent with CR and LF stripped so it fits on one reply
     * line; otherwise the raw "name,group" entries are joined with '|', and an empty line is sent
     * when no symbols exist.
     */
    private void getSymbols(String line) throws IOException {
      TerminalParams terminalParams = new TerminalParams(line.substring(GETSYMBOLS.length()));

      String dir = checkInside(getTermDir(), getTermDir() + File.separatorChar + terminalParams.srv + ' ' + terminalParams.user);
      String symFileName = checkInside(JFX_HOME_SRV_DIR, getSymbolsXMLFileName(terminalParams));
      File symFile = new File(symFileName);
      if (symFile.exists()) {
        Document doc = DOMUtil.getDocument(symFileName);
        sendToClient(DOMUtil.serializeDocumentToString(doc).replace("\r", "").replace("\n", ""));

      } else {
        StringBuffer sb = new StringBuffer();
        ArrayList<String> list = loadSymbols(dir);
        for (int i = 0; list != null && i < list.size(); i++) {
          String s = list.get(i);
          if (sb.length() > 0) {
            sb.append('|');
          }
          sb.append(s);
        }
        sendToClient(sb.toString());
      }
    }

    /**
     * File.delete reports failure by returning false, which is ignored, so a leftover init.ini is
     * never reported.
     */
    private void deleteIniFile(String dir) {
      try {
        new File(dir + "/init.ini").delete();
      } catch (Exception e) {
      }
    }

    /**
     * The .srv file is taken from the terminal's config directory, else copied from the home srv
     * directory, else from the bundled zip; the connection check runs every time, even for an
     * existing file.
     */
    private void createSrvFile(String dir, TerminalParams terminalParams) throws IOException {
      String pathname = checkInside(dir, dir + "/config/" + terminalParams.srv + ".srv");
      File srvFile = new File(pathname);
      if (!srvFile.exists()) {
        createSrvFromConfig(terminalParams, pathname);
        if (!srvFile.exists()) {
          createSrvFromResource(terminalParams, pathname);
        }
        if (!srvFile.exists()) {
          throw new IOException("Server configuration file does not exist: " + terminalParams.srv + ".srv");
        }
      }
      checkServerConnection(srvFile);
    }

    /**
     * Reads up to 32 bytes at offset 216 as zero-terminated "host" or "host:port" text; port
     * defaults to 443, so "host:2000" gives port 2000 and "host" gives 443.
     */
    private void checkServerConnection(File srvFile) throws IOException {
      RandomAccessFile raf = null;
      try {
        raf = new RandomAccessFile(srvFile.getAbsolutePath(), "r");
        byte[] host = new byte[32];
        raf.seek(216);
        raf.read(host);

        StringBuffer sb = new StringBuffer();
        for (int k = 0; k < host.length; k++) {
          byte b = host[k];
          if (b == 0) {
            break;
          }
          sb.append((char) b);
        }
        int port = 443;
        int colon = sb.indexOf(":");
        String ip;
        // A colon at index 0 is treated as no port; a non-numeric port throws
        // NumberFormatException, which reaches the client as an unexpected error.
        if (colon > 0) {
          port = Integer.parseInt(sb.substring(colon + 1));
          ip = sb.substring(0, colon);
        } else {
          ip = sb.toString();
        }

        try {
          // The Socket constructor either connects or throws; its IOException is wrapped so the
          // client receives the "No connection to server" reply.
          Socket srvSocket = new Socket(ip, port);
          if (!srvSocket.isConnected()) {
            throw new NoSrvConnection(ip + ":" + port);
          } else {
            srvSocket.close();
          }
        } catch (IOException e) {
          throw new NoSrvConnection("" + ip + ':' + port + ", " + e);
        }
      } finally {
        if (raf != null) {
          raf.close();
        }
      }
    }

    /**
     * Unchecked, so it passes through methods declaring only IOException and reaches the dedicated
     * catch in processClientRequest.
     */
    private class NoSrvConnection extends RuntimeException {
      public NoSrvConnection(String s) {
        super(s);
      }
    }

    private class InvalidUserNamePassword extends RuntimeException {
      public InvalidUserNamePassword(String s) {
        super(s);
      }
    }

    /**
     * Copies the whole home srv file with a single read and raises IOException when that read
     * returns fewer bytes than the file length. When the source is missing it writes nothing, and
     * createSrvFile falls through to the zip.
     */
    private void createSrvFromConfig(TerminalParams terminalParams, String pathname) throws IOException {
      if (new File(JFX_HOME_SRV_DIR).exists()) {
        File from = new File(checkInside(JFX_HOME_SRV_DIR, JFX_HOME_SRV_DIR + "/" + terminalParams.srv + ".srv"));
        if (from.exists()) {
          FileInputStream fis = new FileInputStream(from);
          byte[] srv = new byte[(int) from.length()];
          int cnt = fis.read(srv);
          fis.close();
          if (cnt != srv.length) {
            throw new IOException("Can not read fully srv file: " + from.getAbsolutePath());
          }
          FileOutputStream fos = new FileOutputStream(pathname);
          fos.write(srv);
          fos.close();
        }
      }
    }

    /**
     * Copies the first non-directory entry named exactly "<srv>.srv"; when none matches no file is
     * written and createSrvFile throws.
     */
    private void createSrvFromResource(TerminalParams terminalParams, String pathname) throws IOException {
      ZipInputStream zis = new ZipInputStream(TerminalServer.class.getResourceAsStream("resources/srv.zip"));
      ZipEntry zipEntry;
      while ((zipEntry = zis.getNextEntry()) != null) {
        String name = zipEntry.getName();
        if (!zipEntry.isDirectory() && name.equals(terminalParams.srv + ".srv")) {
          FileOutputStream fos = new FileOutputStream(pathname);
          byte[] buf = new byte[1024];
          int cnt;
          while ((cnt = zis.read(buf)) > 0) {
            fos.write(buf, 0, cnt);
          }
          fos.close();
          break;
        }
      }
      zis.close();
    }

    /**
     * Fills the bundled init.ini template's placeholders with the request values, which puts the
     * account password on disk until the scheduled deletion.
     */
    private void writeInitIni(String dir, TerminalParams tp) throws IOException {
      FileOutputStream fos = new FileOutputStream(dir + "/init.ini");
      String text = ResourceReader.getClassResourceReader(TerminalServer.class, true).getProperty("init.ini");
      text = text.replace("$login$", tp.user);
      text = text.replace("$password$", tp.pass);
      text = text.replace("$server$", tp.srv);
      text = text.replace("$jfx_host$", tp.jfxHost);
      text = text.replace("$jfx_port$", tp.jfxPort);
      text = text.replace("$strategy$", tp.strategy);
      fos.write(text.getBytes());
      fos.close();
    }

    /**
     * Writes experts/presets/jfx.set from the bundled template, filling only the host, port and
     * strategy placeholders.
     */
    private void writeJfxSet(String dir, TerminalParams tp) throws IOException {
      FileOutputStream fos = new FileOutputStream(dir + "/experts/presets/jfx.set");
      String text = ResourceReader.getClassResourceReader(TerminalServer.class, true).getProperty("jfx.set");
      text = text.replace("$jfx_host$", tp.jfxHost);
      text = text.replace("$jfx_port$", tp.jfxPort);
      text = text.replace("$strategy$", tp.strategy);
      fos.write(text.getBytes());
      fos.close();
    }

    /**
     * The suffix picks both the template and the file name, and its last character is appended to
     * the strategy: strategy "st" becomes "st1" for chart01 and "st2" for chart02.
     */
    private void writeChart(String dir, TerminalParams tp, String suffix, String symbol) throws IOException {
      if (symbol == null) {
        return;
      }
      FileOutputStream fos = new FileOutputStream(dir + "/profiles/default/" + suffix + ".chr");
      String text = ResourceReader.getClassResourceReader(TerminalServer.class, true).getProperty(suffix);
      text = text.replace("$jfx_host$", tp.jfxHost);
      text = text.replace("$jfx_port$", tp.jfxPort);
      text = text.replace("$strategy$", tp.strategy + suffix.substring(suffix.length() - 1));
      text = text.replace("$symbol$", symbol);
      fos.write(text.getBytes());
      fos.close();
    }

    /**
     * A new directory gets the whole basic_trader archive; an existing one only has its .ex4, .exe
     * and .dll files overwritten, so other files in it are kept.
     */
    private void initTerminalDirectory(String dir) throws IOException {
      File rootDir = new File(dir);
      boolean dirExists = rootDir.exists();
      ZipInputStream zis = new ZipInputStream(TerminalServer.class.getResourceAsStream("resources/basic_trader.zip"));
      try {
        if (!dirExists) {
          rootDir.mkdirs();
        }
        ZipEntry zipEntry;
        while ((zipEntry = zis.getNextEntry()) != null) {
          String name = zipEntry.getName();
          String pathname = dir + '/' + name;
          if (zipEntry.isDirectory()) {
            if (!dirExists) {
              new File(pathname).mkdirs();
            }
          } else if (!dirExists
              || (pathname.endsWith(".ex4") || pathname.endsWith(".exe") || pathname.endsWith(".dll"))) {
            FileOutputStream fos = new FileOutputStream(pathname);
            byte[] buf = new byte[1024];
            int cnt;
            while ((cnt = zis.read(buf)) > 0) {
              fos.write(buf, 0, cnt);
            }
            fos.close();
          }
        }
      } catch (Throwable t) {
        LOGGER.error("Error creating dir: " + dir, t);
        try {
          deleteDir(rootDir);
        } catch(IOException e) {
          LOGGER.error("Error cleaning dir: " + dir, e);
        }
        throw new IOException("" + t);
      } finally {
        zis.close();
      }
    }

    private void deleteDir(File dir) throws IOException {
      deleteDir(dir, false);
    }

    /**
     * Recursive delete; keepRootDir applies only to the top directory, since subdirectories are
     * always removed. It stops at the first file that cannot be deleted, leaving the rest in
     * place.
     */
    private void deleteDir(File dir, boolean keepRootDir) throws IOException {
      File[] files = dir.listFiles();
      for (int i = 0; i < files.length; i++) {
        File file = files[i];
        if (file.isDirectory()) {
          deleteDir(file);
        } else {
          boolean b = file.delete();
          if (!b) {
            throw new IOException("Can not delete file: " + file.getAbsolutePath());
          }
        }
      }
      if (!keepRootDir) {
        boolean b = dir.delete();
        if (!b) {
          throw new IOException("Can not delete dir: " + dir.getAbsolutePath());
        }
      }
    }

    private String getTermDir() {
      String uh = System.getProperty("user.home");
      return uh + File.separator + ".jfx_terminals";
    }

    /**
     * Compares canonical paths with a trailing separator added to the base, so base "/x/term" does
     * not accept "/x/term2/a"; the given path is returned as is, not canonicalised.
     */
    private String checkInside(String base, String path) throws IOException {
      String basePath = new File(base).getCanonicalPath();
      if (!basePath.endsWith(File.separator)) {
        basePath = basePath + File.separator;
      }
      if (!new File(path).getCanonicalPath().startsWith(basePath)) {
        throw new IOException("Path is outside of " + base + ": " + path);
      }
      return path;
    }

    /**
     * Each reply is one line ended by '\n', encoded with the platform default charset.
     */
    private void sendToClient(String line) throws IOException {
      socket.getOutputStream().write((line + '\n').getBytes());
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("SENT TO " + clientName + ": " + line);
      }
    }
  }

  /**
   * A synchronized Vector, since workers are added on the listener thread and removed on their own
   * threads.
   */
  final Vector clients = new Vector();
  private String port;
}
