package com.ss.android.socialbase.downloader.i;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.ChunkFileWriter;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtils {

  /** Opens dir/name for writing, making dir first; a flush buffer size of -1 means the default. */
  public static ChunkFileWriter createFile(DownloadInfo info, String dir, String name,
      int flushBufferSize) throws BaseException {
    File file = new File(dir, name);
    // mkdirs creates dir and any missing parents; an existing dir is left as it is.
    file.getParentFile().mkdirs();
    RandomAccessFile raf = null;
    // raf stays null if the RandomAccessFile constructor throws, and closeQuietly skips null.
    try {
      raf = new RandomAccessFile(file, "rw");
      // If ChunkFileWriter throws, the catch closes raf so its descriptor is not left open.
      return new ChunkFileWriter(raf, flushBufferSize);
    } catch (IOException e) {
      closeQuietly(raf);
      // 1053: the temp file could not be created or opened.
      throw new BaseException(1053, e);
    }
  }

  /**
   * Closes each non-null argument in order; an exception from one does not stop the rest.
   */
  public static void closeQuietly(Closeable... closeables) {
    for (Closeable c : closeables) {
      if (c == null) {
        continue;
      }
      try {
        c.close();
      } catch (Exception ignored) {
        // closing is best effort
      }
    }
  }
}
