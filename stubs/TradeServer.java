// Stand-in for the broker's trading server that the trading terminal logs in to (the real one can't be had here).
// Usage: java stubs/TradeServer.java PORT SYMBOLS_FILE LOGIN:PASSWORD...
// SYMBOLS_FILE holds one NAME,GROUP a line. Each connection sends one line LOGIN:PASSWORD; a known pair gets
// the symbol lines and then an empty line, any other gets DENIED; a connection that sends nothing is closed.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TradeServer {
  public static void main(String[] args) throws IOException {
    List<String> symbols = Files.readAllLines(Paths.get(args[1]));
    Set<String> accounts = new HashSet<String>(Arrays.asList(args).subList(2, args.length));
    ServerSocket serverSocket = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
    System.out.println("Trade server, port=" + serverSocket.getLocalPort());
    while (true) {
      try (Socket socket = serverSocket.accept()) {
        socket.setSoTimeout(10000);
        String login = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        if (login == null) {
          continue;
        }
        PrintWriter out = new PrintWriter(socket.getOutputStream());
        if (accounts.contains(login)) {
          for (String symbol : symbols) {
            if (!symbol.trim().isEmpty()) {
              out.println(symbol.trim());
            }
          }
          out.println();
        } else {
          out.println("DENIED");
        }
        out.flush();
      } catch (IOException e) {
        System.err.println("Connection failed: " + e);
      }
    }
  }
}
