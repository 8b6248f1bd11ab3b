package com.ss.android.socialbase.downloader.f;

/** Where the buffers of written chunks go back to for reuse. */
public interface WriteBufferSource {

  /**
   * BufferedWriter calls this once per chunk, after that chunk's write has returned.
   */
  void recycle(WriteChunk chunk);
}
