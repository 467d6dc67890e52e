/*
 * Stand-in for the servers this project talks to, which can't be had here: the platform's
 * account server (the form that HttpRequest.doPost sends: func, param JSON, appid, sign, each
 * value URL-decoded) over accounts kept in memory, and the JediData log service, which keeps
 * and prints each log.
 * A plain GET (the IP lookup, the error report, sent to their fixed URLs through the JVM's
 * http.proxyHost/http.proxyPort) is printed and answered with the caller's address; that is why
 * this is a plain ServerSocket loop, as com.sun.net.httpserver can't answer proxy-form requests.
 * Each code that would be e-mailed is printed. Alone: StandInServer [port] [appId] [appKey].
 */
package com.almevia.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Each accepted connection gets its own thread, and handle reads the request line, headers and
 * Content-Length body, then sends a GET to the address reply, a body starting with func= to
 * account, and anything else to the log list, answering 400 with the exception text when one
 * throws. account accepts a call only when appid matches and sign equals the MD5 hex of the param
 * pairs sorted by key, joined as key=value& and ended with signKey=appKey. A code is removed when
 * it matches, so each mailed code works once, and forgetPwdStepFour needs an earlier
 * forgetPwdStepThree for the same e-mail and consumes it.
 */
public class StandInServer {
    public final List<JSONObject> logs = new CopyOnWriteArrayList<>();
    public final List<String> gets = new CopyOnWriteArrayList<>();
    // e-mail -> the code last mailed to it
    public final Map<String, String> mailedCodes = new ConcurrentHashMap<>();
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final Set<String> verified = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final ServerSocket serverSocket;
    private final String appId;
    private final String appKey;

    public StandInServer(int port, String appId, String appKey) throws IOException {
        this.appId = appId;
        this.appKey = appKey;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> handle(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "1001", args.length > 2 ? args[2] : "demo-app-key");
        System.out.println("stand-in server on http://127.0.0.1:" + server.getPort());
        Thread.sleep(Long.MAX_VALUE);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void addAccount(String account, String pwd) {
        accounts.put(account, pwd);
    }

    private void handle(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream()) {
            String[] request = readLine(in).split(" ");
            int length = 0;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            String status = "200 OK", answer;
            try {
                if (request[0].equals("GET")) {
                    System.out.println("GET " + request[1]);
                    gets.add(request[1]);
                    answer = s.getInetAddress().getHostAddress();
                } else if (body.startsWith("func=")) {
                    answer = account(body);
                } else {
                    logs.add(new JSONObject(body));
                    System.out.println("log " + request[1] + " " + body);
                    answer = "{}";
                }
            } catch (Exception e) {
                status = "400 Bad Request";
                answer = e.toString();
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            s.getOutputStream().write(("HTTP/1.1 " + status
                    + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            s.getOutputStream().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    /** One call of the account server; throws on a request it can't serve. */
    private String account(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String func = form.get("func");
        JSONObject param = new JSONObject(form.get("param"));
        System.out.println(func + " " + param);
        StringBuilder signSource = new StringBuilder();
        for (String key : new TreeSet<>(param.keySet())) {
            signSource.append(key).append('=').append(param.getString(key)).append('&');
        }
        signSource.append("signKey=").append(appKey);
        String sign = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest(signSource.toString().getBytes(StandardCharsets.UTF_8))));
        if (!appId.equals(form.get("appid")) || !sign.equals(form.get("sign"))) {
            return answer(1, "Sign error", null);
        }
        String email = param.optString("email");
        switch (func) {
            case "loginByAccount":
                String account = param.getString("account");
                if (!param.getString("pwd").equals(accounts.get(account))) {
                    return answer(1, "Incorrect account or password", null);
                }
                return answer(0, "ok", new JSONObject().put("account", account).put("token", UUID.randomUUID().toString()));
            case "sendMailforRegist":
                if (accounts.containsKey(email)) {
                    return answer(1, "The e-mail is already registered", null);
                }
                return mailCode(email);
            case "registByEmail":
                if (!mailedCodes.remove(email, param.getString("emailCode"))) {
                    return answer(1, "Wrong verification code", null);
                }
                accounts.put(email, param.getString("pwd"));
                return answer(0, "ok", null);
            case "forgetPwdStepOne":
            case "forgetPwdStepTwo":
                if (!accounts.containsKey(email)) {
                    return answer(1, "The account does not exist", null);
                }
                return func.endsWith("One") ? answer(0, "ok", null) : mailCode(email);
            case "forgetPwdStepThree":
                if (!mailedCodes.remove(email, param.getString("emailCode"))) {
                    return answer(1, "Wrong verification code", null);
                }
                verified.add(email);
                return answer(0, "ok", null);
            case "forgetPwdStepFour":
                if (!verified.remove(email)) {
                    return answer(1, "Verify the e-mail first", null);
                }
                accounts.put(email, param.getString("newPwd"));
                return answer(0, "ok", null);
            default:
                throw new IllegalArgumentException("unknown func " + func);
        }
    }

    private String mailCode(String email) throws Exception {
        String code = String.format("%06d", random.nextInt(1000000));
        mailedCodes.put(email, code);
        System.out.println("e-mail to " + email + ": your code is " + code);
        return answer(0, "ok", null);
    }

    private static String answer(int code, String msg, JSONObject data) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg)
                .put("data", data == null ? new JSONObject() : data).toString();
    }
}
