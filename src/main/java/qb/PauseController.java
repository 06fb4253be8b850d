/*
 * Two concerns share this holder. Pausing is marked only by whether a private file named paused
 * exists, so pause and unpause keep no other state. The rest builds reply texts.
 * replacePlaceholders fills %tags% from built-in values and the answer_replacements table. The
 * webhook, Dialogflow v2 and GPT helpers post JSON through http, which returns the status and the
 * body readBody gives. They turn the answer into one text, several replies joined by "<#>", log an
 * analytics event on success, and return null or a configured fallback on failure.
 */
package qb;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eb.AnswerReplacement;
import syvovex.autoresponderforig.R;

/**
 * Pausing the auto-reply, and the reply texts it builds: placeholders, webhook, Dialogflow and GPT.
 */
public final class PauseController {

    /** Pauses the auto-reply: creates the `paused` file in the app's files folder. */
    public static void pause(Context context) {
        try {
            // Opening and closing at once is enough because only the file's existence matters;
            // calling pause twice just truncates the same empty file.
            context.openFileOutput("paused", Context.MODE_PRIVATE).close();
        } catch (IOException e) {
            Log.e("PauseController", "could not create the paused file", e);
        }
    }

    /** Resumes the auto-reply: deletes the `paused` file. */
    public static void unpause(Context context) {
        // File.delete returns false when the file is absent, so unpausing while not paused does
        // nothing and raises nothing.
        context.getFileStreamPath("paused").delete();
    }

    private PauseController() {
    }

    // ---- Reply helpers: placeholders, webhook, Dialogflow, GPT ----

    /** The built-in placeholders that replacePlaceholders fills, with their titles in the tag picker. */
    private static final String[] TAGS = {"%message%", "%name%", "%first_name%", "%group_participant%",
            "%rule_id%", "%received_count%", "%reply_count%", "%processing_time%", "%regex_1%"};
    /**
     * Must stay parallel to TAGS, since loadReplacements reads both by the same index; a title
     * array shorter than TAGS throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] TAG_TITLES = {R.string.placeholder_message, R.string.placeholder_name,
            R.string.placeholder_first_name, R.string.placeholder_group_participant, R.string.placeholder_rule_id,
            R.string.placeholder_received_count, R.string.placeholder_reply_count,
            R.string.placeholder_processing_time, R.string.placeholder_regex};

    /** The built-in placeholders for the rule editor's tag picker: title a description, text the tag. */
    public static ArrayList<AnswerReplacement> loadReplacements(Context context) {
        // A new list on each call, built in TAGS order, which is the order the picker shows.
        ArrayList<AnswerReplacement> list = new ArrayList<>();
        for (int i = 0; i < TAGS.length; i++) {
            AnswerReplacement replacement = new AnswerReplacement();
            replacement.setTitle(context.getString(TAG_TITLES[i]));
            replacement.setText(TAGS[i]);
            list.add(replacement);
        }
        return list;
    }

    /** A %tag%: the name between two percent signs. */
    private static final Pattern TAG = Pattern.compile("%([^%]+)%");

    /**
     * Fills in text the placeholders of loadReplacements and the user's answer_replacements rows
     * (%name_of_row%). A built-in placeholder wins over a row of the same name; an unknown one stays
     * as it is, and so does %processing_time% while processingTime is -1 (not known yet). Values put
     * in are not searched again.
     */
    public static String replacePlaceholders(Context context, SharedPreferences prefs, SQLiteDatabase database,
                                             String incomingMessage, int ruleId, String ruleReceivedMessage,
                                             String text, String patternMatching, String sender,
                                             String groupSender, long processingTime, int receivedCount,
                                             int replyCount) {
        // Without a percent sign no tag can match, so the database query is skipped; a null text
        // comes back as null.
        if (text == null || text.indexOf('%') < 0) {
            return text;
        }
        Map<String, String> values = new HashMap<>();
        // Rows are read first so the built-in values put below overwrite a row of the same name;
        // with duplicate row names, the last row the cursor returns wins.
        Cursor cursor = database.query("answer_replacements", new String[]{"name", "text"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            values.put(cursor.getString(0), cursor.getString(1));
        }
        cursor.close();
        // Only the expert mode treats the rule's received message as a regex. Its first match in
        // the incoming message gives regex_1, regex_2 and so on, and a group that did not take
        // part becomes empty text. Example: rule (\w+) (\d+) on "order 42" gives regex_1 "order"
        // and regex_2 "42".
        if ("expert".equals(patternMatching)) {
            try {
                Matcher groups = Pattern.compile(ruleReceivedMessage).matcher(incomingMessage);
                if (groups.find()) {
                    for (int g = 1; g <= groups.groupCount(); g++) {
                        values.put("regex_" + g, groups.group(g) == null ? "" : groups.group(g));
                    }
                }
            } catch (RuntimeException e) {
                // not a valid regex: its tags stay as they are
            }
        }
        // A null message, sender or group sender leaves its tag in place, because the loop below
        // treats a null value like an unknown name.
        values.put("message", incomingMessage);
        values.put("name", sender);
        // The first whitespace-separated word of the trimmed sender; a blank sender gives an empty
        // first name, since splitting an empty string yields one empty element.
        values.put("first_name", sender == null ? null : sender.trim().split("\\s+")[0]);
        values.put("group_participant", groupSender);
        values.put("rule_id", String.valueOf(ruleId));
        values.put("received_count", String.valueOf(receivedCount));
        values.put("reply_count", String.valueOf(replyCount));
        // -1 means the time is not known yet, so %processing_time% stays for a later pass; the
        // webhook header values are filled with -1L.
        if (processingTime != -1) {
            values.put("processing_time", String.valueOf(processingTime));
        }

        StringBuilder out = new StringBuilder();
        // Scans with find(from) rather than replaceAll, so an unknown tag can hand its closing %
        // to the next match, and inserted values are never scanned again.
        Matcher m = TAG.matcher(text);
        int copied = 0;
        int from = 0;
        while (m.find(from)) {
            String value = values.get(m.group(1));
            if (value == null) {
                // Example: in "50%off%name%" the first candidate is %off%; if off has no value,
                // the search restarts at the % before name, so %name% still matches.
                from = m.end() - 1; // the closing % may open the next tag
                continue;
            }
            // Copies the plain text between the previous replaced tag and this one, then the
            // value; copied marks how much of text is already in out.
            out.append(text, copied, m.start()).append(value);
            copied = from = m.end();
        }
        // Appends the tail after the last replaced tag, including any unknown tags left in it.
        return out.append(text.substring(copied)).toString();
    }

    /**
     * The webhook rule: replyMessage is "url[<#>user<#>password]{<##>key[<#>value]}". POSTs the message
     * and its context as JSON, {"package_name", "sender", "message", "is_group", "group_participant",
     * "rule_id", "is_test_message", "received_count", "reply_count"}, and reads the answer
     * {"replies": [{"message": "..."}, ...]}. Returns the replies joined with "<#>", or null on any
     * failure or when there is none.
     */
    public static String requestWebhookReply(Context context, FirebaseAnalytics analytics, String packageName,
                                             int ruleId, String incomingMessage, String sender, boolean isGroup,
                                             String groupSender, String replyMessage, boolean testNotification,
                                             SharedPreferences prefs, SQLiteDatabase database,
                                             String ruleReceivedMessage, String patternMatching,
                                             int receivedCount, int replyCount) {
        try {
            // Example: "url<#>ann<#>pw<##>X-Id<#>%rule_id%" gives the URL "url", Basic credentials
            // ann:pw, and a header X-Id holding the rule id.
            String[] parts = replyMessage.split("<##>");
            String[] urlAuth = parts[0].split("<#>");
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("Content-Type", "application/json");
            // Credentials need both a user and a password part; a URL followed by only one part
            // sends no Authorization header.
            if (urlAuth.length > 2) {
                String credentials = urlAuth[1] + ":" + urlAuth[2];
                // NO_WRAP keeps the Base64 text on one line, because a header value may not
                // contain line breaks.
                headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            }
            // Extra headers follow Content-Type and Authorization in the LinkedHashMap, so a key
            // with the same name replaces their value. A part without <#> sends its key with an
            // empty value.
            for (int i = 1; i < parts.length; i++) {
                String[] header = parts[i].split("<#>");
                // Header values may hold placeholders; processing time is passed as -1, so
                // %processing_time% is sent unfilled.
                String value = header.length > 1 ? replacePlaceholders(context, prefs, database, incomingMessage, ruleId,
                        ruleReceivedMessage, header[1], patternMatching, sender, groupSender, -1L, receivedCount, replyCount) : "";
                headers.put(header[0], value);
            }

            JSONObject body = new JSONObject();
            body.put("package_name", packageName);
            body.put("sender", sender);
            body.put("message", incomingMessage);
            body.put("is_group", isGroup);
            body.put("group_participant", groupSender);
            body.put("rule_id", ruleId);
            body.put("is_test_message", testNotification);
            body.put("received_count", receivedCount);
            body.put("reply_count", replyCount);

            // Spaces around the URL part are trimmed before the connection is opened.
            String[] response = http(urlAuth[0].trim(), body.toString(), headers);
            // Only a 2xx status is read as an answer; anything else returns null without parsing
            // the body.
            if (!response[0].startsWith("2")) {
                return null;
            }
            // A body without a replies array, or an entry without message, throws JSONException,
            // which the catch below turns into null.
            JSONArray replies = new JSONObject(response[1]).getJSONArray("replies");
            StringBuilder joined = new StringBuilder();
            for (int i = 0; i < replies.length(); i++) {
                if (i > 0) {
                    joined.append("<#>");
                }
                joined.append(replies.getJSONObject(i).getString("message"));
            }
            // An empty array, or a single entry with an empty message, leaves nothing, which
            // counts as no reply.
            if (joined.length() == 0) {
                return null;
            }
            logEvent(analytics, "webhook_reply");
            return joined.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static final String DIALOGFLOW_URL = "https://dialogflow.googleapis.com/%s/projects/%s/agent/sessions/%s:detectIntent";
    private static final String GOOGLE_TOKEN_URL = "https://oauth2.googleapis.com/token";

    /**
     * Dialogflow ES (API v2): replyMessage is "token[///language][[beta]]", the token being the agent's
     * service account key (its JSON). Signs in with the key, sends a detect-intent request for the
     * sender's session and returns {the text replies joined with "<#>", the intent's action}, or null
     * on failure or when there is no text reply.
     */
    public static String[] queryDialogflowV2(Context context, FirebaseAnalytics analytics, String message,
                                             String sender, String replyMessage) {
        try {
            // Trimmed first so the [beta] suffix is found even with trailing spaces. Example:
            // key///de[beta] selects v2beta1 and language de.
            String token = replyMessage.trim();
            String version = "v2";
            if (token.endsWith("[beta]")) {
                token = token.substring(0, token.length() - "[beta]".length());
                version = "v2beta1";
            }
            String language = "en";
            String[] tokenLanguage = token.split("///");
            // An empty language part after /// falls back to en.
            if (tokenLanguage.length > 1 && !tokenLanguage[1].trim().isEmpty()) {
                language = tokenLanguage[1].trim();
            }
            // The key JSON must hold project_id, client_email and private_key, all read below; a
            // malformed key throws, and the method returns null.
            JSONObject key = new JSONObject(tokenLanguage[0].trim());
            // Session ids are limited here to letters, digits, _ and -, at most 36 characters.
            // Example: "Ann Lee!" becomes "Ann_Lee_". Senders that differ only in replaced
            // characters, or past the 36th, share one session.
            String session = sender.replaceAll("[^A-Za-z0-9_-]", "_");
            if (session.length() > 36) {
                session = session.substring(0, 36);
            }

            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            // A new access token is fetched for every query; nothing here caches it.
            headers.put("Authorization", "Bearer " + googleAccessToken(key));
            JSONObject text = new JSONObject().put("text", message).put("languageCode", language);
            JSONObject request = new JSONObject().put("queryInput", new JSONObject().put("text", text));
            String url = String.format(DIALOGFLOW_URL, version, key.getString("project_id"), URLEncoder.encode(session, "utf-8"));
            String[] response = http(url, request.toString(), headers);
            if (!response[0].startsWith("2")) {
                return null;
            }

            JSONObject result = new JSONObject(response[1]).getJSONObject("queryResult");
            StringBuilder replies = new StringBuilder();
            JSONArray messages = result.optJSONArray("fulfillmentMessages");
            for (int i = 0; messages != null && i < messages.length(); i++) {
                JSONObject item = messages.getJSONObject(i);
                // Only text messages for the default platform are used; an entry without a
                // platform field counts as default.
                if (!item.has("text") || (item.has("platform") && !"PLATFORM_UNSPECIFIED".equals(item.getString("platform")))) {
                    continue;
                }
                JSONArray texts = item.getJSONObject("text").getJSONArray("text");
                for (int t = 0; t < texts.length(); t++) {
                    if (replies.length() > 0) {
                        replies.append("<#>");
                    }
                    replies.append(texts.getString(t));
                }
            }
            if (replies.length() == 0) {
                // fulfillmentText is used only when no text message was found.
                replies.append(result.optString("fulfillmentText", ""));
            }
            // A reply of only whitespace counts as none.
            if (replies.toString().trim().isEmpty()) {
                return null;
            }
            logEvent(analytics, "dialogflow_reply");
            // The action is empty text when the intent has none, never null.
            return new String[]{replies.toString(), result.optString("action", "")};
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** An OAuth access token for a service account key: a signed JWT exchanged at the key's token_uri. */
    private static String googleAccessToken(JSONObject key) throws Exception {
        // The key's own token_uri wins; GOOGLE_TOKEN_URL is used only when the key lacks one. The
        // same value is the JWT audience.
        String tokenUri = key.optString("token_uri", GOOGLE_TOKEN_URL);
        // JWT times are in seconds; the token asked for expires 3600 seconds after iat.
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject().put("iss", key.getString("client_email"))
                .put("scope", "https://www.googleapis.com/auth/dialogflow").put("aud", tokenUri)
                .put("iat", now).put("exp", now + 3600);
        // JWT parts use unpadded URL-safe Base64 on one line, so the same flags apply to header,
        // claims and signature.
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        String unsigned = Base64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8), flags)
                + "." + Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8), flags);
        // Strips the PEM begin and end lines and all whitespace, leaving the Base64 of the PKCS#8
        // key body; escaped newlines in the key JSON were already real newlines after parsing.
        String pem = key.getString("private_key").replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT))));
        signature.update(unsigned.getBytes(StandardCharsets.UTF_8));
        // The signature covers exactly the two encoded parts joined by a dot, the same string that
        // begins the JWT.
        String jwt = unsigned + "." + Base64.encodeToString(signature.sign(), flags);

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        // The JWT holds only URL-safe Base64 characters and dots, so it goes into the form body
        // without encoding.
        String[] response = http(tokenUri, "grant_type=" + URLEncoder.encode("urn:ietf:params:oauth:grant-type:jwt-bearer", "utf-8")
                + "&assertion=" + jwt, headers);
        // A failed token request throws, so queryDialogflowV2 returns null instead of querying
        // without a token.
        if (!response[0].startsWith("2")) {
            throw new IOException("token request: HTTP " + response[0]);
        }
        return new JSONObject(response[1]).getString("access_token");
    }

    private static final String CHAT_COMPLETIONS_URL = "https://api.openai.com/v1/chat/completions";
    private static final String MODERATIONS_URL = "https://api.openai.com/v1/moderations";

    /**
     * The GPT rule: checks the prompt with the moderation service, then asks for a chat completion with
     * the rule's parameters (empty ones left to the service; stop sequences separated by "//").
     * Returns prefix + the answer, violationReply when the prompt is flagged, errorReply when a request
     * fails (null when the rule has no error reply).
     */
    public static String buildStructuredReply(Context context, FirebaseAnalytics analytics, String prompt,
                                              String apiKey, String model, String violationReply,
                                              String errorReply, String prefix, String maxTokens,
                                              String temperature, String topP, String stop,
                                              String presencePenalty, String frequencyPenalty) {
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            // The same headers serve both the moderation and the completion request.
            headers.put("Authorization", "Bearer " + apiKey.trim());

            String[] moderation = http(MODERATIONS_URL, new JSONObject().put("input", prompt).toString(), headers);
            // A failed moderation call is handled like any request failure: it throws to the catch
            // below, which returns errorReply.
            if (!moderation[0].startsWith("2")) {
                throw new IOException("moderation: HTTP " + moderation[0]);
            }
            // Only the first result is checked, since the input is a single string.
            if (new JSONObject(moderation[1]).getJSONArray("results").getJSONObject(0).getBoolean("flagged")) {
                logEvent(analytics, "gpt_violation");
                return violationReply;
            }

            JSONObject request = new JSONObject().put("model", model.trim());
            request.put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", prompt)));
            // Each optional parameter is sent only when non-blank; a value that is not a number
            // throws NumberFormatException and leads to errorReply.
            if (!maxTokens.trim().isEmpty()) {
                request.put("max_tokens", Integer.parseInt(maxTokens.trim()));
            }
            if (!temperature.trim().isEmpty()) {
                request.put("temperature", Double.parseDouble(temperature.trim()));
            }
            if (!topP.trim().isEmpty()) {
                request.put("top_p", Double.parseDouble(topP.trim()));
            }
            if (!presencePenalty.trim().isEmpty()) {
                request.put("presence_penalty", Double.parseDouble(presencePenalty.trim()));
            }
            if (!frequencyPenalty.trim().isEmpty()) {
                request.put("frequency_penalty", Double.parseDouble(frequencyPenalty.trim()));
            }
            JSONArray stops = new JSONArray();
            // Example: "END//###" gives stop ["END", "###"]; empty pieces from a doubled or
            // leading // are dropped, and pieces are not trimmed.
            for (String s : stop.split("//")) {
                if (!s.isEmpty()) {
                    stops.put(s);
                }
            }
            if (stops.length() > 0) {
                request.put("stop", stops);
            }

            String[] response = http(CHAT_COMPLETIONS_URL, request.toString(), headers);
            if (!response[0].startsWith("2")) {
                throw new IOException("completion: HTTP " + response[0]);
            }
            // The trimmed content of the first choice's message is the answer; prefix is added as
            // given.
            String answer = new JSONObject(response[1]).getJSONArray("choices").getJSONObject(0)
                    .getJSONObject("message").getString("content").trim();
            logEvent(analytics, "gpt_reply");
            return prefix + answer;
        } catch (Exception e) {
            e.printStackTrace();
            // An empty errorReply means the rule sets none, so null rather than empty text is
            // returned.
            return errorReply.isEmpty() ? null : errorReply;
        }
    }

    /**
     * Each event's name is also put in its CONTENT_TYPE parameter.
     */
    private static void logEvent(FirebaseAnalytics analytics, String name) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, name);
        analytics.logEvent(name, bundle);
    }

    /** POSTs body to url; returns {HTTP status, answer body}. Throws when the server can't be reached. */
    private static String[] http(String url, String body, Map<String, String> headers) throws IOException {
        // openConnection does not connect yet; the timeouts and headers below must be set before
        // getOutputStream connects.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            // With POST and doOutput set, getOutputStream sends the body, written as UTF-8 bytes.
            conn.setDoOutput(true);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // The status is returned as text, so callers test startsWith("2") for 2xx; readBody
            // must run here, before the finally block disconnects.
            return new String[]{String.valueOf(conn.getResponseCode()), readBody(conn)};
        } finally {
            conn.disconnect();
        }
    }

    /** The answer body of an HTTP request as UTF-8 text, from the error stream when its status is 400 or more. */
    public static String readBody(HttpURLConnection conn) throws IOException {
        // An error status carries its body on the error stream, and getInputStream would throw for
        // it; a null error stream, when there is no body, gives empty text.
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            // Copies up to 4096 bytes at a time until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
        }
        // The whole body is decoded at once, so a multi-byte character split between two reads
        // still comes out whole.
        return answer.toString("UTF-8");
    }
}
