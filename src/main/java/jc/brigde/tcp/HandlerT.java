/*
 * Relays bytes in both directions between two already connected sockets, with one thread per
 * direction, and reports each stage to a listener. The constructor starts both threads at once, so
 * listener calls can arrive from two threads concurrently. When one direction ends, closing its
 * streams closes both sockets, which also ends the other direction, and each thread reports closed
 * on its own.
 */
package jc.brigde.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Handler für eine eingehende TCP-Verbindung und die zugehörige Verbindung zur Ziel-Adresse.
 * Übergibt zwischen beiden: eingehende Daten -> zur Ziel-Adresse; Daten von der Ziel-Adresse ->
 * an die eingehende Verbindung.
 * 
 */
public class HandlerT
{
  /**
   * Shared by all instances, so ids start at 1 in construction order.
   */
  private static int  _idCounter = 0;
  private final int   mId        = ++_idCounter;
  private final IHandlerTListener mListener;

  public interface IHandlerTListener
  {
    void iHandlerTListener_started(HandlerT pHandler, String pDirection);

    void iHandlerTListener_exception(HandlerT pHandler, Exception pE);

    /**
     * pData is the thread's reused read buffer: only the first pLength bytes are valid, and only
     * during the call, because the next read overwrites them.
     */
    void iHandlerTListener_traffic(HandlerT pHandler, String pDirection, byte[] pData, int pLength);

    void iHandlerTListener_closed(HandlerT pHandler);
  }

  public HandlerT(Socket pIn, Socket pOut, IHandlerTListener pListener)
  {
    mListener = pListener;

    Thread aToB = new Thread(new Runnable()
    {
      public void run()
      {
        runXtoY(pIn, pOut, "in->out");
      }
    });
    aToB.setName("in->out");
    aToB.start();

    Thread bToA = new Thread(new Runnable()
    {
      public void run()
      {
        runXtoY(pOut, pIn, "out->in");
      }
    });
    bToA.setName("out->in");
    bToA.start();
  }

  @Override
  public String toString()
  {
    return "[HandlerT #" + mId + "]";
  }

  protected void runXtoY(Socket pX, Socket pY, String pInfo)
  {
    mListener.iHandlerTListener_started(this, pInfo);
    try
    {
      // Closing a socket's stream closes the socket itself, so leaving either block makes the
      // opposite direction's blocked read fail as well.
      try (InputStream is = pX.getInputStream())
      {
        try (OutputStream os = pY.getOutputStream())
        {
          final int bufSize = 512_000;
          byte[] buf = new byte[bufSize];

          while (true)
          {
            int bytes = is.read(buf);
            if(bytes == -1) break;

            // This is reported before the write, so a chunk is still logged when forwarding it
            // then fails.
            mListener.iHandlerTListener_traffic(this, pInfo, buf, bytes);
            os.write(buf, 0, bytes);
          }
        }
      }

    } catch (IOException pE)
    {
      mListener.iHandlerTListener_exception(this, pE);
    }
    // Reached after both end of stream and an IOException.
    mListener.iHandlerTListener_closed(this);
  }

}
