package com.ss.android.socialbase.downloader.f;

/** Counts the bytes of a download already on disk; that count is the offset to resume from. */
public class ProgressTracker {

  /**
   * volatile so getOffset sees the latest count without taking the lock.
   */
  private volatile long offset;

  public ProgressTracker(long offset) {
    this.offset = offset;
  }

  public long getOffset() {
    return offset;
  }

  /**
   * synchronized because += is a read then a write; two unlocked writers could lose a count.
   */
  public synchronized void addWritten(long count) {
    offset += count;
  }
}
