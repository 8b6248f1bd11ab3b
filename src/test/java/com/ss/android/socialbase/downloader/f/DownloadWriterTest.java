/*
 * Tests DownloadWriter against a real file, d/f.tmp, in a temporary folder. The writer buffers
 * chunks and writes them at the offset held by a ProgressTracker, advancing that tracker by the
 * bytes written. Chunks written through getWriter() are handed back to the recycler passed to the
 * constructor. DownloadSettings for id 7 can change the flush buffer size, and reset clears them
 * after each test.
 */
package com.ss.android.socialbase.downloader.f;

import static org.junit.Assert.*;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.g.DownloadSettings;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadWriterTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Collects the chunks the writer gives back, since each writer is built with recycled::add.
   */
  private final List<WriteChunk> recycled = new ArrayList<>();

  @After public void reset() {
    // Id 7 is the id info() uses; clearing it keeps the buffer size set in one test out of the
    // next.
    DownloadSettings.put(7, null);
  }

  private DownloadInfo info() {
    return new DownloadInfo(7, new File(tmp.getRoot(), "d").getPath(), "f.tmp");
  }

  private DownloadWriter open(ProgressTracker t) throws BaseException {
    return new DownloadWriter(info(), recycled::add, t);
  }

  private long size() {
    return new File(tmp.getRoot(), "d/f.tmp").length();
  }

  private static WriteChunk chunk(String s) {
    // The length is the string's char count, which equals its byte count here because every test
    // string is ASCII.
    return new WriteChunk(s.getBytes(), s.length());
  }

  @Test public void resumedWriterAppendsAtTrackerOffset() throws Exception {
    ProgressTracker t = new ProgressTracker(0);
    DownloadWriter w = open(t);
    WriteChunk a = chunk("abc");
    w.getWriter().write(a);
    // The chunk's length of 2 limits the write to de, so the tracker reads 5 after abc and de.
    // Only the chunk written through getWriter() is recycled.
    w.write(new WriteChunk("defXX".getBytes(), 2));
    assertEquals(5, t.getOffset());
    assertEquals(List.of(a), recycled);
    w.close();
    // Reopening with the same tracker continues at offset 5, giving abcdeghi and offset 8.
    w = open(t);
    w.getWriter().write(chunk("ghi"));
    w.close();
    assertEquals(8, t.getOffset());
    assertEquals("abcdeghi", new String(Files.readAllBytes(new File(tmp.getRoot(), "d/f.tmp").toPath())));
  }

  @Test public void failedSeekIsError1054() {
    try {
      // An offset of -1 makes the initial seek fail, which the constructor reports as
      // BaseException 1054 wrapping the IOException.
      open(new ProgressTracker(-1));
      fail();
    } catch (BaseException e) {
      assertEquals(1054, e.getErrorCode());
      assertTrue(e.getCause() instanceof IOException);
    }
  }

  @Test public void flushSyncAndCloseReachTheFile() throws Exception {
    DownloadWriter w = open(new ProgressTracker(0));
    w.write(chunk("ab"));
    // Writes stay buffered until pushed out: the file grows to 2 bytes on flush, 4 on sync and 6
    // on close.
    assertEquals(0, size());
    w.flush();
    assertEquals(2, size());
    w.write(chunk("cd"));
    w.sync();
    assertEquals(4, size());
    w.write(chunk("ef"));
    w.close();
    assertEquals(6, size());
    w.write(chunk("gh"));
    w.close(); // the buffered bytes cannot reach the closed file, and close says nothing
    assertEquals(6, size());
  }

  @Test public void flushBufferSizeSettingAndFailedWrite() throws Exception {
    // With flush_buffer_size_byte at 4, the 6-byte chunk reaches the file at once without any
    // flush.
    DownloadSettings.put(7, new JSONObject().put("flush_buffer_size_byte", 4));
    ProgressTracker t = new ProgressTracker(0);
    DownloadWriter w = open(t);
    w.write(chunk("abcdef"));
    assertEquals(6, size());
    w.close();
    try {
      // Writing through getWriter() after close throws IOException, and neither the tracker offset
      // nor the recycled list changes.
      w.getWriter().write(chunk("ghijk"));
      fail();
    } catch (IOException expected) {
    }
    assertEquals(6, t.getOffset());
    assertTrue(recycled.isEmpty());
  }
}
