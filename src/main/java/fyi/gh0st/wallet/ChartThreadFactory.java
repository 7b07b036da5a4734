/*
 * Names each market fetch thread and marks it as a daemon, so it never keeps the process alive.
 */
package fyi.gh0st.wallet;

import java.util.concurrent.ThreadFactory;

public final class ChartThreadFactory implements ThreadFactory {
  @Override
  public Thread newThread(Runnable task) {
    Thread thread = new Thread(task, "gh0st-market-read");
    thread.setDaemon(true);
    return thread;
  }
}
