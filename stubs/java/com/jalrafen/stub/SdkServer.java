/*
 * Stand-in for the pill-box SDK's server: TLS TCP (certificate in stubs/stubs.jks) on the address
 * and port the app's resources name (app_cfg_svr__tcp_server_*, ssl_tcp_port; stubs/hosts maps the
 * name to this machine). It reads the frames support.net.tcp writes (STX, 94-byte head, protobuf
 * body, ETX) and answers each with the same command and trace id, a result code and a body. It
 * keeps its accounts, pill-box settings with their alarms, records, friends and messages in memory,
 * and the pill boxes with their own SIM card (GPRS) it knows by serial number and ICCID.
 * Messages to a connected user are also pushed as command 113.
 * Commands with no case here are answered OK with no body; those the jobs send include 11 (the
 * user's config data, asked for by the SDK's main screen; nothing sets it, so there is none). The
 * feedback with its log (112) is not kept: only MemoBoxPushManager.process sends it, for the
 * server's push asking for the log, and nothing calls that.
 */
package com.jalrafen.stub;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.jalrafen.protocol.base.JalrafenMessage;
import com.jalrafen.protocol.base.JalrafenMessageHead;
import com.jalrafen.protocol.memobox.Account;
import com.jalrafen.protocol.memobox.MemoBox;
import com.jalrafen.protocol.memobox.Resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SdkServer {

    /** Result codes the client knows (RetCodes) */
    public static final int RET_OK = 0;
    public static final int RET_PSW_ERR = 5;
    public static final int RET_USER_NOT_FOUND = 6;
    public static final int RET_VERIFY_SIG_ERR = 7;
    public static final int RET_NOT_FRIEND = 9;
    public static final int RET_CAN_NOT_ADD_YOURSELF = 10;
    /** A serial number or ICCID no GPRS box of the service has */
    public static final int RET_MEMOBOX_NOT_FOUND = 11;
    public static final int RET_SETTING_UNCHANGED = 21;
    public static final int RET_INVALID_ARGUMENT = 22;

    private static final byte STX = 0x03;

    /** One user of the service */
    public static class User {
        public long uid;
        public String loginid;
        public byte[] password;
        public String sig;
        public Account.UserInfo info;
        /** Version of the pill-box settings; raised by every upload */
        public int settingVersion;
        public final List<MemoBox.MemoBoxSetting> boxes = new ArrayList<MemoBox.MemoBoxSetting>();
        public final List<MemoBox.MemoBoxRecord> records = new ArrayList<MemoBox.MemoBoxRecord>();
        /** Friend uid → (option, tag name) as this user set them */
        public final Map<Long, MemoBox.FriendInfo> friends = new LinkedHashMap<Long, MemoBox.FriendInfo>();
        public final List<MemoBox.MsgInfo> inbox = new ArrayList<MemoBox.MsgInfo>();
        public final List<MemoBox.RefillReminder> refills = new ArrayList<MemoBox.RefillReminder>();
    }

    /** The supervise states of a GPRS box as the 201 reply gives them to the asking user */
    public static final int SUPERVISED_BY_YOU = 2;
    public static final int SUPERVISED_BY_OTHER = 3;
    public static final int WAITING_ACCEPT = 4;
    /** Friend entries' supervised_status: the friend is looked after / was, until another took the box */
    public static final int SS_SUPERVISED = 1;
    public static final int SS_SUPERVISED_BUT_UNAVAILABLE = 5;
    /** Seconds the person at a GPRS box has to accept a request */
    public static final int ACCEPT_TIME_WINDOW = 600;

    /**
     * A pill box with its own SIM (GPRS), known by its serial number. Its user is a virtual account
     * named by the serial number; a user who asks to look after it and is accepted at the box gets
     * that account as a supervised friend.
     */
    public static class GprsBox {
        public String serialNum;
        public User account;
        /** The user waiting for the box's answer (0: none) and since when (seconds) */
        long requesterUid;
        int requestTime;
    }

    private final Map<String, GprsBox> gprsBoxes = new LinkedHashMap<String, GprsBox>();

    private final ServerSocket serverSocket;
    private final Map<String, User> usersByLogin = new HashMap<String, User>();
    private final Map<Long, User> usersByUid = new HashMap<Long, User>();
    private final Map<Long, OutputStream> connections = new HashMap<Long, OutputStream>();
    /** Friend requests "from>to" → the token the receiver accepts with */
    private final Map<String, String> pendingRequests = new HashMap<String, String>();
    private final SecureRandom random = new SecureRandom();
    // uids are never given twice in a process, as a real server never reuses one: a phone keeps
    // its data of an uid (the SDK's database is named by it) across servers started in one JVM
    private static long nextUid = 20001;
    private long nextMsgSeq = 1;
    private volatile boolean closed;
    /** Seven-day box sets as made: set number → the ids of its boxes, Monday first */
    private final Map<Integer, List<ByteString>> sevenBoxSets = new HashMap<Integer, List<ByteString>>();
    /** Box firmware on offer: version → image, served over HTTP on FIRMWARE_HOST */
    public static final String FIRMWARE_HOST = "fw.pillbox.example";
    private final Map<String, byte[]> firmware = new LinkedHashMap<String, byte[]>();
    private HttpServer firmwareServer;

    /**
     * Listens on host:port (host resolved through the JVM's host settings) until close.
     */
    public SdkServer(String host, int port) throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        KeyStore ks = KeyStore.getInstance("JKS");
        InputStream in = new FileInputStream(new File("stubs/stubs.jks"));
        try {
            ks.load(in, "changeit".toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        ctx.init(kmf.getKeyManagers(), null, random);
        serverSocket = ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(host));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "sdk-server-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void close() throws IOException {
        closed = true;
        serverSocket.close();
        if (firmwareServer != null) {
            firmwareServer.stop(0);
        }
        synchronized (this) {
            for (OutputStream out : connections.values()) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            connections.clear();
        }
    }

    /** A seven-day box set the maker made: its number and the ids of its boxes, Monday first */
    public synchronized void addSevenBoxSet(int setNo, List<ByteString> members) {
        sevenBoxSets.put(setNo, new ArrayList<ByteString>(members));
    }

    /**
     * Box firmware the server offers (126) to boxes of the same kind (the version's third part)
     * that run another version; the image is downloaded from http://FIRMWARE_HOST/memobox/version.
     */
    public synchronized void addFirmware(String version, byte[] image) throws IOException {
        firmware.put(version, image);
        fileServer();
    }

    /**
     * The server's HTTP file host on FIRMWARE_HOST:80, started once: firmware images, and the
     * pictures of alarms (RESOURCE_HOST, the same address in stubs/hosts).
     */
    private synchronized void fileServer() throws IOException {
        if (firmwareServer == null) {
            firmwareServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(FIRMWARE_HOST), 80), 0);
            firmwareServer.createContext("/memobox/", this::downloadFirmware);
            firmwareServer.createContext(RESOURCE_PATH, this::resourceFile);
            firmwareServer.start();
        }
    }

    private void downloadFirmware(HttpExchange ex) throws IOException {
        byte[] image;
        synchronized (this) {
            image = firmware.get(ex.getRequestURI().getPath().substring("/memobox/".length()));
        }
        ex.sendResponseHeaders(image == null ? 404 : 200, image == null ? -1 : image.length);
        if (image != null) {
            ex.getResponseBody().write(image);
        }
        ex.close();
    }

    /** Pictures (alarms' pill photos and their thumbnails) the phones uploaded: md5 hex → file */
    public static final String RESOURCE_HOST = "res.pillbox.example";
    private static final String RESOURCE_PATH = "/resource/";
    private final Map<String, byte[]> resources = new HashMap<String, byte[]>();

    /** The picture uploaded under that md5 (hex), or null */
    public synchronized byte[] resource(String md5Hex) {
        return resources.get(md5Hex);
    }

    private static String hex(ByteString md5) {
        StringBuilder sb = new StringBuilder();
        for (byte b : md5.toByteArray()) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    private static Resource.WebResource webResource(ByteString md5) {
        return Resource.WebResource.newBuilder().setMd5(md5)
                .setUrl("http://" + RESOURCE_HOST + RESOURCE_PATH + hex(md5)).build();
    }

    /** The pictures the settings name that the server does not hold yet: the phone uploads them to these addresses */
    private List<Resource.WebResource> missingResources(List<MemoBox.MemoBoxSetting> boxes) throws IOException {
        Map<String, Resource.WebResource> missing = new LinkedHashMap<String, Resource.WebResource>();
        for (MemoBox.MemoBoxSetting box : boxes) {
            for (MemoBox.AlarmSetting alarm : box.getAlarmListList()) {
                for (MemoBox.AlarmDesc desc : alarm.getAlarmDescList()) {
                    for (ByteString md5 : Arrays.asList(desc.getImageMd5(), desc.getThumbnailMd5())) {
                        if (!md5.isEmpty() && !resources.containsKey(hex(md5))) {
                            missing.put(hex(md5), webResource(md5));
                        }
                    }
                }
            }
        }
        if (!missing.isEmpty()) {
            fileServer();
        }
        return new ArrayList<Resource.WebResource>(missing.values());
    }

    /** 164: where to download a picture the server holds */
    private Reply webDownloadResource(JalrafenMessageHead head, Resource.WebDownloadResourceReq req) {
        if (signedIn(head, req.getSig()) == null) {
            return reply(RET_VERIFY_SIG_ERR);
        }
        if (!resources.containsKey(hex(req.getMd5()))) {
            return reply(RET_INVALID_ARGUMENT);
        }
        return reply(Resource.WebDownloadResourceRsp.newBuilder().setWebResource(webResource(req.getMd5())).build());
    }

    /** A picture's address: POST uploads the file (raw body), GET downloads it */
    private void resourceFile(HttpExchange ex) throws IOException {
        String md5 = ex.getRequestURI().getPath().substring(RESOURCE_PATH.length());
        if ("POST".equals(ex.getRequestMethod())) {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                file.write(buf, 0, n);
            }
            synchronized (this) {
                resources.put(md5, file.toByteArray());
            }
            ex.sendResponseHeaders(200, -1);
        } else {
            byte[] file;
            synchronized (this) {
                file = resources.get(md5);
            }
            ex.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            if (file != null) {
                ex.getResponseBody().write(file);
            }
        }
        ex.close();
    }

    public synchronized User user(String loginid) {
        return usersByLogin.get(loginid);
    }

    /** The service's own notice to a user (message type 1): a dialog described by JSON */
    public synchronized void pushDialog(String loginid, String json) throws IOException {
        User to = usersByLogin.get(loginid);
        deliver(to, MemoBox.MsgInfo.newBuilder()
                .setMsgType(MemoBox.emMsgType.MT_PUSH_DIALOG)
                .setToUid(to.uid)
                .setSentTime((int) (System.currentTimeMillis() / 1000))
                .setExtraInfo(ByteString.copyFromUtf8(json)));
    }

    /** The service's notice of a new app version (message type 9) */
    public synchronized void pushAppVersion(String loginid, String description, String downloadUrl) throws IOException {
        User to = usersByLogin.get(loginid);
        deliver(to, MemoBox.MsgInfo.newBuilder()
                .setMsgType(MemoBox.emMsgType.MT_APP_VERSION)
                .setToUid(to.uid)
                .setSentTime((int) (System.currentTimeMillis() / 1000))
                .setExtraInfo(MemoBox.AppVersionInfo.newBuilder().setDescription(description).setDownloadUrl(downloadUrl).build().toByteString()));
    }

    private void accept() {
        while (!closed) {
            try {
                final Socket socket = serverSocket.accept();
                Thread reader = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "sdk-server-conn");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                if (!closed) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (!closed) {
                byte stx = in.readByte();
                if (stx != STX) {
                    continue;
                }
                int pkgLen = in.readInt();
                byte[] frame = new byte[pkgLen];
                frame[0] = stx;
                frame[1] = (byte) (pkgLen >>> 24);
                frame[2] = (byte) (pkgLen >>> 16);
                frame[3] = (byte) (pkgLen >>> 8);
                frame[4] = (byte) pkgLen;
                in.readFully(frame, 5, pkgLen - 5);
                JalrafenMessageHead head = new JalrafenMessageHead();
                head.parseFrom(new ByteArrayInputStream(frame, 1, JalrafenMessageHead.getHeadLen()));
                int bodyStart = 1 + JalrafenMessageHead.getHeadLen();
                byte[] body = Arrays.copyOfRange(frame, bodyStart, pkgLen - 1);
                Reply reply;
                synchronized (this) {
                    reply = handle(head, body, out);
                }
                if (reply != null) {
                    write(out, head, reply.ret, reply.body);
                }
            }
        } catch (IOException e) {
            // connection closed by the client
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static class Reply {
        final int ret;
        final byte[] body;

        Reply(int ret, Message body) {
            this.ret = ret;
            this.body = body == null ? new byte[0] : body.toByteArray();
        }
    }

    private static Reply reply(int ret) {
        return new Reply(ret, null);
    }

    private static Reply reply(Message body) {
        return new Reply(RET_OK, body);
    }

    private void write(OutputStream out, JalrafenMessageHead requestHead, int ret, byte[] body) throws IOException {
        JalrafenMessageHead head = new JalrafenMessageHead();
        head.setUID(requestHead.getUID());
        head.setAPPID(requestHead.getAPPID());
        head.setDeviceMD5(requestHead.getDeviceMD5());
        head.setCommand(requestHead.getCommand());
        head.setSubCmd(requestHead.getSubCmd());
        head.setTraceID(requestHead.getTraceID());
        head.setResult((byte) ret);
        head.setPkgLen(JalrafenMessageHead.getHeadLen() + body.length + 2);
        byte[] frame = new JalrafenMessage(head, body).toBytes();
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }

    /** The connection now serves this user only */
    private void connect(User user, OutputStream out) {
        connections.values().removeAll(Collections.singleton(out));
        connections.put(user.uid, out);
    }

    private String newSig() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    private User signedIn(JalrafenMessageHead head, String sig) {
        User user = usersByUid.get(head.getUID());
        if (user == null || user.sig == null || !user.sig.equals(sig)) {
            return null;
        }
        return user;
    }

    private Reply handle(JalrafenMessageHead head, byte[] body, OutputStream out) throws IOException {
        int cmd = head.getCommand() & 0xFFFF;
        switch (cmd) {
            case 2:
            case 16:
            case 20000:
                return login(cmd, Account.LoginReq.parseFrom(body), out);
            case 3: {
                Account.VerifySigReq req = Account.VerifySigReq.parseFrom(body);
                User user = signedIn(head, req.getSig());
                if (user == null) {
                    return reply(RET_VERIFY_SIG_ERR);
                }
                connect(user, out);
                return reply(RET_OK);
            }
            case 9: {
                User user = signedIn(head, Account.LogoutReq.parseFrom(body).getSig());
                if (user == null) {
                    return reply(RET_VERIFY_SIG_ERR);
                }
                user.sig = null;
                connections.remove(user.uid);
                return reply(RET_OK);
            }
            case 4: {
                Account.ChangePasswordReq req = Account.ChangePasswordReq.parseFrom(body);
                User user = signedIn(head, req.getSig());
                if (user == null) {
                    return reply(RET_VERIFY_SIG_ERR);
                }
                if (!Arrays.equals(user.password, req.getOldPassword().toByteArray())) {
                    return reply(RET_PSW_ERR);
                }
                user.password = req.getNewPassword().toByteArray();
                user.sig = newSig();
                return reply(Account.ChangePasswordRsp.newBuilder().setNewSig(user.sig).build());
            }
            case 5: {
                Account.SetUserInfoReq req = Account.SetUserInfoReq.parseFrom(body);
                User user = signedIn(head, req.getSig());
                if (user == null) {
                    return reply(RET_VERIFY_SIG_ERR);
                }
                user.info = user.info.toBuilder().mergeFrom(req.getUserInfo()).build();
                return reply(RET_OK);
            }
            case 6: {
                Account.QueryUserInfoReq req = Account.QueryUserInfoReq.parseFrom(body);
                if (signedIn(head, req.getSig()) == null) {
                    return reply(RET_VERIFY_SIG_ERR);
                }
                User found = req.hasUid() ? usersByUid.get(req.getUid()) : findByAccountId(req.getAccountid());
                if (found == null) {
                    return reply(RET_USER_NOT_FOUND);
                }
                return reply(Account.QueryUserInfoRsp.newBuilder().setUid(found.uid).setUserInfo(found.info).build());
            }
            case 12: {
                Account.VerifyPasswordReq req = Account.VerifyPasswordReq.parseFrom(body);
                User user = signedIn(head, req.getSig());
                if (user == null) {
                    return reply(RET_VERIFY_SIG_ERR);
                }
                return reply(Arrays.equals(user.password, req.getOldPassword().toByteArray()) ? RET_OK : RET_PSW_ERR);
            }
            case 100:
                return friendList(head, MemoBox.GetFriendListReq.parseFrom(body));
            case 101:
            case 200:
                return addFriend(head, MemoBox.AddFriendReq.parseFrom(body));
            case 102:
                return delFriend(head, MemoBox.DelFriendReq.parseFrom(body));
            case 103:
                return setFriendInfo(head, MemoBox.SetFriendInfoReq.parseFrom(body));
            case 110:
                return getMessages(head, MemoBox.GetMsgReq.parseFrom(body));
            case 111:
                return sendMessages(head, MemoBox.SendMsgReq.parseFrom(body));
            case 122:
                return uploadSetting(head, MemoBox.UploadMemoBoxSettingReq.parseFrom(body));
            case 164:
                return webDownloadResource(head, Resource.WebDownloadResourceReq.parseFrom(body));
            case 123:
                return downloadSetting(head, MemoBox.DownloadMemoBoxSettingReq.parseFrom(body));
            case 120:
                return pair(head, MemoBox.PairMemoBoxReq.parseFrom(body));
            case 121:
                return unpair(head, MemoBox.UnpairMemoBoxReq.parseFrom(body));
            case 201:
                return superviseMemoBox(head, MemoBox.SuperviseMemoBoxReq.parseFrom(body));
            case 202:
                return querySim(head, MemoBox.QuerySimReq.parseFrom(body));
            case 126:
                return firmwareFor(MemoBox.UpdateMemoBoxRomReq.parseFrom(body).getFirmwareVersion());
            case 127: {
                MemoBox.QueryMemoBoxReq req = MemoBox.QueryMemoBoxReq.parseFrom(body);
                User user = signedIn(head, req.getSig());
                if (user == null) {
                    return reply(RET_VERIFY_SIG_ERR);
                }
                User target = req.hasUid() ? usersByUid.get(req.getUid()) : user;
                if (target == null) {
                    return reply(RET_USER_NOT_FOUND);
                }
                return reply(MemoBox.QueryMemoBoxRsp.newBuilder().addAllMemoBoxList(target.boxes).build());
            }
            case 140:
                return uploadRecords(head, MemoBox.UploadMemoBoxRecordReq.parseFrom(body));
            case 141:
                return downloadRecords(head, MemoBox.DownloadMemoBoxRecordReq.parseFrom(body));
            case 142: {
                MemoBox.UploadRefillReminderReq req = MemoBox.UploadRefillReminderReq.parseFrom(body);
                User user = signedIn(head, req.getSig());
                if (user == null) {
                    return reply(RET_VERIFY_SIG_ERR);
                }
                user.refills.clear();
                user.refills.addAll(req.getRefillRemindersList());
                return reply(RET_OK);
            }
            case 143: {
                MemoBox.DownloadRefillReminderReq req = MemoBox.DownloadRefillReminderReq.parseFrom(body);
                User user = signedIn(head, req.getSig());
                if (user == null) {
                    return reply(RET_VERIFY_SIG_ERR);
                }
                return reply(MemoBox.DownloadRefillReminderRsp.newBuilder().addAllRefillReminders(user.refills).build());
            }
            default:
                // commands no job reads back (see the note at the top): accepted
                return reply(RET_OK);
        }
    }

    private Reply login(int cmd, Account.LoginReq req, OutputStream out) {
        String loginid = req.getLoginid();
        byte[] password = req.getPassword().toByteArray();
        User user = usersByLogin.get(loginid);
        if (cmd == 16) {
            if (user != null) {
                return reply(RET_INVALID_ARGUMENT);
            }
            user = newUser(loginid, password, req);
        } else if (user == null) {
            if (cmd == 2) {
                return reply(RET_USER_NOT_FOUND);
            }
            // SDK register: the host's key makes the account on first use
            user = newUser(loginid, password, req);
        } else if (!Arrays.equals(user.password, password)) {
            return reply(RET_PSW_ERR);
        }
        user.sig = newSig();
        connect(user, out);
        return reply(Account.LoginRsp.newBuilder().setUid(user.uid).setSig(user.sig).setUserInfo(user.info).build());
    }

    private User newUser(String loginid, byte[] password, Account.LoginReq req) {
        User user = new User();
        user.uid = nextUid++;
        user.loginid = loginid;
        user.password = password;
        Account.UserInfo.Builder info = Account.UserInfo.newBuilder()
                .setNickName(req.hasNickName() ? req.getNickName() : loginid)
                .setRegisterTime((int) (System.currentTimeMillis() / 1000))
                .setHealthid(user.uid)
                .setLoginType(req.getLogintype());
        if (req.getLogintype() == Account.emLoginType.LT_EMAIL) {
            info.setEmail(loginid);
        } else if (req.getLogintype() == Account.emLoginType.LT_PHONE) {
            info.setTel(loginid);
        }
        user.info = info.build();
        usersByLogin.put(loginid, user);
        usersByUid.put(user.uid, user);
        return user;
    }

    private User findByAccountId(String accountid) {
        for (User user : usersByUid.values()) {
            if (accountid.equals(user.loginid) || accountid.equals(user.info.getEmail())
                    || accountid.equals(user.info.getTel()) || accountid.equals(String.valueOf(user.info.getHealthid()))) {
                return user;
            }
        }
        return null;
    }

    private MemoBox.FriendInfo friendInfo(User friend, MemoBox.FriendInfo settings) {
        MemoBox.FriendInfo.Builder b = MemoBox.FriendInfo.newBuilder()
                .setUid(friend.uid)
                .setHealthid(friend.info.getHealthid())
                .setNickName(friend.info.getNickName())
                .setEmail(friend.info.getEmail())
                .setTel(friend.info.getTel());
        if (settings != null) {
            b.setOption(settings.getOption()).setTagName(settings.getTagName()).setSupervisedStatus(settings.getSupervisedStatus());
        }
        return b.build();
    }

    private Reply friendList(JalrafenMessageHead head, MemoBox.GetFriendListReq req) {
        User user = signedIn(head, req.getSig());
        if (user == null) {
            return reply(RET_VERIFY_SIG_ERR);
        }
        MemoBox.GetFriendListRsp.Builder rsp = MemoBox.GetFriendListRsp.newBuilder();
        for (Map.Entry<Long, MemoBox.FriendInfo> e : user.friends.entrySet()) {
            User friend = usersByUid.get(e.getKey());
            if (friend != null) {
                rsp.addFriendList(friendInfo(friend, e.getValue()));
            }
        }
        return reply(rsp.build());
    }

    private Reply addFriend(JalrafenMessageHead head, MemoBox.AddFriendReq req) throws IOException {
        User user = signedIn(head, req.getSig());
        if (user == null) {
            return reply(RET_VERIFY_SIG_ERR);
        }
        User friend = findByAccountId(req.getAccountid());
        if (friend == null) {
            return reply(RET_USER_NOT_FOUND);
        }
        if (friend == user) {
            return reply(RET_CAN_NOT_ADD_YOURSELF);
        }
        String request = friend.uid + ">" + user.uid;
        if (req.hasFriendSig() && req.getFriendSig().equals(pendingRequests.get(request))) {
            // accepting the friend's request: both are friends now, the requester is told (type 4)
            pendingRequests.remove(request);
            user.friends.put(friend.uid, MemoBox.FriendInfo.newBuilder().setUid(friend.uid).build());
            friend.friends.put(user.uid, MemoBox.FriendInfo.newBuilder().setUid(user.uid).build());
            deliver(friend, message(user, friend, MemoBox.emMsgType.MT_ACCEPT_FRIEND, req.getMsgText()));
        } else {
            // a request: the other user gets it as message type 3 carrying the token to accept with
            String token = newSig();
            pendingRequests.put(user.uid + ">" + friend.uid, token);
            deliver(friend, message(user, friend, MemoBox.emMsgType.MT_ADD_FRIEND, req.getMsgText()).setExpandText(token));
        }
        return reply(RET_OK);
    }

    private MemoBox.MsgInfo.Builder message(User from, User to, MemoBox.emMsgType type, String text) {
        return MemoBox.MsgInfo.newBuilder()
                .setMsgType(type)
                .setFromUid(from.uid)
                .setFromAccountid(String.valueOf(from.info.getHealthid()))
                .setFromNickname(from.info.getNickName())
                .setToUid(to.uid)
                .setSentTime((int) (System.currentTimeMillis() / 1000))
                .setMsgText(text);
    }

    private Reply delFriend(JalrafenMessageHead head, MemoBox.DelFriendReq req) {
        User user = signedIn(head, req.getSig());
        if (user == null) {
            return reply(RET_VERIFY_SIG_ERR);
        }
        if (user.friends.remove(req.getUid()) == null) {
            return reply(RET_NOT_FRIEND);
        }
        User friend = usersByUid.get(req.getUid());
        if (friend != null && req.getDelEachOther()) {
            friend.friends.remove(user.uid);
        }
        return reply(RET_OK);
    }

    private Reply setFriendInfo(JalrafenMessageHead head, MemoBox.SetFriendInfoReq req) {
        User user = signedIn(head, req.getSig());
        if (user == null) {
            return reply(RET_VERIFY_SIG_ERR);
        }
        if (!user.friends.containsKey(req.getUid())) {
            return reply(RET_NOT_FRIEND);
        }
        user.friends.put(req.getUid(), user.friends.get(req.getUid()).toBuilder().setUid(req.getUid())
                .setOption(req.getOption()).setTagName(req.getTagName()).build());
        return reply(RET_OK);
    }

    /** Stores the message for its receiver and pushes it (113) when the receiver is connected */
    private void deliver(User to, MemoBox.MsgInfo.Builder msg) throws IOException {
        MemoBox.MsgInfo info = msg.setMsgSeq(nextMsgSeq++).build();
        to.inbox.add(info);
        OutputStream out = connections.get(to.uid);
        if (out != null) {
            JalrafenMessageHead head = new JalrafenMessageHead();
            head.setUID(to.uid);
            head.setCommand((short) 113);
            try {
                write(out, head, RET_OK, info.toByteArray());
            } catch (IOException e) {
                connections.remove(to.uid);
            }
        }
    }

    private Reply getMessages(JalrafenMessageHead head, MemoBox.GetMsgReq req) {
        User user = signedIn(head, req.getSig());
        if (user == null) {
            return reply(RET_VERIFY_SIG_ERR);
        }
        MemoBox.GetMsgRsp.Builder rsp = MemoBox.GetMsgRsp.newBuilder();
        for (MemoBox.MsgInfo msg : user.inbox) {
            if (msg.getMsgSeq() > req.getMaxMsgSeq()) {
                rsp.addMsgList(msg);
            }
        }
        return reply(rsp.build());
    }

    private Reply sendMessages(JalrafenMessageHead head, MemoBox.SendMsgReq req) throws IOException {
        User user = signedIn(head, req.getSig());
        if (user == null) {
            return reply(RET_VERIFY_SIG_ERR);
        }
        for (MemoBox.MsgInfo msg : req.getMsgListList()) {
            // to_uid 0: to every friend of the sender
            List<Long> targets = msg.getToUid() != 0 ? Collections.singletonList(msg.getToUid())
                    : new ArrayList<Long>(user.friends.keySet());
            for (Long uid : targets) {
                User to = usersByUid.get(uid);
                if (to != null && to.friends.containsKey(user.uid)) {
                    deliver(to, msg.toBuilder().setToUid(uid).setFromNickname(user.info.getNickName()));
                }
            }
        }
        return reply(RET_OK);
    }

    /** The user whose settings a request names: the sender or (uid set) a friend of the sender */
    private User target(User user, boolean hasUid, long uid) {
        if (!hasUid || uid == user.uid) {
            return user;
        }
        return user.friends.containsKey(uid) ? usersByUid.get(uid) : null;
    }

    private Reply uploadSetting(JalrafenMessageHead head, MemoBox.UploadMemoBoxSettingReq req) throws IOException {
        User user = signedIn(head, req.getSig());
        if (user == null) {
            return reply(RET_VERIFY_SIG_ERR);
        }
        User target = target(user, req.hasUid(), req.getUid());
        if (target == null) {
            return reply(RET_NOT_FRIEND);
        }
        target.boxes.clear();
        target.boxes.addAll(req.getMemoBoxListList());
        target.settingVersion++;
        return reply(MemoBox.UploadMemoBoxSettingRsp.newBuilder().setVersion(target.settingVersion)
                .addAllMissingResources(missingResources(req.getMemoBoxListList())).build());
    }

    private Reply downloadSetting(JalrafenMessageHead head, MemoBox.DownloadMemoBoxSettingReq req) {
        User user = signedIn(head, req.getSig());
        if (user == null) {
            return reply(RET_VERIFY_SIG_ERR);
        }
        User target = target(user, req.hasUid(), req.getUid());
        if (target == null) {
            return reply(RET_NOT_FRIEND);
        }
        if (req.getVersion() == target.settingVersion) {
            return reply(RET_SETTING_UNCHANGED);
        }
        MemoBox.DownloadMemoBoxSettingRsp.Builder rsp = MemoBox.DownloadMemoBoxSettingRsp.newBuilder()
                .setVersion(target.settingVersion)
                .addAllMemoBoxList(target.boxes);
        if (target != user) {
            rsp.setUid(target.uid);
        }
        return reply(rsp.build());
    }

    private int indexOfBox(User user, ByteString boxId) {
        for (int i = 0; i < user.boxes.size(); i++) {
            if (user.boxes.get(i).getMemoBoxId().equals(boxId)) {
                return i;
            }
        }
        return -1;
    }

    private Reply pair(JalrafenMessageHead head, MemoBox.PairMemoBoxReq req) {
        User user = signedIn(head, req.getSig());
        if (user == null) {
            return reply(RET_VERIFY_SIG_ERR);
        }
        MemoBox.MemoBoxSetting.Builder setting = MemoBox.MemoBoxSetting.newBuilder().setMemoBoxId(req.getMemoBoxId()).setName(req.getName());
        MemoBox.PairMemoBoxRsp.Builder rsp = MemoBox.PairMemoBoxRsp.newBuilder();
        // a seven-day box pairs its whole set: the phone learns the set number and its boxes
        for (Map.Entry<Integer, List<ByteString>> set : sevenBoxSets.entrySet()) {
            if (req.getIsMini7() && set.getValue().contains(req.getMemoBoxId())) {
                rsp.setSetNo(set.getKey()).addAllSetMemberList(set.getValue());
                setting.setSetNo(set.getKey()).addAllSetMemberList(set.getValue());
            }
        }
        if (indexOfBox(user, req.getMemoBoxId()) < 0) {
            user.boxes.add(setting.build());
            user.settingVersion++;
        }
        return rsp.hasSetNo() ? reply(rsp.build()) : reply(RET_OK);
    }

    private synchronized Reply firmwareFor(String running) {
        String[] kind = running.split("\\.");
        for (Map.Entry<String, byte[]> f : firmware.entrySet()) {
            String[] offered = f.getKey().split("\\.");
            if (kind.length > 2 && offered.length > 2 && kind[2].equals(offered[2]) && !f.getKey().equals(running)) {
                return reply(MemoBox.UpdateMemoBoxRomRsp.newBuilder()
                        .setDownloadUrl("http://" + FIRMWARE_HOST + "/memobox/" + f.getKey())
                        .setNewVersion(f.getKey())
                        .setDetail("Firmware " + f.getKey())
                        .setFirmwareSize(f.getValue().length).build());
            }
        }
        return reply(RET_OK);
    }

    private Reply unpair(JalrafenMessageHead head, MemoBox.UnpairMemoBoxReq req) {
        User user = signedIn(head, req.getSig());
        if (user == null) {
            return reply(RET_VERIFY_SIG_ERR);
        }
        int index = indexOfBox(user, req.getMemoBoxId());
        if (index >= 0) {
            user.boxes.remove(index);
            user.settingVersion++;
        }
        return reply(RET_OK);
    }

    private Reply uploadRecords(JalrafenMessageHead head, MemoBox.UploadMemoBoxRecordReq req) {
        User user = signedIn(head, req.getSig());
        if (user == null) {
            return reply(RET_VERIFY_SIG_ERR);
        }
        for (MemoBox.MemoBoxRecord record : req.getRecordListList()) {
            // a record is known by its box and its own time (op_param); a new upload replaces it
            for (int i = user.records.size() - 1; i >= 0; i--) {
                MemoBox.MemoBoxRecord old = user.records.get(i);
                if (old.getMemoBoxId().equals(record.getMemoBoxId()) && old.getOpParam() == record.getOpParam()) {
                    user.records.remove(i);
                }
            }
            user.records.add(record);
        }
        return reply(RET_OK);
    }

    private Reply downloadRecords(JalrafenMessageHead head, MemoBox.DownloadMemoBoxRecordReq req) {
        User user = signedIn(head, req.getSig());
        if (user == null) {
            return reply(RET_VERIFY_SIG_ERR);
        }
        User target = target(user, req.hasUid(), req.getUid());
        if (target == null) {
            return reply(RET_NOT_FRIEND);
        }
        long max = req.hasMaxMilliTime() ? req.getMaxMilliTime() : Long.MAX_VALUE;
        List<MemoBox.MemoBoxRecord> list = new ArrayList<MemoBox.MemoBoxRecord>();
        for (MemoBox.MemoBoxRecord record : target.records) {
            if (record.getMilliTime() >= req.getMinMilliTime() && record.getMilliTime() <= max) {
                list.add(record);
            }
        }
        // newest first, as the client reads the list
        Collections.sort(list, new Comparator<MemoBox.MemoBoxRecord>() {
            @Override
            public int compare(MemoBox.MemoBoxRecord a, MemoBox.MemoBoxRecord b) {
                return Long.compare(b.getMilliTime(), a.getMilliTime());
            }
        });
        return reply(MemoBox.DownloadMemoBoxRecordRsp.newBuilder().addAllRecordList(list).setHasMore(false).build());
    }

    /**
     * A GPRS box the service knows (as made and registered by its maker): its serial number, its
     * 6-byte id and its SIM's ICCID, the SIM's data service open or not yet opened.
     */
    public synchronized GprsBox addGprsBox(String serialNum, byte[] boxId, String iccid, boolean simOpen) {
        GprsBox box = new GprsBox();
        box.serialNum = serialNum;
        box.account = new User();
        box.account.uid = nextUid++;
        box.account.loginid = serialNum;
        box.account.info = Account.UserInfo.newBuilder().setNickName(serialNum).build();
        int now = (int) (System.currentTimeMillis() / 1000);
        // gsm_service 1: in service (paid until expired_time), 2: to be opened
        MemoBox.GsmInfo.Builder sim = MemoBox.GsmInfo.newBuilder().setIccid(iccid).setGsmService(simOpen ? 1 : 2);
        if (simOpen) {
            sim.setExpiredTime(now + 365 * 24 * 3600);
        }
        box.account.boxes.add(MemoBox.MemoBoxSetting.newBuilder()
                .setMemoBoxId(ByteString.copyFrom(boxId))
                .setName(serialNum)
                .setGsmInfo(sim)
                .build());
        usersByUid.put(box.account.uid, box.account);
        gprsBoxes.put(serialNum, box);
        return box;
    }

    /**
     * The person at the box presses its button while it rings for a request: the asking user now
     * looks after the box's account (told by message type 16); one who did before keeps it as
     * unavailable. False when no request is waiting in its time window.
     */
    public synchronized boolean acceptAtBox(String serialNum) throws IOException {
        GprsBox box = gprsBoxes.get(serialNum);
        int now = (int) (System.currentTimeMillis() / 1000);
        if (box == null || box.requesterUid == 0 || now - box.requestTime > ACCEPT_TIME_WINDOW) {
            return false;
        }
        User requester = usersByUid.get(box.requesterUid);
        box.requesterUid = 0;
        User previous = supervisor(box);
        if (previous != null) {
            previous.friends.put(box.account.uid, previous.friends.get(box.account.uid).toBuilder()
                    .setSupervisedStatus(SS_SUPERVISED_BUT_UNAVAILABLE).build());
        }
        requester.friends.put(box.account.uid, MemoBox.FriendInfo.newBuilder().setUid(box.account.uid)
                .setSupervisedStatus(SS_SUPERVISED).build());
        box.account.friends.put(requester.uid, MemoBox.FriendInfo.newBuilder().setUid(requester.uid).build());
        MemoBox.SuperviseUserMsg result = MemoBox.SuperviseUserMsg.newBuilder()
                .setMemoBoxId(box.account.boxes.get(0).getMemoBoxId())
                .setSupervisedUid(box.account.uid)
                .setSupervisedResult(1)
                .build();
        deliver(requester, message(box.account, requester, MemoBox.emMsgType.MT_SUPERVISE_RESULT, "")
                .setExtraInfo(result.toByteString()));
        return true;
    }

    /** The user who looks after the box now, or null */
    private User supervisor(GprsBox box) {
        for (User user : usersByUid.values()) {
            MemoBox.FriendInfo entry = user.friends.get(box.account.uid);
            if (entry != null && entry.getSupervisedStatus() == SS_SUPERVISED) {
                return user;
            }
        }
        return null;
    }

    /** 201: asks to look after a GPRS box by its serial number; the box rings for the accept */
    private Reply superviseMemoBox(JalrafenMessageHead head, MemoBox.SuperviseMemoBoxReq req) {
        User user = signedIn(head, req.getSig());
        if (user == null) {
            return reply(RET_VERIFY_SIG_ERR);
        }
        GprsBox box = gprsBoxes.get(req.getMemoBoxSn());
        if (box == null) {
            return reply(RET_MEMOBOX_NOT_FOUND);
        }
        MemoBox.SuperviseMemoBoxRsp.Builder rsp = MemoBox.SuperviseMemoBoxRsp.newBuilder()
                .setMemoBoxSetting(box.account.boxes.get(0));
        User supervisor = supervisor(box);
        int now = (int) (System.currentTimeMillis() / 1000);
        if (supervisor == user) {
            rsp.setMemoboxSupervisedStatus(SUPERVISED_BY_YOU)
                    .setSupervisedUser(friendInfo(box.account, user.friends.get(box.account.uid)));
        } else if (supervisor != null && !req.getIsForceSupervise()) {
            rsp.setMemoboxSupervisedStatus(SUPERVISED_BY_OTHER);
        } else {
            // a new request, or the same user's again: the window runs from the first
            if (box.requesterUid != user.uid || now - box.requestTime > ACCEPT_TIME_WINDOW) {
                box.requesterUid = user.uid;
                box.requestTime = now;
            }
            rsp.setMemoboxSupervisedStatus(WAITING_ACCEPT)
                    .setAcceptTimeWindow(ACCEPT_TIME_WINDOW - (now - box.requestTime));
        }
        return reply(rsp.build());
    }

    /** 202: the SIM of a GPRS box by its ICCID */
    private Reply querySim(JalrafenMessageHead head, MemoBox.QuerySimReq req) {
        if (signedIn(head, req.getSig()) == null) {
            return reply(RET_VERIFY_SIG_ERR);
        }
        for (GprsBox box : gprsBoxes.values()) {
            MemoBox.GsmInfo sim = box.account.boxes.get(0).getGsmInfo();
            if (sim.getIccid().equals(req.getSimIccid())) {
                return reply(MemoBox.QuerySimRsp.newBuilder().setSimInfo(sim).build());
            }
        }
        return reply(RET_MEMOBOX_NOT_FOUND);
    }
}
