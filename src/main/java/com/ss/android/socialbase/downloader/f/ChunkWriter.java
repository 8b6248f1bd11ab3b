package com.ss.android.socialbase.downloader.f;

import androidx.annotation.NonNull;

import java.io.IOException;

/** Takes filled chunks of a download. */
public interface ChunkWriter {

  /**
   * BufferedWriter recycles the chunk as soon as this returns, so implementations must not keep
   * it.
   */
  void write(@NonNull WriteChunk chunk) throws IOException;
}
