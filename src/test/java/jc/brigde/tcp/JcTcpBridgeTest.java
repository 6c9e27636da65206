package jc.brigde.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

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

  private final BlockingQueue<Socket> mTargetEnds = new LinkedBlockingQueue<>();
  private FutureTask<Void> mBridge;
  private int mBridgePort;

  /** A target that echoes what it gets and notes each connection whose stream has ended. */
  private ServerSocket echoTarget() throws IOException
  {
    ServerSocket target = new ServerSocket(0, 50, LOOPBACK);
    daemon(() -> {
      while (true)
      {
        Socket s = target.accept();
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
    return target;
  }

  private void startBridge(int pTargetPort, int pTimeOut, int pPrintLvl) throws IOException
  {
    try (ServerSocket free = new ServerSocket(0))
    {
      mBridgePort = free.getLocalPort();
    }
    String[] args = { "" + mBridgePort, LOOPBACK.getHostAddress(), "" + pTargetPort,
        "" + pTimeOut, "" + pPrintLvl };
    mBridge = daemon(() -> {
      JcTcpBridge.main(args);
      return null;
    });
  }

  private static FutureTask<Void> daemon(Callable<Void> pWork)
  {
    FutureTask<Void> task = new FutureTask<>(pWork);
    Thread t = new Thread(task);
    t.setDaemon(true);
    t.start();
    return task;
  }

  /** Connects a client to the bridge, waiting until it listens. */
  private Socket client() throws Exception
  {
    while (true)
    {
      try
      {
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
    return new String(pClient.getInputStream().readNBytes(pText.length()));
  }

  /** Lets a client arrive and asserts that the bridge's start ends in pExpected. */
  private void assertStopsWith(Class<?> pExpected) throws Exception
  {
    client().close();
    Throwable failure = assertThrows(ExecutionException.class,
        () -> mBridge.get(10, TimeUnit.SECONDS)).getCause();
    assertTrue("" + failure, pExpected.isInstance(failure));
  }

  @Test(timeout = 30_000)
  public void relaysBothWaysForTwoClientsAtOnce() throws Exception
  {
    ServerSocket target = echoTarget();
    startBridge(target.getLocalPort(), 1000, 0);

    try (Socket a = client(); Socket b = client())
    {
      assertEquals("from a", sendAndRead(a, "from a"));
      assertEquals("from b", sendAndRead(b, "from b"));
      a.close();
      assertNotNull("the target saw the end of stream", mTargetEnds.poll(10, TimeUnit.SECONDS));
    }
  }

  @Test(timeout = 30_000)
  public void stopsWhenTheTargetConnectFails() throws Exception
  {
    int unused;
    try (ServerSocket s = new ServerSocket(0, 1, LOOPBACK))
    {
      unused = s.getLocalPort();
    }
    startBridge(unused, 1000, 0);
    assertStopsWith(ConnectException.class);

    // On Linux a backlog of 1 queues two connections; the target never accepts them, and a
    // further connect gets no answer.
    try (ServerSocket full = new ServerSocket(0, 1, LOOPBACK);
        Socket first = new Socket(LOOPBACK, full.getLocalPort());
        Socket second = new Socket(LOOPBACK, full.getLocalPort()))
    {
      startBridge(full.getLocalPort(), 500, 0);
      assertStopsWith(SocketTimeoutException.class);
    }
  }

  @Test(timeout = 30_000)
  public void printsTrafficWithItsDirectionOnlyAbove0() throws Exception
  {
    ServerSocket target = echoTarget();
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try
    {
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
      System.setOut(out);
    }
  }
}
