/*
 * Stand-in for the app's server (https://payroll.example/ and https://attendance-api.example/),
 * which can't be had: a small working replacement that answers the calls the app makes, each
 * computed from the data file it is started with (stubs/data.json unless another is given) and the
 * request's parameters. It serves HTTPS on 127.0.0.1:443 with the certificate that the build makes
 * in target/stub-server.p12; stubs/hosts points both names at this machine.
 * Alone: mvn test-compile exec:java [-Dexec.args=DATA-FILE]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    private static final DecimalFormat MONEY = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));

    private final JSONObject data;
    private final Path files;
    private final HttpsServer https;

    private ApiServer(Path dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        files = dataFile.toAbsolutePath().getParent();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stub.keystore", "target/stub-server.p12")))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
    }

    public static ApiServer start(Path dataFile) throws Exception {
        ApiServer server = new ApiServer(dataFile);
        server.https.start();
        return server;
    }

    public void stop() {
        https.stop(0);
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(args.length > 0 ? args[0] : "stubs/data.json"));
        System.out.println("Serving payroll.example and attendance-api.example on 127.0.0.1:443");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (!path.startsWith("/api/")) {
                sendFile(exchange, files.resolve(path.substring(1)));
                return;
            }
            Map<String, String> params = params(exchange);
            JSONObject answer;
            switch (path) {
                case "/api/login.php": answer = login(params); break;
                case "/api/dashboard.php": answer = dashboard(params); break;
                case "/api/attendance.php": answer = attendance(params); break;
                case "/api/payroll.php": answer = payroll(params); break;
                case "/api/loan.php": answer = loan(params); break;
                case "/api/profile.php": answer = profile(params); break;
                default: answer = refusal("error", "Unknown call " + path);
            }
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The query's parameters, and the body's: a JSON object or a form. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("json")) {
            JSONObject json = new JSONObject(body);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.getString(key));
            }
        } else {
            parseForm(body, params);
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
    }

    private JSONObject login(Map<String, String> params) throws JSONException {
        for (JSONObject user : rows("users", null)) {
            if (user.getString("email").equalsIgnoreCase(params.getOrDefault("email", ""))
                    && user.getString("password").equals(params.get("password"))) {
                JSONObject session = new JSONObject()
                        .put("user_id", user.getString("id"))
                        .put("full_name", fullName(user));
                for (String key : new String[] {"email", "first_name", "last_name", "monthly_salary",
                        "department", "position", "profile_picture"}) {
                    session.put(key, user.getString(key));
                }
                return success("user", session);
            }
        }
        return refusal("message", "Invalid email or password");
    }

    private JSONObject dashboard(Map<String, String> params) throws JSONException {
        JSONObject user = user(params);
        if (user == null) return refusal("message", "User not found");

        JSONObject overview = new JSONObject()
                .put("current_monthly_salary", user.getDouble("monthly_salary"))
                .put("next_cutoff_date", nextCutoff(LocalDate.now()).toString());
        JSONObject last = null;
        for (JSONObject cutoff : rows("payroll", user)) {
            boolean released = !cutoff.getString("status").equals("pending");
            if (released && (last == null || cutoff.getString("release_date").compareTo(last.getString("release_date")) > 0)) {
                last = cutoff;
            }
        }
        if (last != null) {
            overview.put("last_payroll_gross", last.getDouble("amount"))
                    .put("last_payroll_date", last.getString("release_date"));
        }
        return success("data", new JSONObject().put("salary_overview", overview));
    }

    /** Cutoffs fall on the 15th and on the last day of each month. */
    private static LocalDate nextCutoff(LocalDate today) {
        return today.getDayOfMonth() <= 15 ? today.withDayOfMonth(15) : today.with(TemporalAdjusters.lastDayOfMonth());
    }

    private JSONObject attendance(Map<String, String> params) throws JSONException {
        JSONObject user = user(params);
        if (user == null) return refusal("message", "User not found");

        YearMonth month = YearMonth.of(Integer.parseInt(params.get("year")), Integer.parseInt(params.get("month")));
        String first = month.atDay(1).toString(), last = month.atEndOfMonth().toString();
        JSONArray records = new JSONArray();
        for (JSONObject record : rows("attendance", user)) {
            if (record.getString("date").startsWith(month.toString())) records.put(record);
        }
        List<JSONObject> leaves = new ArrayList<>();
        for (JSONObject leave : rows("leaves", user)) {
            if (leave.getString("start_date").compareTo(last) <= 0 && leave.getString("end_date").compareTo(first) >= 0) {
                leaves.add(leave);
            }
        }
        // The most recent applications first
        leaves.sort((a, b) -> b.optString("start_date").compareTo(a.optString("start_date")));
        return success("data", new JSONObject().put("attendance_records", records).put("leave_records", new JSONArray(leaves)));
    }

    private JSONObject payroll(Map<String, String> params) throws JSONException {
        JSONObject user = user(params);
        if (user == null) return refusal("error", "User not found");

        if ("download_payslip".equals(params.get("action"))) {
            for (JSONObject cutoff : rows("payroll", user)) {
                if (cutoff.getString("id").equals(params.get("payroll_id"))) {
                    return success("download_url", "https://payroll.example/payslips/" + cutoff.getString("id") + ".pdf");
                }
            }
            return refusal("error", "Payslip not found");
        }
        if (!"get_current_payroll".equals(params.get("action"))) return refusal("error", "Unknown action");

        String filter = params.getOrDefault("filter", "all");
        int year = Integer.parseInt(params.get("year")), month = Integer.parseInt(params.get("month"));
        JSONObject current = null;
        JSONArray shown = new JSONArray();
        double total = 0;
        for (JSONObject cutoff : rows("payroll", user)) {
            if (cutoff.getInt("year") != year || cutoff.getInt("month") != month) continue;
            if (current == null || cutoff.getString("cutoff_type").equals("second")) current = cutoff;
            if (filter.equals("all") || filter.equals(cutoff.getString("status"))) {
                total += cutoff.getDouble("amount");
                shown.put(new JSONObject()
                        .put("cutoff_type", cutoff.getString("cutoff_type"))
                        .put("amount", MONEY.format(cutoff.getDouble("amount")))
                        .put("status", cutoff.getString("status"))
                        .put("period", cutoff.getString("period"))
                        .put("release_date", cutoff.getString("release_date")));
            }
        }
        JSONObject answer = success("prorated_salary", new JSONObject().put("monthly_total", MONEY.format(total)).put("cutoffs", shown));
        if (current != null) {
            answer.put("current_payroll", new JSONObject()
                    .put("id", current.getInt("id"))
                    .put("period", current.getString("period"))
                    .put("expected_salary", MONEY.format(current.getDouble("amount")))
                    .put("release_date", current.getString("release_date")));
        }
        return answer;
    }

    private JSONObject loan(Map<String, String> params) throws JSONException {
        JSONObject user = user(params);
        if (user == null) return refusal("error", "User not found");

        String action = params.getOrDefault("action", "");
        if (action.equals("get_payment_history")) {
            for (JSONObject loan : rows("loans", user)) {
                if (loan.getString("id").equals(params.get("loan_id"))) {
                    return success("payments", paymentHistory(loan.getJSONArray("payments")));
                }
            }
            return refusal("error", "Loan not found");
        }
        if (!action.equals("get_user_loans")) return refusal("error", "Unknown action");

        JSONArray loans = new JSONArray();
        for (JSONObject loan : rows("loans", user)) loans.put(loanSummary(loan));
        return success("loans", loans);
    }

    /** The balance and progress of a loan come from its paid payments. */
    private static JSONObject loanSummary(JSONObject loan) throws JSONException {
        JSONArray payments = loan.getJSONArray("payments");
        double amount = loan.getDouble("loan_amount"), paid = 0;
        for (int i = 0; i < payments.length(); i++) {
            JSONObject payment = payments.getJSONObject(i);
            if (payment.getString("status").equals("paid")) paid += payment.getDouble("amount");
        }
        return new JSONObject()
                .put("id", loan.getInt("id"))
                .put("loan_purpose", loan.getString("loan_purpose"))
                .put("loan_amount_formatted", MONEY.format(amount))
                .put("remaining_balance_formatted", MONEY.format(amount - paid))
                .put("monthly_payment_formatted", MONEY.format(loan.getDouble("monthly_payment")))
                .put("status", loan.getString("status"))
                .put("due_date", loan.opt("due_date"))
                .put("progress_percentage", Math.round(paid * 100 / amount));
    }

    private static JSONArray paymentHistory(JSONArray payments) throws JSONException {
        JSONArray history = new JSONArray();
        for (int i = 0; i < payments.length(); i++) {
            JSONObject payment = payments.getJSONObject(i);
            history.put(new JSONObject()
                    .put("due_date_formatted", LocalDate.parse(payment.getString("due_date"))
                            .format(DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.US)))
                    .put("due_amount_formatted", MONEY.format(payment.getDouble("amount")))
                    .put("payment_status", payment.getString("status")));
        }
        return history;
    }

    private JSONObject profile(Map<String, String> params) throws JSONException {
        JSONObject user = user(params);
        if (user == null) return refusal("message", "User not found");

        JSONObject personal = new JSONObject().put("full_name", fullName(user));
        for (String key : new String[] {"email", "contact", "student_no", "section", "status", "profile_picture"}) {
            personal.put(key, user.getString(key));
        }
        JSONObject employment = new JSONObject().put("monthly_salary", user.getDouble("monthly_salary"));
        for (String key : new String[] {"role", "department", "position", "account_status", "created_at"}) {
            employment.put(key, user.getString(key));
        }
        return success("data", new JSONObject().put("personal_info", personal).put("employment_info", employment));
    }

    private JSONObject user(Map<String, String> params) throws JSONException {
        for (JSONObject user : rows("users", null)) {
            if (user.getString("id").equals(params.get("user_id"))) return user;
        }
        return null;
    }

    /** The rows of a table in the data file: all of them, or those of one user. */
    private List<JSONObject> rows(String table, JSONObject user) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray array = data.getJSONArray(table);
        for (int i = 0; i < array.length(); i++) {
            JSONObject row = array.getJSONObject(i);
            if (user == null || row.getString("user_id").equals(user.getString("id"))) rows.add(row);
        }
        return rows;
    }

    private static String fullName(JSONObject user) throws JSONException {
        return user.getString("first_name") + " " + user.getString("last_name");
    }

    private static JSONObject success(String key, Object value) throws JSONException {
        return new JSONObject().put("success", true).put(key, value);
    }

    private static JSONObject refusal(String key, String message) throws JSONException {
        return new JSONObject().put("success", false).put(key, message);
    }

    private static void sendFile(HttpExchange exchange, Path file) throws IOException {
        if (Files.isRegularFile(file)) {
            send(exchange, 200, Files.probeContentType(file), Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
