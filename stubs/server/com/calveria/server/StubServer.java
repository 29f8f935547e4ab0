package com.calveria.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the app's back-end server (and the gateway of "06" locks). Answers LockApi's form POSTs
 * with ResultBean JSON computed from an in-memory store seeded from seed.json (system property
 * stub.seed, default stubs/server/seed.json); calls that change things change the store.
 * Also serves generated files: /files/*.pdf (a one-page PDF) and /files/*.png (a solid image).
 */
public class StubServer {

    private static final Gson GSON = new Gson();
    private static final Random RANDOM = new Random();
    /** Lock paths that need no lock (tdId). */
    private static final List<String> NO_LOCK = List.of("/lock/checkDoorPwd", "/lock/openByMobile", "/lock/saveOpenLog", "/lock/uploadSyncKey", "/lock/doorLockTime");
    private static HttpServer server;
    private static JsonObject store;
    private static String base;

    public static void main(String[] args) throws IOException {
        start(18080);
        System.out.println("StubServer on " + base);
    }

    public static synchronized void start(int port) throws IOException {
        try (Reader in = Files.newBufferedReader(Paths.get(System.getProperty("stub.seed", "stubs/server/seed.json")), UTF_8)) {
            store = JsonParser.parseReader(in).getAsJsonObject();
        }
        base = "http://127.0.0.1:" + port;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The live store (tables as in seed.json, plus sheets and openLogs). */
    public static JsonObject store() {
        return store;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        if (path.endsWith(".pdf") || path.endsWith(".png")) {
            body = path.endsWith(".pdf") ? pdf(path.replaceAll(".*/|\\.pdf$", "")) : png(path);
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".pdf") ? "application/pdf" : "image/png");
        } else {
            Map<String, String> p = new HashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    p.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
                }
            }
            JsonObject result;
            synchronized (StubServer.class) {
                try {
                    result = dispatch(path, p);
                } catch (RuntimeException e) {
                    result = fail(500, String.valueOf(e));
                }
            }
            // stored file paths become addresses of this server
            body = result == null ? new byte[0] : GSON.toJson(result).replace("\"/files/", "\"" + base + "/files/").getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        }
        ex.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonObject dispatch(String path, Map<String, String> p) {
        String tdId = p.get("tdId");
        String personId = p.get("personId");
        JsonObject lock = one("locks", "tdId", tdId);
        if (lock == null && (path.startsWith("/lock/") || path.startsWith("/gateway/")) && !NO_LOCK.contains(path)) {
            return fail(404, "门锁不存在");
        }
        if ("true".equals(str(lock, "frozen")) && List.of("/lock/openDoor", "/lock/keyPassword", "/lock/requestPassword").contains(path)) {
            return ok(obj("success", false, "doorStatusCode", "4", "remark", "门锁已冻结，请联系管家", "message", "门锁已冻结，请联系管家"));
        }
        String model = str(lock, "lockModel");
        boolean hasKey = one("keys", "tdId", tdId, "personId", personId) != null;
        switch (path) {
            case "/user/login": {
                JsonObject person = one("persons", "mobile", p.get("mobile"));
                return person == null ? fail(404, "该手机号未注册") : ok(pick(person, "personId", "mobile", "roomId"));
            }
            case "/banner/list":
                return ok(array(where("banners", "roomId", p.get("roomId"), "adType", p.get("adType"))));
            case "/room/list":
                return ok(page(where("rooms", "cityId", p.get("cityId"), "recommend", p.get("recommend")), p));
            case "/message/list":
                return ok(page(where("messages", "customerId", p.get("customerId")), p));
            case "/order/list":
                return ok(page(orders(p), p));
            case "/order/billDetail": {
                JsonObject bill = one("bills", "billId", p.get("billId"));
                if (bill == null) {
                    return fail(404, "账单不存在");
                }
                JsonObject invoice = one("invoices", "billId", p.get("billId"));
                JsonObject detail = invoice == null ? new JsonObject() : invoice.deepCopy();
                detail.add("bill", bill);
                for (String field : new String[]{"mxzList", "paymentList", "isBilling"}) {
                    detail.add(field, bill.get(field));
                }
                return ok(detail);
            }
            case "/coupon/list": {
                double total = 0;
                for (JsonElement bill : JsonParser.parseString(p.getOrDefault("bills", "[]")).getAsJsonArray()) {
                    total += bill.getAsJsonObject().get("amount").getAsDouble();
                }
                List<JsonObject> usable = where("coupons", "personId", personId, "used", "false");
                final double sum = total;
                usable.removeIf(coupon -> coupon.get("minAmount").getAsDouble() > sum);
                return ok(obj("couponVos", page(usable, p)));
            }
            case "/invoice/apply":
                return applyInvoice(p);
            case "/invoice/pdfUrl": {
                JsonObject invoice = one("invoices", "billingId", p.get("billingId"));
                return invoice == null ? fail(404, "发票不存在") : ok(invoice.get("pdfUrl"));
            }
            case "/lock/checkDoorPwd": {
                JsonObject person = one("persons", "personId", personId);
                return person == null ? fail(404, "用户不存在")
                        : ok(obj("typeCode", "true".equals(str(person, "protocolAgreed")) ? 0 : 1, "sysProtocolUrl", str(store, "protocolUrl")));
            }
            case "/lock/openDoor": {
                JsonObject log = openLog(lock, personId);
                JsonObject data = obj("logId", str(log, "logId"), "lockModel", model);
                if (List.of("02", "04", "06").contains(model)) {
                    // the phone opens these itself with the key
                    data.add("key", one("keys", "tdId", tdId, "personId", personId));
                } else {
                    log.addProperty("success", true);
                    data.addProperty("success", true);
                }
                return ok(data);
            }
            case "/lock/doorLockTime": {
                JsonObject key = one("keys", "doorlockid", p.get("doorlockid"));
                return key == null ? fail(404, "钥匙不存在") : ok(pick(key, "doorlockid", "tdId"));
            }
            case "/lock/saveOpenLog": {
                JsonObject log = one("openLogs", "logId", p.get("logId"));
                if (log == null) {
                    return fail(404, "开门记录不存在");
                }
                log.addProperty("success", Boolean.parseBoolean(p.get("isSuccess")));
                log.addProperty("info", p.get("info"));
                return ok(log);
            }
            case "/lock/remoteOpenDoor": {
                // only a gateway lock opens from afar
                boolean opened = "06".equals(model) && hasKey;
                if (opened) {
                    openLog(lock, personId).addProperty("success", true);
                }
                return result(true, obj("success", opened), opened ? "远程开门成功" : "该门锁不支持远程开门");
            }
            case "/lock/keyPassword":
                return lock.has("keyPwd") ? ok(pick(lock, "keyPwd")) : result(true, null, "该门锁没有钥匙密码");
            case "/lock/requestPassword": {
                String pwd = String.format("%06d", RANDOM.nextInt(1000000));
                String end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));
                JsonObject data = obj("success", true, "pwd", pwd, "limitEndTime", end);
                if ("false".equals(p.get("isFromServer"))) {
                    // the phone writes it to the lock, then reports it with syncPassword
                    JsonObject sheet = sheet(lock, "01" + hex(pwd));
                    data.add("sheetId", sheet.get("sheetId"));
                    data.add("syncPwdCmd", sheet.get("cmd"));
                    data.add("lockMac", lock.get("mac"));
                } else {
                    savePassword(tdId, personId, pwd, end);
                }
                return ok(data);
            }
            case "/lock/syncPassword":
            case "/gateway/createLongPassword":
            case "/lock/setLongTimePwd": {
                if (p.getOrDefault("fixPwd", "").isEmpty()) {
                    return fail(400, "密码为空");
                }
                boolean temp = path.endsWith("setLongTimePwd");
                JsonObject pwd = savePassword(tdId, temp ? str(lock, "personId") : personId, p.get("fixPwd"), temp ? str(lock, "leaseEnd") : null);
                return ok(temp ? pick(pwd, "tdId", "pwd") : true);
            }
            case "/lock/cancelLongTimePwd": {
                JsonObject pwd = remove("passwords", "tdId", tdId, "personId", personId);
                return pwd == null ? fail(404, "没有长效密码") : ok(deleteCmd(lock, str(pwd, "pwd")));
            }
            case "/lock/timeLimitPwd":
                return lock.has("leaseEnd") ? ok(obj("tdId", tdId, "startTime", now(), "endTime", str(lock, "leaseEnd"))) : fail(404, "门锁没有租期");
            case "/lock/keys":
                return ok(array(where("keys", "tdId", tdId, "personId", personId)));
            case "/lock/pendingKeyboards":
                return ok(obj("list", array(where("pendingKeys", "lockId", tdId))));
            case "/lock/confirmPendingKeyboard":
            case "/lock/deletePendingKey": {
                JsonObject pending = remove("pendingKeys", "lockId", tdId, "customerId", p.get("customerId"));
                if (pending == null) {
                    return fail(404, "待处理密码不存在");
                }
                remove("passwords", "tdId", tdId, "personId", p.get("customerId"));
                return ok(deleteCmd(lock, str(pending, "keyboardPwd")));
            }
            case "/lock/uploadSyncKey": {
                JsonObject sheet = one("sheets", "sheetId", p.get("sheetId"));
                if (sheet == null) {
                    return fail(404, "工单不存在");
                }
                sheet.addProperty("keyValue", p.get("keyValue"));
                sheet.addProperty("state", "accepted");
                return ok(sheet);
            }
            case "/lock/openByMobile": {
                JsonObject person = one("persons", "mobile", p.get("mobile"));
                List<JsonObject> locks = where("locks", "personId", person == null ? "-" : str(person, "personId"), "isEffective", "true");
                if (locks.isEmpty()) {
                    return fail(404, "没有可开的门锁");
                }
                openLog(locks.get(0), str(person, "personId")).addProperty("success", true);
                return ok(pick(locks.get(0), "tdId"));
            }
            case "/lock/uploadState":
                lock.addProperty("power", num(p.get("power"), 0));
                lock.addProperty("log", p.get("log"));
                return ok(true);
            case "/gateway/openDoor":
                if ("06".equals(model) && hasKey) {
                    openLog(lock, personId).addProperty("success", true);
                }
                return ok("06".equals(model) && hasKey);
            default:
                return null;
        }
    }

    /** The payer's orders with their bills; queryType "paid" gives fully paid ones, anything else the others. */
    private static List<JsonObject> orders(Map<String, String> p) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject order : where("orders", "payerId", p.get("payerId"), "operatorType", p.get("operatorType"))) {
            List<JsonObject> bills = where("bills", "orderId", str(order, "orderId"));
            boolean paid = bills.stream().noneMatch(bill -> bill.get("paymentStatus").getAsInt() == 1);
            if (paid == "paid".equals(p.get("queryType"))) {
                JsonObject copy = order.deepCopy();
                copy.add("bills", array(bills));
                list.add(copy);
            }
        }
        return list;
    }

    private static JsonObject applyInvoice(Map<String, String> p) {
        JsonObject bill = one("bills", "billId", p.get("billId"));
        if (bill == null) {
            return fail(404, "账单不存在");
        }
        if (num(str(bill, "isBilling"), 0) != 0) {
            return fail(409, "该账单已申请发票");
        }
        JsonObject payer = one("persons", "personId", str(one("orders", "orderId", str(bill, "orderId")), "payerId"));
        String billingId = "inv" + (arr("invoices").size() + 1);
        int invoiceType = num(p.get("contentType"), 0);
        JsonObject invoice = obj("billingId", billingId, "billId", p.get("billId"), "invoiceTitle", num(p.get("titleType"), 0),
                "invoiceType", invoiceType, "companyName", p.get("header"), "taxpayerID", p.get("titleNo"),
                "registerAddress", p.get("address"), "registerPhone", p.get("phone"), "openingBank", p.get("bank"),
                "bankAccount", p.get("bankNo"), "applicant", str(payer, "name"), "billingTime", System.currentTimeMillis(),
                "pdfUrl", invoiceType == 1 ? "/files/" + billingId + ".pdf" : "");
        arr("invoices").add(invoice);
        bill.addProperty("isBilling", 1);
        return ok(invoice);
    }

    /** A delete command to sync to a "04" lock; none for the others. */
    private static JsonObject deleteCmd(JsonObject lock, String pwd) {
        if (!"04".equals(str(lock, "lockModel"))) {
            return new JsonObject();
        }
        JsonObject sheet = sheet(lock, "02" + hex(pwd == null ? "" : pwd));
        return obj("sheetId", str(sheet, "sheetId"), "delPwdCmd", str(sheet, "cmd"), "lockMac", str(lock, "mac"));
    }

    // ---- store ----

    private static JsonObject savePassword(String tdId, String personId, String pwd, String limitEndTime) {
        remove("passwords", "tdId", tdId, "personId", personId);
        return add("passwords", obj("tdId", tdId, "personId", personId, "pwd", pwd, "limitEndTime", limitEndTime));
    }

    private static JsonObject sheet(JsonObject lock, String cmd) {
        return add("sheets", obj("sheetId", String.valueOf(arr("sheets").size() + 1), "tdId", str(lock, "tdId"), "cmd", cmd, "state", "waiting"));
    }

    private static JsonObject openLog(JsonObject lock, String personId) {
        return add("openLogs", obj("logId", "log" + (arr("openLogs").size() + 1), "tdId", str(lock, "tdId"), "personId", personId, "time", now()));
    }

    private static JsonObject add(String table, JsonObject row) {
        arr(table).add(row);
        return row;
    }

    private static JsonArray arr(String table) {
        if (!store.has(table)) {
            store.add(table, new JsonArray());
        }
        return store.getAsJsonArray(table);
    }

    /** Rows whose fields equal the field/value pairs; a null or empty value does not filter. */
    private static List<JsonObject> where(String table, String... fieldValues) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement element : arr(table)) {
            boolean match = true;
            for (int i = 0; i < fieldValues.length; i += 2) {
                String value = fieldValues[i + 1];
                match &= value == null || value.isEmpty() || value.equals(str(element.getAsJsonObject(), fieldValues[i]));
            }
            if (match) {
                rows.add(element.getAsJsonObject());
            }
        }
        return rows;
    }

    /** The first row matching all pairs; null when a value is missing. */
    private static JsonObject one(String table, String... fieldValues) {
        for (int i = 1; i < fieldValues.length; i += 2) {
            if (fieldValues[i] == null || fieldValues[i].isEmpty()) {
                return null;
            }
        }
        List<JsonObject> rows = where(table, fieldValues);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static JsonObject remove(String table, String... fieldValues) {
        JsonObject row = one(table, fieldValues);
        arr(table).remove(row);
        return row;
    }

    /** Page "page" (from 1) of "pageSize" rows, all rows when no size is given. */
    private static JsonObject page(List<JsonObject> rows, Map<String, String> p) {
        int size = Math.max(num(p.get("pageSize"), rows.size()), 1);
        int from = Math.min((Math.max(num(p.get("page"), 1), 1) - 1) * size, rows.size());
        return obj("list", array(rows.subList(from, Math.min(from + size, rows.size()))), "total", rows.size());
    }

    private static JsonArray array(List<JsonObject> rows) {
        JsonArray array = new JsonArray();
        rows.forEach(array::add);
        return array;
    }

    private static JsonObject obj(Object... fieldValues) {
        JsonObject row = new JsonObject();
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.add((String) fieldValues[i], GSON.toJsonTree(fieldValues[i + 1]));
        }
        return row;
    }

    private static JsonObject pick(JsonObject row, String... fields) {
        JsonObject copy = new JsonObject();
        for (String field : fields) {
            copy.add(field, row.get(field));
        }
        return copy;
    }

    private static String str(JsonObject row, String field) {
        JsonElement value = row == null ? null : row.get(field);
        return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    private static int num(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String hex(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes(UTF_8)) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static JsonObject ok(Object data) {
        return result(true, data, "");
    }

    private static JsonObject fail(int code, String message) {
        JsonObject result = result(false, null, message);
        result.addProperty("errorCode", code);
        return result;
    }

    private static JsonObject result(boolean success, Object data, String message) {
        return obj("success", success, "data", data, "message", message, "time", now());
    }

    // ---- files ----

    private static byte[] pdf(String name) {
        String text = "BT /F1 18 Tf 40 120 Td (Invoice " + name.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objects = {
                "<</Type/Catalog/Pages 2 0 R>>",
                "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 200]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
                "<</Length " + text.length() + ">>stream\n" + text + "\nendstream",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(ISO_8859_1);
    }

    private static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(path.hashCode() & 0x7f7f7f));
        g.fillRect(0, 0, 160, 90);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
