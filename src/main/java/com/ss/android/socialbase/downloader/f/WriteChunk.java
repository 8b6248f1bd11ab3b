package com.ss.android.socialbase.downloader.f;

/** A reusable buffer and the count of its valid bytes. */
public class WriteChunk {

  public final byte[] data;
  /**
   * Mutable so a recycled buffer can be refilled; bytes from length on are not part of the chunk.
   */
  public int length;

  public WriteChunk(byte[] data, int length) {
    this.data = data;
    this.length = length;
  }
}
