/*
 * Writes downloaded chunks into the download's temp file, starting at the offset held by the
 * progress tracker, and adds each chunk's length to that tracker. The constructor opens and seeks
 * the file, then hands itself to a BufferedWriter, which callers get through getWriter.
 */
package com.ss.android.socialbase.downloader.f;

import androidx.annotation.NonNull;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.g.DownloadSettings;
import com.ss.android.socialbase.downloader.i.FileUtils;
import com.ss.android.socialbase.downloader.model.ChunkFileWriter;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.io.IOException;

public class DownloadWriter implements ChunkWriter {

  public final ProgressTracker progress;
  public final ChunkFileWriter fileWriter;
  public final ChunkWriter writer;

  public DownloadWriter(DownloadInfo info,
      WriteBufferSource bufferSource,
      ProgressTracker progress) throws BaseException {
    this.progress = progress;
    // fileWriter is assigned before this object is handed to BufferedWriter, so a write reaching
    // it finds the file open.
    this.fileWriter = openFile(info, progress);
    this.writer = new BufferedWriter(bufferSource, this);
  }

  private ChunkFileWriter openFile(DownloadInfo info, ProgressTracker tracker) throws BaseException {
    // The flush buffer size comes from per-download settings and is -1 when unset.
    ChunkFileWriter writer = FileUtils.createFile(info, info.getTempPath(), info.getTempName(),
        DownloadSettings.obtain(info.getId()).getInt("flush_buffer_size_byte", -1));
    try {
      // Seeking to the tracked offset resumes writing where recorded progress ended.
      writer.setOffset(tracker.getOffset());
      return writer;
    } catch (IOException e) {
      // A failed seek is reported as a download error with code 1054; the opened file is closed.
      FileUtils.closeQuietly(writer);
      throw new BaseException(1054, e);
    }
  }

  public ChunkWriter getWriter() {
    return writer;
  }

  public void flush() throws IOException {
    fileWriter.flush();
  }

  @Override
  public void write(@NonNull WriteChunk chunk) throws IOException {
    fileWriter.write(chunk.data, 0, chunk.length);
    // Progress is added only after the file write returns, so a failed write is not counted.
    progress.addWritten(chunk.length);
  }

  public void sync() throws IOException {
    fileWriter.sync();
  }

  public void close() {
    // Errors while closing are swallowed, so close never throws.
    FileUtils.closeQuietly(fileWriter);
  }

  public ProgressTracker getProgress() {
    return progress;
  }

}
