// Stand-in for the Gemini, Claude and OpenAI HTTP APIs: a loopback server that answers their wire formats
// (generateContent, /v1/messages, /v1/chat/completions) with replies computed from the request, for local runs.
package standin.ai;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AiProviderServer {

    private enum Provider { GEMINI, CLAUDE, OPENAI }

    private static final Gson GSON = new Gson();
    private static final Pattern GEMINI_PATH = Pattern.compile(".*/v1beta/models/([^/]+):generateContent");

    private final HttpServer server;
    private final Path keyFile;
    private final Map<String, Integer> served = new ConcurrentHashMap<>();
    private final Map<String, Long> delays = new ConcurrentHashMap<>();
    private final Map<String, Boolean> echo = new ConcurrentHashMap<>();
    private volatile String lastBody;

    private AiProviderServer(HttpServer server, Path keyFile) {
        this.server = server;
        this.keyFile = keyFile;
    }

    public static AiProviderServer start(int port, Path keyFile) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            AiProviderServer s = new AiProviderServer(http, keyFile);
            http.createContext("/", s::handle);
            http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The body of the last request, for tests that check what the plugin sent. */
    public String lastBody() {
        return lastBody;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        AiProviderServer s = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("AI stand-in listening on http://127.0.0.1:" + s.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Matcher m = GEMINI_PATH.matcher(path);
            Provider p = m.matches() ? Provider.GEMINI : path.endsWith("/v1/messages") ? Provider.CLAUDE
                    : path.endsWith("/v1/chat/completions") ? Provider.OPENAI : null;
            if (p == null || !"POST".equals(ex.getRequestMethod())) {
                send(ex, "?", "-", 404, obj("error", obj("code", 404, "message", "Not found: " + ex.getRequestMethod() + " " + path)));
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            lastBody = body;
            String model = p == Provider.GEMINI ? m.group(1) : null;
            String last = null;
            int history = 0;
            try {
                JsonObject req = JsonParser.parseString(body).getAsJsonObject();
                if (p != Provider.GEMINI) model = req.get("model").getAsString();
                for (JsonElement e : req.get(p == Provider.GEMINI ? "contents" : "messages").getAsJsonArray()) {
                    JsonObject msg = e.getAsJsonObject();
                    String role = msg.has("role") ? msg.get("role").getAsString() : "user";
                    if (role.equals("system")) continue;
                    history++;
                    if (role.equals("user")) last = text(msg.get(p == Provider.GEMINI ? "parts" : "content"));
                }
            } catch (RuntimeException e) {
                last = null;
                history = -1;
            }
            String name = p.name().toLowerCase();
            String key = key(ex, p);
            Integer quota = key == null || !p.equals(providerOf(key)) ? null : keys().get(key);
            if (quota == null) {
                String msg = p == Provider.CLAUDE ? "invalid x-api-key" : p == Provider.GEMINI
                        ? "API key not valid. Please pass a valid API key." : "Incorrect API key provided: " + (key == null ? "" : key);
                send(ex, name, model, 401, error(p, 401, msg));
            } else if (history < 0 || model == null || model.isBlank()) {
                send(ex, name, model, 400, error(p, 400, "Invalid request body (bad JSON, missing model or messages)"));
            } else if (p == Provider.CLAUDE && ex.getRequestHeaders().getFirst("anthropic-version") == null) {
                send(ex, name, model, 400, error(p, 400, "anthropic-version: header is required"));
            } else if (quota >= 0 && served.getOrDefault(key, 0) >= quota) {
                send(ex, name, model, 429, error(p, 429, "Quota exceeded for this key (" + quota + " requests)"));
            } else {
                served.merge(key, 1, Integer::sum);
                sleep(delays.getOrDefault(key, 0L));
                String reply = echo.getOrDefault(key, false) ? lastLine(last)
                        : "[stand-in " + model + "] You said: " + (last == null ? "" : last) + " (history: " + history + ")";
                send(ex, name, model, 200, reply(p, model, reply, last == null ? 0 : last.length() / 4 + 1));
            }
        }
    }

    private static JsonObject reply(Provider p, String model, String reply, int inTokens) {
        int outTokens = reply.length() / 4 + 1;
        String id = "standin-" + System.nanoTime();
        return switch (p) {
            case GEMINI -> obj("candidates", arr(obj("content", obj("role", "model", "parts", arr(obj("text", reply))),
                            "finishReason", "STOP", "index", 0)),
                    "usageMetadata", obj("promptTokenCount", inTokens, "candidatesTokenCount", outTokens, "totalTokenCount", inTokens + outTokens),
                    "modelVersion", model);
            case CLAUDE -> obj("id", "msg_" + id, "type", "message", "role", "assistant", "model", model,
                    "content", arr(obj("type", "text", "text", reply)), "stop_reason", "end_turn", "stop_sequence", null,
                    "usage", obj("input_tokens", inTokens, "output_tokens", outTokens));
            case OPENAI -> obj("id", "chatcmpl-" + id, "object", "chat.completion", "created", System.currentTimeMillis() / 1000,
                    "model", model, "choices", arr(obj("index", 0, "message", obj("role", "assistant", "content", reply),
                            "finish_reason", "stop")),
                    "usage", obj("prompt_tokens", inTokens, "completion_tokens", outTokens, "total_tokens", inTokens + outTokens));
        };
    }

    private static JsonObject error(Provider p, int code, String message) {
        return switch (p) {
            case GEMINI -> obj("error", obj("code", code, "message", message,
                    "status", code == 401 ? "UNAUTHENTICATED" : code == 429 ? "RESOURCE_EXHAUSTED" : "INVALID_ARGUMENT"));
            case CLAUDE -> obj("type", "error", "error", obj("type",
                    code == 401 ? "authentication_error" : code == 429 ? "rate_limit_error" : "invalid_request_error", "message", message));
            case OPENAI -> obj("error", obj("message", message,
                    "type", code == 429 ? "rate_limit_exceeded" : "invalid_request_error", "param", null,
                    "code", code == 401 ? "invalid_api_key" : code == 429 ? "rate_limit_exceeded" : null));
        };
    }

    private static String key(HttpExchange ex, Provider p) {
        switch (p) {
            case GEMINI:
                String q = ex.getRequestURI().getRawQuery();
                if (q != null) for (String kv : q.split("&"))
                    if (kv.startsWith("key=")) return URLDecoder.decode(kv.substring(4), StandardCharsets.UTF_8);
                return null;
            case CLAUDE:
                return ex.getRequestHeaders().getFirst("x-api-key");
            default:
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        }
    }

    private static Provider providerOf(String key) {
        return key.startsWith("AIza") ? Provider.GEMINI : key.startsWith("sk-ant-") ? Provider.CLAUDE
                : key.startsWith("sk-") ? Provider.OPENAI : null;
    }

    /**
     * Reads the key file on each request: {@code <key> [quota] [delayMs] [echo]} per line, {@code #} starts a comment;
     * -1 = no quota. A delay holds that key's replies back (requests are served one at a time), e.g. to click [Stop] in
     * time. With {@code echo} the reply is just the last non-empty line of the last user message.
     */
    private Map<String, Integer> keys() throws IOException {
        Map<String, Integer> keys = new HashMap<>();
        for (String line : Files.readAllLines(keyFile)) {
            int hash = line.indexOf('#');
            String[] f = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
            if (!f[0].isEmpty()) keys.put(f[0], f.length > 1 ? Integer.parseInt(f[1]) : -1);
            if (!f[0].isEmpty()) delays.put(f[0], f.length > 2 ? Long.parseLong(f[2]) : 0L);
            if (!f[0].isEmpty()) echo.put(f[0], f.length > 3 && f[3].equals("echo"));
        }
        return keys;
    }

    private static String lastLine(String text) {
        String[] lines = (text == null ? "" : text).strip().split("\n");
        return lines[lines.length - 1].strip();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String text(JsonElement c) {
        if (c == null || c.isJsonNull()) return "";
        if (c.isJsonPrimitive()) return c.getAsString();
        StringBuilder sb = new StringBuilder();
        for (JsonElement part : c.getAsJsonArray()) {
            JsonObject o = part.getAsJsonObject();
            if (o.has("text")) sb.append(o.get("text").getAsString());
        }
        return sb.toString();
    }

    private static void send(HttpExchange ex, String provider, String model, int status, JsonObject json) throws IOException {
        byte[] out = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        System.out.println("[ai-stand-in] " + provider + " " + (model == null ? "-" : model) + " " + status);
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            o.add((String) kv[i], kv[i + 1] instanceof JsonElement e ? e : GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private static JsonArray arr(JsonElement... elements) {
        JsonArray a = new JsonArray();
        for (JsonElement e : elements) a.add(e);
        return a;
    }
}
