/*
 * Tests a TCP bridge by running its main on a daemon thread with a free loopback port, the target
 * host and port, a timeout and a print level, then connecting clients through it to targets made
 * here. echoTarget sends each connection's input back and queues the socket once that input ends.
 * client retries until the bridge listens, and sendAndRead reads back as many bytes as it wrote.
 * The tests cover two clients at once, a target connect that times out, and traffic printing per
 * print level.
 */
package jc.brigde.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.*;
import java.util.concurrent.*;

import org.junit.Test;

/**
 * Starts the bridge through its main, on loopback, in front of targets made here.
 */
public class JcTcpBridgeTest
{
  private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

  /**
   * Filled by echo targets when a connection's input reaches end of stream, so a test can see that
   * a client close reached the target.
   */
  private final BlockingQueue<Socket> mTargetEnds = new LinkedBlockingQueue<>();
  private int mBridgePort;

  /** Makes pTarget echo what it gets and note each connection whose stream has ended. */
  private ServerSocket echoTarget(ServerSocket pTarget)
  {
    daemon(() -> {
      while (true)
      {
        Socket s = pTarget.accept();
        daemon(() -> {
          try (s)
          {
            s.getInputStream().transferTo(s.getOutputStream());
            mTargetEnds.add(s);
          }
          return null;
        });
      }
    });
    return pTarget;
  }

  private void startBridge(int pTargetPort, int pTimeOut, int pPrintLvl) throws IOException
  {
    // Binding port 0 picks a free port, which is closed again so the bridge can bind it.
    try (ServerSocket free = new ServerSocket(0))
    {
      mBridgePort = free.getLocalPort();
    }
    String[] args = { "" + mBridgePort, LOOPBACK.getHostAddress(), "" + pTargetPort,
        "" + pTimeOut, "" + pPrintLvl };
    daemon(() -> {
      JcTcpBridge.main(args);
      return null;
    });
  }

  private static void daemon(Callable<Void> pWork)
  {
    // Wrapping in a FutureTask captures checked exceptions from accept or main inside the task
    // instead of throwing them on the thread.
    Thread t = new Thread(new FutureTask<>(pWork));
    t.setDaemon(true);
    t.start();
  }

  /** Connects a client to the bridge, waiting until it listens. */
  private Socket client() throws Exception
  {
    while (true)
    {
      try
      {
        // A ConnectException means the bridge is not listening yet, so this retries every 50 ms
        // until the test timeout.
        Socket s = new Socket(LOOPBACK, mBridgePort);
        s.setSoTimeout(10_000);
        return s;
      } catch (ConnectException pE)
      {
        Thread.sleep(50);
      }
    }
  }

  private static String sendAndRead(Socket pClient, String pText) throws IOException
  {
    pClient.getOutputStream().write(pText.getBytes());
    // readNBytes blocks until all bytes arrive, end of stream, or the 10 s timeout set in client.
    return new String(pClient.getInputStream().readNBytes(pText.length()));
  }

  @Test(timeout = 30_000)
  public void relaysBothWaysForTwoClientsAtOnce() throws Exception
  {
    ServerSocket target = echoTarget(new ServerSocket(0, 50, LOOPBACK));
    startBridge(target.getLocalPort(), 1000, 0);

    try (Socket a = client(); Socket b = client())
    {
      assertEquals("from a", sendAndRead(a, "from a"));
      assertEquals("from b", sendAndRead(b, "from b"));
      a.close();
      // Closing a should make the bridge end its stream to the target, which then queues that
      // socket.
      assertNotNull("the target saw the end of stream", mTargetEnds.poll(10, TimeUnit.SECONDS));
    }
  }

  @Test(timeout = 30_000)
  public void closesTheClientAndGoesOnWhenTheTargetConnectTimesOut() throws Exception
  {
    // On Linux a backlog of 1 queues two connections; until the target accepts them, a further
    // connect gets no answer.
    try (ServerSocket full = new ServerSocket(0, 1, LOOPBACK);
        Socket first = new Socket(LOOPBACK, full.getLocalPort());
        Socket second = new Socket(LOOPBACK, full.getLocalPort()))
    {
      startBridge(full.getLocalPort(), 500, 0);
      try (Socket c = client())
      {
        // -1 shows the bridge closed the client without data once its 500 ms connect to the target
        // timed out.
        assertEquals(-1, c.getInputStream().read());
      }
      // Accepting the two queued connections frees the backlog, so the next connect from the
      // bridge succeeds.
      full.accept();
      full.accept();
      echoTarget(full);
      try (Socket c = client())
      {
        assertEquals("served", sendAndRead(c, "served"));
      }
    }
  }

  @Test(timeout = 30_000)
  public void printsTrafficWithItsDirectionOnlyAbove0() throws Exception
  {
    ServerSocket target = echoTarget(new ServerSocket(0, 50, LOOPBACK));
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try
    {
      // printed keeps both runs' output, but each run's text names its level, so at 0 only lines
      // containing "traffic at 0" are searched for.
      for (int printLvl : new int[] { 1, 0 })
      {
        startBridge(target.getLocalPort(), 1000, printLvl);
        String text = "traffic at " + printLvl;
        try (Socket c = client())
        {
          assertEquals(text, sendAndRead(c, text));
        }
        for (String direction : new String[] { "in->out", "out->in" })
        {
          assertEquals(direction + " at " + printLvl, printLvl > 0, printed.toString().lines()
              .anyMatch(l -> l.contains(direction) && l.contains(text)));
        }
      }
    } finally
    {
      // Restores the real stdout even when an assertion fails.
      System.setOut(out);
    }
  }
}
