package com.ss.android.socialbase.downloader.g;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The settings of one download, read from the JSON object put for its id. */
public class DownloadSettings {

  /**
   * Shared by all downloads and keyed by download id; ConcurrentHashMap lets put and obtain run
   * from any thread.
   */
  private static final Map<Integer, JSONObject> SETTINGS = new ConcurrentHashMap<>();

  private final JSONObject json;

  private DownloadSettings(JSONObject json) {
    this.json = json;
  }

  /** Puts the settings of a download; null removes them. */
  public static void put(int id, JSONObject json) {
    // ConcurrentHashMap rejects null values, so null becomes a removal.
    if (json == null) {
      SETTINGS.remove(id);
    } else {
      SETTINGS.put(id, json);
    }
  }

  public static DownloadSettings obtain(int id) {
    JSONObject json = SETTINGS.get(id);
    // An unknown id gets an empty object, so every getInt on it returns its default.
    return new DownloadSettings(json != null ? json : new JSONObject());
  }

  /**
   * def comes back when the key is missing or its value is not a number.
   */
  public int getInt(String key, int def) {
    return json.optInt(key, def);
  }
}
