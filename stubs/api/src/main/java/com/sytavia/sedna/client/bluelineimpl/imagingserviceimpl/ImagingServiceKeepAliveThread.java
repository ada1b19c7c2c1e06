// Stand-in for the imaging service's keep-alive thread. It lives on the host's side, as the facade calls it
// directly; the implementation stand-in starts it through ensureRunning(). It only waits until finish().
package com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl;

public class ImagingServiceKeepAliveThread extends Thread {

  private static ImagingServiceKeepAliveThread running;

  private ImagingServiceKeepAliveThread() {
    super("ImagingServiceKeepAliveThread");
    setDaemon(true);
  }

  /**
   * Starts the thread if none runs.
   */
  public static synchronized void ensureRunning() {
    if (running == null) {
      running = new ImagingServiceKeepAliveThread();
      running.start();
    }
  }

  /**
   * Stops the running thread, if any, and waits for its end.
   */
  public static void finish() {
    ImagingServiceKeepAliveThread t;
    synchronized (ImagingServiceKeepAliveThread.class) {
      t = running;
      running = null;
    }
    if (t != null) {
      t.interrupt();
      try {
        t.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  @Override
  public void run() {
    try {
      while (!isInterrupted()) {
        Thread.sleep(60000);
      }
    } catch (InterruptedException e) {
      // finished
    }
  }
}
