// Stand-in for the Ding box REST server (https://sdk-api.pillbox.example/1.5/, web pages on
// https://sdk-web.pillbox.example/1.5/, firmware on http://dl.firmware-host.example/).
package com.evrodor.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Listens where stubs/hosts puts the Ding box hosts (port 443 with the certificate in
 * stubs/stubs.jks; the firmware host on port 80). Replies are {"code":int,"data":T}. Every call but
 * the user token needs a "Token" header of a user the server knows. It keeps users, boxes, their
 * tokens, plans, records, settings, profiles and firmware in memory.
 *
 * The user token call (appSecret, appUserId) is always refused: the server cannot check an app
 * secret, and none is made. A user is known only through {@link #addUser}, whose token the host
 * has saved in the SDK's local config.
 */
public class DingServer {

    public static final String API_HOST = "sdk-api.pillbox.example";
    public static final String FIRMWARE_HOST = "dl.firmware-host.example";
    private static final String API = "/1.5/";

    private final HttpsServer server;
    private HttpServer firmwareServer;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();

    /** token -> user id */
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, JsonObject> profiles = new HashMap<>();
    /** user id -> the number the family calls name the user by */
    private final Map<String, Integer> userNumbers = new HashMap<>();
    /** family applications: familyApplyId, sender, receiver (user ids), receiverMobile, processResult (1 waiting, 2 accepted, 3 refused) */
    private final List<JsonObject> familyApplies = new ArrayList<>();
    /** provinces with their cities */
    private final JsonArray districts = new JsonArray();
    /** mobile number -> the code texted to it */
    private final Map<String, String> authCodes = new HashMap<>();
    /** user id -> family member user id -> notification on */
    private final Map<String, Map<String, Boolean>> families = new HashMap<>();
    /** hwid -> box */
    private final Map<String, Box> boxes = new LinkedHashMap<>();
    /** hwids of the boxes with their own SIM (GPRS) the server knows */
    private final List<String> gprsBoxes = new ArrayList<>();
    private final List<JsonObject> medicines = new ArrayList<>();
    /** firmware name -> bytes; the newest is offered */
    private final Map<String, byte[]> firmware = new LinkedHashMap<>();
    private String latestFirmware;
    private int nextId = 1000;
    /** The path of every call served, in order. */
    public final List<String> calls = new ArrayList<>();

    static class Box {
        String hwid;
        String owner;
        String lastOwner;
        String mboxToken;
        int bindTime;
        String nickname;
        String hwProdId;
        String fwVer;
        int soundSwitch = 1;
        int remindTimeLength;
        int mplanId;
        String mplanStartTime;
        String mplanEndTime;
        int mboxUpdatedTime;
        int mplanUpdatedTime;
        int mrecordUpdatedTime;
        final List<JsonObject> plans = new ArrayList<>();
        final List<JsonObject> records = new ArrayList<>();
    }

    /** A refusal answered with its own code. */
    static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public DingServer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(API_HOST), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext(API, this::serve);
        server.createContext("/", this::web);
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(new File(System.getProperty("javax.net.ssl.trustStore", "stubs/stubs.jks")))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    public DingServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        if (firmwareServer != null) {
            firmwareServer.stop(0);
        }
    }

    /** A user of the host app, known to the server by the token the host saved for the SDK. */
    public synchronized void addUser(String userId, String token) {
        users.put(token, userId);
    }

    /** A box with its own SIM (GPRS), known to the server by its hwid (as its maker registered it); a user binds it over GPRS. */
    public synchronized void addGprsBox(String hwid) {
        gprsBoxes.add(hwid);
    }

    /** A medicine the search finds. */
    public synchronized void addMedicine(String name, String vender) {
        JsonObject m = new JsonObject();
        m.addProperty("medicineId", nextId++);
        m.addProperty("medicineName", name);
        m.addProperty("sourceType", 1);
        JsonObject info = new JsonObject();
        info.addProperty("venderName", vender);
        info.addProperty("prescType", 1);
        m.add("mwMedicineInfo", info);
        medicines.add(m);
    }

    /** Firmware the server offers to boxes with an older version ("major.minor"), served on the firmware host. */
    public synchronized void addFirmware(String version, byte[] zip) throws Exception {
        firmware.put(version, zip);
        latestFirmware = version;
        if (firmwareServer == null) {
            firmwareServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(FIRMWARE_HOST), 80), 0);
            firmwareServer.createContext("/", this::download);
            firmwareServer.start();
        }
    }

    public synchronized String ownerOf(String hwid) {
        Box box = boxes.get(hwid);
        return box == null ? null : box.owner;
    }

    public synchronized int planCount(String hwid) {
        Box box = boxes.get(hwid);
        return box == null ? 0 : box.plans.size();
    }

    public synchronized String boxSetting(String hwid, String name) {
        Box box = boxes.get(hwid);
        if (box == null) {
            return null;
        }
        switch (name) {
            case "nickname": return box.nickname;
            case "soundSwitch": return String.valueOf(box.soundSwitch);
            case "remindTimeLength": return String.valueOf(box.remindTimeLength);
            case "mboxToken": return box.mboxToken;
            default: return null;
        }
    }

    /** A user's profile as saved on their account (profileName, mobileNum, ...). */
    public synchronized void setProfile(String userId, JsonObject profile) {
        profiles.put(userId, profile.deepCopy());
    }

    /** Another user's phone asks a user, by mobile number, to become family (family/member-apply/add). */
    public synchronized void applyFamily(String fromUserId, String mobileNum) throws Exception {
        familyApply(fromUserId, mobileNum);
    }

    /** Two users already family, each with the other's notifications on. */
    public synchronized void addFamily(String userId, String memberUserId) {
        familyOf(userId).put(memberUserId, true);
        familyOf(memberUserId).put(userId, true);
    }

    /** A dose on a user's own box (made if new) as her phone synced it: plan time "yyyy-MM-dd HH:mm:ss", medicationStatus 1-5. */
    public synchronized void addDose(String userId, String hwid, String planTime, int medicationStatus) {
        Box box = boxes.get(hwid);
        if (box == null) {
            box = new Box();
            box.hwid = hwid;
            box.owner = userId;
            boxes.put(hwid, box);
        }
        JsonObject r = new JsonObject();
        r.addProperty("planTime", planTime);
        r.addProperty("medicationStatus", medicationStatus);
        box.records.add(r);
    }

    /** A province and its cities, as the profile's city picker lists them. */
    public synchronized void addDistrict(String province, String... cities) {
        JsonObject d = new JsonObject();
        d.addProperty("province", province);
        JsonArray c = new JsonArray();
        for (String city : cities) {
            c.add(city);
        }
        d.add("cities", c);
        districts.add(d);
    }

    /** The last code texted to a mobile number, or null. */
    public synchronized String textedCode(String mobileNum) {
        return authCodes.get(mobileNum);
    }

    /** Whether two users are family, and whether the first has the second's notifications on. */
    public synchronized Boolean familyNotification(String userId, String memberUserId) {
        Map<String, Boolean> members = families.get(userId);
        return members == null ? null : members.get(memberUserId);
    }

    /** The profile a user saved, or null. */
    public synchronized JsonObject profile(String userId) {
        JsonObject p = profiles.get(userId);
        return p == null ? null : p.deepCopy();
    }

    public synchronized List<JsonObject> records(String hwid) {
        Box box = boxes.get(hwid);
        return box == null ? new ArrayList<JsonObject>() : new ArrayList<>(box.records);
    }

    // ---- serving ----

    private void serve(HttpExchange ex) {
        JsonObject reply = new JsonObject();
        try {
            String path = ex.getRequestURI().getPath().substring(API.length());
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            JsonObject json = body.length == 0 ? new JsonObject()
                    : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonElement data;
            synchronized (this) {
                calls.add(path);
                if (path.equals("sdk/achieve-user-token")) {
                    throw new Refusal(304, "app secret cannot be verified");
                }
                String user = users.get(ex.getRequestHeaders().getFirst("Token"));
                if (user == null) {
                    throw new Refusal(301, "token invalid");
                }
                data = handle(path, user, query, json);
            }
            reply.addProperty("code", 0);
            reply.add("data", data == null ? JsonNull.INSTANCE : data);
        } catch (Refusal r) {
            reply.addProperty("code", r.code);
            reply.addProperty("msg", r.getMessage());
            if (r instanceof FirmwareOffer) {
                reply.add("data", ((FirmwareOffer) r).offer);
            }
        } catch (Exception e) {
            reply.addProperty("code", 500);
            reply.addProperty("msg", String.valueOf(e));
        }
        send(ex, 200, "application/json", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private JsonElement handle(String path, String user, Map<String, String> q, JsonObject body) throws Exception {
        // A box's hwid is its MAC in upper-case hex; the settings screens send it with colons.
        if (q.containsKey("hwid")) {
            q.put("hwid", q.get("hwid").replace(":", "").toUpperCase());
        }
        if (body.has("hwid") && !body.get("hwid").isJsonNull()) {
            body.addProperty("hwid", str(body, "hwid").replace(":", "").toUpperCase());
        }
        switch (path) {
            case "mbox/list": {
                JsonArray list = new JsonArray();
                for (Box box : boxes.values()) {
                    if (user.equals(box.owner)) {
                        list.add(boxJson(box));
                    }
                }
                return list;
            }
            case "sdk/achieve-mbox-bind-status": {
                JsonArray out = new JsonArray();
                for (JsonElement e : body.getAsJsonArray("mboxes")) {
                    String hwid = str(e.getAsJsonObject(), "hwid");
                    Box box = boxes.get(hwid);
                    int status = box == null || box.owner == null ? 2 : user.equals(box.owner) ? 1 : 3;
                    JsonObject s = new JsonObject();
                    s.addProperty("hwid", hwid);
                    s.addProperty("bindStatus", status);
                    out.add(s);
                }
                return out;
            }
            case "sdk/generate-mbox-token": {
                Box box = freeBox(str(body, "hwid"), user);
                box.mboxToken = newToken();
                box.bindTime = now();
                box.lastOwner = user;
                return boxToken(box);
            }
            case "sdk/achieve-mbox-token": {
                Box box = boxes.get(q.get("hwid"));
                if (box == null || !(user.equals(box.owner) || user.equals(box.lastOwner))) {
                    throw new Refusal(801, "no such box for this user");
                }
                return boxToken(box);
            }
            case "bind-mbox/bind": {
                Box box = boxes.get(str(body, "hwid"));
                if (box == null || !user.equals(box.lastOwner)) {
                    throw new Refusal(801, "no box token generated");
                }
                box.owner = user;
                if (box.nickname == null) {
                    // a new box is named after its address until the user renames it
                    box.nickname = "DingBox-" + box.hwid.substring(box.hwid.length() - 4);
                }
                box.fwVer = str(body, "firmwareVersion");
                box.hwProdId = str(body, "hwProdId");
                box.bindTime = body.get("bindTime").getAsInt();
                box.mboxUpdatedTime = now();
                return null;
            }
            case "sdk/gprs-bind-mbox": {
                String hwid = q.get("hwid");
                if (!gprsBoxes.contains(hwid)) {
                    throw new Refusal(805, "no GPRS box");
                }
                Box box = freeBox(hwid, user);
                if (box.nickname == null) {
                    box.nickname = "DingBox-" + hwid.substring(hwid.length() - 4);
                }
                // bound over its own SIM: the box takes the token the server gives it
                box.owner = user;
                box.lastOwner = user;
                box.hwProdId = "2_" + DingBoxDevice.GPRS_PID + "_1"; // vid_pid_hardware of the GPRS model
                box.mboxToken = newToken();
                box.bindTime = now();
                box.mboxUpdatedTime = now();
                return null;
            }
            case "sdk/unbind-user": {
                Box box = ownBox(str(body, "hwid"), user);
                box.owner = null;
                box.lastOwner = user;
                return null;
            }
            case "sdk/unbind-mbox": {
                Box box = boxes.get(str(body, "hwid"));
                if (box == null || box.mboxToken == null || !box.mboxToken.equals(str(body, "mboxToken"))) {
                    throw new Refusal(802, "box token does not match");
                }
                boxes.remove(box.hwid);
                return null;
            }
            case "mplan-item/list": {
                JsonArray out = new JsonArray();
                for (JsonObject p : ownBox(q.get("hwid"), user).plans) {
                    out.add(p);
                }
                return out;
            }
            case "mplan-item/plan-times/recommend": {
                JsonArray items = body.getAsJsonArray("mplanItems");
                for (JsonElement e : items) {
                    JsonObject p = e.getAsJsonObject();
                    // the dose times of a day, "HH:mm" as the plan list and its time page read them
                    p.add("planTimes", recommendTimes(p.get("frequency").getAsInt()));
                }
                return items;
            }
            case "mplan-item/add":
            case "mplan-item/update":
                return savePlans(ownBox(str(body, "hwid"), user), body);
            case "mplan-item/success/update": {
                Box box = null;
                for (JsonElement id : body.getAsJsonArray("mplanItemIds")) {
                    box = boxOfPlan(id.getAsInt(), user);
                }
                if (box == null) {
                    throw new Refusal(803, "no such plan");
                }
                box.mplanUpdatedTime = now();
                JsonObject mplan = new JsonObject();
                mplan.addProperty("mplanStartTime", box.mplanStartTime);
                mplan.addProperty("mplanEndTime", box.mplanEndTime);
                mplan.addProperty("updateTime", box.mplanUpdatedTime);
                JsonObject out = new JsonObject();
                out.add("mplan", mplan);
                return out;
            }
            case "mplan/stop": {
                Box box = ownBox(str(body, "hwid"), user);
                box.plans.clear();
                List<JsonObject> kept = new ArrayList<>();
                for (JsonObject r : box.records) {
                    if (r.get("medicationStatus").getAsInt() != 0) {
                        kept.add(r);
                    }
                }
                box.records.retainAll(kept);
                box.mplanId = 0;
                box.mplanStartTime = null;
                box.mplanEndTime = null;
                box.mplanUpdatedTime = now();
                return null;
            }
            case "mrecord/add": {
                Box box = ownBox(str(body, "hwid"), user);
                JsonArray out = new JsonArray();
                for (JsonElement e : body.getAsJsonArray("mrecords")) {
                    JsonObject in = e.getAsJsonObject();
                    JsonObject r = findRecord(box, in.get("mplanItemId").getAsInt(), str(in, "planTime"));
                    if (r == null) {
                        r = in.deepCopy();
                        r.addProperty("id", nextId++);
                        box.records.add(r);
                    }
                    r.add("medicationTime", in.get("medicationTime"));
                    r.add("medicationStatus", in.get("medicationStatus"));
                    r.addProperty("tongBuStatus", 1);
                    // the answer names each record by the client's own id, as the SDK marks its rows by it
                    JsonObject answer = r.deepCopy();
                    answer.add("id", in.get("id"));
                    out.add(answer);
                }
                box.mrecordUpdatedTime = now();
                return out;
            }
            case "mrecord/list": {
                Box box = ownBox(q.get("hwid"), user);
                JsonArray list = new JsonArray();
                for (JsonObject r : box.records) {
                    list.add(r);
                }
                JsonObject out = new JsonObject();
                out.add("mrecords", list);
                out.addProperty("mrecordUpdatedTime", box.mrecordUpdatedTime);
                return out;
            }
            case "mrecord/dates-status": {
                Box box = ownBox(q.get("hwid"), user);
                Map<String, Integer> dates = new LinkedHashMap<>();
                for (JsonObject r : box.records) {
                    String date = str(r, "planTime").substring(0, 10);
                    int status = r.get("medicationStatus").getAsInt();
                    Integer before = dates.get(date);
                    dates.put(date, before == null ? status : Math.max(before, status));
                }
                JsonArray out = new JsonArray();
                for (Map.Entry<String, Integer> d : dates.entrySet()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("medicationDate", d.getKey());
                    o.addProperty("dateStatus", d.getValue());
                    out.add(o);
                }
                return out;
            }
            case "medicine/search": {
                String name = q.get("medicineName");
                JsonArray found = new JsonArray();
                for (JsonObject m : medicines) {
                    if (name != null && str(m, "medicineName").contains(name)) {
                        found.add(m);
                    }
                }
                return page(found);
            }
            case "medicine/history": {
                JsonArray used = new JsonArray();
                for (Box box : boxes.values()) {
                    if (user.equals(box.owner)) {
                        for (JsonObject p : box.plans) {
                            used.add(p.get("medicine"));
                        }
                    }
                }
                return page(used);
            }
            case "medicine/add": {
                addMedicine(str(body, "medicineName"), "");
                JsonObject out = new JsonObject();
                out.add("medicineId", medicines.get(medicines.size() - 1).get("medicineId"));
                return out;
            }
            case "medicine/unit": {
                JsonObject out = new JsonObject();
                out.add("medicineUnit", gson.toJsonTree(new String[]{"片", "粒", "袋", "毫升", "支"}));
                return out;
            }
            case "promotion/pic": {
                JsonObject out = new JsonObject();
                out.add("unboundImgUrl", new JsonArray());
                out.add("noMplanImgUrl", new JsonArray());
                return out;
            }
            case "profile": {
                JsonObject p = profiles.get(user);
                return p == null ? new JsonObject() : p;
            }
            case "profile/update":
                profiles.put(user, body);
                return null;
            case "profile/location-info": {
                JsonObject out = new JsonObject();
                out.add("allDistricts", districts.deepCopy());
                out.addProperty("updatedTime", 1);
                return out;
            }
            case "profile/update-mobile-num": {
                // action 1 texts a code to the number (answered with code 2), action 2 checks it and saves the number
                String mobile = str(body, "mobileNum");
                JsonObject own = profiles.get(user);
                if (own != null && mobile.equals(str(own, "mobileNum"))) {
                    throw new Refusal(1, "already verified");
                }
                for (Map.Entry<String, JsonObject> p : profiles.entrySet()) {
                    if (!p.getKey().equals(user) && mobile.equals(str(p.getValue(), "mobileNum"))) {
                        throw new Refusal(4, "used by another user");
                    }
                }
                if (body.get("action").getAsInt() == 1) {
                    authCodes.put(mobile, String.format("%04d", random.nextInt(10000)));
                    throw new Refusal(2, "code sent");
                }
                if (!str(body, "authCode").equals(authCodes.get(mobile))) {
                    throw new Refusal(3, "wrong code");
                }
                authCodes.remove(mobile);
                if (own == null) {
                    own = new JsonObject();
                    profiles.put(user, own);
                }
                own.addProperty("mobileNum", mobile);
                return null;
            }
            case "family/notification": {
                // 1 while someone waits for this user's answer
                int waiting = 0;
                for (JsonObject a : familyApplies) {
                    if (user.equals(str(a, "receiver")) && a.get("processResult").getAsInt() == 1) {
                        waiting = 1;
                    }
                }
                JsonObject out = new JsonObject();
                out.addProperty("status", waiting);
                return out;
            }
            case "family/member-apply/add":
                familyApply(user, str(body, "mobileNum"));
                return null;
            case "family/member-apply/list": {
                JsonArray out = new JsonArray();
                for (JsonObject a : familyApplies) {
                    boolean sent = user.equals(str(a, "sender"));
                    int result = a.get("processResult").getAsInt();
                    // the sender sees its waiting and refused asks, the receiver the ones still to answer
                    if ((sent && result != 2) || (user.equals(str(a, "receiver")) && result == 1)) {
                        JsonObject o = new JsonObject();
                        o.addProperty("applyType", sent ? 1 : 2);
                        o.add("familyApplyId", a.get("familyApplyId"));
                        o.addProperty("senderName", profileName(str(a, "sender")));
                        o.addProperty("receiverName", a.has("receiver") ? profileName(str(a, "receiver")) : str(a, "receiverMobile"));
                        o.addProperty("processResult", result);
                        out.add(o);
                    }
                }
                return out;
            }
            case "family/member-apply/process": {
                for (JsonObject a : familyApplies) {
                    if (a.get("familyApplyId").getAsInt() == body.get("familyApplyId").getAsInt()
                            && user.equals(str(a, "receiver")) && a.get("processResult").getAsInt() == 1) {
                        boolean accept = body.get("action").getAsInt() == 1;
                        a.addProperty("processResult", accept ? 2 : 3);
                        if (accept) {
                            familyOf(user).put(str(a, "sender"), true);
                            familyOf(str(a, "sender")).put(user, true);
                        }
                        return null;
                    }
                }
                throw new Refusal(404, "no such application");
            }
            case "family/member/list": {
                JsonArray out = new JsonArray();
                for (Map.Entry<String, Boolean> m : familyOf(user).entrySet()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("memberUserId", userNumber(m.getKey()));
                    o.addProperty("profileName", profileName(m.getKey()));
                    o.addProperty("hasNotification", m.getValue() ? 1 : 0);
                    // the member's latest taken (or missed) dose on their boxes
                    JsonObject last = null;
                    for (Box box : boxes.values()) {
                        if (m.getKey().equals(box.owner)) {
                            for (JsonObject r : box.records) {
                                if (r.get("medicationStatus").getAsInt() != 0
                                        && (last == null || str(r, "planTime").compareTo(str(last, "planTime")) > 0)) {
                                    last = r;
                                }
                            }
                        }
                    }
                    o.addProperty("hasMrecord", last == null ? 0 : 1);
                    o.addProperty("lastMedicationStatus", last == null ? 0 : last.get("medicationStatus").getAsInt());
                    out.add(o);
                }
                return out;
            }
            case "family/member/setting": {
                Boolean on = familyOf(user).get(userByNumber(Integer.parseInt(q.get("memberUserId"))));
                if (on == null) {
                    throw new Refusal(404, "not family");
                }
                JsonObject out = new JsonObject();
                out.addProperty("enableNotification", on ? 1 : 0);
                return out;
            }
            case "family/member/update-setting": {
                String member = userByNumber(body.get("memberUserId").getAsInt());
                if (!familyOf(user).containsKey(member)) {
                    throw new Refusal(404, "not family");
                }
                familyOf(user).put(member, body.get("enableNotification").getAsInt() == 1);
                return null;
            }
            case "family/member/delete": {
                String member = userByNumber(body.get("memberUserId").getAsInt());
                familyOf(user).remove(member);
                familyOf(member).remove(user);
                return null;
            }
            case "sdk/version-check": {
                Box box = ownBox(q.get("hwid"), user);
                String current = q.get("firmwareVersion");
                if (latestFirmware == null || compareVersions(latestFirmware, current) <= 0) {
                    return null;
                }
                byte[] zip = firmware.get(latestFirmware);
                JsonObject out = new JsonObject();
                // The SDK reads these three as target version, MD5 and download file name.
                out.addProperty("updateContent", latestFirmware);
                out.addProperty("releaseDate", md5(zip));
                out.addProperty("md5", "dingbox_" + latestFirmware + ".zip");
                box.mboxUpdatedTime = now();
                throw new FirmwareOffer(out);
            }
            case "mbox-setting/update-setting": {
                Box box = ownBox(str(body, "hwid"), user);
                if (body.has("mboxName")) box.nickname = str(body, "mboxName");
                if (body.has("remindTimeLength")) box.remindTimeLength = body.get("remindTimeLength").getAsInt();
                if (body.has("soundSwitch")) box.soundSwitch = body.get("soundSwitch").getAsInt();
                if (body.has("firmwareVersion")) box.fwVer = str(body, "firmwareVersion");
                box.mboxUpdatedTime = now();
                JsonObject out = new JsonObject();
                out.addProperty("mboxUpdatedTime", box.mboxUpdatedTime);
                return out;
            }
            default:
                throw new Refusal(404, "no such call: " + path);
        }
    }

    /** A firmware answer: code 1 (optional update) with the offer as data. */
    static class FirmwareOffer extends Refusal {
        final JsonObject offer;

        FirmwareOffer(JsonObject offer) {
            super(1, "update available");
            this.offer = offer;
        }
    }

    /** member-apply/add: code 1 already family, 3 already waiting; a number no user has gets an invitation by text message. */
    private void familyApply(String user, String mobileNum) throws Exception {
        String receiver = null;
        for (Map.Entry<String, JsonObject> p : profiles.entrySet()) {
            if (mobileNum.equals(str(p.getValue(), "mobileNum"))) {
                receiver = p.getKey();
            }
        }
        if (receiver != null && familyOf(user).containsKey(receiver)) {
            throw new Refusal(1, "already family");
        }
        for (JsonObject a : familyApplies) {
            if (user.equals(str(a, "sender")) && mobileNum.equals(str(a, "receiverMobile"))
                    && a.get("processResult").getAsInt() == 1) {
                throw new Refusal(3, "already waiting");
            }
        }
        JsonObject a = new JsonObject();
        a.addProperty("familyApplyId", nextId++);
        a.addProperty("sender", user);
        if (receiver != null) {
            a.addProperty("receiver", receiver);
        }
        a.addProperty("receiverMobile", mobileNum);
        a.addProperty("processResult", 1);
        familyApplies.add(a);
    }

    private Map<String, Boolean> familyOf(String user) {
        Map<String, Boolean> m = families.get(user);
        if (m == null) {
            m = new LinkedHashMap<>();
            families.put(user, m);
        }
        return m;
    }

    private int userNumber(String user) {
        Integer n = userNumbers.get(user);
        if (n == null) {
            n = nextId++;
            userNumbers.put(user, n);
        }
        return n;
    }

    private String userByNumber(int number) {
        for (Map.Entry<String, Integer> e : userNumbers.entrySet()) {
            if (e.getValue() == number) {
                return e.getKey();
            }
        }
        return null;
    }

    private String profileName(String user) {
        JsonObject p = profiles.get(user);
        return p == null ? null : str(p, "profileName");
    }

    private JsonObject savePlans(Box box, JsonObject body) throws Exception {
        String startTime = str(body, "startTime");
        if (box.mplanId == 0) {
            box.mplanId = nextId++;
        }
        box.plans.clear();
        JsonArray plans = new JsonArray();
        String end = startTime;
        for (JsonElement e : body.getAsJsonArray("mplanItems")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            if (p.has("action") && p.get("action").getAsInt() == 3) {
                continue; // deleted in the edit
            }
            p.addProperty("mplanItemId", nextId++);
            p.addProperty("mplanId", box.mplanId);
            p.addProperty("status", 1);
            int days = p.has("mdctDays") ? p.get("mdctDays").getAsInt() : 1;
            String start = startTime != null ? startTime.substring(0, 10) : today();
            // the first and the last dose of the plan item, "yyyy-MM-dd HH:mm" as the SDK reads them
            List<String> times = new ArrayList<>();
            // the plan times ("HH:mm" as sent) on the first day, "yyyy-MM-dd HH:mm" as the box takes them
            JsonArray planTimes = new JsonArray();
            for (JsonElement t : p.getAsJsonArray("planTimes")) {
                times.add(t.getAsString());
                planTimes.add(start + " " + times.get(times.size() - 1));
            }
            p.add("planTimes", planTimes);
            Collections.sort(times);
            p.addProperty("mdctStartTime", start + (times.isEmpty() ? "" : " " + times.get(0)));
            p.addProperty("mdctEndTime", addDays(start, days - 1) + (times.isEmpty() ? "" : " " + times.get(times.size() - 1)));
            if (p.get("mdctEndTime").getAsString().compareTo(end == null ? "" : end) > 0) {
                end = p.get("mdctEndTime").getAsString();
            }
            box.plans.add(p);
            plans.add(p);
        }
        box.mplanStartTime = startTime != null ? startTime.substring(0, 10) : today();
        box.mplanEndTime = end != null ? end.substring(0, 10) : box.mplanStartTime;
        // One record per plan time per day, from the start day on. Doses taken (or missed) stay, as
        // mplan/stop keeps them; one at a time its plan item (named by its old id) still has is that
        // time's record.
        List<JsonObject> kept = new ArrayList<>();
        for (JsonObject r : box.records) {
            if (r.get("medicationStatus").getAsInt() != 0) {
                kept.add(r);
            }
        }
        box.records.retainAll(kept);
        JsonArray records = new JsonArray();
        for (JsonObject p : box.plans) {
            int days = p.has("mdctDays") ? p.get("mdctDays").getAsInt() : 1;
            for (int d = 0; d < days; d++) {
                String day = addDays(str(p, "mdctStartTime"), d);
                for (JsonElement t : p.getAsJsonArray("planTimes")) {
                    String time = t.getAsString();
                    String planTime = day + " " + time.substring(time.length() - 5);
                    JsonObject r = p.has("oldMplanItemId") ? findRecord(box, p.get("oldMplanItemId").getAsInt(), planTime) : null;
                    if (r == null) {
                        r = new JsonObject();
                        r.addProperty("id", nextId++);
                        r.addProperty("planTime", planTime);
                        r.addProperty("medicationTime", "");
                        r.addProperty("medicationStatus", 0);
                        r.addProperty("tongBuStatus", 1);
                        box.records.add(r);
                    }
                    r.add("mplanItemId", p.get("mplanItemId"));
                    records.add(r);
                }
            }
        }
        box.mplanUpdatedTime = now();
        box.mrecordUpdatedTime = now();
        JsonObject out = new JsonObject();
        out.add("mplanItems", plans);
        out.add("mrecords", records);
        return out;
    }

    private static JsonArray recommendTimes(int frequency) {
        String[][] times = {{"08:00"}, {"08:00", "18:00"}, {"08:00", "12:00", "18:00"},
                {"08:00", "12:00", "16:00", "20:00"}};
        JsonArray out = new JsonArray();
        for (String t : times[Math.max(1, Math.min(4, frequency)) - 1]) {
            out.add(t);
        }
        return out;
    }

    /** The box of that hwid, made on first sight; refused when another user has bound it. */
    private Box freeBox(String hwid, String user) throws Refusal {
        Box box = boxes.get(hwid);
        if (box != null && box.owner != null && !user.equals(box.owner)) {
            throw new Refusal(806, "box bound to another user");
        }
        if (box == null) {
            box = new Box();
            box.hwid = hwid;
            boxes.put(hwid, box);
        }
        return box;
    }

    private Box ownBox(String hwid, String user) throws Refusal {
        Box box = boxes.get(hwid);
        if (box == null || !user.equals(box.owner)) {
            throw new Refusal(801, "box not bound to this user");
        }
        return box;
    }

    private Box boxOfPlan(int planItemId, String user) {
        for (Box box : boxes.values()) {
            if (user.equals(box.owner)) {
                for (JsonObject p : box.plans) {
                    if (p.get("mplanItemId").getAsInt() == planItemId) {
                        return box;
                    }
                }
            }
        }
        return null;
    }

    private static JsonObject findRecord(Box box, int planItemId, String planTime) {
        for (JsonObject r : box.records) {
            if (r.get("mplanItemId").getAsInt() == planItemId && str(r, "planTime").equals(planTime)) {
                return r;
            }
        }
        return null;
    }

    private static JsonObject page(JsonArray medicines) {
        JsonObject out = new JsonObject();
        out.add("medicines", medicines);
        JsonObject navi = new JsonObject();
        navi.addProperty("isLast", 1);
        out.add("pageNavi", navi);
        return out;
    }

    private JsonObject boxToken(Box box) {
        JsonObject out = new JsonObject();
        out.addProperty("mboxToken", box.mboxToken);
        out.addProperty("bindTime", box.bindTime);
        return out;
    }

    private JsonObject boxJson(Box box) {
        JsonObject o = new JsonObject();
        o.addProperty("hwid", box.hwid);
        o.addProperty("nickname", box.nickname);
        o.addProperty("mboxToken", box.mboxToken);
        o.addProperty("hwProdId", box.hwProdId);
        o.addProperty("fwVer", box.fwVer);
        o.addProperty("soundSwitch", box.soundSwitch);
        o.addProperty("remindTimeLength", box.remindTimeLength);
        o.addProperty("mplanId", box.mplanId);
        o.addProperty("mplanStartTime", box.mplanStartTime);
        o.addProperty("mplanEndTime", box.mplanEndTime);
        o.addProperty("mboxUpdatedTime", box.mboxUpdatedTime);
        o.addProperty("mplanUpdatedTime", box.mplanUpdatedTime);
        o.addProperty("mrecordUpdatedTime", box.mrecordUpdatedTime);
        return o;
    }

    /** The SDK's web pages (guide, FAQ, records): a page naming what was asked, for a known user. */
    private void web(HttpExchange ex) {
        String user;
        synchronized (this) {
            user = users.get(ex.getRequestHeaders().getFirst("Token"));
        }
        String page = "<html><body><h1>" + ex.getRequestURI().getPath() + "</h1>"
                + (user == null ? "<p>not signed in</p>" : "<p>user " + user + "</p>") + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange ex) {
        byte[] zip = null;
        synchronized (this) {
            for (Map.Entry<String, byte[]> f : firmware.entrySet()) {
                if (ex.getRequestURI().getPath().equals("/dingbox_" + f.getKey() + ".zip")) {
                    zip = f.getValue();
                }
            }
        }
        if (zip == null) {
            send(ex, 404, "text/plain", new byte[0]);
        } else {
            send(ex, 200, "application/zip", zip);
        }
    }

    // ---- helpers ----

    private String newToken() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static String addDays(String day, int days) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        c.setTime(f.parse(day));
        c.add(Calendar.DAY_OF_MONTH, days);
        return f.format(c.getTime());
    }

    static int compareVersions(String a, String b) {
        if (b == null || b.isEmpty()) {
            return 1;
        }
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int u = i < x.length ? Integer.parseInt(x[i]) : 0;
            int v = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (u != v) {
                return Integer.compare(u, v);
            }
        }
        return 0;
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) {
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                }
            }
        } catch (Exception ignored) {
        } finally {
            ex.close();
        }
    }
}
