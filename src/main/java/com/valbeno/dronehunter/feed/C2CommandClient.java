package com.valbeno.dronehunter.feed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

/**
 * Sensor command client for C2. Posts a validated {@link SensorCommand} to
 * {@code POST /api/sensor/command} and then polls
 * {@code GET /api/sensor/command/<id>} until the command reaches a terminal
 * state or the wait ({@link #DEFAULT_AWAIT_MS} or the caller's) runs out.
 *
 * <p>Every response body is read through {@link #readCapped} against
 * {@link #MAX_BODY_BYTES}, so an oversized response is rejected instead of
 * being loaded into memory.
 *
 * <p>A 401 on the command POST is reported as {@link Result#authRequired}
 * ("operator login required") rather than as a generic failure.
 */
public final class C2CommandClient {

    /** Result of tasking a command and waiting (bounded) for the verdict. */
    public static final class Result {
        /** True once C2 accepted the task (a {@code command.id} came back). */
        public final boolean accepted;
        /** C2-assigned command id (null if the POST itself failed). */
        public final String commandId;
        /** Last polled status (e.g. PENDING/COMPLETE/FAILED/EXPIRED), or null. */
        public final String status;
        /** True if the poll reached a terminal state before the deadline. */
        public final boolean terminal;
        /** COMPLETE only: did the REAL sensor accept/ACK the command? */
        public final boolean sensorOk;
        /** The sensor's {@code result_data} block, when one was reported. */
        public final JsonObject resultData;
        /** Human-readable failure/abort detail, or null on a clean verdict. */
        public final String error;
        /** True iff C2 rejected the command POST with 401 (operator login
         *  required); false for every other outcome. */
        public final boolean authRequired;

        Result(boolean accepted, String commandId, String status, boolean terminal,
               boolean sensorOk, JsonObject resultData, String error, boolean authRequired) {
            this.accepted = accepted;
            this.commandId = commandId;
            this.status = status;
            this.terminal = terminal;
            this.sensorOk = sensorOk;
            this.resultData = resultData;
            this.error = error;
            this.authRequired = authRequired;
        }

        static Result failed(String error) {
            return new Result(false, null, null, true, false, null, error, false);
        }

        static Result authNeeded(String error) {
            return new Result(false, null, null, true, false, null,
                    error != null ? error : "operator login required", true);
        }
    }

    private static final String TAG = "C2CommandClient";
    private static final MediaType JSON =
            MediaType.parse("application/json; charset=utf-8");
    /** Identifies the app to C2's request logging. */
    private static final String USER_AGENT = "CGDroneHunter/5.7 (sensor-control)";

    /** Poll interval \u2014 roughly how quickly a terminal state is noticed. */
    private static final long POLL_INTERVAL_MS = 4_000L;
    /** Default total wait when the caller gives none. */
    public static final long DEFAULT_AWAIT_MS = 90_000L;
    /** Hard ceiling so a stuck C2 can't park the thread forever. */
    private static final long MAX_AWAIT_MS = 60L * 60_000L;
    /** Per-response body cap \u2014 see class doc. */
    public static final long MAX_BODY_BYTES = 1_000_000L;

    private final String base;
    private final String token;
    private final OkHttpClient client;

    C2CommandClient(String base, String token) {
        this.base = base;
        this.token = token;
        this.client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    /** Build from the C2 prefs; null if there is no base URL. */
    public static C2CommandClient fromPrefs(Context ctx) {
        SharedPreferences prefs =
                ctx.getApplicationContext().getSharedPreferences("cgdh_relay", Context.MODE_PRIVATE);
        // Normalize like C2Ingest does, so a bare host in the prefs still
        // yields an absolute https URL.
        // The live C2 session token takes precedence over the legacy
        // "c2_token" static bearer when both are present.
        String base = C2Ingest.normalizeBase(prefs.getString("c2_base", C2Ingest.DEFAULT_C2_BASE));
        if (base.isEmpty()) return null;
        String token = C2Session.token(ctx);
        if (token.isEmpty()) {
            token = prefs.getString("c2_token", "");
        }
        return new C2CommandClient(base, token);
    }

    // \u2500\u2500 Public API \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500

    /**
     * Task {@code cmd} and wait up to {@code awaitMs} for the sensor verdict.
     * BLOCKING \u2014 call from off the main thread. Every outcome is folded
     * into {@link Result}.
     */
    public Result task(SensorCommand cmd, long awaitMs) {
        // cmd.validate() may throw as well as return a message, so both paths become a failed
        // Result and the command is never posted.
        String invalid;
        try {
            invalid = cmd.validate();
        } catch (Exception e) {
            return Result.failed("invalid command: " + e.getMessage());
        }
        if (invalid != null) return Result.failed(invalid);

        // The wait is clamped to [POLL_INTERVAL_MS, MAX_AWAIT_MS]. For example, 0 becomes 4,000
        // ms, 2 h becomes 3,600,000 ms, and the default 90,000 ms is unchanged.
        long waitMs = Math.min(Math.max(POLL_INTERVAL_MS, awaitMs), MAX_AWAIT_MS);

        String id;
        try {
            id = create(cmd);
        } catch (AuthRequiredException e) {
            return Result.authNeeded(e.getMessage());
        } catch (Exception e) {
            return Result.failed("create failed: " + e.getMessage());
        }
        // A 2xx body with no usable id and no "error" field, including an empty or non-JSON body,
        // ends here.
        if (id == null) {
            return Result.failed("C2 did not return a command id");
        }

        // The wait starts once C2 has accepted the command.
        long deadlineMs = System.currentTimeMillis() + waitMs;
        // This stays "PENDING" if no poll ever returns a status. That is what a timed-out Result
        // then reports.
        String status = "PENDING";
        // The deadline check comes before the 4 s sleep, so the last poll can land up to one
        // interval past the deadline. The default 90 s wait gives about 23 polls.
        while (System.currentTimeMillis() < deadlineMs) {
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException ie) {
                // The interrupt flag is restored before leaving the loop. The caller then gets the
                // non-terminal Result below rather than an exception.
                Thread.currentThread().interrupt();
                break;
            }
            JsonObject body;
            try {
                body = poll(id);
            } catch (Exception e) {
                Log.d(TAG, "poll miss for " + id + ": " + e.getMessage());
                // Poll errors never end the wait. Only the deadline, an interrupt or a terminal
                // status does.
                continue; // transient \u2014 keep polling until the deadline
            }
            if (body == null) continue;
            JsonObject command = body.has("command") && body.get("command").isJsonObject()
                    ? body.getAsJsonObject("command") : null;
            if (command == null) continue;

            // A missing or non-string status keeps the previous value, so one malformed poll
            // cannot reset the status.
            status = strOf(command, "status", status);
            if (isTerminal(status)) {
                JsonObject resultData = extractResultData(command, body);
                String ackStatus = resultData != null ? strOf(resultData, "ack_status", null) : null;
                // Both conditions are required. COMPLETE with any ack_status other than "OK", or
                // with no result_data, gives sensorOk false.
                boolean sensorOk = "COMPLETE".equals(status) && "OK".equals(ackStatus);
                // For FAILED/EXPIRED the error is C2's last_message, falling back to the status
                // name itself.
                String error = "COMPLETE".equals(status) ? null : strOf(command, "last_message", status);
                return new Result(true, id, status, true, sensorOk, resultData, error, false);
            }
        }
        // Deadline reached with no terminal verdict (C2/sensor still working,
        // or offline).
        return new Result(true, id, status, false, false, null,
                "sensor has not completed the command yet", false);
    }

    /** Convenience: task with the default wait. */
    public Result task(SensorCommand cmd) {
        return task(cmd, DEFAULT_AWAIT_MS);
    }

    // \u2500\u2500 Internals \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500 \u2500\u2500

    /** POST the command; returns C2's {@code command.id} (null if absent). */
    String create(SensorCommand cmd) throws Exception {
        Request req = base()
                .url(base + "/api/sensor/command")
                .post(RequestBody.create(cmd.toJson().toString(), JSON))
                .build();
        try (Response r = client.newCall(req).execute()) {
            // Body drained/closed via try-with-resources even on non-200.
            String text = readCapped(r, MAX_BODY_BYTES);
            if (r.code() == 401) {
                // Distinct typed exception so task() fails fast with
                // "operator login required" instead of poll-timing-out on a
                // command C2 never accepted.
                throw new AuthRequiredException("operator login required");
            }
            if (!r.isSuccessful()) {
                throw new IllegalStateException("HTTP " + r.code()
                        + (text.isEmpty() ? "" : ": " + firstLine(text)));
            }
            JsonObject resp = asObject(text);
            // An explicit JSON null id is treated as absent. A numeric id comes back in its string
            // form.
            if (resp != null && resp.has("id") && !resp.get("id").isJsonNull()) {
                return resp.get("id").getAsString();
            }
            // strOf tolerates a null resp, so an unparseable 2xx body falls through to return
            // null.
            String err = strOf(resp, "error", null);
            if (err != null) {
                throw new IllegalStateException(err);
            }
            return null;
        }
    }

    /** Fetch one {@code {"command": {...}}} poll body, or null if C2 was silent. */
    JsonObject poll(String id) throws Exception {
        Request req = base().url(base + "/api/sensor/command/" + id).get().build();
        try (Response r = client.newCall(req).execute()) {
            String text = readCapped(r, MAX_BODY_BYTES);
            if (!r.isSuccessful()) {
                throw new IllegalStateException("HTTP " + r.code() + " polling " + id);
            }
            // A 2xx response with an empty or non-object body returns null, and task() skips that
            // poll.
            return asObject(text);
        }
    }

    /**
     * Best-effort {@code DELETE /api/sensor/command/<id>}. Never throws;
     * any failure is logged at DEBUG and returns false. BLOCKING \u2014 call
     * off the main thread.
     */
    public boolean cancel(String id) {
        try {
            Request req = base().url(base + "/api/sensor/command/" + id).delete().build();
            try (Response r = client.newCall(req).execute()) {
                // Only the HTTP status is used. The body is never read and is closed with the
                // response.
                return r.isSuccessful();
            }
        } catch (Exception e) {
            Log.d(TAG, "cancel " + id + " failed: " + e.getMessage());
            return false;
        }
    }

    /** Base request builder: identifies the app + the sensor bearer token. */
    private Request.Builder base() {
        Request.Builder b = new Request.Builder()
                .header("User-Agent", USER_AGENT);
        // With a null or empty token, no Authorization header is sent at all.
        if (token != null && !token.isEmpty()) {
            b.header("Authorization", "Bearer " + token);
        }
        return b;
    }

    /** COMPLETE / FAILED / EXPIRED end the poll loop. */
    static boolean isTerminal(String status) {
        // Any other status string, including null or unknown values, keeps task() polling.
        return "COMPLETE".equals(status)
                || "FAILED".equals(status)
                || "EXPIRED".equals(status);
    }

    /** COMPLETE bodies carry {@code result_data}; be liberal about where it sits. */
    static JsonObject extractResultData(JsonObject command, JsonObject body) {
        // The command's own result_data wins. body.result.result_data is used only when the first
        // is absent or not an object.
        if (command != null && command.has("result_data") && command.get("result_data").isJsonObject()) {
            return command.getAsJsonObject("result_data");
        }
        if (body != null && body.has("result") && body.get("result").isJsonObject()) {
            JsonObject result = body.getAsJsonObject("result");
            if (result.has("result_data") && result.get("result_data").isJsonObject()) {
                return result.getAsJsonObject("result_data");
            }
        }
        return null;
    }

    static String strOf(JsonObject o, String key, String dflt) {
        if (o != null && o.has(key) && !o.get(key).isJsonNull()) {
            // A value that is an object or array makes getAsString throw, and the default is
            // returned instead.
            try { return o.get(key).getAsString(); } catch (Exception ignored) { return dflt; }
        }
        return dflt;
    }

    /**
     * Read a response body but refuse anything past {@code maxBytes} \u2014
     * without it a misbehaving C2 could stream an unbounded body that
     * exhausts the phone's heap. Returns "" for a null body.
     * Public so {@link C2Ingest} reuses the same cap for its polls.
     */
    public static String readCapped(Response r, long maxBytes) throws IOException {
        ResponseBody b = r.body();
        if (b == null) return "";
        // contentLength() is -1 when unknown, which passes this check. The buffered read below
        // enforces the cap anyway.
        long declared = b.contentLength();
        if (declared > maxBytes) {
            throw new IOException("response too large: " + declared + " bytes");
        }
        // Buffer at most maxBytes + 1 too, which covers missing or lying
        // Content-Length headers.
        BufferedSource src = b.source();
        // This buffers at most maxBytes + 1 bytes (1,000,001 for the default cap). If a body is
        // shorter, the request stops at end-of-stream.
        src.request(maxBytes + 1);
        // More than maxBytes buffered means the body is at least one byte over the cap.
        if (src.getBuffer().size() > maxBytes) {
            throw new IOException("response exceeds " + maxBytes + " bytes");
        }
        // This is reached only when the whole body already fits within the cap in the buffer.
        return b.string();
    }

    /** Parse {@code text} to a JsonObject, or null on empty/non-object/garbage. */
    static JsonObject asObject(String text) {
        // Never throws. Empty text, a JSON array, a primitive and unparseable text all give null.
        if (text == null || text.isEmpty()) return null;
        try {
            JsonElement el = JsonParser.parseString(text);
            return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String firstLine(String text) {
        int nl = text.indexOf('\n');
        String s = nl >= 0 ? text.substring(0, nl) : text;
        // Quoted error lines are capped at 200 characters to keep exception messages short.
        return s.length() > 200 ? s.substring(0, 200) : s;
    }

    /** Internal marker: C2 401'd the command POST. {@link #task} turns
     *  this into {@link Result#authRequired}. */
    private static final class AuthRequiredException extends Exception {
        AuthRequiredException(String message) { super(message); }
    }
}
