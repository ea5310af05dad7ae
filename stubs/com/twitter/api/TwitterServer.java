/*
 * Stand-in for Twitter's API server, which is not reachable here: a small HTTP server on this
 * machine. It hands out request tokens; its authorize page redirects (the user approves) to the
 * request's callback with a verifier; it gives an access token for a verified request token only;
 * and it keeps the statuses posted with an access token it gave, text and image, refusing others.
 * start() also points twitter4j's own settings at it.
 */
package com.twitter.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterServer {
    private static TwitterServer running;
    /** Each status posted: its text, and " [image: N bytes]" when it has one. */
    public final List<String> statuses = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> callbacks = new HashMap<>();
    private final Map<String, String> verifiers = new HashMap<>();
    private final HashSet<String> accessTokens = new HashSet<>();
    private int serial;

    public static synchronized TwitterServer start() throws IOException {
        if (running == null) {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            running = new TwitterServer();
            http.createContext("/", running::handle);
            http.start();
            String base = "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
            System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
            System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
            System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
            System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
        }
        return running;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = form(exchange);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Only the Authorization header's fields are read; oauth_signature and the consumer key
        // are never checked, whereas Twitter rejects a request whose signature does not match.
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization == null ? "" : authorization);
        while (m.find()) {
            params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        }
        String token = params.get("oauth_token");
        int code = 200;
        String answer;
        if (path.equals("/oauth/request_token")) {
            String requestToken = "request" + (++serial);
            callbacks.put(requestToken, params.get("oauth_callback"));
            // Any caller gets a request token, and the secret handed out with it is never checked
            // later.
            answer = "oauth_token=" + requestToken + "&oauth_token_secret=secret" + serial + "&oauth_callback_confirmed=true";
        } else if (path.equals("/oauth/authorize")) {
            String requestToken = exchange.getRequestURI().getQuery().replaceFirst("^.*oauth_token=([^&]*).*$", "$1");
            String callback = callbacks.get(requestToken);
            if (callback == null) {
                code = 401;
                answer = "unknown request token";
            } else {
                String verifier = "verifier" + (++serial);
                verifiers.put(requestToken, verifier);
                exchange.getResponseHeaders().set("Location", callback + "?oauth_token=" + requestToken + "&oauth_verifier=" + verifier);
                code = 302;
                answer = "approved";
            }
        } else if (path.equals("/oauth/access_token")) {
            String verifier = verifiers.get(token);
            if (verifier == null || !verifier.equals(params.get("oauth_verifier"))) {
                code = 401;
                answer = "request token not verified";
            } else {
                verifiers.remove(token);
                callbacks.remove(token);
                String accessToken = "access" + (++serial);
                accessTokens.add(accessToken);
                answer = "oauth_token=" + accessToken + "&oauth_token_secret=secret" + serial + "&user_id=1&screen_name=player";
            }
        } else if (path.startsWith("/1.1/statuses/update")) {
            // Any access token this server gave is accepted, with no length limit on the status,
            // unlike Twitter, which refuses overlong text.
            if (!accessTokens.contains(token)) {
                code = 401;
                answer = "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}";
            } else {
                String text = new String(params.get("status").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                String media = params.get("media[]");
                statuses.add(media == null ? text : text + " [image: " + media.length() + " bytes]");
                System.out.println("Twitter stand-in: status kept: " + statuses.get(statuses.size() - 1));
                try {
                    answer = new JSONObject().put("id", statuses.size()).put("text", text).toString();
                } catch (org.json.JSONException e) {
                    throw new IOException(e);
                }
            }
        } else {
            code = 404;
            answer = "not found";
        }
        System.out.println("Twitter stand-in: " + exchange.getRequestMethod() + " " + path + " -> " + code);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The fields of a url-encoded or multipart form body, as ISO-8859-1 text (multipart values raw). */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.replaceFirst("^.*boundary=", "");
            for (String part : body.split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(part);
                if (split > 0 && name.find()) {
                    fields.put(name.group(1), part.substring(split + 4, part.length() - 2));
                }
            }
        } else if (!body.isEmpty()) {
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], "ISO-8859-1"), kv.length > 1 ? URLDecoder.decode(kv[1], "ISO-8859-1") : "");
            }
        }
        return fields;
    }
}
