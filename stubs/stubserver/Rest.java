/*
 * Answers the REST paths under /restapi from the shared Store. handle serves the OAuth sign-in
 * endpoints, checks the bearer token, then dispatches on the path's segments to the handlers for
 * the account, extensions, message store, call log, presence, subscriptions and client-info. Those
 * handlers read and change the Store's records and build their JSON with the helpers at the end,
 * paging lists through page and answering several ids at once through multipart. advance, which
 * Main calls before every request, moves ringouts and queued faxes on by elapsed time.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.radaee.pdf.Document;
import com.radaee.util.PDFFileStream;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;

import stubserver.Main.Req;
import stubserver.Main.Resp;
import stubserver.Store.Content;
import stubserver.Store.Ext;
import stubserver.Store.Rec;
import stubserver.Store.RingOut;
import stubserver.Store.Token;

/**
 * Part of the stand-in for the service's servers (see Main): the REST API, OAuth sign-in under
 * /restapi/oauth and the v1.0 resources the app's requests name, answered in JSON from the Store.
 */
final class Rest {

    /** A ringout's first leg (the caller) answers after this long, the second leg after the next. */
    static final long CALLER_ANSWERS_MS = 3000;
    static final long CALLEE_ANSWERS_MS = 6000;
    /** A queued fax counts as sent after this long. */
    static final long FAX_SENT_MS = 5000;
    private static final String V1 = "/restapi/v1.0";
    private static int boundaries;

    private Rest() {
    }

    static Resp handle(Store s, Req q) {
        String p = q.path;
        if (p.equals("/restapi/oauth/token")) {
            return token(s, q);
        }
        if (p.equals("/restapi/oauth/revoke")) {
            Map<String, String> f = Req.form(q.text());
            s.tokens.remove(f.getOrDefault("token", ""));
            s.refreshTokens.remove(f.getOrDefault("token", ""));
            return new Resp(200, null, new byte[0]);
        }
        if (p.equals("/restapi/oauth/authorize")) {
            return authorize(s, q);
        }
        if (p.equals("/restapi") || p.equals("/restapi/")) {
            JsonObject o = new JsonObject();
            o.addProperty("uri", q.base + "/restapi");
            JsonArray versions = new JsonArray();
            versions.add(version(q));
            o.add("apiVersions", versions);
            o.addProperty("serverVersion", s.account.getAsJsonObject("settings").get("serverVersion").getAsString());
            o.addProperty("serverRevision", s.account.getAsJsonObject("settings").get("serverRevision").getAsString());
            return Resp.json(200, o);
        }
        if (p.equals(V1) || p.equals(V1 + "/")) {
            return Resp.json(200, version(q));
        }
        if (!p.startsWith(V1 + "/")) {
            return notFound();
        }
        String auth = q.header("Authorization");
        String key = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : q.param("access_token");
        Token t = key == null ? null : s.tokens.get(key);
        if (t == null) {
            return Resp.error(401, "TokenInvalid", "Access token is not valid", null);
        }
        if (t.expires < System.currentTimeMillis()) {
            return Resp.error(401, "TokenExpired", "Access token has expired", null);
        }
        String[] seg = p.substring(V1.length() + 1).split("/");
        if (seg[0].equals("client-info")) {
            return clientInfo(s, q, t.ext, seg);
        }
        Ext me = t.ext;
        if (me == null) {
            return Resp.error(403, "InsufficientPermissions", "The application alone may not do this", null);
        }
        if (seg[0].equals("subscription")) {
            return subscription(s, q, me, seg);
        }
        if (seg[0].equals("dictionary") && seg.length == 2 && q.method.equals("GET")) {
            if (seg[1].equals("language")) {
                return page(q, s.languages);
            }
            if (seg[1].equals("special-number-rule")) {
                return page(q, s.specialNumbers);
            }
        }
        if (!seg[0].equals("account") || seg.length < 2
                || !(seg[1].equals("~") || seg[1].equals(String.valueOf(s.accountId())))) {
            return notFound();
        }
        if (seg.length == 2) {
            return q.method.equals("GET") ? Resp.json(200, accountJson(s, q)) : notAllowed();
        }
        switch (seg[2]) {
            case "extension":
                if (seg.length == 3) {
                    List<JsonObject> all = new ArrayList<>();
                    for (Ext e : s.exts.values()) {
                        all.add(extJson(s, e, q));
                    }
                    return q.method.equals("GET") ? page(q, all) : notAllowed();
                }
                return extension(s, q, me, seg);
            case "call-log":
                if (!me.admin()) {
                    return Resp.error(403, "InsufficientPermissions", "Company call log needs the admin permission", null);
                }
                return callLog(s, q, new ArrayList<>(s.exts.values()));
            case "phone-number": {
                List<JsonObject> all = new ArrayList<>();
                for (Ext e : s.exts.values()) {
                    all.addAll(numbers(s, e, q));
                }
                return q.method.equals("GET") ? page(q, all) : notAllowed();
            }
            default:
                return notFound();
        }
    }

    // ---- sign-in

    private static Resp token(Store s, Req q) {
        Map<String, String> f = Req.form(q.text());
        String client = q.header("Authorization");
        // Client authentication only checks for a Basic prefix, and a request with no
        // Authorization header passes too; the credentials themselves are never compared, whereas
        // an OAuth 2.0 server rejects a client whose credentials fail with invalid_client.
        if (!q.method.equals("POST") || client != null && !client.startsWith("Basic ")) {
            return oauthError(401, "invalid_client", "Client authentication failed");
        }
        long now = System.currentTimeMillis();
        Ext e;
        switch (f.getOrDefault("grant_type", "")) {
            case "password":
                e = s.login(f.get("username"), f.get("extension"), f.get("password"));
                if (e == null) {
                    return oauthError(400, "invalid_grant", "Invalid resource owner credentials");
                }
                break;
            case "refresh_token":
            case "authorization_code": {
                boolean refresh = f.get("grant_type").equals("refresh_token");
                // A code or refresh token is only looked up and consumed, and the form's client_id
                // and redirect_uri are ignored; OAuth 2.0 requires the redirect_uri of a code
                // exchange to match the one given to the authorize request.
                Token old = (refresh ? s.refreshTokens : s.codes).remove(f.getOrDefault(refresh ? "refresh_token" : "code", ""));
                if (old == null || old.expires < now) {
                    return oauthError(400, "invalid_grant", refresh ? "Refresh token is not valid" : "Code is not valid");
                }
                e = old.ext;
                break;
            }
            case "client_credentials":
                e = null;
                break;
            default:
                return oauthError(400, "unsupported_grant_type", "Unsupported grant type");
        }
        long ttl = number(f.get("access_token_ttl"), s.setting("accessTokenTtl"));
        JsonObject o = new JsonObject();
        o.addProperty("access_token", s.issue(s.tokens, e, ttl));
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", ttl);
        o.addProperty("scope", "ReadAccounts ReadMessages ReadCallLog ReadPresence EditMessages SMS RingOut VoipCalling");
        if (e != null) {
            long refreshTtl = number(f.get("refresh_token_ttl"), s.setting("refreshTokenTtl"));
            o.addProperty("refresh_token", s.issue(s.refreshTokens, e, refreshTtl));
            o.addProperty("refresh_token_expires_in", refreshTtl);
            o.addProperty("owner_id", String.valueOf(e.id));
            o.addProperty("endpoint_id", f.containsKey("endpoint_id") ? f.get("endpoint_id") : s.randomText(9));
        }
        return Resp.json(200, o);
    }

    private static Resp oauthError(int status, String error, String description) {
        Resp r = Resp.error(status, error, description, null);
        JsonObject o = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return Resp.json(status, o);
    }

    /** Single sign-on: a sign-in page that sends the browser back to redirect_uri with a code. */
    private static Resp authorize(Store s, Req q) {
        Map<String, String> f = new LinkedHashMap<>(q.query);
        f.putAll(Req.form(q.method.equals("POST") ? q.text() : ""));
        String redirect = f.getOrDefault("redirect_uri", "");
        String note = "";
        if (q.method.equals("POST")) {
            Ext e = s.login(f.get("username"), f.get("extension"), f.get("password"));
            if (e != null) {
                String code = s.issue(s.codes, e, 60);
                return new Resp(302, null, new byte[0]).header("Location", redirect + (redirect.contains("?") ? "&" : "?")
                        + "code=" + enc(code) + "&state=" + enc(f.getOrDefault("state", "")));
            }
            note = "<p>Invalid resource owner credentials</p>";
        }
        String page = "<html><body>" + note + "<form method='post' action='/restapi/oauth/authorize'>"
                + "<input type='hidden' name='redirect_uri' value='" + html(redirect) + "'>"
                + "<input type='hidden' name='state' value='" + html(f.getOrDefault("state", "")) + "'>"
                + "<input name='username'><input name='extension'><input type='password' name='password'>"
                + "<input type='submit' value='Sign in'></form></body></html>";
        return Resp.text(200, "text/html; charset=UTF-8", page);
    }

    // ---- extension resources

    private static Resp extension(Store s, Req q, Ext me, String[] seg) {
        String ids = seg[3];
        String res = seg.length > 4 ? seg[4] : "";
        if (ids.contains(",") && res.equals("presence") && q.method.equals("GET")) {
            return presences(s, q, ids.split(","));
        }
        Ext e = ids.equals("~") ? me : s.exts.get(number(ids, -1));
        if (e == null) {
            return notFound();
        }
        boolean open = q.method.equals("GET") && (res.isEmpty() || res.equals("presence") || res.equals("phone-number"));
        if (e != me && !me.admin() && !open) {
            return Resp.error(403, "InsufficientPermissions", "Only the extension itself or an admin may do this", null);
        }
        String sub = seg.length > 5 ? seg[5] : null;
        switch (res) {
            case "":
                if (q.method.equals("PUT")) {
                    return updateExtension(s, q, e);
                }
                return q.method.equals("GET") ? Resp.json(200, extJson(s, e, q)) : notAllowed();
            case "call-log-sync":
                return sync(s, q, e, e.calls, "call-log", r -> callJson(s, e, r, q),
                        r -> !"Missed".equalsIgnoreCase(q.param("statusGroup"))
                                || "Missed".equals(str(r.json, "result")) || "Voicemail".equals(str(r.json, "result")));
            case "call-log":
                List<Ext> one = new ArrayList<>();
                one.add(e);
                return callLog(s, q, one);
            case "message-sync": {
                long conversation = number(q.param("conversationId"), -1);
                return sync(s, q, e, e.messages, "message", r -> msgJson(s, e, r, q),
                        r -> (conversation < 0 || (r.json.has("conversationId") && r.json.get("conversationId").getAsLong() == conversation))
                                && (q.param("messageType") == null || Arrays.asList(q.param("messageType").split(",")).contains(str(r.json, "type")))
                                && (q.param("direction") == null || q.param("direction").equals(str(r.json, "direction"))));
            }
            case "message-store":
                return messageStore(s, q, e, seg);
            case "sms":
            case "company-pager":
                return q.method.equals("POST") ? send(s, q, e, res.equals("company-pager")) : notAllowed();
            case "fax":
                return q.method.equals("POST") ? fax(s, q, e) : notAllowed();
            case "ringout":
                return ringOut(s, q, e, sub);
            case "presence":
                if (q.method.equals("PUT")) {
                    return updatePresence(s, q, e);
                }
                return q.method.equals("GET") ? Resp.json(200, presence(s, e, q)) : notAllowed();
            case "phone-number":
                return q.method.equals("GET") ? page(q, numbers(s, e, q)) : notAllowed();
            case "forwarding-number": {
                List<JsonObject> all = new ArrayList<>();
                for (JsonObject n : e.forwarding) {
                    JsonObject o = n.deepCopy();
                    o.addProperty("uri", q.base + extPath(s, e) + "/forwarding-number/" + o.get("id").getAsString());
                    all.add(o);
                }
                return q.method.equals("GET") ? page(q, all) : notAllowed();
            }
            case "blocked-number":
                return blocked(s, q, e, sub);
            case "conferencing":
                return conferencing(s, q, e);
            default:
                return notFound();
        }
    }

    private static Resp updateExtension(Store s, Req q, Ext e) {
        JsonObject b = object(q.text());
        if (b == null) {
            return Resp.error(400, "InvalidParameter", "Body is not a JSON object", "body");
        }
        if (b.has("regionalSettings") && b.getAsJsonObject("regionalSettings").has("language")) {
            String id = b.getAsJsonObject("regionalSettings").getAsJsonObject("language").get("id").getAsString();
            if (language(s, id) == null) {
                return Resp.error(400, "InvalidParameter", "Unknown language " + id, "language.id");
            }
            JsonObject lang = new JsonObject();
            lang.addProperty("id", id);
            e.info.getAsJsonObject("regionalSettings").add("language", lang);
        }
        for (String field : new String[] {"setupWizardState", "status"}) {
            if (b.has(field)) {
                e.info.addProperty(field, b.get(field).getAsString());
            }
        }
        if (b.has("contact")) {
            for (Map.Entry<String, JsonElement> c : b.getAsJsonObject("contact").entrySet()) {
                e.info.getAsJsonObject("contact").add(c.getKey(), c.getValue());
            }
        }
        return Resp.json(200, extJson(s, e, q));
    }

    private static Resp callLog(Store s, Req q, List<Ext> whose) {
        if (q.method.equals("DELETE")) {
            long to = Store.parseDate(q.param("dateTo"), Long.MAX_VALUE);
            for (Ext e : whose) {
                for (Rec r : e.calls) {
                    if ("Alive".equals(str(r.json, "availability")) && r.time <= to) {
                        r.json.addProperty("availability", "Deleted");
                        s.touch(r);
                    }
                }
            }
            return Resp.empty();
        }
        if (!q.method.equals("GET")) {
            return notAllowed();
        }
        long from = Store.parseDate(q.param("dateFrom"), System.currentTimeMillis() - 7 * 86400000L);
        long to = Store.parseDate(q.param("dateTo"), Long.MAX_VALUE);
        List<Rec> recs = new ArrayList<>();
        Map<Rec, Ext> owner = new LinkedHashMap<>();
        for (Ext e : whose) {
            for (Rec r : e.calls) {
                if ("Alive".equals(str(r.json, "availability")) && r.time >= from && r.time <= to
                        && (q.param("direction") == null || q.param("direction").equals(str(r.json, "direction")))) {
                    recs.add(r);
                    owner.put(r, e);
                }
            }
        }
        recs.sort(Comparator.comparingLong((Rec r) -> r.time).reversed());
        List<JsonObject> all = new ArrayList<>();
        for (Rec r : recs) {
            JsonObject o = callJson(s, owner.get(r), r, q);
            JsonObject ext = new JsonObject();
            ext.addProperty("id", owner.get(r).id);
            ext.addProperty("uri", q.base + extPath(s, owner.get(r)));
            o.add("extension", ext);
            all.add(o);
        }
        return page(q, all);
    }

    /** Full sync (latest records) and incremental sync (changes since the token) of one list. */
    private static Resp sync(Store s, Req q, Ext e, List<Rec> list, String kind, Function<Rec, JsonObject> out,
            Predicate<Rec> filter) {
        if (!q.method.equals("GET")) {
            return notAllowed();
        }
        String type = q.param("syncType");
        List<Rec> recs = new ArrayList<>();
        long upTo = s.seq;
        if ("FSync".equals(type)) {
            long from = Store.parseDate(q.param("dateFrom"), 0);
            for (Rec r : list) {
                if ("Alive".equals(str(r.json, "availability")) && r.time >= from && filter.test(r)) {
                    recs.add(r);
                }
            }
            recs.sort(Comparator.comparingLong((Rec r) -> r.time).reversed());
            int count = q.intParam("recordCount", 250);
            if (recs.size() > count) {
                recs = new ArrayList<>(recs.subList(0, count));
            }
        } else if ("ISync".equals(type)) {
            long since = s.syncTokenSeq(q.param("syncToken") == null ? "" : q.param("syncToken"), kind, e);
            if (since < 0) {
                return Resp.error(400, "InvalidParameter", "Parameter [syncToken] value is invalid", "syncToken");
            }
            for (Rec r : list) {
                if (r.seq > since) {
                    recs.add(r);
                }
            }
            recs.sort(Comparator.comparingLong((Rec r) -> r.seq));
            int count = q.intParam("recordCount", Integer.MAX_VALUE);
            if (recs.size() > count) {
                recs = new ArrayList<>(recs.subList(0, count));
                upTo = recs.get(count - 1).seq;
            }
        } else {
            return Resp.error(400, "InvalidParameter", "Parameter [syncType] value is invalid", "syncType");
        }
        JsonArray records = new JsonArray();
        for (Rec r : recs) {
            records.add(out.apply(r));
        }
        JsonObject info = new JsonObject();
        info.addProperty("syncType", type);
        info.addProperty("syncToken", s.syncToken(kind, e, upTo));
        info.addProperty("syncTime", Store.iso(System.currentTimeMillis()));
        JsonObject o = new JsonObject();
        o.addProperty("uri", q.base + q.path);
        o.add("records", records);
        o.add("syncInfo", info);
        return Resp.json(200, o);
    }

    // ---- message store

    private static Resp messageStore(Store s, Req q, Ext e, String[] seg) {
        if (seg.length == 5) {
            if (!q.method.equals("GET")) {
                return notAllowed();
            }
            long from = Store.parseDate(q.param("dateFrom"), 0);
            List<Rec> recs = new ArrayList<>();
            for (Rec r : e.messages) {
                if ("Alive".equals(str(r.json, "availability")) && r.time >= from
                        && (q.param("messageType") == null || q.param("messageType").equals(str(r.json, "type")))
                        && (q.param("readStatus") == null || q.param("readStatus").equals(str(r.json, "readStatus")))) {
                    recs.add(r);
                }
            }
            recs.sort(Comparator.comparingLong((Rec r) -> r.time).reversed());
            List<JsonObject> all = new ArrayList<>();
            for (Rec r : recs) {
                all.add(msgJson(s, e, r, q));
            }
            return page(q, all);
        }
        String[] ids = seg[5].split(",");
        if (seg.length == 8 && seg[6].equals("content") && q.method.equals("GET")) {
            Rec r = find(e.messages, number(seg[5], -1));
            for (Content c : r == null ? new ArrayList<Content>() : r.contents) {
                if (String.valueOf(c.id).equals(seg[7])) {
                    return new Resp(200, c.contentType, c.bytes)
                            .header("Content-Disposition", "attachment; filename=\"" + c.fileName + "\"");
                }
            }
            return notFound();
        }
        if (seg.length != 6) {
            return notFound();
        }
        switch (q.method) {
            case "GET": {
                if (ids.length == 1) {
                    Rec r = find(e.messages, number(ids[0], -1));
                    return r == null ? notFound() : Resp.json(200, msgJson(s, e, r, q));
                }
                List<JsonObject> statuses = new ArrayList<>();
                List<JsonObject> parts = new ArrayList<>();
                for (String id : ids) {
                    Rec r = find(e.messages, number(id, -1));
                    statuses.add(status(q.base + extPath(s, e) + "/message-store/" + id, r == null ? 404 : 200));
                    parts.add(r == null ? notFoundBody() : msgJson(s, e, r, q));
                }
                return multipart(statuses, parts);
            }
            case "PUT": {
                List<String> bodies = new ArrayList<>();
                if (!q.text().startsWith("--")) {
                    bodies.add(q.text());
                } else {
                    for (byte[][] part : parts(q.body)) {
                        bodies.add(new String(part[1], StandardCharsets.UTF_8));
                    }
                }
                List<JsonObject> statuses = new ArrayList<>();
                List<JsonObject> parts = new ArrayList<>();
                for (int i = 0; i < ids.length; i++) {
                    Rec r = find(e.messages, number(ids[i], -1));
                    JsonObject b = i < bodies.size() ? object(bodies.get(i)) : null;
                    String read = b == null ? null : str(b, "readStatus");
                    int code = r == null ? 404 : "Read".equals(read) || "Unread".equals(read) ? 200 : 400;
                    if (code == 200) {
                        r.json.addProperty("readStatus", read);
                        s.touch(r);
                    }
                    if (ids.length == 1) {
                        return code == 200 ? Resp.json(200, msgJson(s, e, r, q)) : code == 404 ? notFound()
                                : Resp.error(400, "InvalidParameter", "Parameter [readStatus] value is invalid", "readStatus");
                    }
                    statuses.add(status(q.base + extPath(s, e) + "/message-store/" + ids[i], code));
                    parts.add(code == 200 ? msgJson(s, e, r, q) : notFoundBody());
                }
                return multipart(statuses, parts);
            }
            case "DELETE": {
                boolean any = false;
                for (String id : ids) {
                    Rec r = find(e.messages, number(id, -1));
                    if (r != null) {
                        r.json.addProperty("availability", "Alive".equals(str(r.json, "availability")) ? "Deleted" : "Purged");
                        s.touch(r);
                        any = true;
                    }
                }
                return any ? Resp.empty() : notFound();
            }
            default:
                return notAllowed();
        }
    }

    /** Sends a text (SMS) or pager message; recipients of this account get it in their own store. */
    private static Resp send(Store s, Req q, Ext e, boolean pager) {
        JsonObject b = object(q.text());
        if (b == null || str(b, "text") == null || str(b, "text").isEmpty()) {
            return Resp.error(400, "InvalidParameter", "Parameter [text] value is invalid", "text");
        }
        if (!e.feature(pager ? "Pager" : "SMS")) {
            return Resp.error(403, "FeatureNotAvailable", "The feature is not available for this extension", null);
        }
        JsonArray to = b.has("to") ? b.getAsJsonArray("to") : new JsonArray();
        List<Ext> internal = new ArrayList<>();
        JsonArray recipients = new JsonArray();
        for (JsonElement el : to) {
            JsonObject r = el.getAsJsonObject();
            Ext target = r.has("extensionNumber") ? s.byExtensionNumber(r.get("extensionNumber").getAsString())
                    : s.byPhone(str(r, "phoneNumber"));
            if (pager ? target == null : Store.digits(str(r, "phoneNumber")).isEmpty() && target == null) {
                return Resp.error(400, "InvalidParameter", "Parameter [to] value is invalid", "to");
            }
            JsonObject who = r.deepCopy();
            internal.add(target);
            if (target != null) {
                who.addProperty("name", target.info.get("name").getAsString());
            }
            recipients.add(who);
        }
        if (recipients.size() == 0) {
            return Resp.error(400, "InvalidParameter", "Parameter [to] value is invalid", "to");
        }
        JsonObject from = new JsonObject();
        if (pager) {
            from.addProperty("extensionNumber", e.number);
        } else {
            String sender = b.has("from") ? str(b.getAsJsonObject("from"), "phoneNumber") : null;
            JsonObject own = sender == null ? null : ownNumber(e, sender, "SmsSender");
            if (own == null) {
                return Resp.error(400, "InvalidParameter", "Parameter [from] value is invalid", "from");
            }
            from.addProperty("phoneNumber", own.get("phoneNumber").getAsString());
        }
        from.addProperty("name", e.info.get("name").getAsString());
        if (b.has("replyOn")) {
            Rec orig = find(e.messages, b.get("replyOn").getAsLong());
            if (orig == null || !"Alive".equals(str(orig.json, "availability"))) {
                return Resp.error(400, "OldThreadReply", "The conversation to reply on no longer exists", "replyOn");
            }
        }
        String type = pager ? "Pager" : "SMS";
        String text = str(b, "text");
        long now = System.currentTimeMillis();
        Rec out = s.addMessage(e, message(type, "Outbound", from, recipients, "Read", internal.contains(null) ? "Sent" : "Delivered"), now);
        out.json.addProperty("subject", text);
        s.content(out, "Text", "text/plain", "message.txt", text.getBytes(StandardCharsets.UTF_8), null);
        for (int i = 0; i < recipients.size(); i++) {
            if (internal.get(i) != null) {
                JsonArray just = new JsonArray();
                just.add(recipients.get(i).deepCopy());
                Rec in = s.addMessage(internal.get(i), message(type, "Inbound", from.deepCopy(), just, "Unread", "Received"), now);
                in.json.addProperty("subject", text);
                s.content(in, "Text", "text/plain", "message.txt", text.getBytes(StandardCharsets.UTF_8), null);
            }
        }
        return Resp.json(200, msgJson(s, e, out, q));
    }

    /** Sends a fax: a JSON part (recipients, resolution, cover page) and the documents. */
    private static Resp fax(Store s, Req q, Ext e) {
        List<byte[][]> parts = parts(q.body);
        JsonObject meta = parts.isEmpty() ? null : object(new String(parts.get(0)[1], StandardCharsets.UTF_8));
        if (meta == null) {
            return Resp.error(400, "InvalidParameter", "The first part must be the fax's JSON", "body");
        }
        JsonArray to = meta.has("to") ? meta.getAsJsonArray("to") : new JsonArray();
        if (to.size() == 0) {
            return Resp.error(400, "InvalidParameter", "Parameter [to] value is invalid", "to");
        }
        for (JsonElement t : to) {
            if (Store.digits(str(t.getAsJsonObject(), "phoneNumber")).isEmpty()) {
                return Resp.error(400, "InvalidParameter", "Parameter [to] value is invalid", "to");
            }
        }
        int cover = (int) number(str(meta, "coverIndex"), 0);
        JsonObject from = new JsonObject();
        from.addProperty("phoneNumber", directNumber(s, e));
        from.addProperty("name", e.info.get("name").getAsString());
        long now = System.currentTimeMillis();
        Rec out = s.addMessage(e, message("Fax", "Outbound", from, to.deepCopy(), "Read", "Queued"), now);
        out.json.addProperty("faxResolution", meta.has("faxResolution") ? str(meta, "faxResolution") : "High");
        out.json.addProperty("coverIndex", cover);
        out.json.addProperty("coverPageText", str(meta, "coverPageText") == null ? "" : str(meta, "coverPageText"));
        if (cover > 0 || parts.size() == 1) {
            s.content(out, "RenderedDocument", "application/pdf", "cover.pdf", Media.pdf(str(meta, "coverPageText")), null);
        }
        for (int i = 1; i < parts.size(); i++) {
            String head = new String(parts.get(i)[0], StandardCharsets.UTF_8);
            Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)").matcher(head);
            Matcher name = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            s.content(out, "RenderedDocument", type.find() ? type.group(1).trim() : "application/octet-stream",
                    name.find() ? name.group(1) : "document" + i, parts.get(i)[1], null);
        }
        byte[] fax = merged(out.contents);
        out.json.addProperty("faxPageCount", pageCount(fax));
        for (JsonElement t : to) {
            Ext target = s.byPhone(str(t.getAsJsonObject(), "phoneNumber"));
            if (target != null) {
                JsonArray just = new JsonArray();
                just.add(t);
                Rec in = s.addMessage(target, message("Fax", "Inbound", from.deepCopy(), just, "Unread", "Received"), now);
                in.json.addProperty("faxPageCount", out.json.get("faxPageCount").getAsInt());
                s.content(in, "RenderedDocument", "application/pdf", "fax.pdf", fax, null);
            }
        }
        return Resp.json(200, msgJson(s, e, out, q));
    }

    /** A document's pages, as the PDF stand-in counts them; one for a file that is no PDF or can't be read. */
    private static int pageCount(byte[] document) {
        try {
            File file = File.createTempFile("fax", ".pdf");
            try {
                Files.write(file.toPath(), document);
                PDFFileStream stream = new PDFFileStream();
                stream.open(file.getPath());
                Document pdf = new Document();
                return pdf.OpenStream(stream, null) == 0 ? pdf.GetPageCount() : 1;
            } finally {
                file.delete();
            }
        } catch (IOException e) {
            return 1;
        }
    }

    /** The fax's files as the one PDF that the service hands a recipient: their pages in order; a file that is no readable PDF is drawn as pages. */
    private static byte[] merged(List<Content> files) {
        PDFMergerUtility merger = new PDFMergerUtility();
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        merger.setDestinationStream(pdf);
        try {
            for (Content c : files) {
                try (PDDocument readable = Loader.loadPDF(c.bytes)) {
                    merger.addSource(new RandomAccessReadBuffer(c.bytes));
                } catch (IOException e) {
                    merger.addSource(new RandomAccessReadBuffer(drawn(c)));
                }
            }
            merger.mergeDocuments(IOUtils.createMemoryOnlyStreamCache());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return pdf.toByteArray();
    }

    /** A file that is no PDF as the service renders it: a text as pages of its lines, an image that ImageIO reads fitted to one page, any other kind as one page that names it. */
    private static byte[] drawn(Content c) throws IOException {
        boolean text = c.contentType.startsWith("text/");
        BufferedImage image = text ? null : ImageIO.read(new ByteArrayInputStream(c.bytes));
        String[] lines = (text ? new String(c.bytes, StandardCharsets.UTF_8) : image == null ? c.fileName : "").split("\\r?\\n");
        try (PDDocument doc = new PDDocument()) {
            for (int first = 0; first == 0 || first < lines.length; first += 50) {
                PDPage page = new PDPage(PDRectangle.LETTER);
                doc.addPage(page);
                try (PDPageContentStream draw = new PDPageContentStream(doc, page)) {
                    if (image != null) {
                        float scale = Math.min(540f / image.getWidth(), 720f / image.getHeight());
                        draw.drawImage(LosslessFactory.createFromImage(doc, image), 36, 756 - image.getHeight() * scale,
                                image.getWidth() * scale, image.getHeight() * scale);
                    }
                    draw.beginText();
                    draw.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    draw.setLeading(14);
                    draw.newLineAtOffset(72, 720);
                    for (int i = first; i < Math.min(lines.length, first + 50); i++) {
                        draw.showText(lines[i].replaceAll("[^\\x20-\\x7e]", "?"));
                        draw.newLine();
                    }
                    draw.endText();
                }
            }
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            doc.save(pdf);
            return pdf.toByteArray();
        }
    }

    private static JsonObject message(String type, String direction, JsonObject from, JsonArray to, String read, String status) {
        JsonObject m = new JsonObject();
        m.addProperty("type", type);
        m.addProperty("direction", direction);
        m.add("from", from);
        m.add("to", to);
        m.addProperty("readStatus", read);
        m.addProperty("messageStatus", status);
        return m;
    }

    // ---- RingOut

    private static Resp ringOut(Store s, Req q, Ext e, String sub) {
        if (q.method.equals("POST") && (sub == null || sub.equals("direct"))) {
            if (!e.feature("RingOut")) {
                return Resp.error(403, "FeatureNotAvailable", "RingOut is not available for this extension", null);
            }
            JsonObject b = object(q.text());
            String from = b == null || !b.has("from") ? null : str(b.getAsJsonObject("from"), "phoneNumber");
            String to = b == null || !b.has("to") ? null : str(b.getAsJsonObject("to"), "phoneNumber");
            String callerId = b == null || !b.has("callerId") ? null : str(b.getAsJsonObject("callerId"), "phoneNumber");
            if (Store.digits(from).isEmpty()) {
                return Resp.error(400, "InvalidParameter", "Parameter [from] value is invalid", "from");
            }
            if (Store.digits(to).isEmpty()) {
                return Resp.error(400, "InvalidParameter", "Parameter [to] value is invalid", "to");
            }
            if (callerId != null && !callerId.isEmpty() && !callerIdAllowed(s, callerId)) {
                return Resp.error(403, "InvalidCallerId", "Caller ID is not one of the account's numbers", "callerId");
            }
            RingOut r = new RingOut();
            r.id = s.nextId++;
            r.created = System.currentTimeMillis();
            r.from = from;
            r.to = to;
            r.callerId = callerId == null || callerId.isEmpty() ? from : callerId;
            r.ext = e;
            e.ringOuts.put(r.id, r);
            JsonObject o = ringOutJson(s, r, q);
            if (sub != null) {
                o.addProperty("expirationTime", 60);
            }
            return Resp.json(200, o);
        }
        RingOut r = sub == null ? null : e.ringOuts.get(number(sub, -1));
        if (r == null) {
            return notFound();
        }
        if (q.method.equals("GET")) {
            return Resp.json(200, ringOutJson(s, r, q));
        }
        if (q.method.equals("DELETE")) {
            e.ringOuts.remove(r.id);
            if (!r.done) {
                r.done = true;
                logRingOut(s, r, "Hang Up");
            }
            return Resp.empty();
        }
        return notAllowed();
    }

    private static boolean callerIdAllowed(Store s, String number) {
        if (Store.sameNumber(Store.digits(number), Store.digits(s.account.get("mainNumber").getAsString()))) {
            return true;
        }
        Ext owner = s.byPhone(number);
        return owner != null && ownNumber(owner, number, "CallerId") != null;
    }

    private static boolean calleeBusy(Store s, RingOut r) {
        Ext callee = s.byPhone(r.to);
        return callee != null && "DoNotAcceptAnyCalls".equals(callee.dndStatus);
    }

    private static JsonObject ringOutJson(Store s, RingOut r, Req q) {
        long t = System.currentTimeMillis() - r.created;
        boolean callerIn = t >= CALLER_ANSWERS_MS;
        boolean busy = callerIn && calleeBusy(s, r);
        JsonObject st = new JsonObject();
        st.addProperty("callStatus", !callerIn ? "InProgress" : busy ? "Error" : t < CALLEE_ANSWERS_MS ? "InProgress" : "Success");
        st.addProperty("callerStatus", callerIn ? "Success" : "InProgress");
        st.addProperty("calleeStatus", !callerIn ? "InProgress" : busy ? "Busy" : t < CALLEE_ANSWERS_MS ? "InProgress" : "Success");
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("uri", q.base + extPath(s, r.ext) + "/ringout/" + r.id);
        o.add("status", st);
        return o;
    }

    /** Moves time-driven state on: ringouts connect or fail, queued faxes are sent. */
    static void advance(Store s) {
        long now = System.currentTimeMillis();
        for (Ext e : s.exts.values()) {
            for (RingOut r : e.ringOuts.values()) {
                long t = now - r.created;
                // A leg counts as answered purely by elapsed time, and no call is ever placed to
                // either number; on the service a leg's status changes only when that phone
                // actually answers, refuses or is busy.
                if (!r.done && t >= CALLER_ANSWERS_MS && (calleeBusy(s, r) || t >= CALLEE_ANSWERS_MS)) {
                    r.done = true;
                    logRingOut(s, r, calleeBusy(s, r) ? "Busy" : "Call connected");
                }
            }
            for (Rec m : e.messages) {
                // A queued fax turns Sent after FAX_SENT_MS although nothing is transmitted,
                // unlike the service, which sends the fax to the recipient's number first.
                if ("Queued".equals(str(m.json, "messageStatus")) && now - m.time >= FAX_SENT_MS) {
                    m.json.addProperty("messageStatus", "Sent");
                    s.touch(m);
                }
            }
        }
    }

    private static void logRingOut(Store s, RingOut r, String result) {
        Ext callee = s.byPhone(r.to);
        JsonObject from = new JsonObject();
        from.addProperty("phoneNumber", r.callerId);
        from.addProperty("name", r.ext.info.get("name").getAsString());
        JsonObject to = new JsonObject();
        to.addProperty("phoneNumber", r.to);
        if (callee != null) {
            // A call between two extensions of the account carries their extension numbers.
            to.addProperty("name", callee.info.get("name").getAsString());
            to.addProperty("extensionNumber", callee.number);
            from.addProperty("extensionNumber", r.ext.number);
        }
        s.addCall(r.ext, call("Outbound", "RingOut Mobile", result, from, to), r.created);
        if (callee != null) {
            s.addCall(callee, call("Inbound", "Phone Call", "Call connected".equals(result) ? "Accepted" : "Missed",
                    from.deepCopy(), to.deepCopy()), r.created);
        }
    }

    private static JsonObject call(String direction, String action, String result, JsonObject from, JsonObject to) {
        JsonObject c = new JsonObject();
        c.addProperty("type", "Voice");
        c.addProperty("direction", direction);
        c.addProperty("action", action);
        c.addProperty("result", result);
        // Every logged call gets a duration of zero, even one whose result is Call connected,
        // unlike a connected call on the service.
        c.addProperty("duration", 0);
        c.add("from", from);
        c.add("to", to);
        return c;
    }

    // ---- presence

    private static JsonObject presence(Store s, Ext e, Req q) {
        String tel = e.telephonyStatus(System.currentTimeMillis());
        JsonObject ext = new JsonObject();
        ext.addProperty("id", e.id);
        ext.addProperty("uri", q.base + extPath(s, e));
        ext.addProperty("extensionNumber", e.number);
        JsonObject o = new JsonObject();
        o.addProperty("uri", q.base + extPath(s, e) + "/presence");
        o.add("extension", ext);
        o.addProperty("presenceStatus", "Offline".equals(e.userStatus) ? "Offline"
                : "Busy".equals(e.userStatus) || !"NoCall".equals(tel) ? "Busy" : "Available");
        o.addProperty("telephonyStatus", tel);
        o.addProperty("userStatus", e.userStatus);
        o.addProperty("dndStatus", e.dndStatus);
        o.addProperty("message", e.presenceMessage);
        o.addProperty("allowSeeMyPresence", true);
        return o;
    }

    private static Resp presences(Store s, Req q, String[] ids) {
        List<JsonObject> statuses = new ArrayList<>();
        List<JsonObject> parts = new ArrayList<>();
        for (String id : ids) {
            Ext e = s.exts.get(number(id, -1));
            statuses.add(status(q.base + V1 + "/account/" + s.accountId() + "/extension/" + id + "/presence", e == null ? 404 : 200));
            parts.add(e == null ? notFoundBody() : presence(s, e, q));
        }
        return multipart(statuses, parts);
    }

    private static Resp updatePresence(Store s, Req q, Ext e) {
        JsonObject b = object(q.text());
        if (b == null) {
            return Resp.error(400, "InvalidParameter", "Body is not a JSON object", "body");
        }
        String user = str(b, "userStatus");
        String dnd = str(b, "dndStatus");
        if (user != null && !List.of("Offline", "Busy", "Available").contains(user)) {
            return Resp.error(400, "InvalidParameter", "Parameter [userStatus] value is invalid", "userStatus");
        }
        if (dnd != null && !List.of("TakeAllCalls", "DoNotAcceptAnyCalls", "DoNotAcceptDepartmentCalls",
                "TakeDepartmentCallsOnly").contains(dnd)) {
            return Resp.error(400, "InvalidParameter", "Parameter [dndStatus] value is invalid", "dndStatus");
        }
        e.userStatus = user == null ? e.userStatus : user;
        e.dndStatus = dnd == null ? e.dndStatus : dnd;
        e.presenceMessage = str(b, "message") == null ? e.presenceMessage : str(b, "message");
        return Resp.json(200, presence(s, e, q));
    }

    // ---- numbers, blocked numbers, conferencing

    private static List<JsonObject> numbers(Store s, Ext e, Req q) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject n : e.phoneNumbers) {
            JsonObject o = n.deepCopy();
            o.addProperty("uri", q.base + extPath(s, e) + "/phone-number/" + o.get("id").getAsString());
            all.add(o);
        }
        return all;
    }

    private static Resp blocked(Store s, Req q, Ext e, String id) {
        if (id == null && q.method.equals("GET")) {
            List<JsonObject> all = new ArrayList<>();
            for (JsonObject b : e.blocked) {
                all.add(blockedJson(s, e, b, q));
            }
            return page(q, all);
        }
        if (id == null && q.method.equals("POST")) {
            JsonObject b = object(q.text());
            String number = b == null ? null : str(b, "phoneNumber");
            if (Store.digits(number).isEmpty()) {
                return Resp.error(400, "InvalidParameter", "Parameter [phoneNumber] value is invalid", "phoneNumber");
            }
            for (JsonObject o : e.blocked) {
                if (Store.digits(str(o, "phoneNumber")).equals(Store.digits(number))) {
                    return Resp.error(400, "InvalidParameter", "The number is already blocked", "phoneNumber");
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(s.nextId++));
            o.addProperty("phoneNumber", number);
            if (str(b, "name") != null) {
                o.addProperty("name", str(b, "name"));
            }
            e.blocked.add(o);
            return Resp.json(200, blockedJson(s, e, o, q));
        }
        for (JsonObject o : e.blocked) {
            if (o.get("id").getAsString().equals(id)) {
                if (q.method.equals("DELETE")) {
                    e.blocked.remove(o);
                    return Resp.empty();
                }
                return q.method.equals("GET") ? Resp.json(200, blockedJson(s, e, o, q)) : notAllowed();
            }
        }
        return notFound();
    }

    private static JsonObject blockedJson(Store s, Ext e, JsonObject b, Req q) {
        JsonObject o = b.deepCopy();
        o.addProperty("uri", q.base + extPath(s, e) + "/blocked-number/" + b.get("id").getAsString());
        return o;
    }

    private static Resp conferencing(Store s, Req q, Ext e) {
        if (e.conferencing == null || !e.feature("Conferencing")) {
            return Resp.error(403, "FeatureNotAvailable", "Conferencing is not available for this extension", null);
        }
        if (q.method.equals("PUT")) {
            JsonObject b = object(q.text());
            if (b == null) {
                return Resp.error(400, "InvalidParameter", "Body is not a JSON object", "body");
            }
            if (b.has("phoneNumbers")) {
                String wanted = null;
                for (JsonElement n : b.getAsJsonArray("phoneNumbers")) {
                    if (n.getAsJsonObject().has("default") && n.getAsJsonObject().get("default").getAsBoolean()) {
                        wanted = str(n.getAsJsonObject(), "phoneNumber");
                    }
                }
                boolean known = false;
                for (JsonElement n : e.conferencing.getAsJsonArray("phoneNumbers")) {
                    known |= Store.digits(str(n.getAsJsonObject(), "phoneNumber")).equals(Store.digits(wanted));
                }
                if (!known) {
                    return Resp.error(400, "InvalidParameter", "Parameter [phoneNumbers] value is invalid", "phoneNumbers");
                }
                for (JsonElement n : e.conferencing.getAsJsonArray("phoneNumbers")) {
                    JsonObject o = n.getAsJsonObject();
                    o.addProperty("default", Store.digits(str(o, "phoneNumber")).equals(Store.digits(wanted)));
                }
            }
            if (b.has("allowJoinBeforeHost")) {
                e.conferencing.addProperty("allowJoinBeforeHost", b.get("allowJoinBeforeHost").getAsBoolean());
            }
        } else if (!q.method.equals("GET")) {
            return notAllowed();
        }
        JsonObject o = e.conferencing.deepCopy();
        o.addProperty("uri", q.base + extPath(s, e) + "/conferencing");
        for (JsonElement n : o.getAsJsonArray("phoneNumbers")) {
            if (n.getAsJsonObject().get("default").getAsBoolean()) {
                o.addProperty("phoneNumber", str(n.getAsJsonObject(), "phoneNumber"));
            }
        }
        return Resp.json(200, o);
    }

    // ---- client info, custom data, HTTP registration, subscriptions

    /** The service's web pages that client-info names, each at /mobileweb/<page>. */
    private static final String[] WEB_PAGES = {"mobileWebResetPassword", "mobileWebReporting", "expressSetupMobile",
            "mobileWebBilling", "mobileWebPhoneSystem", "mobileWebUserSettings", "mobileWebTellAFriend",
            "mobileWebInternationalCalling", "mobileWebCallHandling", "mobileWebNotifications", "appDownload"};

    private static Resp clientInfo(Store s, Req q, Ext e, String[] seg) {
        JsonObject settings = s.account.getAsJsonObject("settings");
        if (seg.length == 1 && q.method.equals("GET")) {
            JsonObject uris = new JsonObject();
            for (String page : WEB_PAGES) {
                uris.addProperty(page, q.base + "/mobileweb/" + page + "?brand=" + s.account.getAsJsonObject("serviceInfo")
                        .getAsJsonObject("brand").get("id").getAsString() + "&account=" + s.accountId()
                        + (e == null ? "" : "&extension=" + e.id));
            }
            uris.addProperty("expiresIn", 3600);
            JsonObject hints = new JsonObject();
            String client = clientVersion(q.header("User-Agent"));
            if (client != null && compareVersions(client, settings.get("latestAppVersion").getAsString()) < 0) {
                JsonObject upgrade = new JsonObject();
                upgrade.addProperty("actionRequired", compareVersions(client, settings.get("minAppVersion").getAsString()) < 0);
                upgrade.addProperty("expiresIn", 0);
                hints.add("appVersionUpgrade", upgrade);
            }
            if (settings.has("trialDaysLeft")) {
                long days = settings.get("trialDaysLeft").getAsLong();
                JsonObject trial = new JsonObject();
                trial.addProperty("actionRequired", days <= 0);
                trial.addProperty("expiresIn", Math.max(0, days) * 86400);
                hints.add("trialState", trial);
            }
            JsonObject provisioning = new JsonObject();
            provisioning.add("webUris", uris);
            provisioning.add("hints", hints);
            JsonObject o = new JsonObject();
            o.addProperty("uri", q.base + q.path);
            o.add("provisioning", provisioning);
            return Resp.json(200, o);
        }
        if (e == null) {
            return Resp.error(403, "InsufficientPermissions", "The application alone may not do this", null);
        }
        if (seg.length == 3 && seg[1].equals("custom-data")) {
            if (q.method.equals("PUT")) {
                JsonObject b = object(q.text());
                if (b == null || str(b, "value") == null) {
                    return Resp.error(400, "InvalidParameter", "Parameter [value] value is invalid", "value");
                }
                JsonObject o = new JsonObject();
                o.addProperty("id", seg[2]);
                o.addProperty("value", str(b, "value"));
                o.addProperty("lastModifiedTime", Store.iso(System.currentTimeMillis()));
                e.customData.put(seg[2], o);
            } else if (!q.method.equals("GET")) {
                return notAllowed();
            }
            JsonObject o = e.customData.get(seg[2]);
            if (o == null) {
                return Resp.error(404, "ACT-308", "Custom data [" + seg[2] + "] is not found", "key");
            }
            o = o.deepCopy();
            o.addProperty("uri", q.base + q.path);
            return Resp.json(200, o);
        }
        if (seg.length == 2 && seg[1].equals("sip-provision") && q.method.equals("POST")) {
            return sipProvision(s, q, e);
        }
        return notFound();
    }

    private static Resp sipProvision(Store s, Req q, Ext e) {
        JsonObject b = object(q.text());
        if (b == null || !b.has("sipInfo")) {
            return Resp.error(400, "InvalidParameter", "Parameter [sipInfo] value is invalid", "sipInfo");
        }
        JsonObject dev = b.has("device") ? b.getAsJsonObject("device") : new JsonObject();
        String id = dev.has("id") && !str(dev, "id").isEmpty() ? str(dev, "id") : String.valueOf(s.nextId++);
        e.devices.putIfAbsent(id, s.randomText(9));
        String host = q.base.substring("http://".length()).replaceAll(":\\d+$", "");
        String user = Store.digits(directNumber(s, e));
        JsonArray sip = new JsonArray();
        for (JsonElement el : b.getAsJsonArray("sipInfo")) {
            String transport = str(el.getAsJsonObject(), "transport");
            if (transport != null && !transport.isEmpty()) {
                JsonObject o = new JsonObject();
                o.addProperty("transport", transport);
                o.addProperty("domain", host);
                // The domain and proxy name this server's host on the usual SIP ports, but only
                // the HTTP server runs. A softphone therefore finds no SIP proxy here to register
                // with, unlike the proxies the service's provisioning points to.
                o.addProperty("outboundProxy", host + ":" + ("TLS".equals(transport) ? 5061 : 5060));
                o.addProperty("username", user);
                o.addProperty("password", e.devices.get(id));
                o.addProperty("authorizationId", String.valueOf(e.id));
                o.addProperty("certificate", "");
                sip.add(o);
            }
        }
        JsonObject ext = new JsonObject();
        ext.addProperty("id", String.valueOf(e.id));
        ext.addProperty("uri", q.base + extPath(s, e));
        ext.addProperty("extensionNumber", e.number);
        JsonObject device = new JsonObject();
        device.addProperty("id", id);
        device.addProperty("uri", q.base + extPath(s, e) + "/device/" + id);
        device.addProperty("type", "SoftPhone");
        device.addProperty("name", "Android");
        device.addProperty("serial", id);
        device.add("extension", ext);
        JsonObject flags = new JsonObject();
        flags.addProperty("voipFeatureEnabled", e.feature("VoipCalling") ? "True" : "False");
        flags.addProperty("voipCountryBlocked", "False");
        JsonObject o = new JsonObject();
        o.addProperty("uri", q.base + q.path);
        o.add("device", device);
        o.add("sipInfo", sip);
        o.add("sipFlags", flags);
        return Resp.json(200, o);
    }

    private static Resp subscription(Store s, Req q, Ext e, String[] seg) {
        JsonObject sub;
        if (seg.length == 1 && q.method.equals("POST")) {
            JsonObject b = object(q.text());
            if (b == null || !b.has("eventFilters") || b.getAsJsonArray("eventFilters").size() == 0) {
                return Resp.error(400, "InvalidParameter", "Parameter [eventFilters] value is invalid", "eventFilters");
            }
            sub = new JsonObject();
            sub.addProperty("id", s.randomText(12));
            sub.addProperty("_ext", e.id);
            sub.add("eventFilters", b.get("eventFilters"));
            sub.addProperty("creationTime", Store.iso(System.currentTimeMillis()));
            sub.addProperty("status", "Active");
            JsonObject mode = new JsonObject();
            // The PubNub address and keys are random text and nothing is ever published to them,
            // so a client that subscribes here gets no events, unlike a live subscription whose
            // notifications arrive over PubNub.
            mode.addProperty("transportType", "PubNub");
            mode.addProperty("encryption", true);
            mode.addProperty("address", s.randomText(16));
            mode.addProperty("subscriberKey", s.randomText(16));
            mode.addProperty("secretKey", s.randomText(16));
            mode.addProperty("encryptionAlgorithm", "AES");
            mode.addProperty("encryptionKey", java.util.Base64.getEncoder().encodeToString(s.randomText(12).getBytes(StandardCharsets.US_ASCII)));
            sub.add("deliveryMode", mode);
            renew(s, sub);
            s.subscriptions.put(sub.get("id").getAsString(), sub);
            return Resp.json(200, subscriptionJson(sub, q));
        }
        if (seg.length == 1 && q.method.equals("PUT")) {
            sub = null;
            for (JsonObject o : s.subscriptions.values()) {
                if (o.get("_ext").getAsLong() == e.id) {
                    sub = o;
                }
            }
        } else {
            sub = seg.length == 2 ? s.subscriptions.get(seg[1]) : null;
        }
        if (sub == null || sub.get("_ext").getAsLong() != e.id) {
            return notFound();
        }
        if (System.currentTimeMillis() > sub.get("_expires").getAsLong()) {
            sub.addProperty("status", "Suspended");
        }
        switch (q.method) {
            case "GET":
                break;
            case "PUT": {
                JsonObject b = object(q.text());
                if (b != null && b.has("eventFilters")) {
                    sub.add("eventFilters", b.get("eventFilters"));
                }
                sub.addProperty("status", "Active");
                renew(s, sub);
                break;
            }
            case "DELETE":
                s.subscriptions.remove(sub.get("id").getAsString());
                return Resp.empty();
            default:
                return notAllowed();
        }
        return Resp.json(200, subscriptionJson(sub, q));
    }

    private static void renew(Store s, JsonObject sub) {
        long ttl = s.setting("subscriptionTtl");
        sub.addProperty("_expires", System.currentTimeMillis() + ttl * 1000L);
        sub.addProperty("expiresIn", ttl);
        sub.addProperty("expirationTime", Store.iso(System.currentTimeMillis() + ttl * 1000L));
    }

    private static JsonObject subscriptionJson(JsonObject sub, Req q) {
        JsonObject o = sub.deepCopy();
        o.remove("_ext");
        o.remove("_expires");
        o.addProperty("uri", q.base + V1 + "/subscription/" + sub.get("id").getAsString());
        return o;
    }

    /**
     * A web page that client-info names, for the account and extension its address gives (none: the app alone): a
     * plain stand-in with the page's name, the account's name (its company), the extension's number and name and,
     * for reporting, the counts of the extension's call log. Another page, account or extension is not found.
     */
    static Resp mobileWeb(Store s, Req q) {
        String page = q.path.substring("/mobileweb/".length());
        Ext e = s.exts.get(number(q.param("extension"), -1));
        if (!Arrays.asList(WEB_PAGES).contains(page) || !String.valueOf(s.accountId()).equals(q.param("account"))
                || q.param("extension") != null && e == null) {
            return notFound();
        }
        String words = page.replaceFirst("^mobileWeb", "").replaceAll("(?<=.)(?=[A-Z])", " ").toLowerCase();
        String name = Character.toUpperCase(words.charAt(0)) + words.substring(1);
        Ext operator = s.exts.get(s.account.getAsJsonObject("operator").get("id").getAsLong());
        StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(name)
                .append("</title></head><body>\n<p>A plain stand-in of the service's web pages.</p>\n<h1>").append(name)
                .append("</h1>\n<p>Account: ").append(Legacy.esc(str(operator.info.getAsJsonObject("contact"), "company")))
                .append("</p>\n");
        if (e != null) {
            b.append("<p>Extension: ").append(Legacy.esc(e.number)).append(' ').append(Legacy.esc(str(e.info, "name")))
                    .append("</p>\n");
        }
        if (e != null && page.equals("mobileWebReporting")) {
            int all = 0;
            int inbound = 0;
            int missed = 0;
            for (Rec r : e.calls) {
                if ("Alive".equals(str(r.json, "availability"))) {
                    all++;
                    inbound += "Inbound".equals(str(r.json, "direction")) ? 1 : 0;
                    missed += "Missed".equals(str(r.json, "result")) ? 1 : 0;
                }
            }
            b.append("<p>Calls: ").append(all).append(", inbound ").append(inbound).append(", outbound ")
                    .append(all - inbound).append(", missed ").append(missed).append("</p>\n");
        }
        return Resp.text(200, "text/html; charset=UTF-8", b.append("</body></html>\n").toString());
    }

    // ---- JSON of the resources

    private static String extPath(Store s, Ext e) {
        return V1 + "/account/" + s.accountId() + "/extension/" + e.id;
    }

    private static JsonObject version(Req q) {
        JsonObject v = new JsonObject();
        v.addProperty("uri", q.base + V1);
        v.addProperty("versionString", "1.0.0");
        v.addProperty("releaseDate", "2026-01-01T00:00:00.000Z");
        v.addProperty("uriString", "v1.0");
        return v;
    }

    private static JsonObject accountJson(Store s, Req q) {
        JsonObject o = s.account.deepCopy();
        o.remove("settings");
        o.addProperty("uri", q.base + V1 + "/account/" + s.accountId());
        Ext operator = s.exts.get(o.getAsJsonObject("operator").get("id").getAsLong());
        o.getAsJsonObject("operator").addProperty("uri", q.base + extPath(s, operator));
        o.getAsJsonObject("operator").addProperty("extensionNumber", operator.number);
        return o;
    }

    static JsonObject extJson(Store s, Ext e, Req q) {
        JsonObject o = e.info.deepCopy();
        o.addProperty("uri", q.base + extPath(s, e));
        JsonObject regional = o.getAsJsonObject("regionalSettings");
        JsonObject lang = language(s, regional.getAsJsonObject("language").get("id").getAsString());
        if (lang != null) {
            regional.add("language", lang.deepCopy());
        }
        return o;
    }

    private static JsonObject language(Store s, String id) {
        for (JsonObject l : s.languages) {
            if (l.get("id").getAsString().equals(id)) {
                return l;
            }
        }
        return null;
    }

    private static JsonObject callJson(Store s, Ext e, Rec r, Req q) {
        JsonObject o = r.json.deepCopy();
        o.addProperty("uri", q.base + extPath(s, e) + "/call-log/" + str(r.json, "id"));
        return o;
    }

    static JsonObject msgJson(Store s, Ext e, Rec r, Req q) {
        JsonObject o = r.json.deepCopy();
        String path = q.base + extPath(s, e) + "/message-store/" + r.id;
        o.addProperty("uri", path);
        o.addProperty("lastModifiedTime", Store.iso(r.modified));
        JsonArray atts = new JsonArray();
        for (Content c : r.contents) {
            JsonObject a = new JsonObject();
            a.addProperty("id", c.id);
            a.addProperty("uri", path + "/content/" + c.id);
            a.addProperty("type", c.type);
            a.addProperty("contentType", c.contentType);
            if (c.vmDuration != null) {
                a.addProperty("vmDuration", c.vmDuration);
            }
            atts.add(a);
        }
        o.add("attachments", atts);
        return o;
    }

    // ---- helpers

    /** One page of a list, with the paging and navigation (page links) the app follows. */
    static Resp page(Req q, List<JsonObject> all) {
        int perPage = Math.max(1, q.intParam("perPage", 100));
        int pageNo = Math.max(1, q.intParam("page", 1));
        int total = all.size();
        int pages = Math.max(1, (total + perPage - 1) / perPage);
        int from = Math.min(total, (pageNo - 1) * perPage);
        int to = Math.min(total, from + perPage);
        JsonArray records = new JsonArray();
        for (JsonObject o : all.subList(from, to)) {
            records.add(o);
        }
        JsonObject paging = new JsonObject();
        paging.addProperty("page", pageNo);
        paging.addProperty("perPage", perPage);
        paging.addProperty("pageStart", from);
        paging.addProperty("pageEnd", Math.max(from, to - 1));
        paging.addProperty("totalPages", pages);
        paging.addProperty("totalElements", total);
        JsonObject nav = new JsonObject();
        nav.add("firstPage", link(q, 1, perPage));
        nav.add("lastPage", link(q, pages, perPage));
        if (pageNo < pages) {
            nav.add("nextPage", link(q, pageNo + 1, perPage));
        }
        if (pageNo > 1) {
            nav.add("previousPage", link(q, pageNo - 1, perPage));
        }
        JsonObject o = new JsonObject();
        o.addProperty("uri", link(q, pageNo, perPage).get("uri").getAsString());
        o.add("records", records);
        o.add("paging", paging);
        o.add("navigation", nav);
        return Resp.json(200, o);
    }

    private static JsonObject link(Req q, int page, int perPage) {
        StringBuilder b = new StringBuilder(q.base).append(q.path).append('?');
        for (Map.Entry<String, String> p : q.query.entrySet()) {
            if (!p.getKey().equals("page") && !p.getKey().equals("perPage") && !p.getKey().equals("access_token")) {
                b.append(enc(p.getKey())).append('=').append(enc(p.getValue())).append('&');
            }
        }
        b.append("page=").append(page).append("&perPage=").append(perPage);
        JsonObject o = new JsonObject();
        o.addProperty("uri", b.toString());
        return o;
    }

    /** A multipart answer: the per-item statuses first, then one part per item, in order. */
    private static Resp multipart(List<JsonObject> statuses, List<JsonObject> parts) {
        String boundary = "Boundary_" + (++boundaries) + "_" + System.currentTimeMillis();
        JsonArray list = new JsonArray();
        statuses.forEach(list::add);
        JsonObject head = new JsonObject();
        head.add("response", list);
        StringBuilder b = new StringBuilder();
        List<JsonObject> all = new ArrayList<>();
        all.add(head);
        all.addAll(parts);
        for (JsonObject part : all) {
            b.append("--").append(boundary).append("\r\nContent-Type: application/json\r\n\r\n").append(part).append("\r\n");
        }
        b.append("--").append(boundary).append("--\r\n");
        return Resp.text(200, "multipart/mixed; boundary=" + boundary, b.toString());
    }

    private static JsonObject status(String href, int code) {
        JsonObject o = new JsonObject();
        o.addProperty("href", href);
        o.addProperty("status", code);
        o.addProperty("responseDescription", code == 200 ? "OK" : code == 404 ? "Not Found" : "Bad Request");
        return o;
    }

    /** The parts of a multipart body, each as {headers, content}; the boundary is its first line. */
    static List<byte[][]> parts(byte[] body) {
        List<byte[][]> parts = new ArrayList<>();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        int eol = all.indexOf("\r\n");
        if (!all.startsWith("--") || eol < 0) {
            return parts;
        }
        String boundary = all.substring(0, eol).trim();
        String[] chunks = all.split(Pattern.quote(boundary), -1);
        for (int i = 1; i < chunks.length; i++) {
            String c = chunks[i];
            if (c.startsWith("--")) {
                break;
            }
            c = c.startsWith("\r\n") ? c.substring(2) : c;
            int split = c.indexOf("\r\n\r\n");
            String head = split < 0 ? "" : c.substring(0, split);
            String data = split < 0 ? c : c.substring(split + 4);
            data = data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data;
            parts.add(new byte[][] {head.getBytes(StandardCharsets.ISO_8859_1), data.getBytes(StandardCharsets.ISO_8859_1)});
        }
        return parts;
    }

    private static JsonObject ownNumber(Ext e, String number, String feature) {
        for (JsonObject n : e.phoneNumbers) {
            if (Store.sameNumber(Store.digits(number), Store.digits(n.get("phoneNumber").getAsString()))
                    && n.getAsJsonArray("features").toString().contains("\"" + feature + "\"")) {
                return n;
            }
        }
        return null;
    }

    /** The extension's own number: its direct number, else its first, else the main number. */
    private static String directNumber(Store s, Ext e) {
        for (JsonObject n : e.phoneNumbers) {
            if ("DirectNumber".equals(str(n, "usageType"))) {
                return str(n, "phoneNumber");
            }
        }
        return e.phoneNumbers.isEmpty() ? s.account.get("mainNumber").getAsString() : str(e.phoneNumbers.get(0), "phoneNumber");
    }

    private static Rec find(List<Rec> list, long id) {
        for (Rec r : list) {
            if (r.id == id) {
                return r;
            }
        }
        return null;
    }

    static String clientVersion(String userAgent) {
        if (userAgent == null) {
            return null;
        }
        Matcher m = Pattern.compile("([A-Za-z][\\w.-]*)/(\\d+(?:\\.\\d+)+)").matcher(userAgent);
        while (m.find()) {
            if (!m.group(1).matches("(?i)apache-httpclient|java|dalvik|mozilla|okhttp|applewebkit|safari|chrome")) {
                return m.group(2);
            }
        }
        return null;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length ? number(x[i], 0) : 0;
            long v = i < y.length ? number(y[i], 0) : 0;
            if (u != v) {
                return Long.compare(u, v);
            }
        }
        return 0;
    }

    static JsonObject object(String text) {
        try {
            JsonElement el = JsonParser.parseString(text);
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String str(JsonObject o, String name) {
        return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    static long number(String text, long otherwise) {
        try {
            return text == null ? otherwise : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("'", "&#39;").replace("<", "&lt;");
    }

    private static JsonObject notFoundBody() {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", "ResourceNotFound");
        o.addProperty("message", "Resource is not found");
        return o;
    }

    private static Resp notFound() {
        return Resp.error(404, "ResourceNotFound", "Resource is not found", null);
    }

    private static Resp notAllowed() {
        return Resp.error(405, "MethodNotAllowed", "Method is not allowed for this resource", null);
    }
}
