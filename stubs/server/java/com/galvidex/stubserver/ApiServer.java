/*
 * Stands in for the app's REST server (the API that the app's calls use), for local runs and
 * tests. It answers from stubs/server/data.json (employers, vacancies, metro stations, categories,
 * citizenships) and keeps per-user state (favourites, responses, profile, photo) in memory.
 * The logos come from stubs/server/img/; a URL with "@2x" before the extension is the
 * double-density form of an image URL.
 *
 * In a test:  ApiServer server = ApiServer.start(0);  server.baseUrl();  ...  server.stop();
 * By hand, from the project root:  java stubs/server/java/com/galvidex/stubserver/ApiServer.java 8080
 * Data file: system property galvidex.stubdata, default stubs/server/data.json; logos in img/ beside it.
 */
package com.galvidex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    private static final int LAST_COUNT = 10;
    private static final Pattern FAVORITE = Pattern.compile("favorites/(\\d+)");
    private static final Pattern RESPONSE = Pattern.compile("vacancies/(\\d+)/response");
    private static final Pattern IMAGE = Pattern.compile("(img|photo)/([A-Za-z0-9_-]+)(@2x)?(\\.[a-z]+)");

    private final HttpServer http;
    private final ExecutorService pool;
    private final File imgDir;
    private final Map<Long, Map<String, Object>> employers = new HashMap<>();
    private final Map<Long, Map<String, Object>> vacancies = new LinkedHashMap<>();
    private final List<Map<String, Object>> metro;
    private final List<Map<String, Object>> categories;
    private final List<Object> citizenships;
    private final Map<String, UserState> users = new HashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static class UserState {
        final int number;
        final Set<Long> favorites = new LinkedHashSet<>();
        final Set<Long> responses = new LinkedHashSet<>();
        final Map<String, Object> profile = new LinkedHashMap<>();
        int photoCount;

        UserState(int number) {
            this.number = number;
            profile.put("firstname", "");
            profile.put("lastname", "");
            profile.put("birthday", 0);
            profile.put("email", "");
            profile.put("phone", "");
            profile.put("image", "");
            profile.put("citizenship_id", 0L);
            profile.put("gender", 0);
        }
    }

    /** An answer that ends a request early with an HTTP status. */
    private static class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private record Answer(int status, String type, byte[] body) {
    }

    /** Loads the data file and listens on 127.0.0.1:port (0 takes any free port). */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port, new File(System.getProperty("galvidex.stubdata", "stubs/server/data.json")));
    }

    @SuppressWarnings("unchecked")
    private ApiServer(int port, File dataFile) throws IOException {
        Map<String, Object> data = (Map<String, Object>) new Json(Files.readString(dataFile.toPath())).value();
        imgDir = new File(dataFile.getAbsoluteFile().getParentFile(), "img");
        for (Object e : (List<Object>) data.get("employers"))
            employers.put(num(e, "id"), (Map<String, Object>) e);
        for (Object v : (List<Object>) data.get("vacancies"))
            vacancies.put(num(v, "id"), (Map<String, Object>) v);
        metro = (List<Map<String, Object>>) data.get("metro");
        categories = (List<Map<String, Object>>) data.get("categories");
        citizenships = (List<Object>) data.get("citizenships");

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-api-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** "http://127.0.0.1:PORT/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stub API server at " + server.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        Answer answer;
        try {
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parseUrlEncoded(ex.getRequestURI().getRawQuery(), params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
                if (b.find())
                    parseMultipart(body, b.group(1), params, files);
            } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8), params);
            }
            synchronized (this) {
                answer = route(ex.getRequestMethod(), ex.getRequestURI().getPath().substring(1), params, files);
            }
        } catch (Failure f) {
            answer = error(f.status, f.getMessage());
        } catch (RuntimeException e) {
            answer = error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", answer.type());
        // No kept-alive connections: the server's idle timer could close one just as a client
        // reuses it, and the app's client does not retry a POST that meets such a close.
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(answer.status(), answer.body().length);
        ex.getResponseBody().write(answer.body());
        ex.close();
    }

    private Answer route(String method, String path, Map<String, String> params, Map<String, byte[]> files)
            throws IOException {
        Matcher m = IMAGE.matcher(path);
        if (method.equals("GET") && m.matches())
            return image(m);
        switch (method + " " + path) {
            case "POST mobileuser/auth": {
                String token;
                do {
                    token = String.format("%032x", new BigInteger(128, random));
                } while (users.containsKey(token));
                users.put(token, new UserState(users.size() + 1));
                return json(Map.of("auth_token", token));
            }
            case "GET citizenship/list":
                return json(citizenships);
            case "GET vacancies/list":
                return json(vacancyList(matching(params), user(params)));
            case "GET vacancies/last": {
                UserState u = user(params);
                List<Map<String, Object>> list = matching(params);
                list.sort(Comparator.comparing((Map<String, Object> v) -> str(v, "date"))
                        .thenComparing(v -> num(v, "id")).reversed());
                return json(vacancyList(list.subList(0, Math.min(LAST_COUNT, list.size())), u));
            }
            case "GET vacancies/list/count":
                user(params);
                return json(Map.of("count", matching(params).size()));
            case "GET favorites/list": {
                UserState u = user(params);
                return json(vacancyList(byIds(u.favorites), u));
            }
            case "GET vacancies/responses": {
                UserState u = user(params);
                return json(vacancyList(byIds(u.responses), u));
            }
            case "GET metro":
                user(params);
                return json(counted(metro, "metro", "vacancy_count", matching(params)));
            case "GET category/list":
                user(params);
                return json(counted(categories, "category", "cnt", matching(params)));
            case "GET vacancies/geocodey":
                user(params);
                return json(Map.of("address", geocode(Double.parseDouble(params.get("lat")),
                        Double.parseDouble(params.get("lon")))));
            case "GET mobileuser/profile":
                return json(user(params).profile);
            case "POST mobileuser/profile":
                return json(Map.of("image", storeProfile(user(params), params, files.get("image"))));
            default:
                break;
        }
        if ((m = FAVORITE.matcher(path)).matches() && (method.equals("POST") || method.equals("DELETE")))
            return mark(user(params).favorites, m, method);
        if ((m = RESPONSE.matcher(path)).matches() && (method.equals("POST") || method.equals("DELETE")))
            return mark(user(params).responses, m, method);
        throw new Failure(404, "unknown request: " + method + " " + path);
    }

    private UserState user(Map<String, String> params) {
        UserState u = users.get(params.get("auth_token"));
        if (u == null)
            throw new Failure(401, "unknown auth_token");
        return u;
    }

    private Answer mark(Set<Long> set, Matcher m, String method) {
        long id = Long.parseLong(m.group(1));
        if (!vacancies.containsKey(id))
            throw new Failure(404, "unknown vacancy " + id);
        if (method.equals("POST"))
            set.add(id);
        else
            set.remove(id);
        return json(Map.of());
    }

    /** Vacancies passing every filter parameter the request carries (VacancyFilter.prepareRequest). */
    private List<Map<String, Object>> matching(Map<String, String> p) {
        List<Map<String, Object>> out = new ArrayList<>();
        String address = lower(p.getOrDefault("address", ""));
        String position = lower(p.getOrDefault("position", ""));
        for (Map<String, Object> v : vacancies.values()) {
            if (!address.isEmpty()) {
                if (!lower(str(v, "address")).contains(address))
                    continue;
            } else if (p.containsKey("lat") && p.containsKey("lon")) {
                double zoom = Double.parseDouble(p.getOrDefault("zoom", "10"));
                double radius = Math.max(100, Math.min(2_000_000, 40000 / Math.pow(2, zoom - 10)));
                if (distance(Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lon")), dbl(v, "lat"), dbl(v, "lon")) > radius)
                    continue;
            }
            // A vacancy bound of 0 is open, so [begin, end] overlaps [min_salary, max_salary].
            if (p.containsKey("min_salary") && num(v, "salary_end") != 0 && num(v, "salary_end") < Long.parseLong(p.get("min_salary")))
                continue;
            if (p.containsKey("max_salary") && num(v, "salary_begin") > Long.parseLong(p.get("max_salary")))
                continue;
            long worktype = Long.parseLong(p.getOrDefault("worktype", "0"));
            if (worktype != 0 && num(v, "schedule_type") != worktype)
                continue;
            if (!lower(str(v, "title")).contains(position))
                continue;
            if (p.containsKey("mid") && num(v, "metro") != Long.parseLong(p.get("mid")))
                continue;
            if (p.containsKey("cid") && num(v, "category") != Long.parseLong(p.get("cid")))
                continue;
            out.add(v);
        }
        return out;
    }

    private List<Map<String, Object>> byIds(Collection<Long> ids) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Long id : ids)
            out.add(vacancies.get(id));
        return out;
    }

    /** The vacancy JSON that GalvidexParser.parseVacancyFromJson reads. */
    private List<Object> vacancyList(List<Map<String, Object>> list, UserState u) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> v : list) {
            Map<String, Object> o = new LinkedHashMap<>();
            for (String k : new String[] { "id", "address", "address_title", "lat", "lon", "salary_begin",
                    "salary_end", "schedule_type", "responsibility", "bonus", "title", "workdays", "timefrom",
                    "timeto", "phone" })
                o.put(k, v.get(k));
            o.put("is_favorite", u.favorites.contains(num(v, "id")));
            o.put("is_responded", u.responses.contains(num(v, "id")));
            o.put("pin_color", v.get("pin_color"));
            Map<String, Object> e = employers.get(num(v, "employer"));
            o.put("employer_id", e.get("id"));
            o.put("employer_title", e.get("title"));
            o.put("employer_image_medium", baseUrl() + "img/" + e.get("image"));
            o.put("employer_image_small", baseUrl() + "img/" + e.get("image"));
            out.add(o);
        }
        return out;
    }

    /** Each item (station or category) with the number of listed vacancies pointing at it; only those above 0. */
    private static List<Object> counted(List<Map<String, Object>> items, String key, String countKey,
            List<Map<String, Object>> list) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> item : items) {
            int count = 0;
            for (Map<String, Object> v : list)
                if (num(v, key) == num(item, "id"))
                    count++;
            if (count > 0) {
                Map<String, Object> o = new LinkedHashMap<>(item);
                o.put(countKey, count);
                out.add(o);
            }
        }
        return out;
    }

    private String geocode(double lat, double lon) {
        String address = "";
        double best = Double.MAX_VALUE;
        for (Map<String, Object> v : vacancies.values()) {
            double d = distance(lat, lon, dbl(v, "lat"), dbl(v, "lon"));
            if (d < best) {
                best = d;
                address = str(v, "address");
            }
        }
        return address;
    }

    /** Stores the given fields and photo; returns the URL of the stored photo, or the earlier one. */
    private String storeProfile(UserState u, Map<String, String> p, byte[] photo) {
        for (String k : new String[] { "firstname", "lastname", "phone", "email" })
            if (p.containsKey(k))
                u.profile.put(k, p.get(k));
        if (p.containsKey("birthday"))
            u.profile.put("birthday", Integer.parseInt(p.get("birthday")));
        if (p.containsKey("gender"))
            u.profile.put("gender", Integer.parseInt(p.get("gender")));
        if (p.containsKey("citizenship_id"))
            u.profile.put("citizenship_id", Long.parseLong(p.get("citizenship_id")));
        if (photo != null && photo.length > 0) {
            boolean png = photo.length > 4 && photo[0] == (byte) 0x89 && photo[1] == 'P';
            String name = u.number + "-" + (++u.photoCount) + (png ? ".png" : ".jpg");
            photos.put(name, photo);
            u.profile.put("image", baseUrl() + "photo/" + name);
        }
        return (String) u.profile.get("image");
    }

    /** img/NAME.png from the img folder, photo/NAME from the uploads; NAME@2x falls back to NAME. */
    private Answer image(Matcher m) throws IOException {
        String plain = m.group(2) + m.group(4), asked = m.group(2) + (m.group(3) == null ? "" : m.group(3)) + m.group(4);
        byte[] bytes;
        if (m.group(1).equals("img")) {
            File f = new File(imgDir, asked);
            if (!f.isFile())
                f = new File(imgDir, plain);
            if (!f.isFile())
                throw new Failure(404, "no image " + asked);
            bytes = Files.readAllBytes(f.toPath());
        } else {
            bytes = photos.getOrDefault(asked, photos.get(plain));
            if (bytes == null)
                throw new Failure(404, "no photo " + asked);
        }
        return new Answer(200, m.group(4).equals(".png") ? "image/png" : "image/jpeg", bytes);
    }

    private static Answer json(Object vars) {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("vars", vars);
        return new Answer(200, "application/json; charset=utf-8", Json.write(root).getBytes(StandardCharsets.UTF_8));
    }

    private static Answer error(int status, String message) {
        Answer a = json(Map.of("error", message));
        return new Answer(status, a.type(), a.body());
    }

    private static void parseUrlEncoded(String s, Map<String, String> into) {
        if (s == null || s.isEmpty())
            return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: text parts go to fields, parts with a filename to files. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("\\bname=\"([^\"]*)\"");
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int end = indexOf(body, headEnd, start);
            if (next < 0 || end < 0 || end > next)
                break;
            String head = new String(body, start, end - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, end + 4, next - 2);
            Matcher n = name.matcher(head);
            if (n.find()) {
                if (head.contains("filename="))
                    files.put(n.group(1), content);
                else
                    fields.put(n.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++)
                if (data[i + j] != part[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    /** Metres along the great circle. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double h = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    @SuppressWarnings("unchecked")
    private static long num(Object o, String key) {
        return ((Number) ((Map<String, Object>) o).get(key)).longValue();
    }

    private static double dbl(Map<String, Object> o, String key) {
        return ((Number) o.get(key)).doubleValue();
    }

    private static String str(Map<String, Object> o, String key) {
        return (String) o.get(key);
    }

    /** Just enough JSON: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skipSpace();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skipSpace();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                do {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    i++; // ':'
                    map.put(key, value());
                    skipSpace();
                } while (s.charAt(i++) == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skipSpace();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(value());
                    skipSpace();
                } while (s.charAt(i++) == ',');
                return list;
            }
            if (c == '"')
                return string();
            for (String word : new String[] { "true", "false", "null" }) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
                i++;
            String number = s.substring(start, i);
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            i++; // opening quote
            for (char c; (c = s.charAt(i++)) != '"';) {
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                c = s.charAt(i++);
                switch (c) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(c);
                }
            }
            return sb.toString();
        }

        private void skipSpace() {
            while (Character.isWhitespace(s.charAt(i)))
                i++;
        }

        static String write(Object o) {
            StringBuilder sb = new StringBuilder();
            write(o, sb);
            return sb.toString();
        }

        private static void write(Object o, StringBuilder sb) {
            if (o instanceof String str) {
                sb.append('"');
                for (char c : str.toCharArray()) {
                    if (c == '"' || c == '\\')
                        sb.append('\\').append(c);
                    else if (c < 0x20)
                        sb.append(String.format("\\u%04x", (int) c));
                    else
                        sb.append(c);
                }
                sb.append('"');
            } else if (o instanceof Map<?, ?> map) {
                sb.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    sb.append(sep);
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                    sep = ",";
                }
                sb.append('}');
            } else if (o instanceof Collection<?> list) {
                sb.append('[');
                String sep = "";
                for (Object item : list) {
                    sb.append(sep);
                    write(item, sb);
                    sep = ",";
                }
                sb.append(']');
            } else {
                sb.append(o); // number, boolean or null
            }
        }
    }
}
