/*
 * One handler instance takes every request on the server that start() opens. handle merges the
 * query string and a url-encoded or multipart body into one parameter map, keeping multipart file
 * parts apart. Holding the class lock, so the static maps change one request at a time, it sends
 * the path either to geocode or through route to one method per backend endpoint. Each answer goes
 * out with HTTP 200: an image as its own bytes and content type, anything else as JSON whose
 * status is ok, or error with a message, and any exception becomes such an error. Job statuses are
 * set only in postJob and changeJob.
 */
package com.zalrelor.yardmagic.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the two servers the app talks to, run on this machine: the app's own REST backend
 * (RequestHandler.baseUrl, ".../api/v1/": users, access tokens, jobs and their statuses,
 * providers, images, ratings, payment tokens) and the Google Geocoding API
 * (RequestHandler.searchAddressURL), which answers from the US states and cities in places.tsv.
 * Everything is kept in memory and every answer is computed from what earlier requests stored.
 * Written from the app's requests and from what the app reads back; JDK classes and org.json only.
 * start() sets the system properties yardmagic.baseUrl and yardmagic.geocodeUrl the app reads.
 * The settings show_map and map_picking_location come from the system properties yardmagic.showMap
 * (default "1") and yardmagic.mapPickingLocation (default "map").
 */
public class BackendServer implements HttpHandler {

    private static final int DRAFT = 1, ACTIVE = 2, ACCEPTED = 3, PENDING = 4, FINISHED = 5,
            PAYMENT_REQUESTED = 6, PAID = 7, CANCELLED = 8;
    private static final int CONSUMER = 1, PROVIDER = 2, EMAIL_LOGIN = 3;
    private static final int TOKEN_SECONDS = 3600;
    private static final String EXPIRED = "Your session has expired. Please sign in again.";
    private static final String NO_JOB = "This job could not be found.";
    private static final String STATUS_CHANGED = "This job's status has changed. Please refresh and try again.";

    // The server's tables.
    private static final String[] WORK_TYPES = {"Lawn mowing", "Edging", "Weeding", "Leaf removal",
            "Hedge trimming", "Planting", "Watering", "Snow removal"};
    private static final String[] CANCEL_REASONS = {"I no longer need this job done",
            "The price is not right", "The time does not suit me", "Other"};
    private static final String RATE_CONSUMER = "How satisfied are you with the work done?";
    private static final String RATE_PROVIDER = "How was your experience with this client?";

    private static String baseUrl;

    private static final Map<Integer, U> users = new LinkedHashMap<>();
    private static final Map<Integer, J> jobs = new LinkedHashMap<>();
    private static final Map<Integer, Img> images = new HashMap<>();
    private static final Map<String, Tok> tokens = new HashMap<>();
    private static final List<Place> places = new ArrayList<>();
    private static int nextUser = 1, nextJob = 1, nextImage = 1;
    private static final SecureRandom random = new SecureRandom();

    private static class U {
        int id;
        final Map<String, String> f = new HashMap<>();
        String card;
    }

    private static class J {
        int id, owner, provider, status, ratingOwner, ratingProvider;
        double lat, lng;
        long updated;
        final Map<String, String> f = new HashMap<>();
        final List<Integer> before = new ArrayList<>(), after = new ArrayList<>();
    }

    private static class Img {
        byte[] data;
        String type;
    }

    private static class Tok {
        int user;
        long expires;
    }

    private static class Place {
        boolean state;
        String name, key, code;
        double lat, lng, latSpan, lngSpan;
    }

    /**
     * Starts the server once per class loader on a free 127.0.0.1 port, points the app's settings at
     * it and returns the base URL.
     */
    public static synchronized String start() {
        if (baseUrl != null)
            return baseUrl;
        try {
            loadPlaces();
            final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            server.createContext("/", new BackendServer());
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stub");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread takes the daemon flag of the thread that starts the server.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            String root = "http://127.0.0.1:" + server.getAddress().getPort();
            baseUrl = root + "/api/v1/";
            System.setProperty("yardmagic.baseUrl", baseUrl);
            System.setProperty("yardmagic.geocodeUrl", root + "/maps/api/geocode/json?sensor=true&address=");
            return baseUrl;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("The backend stand-in could not start", e);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Object answer;
        try {
            Map<String, String> p = new HashMap<>();
            Map<String, Img> files = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            if (ex.getRequestMethod().equalsIgnoreCase("POST")) {
                byte[] body = readAll(ex.getRequestBody());
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.toLowerCase(Locale.US).startsWith("multipart/form-data"))
                    parseMultipart(body, type, p, files);
                else
                    parseForm(new String(body, StandardCharsets.UTF_8), p);
            }
            String path = ex.getRequestURI().getRawPath();
            synchronized (BackendServer.class) {
                // No API key is checked and every parameter but address is ignored, while Google's
                // geocoder rejects keyless requests with status REQUEST_DENIED.
                if (path.startsWith("/maps/api/geocode/json"))
                    answer = geocode(p.get("address"));
                else if (path.startsWith("/api/v1/"))
                    answer = route(path.substring("/api/v1/".length()), p, files.get("image"));
                else
                    answer = err("Unknown request.");
            }
        } catch (Exception e) {
            answer = err("The server could not handle this request.");
        }
        byte[] out;
        String type;
        if (answer instanceof Img) {
            out = ((Img) answer).data;
            type = ((Img) answer).type;
        } else {
            out = answer.toString().getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static Object route(String path, Map<String, String> p, Img file) throws JSONException {
        switch (path) {
            case "settings":
                return settings();
            case "email/check":
                return ok().put("found", findByEmail(p.get("email")) != null ? "1" : "0");
            case "users/register":
                return register(p, file);
            case "users/login":
                return login(p);
            case "users/logout":
                return logout(p);
            case "users/reset-pasword":
                return resetPassword(p);
            case "users/update":
                return updateUser(p, file);
            case "users/image":
                return userImage(p, file);
            case "users/providers":
                return providers(p);
            case "payment-token":
                return paymentToken(p);
            case "jobs/post":
                return postJob(p);
            case "jobs/get":
                return getJobs(p);
            case "jobs/list":
                return listJobs(p);
            case "jobs/request":
            case "jobs/start":
            case "jobs/finish":
            case "jobs/request-payment":
            case "jobs/release":
            case "jobs/cancel":
            case "jobs/delete":
            case "jobs/rate":
                return changeJob(path, p);
            case "jobs/images/upload":
                return uploadJobImage(p, file);
            case "jobs/images/get":
                return jobImages(p);
            case "image/get":
                return getImage(p);
            default:
                return err("Unknown request.");
        }
    }

    // ---- settings ----

    private static JSONObject settings() throws JSONException {
        JSONObject workTypes = new JSONObject();
        for (int i = 0; i < WORK_TYPES.length; i++)
            workTypes.put(WORK_TYPES[i], 1 << i);
        return ok()
                .put("user_types", new JSONObject().put("consumer", CONSUMER).put("provider", PROVIDER))
                .put("login_types", new JSONObject().put("google", 1).put("facebook", 2).put("email", EMAIL_LOGIN))
                .put("skill_levels", new JSONObject().put("Beginner", 1).put("Experienced", 2).put("Professional", 3))
                .put("work_types", workTypes)
                .put("rate_questions", new JSONObject().put("consumer", RATE_CONSUMER).put("provider", RATE_PROVIDER))
                .put("map_picking_location", System.getProperty("yardmagic.mapPickingLocation", "map"))
                .put("show_map", System.getProperty("yardmagic.showMap", "1"))
                .put("cancel_reasons", new JSONArray(Arrays.asList(CANCEL_REASONS)));
    }

    // ---- users and tokens ----

    private static JSONObject register(Map<String, String> p, Img file) throws JSONException {
        String email = p.get("email");
        if (empty(email))
            return err("Please enter your e-mail address.");
        if (findByEmail(email) != null)
            return err("This email address has already been registered!");
        U u = new U();
        u.id = nextUser++;
        merge(u, p);
        if (file != null)
            u.f.put("image_id", "" + store(file));
        users.put(u.id, u);
        return signIn(u);
    }

    private static JSONObject login(Map<String, String> p) throws JSONException {
        int loginType = toInt(p.get("login_type_id"));
        U found = null;
        if (loginType == EMAIL_LOGIN) {
            U u = findByEmail(p.get("email"));
            if (u != null && toInt(u.f.get("login_type_id")) == EMAIL_LOGIN && !empty(p.get("value2"))
                    && p.get("value2").equals(u.f.get("value2")))
                found = u;
            if (found == null)
                return err("Incorrect e-mail or password.");
        } else {
            for (U u : users.values())
                if (toInt(u.f.get("login_type_id")) == loginType && !empty(p.get("token"))
                        && p.get("token").equals(u.f.get("token")))
                    found = u;
            if (found == null)
                return err("No account is registered for this " + (loginType == 1 ? "Google" : "Facebook")
                        + " account. Please sign up first.");
        }
        return signIn(found);
    }

    private static JSONObject logout(Map<String, String> p) throws JSONException {
        if (auth(p) == null)
            return err(EXPIRED);
        tokens.remove(p.get("access_token"));
        return ok();
    }

    private static JSONObject resetPassword(Map<String, String> p) throws JSONException {
        U u = findByEmail(p.get("email"));
        if (u == null)
            return err("No account is registered with this e-mail address.");
        if (toInt(u.f.get("login_type_id")) != EMAIL_LOGIN)
            return err("This account signs in with " + (toInt(u.f.get("login_type_id")) == 1 ? "Google" : "Facebook")
                    + " and has no password.");
        return ok();
    }

    private static JSONObject updateUser(Map<String, String> p, Img file) throws JSONException {
        U u = auth(p);
        if (u == null)
            return err(EXPIRED);
        // A new password is taken only with the current one in value2_old.
        String password = p.get("value2");
        if (password != null && !password.equals(u.f.get("value2")) && !str(p.get("value2_old")).equals(u.f.get("value2")))
            return err("Your current password is incorrect.");
        // The account's type, sign-in kind and social id stay as registered.
        p.remove("user_type_id");
        p.remove("login_type_id");
        p.remove("token");
        merge(u, p);
        if (file != null)
            u.f.put("image_id", "" + store(file));
        return ok();
    }

    private static JSONObject userImage(Map<String, String> p, Img file) throws JSONException {
        U u = auth(p);
        if (u == null)
            return err(EXPIRED);
        u.f.put("image_id", "" + store(file));
        return ok();
    }

    private static JSONObject paymentToken(Map<String, String> p) throws JSONException {
        U u = auth(p);
        if (u == null)
            return err(EXPIRED);
        return ok().put("braintree_token", "card-client-token-" + u.id + "-" + newToken())
                .put("braintree_token2", "paypal-client-token-" + u.id + "-" + newToken());
    }

    /** Copies the posted account fields onto the user; a provider's place is looked up when not sent. */
    private static void merge(U u, Map<String, String> p) {
        for (Map.Entry<String, String> e : p.entrySet()) {
            String k = e.getKey();
            if (!k.equals("access_token") && !k.equals("user_id") && !k.equals("value2_old"))
                u.f.put(k, e.getValue());
        }
        if (p.containsKey("line1") || p.containsKey("city")) {
            if (!p.containsKey("lat") || !p.containsKey("lng")) {
                Place place = locate(u.f.get("line1") + " " + u.f.get("city") + " " + u.f.get("state"));
                u.f.put("lat", place == null ? "0" : "" + place.lat);
                u.f.put("lng", place == null ? "0" : "" + place.lng);
            }
        }
    }

    private static JSONObject signIn(U u) throws JSONException {
        Tok t = new Tok();
        t.user = u.id;
        t.expires = System.currentTimeMillis() + TOKEN_SECONDS * 1000L;
        String access = newToken();
        tokens.put(access, t);
        return ok().put("access_token", access).put("refresh_token", newToken())
                .put("expires_in", TOKEN_SECONDS).put("user", userJson(u));
    }

    /** The signed-in user of the request, or null when its access token is unknown or expired. */
    private static U auth(Map<String, String> p) {
        Tok t = tokens.get(p.get("access_token"));
        if (t == null)
            return null;
        if (t.expires < System.currentTimeMillis()) {
            tokens.remove(p.get("access_token"));
            return null;
        }
        return users.get(t.user);
    }

    private static U findByEmail(String email) {
        if (empty(email))
            return null;
        for (U u : users.values())
            if (email.trim().equalsIgnoreCase(str(u.f.get("email")).trim()))
                return u;
        return null;
    }

    private static JSONObject userJson(U u) throws JSONException {
        JSONObject o = providerJson(u);
        o.put("user_type_id", toInt(u.f.get("user_type_id")));
        o.put("email", str(u.f.get("email")));
        o.put("phone", str(u.f.get("phone")));
        o.put("card_masked_number", u.card == null ? JSONObject.NULL : u.card);
        Map<String, String> f = u.f;
        JSONObject business = o.getJSONObject("business").put("is_business", "1".equals(f.get("is_business")) ? "1" : "0");
        // A user without a place has no coordinates rather than 0, 0.
        if (toDouble(f.get("lat")) == 0 && toDouble(f.get("lng")) == 0)
            business.put("lat", JSONObject.NULL).put("lng", JSONObject.NULL);
        if (empty(f.get("payment_type"))) {
            o.put("payment", JSONObject.NULL);
        } else {
            boolean bank = f.get("payment_type").equals("bank");
            String prefix = bank ? "payment_" : "";
            JSONObject pay = new JSONObject()
                    .put("payment_type", f.get("payment_type"))
                    .put("first_name", str(f.get("payment_first_name")))
                    .put("last_name", str(f.get("payment_last_name")))
                    .put("email", str(bank ? f.get("payment_email") : f.get("paypal_email")))
                    .put("account_number", str(f.get("account_number")))
                    .put("routing_number", str(f.get("routing_number")))
                    .put("date_of_birth", str(f.get("date_of_birth")))
                    .put("tax_id", str(f.get("tax_id")));
            for (String k : new String[]{"line1", "line2", "city", "state", "zip"})
                pay.put(k, str(f.get(prefix + k)));
            o.put("payment", pay);
        }
        return o;
    }

    private static JSONObject providerJson(U u) throws JSONException {
        Map<String, String> f = u.f;
        JSONObject business = new JSONObject();
        for (String k : new String[]{"line1", "line2", "city", "state", "zip", "business_name", "business_license", "federal_number"})
            business.put(k, str(f.get(k)));
        business.put("lat", toDouble(f.get("lat"))).put("lng", toDouble(f.get("lng")));
        return new JSONObject().put("id", u.id)
                .put("first_name", str(f.get("first_name")))
                .put("last_name", str(f.get("last_name")))
                .put("skill_level_id", toInt(f.get("skill_level_id")))
                .put("rating", rating(u))
                .put("image_id", toInt(f.get("image_id")))
                .put("business", business);
    }

    /** The mean of the ratings the other side gave this user's jobs, "4.5", or "" when none. */
    private static String rating(U u) {
        int sum = 0, n = 0;
        for (J j : jobs.values()) {
            int r = j.provider == u.id ? j.ratingOwner : j.owner == u.id ? j.ratingProvider : 0;
            if (r > 0) {
                sum += r;
                n++;
            }
        }
        return n == 0 ? "" : String.format(Locale.US, "%.1f", sum / (double) n);
    }

    private static JSONObject providers(Map<String, String> p) throws JSONException {
        JSONArray list = new JSONArray();
        String jobId = p.get("jobs_id[]");
        if (jobId != null) {
            J j = jobs.get(toInt(jobId));
            if (j != null && users.containsKey(j.provider))
                list.put(providerJson(users.get(j.provider)));
        } else {
            double[] b = bounds(p);
            if (b == null)
                return err("The map area is missing.");
            for (U u : users.values())
                if (toInt(u.f.get("user_type_id")) == PROVIDER && inside(b, toDouble(u.f.get("lat")), toDouble(u.f.get("lng"))))
                    list.put(providerJson(u));
        }
        return ok().put("providers", list);
    }

    // ---- jobs ----

    private static JSONObject postJob(Map<String, String> p) throws JSONException {
        U u = auth(p);
        if (u == null)
            return err(EXPIRED);
        J j = null;
        if (!empty(p.get("job_id"))) {
            j = jobs.get(toInt(p.get("job_id")));
            if (j == null || j.owner != u.id)
                return err(NO_JOB);
            if (j.status != DRAFT && j.status != ACTIVE)
                return err("This job can no longer be changed.");
        }
        String method = p.get("payment_method");
        String cardNonce = p.get("payment_method_nonce");
        if ("card".equals(method) && empty(cardNonce) && u.card == null)
            return err("There is no card on file. Please enter a card.");
        if ("paypal".equals(method) && empty(p.get("paypal_nonce")))
            return err("The PayPal payment was not completed.");
        if (j == null) {
            j = new J();
            j.id = nextJob++;
            j.owner = u.id;
            j.status = DRAFT;
            jobs.put(j.id, j);
        }
        if (p.containsKey("repost_type_id")) {
            j.f.remove("timestamp");
            j.f.remove("repetitions");
        }
        for (Map.Entry<String, String> e : p.entrySet()) {
            String k = e.getKey();
            if (!Arrays.asList("access_token", "user_id", "job_id", "owning_user_id", "published", "lat", "lng",
                    "payment_method_nonce", "paypal_nonce").contains(k))
                j.f.put(k, e.getValue());
        }
        if (p.containsKey("lat") && p.containsKey("lng")) {
            j.lat = toDouble(p.get("lat"));
            j.lng = toDouble(p.get("lng"));
        }
        if ("1".equals(p.get("published")))
            j.status = ACTIVE;
        if (!empty(cardNonce))
            u.card = maskCard(cardNonce);
        j.updated = System.currentTimeMillis();
        return ok().put("job", new JSONObject().put("id", j.id))
                .put("payment_data", new JSONObject().put("card_masked_number", u.card == null ? JSONObject.NULL : u.card));
    }

    /** The vaulted card's masked number: its last four digits, taken from the end of the nonce. */
    private static String maskCard(String nonce) {
        String digits = nonce.replaceAll("\\D", "");
        String last = digits.length() >= 4 ? digits.substring(digits.length() - 4)
                : nonce.length() >= 4 ? nonce.substring(nonce.length() - 4) : nonce;
        return "**** **** **** " + last;
    }

    private static JSONObject getJobs(Map<String, String> p) throws JSONException {
        U u = auth(p);
        if (!empty(p.get("job_id"))) {
            if (u == null)
                return err(EXPIRED);
            J j = jobs.get(toInt(p.get("job_id")));
            if (j == null || !visible(j, u))
                return err(NO_JOB);
            return ok().put("job", jobJson(j));
        }
        double[] b = bounds(p);
        if (b == null)
            return err("The map area is missing.");
        JSONArray list = new JSONArray();
        for (J j : jobs.values())
            if (visible(j, u) && inside(b, j.lat, j.lng))
                list.put(jobJson(j));
        return ok().put("jobs", list);
    }

    private static JSONObject listJobs(Map<String, String> p) throws JSONException {
        U u = auth(p);
        if (u == null)
            return err(EXPIRED);
        List<J> sorted = new ArrayList<>(jobs.values());
        sorted.sort((a, b) -> Long.compare(b.updated, a.updated));
        JSONArray client = new JSONArray(), provider = new JSONArray();
        for (J j : sorted) {
            if (j.owner == u.id)
                client.put(jobJson(j));
            if (j.provider == u.id)
                provider.put(jobJson(j));
        }
        return ok().put("client_jobs", client).put("provider_jobs", provider);
    }

    /** Anyone sees active jobs; a signed-in user also sees the jobs they own or took. */
    private static boolean visible(J j, U u) {
        return j.status == ACTIVE || (u != null && (j.owner == u.id || j.provider == u.id));
    }

    /** The status changes; each one only from the status before it and only by the owner or the provider. */
    private static JSONObject changeJob(String path, Map<String, String> p) throws JSONException {
        U u = auth(p);
        if (u == null)
            return err(EXPIRED);
        J j = jobs.get(toInt(p.get("job_id")));
        if (j == null || !visible(j, u))
            return err(NO_JOB);
        boolean owner = j.owner == u.id, provider = j.provider != 0 && j.provider == u.id;
        String notYours = "Only the job's " + (path.equals("jobs/release") || path.equals("jobs/delete") ? "owner" : "provider")
                + " can do this.";
        switch (path) {
            case "jobs/request":
                if (toInt(u.f.get("user_type_id")) != PROVIDER)
                    return err("Only providers can accept jobs.");
                if (j.status != ACTIVE)
                    return err("This job is no longer available.");
                j.provider = u.id;
                j.status = ACCEPTED;
                break;
            case "jobs/start":
            case "jobs/finish":
            case "jobs/request-payment":
                // accepted -> pending -> finished -> payment requested
                int from = path.equals("jobs/start") ? ACCEPTED : path.equals("jobs/finish") ? PENDING : FINISHED;
                if (!provider)
                    return err(notYours);
                if (j.status != from)
                    return err(STATUS_CHANGED);
                j.status = from + 1;
                break;
            case "jobs/release":
                if (!owner)
                    return err(notYours);
                if (j.status != FINISHED && j.status != PAYMENT_REQUESTED)
                    return err(STATUS_CHANGED);
                j.status = PAID;
                break;
            case "jobs/cancel":
                if (owner && (j.status == ACTIVE || j.status == ACCEPTED || j.status == PENDING)) {
                    j.status = CANCELLED;
                } else if (provider && (j.status == ACCEPTED || j.status == PENDING)) {
                    j.status = ACTIVE;
                    j.provider = 0;
                } else {
                    return err(owner || provider ? STATUS_CHANGED : "Only the job's owner or provider can cancel it.");
                }
                j.f.put("cancel_reason_id", str(p.get("reason_id")));
                j.f.put("cancel_comment", str(p.get("comment")));
                break;
            case "jobs/delete":
                if (!owner)
                    return err(notYours);
                if (j.status != DRAFT)
                    return err("Only a draft can be deleted.");
                jobs.remove(j.id);
                for (Integer id : j.before)
                    images.remove(id);
                return ok();
            case "jobs/rate":
                int rating = toInt(p.get("rating"));
                if (!owner && !provider)
                    return err("Only the job's owner or provider can rate it.");
                if (j.status != FINISHED && j.status != PAYMENT_REQUESTED && j.status != PAID)
                    return err("The job can be rated once the work is finished.");
                if (rating < 1 || rating > 5)
                    return err("Please choose a rating from 1 to 5 stars.");
                if (owner)
                    j.ratingOwner = rating;
                else
                    j.ratingProvider = rating;
                j.f.put("rate_answer_" + (owner ? "owner" : "provider"), str(p.get("answer")));
                break;
        }
        j.updated = System.currentTimeMillis();
        return ok();
    }

    /** A job with every field Job.loadFromJson reads. */
    private static JSONObject jobJson(J j) throws JSONException {
        Map<String, String> f = j.f;
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject address = new JSONObject();
        for (String k : new String[]{"line1", "line2", "city", "state", "zip"})
            address.put(k, str(f.get(k)));
        address.put("lat", j.lat).put("lng", j.lng);
        JSONObject o = new JSONObject()
                .put("id", j.id)
                .put("work_type_and_location", toInt(f.get("work_type_and_location")))
                .put("mandatory_picture_flag", toInt(f.get("mandatory_picture_flag")))
                .put("charity_flag", toInt(f.get("charity_flag")))
                .put("start_time", toLong(f.get("start_time")))
                .put("end_time", toLong(f.get("end_time")))
                .put("budget", str(f.get("budget")))
                .put("rating_owner", j.ratingOwner)
                .put("skill_level_id", toInt(f.get("skill_level_id")))
                .put("job_status_id", j.status)
                .put("provider_id", j.provider)
                .put("repost_type_id", toInt(f.get("repost_type_id")))
                .put("timestamp", empty(f.get("timestamp")) ? JSONObject.NULL : (Object) toLong(f.get("timestamp")))
                .put("repetitions", toInt(f.get("repetitions")))
                .put("address", address)
                .put("updated_at", utc.format(new Date(j.updated)))
                .put("owning_user_id", j.owner)
                .put("other_work", str(f.get("other_work")))
                .put("charity_text", str(f.get("charity_text")))
                .put("charity_name", str(f.get("charity_name")))
                .put("charity_phone", str(f.get("charity_phone")));
        return o;
    }

    // ---- images ----

    private static JSONObject uploadJobImage(Map<String, String> p, Img file) throws JSONException {
        U u = auth(p);
        if (u == null)
            return err(EXPIRED);
        J j = jobs.get(toInt(p.get("job_id")));
        if (j == null || (j.owner != u.id && j.provider != u.id))
            return err(NO_JOB);
        (toInt(p.get("before_flag")) == 1 ? j.before : j.after).add(store(file));
        return ok();
    }

    private static JSONObject jobImages(Map<String, String> p) throws JSONException {
        U u = auth(p);
        if (u == null)
            return err(EXPIRED);
        J j = jobs.get(toInt(p.get("job_id")));
        if (j == null || !visible(j, u))
            return err(NO_JOB);
        JSONArray before = new JSONArray(), after = new JSONArray();
        for (Integer id : j.before)
            before.put(new JSONObject().put("id", id));
        for (Integer id : j.after)
            after.put(new JSONObject().put("id", id));
        return ok().put("images", new JSONObject().put("before", before).put("after", after));
    }

    private static Object getImage(Map<String, String> p) throws JSONException {
        if (auth(p) == null)
            return err(EXPIRED);
        Img img = images.get(toInt(p.get("image_id")));
        return img == null ? err("This picture could not be found.") : img;
    }

    private static int store(Img file) {
        if (file.type == null || !file.type.startsWith("image/"))
            file.type = "image/jpeg";
        images.put(nextImage, file);
        return nextImage++;
    }

    // ---- geocoder ----

    /** Google's answer shape for the first US city, else state, named in the text. */
    private static JSONObject geocode(String address) throws JSONException {
        // Street numbers and names are not resolved. The result is a city or state center from
        // places.tsv or nothing, and at most one result is returned, where Google resolves full
        // addresses and may return several. A request with no address fails inside locate, and
        // handle answers status error, not Google's INVALID_REQUEST.
        Place place = locate(address);
        if (place == null)
            return new JSONObject().put("status", "ZERO_RESULTS").put("results", new JSONArray());
        JSONObject viewport = new JSONObject()
                .put("northeast", new JSONObject().put("lat", place.lat + place.latSpan / 2).put("lng", place.lng + place.lngSpan / 2))
                .put("southwest", new JSONObject().put("lat", place.lat - place.latSpan / 2).put("lng", place.lng - place.lngSpan / 2));
        JSONObject geometry = new JSONObject()
                .put("location", new JSONObject().put("lat", place.lat).put("lng", place.lng))
                .put("viewport", viewport);
        // Each result carries only geometry.location and a viewport reaching half of latSpan and
        // lngSpan each way from the center. For example, a center latitude of 40.0 with latSpan
        // 0.5 gives 40.25 north and 39.75 south. Google's results also hold formatted_address,
        // address_components, place_id, types and geometry.location_type.
        return new JSONObject().put("status", "OK")
                .put("results", new JSONArray().put(new JSONObject().put("geometry", geometry)));
    }

    /**
     * Finds the city named in the text (letters compared without case, spaces or punctuation),
     * preferring cities of a state the text names (by name, or by its two-letter code); the
     * latest-ending name wins, then the longest. Without a city, the named state.
     */
    private static Place locate(String text) {
        String norm = letters(text);
        List<String> named = new ArrayList<>();
        Place state = latest(norm, true, null), coded = null;
        for (Place pl : places)
            if (pl.state && norm.contains(pl.key))
                named.add(pl.code);
        String[] words = text.trim().split("[^A-Za-z]+");
        for (int i = 0; i < words.length; i++) {
            boolean code = words[i].length() == 2 && (i == words.length - 1 || words[i].equals(words[i].toUpperCase(Locale.US)));
            for (Place pl : places)
                if (code && pl.state && pl.code.equalsIgnoreCase(words[i])) {
                    named.add(pl.code);
                    coded = pl;
                }
        }
        Place city = latest(norm, false, named);
        if (city == null)
            city = latest(norm, false, null);
        return city != null ? city : state != null ? state : coded;
    }

    private static Place latest(String norm, boolean states, List<String> codes) {
        Place best = null;
        int bestEnd = -1;
        for (Place pl : places) {
            if (pl.state != states || (codes != null && !codes.contains(pl.code)))
                continue;
            int at = norm.lastIndexOf(pl.key);
            if (at < 0)
                continue;
            int end = at + pl.key.length();
            if (end > bestEnd || (end == bestEnd && pl.key.length() > best.key.length())) {
                best = pl;
                bestEnd = end;
            }
        }
        return best;
    }

    private static void loadPlaces() throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("/places.tsv");
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            String[] c = line.split("\t");
            if (line.startsWith("#") || c.length < 7)
                continue;
            Place pl = new Place();
            pl.state = c[0].equals("state");
            pl.name = c[1];
            pl.key = letters(c[1]);
            pl.code = c[2];
            pl.lat = Double.parseDouble(c[3]);
            pl.lng = Double.parseDouble(c[4]);
            pl.latSpan = Double.parseDouble(c[5]);
            pl.lngSpan = Double.parseDouble(c[6]);
            places.add(pl);
        }
        r.close();
    }

    private static String letters(String s) {
        return s.toLowerCase(Locale.US).replaceAll("[^a-z]", "");
    }

    // ---- requests and answers ----

    /** left/right are longitudes, bottom/top latitudes; null when one is missing. */
    private static double[] bounds(Map<String, String> p) {
        for (String k : new String[]{"left", "right", "bottom", "top"})
            if (empty(p.get(k)))
                return null;
        return new double[]{toDouble(p.get("left")), toDouble(p.get("right")), toDouble(p.get("bottom")), toDouble(p.get("top"))};
    }

    private static boolean inside(double[] b, double lat, double lng) {
        boolean lngIn = b[0] <= b[1] ? (lng >= b[0] && lng <= b[1]) : (lng >= b[0] || lng <= b[1]);
        return lngIn && lat >= b[2] && lat <= b[3];
    }

    /** A form or query string; null values leave empty segments. */
    private static void parseForm(String s, Map<String, String> p) {
        if (s == null)
            return;
        for (String seg : s.split("&")) {
            if (seg.isEmpty())
                continue;
            int i = seg.indexOf('=');
            String k = decode(i < 0 ? seg : seg.substring(0, i));
            String v = i < 0 ? "" : seg.substring(i + 1);
            p.put(k, decode(v));
        }
    }

    private static void parseMultipart(byte[] body, String type, Map<String, String> p, Map<String, Img> files) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!m.find())
            return;
        byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] gap = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            int headersEnd = indexOf(body, gap, start);
            int next = headersEnd < 0 ? -1 : indexOf(body, delim, headersEnd + gap.length);
            if (next < 0)
                break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int end = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            byte[] content = Arrays.copyOfRange(body, headersEnd + gap.length, Math.max(end, headersEnd + gap.length));
            Matcher name = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (file.find()) {
                    Matcher ct = Pattern.compile("(?im)^Content-Type:\\s*([^\\s;]+)").matcher(headers);
                    Img img = new Img();
                    img.data = content;
                    img.type = ct.find() ? ct.group(1) : null;
                    files.put(name.group(1), img);
                } else {
                    p.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int k = 0; k < what.length; k++)
                if (data[i + k] != what[k])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "ok");
    }

    private static JSONObject err(String message) {
        try {
            return new JSONObject().put("status", "error").put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty() || s.equals("null");
    }

    private static String str(String s) {
        return s == null || s.equals("null") ? "" : s;
    }

    private static int toInt(String s) {
        return (int) toDouble(s);
    }

    private static long toLong(String s) {
        return (long) toDouble(s);
    }

    private static double toDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
