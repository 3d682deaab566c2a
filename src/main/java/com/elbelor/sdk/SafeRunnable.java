/*
 * Wraps runInternal so that any Exception it throws is reported instead of propagating.
 */
package com.elbelor.sdk;

public abstract class SafeRunnable implements Runnable {
  
  @Override
  public void run() {
    try {
      runInternal();
    } catch (Exception e) {
      VPExceptionHandler.report(e);
    }
  }
  
  protected abstract void runInternal();
}
