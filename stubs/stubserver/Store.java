package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Part of the stand-in for the service's servers (see Main): the one account it serves, read from
 * account.json, and everything the app's calls change in it (tokens, call log, message store,
 * presence, ringouts, subscriptions...). Every change bumps one modification counter, which the
 * sync tokens and the legacy message list carry.
 */
final class Store {

    /** A call log record or a message, with the counter value of its last change. */
    static final class Rec {
        long id;
        long seq;
        long time;
        long modified;
        JsonObject json = new JsonObject();
        final List<Content> contents = new ArrayList<>();
    }

    /** One attachment of a message: its bytes and how they are served. */
    static final class Content {
        long id;
        String type;
        String contentType;
        String fileName;
        byte[] bytes;
        Integer vmDuration;
    }

    static final class Token {
        Ext ext;
        long expires;
    }

    static final class RingOut {
        long id;
        long created;
        String from;
        String to;
        String callerId;
        boolean done;
        Ext ext;
    }

    static final class Ext {
        long id;
        String number;
        String password;
        JsonObject info;
        List<JsonObject> phoneNumbers = new ArrayList<>();
        List<JsonObject> forwarding = new ArrayList<>();
        List<JsonObject> blocked = new ArrayList<>();
        JsonObject conferencing;
        final List<Rec> calls = new ArrayList<>();
        final List<Rec> messages = new ArrayList<>();
        final Map<String, Long> conversations = new HashMap<>();
        final Map<String, JsonObject> customData = new HashMap<>();
        final Map<String, String> devices = new HashMap<>();
        final Map<Long, RingOut> ringOuts = new LinkedHashMap<>();
        String userStatus = "Available";
        String dndStatus = "TakeAllCalls";
        String presenceMessage = "";

        boolean feature(String name) {
            for (JsonElement f : info.getAsJsonArray("serviceFeatures")) {
                if (name.equals(f.getAsJsonObject().get("featureName").getAsString())) {
                    return f.getAsJsonObject().get("enabled").getAsBoolean();
                }
            }
            return false;
        }

        boolean admin() {
            JsonObject p = info.getAsJsonObject("permissions");
            return p != null && p.has("admin") && p.getAsJsonObject("admin").get("enabled").getAsBoolean();
        }

        String telephonyStatus(long now) {
            for (RingOut r : ringOuts.values()) {
                if (!r.done) {
                    // A ringout reports Ringing until Rest.CALLER_ANSWERS_MS has passed since it
                    // was created and CallConnected after that, whatever the other party does. The
                    // real service reports the state of the actual call instead. Only the first
                    // ringout that is not done is looked at.
                    return now - r.created < Rest.CALLER_ANSWERS_MS ? "Ringing" : "CallConnected";
                }
            }
            return "NoCall";
        }
    }

    final JsonObject account;
    final Map<Long, Ext> exts = new LinkedHashMap<>();
    final List<JsonObject> languages = new ArrayList<>();
    final List<JsonObject> specialNumbers = new ArrayList<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Map<String, Token> refreshTokens = new HashMap<>();
    final Map<String, Token> codes = new HashMap<>();
    final Map<String, JsonObject> subscriptions = new LinkedHashMap<>();
    final Map<String, Ext> legacySessions = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    long seq;
    long nextId = 1000;

    Store(Reader data) {
        JsonObject root = JsonParser.parseReader(data).getAsJsonObject();
        account = root.getAsJsonObject("account");
        for (JsonElement l : root.getAsJsonArray("languages")) {
            languages.add(l.getAsJsonObject());
        }
        for (JsonElement n : root.getAsJsonArray("specialNumbers")) {
            specialNumbers.add(n.getAsJsonObject());
        }
        long now = System.currentTimeMillis();
        for (JsonElement el : root.getAsJsonArray("extensions")) {
            JsonObject o = el.getAsJsonObject().deepCopy();
            Ext e = new Ext();
            e.id = o.get("id").getAsLong();
            e.number = o.get("extensionNumber").getAsString();
            e.password = o.has("password") ? o.remove("password").getAsString() : null; // a department signs in to nothing
            e.phoneNumbers = objects(o.remove("phoneNumbers"));
            e.forwarding = objects(o.remove("forwardingNumbers"));
            e.blocked = objects(o.remove("blockedNumbers"));
            e.conferencing = o.has("conferencing") ? o.remove("conferencing").getAsJsonObject() : null;
            for (JsonObject b : e.blocked) {
                b.addProperty("id", String.valueOf(nextId++));
            }
            JsonArray calls = o.has("calls") ? o.remove("calls").getAsJsonArray() : new JsonArray();
            JsonArray messages = o.has("messages") ? o.remove("messages").getAsJsonArray() : new JsonArray();
            e.info = o;
            exts.put(e.id, e);
            for (JsonElement c : calls) {
                JsonObject call = c.getAsJsonObject().deepCopy();
                long at = now - call.remove("minutesAgo").getAsLong() * 60000L;
                addCall(e, call, at);
            }
            for (JsonElement m : messages) {
                JsonObject msg = m.getAsJsonObject().deepCopy();
                long at = now - msg.remove("minutesAgo").getAsLong() * 60000L;
                Integer duration = msg.has("vmDuration") ? msg.remove("vmDuration").getAsInt() : null;
                String text = msg.has("text") ? msg.remove("text").getAsString() : null;
                String transcript = msg.has("transcript") ? msg.remove("transcript").getAsString() : null;
                Rec r = addMessage(e, msg, at);
                if ("VoiceMail".equals(msg.get("type").getAsString())) {
                    content(r, "AudioRecording", "audio/wav", "voicemail.wav", Media.wav(duration), duration);
                    if (transcript != null) {
                        content(r, "AudioTranscription", "text/plain", "transcript.txt",
                                transcript.getBytes(StandardCharsets.UTF_8), null);
                        msg.addProperty("vmTranscriptionStatus", "Completed");
                    }
                } else if ("Fax".equals(msg.get("type").getAsString())) {
                    content(r, "RenderedDocument", "application/pdf", "fax.pdf", Media.pdf(text), null);
                    msg.addProperty("faxPageCount", 1);
                } else if (text != null) {
                    msg.addProperty("subject", text);
                    content(r, "Text", "text/plain", "message.txt", text.getBytes(StandardCharsets.UTF_8), null);
                }
            }
        }
    }

    private static List<JsonObject> objects(JsonElement array) {
        List<JsonObject> list = new ArrayList<>();
        if (array != null) {
            for (JsonElement el : array.getAsJsonArray()) {
                list.add(el.getAsJsonObject());
            }
        }
        return list;
    }

    long accountId() {
        return account.get("id").getAsLong();
    }

    long setting(String name) {
        return account.getAsJsonObject("settings").get(name).getAsLong();
    }

    void touch(Rec r) {
        r.seq = ++seq;
        r.modified = System.currentTimeMillis();
    }

    Rec addCall(Ext e, JsonObject call, long at) {
        Rec r = new Rec();
        r.id = nextId++;
        r.time = at;
        r.json = call;
        call.addProperty("id", String.valueOf(r.id));
        call.addProperty("startTime", iso(at));
        if (!call.has("availability")) {
            call.addProperty("availability", "Alive");
        }
        touch(r);
        e.calls.add(r);
        return r;
    }

    /** Adds a message; text messages get the conversation of their participants. */
    Rec addMessage(Ext e, JsonObject msg, long at) {
        Rec r = new Rec();
        r.id = nextId++;
        r.time = at;
        r.json = msg;
        msg.addProperty("id", r.id);
        msg.addProperty("creationTime", iso(at));
        if (!msg.has("availability")) {
            msg.addProperty("availability", "Alive");
        }
        if (!msg.has("priority")) {
            msg.addProperty("priority", "Normal");
        }
        String type = msg.get("type").getAsString();
        if ("SMS".equals(type) || "Pager".equals(type)) {
            List<String> parties = new ArrayList<>();
            parties.add(party(msg.getAsJsonObject("from")));
            for (JsonElement t : msg.getAsJsonArray("to")) {
                parties.add(party(t.getAsJsonObject()));
            }
            parties.sort(null);
            String key = type + parties;
            Long conv = e.conversations.get(key);
            if (conv == null) {
                conv = nextId++;
                e.conversations.put(key, conv);
            }
            msg.addProperty("conversationId", conv);
        }
        touch(r);
        e.messages.add(r);
        return r;
    }

    private static String party(JsonObject caller) {
        return caller.has("phoneNumber") ? digits(caller.get("phoneNumber").getAsString())
                : caller.has("extensionNumber") ? "x" + caller.get("extensionNumber").getAsString() : "";
    }

    Content content(Rec r, String type, String contentType, String fileName, byte[] bytes, Integer vmDuration) {
        Content c = new Content();
        c.id = nextId++;
        c.type = type;
        c.contentType = contentType;
        c.fileName = fileName;
        c.bytes = bytes;
        c.vmDuration = vmDuration;
        r.contents.add(c);
        return c;
    }

    /** The extension that owns a phone number, or null. */
    Ext byPhone(String phone) {
        String d = digits(phone);
        for (Ext e : exts.values()) {
            for (JsonObject n : e.phoneNumbers) {
                if (sameNumber(d, digits(n.get("phoneNumber").getAsString()))) {
                    return e;
                }
            }
        }
        return null;
    }

    Ext byExtensionNumber(String number) {
        for (Ext e : exts.values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Signs in with a login number (the main number or a direct number), an extension (empty for
     * the operator's, or the direct number's owner) and the password; null when they don't match.
     */
    Ext login(String username, String extension, String password) {
        Ext found = find(username, extension);
        return found != null && password != null && password.equals(found.password) ? found : null;
    }

    /** The extension that a login number and extension name, before its password is checked. */
    Ext find(String username, String extension) {
        if (username == null) {
            return null;
        }
        String user = digits(username);
        Ext found = null;
        if (sameNumber(user, digits(account.get("mainNumber").getAsString()))) {
            found = extension == null || extension.isEmpty()
                    ? exts.get(account.getAsJsonObject("operator").get("id").getAsLong())
                    : byExtensionNumber(extension);
        } else {
            Ext owner = byPhone(user);
            if (owner != null && (extension == null || extension.isEmpty() || owner.number.equals(extension))) {
                found = owner;
            }
        }
        return found;
    }

    /** Issues a token for the extension (null for the app itself), returning its text. */
    String issue(Map<String, Token> into, Ext e, long ttlSeconds) {
        Token t = new Token();
        t.ext = e;
        t.expires = System.currentTimeMillis() + ttlSeconds * 1000L;
        String key = randomText(24);
        into.put(key, t);
        return key;
    }

    String randomText(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** A sync token: which list, whose, and up to which change it has seen. */
    String syncToken(String kind, Ext e, long upTo) {
        String plain = kind + ":" + e.id + ":" + upTo;
        return Base64.getUrlEncoder().withoutPadding().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
    }

    /** The change counter a token carries, or -1 when it isn't one of this list's tokens. */
    long syncTokenSeq(String token, String kind, Ext e) {
        try {
            String[] p = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8).split(":");
            long upTo = Long.parseLong(p[2]);
            return p.length == 3 && p[0].equals(kind) && Long.parseLong(p[1]) == e.id && upTo <= seq ? upTo : -1;
        } catch (RuntimeException ex) {
            return -1;
        }
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    /** Equal numbers, whole: country code and national number. */
    static boolean sameNumber(String a, String b) {
        return a.length() >= 7 && a.equals(b);
    }

    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** Reads the date forms the app sends (2011-12-01, 2011-12-01T10:00:00, with or without Z). */
    static long parseDate(String s, long otherwise) {
        if (s == null || s.isEmpty()) {
            return otherwise;
        }
        String t = s.replace("Z", "");
        for (String pattern : new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            f.setLenient(false);
            try {
                if (t.length() == pattern.replace("'", "").length()) {
                    return f.parse(t).getTime();
                }
            } catch (ParseException ignored) {
                // try the next form
            }
        }
        return otherwise;
    }
}
