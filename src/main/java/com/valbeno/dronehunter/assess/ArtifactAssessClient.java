package com.valbeno.dronehunter.assess;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * POST a field artifact straight to the assess server: bytes streamed to the endpoint, operator +
 * authority in the query, the key ONLY in the Authorization header.
 *
 * It relays bytes and surfaces the server's own verdict as a plain-English line. Counts come from
 * that response.
 */
public final class ArtifactAssessClient {

    private ArtifactAssessClient() {}

    /** Sent as the X-Assess-Source header on every request. */
    private static final String TOKEN_TYPE = "cgdh-app";

    /** Refuse anything bigger than 200 MB locally so we never burn an upload. */
    public static final long MAX_BYTES = 200L * 1024 * 1024;

    /** What came back. {@code ok=false} carries {@code error}; on success every count is set. */
    public static final class Result {
        public final boolean ok;
        public final String error;

        public final String artifact;
        public final int components;
        public final int findings;
        public final int critical;
        public final int kev;
        /** The server's "blind" flag. */
        public final boolean blind;
        /** The server's "push.pushed" flag. */
        public final boolean pushed;

        private Result(boolean ok, String error, String artifact, int components, int findings,
                       int critical, int kev, boolean blind, boolean pushed) {
            this.ok = ok; this.error = error; this.artifact = artifact;
            this.components = components; this.findings = findings; this.critical = critical;
            this.kev = kev; this.blind = blind; this.pushed = pushed;
        }

        static Result fail(String error) {
            return new Result(false, error, "", 0, 0, 0, 0, false, false);
        }
    }

    /**
     * Upload one artifact. Blocking — call it off the UI thread. {@code baseUrl} is the server
     * root; we append /assess and the required query params.
     */
    public static Result assess(String baseUrl, String token, String artifactName,
                                byte[] bytes, String authorizedBy) {
        // The server and key are checked before the file, so a missing setup is reported ahead of
        // an empty or oversized file. None of these guards touches the network.
        if (baseUrl == null || baseUrl.isEmpty()) return Result.fail("No assess server set. "
                + "Open your setup link from Dana again.");
        if (token == null || token.isEmpty()) return Result.fail("No assess key set. "
                + "Open your setup link from Dana again.");
        if (bytes == null || bytes.length == 0) return Result.fail("That file was empty.");
        // MAX_BYTES is 209,715,200 bytes. An oversized file is refused before any connection is
        // opened.
        if (bytes.length > MAX_BYTES) return Result.fail("That file is too big to scan "
                + "(over 200 MB).");

        // A null or blank name or operator falls back to a fixed default. Values are trimmed so
        // surrounding whitespace never reaches the query string.
        String art = (artifactName == null || artifactName.trim().isEmpty())
                ? "artifact" : artifactName.trim();
        String who = (authorizedBy == null || authorizedBy.trim().isEmpty())
                ? "CGDH operator" : authorizedBy.trim();

        // HttpUrl.parse returns null for a malformed or non-http(s) address, so that case ends
        // here rather than in the builder.
        HttpUrl base = HttpUrl.parse(baseUrl);
        if (base == null) return Result.fail("The assess server address is not valid.");
        // "assess" is appended after any path already in the base URL, and the builder
        // percent-encodes every query value.
        HttpUrl.Builder ub = base.newBuilder()
                .addPathSegment("assess")
                .addQueryParameter("client", "PDL")
                .addQueryParameter("authorized_by", who)
                .addQueryParameter("reference", "cgdh-field-assess")
                .addQueryParameter("asset", art);
        HttpUrl url = ub.build();

        // OkHttp read and write timeouts limit each I/O wait, not the whole upload, so a slow but
        // steady 200 MB upload is not cut off at 120 s.
        OkHttpClient http = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)   // no retry storms on a flaky cell link
                .build();

        MediaType mt = MediaType.parse("application/octet-stream");
        RequestBody body = RequestBody.create(bytes, mt);
        Request req = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + token)   // the ONLY place the key goes
                .header("X-Assess-Source", TOKEN_TYPE)
                .post(body)
                .build();

        try (Response resp = http.newCall(req).execute()) {
            ResponseBody respBody = resp.body();
            // The body is read in full before the status is checked, so an error response's JSON
            // is still available to serverMessage.
            String text = respBody != null ? resp.body().string() : "";
            if (!resp.isSuccessful()) {
                // Surface the server's own plain-English error.
                String why = serverMessage(text);
                // A 401 always gives the fixed key message, even when the server sent its own
                // error text.
                if (resp.code() == 401) {
                    return Result.fail("The assess key was rejected. Re-run your setup link.");
                }
                return Result.fail("Server said no (HTTP " + resp.code() + ")"
                        + (why.isEmpty() ? "" : ": " + why));
            }
            // An empty 2xx body is parsed as {}, which ends as "did not complete". A body that is
            // not a JSON object throws and is reported by the catch below.
            JsonObject j = JsonParser.parseString(text.isEmpty() ? "{}" : text).getAsJsonObject();
            boolean ok = j.has("ok") && j.get("ok").getAsBoolean();
            if (!ok) {
                String err = serverMessage(text);
                return Result.fail(err.isEmpty() ? "The scan did not complete." : err);
            }
            JsonObject counts = j.has("counts") && j.get("counts").isJsonObject()
                    ? j.getAsJsonObject("counts") : new JsonObject();
            JsonObject push = j.has("push") && j.get("push").isJsonObject()
                    ? j.getAsJsonObject("push") : new JsonObject();
            // The server's artifact name is preferred. The locally trimmed name is used only when
            // the field is absent or null.
            return new Result(true, null,
                    j.has("artifact") && !j.get("artifact").isJsonNull()
                            ? j.get("artifact").getAsString() : art,
                    intOf(counts, "components"),
                    intOf(counts, "findings"),
                    intOf(counts, "critical"),
                    intOf(counts, "kev"),
                    j.has("blind") && !j.get("blind").isJsonNull()
                            && j.get("blind").getAsBoolean(),
                    push.has("pushed") && push.get("pushed").getAsBoolean());
        } catch (Exception e) {
            // Every exception lands here, including JSON parse and type errors, so the message may
            // say "reach" even when the response did arrive.
            return Result.fail("Could not reach the assess server. Check the phone's internet. ("
                    + e.getClass().getSimpleName() + ")");
        }
    }

    private static int intOf(JsonObject o, String key) {
        // A missing, null or non-numeric count becomes 0, so a successful Result never fails on a
        // partial "counts" object.
        try { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0; }
        catch (Exception e) { return 0; }
    }

    private static String serverMessage(String text) {
        try {
            // Returns "" for non-JSON text, a non-object body or no "error" field. This method
            // never throws.
            JsonObject j = JsonParser.parseString(text).getAsJsonObject();
            if (j.has("error") && !j.get("error").isJsonNull()) return j.get("error").getAsString();
        } catch (Exception ignored) {}
        return "";
    }
}
