package com.ss.android.socialbase.downloader.f;

import androidx.annotation.NonNull;

import java.io.IOException;

/** The front of a ChunkWriter: hands each chunk on, then returns its buffer to the source. */
public class BufferedWriter implements ChunkWriter {

  private final WriteBufferSource source;
  private final ChunkWriter downstream;

  public BufferedWriter(WriteBufferSource source, ChunkWriter downstream) {
    this.source = source;
    this.downstream = downstream;
  }

  /**
   * The buffer goes back to the source only after downstream.write returns, so it is not refilled
   * while still being written.
   */
  @Override
  public void write(@NonNull WriteChunk chunk) throws IOException {
    downstream.write(chunk);
    source.recycle(chunk);
  }
}
