// Stand-in for the game's web API and for Facebook's graph batch, servers that can't be had here.
// A small HTTP server on 127.0.0.1 that keeps accounts, sessions and games in memory, seeded from
// a data file (stubs/gameapi/seed.json), checks what it is sent and answers in the shapes the app parses.
package gameapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameApi {
    private static final Pattern USER_PATH = Pattern.compile("/api/users/(\\d+)/(.+)");
    private static final Pattern ANSWERS = Pattern.compile("games/(\\d+)/answers");

    private final HttpServer server;
    private final JSONArray users;
    private final Map<String, JSONObject> sessions = new HashMap<>();

    public GameApi(int port, Path seed) throws IOException, JSONException {
        users = new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).getJSONArray("users");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JSONObject user(String id) {
        return find(users, "id", id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        String answer;
        try {
            synchronized (this) {
                answer = route(exchange, body);
            }
        } catch (ApiError e) {
            code = e.code;
            answer = "{\"code\":" + code + ",\"message\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (JSONException | RuntimeException e) {
            code = 400;
            answer = "{\"code\":400,\"message\":" + JSONObject.quote("Bad request: " + e) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String route(HttpExchange exchange, String body) throws JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (method.equals("POST") && path.equals("/")) {
            return graphBatch(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        } else if (method.equals("POST") && path.equals("/api/login")) {
            return login(new JSONObject(body));
        } else if (method.equals("POST") && path.equals("/api/social-login")) {
            return socialLogin(new JSONObject(body));
        }
        Matcher userPath = USER_PATH.matcher(path);
        if (!userPath.matches()) {
            throw new ApiError(404, "Not found");
        }
        JSONObject user = signedIn(exchange.getRequestHeaders().getFirst("Cookie"), userPath.group(1));
        Matcher answers = ANSWERS.matcher(userPath.group(2));
        if (method.equals("GET") && userPath.group(2).equals("dashboard")) {
            return new JSONObject().put("games", user.getJSONArray("games")).toString();
        } else if (method.equals("POST") && answers.matches()) {
            return answer(user, answers.group(1), new JSONObject(body));
        } else if (method.equals("PUT") && userPath.group(2).equals("single-challenge/reward")) {
            return reward(user, new JSONObject(body));
        }
        throw new ApiError(404, "Not found");
    }

    private String login(JSONObject request) throws JSONException {
        String email = request.getString("email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(400, "Invalid mail");
        }
        JSONObject user = find(users, "email", email);
        if (user == null) {
            throw new ApiError(404, "User not found");
        }
        if (!user.getString("password").equals(request.getString("password"))) {
            throw new ApiError(401, "Invalid Password");
        }
        return signIn(user);
    }

    private String socialLogin(JSONObject request) throws JSONException {
        JSONObject user = find(users, "facebook_id", request.getString("id"));
        if (!request.getString("network").equals("facebook") || user == null
                || !user.getString("facebook_token").equals(request.getString("access_token"))) {
            throw new ApiError(404, "User not found");
        }
        return signIn(user);
    }

    private String signIn(JSONObject user) throws JSONException {
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        return new JSONObject().put("id", user.getLong("id")).put("username", user.getString("username"))
                .put("session", session).put("status", "ONLINE").toString();
    }

    private JSONObject signedIn(String cookie, String id) throws JSONException {
        Matcher session = Pattern.compile("ap_session=([^;]*)").matcher(cookie == null ? "" : cookie);
        JSONObject user = session.find() ? sessions.get(session.group(1)) : null;
        if (user == null || !user.getString("id").equals(id)) {
            throw new ApiError(401, "Invalid session");
        }
        return user;
    }

    // A crown: the KING tile's question answered right ends my turn with one crown more
    private String answer(JSONObject user, String gameId, JSONObject request) throws JSONException {
        JSONObject game = find(user.getJSONArray("games"), "id", gameId);
        if (game == null || !game.getBoolean("my_turn")) {
            throw new ApiError(409, "Not your turn");
        }
        JSONObject question = game.getJSONArray("questions").getJSONObject(0);
        JSONObject chosen = request.getJSONArray("answers").getJSONObject(0);
        JSONArray tiles = game.getJSONObject("board").getJSONArray("tiles");
        if (chosen.getInt("question_id") != question.getInt("id") || !request.getString("type").equals("KING")
                || !tiles.getJSONObject(request.getInt("tile_indicator")).getString("type").equals("KING")) {
            throw new ApiError(400, "Invalid answer");
        }
        if (chosen.getInt("chosen_answer") == question.getInt("correct_answer")) {
            game.put("crowns", game.optInt("crowns") + 1);
        }
        game.put("my_turn", false);
        return game.toString();
    }

    private String reward(JSONObject user, JSONObject request) throws JSONException {
        user.put("coins", user.getInt("coins") + 10 * request.getJSONArray("answers").length());
        user.put("lives", user.getInt("lives") + 1);
        JSONArray games = user.getJSONArray("games");
        JSONArray list = new JSONArray();
        for (int i = 0; i < games.length(); i++) {
            JSONObject game = games.getJSONObject(i);
            list.put(new JSONObject().put("id", game.get("id")).put("type", "GAME").put("game_status", game.getString("status"))
                    .put("my_turn", game.getBoolean("my_turn")).put("opponent", game.getJSONObject("opponent")));
        }
        return new JSONObject().put("coins", user.getInt("coins")).put("lives", user.getInt("lives"))
                .put("list", list).toString();
    }

    // Facebook's graph batch: the user id of the token in the batch's relative_url
    private String graphBatch(String contentType, String body) throws JSONException {
        Map<String, String> form = new HashMap<>();
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            int value = part.indexOf("\r\n\r\n") + 4;
            if (value > 3 && name.find()) {
                form.put(name.group(1), part.substring(value, part.length() - 2));
            }
        }
        if (!form.containsKey("batch_app_id")) {
            throw new ApiError(400, "batch_app_id missing");
        }
        String relativeUrl = new JSONArray(form.get("batch")).getJSONObject(0).getString("relative_url");
        Matcher token = Pattern.compile("access_token=([^&]*)").matcher(relativeUrl);
        JSONObject user = token.find() ? find(users, "facebook_token", token.group(1)) : null;
        // Each reply here carries only code and body. Facebook's graph batch also gives every
        // response a headers list, and for a bad token its body holds an error object with
        // message, type and code rather than a plain string.
        JSONObject reply = user == null
                ? new JSONObject().put("code", 400).put("body", "{\"error\":\"Invalid OAuth access token\"}")
                : new JSONObject().put("code", 200).put("body", new JSONObject()
                        .put("id", user.getString("facebook_id")).put("name", user.getString("username")).toString());
        return new JSONArray().put(reply).toString();
    }

    private static JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (value.equals(item.optString(key))) {
                return item;
            }
        }
        return null;
    }

    private static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
