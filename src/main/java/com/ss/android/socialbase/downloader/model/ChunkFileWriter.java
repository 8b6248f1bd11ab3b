/*
 * Wraps a RandomAccessFile in a BufferedOutputStream over the same file descriptor, so flushed
 * bytes land at the file's current position. setOffset, sync and close all flush the buffer before
 * they move, sync or close the file.
 */
package com.ss.android.socialbase.downloader.model;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/** A buffered writer over a RandomAccessFile; writes go to the file's current position. */
public class ChunkFileWriter implements Closeable {

  private static final int DEFAULT_BUFFER_SIZE = 8192;

  private final RandomAccessFile file;
  private final BufferedOutputStream out;

  /** A buffer size of 0 or less means the default. */
  public ChunkFileWriter(RandomAccessFile file, int bufferSize) throws IOException {
    this.file = file;
    this.out = new BufferedOutputStream(new FileOutputStream(file.getFD()),
        bufferSize > 0 ? bufferSize : DEFAULT_BUFFER_SIZE);
  }

  public void setOffset(long offset) throws IOException {
    // Bytes still buffered belong at the old position; if the seek came first they would be
    // written at the new offset.
    out.flush();
    file.seek(offset);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    out.write(b, off, len);
  }

  public void flush() throws IOException {
    out.flush();
  }

  public void sync() throws IOException {
    out.flush();
    // The flushed bytes are forced to the device through the descriptor that the stream and the
    // file share.
    file.getFD().sync();
  }

  @Override
  public void close() throws IOException {
    try {
      out.flush();
    } finally {
      file.close();
    }
  }
}
