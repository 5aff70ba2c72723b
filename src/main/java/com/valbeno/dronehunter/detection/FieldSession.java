/*
 * Keeps a field-recording session as files in one directory. A RECORD file holding the session id
 * and recording flags means a session is running, and timestamped marks are appended as CSV rows
 * to marks-<id>.csv. start writes RECORD and then a "start" mark; mark and markCount find the CSV
 * through current; stop writes a "stop" mark before deleting RECORD. Mutating methods synchronize
 * on the class, and readers re-read RECORD on every call.
 */
package com.valbeno.dronehunter.detection;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 现场会话：目录里的 {@code RECORD} 哨兵文件（含 {@code session=<id>} 与
 * {@code audio/iq/rf=1|0} 录制选项）标志会话进行中，标记追加到
 * {@code marks-<id>.csv}。
 */
public final class FieldSession {

  /**
   * mark itself accepts any kind string; this array does not restrict it.
   */
  public static final String[] KINDS = {
      "takeoff", "overhead", "pass", "landing", "no_drone", "note",
  };

  static final String MARKS_PREFIX = "marks-";

  private FieldSession() {
  }

  /** 以默认录制选项开始会话，返回会话 id；已有会话则返回其 id。 */
  public static synchronized String start(File dir, String airframe) throws IOException {
    // Defaults: audio on, IQ off, RF on.
    return start(dir, airframe, true, false, true);
  }

  /** 开始会话并写入录制选项；已有会话则返回其 id。 */
  public static synchronized String start(
      File dir, String airframe, boolean audio, boolean iq, boolean iqRf) throws IOException {
    // An existing RECORD wins even if its options differ; the options passed here are then not
    // written.
    String existing = current(dir);
    if (existing != null) {
      return existing;
    }
    if (!dir.exists() && !dir.mkdirs()) {
      throw new IOException("cannot create " + dir);
    }
    String id = newId(System.currentTimeMillis());
    // Creates or overwrites RECORD, one key=value per line with 1/0 flags that option reads back.
    Files.write(
        new File(dir, "RECORD").toPath(),
        ("session=" + id + "\n"
            + "audio=" + (audio ? 1 : 0) + "\n"
            + "iq=" + (iq ? 1 : 0) + "\n"
            + "rf=" + (iqRf ? 1 : 0) + "\n").getBytes(StandardCharsets.UTF_8));
    // Must follow the RECORD write, since mark looks the session up through current; NaN leaves
    // the distance column empty.
    mark(dir, "start", airframe, Double.NaN, "");
    return id;
  }

  /** 记下 stop 标记并删除 {@code RECORD}。 */
  public static synchronized void stop(File dir) throws IOException {
    if (current(dir) == null) {
      return;
    }
    // Written before RECORD is deleted; afterwards mark would throw "no session running".
    mark(dir, "stop", "", Double.NaN, "");
    File r = new File(dir, "RECORD");
    if (r.exists() && !r.delete()) {
      throw new IOException("cannot delete " + r);
    }
  }

  /** 没起则 {@code null}。 */
  public static String current(File dir) {
    File r = new File(dir, "RECORD");
    if (!r.exists()) {
      return null;
    }
    try {
      // The first session= line holding a valid id is returned; anything else falls through to the
      // mtime id.
      for (String ln : new String(Files.readAllBytes(r.toPath()), StandardCharsets.UTF_8)
          .split("\n")) {
        String l = ln.trim();
        if (l.startsWith("session=") && isSafeId(l.substring("session=".length()))) {
          return l.substring("session=".length());
        }
      }
    } catch (IOException ignored) {
    }
    // Any RECORD file counts as a running session, even an unreadable one; "adb-" plus
    // milliseconds still passes isSafeId.
    return "adb-" + r.lastModified(); // 没有可用的 id，退到 mtime
  }

  /** 读录制选项；没有会话返回 false，选项缺失则返回 fallback。 */
  public static boolean option(File dir, String name, boolean fallback) {
    File r = new File(dir, "RECORD");
    if (!r.exists()) {
      // With no session the result is false, not fallback.
      return false;
    }
    try {
      for (String ln : new String(Files.readAllBytes(r.toPath()), StandardCharsets.UTF_8)
          .split("\n")) {
        String trimmed = ln.trim();
        if (trimmed.startsWith(name + "=")) {
          // Only exactly "1" is true, so "true" reads as false; the first matching line wins.
          return trimmed.substring((name + "=").length()).trim().equals("1");
        }
      }
    } catch (IOException ignored) {
    }
    return fallback;
  }

  /** 向当前会话追一条标。 */
  public static synchronized void mark(
      File dir, String kind, String airframe, double distanceM, String note) throws IOException {
    String session = current(dir);
    if (session == null) {
      throw new IOException("no session running");
    }
    File csv = new File(dir, MARKS_PREFIX + session + ".csv");
    // The header is written only when the file is missing or empty.
    boolean newFile = !csv.exists() || csv.length() == 0;
    try (FileWriter w = new FileWriter(csv, true)) {
      if (newFile) {
        w.write("ts_ms,session,kind,airframe,distance_m,note\n");
      }
      w.write(
          String.format(
              Locale.US,
              "%d,%s,%s,%s,%s,%s\n",
              System.currentTimeMillis(),
              session,
              clean(kind),
              clean(airframe),
              Double.isNaN(distanceM) ? "" : String.format(Locale.US, "%.0f", distanceM),
              clean(note)));
    }
  }

  /** 本次会话的标数。 */
  public static int markCount(File dir) {
    String s = current(dir);
    if (s == null) {
      return 0;
    }
    File c = new File(dir, MARKS_PREFIX + s + ".csv");
    if (!c.exists()) {
      return 0;
    }
    try {
      // Counts lines minus the header, including start and stop marks; max guards an empty file.
      return Math.max(0, Files.readAllLines(c.toPath(), StandardCharsets.UTF_8).size() - 1);
    } catch (IOException e) {
      return 0;
    }
  }

  /**
   * Second-resolution timestamp plus four hex digits from two random bytes, e.g. "-0a3f", so two
   * sessions started in the same second usually get different ids.
   */
  static String newId(long now) {
    byte[] r = new byte[2];
    new SecureRandom().nextBytes(r);
    return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date(now))
        + String.format(Locale.US, "-%02x%02x", r[0] & 0xff, r[1] & 0xff);
  }

  static boolean isSafeId(String id) {
    // Letters, digits and hyphens only, up to 64 characters, which keeps slashes and dots out of
    // the marks file name built from the id.
    return !id.isEmpty() && id.length() <= 64 && id.matches("[A-Za-z0-9-]+");
  }

  static String clean(String s) {
    // Commas, quotes, CR and LF become spaces, so a field cannot add a column or row; null becomes
    // "".
    return s == null ? "" : s.replaceAll("[,\"\r\n]", " ").trim();
  }
}
