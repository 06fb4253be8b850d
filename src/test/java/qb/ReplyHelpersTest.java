/*
 * Tests the reply helpers that fill placeholders, call a user's webhook and query Dialogflow.
 * serve starts a local HttpServer that answers every request with one fixed status and body. For
 * each request it records four entries in order: method and URI, the Authorization header, the
 * X-Chat header and the body, so assertions read them at index 0 to 3. setUp empties
 * answer_replacements, so the only custom tag is the row a test inserts; tearDown stops the latest
 * server.
 */
package qb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import db.DialogflowRequestTask;
import eb.AnswerReplacement;
import jb.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class ReplyHelpersTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("test", Context.MODE_PRIVATE);
    private final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
    private SQLiteDatabase db;
    private HttpServer server;
    private final List<String> requests = new ArrayList<>();

    @Before
    public void setUp() {
        db = DatabaseHelper.getInstance(context).getWritableDatabase();
        db.delete("answer_replacements", null, null);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    /** Starts a local server answering every request with status and body; records method, headers and body. */
    private String serve(int status, String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // String.valueOf turns a missing header into the text "null", which is what the check
            // without credentials compares against.
            requests.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            requests.add(String.valueOf(exchange.getRequestHeaders().getFirst("X-Chat")));
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // An empty body is sent with length -1, which tells HttpServer that no response body
            // follows; a length of 0 would mean chunked output instead.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Fixes every argument except the text, the matching mode and the processing time. The message
     * is matched by a pattern with two capture groups, rule id is 7, the sender name has three
     * words, and received and reply counts are 3 and 2.
     */
    private String fill(String text, String patternMatching, long processingTime) {
        return PauseController.replacePlaceholders(context, prefs, db, "order 42 for Bob", 7, "order (\\d+) for (\\w+)",
                text, patternMatching, "Ana Maria Lopez", "Luis", processingTime, 3, 2);
    }

    @Test
    public void placeholdersAreFilled() {
        ContentValues row = new ContentValues();
        row.put("name", "address");
        row.put("text", "Main St. 5, %name%");
        row.put("order_id", 1);
        db.insert("answer_replacements", null, row);

        // Traced: %first_name% is the first word of the sender, %processing_time% is the 120
        // passed in, and the two pattern groups give 42 and the trailing word for %regex_1% and
        // %regex_2%.
        assertEquals("order 42 for Bob|Ana Maria Lopez|Ana|Luis|7|3|2|120|42-Bob",
                fill("%message%|%name%|%first_name%|%group_participant%|%rule_id%|%received_count%|%reply_count%"
                        + "|%processing_time%|%regex_1%-%regex_2%", "expert", 120));
        // a custom row (its own text is not searched again), an unknown tag, and 50% / 20% stay as they are
        assertEquals("At Main St. 5, %name%, %unknown%Ana 50% or 20%",
                fill("At %address%, %unknown%%first_name% 50% or 20%", "expert", 120));
        // processing time not known yet, and no regex groups outside expert rules
        assertEquals("%processing_time% %regex_1%", fill("%processing_time% %regex_1%", "contains", -1));
        // every tag that the rule editor's picker offers is filled
        for (AnswerReplacement tag : PauseController.loadReplacements(context)) {
            // Each tag loaded for the picker must change when filled in expert mode with a known
            // processing time, the arguments under which the conditional tags are filled.
            assertNotEquals(tag.getTag(), fill(tag.getTag(), "expert", 120));
        }
    }

    /**
     * The webhook spec used here is segments split by "<##>". The first holds the URL with
     * optional user and password joined by "<#>"; later ones hold a header name and a value whose
     * placeholders get filled, as the X-Chat check shows.
     */
    private String webhook(String replyMessage) {
        return PauseController.requestWebhookReply(context, analytics, "com.example.chat", 7, "hi there", "Ana Lopez",
                true, "Luis", replyMessage, false, prefs, db, "hi", "contains", 3, 2);
    }

    @Test
    public void webhookPostsMessageAndJoinsReplies() throws Exception {
        String url = serve(200, "{\"replies\":[{\"message\":\"Hello\"},{\"message\":\"How are you?\"}]}");
        // The texts in the replies array come back joined with "<#>", the separator that stored
        // replies use.
        assertEquals("Hello<#>How are you?", webhook(url + "/hook<#>user<#>pw<##>X-Chat<#>%first_name% in %group_participant%<##>X-Empty"));
        assertEquals("POST /hook", requests.get(0));
        assertEquals("Basic dXNlcjpwdw==", requests.get(1));
        assertEquals("Ana in Luis", requests.get(2));
        JSONObject body = new JSONObject(requests.get(3));
        assertEquals("com.example.chat", body.getString("package_name"));
        assertEquals("hi there", body.getString("message"));
        assertEquals("Ana Lopez", body.getString("sender"));
        assertEquals("Luis", body.getString("group_participant"));
        assertTrue(body.getBoolean("is_group"));
        assertEquals(7, body.getInt("rule_id"));
        assertEquals(3, body.getInt("received_count"));

        // without credentials no Authorization is sent
        requests.clear();
        webhook(url);
        assertEquals("null", requests.get(1));
    }

    @Test
    public void webhookFailureGivesNull() throws Exception {
        // A non-2xx status and a 200 response whose body is not JSON must both give null.
        String url = serve(500, "{\"replies\":[{\"message\":\"Hello\"}]}");
        assertNull(webhook(url));
        server.stop(0);
        url = serve(200, "not json");
        assertNull(webhook(url));
    }

    private JSONObject dialogflow(String url) throws Exception {
        // execute runs the task and get blocks for its result; the second argument is expected to
        // be sent as a Bearer token.
        return new DialogflowRequestTask().execute(url + "/v1/query?query=hi", "tok").get();
    }

    @Test
    public void dialogflowRequestTaskAnswersErrorsAndUnreachable() throws Exception {
        String url = serve(200, "{\"result\":{\"action\":\"greet\"},\"status\":{\"code\":200}}");
        assertEquals("greet", dialogflow(url).getJSONObject("result").getString("action"));
        assertEquals("GET /v1/query?query=hi", requests.get(0));
        assertEquals("Bearer tok", requests.get(1));
        server.stop(0);

        // An error status with a JSON body is expected to surface errorDetails under ar_error. An
        // empty 503 falls back to a message built from the status code.
        url = serve(401, "{\"status\":{\"code\":401,\"errorType\":\"unauthorized\",\"errorDetails\":\"Bad token\"}}");
        assertEquals("Bad token", dialogflow(url).getString("ar_error"));
        server.stop(0);
        url = serve(503, "");
        assertEquals("Dialogflow: HTTP 503", dialogflow(url).getString("ar_error"));
        server.stop(0);
        // Clearing the field keeps tearDown from stopping this server again. The last URL now
        // points at a stopped server, so the unreachable case must give null.
        server = null;

        assertNull(dialogflow(url));
    }
}
