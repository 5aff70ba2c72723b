package com.valbeno.dronehunter.feed;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The operator's own C2 session: logs the operator in to C2 with their callsign
 * + 4–8-digit PIN and stores the returned bearer token together with the callsign.
 *
 * <p>One token, one operator for the whole relay. OkHttp blocking — call off the
 * main thread.
 */
public final class C2Session {

    /**
     * Both keys are written together on login and removed together in clear(), so a stored
     * callsign always belongs to the stored token.
     */
    static final String PREF_TOKEN = "c2_op_session";
    static final String PREF_CALLSIGN = "c2_op_callsign";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private C2Session() { }

    /** The stored operator session token, or "" when signed out. */
    public static String token(Context ctx) {
        return prefs(ctx).getString(PREF_TOKEN, "");
    }

    /** The stored operator callsign, or "" when signed out. */
    public static String callsign(Context ctx) {
        return prefs(ctx).getString(PREF_CALLSIGN, "");
    }

    /**
     * Signed in means only that a non-empty token is stored; the token is not checked against C2
     * here.
     */
    public static boolean loggedIn(Context ctx) {
        return !token(ctx).isEmpty();
    }

    /** Drops the stored token and callsign. */
    public static void clear(Context ctx) {
        prefs(ctx).edit().remove(PREF_TOKEN).remove(PREF_CALLSIGN).apply();
    }

    /** Outcome of a {@link #login} attempt. */
    public static final class Result {
        public final boolean ok;
        /** Human-readable reason on failure, null on success. */
        public final String error;
        Result(boolean ok, String error) {
            this.ok = ok;
            this.error = error;
        }
    }

    /**
     * Logs in to C2 ({@code POST /api/operator/login} with {@code {callsign, pin}}).
     * On success the bearer token + callsign are persisted; failures return the
     * server's {@code error} when it sent one.
     * Blocking — call off the main thread.
     */
    public static Result login(Context ctx, String callsign, String pin) {
        String base = C2Ingest.normalizeBase(
                prefs(ctx).getString("c2_base", "https://c2.relay-host.example"));
        if (base.isEmpty()) {
            return new Result(false, "C2 is not configured");
        }
        // Locale.US keeps upper-casing independent of the device language, so the same callsign
        // always reaches C2 in the same form.
        String cs = callsign == null ? "" : callsign.trim().toUpperCase(Locale.US);
        String p = pin == null ? "" : pin.trim();
        // The empty check comes before the pattern check so a blank field gets its own message
        // rather than the PIN-format one.
        if (cs.isEmpty() || p.isEmpty()) {
            return new Result(false, "callsign and PIN required");
        }
        if (!p.matches("\\d{4,8}")) {
            return new Result(false, "PIN must be 4–8 digits");
        }

        // A new client is built for each login and its pooled connections are evicted in the
        // finally block, so no sockets outlive the call.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
        JsonObject req = new JsonObject();
        req.addProperty("callsign", cs);
        req.addProperty("pin", p);
        Request r = new Request.Builder()
                .url(base + "/api/operator/login")
                .header("User-Agent", "CGDroneHunter/5.9 (operator-login)")
                .post(RequestBody.create(req.toString(), JSON))
                .build();
        try (Response resp = client.newCall(r).execute()) {
            String raw = C2CommandClient.readCapped(resp, 1_000_000L);
            JsonObject body = C2CommandClient.asObject(raw);
            if (resp.isSuccessful() && body != null && body.has("token")
                    && !body.get("token").isJsonNull()) {
                String token = body.get("token").getAsString();
                // An empty token is refused because loggedIn() treats "" as signed out; storing it
                // would report success while still signed out.
                if (token.isEmpty()) {
                    return new Result(false, "C2 returned an empty token");
                }
                // apply() writes asynchronously; the in-memory preferences are updated at once, so
                // token() sees the new value straight away.
                prefs(ctx).edit().putString(PREF_TOKEN, token)
                        .putString(PREF_CALLSIGN, cs).apply();
                return new Result(true, null);
            }
            return new Result(false, body != null
                    ? C2CommandClient.strOf(body, "error", "login failed") : "login failed");
        } catch (Exception e) {
            // Every failure, including network and parse errors, comes back as a Result, so
            // callers never have to catch.
            return new Result(false, "login error: " + e.getMessage());
        } finally {
            try { client.connectionPool().evictAll(); } catch (Throwable ignored) { }
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext()
                .getSharedPreferences("cgdh_relay", Context.MODE_PRIVATE);
    }
}
