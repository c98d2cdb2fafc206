/*
 * STAND-IN, not the real thing: the vendor's camera SDK (a native library), the cameras and the
 * cloud server behind it can't be had, so this one class stands in for all three. It is built
 * into the app in the SDK's place; OnlineService is its only caller.
 *
 * The cameras come from a roster file (stubs/cameras.properties, or the file the system property
 * camsdk.roster names), a line a camera: ID=password,lan|wan|offline,videoType,audioType. Each
 * camera keeps its own parameters, started from defaults derived from its id and changed by the
 * set calls; every reply is computed from that state. Sign-in is not rebuilt: any account is let
 * in. Replies come on the SDK's reply thread and streams on a thread of their own, never on the
 * caller's; the cloud server's replies (login, status) take a network round trip longer than the
 * LAN's.
 */
package camsdk;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ppt.Studio.Core.AudioConfiguration;
import ppt.Studio.Core.IVideoDataCallCack;
import ppt.Studio.Core.QueueOfAudioByte;

public final class CameraSdk {

    private static IVideoDataCallCack listener;
    private static final int CLOUD_MS = 100;
    private static final ScheduledExecutorService replies = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "camsdk-reply");
        t.setDaemon(true);
        return t;
    });
    private static List<Camera> roster;
    private static boolean lanInited, loggedIn, videoServer, audioServer, sdServer;
    private static final Map<String, Stream> calls = Collections.synchronizedMap(new HashMap<String, Stream>());
    private static int nextCall = 1;

    private CameraSdk() {
    }

    /** Where the SDK sends its replies, streams and discovery results. */
    public static void setListener(IVideoDataCallCack l) {
        listener = l;
    }

    // ---- session ----

    public static int initLan() {
        lanInited = true;
        return 0;
    }

    /** Reports every camera on the LAN; -1 before initLan. */
    public static int refreshLan() {
        if (!lanInited) return -1;
        for (final Camera c : cameras()) {
            if (c.mode.equals("lan")) {
                reply(() -> listener.OnCallbackFunForLanDate(c.id, c.videoType, c.hkid, 0, 1, c.audioType));
            }
        }
        return 0;
    }

    public static int regionVideoDataServer() { videoServer = true; return 0; }

    public static int regionAudioDataServer() { audioServer = true; return 0; }

    public static int regionSdDataServer() { sdServer = true; return 0; }

    public static int login(String name, String pwd, String host) {
        if (empty(name) || empty(pwd) || empty(host)) return -1;
        loggedIn = true;
        cloud(0, "");
        return 0;
    }

    public static int doRegWanService() {
        return loggedIn ? 0 : -1;
    }

    /** Ends every call and the login. */
    public static void quitSysm() {
        for (Stream s : new ArrayList<Stream>(calls.values())) s.running = false;
        calls.clear();
        loggedIn = false;
    }

    /** Replies 119 with the camera's state through the cloud; -1 before login. */
    public static int getDevStatus(String id) {
        if (!loggedIn) return -1;
        Camera c = byId(id);
        if (c == null || c.mode.equals("offline")) {
            cloud(119, "devid=" + id + ";status=0");
        } else {
            cloud(119, "devid=" + id + ";status=1;pwd=" + c.password + ";audiotype=" + c.audioType
                    + ";devtype=" + c.videoType);
        }
        return 0;
    }

    public static int getLanSysDevInfo(int hkid, String id) {
        return byHkid(hkid) != null || online(byId(id)) != null ? 0 : -1;
    }

    public static int getWanSysDevInfo(String id, int code) {
        return online(byId(id)) != null ? 0 : -1;
    }

    // ---- parameters ----

    /** "key=value;..." of that parameter group, or "0" for an unknown camera or code. */
    public static String getLanSysInfo(int code, String id) {
        Camera c = online(byId(id));
        if (c == null) return "0";
        synchronized (c) {
            Map<String, String> p = c.params.get(code);
            return p == null ? "0" : join(p);
        }
    }

    public static int setLanSysInfo(int hkid, int code, String data) {
        Camera c = byHkid(hkid);
        return setSysInfo(c != null ? c : byKey(data), code, data);
    }

    public static int setWanSysInfo(String id, int code, String data) {
        return setSysInfo(online(byId(id)), code, data);
    }

    /** code 0: video parameters into 203; 108: SD alarm into 202; 202: factory restore by mac. */
    private static int setSysInfo(Camera c, int code, String data) {
        if (code == 202) c = byMac(data);
        if (c == null) return -1;
        synchronized (c) {
            if (code == 0) putAll(c.params.get(203), data);
            else if (code == 108) putAll(c.params.get(202), data);
            else if (code == 202) c.restore();
            else return -1;
        }
        return 0;
    }

    public static int setLanAlarmSensitivity(String id, int hkid, int sens, int channel) {
        return put(online(byId(id)), 205, "sens", sens);
    }

    public static int setWanAlarmSensitivity(String id, int sens, int channel) {
        return put(online(byId(id)), 205, "sens", sens);
    }

    /** Level 1 turns the LED on, level 2 off. */
    public static int SetLanLevel(int code, String id, int hkid, int level, int channel) {
        return put(online(byId(id)), 211, "led", level == 1 ? 1 : 0);
    }

    public static int setWanLevel(int code, String id, int level, int channel) {
        return put(online(byId(id)), 211, "led", level == 1 ? 1 : 0);
    }

    public static int setLanMode(String id, int hkid, int level, int channel) {
        return put(online(byId(id)), 211, "scene", level);
    }

    public static int setWanMode(String id, int level, int channel) {
        return put(online(byId(id)), 211, "scene", level);
    }

    /** The camera takes the new password, then replies 115 with result 1. */
    public static int setAccessPswd(String id, String pwd) {
        Camera c = online(byId(id));
        if (c == null) return -1;
        synchronized (c) {
            c.password = pwd;
            c.params.get(210).put("pwd", pwd);
        }
        comData(115, 1, "");
        return 0;
    }

    public static int getLanAlarmEmail(int hkid) {
        Camera c = byHkid(hkid);
        if (c == null) return -1;
        synchronized (c) {
            comData(120, 0, join(c.email));
        }
        return 0;
    }

    public static int setLanAlarmEmail(int hkid, String data) {
        return setEmail(byHkid(hkid), data);
    }

    public static int setWanAlarmEmail(String id, String data) {
        return setEmail(online(byId(id)), data);
    }

    /** Stores the mail keys the camera knows; flag=1 only asks for a test mail. */
    private static int setEmail(Camera c, String data) {
        if (c == null) return -1;
        synchronized (c) {
            Map<String, String> sent = parse(data);
            for (String key : c.email.keySet()) {
                if (sent.containsKey(key)) c.email.put(key, sent.get(key));
            }
        }
        return 0;
    }

    /** Replies "301" with the networks the camera sees: "ssid;satype;entype:ssid;...". */
    public static int getLanGetWifiSid(int hkid, String mac, int channel) {
        Camera c = byHkid(hkid);
        if (c == null) c = byMac(mac);
        if (c == null) return -1;
        final String list;
        synchronized (c) {
            Map<String, String> w = c.params.get(204);
            list = w.get("sid") + ";" + w.get("satype") + ";" + w.get("entype") + ":Office-" + c.hash % 97
                    + ";WPA;TKIP:Guest-" + c.hash % 89 + ";OPEN;NONE";
        }
        final int h = c.hkid;
        reply(() -> listener.OnCallbackFunForLanDate("301", list, h, 0, 1, ""));
        return 0;
    }

    /** The camera with the mac in data takes the network "sid=;pswd=;mac=;satype=;entype=". */
    public static int setLanWifi(int channel, int open, String data) {
        Map<String, String> sent = parse(data);
        Camera c = byMac(sent.get("mac"));
        if (c == null) return -1;
        synchronized (c) {
            Map<String, String> w = c.params.get(204);
            w.put("open", String.valueOf(open));
            for (String key : new String[] {"sid", "satype", "entype"}) {
                if (sent.containsKey(key)) w.put(key, sent.get(key));
            }
        }
        return 0;
    }

    // ---- streams ----

    public static String callLanVideo(int hkid, String videoType, int channel, int type) {
        return call(byHkid(hkid), null, 0);
    }

    /** A wrong password or an offline camera is refused with 106/2. */
    public static String callWanVideo(int type, String id, String pwd, String videoType, int channel) {
        Camera c = online(byId(id));
        return call(c != null && c.password.equals(pwd) ? c : null, null, 0);
    }

    public static void closeLanVideo(String callId) {
        Stream s = calls.remove(callId);
        if (s != null) s.running = false;
    }

    public static void closeWanVideo(String id, String callId) {
        closeLanVideo(callId);
    }

    /** 16-bit PCM at AudioConfiguration.sampleRate goes into the queue until the call is closed. */
    public static String callLanAudio(int hkid, QueueOfAudioByte queue) {
        return call(byHkid(hkid), queue, 0);
    }

    public static String callWanAudio(String id, QueueOfAudioByte queue) {
        return call(online(byId(id)), queue, 0);
    }

    public static void closeAudio(String callId) {
        closeLanVideo(callId);
    }

    /** The camera's SD recordings, one 304 reply a file of the page, counting down to 1. */
    public static int doLanReadSdData(int hkid, int page, int size) {
        return readSd(byHkid(hkid), page, size);
    }

    public static int doWanSDReadData(String id, int page, int size) {
        return readSd(online(byId(id)), page, size);
    }

    private static int readSd(Camera c, int page, int size) {
        if (c == null) return -1;
        int first = (page - 1) * size;
        int n = Math.min(size, c.sdFiles() - first);
        if (n <= 0) comData(304, 0, "");
        for (int i = 0; i < n; i++) {
            int f = first + i;
            comData(304, n - i, "name=" + c.id + "-" + (f + 1) + ".hkv;size=" + (1 + (c.hash / 7 + f * 13) % 60));
        }
        return 0;
    }

    public static int setLibType(int type) {
        return 0;
    }

    public static String callLanSdData(int hkid, String name, int channel) {
        return call(byHkid(hkid), null, name.hashCode());
    }

    public static String callWanSdData(String id, String name, int channel) {
        return call(online(byId(id)), null, name.hashCode());
    }

    /** Starts a stream of frames (queue null) or of sound, or refuses the call with 106/2. */
    private static String call(Camera c, QueueOfAudioByte queue, int seed) {
        String callId;
        synchronized (calls) {
            callId = String.valueOf(nextCall++);
        }
        if (c == null) {
            if (queue == null) comData(106, 2, "");
            return queue == null ? callId : null;
        }
        Stream s = new Stream(c, callId, queue, seed);
        calls.put(callId, s);
        s.start();
        return callId;
    }

    /** A video call's frames, or an audio call's sound, on a thread of its own. */
    private static class Stream extends Thread {
        final Camera camera;
        final String callId;
        final QueueOfAudioByte queue;
        final int seed;
        volatile boolean running = true;

        Stream(Camera camera, String callId, QueueOfAudioByte queue, int seed) {
            super("camsdk-call-" + callId);
            setDaemon(true);
            this.camera = camera;
            this.callId = callId;
            this.queue = queue;
            this.seed = seed;
        }

        @Override
        public void run() {
            long start = System.currentTimeMillis();
            int tone = 220 + camera.hash % 440;
            long sample = 0;
            for (int frame = 0; running; frame++) {
                int rate, enc;
                synchronized (camera) {
                    Map<String, String> video = camera.params.get(203);
                    rate = Math.max(1, Integer.parseInt(video.get("rate")));
                    enc = Integer.parseInt(video.get("enc"));
                }
                long pause = queue == null ? 1000 / rate : 20;
                if (queue != null && audioServer) {
                    // 20 ms of a sine tone, little-endian 16-bit samples
                    int samples = AudioConfiguration.sampleRate / 50;
                    byte[] pcm = new byte[samples * 2];
                    for (int i = 0; i < samples; i++, sample++) {
                        short v = (short) (8000 * Math.sin(2 * Math.PI * tone * sample / AudioConfiguration.sampleRate));
                        pcm[2 * i] = (byte) v;
                        pcm[2 * i + 1] = (byte) (v >> 8);
                    }
                    queue.add(pcm);
                } else if (queue == null && (seed == 0 ? videoServer : sdServer)) {
                    final int width = enc == 9 ? 1280 : 640, height = enc == 9 ? 720 : 480;
                    final byte[] rgb565 = picture(width, height, frame, camera.hash + seed);
                    final int time = (int) (System.currentTimeMillis() - start);
                    final int e = enc;
                    reply(() -> listener.OnCallbackFunForDataServer(callId, ByteBuffer.wrap(rgb565), width, height, e, time));
                }
                try {
                    sleep(pause);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }
    }

    /** Colour bars that move a little with every frame, with a white square crossing them. */
    static byte[] picture(int width, int height, int frame, int seed) {
        short[] bars = {(short) 0xFFFF, (short) 0xFFE0, 0x07FF, 0x07E0, (short) 0xF81F, (short) 0xF800, 0x001F, 0x0000};
        byte[] out = new byte[width * height * 2];
        int shift = frame * 8 + Math.abs(seed % width);
        int side = height / 6, sx = (frame * 16) % (width - side), sy = (height - side) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                short c = bars[((x + shift) % width) * 8 / width];
                if (x >= sx && x < sx + side && y >= sy && y < sy + side) c = (short) 0xFFFF;
                int i = (y * width + x) * 2;
                out[i] = (byte) c;
                out[i + 1] = (byte) (c >> 8);
            }
        }
        return out;
    }

    // ---- the cameras ----

    private static class Camera {
        final String id, mode, videoType, audioType, rosterPassword;
        final int hash;
        int hkid;
        String password;
        final Map<Integer, Map<String, String>> params = new HashMap<Integer, Map<String, String>>();
        final Map<String, String> email = new LinkedHashMap<String, String>();

        Camera(String id, String[] f) {
            this.id = id;
            this.rosterPassword = f[0].trim();
            this.mode = f[1].trim();
            this.videoType = f[2].trim();
            this.audioType = f[3].trim();
            this.hash = id.hashCode() & 0x7fffffff;
            restore();
        }

        /** Factory settings, derived from the id. */
        void restore() {
            password = rosterPassword;
            int h = hash;
            String mac = String.format("00:1A:%02X:%02X:%02X:%02X", h >> 24 & 0xff, h >> 16 & 0xff, h >> 8 & 0xff, h & 0xff);
            params.put(201, parse("ip=192.168.1." + (2 + h % 250) + ";mac=" + mac + ";wet=192.168.1.1;ver=" + (10 + h % 90)
                    + ";status=200"));
            params.put(202, parse("move=" + (h >> 1) % 2 + ";record=1"));
            params.put(203, parse("stream=" + 256 * (1 + h % 4) + ";rate=" + (10 + h % 11) + ";enc=" + (h % 3 == 0 ? 9 : 5)));
            params.put(204, parse("mac=" + mac + ";open=1;sid=Home-" + h % 90 + ";satype=WPA2;entype=AES"));
            params.put(205, parse("sens=" + h % 4 + ";pir=0"));
            params.put(209, parse("light=" + (h >> 2) % 2));
            params.put(210, parse("pwd=" + password));
            params.put(211, parse("scene=" + (h >> 3) % 2 + ";led=1"));
            email.clear();
            email.putAll(parse("sedemail=" + id.toLowerCase() + "@mail.example;reemail=owner@mail.example;"
                    + "smtpser=smtp.mail.example;port=25;user=" + id.toLowerCase() + ";pwd=;entype=" + h % 3 + ";count=" + h % 4));
        }

        int sdFiles() {
            return 16 + hash % 30;
        }
    }

    private static synchronized List<Camera> cameras() {
        if (roster == null) {
            roster = new ArrayList<Camera>();
            String path = System.getProperty("camsdk.roster", "stubs/cameras.properties");
            try (BufferedReader in = new BufferedReader(new FileReader(path))) {
                int hkid = 1;
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.trim();
                    int eq = line.indexOf('=');
                    if (line.isEmpty() || line.startsWith("#") || eq < 0) continue;
                    Camera c = new Camera(line.substring(0, eq).trim(), line.substring(eq + 1).split(","));
                    if (c.mode.equals("lan")) c.hkid = hkid++;
                    roster.add(c);
                }
            } catch (IOException e) {
                throw new IllegalStateException("camera roster " + path + " unreadable", e);
            }
        }
        return roster;
    }

    private static Camera byId(String id) {
        for (Camera c : cameras()) if (c.id.equals(id)) return c;
        return null;
    }

    /** LAN cameras only: the others have no hkid. */
    private static Camera byHkid(int hkid) {
        for (Camera c : cameras()) if (hkid > 0 && c.hkid == hkid) return c;
        return null;
    }

    private static Camera byMac(String mac) {
        for (Camera c : cameras()) if (c.params.get(201).get("mac").equals(mac) && online(c) != null) return c;
        return null;
    }

    /** The camera named by a devid or mac key of a parameter string. */
    private static Camera byKey(String data) {
        Map<String, String> p = parse(data);
        Camera c = online(byId(p.get("devid")));
        return c != null ? c : byMac(p.get("mac"));
    }

    private static Camera online(Camera c) {
        return c == null || c.mode.equals("offline") ? null : c;
    }

    private static int put(Camera c, int code, String key, int value) {
        if (c == null) return -1;
        synchronized (c) {
            c.params.get(code).put(key, String.valueOf(value));
        }
        return 0;
    }

    private static void putAll(Map<String, String> into, String data) {
        for (Map.Entry<String, String> e : parse(data).entrySet()) {
            if (!e.getKey().equals("devid")) into.put(e.getKey(), e.getValue());
        }
    }

    static Map<String, String> parse(String data) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String item : data == null ? new String[0] : data.split(";")) {
            int eq = item.indexOf('=');
            if (eq > 0) map.put(item.substring(0, eq), item.substring(eq + 1));
        }
        return map;
    }

    private static String join(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (sb.length() > 0) sb.append(';');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static void comData(final int type, final int result, final String data) {
        reply(() -> listener.OnCallbackFunForComData(type, result, data.length(), data));
    }

    private static void reply(Runnable r) {
        replies.execute(r);
    }

    private static void cloud(final int type, final String data) {
        replies.schedule(() -> listener.OnCallbackFunForComData(type, 0, data.length(), data), CLOUD_MS, TimeUnit.MILLISECONDS);
    }
}
