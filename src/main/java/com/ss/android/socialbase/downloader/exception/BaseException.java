package com.ss.android.socialbase.downloader.exception;

/** A download error with an int code. */
public class BaseException extends Exception {

  private final int errorCode;

  /**
   * The message carries the code: 1053 gives "download error 1053".
   */
  public BaseException(int errorCode, Throwable cause) {
    super("download error " + errorCode, cause);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
