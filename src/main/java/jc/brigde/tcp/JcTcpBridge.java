/*
 * Runs a command-line TCP forwarder: main parses five positional arguments and starts an endless
 * accept loop on the listen port. For each client, a fresh connection to the target is opened and
 * both sockets are handed to a new HandlerT. The handler's relay threads then call back into this
 * instance for logging. The listener methods only print to standard output or error, and they may
 * be called from many relay threads at once.
 */
package jc.brigde.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * TCP-Brücke.
 * 
 */
public class JcTcpBridge implements HandlerT.IHandlerTListener
{
  /**
   * Traffic dumps are printed only when this is greater than zero.
   */
  private final int mPrintLvl;

  public static void main(String[] args) throws IOException
  {
    System.out
        .println("Parameters: [listen on port] [to address] [to port] [timeout_ms] [print traffic]");
    // All five arguments are required in this order; a missing or non-numeric one throws before
    // any socket is opened.
    final int listenPort = Integer.parseInt(args[0]);
    final String sendToAddress = args[1];
    final int sendToPort = Integer.parseInt(args[2]);
    final int timeOut = Integer.parseInt(args[3]);
    final int printLvl = Integer.parseInt(args[4]);

    new JcTcpBridge(listenPort, sendToAddress, sendToPort, timeOut, printLvl);
  }

  /**
   * Never returns normally: it blocks in the accept loop and ends only by throwing, for example
   * when the port cannot be bound or accept fails.
   */
  public JcTcpBridge(int pListenPort, String pSendToAddress, int pSendToPort, int pTimeOut,
      int pPrintLvl) throws IOException
  {
    mPrintLvl = pPrintLvl;
    System.out.println("Listening on port " + pListenPort);
    System.out.println("Forwarding to " + pSendToAddress + ":" + pSendToPort);

    ServerSocket ss = new ServerSocket(pListenPort);
    System.out.println("Server ready");

    while (true)
    {
      Socket incoming = ss.accept();
      // The target connection is opened on the accepting thread, so no new client is accepted
      // until it succeeds, fails, or does not answer within pTimeOut ms (0: no limit). A failed
      // connect is printed and closes this client; the bridge goes on accepting.
      Socket outgoing = new Socket();
      try
      {
        outgoing.connect(new InetSocketAddress(pSendToAddress, pSendToPort), pTimeOut);
      } catch (IOException pE)
      {
        System.err.println("Connect to " + pSendToAddress + ":" + pSendToPort + " failed: "
            + pE.getLocalizedMessage());
        outgoing.close();
        incoming.close();
        continue;
      }

      // The handler's threads close both sockets when relaying ends, so no reference is kept here.
      new HandlerT(incoming, outgoing, this);
    }
  }

  // ------ IHandlerTListener -------

  @Override
  public void iHandlerTListener_started(HandlerT pHandler, String pDirection)
  {
    System.out.println("Started handler " + pHandler + ": " + pDirection);
  }

  @Override
  public void iHandlerTListener_exception(HandlerT pHandler, Exception pE)
  {
    System.err.println("Exception in " + pHandler + ": " + pE.getLocalizedMessage());
  }

  @Override
  public void iHandlerTListener_traffic(HandlerT pHandler, String pDirection, byte[] pData,
      int pLength)
  {
    // Bytes are decoded with the platform default charset. For example, a 5-byte chunk prints its
    // length 5 followed by those bytes as text, so binary data may show as garbled characters.
    if(mPrintLvl > 0) System.out.println("Traffic " + pHandler + ": " + pDirection + ", " + pLength
        + " bytes: " + new String(pData, 0, pLength));
  }

  @Override
  public void iHandlerTListener_closed(HandlerT pHandler)
  {
    System.out.println("Handler " + pHandler + " closed.");
  }

}
