package jc.brigde.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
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

  /** The bridge's failure, once its start has ended. */
  private Throwable bridgeFailure() throws Exception
  {
    try
    {
      mBridge.get(10, TimeUnit.SECONDS);
      fail("the bridge returned normally");
    } catch (ExecutionException pE)
    {
      return pE.getCause();
    }
    return null;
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
      assertEquals("b again", sendAndRead(b, "b again"));
    }
  }

  @Test(timeout = 30_000)
  public void stopsWhenTheTargetRefuses() throws Exception
  {
    int unused;
    try (ServerSocket s = new ServerSocket(0, 1, LOOPBACK))
    {
      unused = s.getLocalPort();
    }
    startBridge(unused, 1000, 0);

    client().close();
    Throwable failure = bridgeFailure();
    assertTrue("" + failure, failure instanceof ConnectException);
  }
}
