// Stand-in for a JIRA Cloud site (the outside server the bug reporter files its issues to), for tests
// and tries on this machine. A loopback HTTP server (the JDK's HttpServer) that serves the REST calls
// the app makes (/rest/api/3: myself, priority, issue/createmeta, search, issue/picker, issue/{key},
// user/assignable/multiProjectSearch, issue, issue/{key}/attachments, issueLink and
// attachment/content/{id}; /rest/agile/1.0: board and board/{id}/sprint). It holds one project with
// its issue types and their fields, priorities, a scrum board with sprints and users, read at start
// from jira-data.json beside this file; it checks each call's Basic credentials (a user's email and
// API token, 401 otherwise), keeps the issues it is sent with their attachments and links, and
// answers search, picker and get from what it holds.
// Start: bash stubs/jira/start <port>   (tests: JiraStandIn.start(0), then port() and stop())
package host.jira;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JiraStandIn {
    public static final String DATA = "stubs/jira/host/jira/jira-data.json";
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer server;
    private final JsonObject project;
    private final JsonArray users;
    private final JsonArray priorities;
    private final JsonArray boards;
    private final JsonArray linkTypes;
    /** The issues held, in creation order: {id, key, created, updated, fields}. */
    private final List<JsonObject> issues = new ArrayList<>();
    /** Issue links: {id, type, inward, outward}. */
    private final List<JsonObject> links = new ArrayList<>();
    private final Map<String, byte[]> attachmentBytes = new HashMap<>();
    private int nextId = 10000;

    /** A reply that ends a call early: an HTTP status with a JIRA error body. */
    private static final class Reply extends Exception {
        final int status;

        Reply(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private JiraStandIn(int port, JsonObject data) throws IOException {
        project = data.getAsJsonObject("project");
        users = data.getAsJsonArray("users");
        priorities = data.getAsJsonArray("priorities");
        boards = data.getAsJsonArray("boards");
        linkTypes = data.getAsJsonArray("issueLinkTypes");
        long now = System.currentTimeMillis();
        for (JsonElement e : data.getAsJsonArray("issues")) {
            JsonObject issue = e.getAsJsonObject().deepCopy();
            issue.addProperty("id", String.valueOf(nextId++));
            // the starting issues were last updated in the order listed, the first most recently
            issue.addProperty("created", now - 86_400_000L);
            issue.addProperty("updated", now - 60_000L * (issues.size() + 1));
            issues.add(issue);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static JiraStandIn start(int port) throws IOException {
        return start(port, DATA);
    }

    public static JiraStandIn start(int port, String dataFile) throws IOException {
        String json = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        return new JiraStandIn(port, JsonParser.parseString(json).getAsJsonObject());
    }

    public static void main(String[] args) throws IOException {
        JiraStandIn jira = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : DATA);
        System.out.println("JIRA stand-in on " + jira.baseUrl() + " (project " + jira.project.get("key").getAsString() + ")");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    // ─── dispatch ───────────────────────────────────────────────────────────

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            JsonObject me = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
            String method = ex.getRequestMethod();
            byte[] in = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/rest/agile/1.0/") && method.equals("GET")) {
                body = agile(path.substring("/rest/agile/1.0/".length()), query);
            } else if (path.startsWith("/rest/api/3/")) {
                String[] p = path.substring("/rest/api/3/".length()).split("/");
                if (method.equals("POST") && p.length == 1 && p[0].equals("issue")) {
                    body = createIssue(JsonParser.parseString(new String(in, StandardCharsets.UTF_8)).getAsJsonObject(), me);
                    status = 201;
                } else if (method.equals("POST") && p.length == 3 && p[0].equals("issue") && p[2].equals("attachments")) {
                    if (!"no-check".equals(ex.getRequestHeaders().getFirst("X-Atlassian-Token"))) {
                        throw new Reply(403, "XSRF check failed");
                    }
                    body = addAttachments(issue(p[1]), ex.getRequestHeaders().getFirst("Content-Type"), in);
                } else if (method.equals("POST") && p.length == 1 && p[0].equals("issueLink")) {
                    body = link(JsonParser.parseString(new String(in, StandardCharsets.UTF_8)).getAsJsonObject());
                    status = 201;
                } else if (method.equals("GET") && p.length == 3 && p[0].equals("attachment") && p[1].equals("content")) {
                    // Returns the stored bytes directly with status 200 and ignores any redirect
                    // query parameter. JIRA Cloud, by default, answers this call with a redirect
                    // to where the content is served.
                    byte[] bytes = attachmentBytes.get(p[2]);
                    if (bytes == null) throw new Reply(404, "The attachment does not exist");
                    body = bytes;
                } else if (method.equals("GET")) {
                    body = get(p, query, me);
                } else {
                    throw new Reply(405, "Method " + method + " is not allowed on " + path);
                }
            } else {
                throw new Reply(404, "No resource at " + path);
            }
        } catch (Reply r) {
            status = r.status;
            body = errorBody(r.getMessage(), null);
            if (status == 401) ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"jira\"");
        } catch (RuntimeException e) {
            status = 400;
            body = errorBody("Bad request: " + e, null);
        }
        if (body instanceof JsonObject && ((JsonObject) body).has("errors") && status < 300) {
            status = 400;
        }
        byte[] out = body instanceof byte[] ? (byte[]) body
                : body == null ? new byte[0] : GSON.toJson((JsonElement) body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", body instanceof byte[] ? "application/octet-stream" : "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject authenticate(String header) throws Reply {
        if (header != null && header.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            for (JsonElement u : users) {
                JsonObject user = u.getAsJsonObject();
                if (pair.length == 2 && user.get("emailAddress").getAsString().equalsIgnoreCase(pair[0])
                        && user.get("apiToken").getAsString().equals(pair[1])) {
                    return user;
                }
            }
        }
        throw new Reply(401, "Client must be authenticated to access this resource.");
    }

    private JsonElement get(String[] p, Map<String, String> query, JsonObject me) throws Reply {
        switch (p[0]) {
            case "myself":
                return userJson(me);
            case "priority":
                return priorities;
            case "issue":
                if (p.length == 2 && p[1].equals("createmeta")) return createMeta(query);
                if (p.length == 2 && p[1].equals("picker")) return picker(query);
                if (p.length == 2) return issueJson(issue(p[1]), fieldList(query.get("fields")));
                break;
            case "search": {
                List<JsonObject> found = search(query.getOrDefault("jql", ""));
                int max = Integer.parseInt(query.getOrDefault("maxResults", "50"));
                JsonArray page = new JsonArray();
                found.stream().limit(max).forEach(i -> page.add(issueJson(i, fieldList(query.get("fields")))));
                JsonObject result = new JsonObject();
                // startAt is always reported as 0 and the startAt query parameter is never read,
                // so each search returns the first maxResults matches. JIRA skips that many
                // matches and pages through the results.
                result.addProperty("startAt", 0);
                result.addProperty("maxResults", max);
                result.addProperty("total", found.size());
                result.add("issues", page);
                return result;
            }
            case "user":
                if (p.length == 3 && p[1].equals("assignable") && p[2].equals("multiProjectSearch")) {
                    for (String key : query.getOrDefault("projectKeys", "").split(",")) {
                        if (!key.equalsIgnoreCase(projectKey())) throw new Reply(404, "No project could be found with key '" + key + "'.");
                    }
                    String q = query.getOrDefault("query", "").toLowerCase(Locale.ROOT);
                    JsonArray found = new JsonArray();
                    for (JsonElement u : users) {
                        JsonObject user = u.getAsJsonObject();
                        if (user.get("displayName").getAsString().toLowerCase(Locale.ROOT).contains(q)
                                || user.get("emailAddress").getAsString().toLowerCase(Locale.ROOT).contains(q)) {
                            found.add(userJson(user));
                        }
                    }
                    return found;
                }
                break;
            default:
        }
        throw new Reply(404, "No resource at " + String.join("/", p));
    }

    // ─── agile: boards and sprints ──────────────────────────────────────────

    private JsonObject agile(String path, Map<String, String> query) throws Reply {
        String[] p = path.split("/");
        JsonArray values = new JsonArray();
        if (p.length == 1 && p[0].equals("board")) {
            for (JsonElement b : boards) {
                JsonObject board = b.getAsJsonObject().deepCopy();
                board.remove("sprints");
                JsonObject location = new JsonObject();
                location.addProperty("projectId", project.get("id").getAsString());
                location.addProperty("projectKey", projectKey());
                location.addProperty("projectName", project.get("name").getAsString());
                board.add("location", location);
                values.add(board);
            }
        } else if (p.length == 3 && p[0].equals("board") && p[2].equals("sprint")) {
            for (JsonElement s : board(p[1]).getAsJsonArray("sprints")) {
                JsonObject sprint = s.getAsJsonObject().deepCopy();
                sprint.addProperty("originBoardId", Integer.parseInt(p[1]));
                values.add(sprint);
            }
        } else {
            throw new Reply(404, "No resource at " + path);
        }
        int startAt = Integer.parseInt(query.getOrDefault("startAt", "0"));
        int max = Integer.parseInt(query.getOrDefault("maxResults", "50"));
        JsonArray page = new JsonArray();
        for (int i = startAt; i < Math.min(values.size(), startAt + max); i++) page.add(values.get(i));
        JsonObject result = new JsonObject();
        result.addProperty("maxResults", max);
        result.addProperty("startAt", startAt);
        result.addProperty("total", values.size());
        result.addProperty("isLast", startAt + page.size() >= values.size());
        result.add("values", page);
        return result;
    }

    private JsonObject board(String id) throws Reply {
        for (JsonElement b : boards) {
            if (b.getAsJsonObject().get("id").getAsString().equals(id)) return b.getAsJsonObject();
        }
        throw new Reply(404, "Board does not exist or you do not have permission to see it.");
    }

    private JsonObject sprint(int id) {
        for (JsonElement b : boards) {
            for (JsonElement s : b.getAsJsonObject().getAsJsonArray("sprints")) {
                if (s.getAsJsonObject().get("id").getAsInt() == id) return s.getAsJsonObject();
            }
        }
        return null;
    }

    // ─── project metadata ───────────────────────────────────────────────────

    private String projectKey() {
        return project.get("key").getAsString();
    }

    private JsonObject issueType(String id) {
        for (JsonElement t : project.getAsJsonArray("issuetypes")) {
            if (t.getAsJsonObject().get("id").getAsString().equals(id)) return t.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject byId(JsonArray list, String id) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The values a field of an issue type may take: held options, or the project's versions, priorities or types. */
    private JsonArray allowedValues(String key, JsonObject field) {
        String items = field.getAsJsonObject("schema").has("items") ? field.getAsJsonObject("schema").get("items").getAsString() : "";
        if (items.equals("version")) return project.getAsJsonArray("versions");
        if (key.equals("priority")) return priorities;
        if (key.equals("issuetype")) {
            JsonArray types = new JsonArray();
            for (JsonElement t : project.getAsJsonArray("issuetypes")) {
                if (!t.getAsJsonObject().get("subtask").getAsBoolean()) types.add(typeJson(t.getAsJsonObject()));
            }
            return types;
        }
        return field.getAsJsonArray("allowedValues");
    }

    private JsonObject createMeta(Map<String, String> query) {
        JsonArray projects = new JsonArray();
        boolean withFields = query.getOrDefault("expand", "").contains("projects.issuetypes.fields");
        if (Arrays.asList(query.getOrDefault("projectKeys", "").split(",")).contains(projectKey())) {
            JsonObject meta = new JsonObject();
            meta.add("id", project.get("id"));
            meta.add("key", project.get("key"));
            meta.add("name", project.get("name"));
            JsonArray types = new JsonArray();
            for (JsonElement t : project.getAsJsonArray("issuetypes")) {
                JsonObject type = typeJson(t.getAsJsonObject());
                if (withFields) {
                    JsonObject fields = new JsonObject();
                    for (Map.Entry<String, JsonElement> f : t.getAsJsonObject().getAsJsonObject("fields").entrySet()) {
                        JsonObject field = f.getValue().getAsJsonObject().deepCopy();
                        field.addProperty("key", f.getKey());
                        JsonArray allowed = allowedValues(f.getKey(), field);
                        if (allowed != null) field.add("allowedValues", allowed);
                        fields.add(f.getKey(), field);
                    }
                    type.add("fields", fields);
                }
                types.add(type);
            }
            meta.add("issuetypes", types);
            projects.add(meta);
        }
        JsonObject result = new JsonObject();
        result.addProperty("expand", "projects");
        result.add("projects", projects);
        return result;
    }

    private static JsonObject typeJson(JsonObject type) {
        JsonObject json = new JsonObject();
        json.add("id", type.get("id"));
        json.add("name", type.get("name"));
        json.add("subtask", type.get("subtask"));
        return json;
    }

    private JsonObject userJson(JsonObject user) {
        JsonObject json = new JsonObject();
        json.add("accountId", user.get("accountId"));
        json.add("displayName", user.get("displayName"));
        json.add("emailAddress", user.get("emailAddress"));
        // Every user is reported as active, whatever the data file holds. JIRA reports each
        // account's own active state, which can be false.
        json.addProperty("active", true);
        return json;
    }

    private JsonObject user(String accountId) {
        for (JsonElement u : users) {
            if (u.getAsJsonObject().get("accountId").getAsString().equals(accountId)) return u.getAsJsonObject();
        }
        return null;
    }

    // ─── issues ─────────────────────────────────────────────────────────────

    private JsonObject issue(String keyOrId) throws Reply {
        for (JsonObject issue : issues) {
            if (issue.get("key").getAsString().equalsIgnoreCase(keyOrId) || issue.get("id").getAsString().equals(keyOrId)) return issue;
        }
        throw new Reply(404, "Issue does not exist or you do not have permission to see it.");
    }

    /** Checks each field against the issue type's fields and keeps the issue; errors go back as JIRA's 400 body. */
    private JsonObject createIssue(JsonObject body, JsonObject reporter) {
        JsonObject in = body.getAsJsonObject("fields");
        Map<String, String> errors = new LinkedHashMap<>();
        String projectKey = in.has("project") ? in.getAsJsonObject("project").get("key").getAsString() : "";
        if (!projectKey.equalsIgnoreCase(projectKey())) errors.put("project", "valid project is required");
        JsonObject type = in.has("issuetype") ? issueType(in.getAsJsonObject("issuetype").get("id").getAsString()) : null;
        if (type == null) {
            errors.put("issuetype", "valid issue type is required");
            return errorBody(null, errors);
        }
        JsonObject typeFields = type.getAsJsonObject("fields");
        JsonObject kept = new JsonObject();
        for (Map.Entry<String, JsonElement> f : in.entrySet()) {
            String key = f.getKey();
            JsonElement value = f.getValue();
            JsonObject field = typeFields.has(key) ? typeFields.getAsJsonObject(key) : null;
            if (field == null) {
                errors.put(key, "Field '" + key + "' cannot be set. It is not on the appropriate screen, or unknown.");
                continue;
            }
            JsonObject schema = field.getAsJsonObject("schema");
            String kind = schema.has("custom") && schema.get("custom").getAsString().endsWith("gh-sprint") ? "sprint"
                    : schema.has("items") ? schema.get("items").getAsString() : schema.get("type").getAsString();
            JsonArray allowed = allowedValues(key, field);
            String error = null;
            switch (kind) {
                case "sprint": {
                    JsonObject sprint = value.isJsonPrimitive() ? sprint(value.getAsInt()) : null;
                    if (sprint == null || sprint.get("state").getAsString().equals("closed")) error = "Sprint " + value + " is not an open sprint";
                    break;
                }
                case "version":
                    for (JsonElement v : value.getAsJsonArray()) {
                        if (byId(allowed, v.getAsJsonObject().get("id").getAsString()) == null) error = "Version id '" + v.getAsJsonObject().get("id").getAsString() + "' is not valid";
                    }
                    break;
                case "user":
                    if (user(value.getAsJsonObject().get("accountId").getAsString()) == null) error = "The user is not assignable";
                    break;
                case "string":
                    if (value.getAsString().trim().isEmpty()) error = "You must specify a " + field.get("name").getAsString().toLowerCase(Locale.ROOT) + " of the issue.";
                    break;
                default:
                    if (allowed != null && byId(allowed, value.getAsJsonObject().get("id").getAsString()) == null) {
                        error = "Specify a valid value for " + field.get("name").getAsString();
                    }
            }
            if (error != null) {
                errors.put(key, error);
            } else {
                kept.add(key, kind.equals("user") ? value.getAsJsonObject().get("accountId") : value);
            }
        }
        for (Map.Entry<String, JsonElement> f : typeFields.entrySet()) {
            if (f.getValue().getAsJsonObject().get("required").getAsBoolean() && !in.has(f.getKey()) && !errors.containsKey(f.getKey())) {
                errors.put(f.getKey(), f.getValue().getAsJsonObject().get("name").getAsString() + " is required.");
            }
        }
        if (!errors.isEmpty()) return errorBody(null, errors);
        kept.remove("project");
        // Any reporter sent among the fields is overwritten with the caller's account. JIRA keeps
        // a reporter that the caller is allowed to set.
        kept.addProperty("reporter", reporter.get("accountId").getAsString());
        kept.add("status", project.get("initialStatus"));
        JsonObject issue = new JsonObject();
        issue.addProperty("id", String.valueOf(nextId++));
        int number = 1;
        for (JsonObject held : issues) {
            number = Math.max(number, Integer.parseInt(held.get("key").getAsString().replaceAll("\\D+", "")) + 1);
        }
        issue.addProperty("key", projectKey() + "-" + number);
        issue.addProperty("created", System.currentTimeMillis());
        issue.addProperty("updated", System.currentTimeMillis());
        issue.add("fields", kept);
        issues.add(issue);
        JsonObject created = new JsonObject();
        created.add("id", issue.get("id"));
        created.add("key", issue.get("key"));
        created.addProperty("self", baseUrl() + "/rest/api/3/issue/" + issue.get("id").getAsString());
        return created;
    }

    private List<String> fieldList(String fields) {
        return fields == null || fields.isEmpty() || fields.equals("*all") ? null : Arrays.asList(fields.split(","));
    }

    /** An issue as JIRA shows it: the wanted fields (all when null), with ids resolved to their objects. */
    private JsonObject issueJson(JsonObject issue, List<String> wanted) {
        JsonObject held = issue.getAsJsonObject("fields");
        String key = issue.get("key").getAsString();
        List<String> names = new ArrayList<>(held.keySet());
        names.addAll(Arrays.asList("subtasks", "attachment", "issuelinks", "created", "updated"));
        JsonObject fields = new JsonObject();
        for (String name : wanted == null ? names : wanted) {
            JsonElement value = held.get(name);
            switch (name) {
                case "issuetype":
                    value = typeJson(issueType(value.getAsJsonObject().get("id").getAsString()));
                    break;
                case "priority":
                    value = value == null ? JsonNull.INSTANCE : byId(priorities, value.getAsJsonObject().get("id").getAsString());
                    break;
                case "assignee":
                case "reporter":
                    value = value == null || value.isJsonNull() ? JsonNull.INSTANCE : userJson(user(value.getAsString()));
                    break;
                case "fixVersions": {
                    JsonArray versions = new JsonArray();
                    if (value != null) {
                        for (JsonElement v : value.getAsJsonArray()) versions.add(byId(project.getAsJsonArray("versions"), v.getAsJsonObject().get("id").getAsString()));
                    }
                    value = versions;
                    break;
                }
                case "customfield_10020": {
                    JsonArray sprints = new JsonArray();
                    if (value != null) sprints.add(sprint(value.getAsInt()));
                    value = sprints;
                    break;
                }
                case "subtasks": {
                    JsonArray subtasks = new JsonArray();
                    for (JsonObject other : issues) {
                        JsonElement parent = other.getAsJsonObject("fields").get("parent");
                        if (parent != null && parent.getAsString().equalsIgnoreCase(key)) subtasks.add(brief(other));
                    }
                    value = subtasks;
                    break;
                }
                case "attachment":
                    value = issue.has("attachment") ? issue.get("attachment") : new JsonArray();
                    break;
                case "issuelinks": {
                    JsonArray shown = new JsonArray();
                    for (JsonObject link : links) {
                        boolean inward = link.get("inward").getAsString().equals(key);
                        if (!inward && !link.get("outward").getAsString().equals(key)) continue;
                        JsonObject json = new JsonObject();
                        json.add("id", link.get("id"));
                        json.add("type", link.get("type"));
                        json.add(inward ? "outwardIssue" : "inwardIssue", brief(findQuietly(link.get(inward ? "outward" : "inward").getAsString())));
                        shown.add(json);
                    }
                    value = shown;
                    break;
                }
                case "created":
                case "updated":
                    // Timestamps come from Instant.toString, which ends in Z and leaves out a
                    // milliseconds part that is zero. JIRA writes dates with milliseconds and a
                    // numeric offset such as +0000, so a client that parses JIRA's exact format
                    // may fail on these values.
                    value = GSON.toJsonTree(Instant.ofEpochMilli(issue.get(name).getAsLong()).toString());
                    break;
                default:
            }
            if (value != null) fields.add(name, value);
        }
        JsonObject json = new JsonObject();
        json.add("id", issue.get("id"));
        json.add("key", issue.get("key"));
        json.addProperty("self", baseUrl() + "/rest/api/3/issue/" + issue.get("id").getAsString());
        json.add("fields", fields);
        return json;
    }

    private JsonObject findQuietly(String key) {
        try {
            return issue(key);
        } catch (Reply r) {
            return null;
        }
    }

    /** Key, summary, status and type of an issue, as JIRA nests a related one. */
    private JsonObject brief(JsonObject issue) {
        if (issue == null) return null;
        return issueJson(issue, Arrays.asList("summary", "status", "issuetype"));
    }

    private boolean isSubtask(JsonObject issue) {
        return issueType(issue.getAsJsonObject("fields").getAsJsonObject("issuetype").get("id").getAsString()).get("subtask").getAsBoolean();
    }

    private static final Pattern QUOTED = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|([^\\s,()\"]+)");

    private static List<String> values(String text) {
        List<String> values = new ArrayList<>();
        for (Matcher m = QUOTED.matcher(text); m.find(); ) {
            values.add(m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2));
        }
        return values;
    }

    /** The held issues that a JQL query of clauses joined by AND selects, in its ORDER BY order. */
    private List<JsonObject> search(String jql) throws Reply {
        String[] parts = jql.split("(?i)\\s+ORDER\\s+BY\\s+", 2);
        Predicate<JsonObject> all = i -> true;
        // Clauses are split only on AND. OR, parentheses and functions other than
        // subTaskIssueTypes() are not read as JQL, though JIRA accepts them. For example, "project
        // = A OR x = B" becomes a single project clause whose values are A, OR, x, = and B.
        for (String clause : parts[0].trim().isEmpty() ? new String[0] : parts[0].trim().split("(?i)\\s+AND\\s+")) {
            Matcher m = Pattern.compile("(?i)^(\\w+)\\s*(!=|=|not\\s+in|in)\\s*(.+)$").matcher(clause.trim());
            if (!m.matches()) throw new Reply(400, "Error in the JQL Query: '" + clause + "'");
            String field = m.group(1).toLowerCase(Locale.ROOT);
            String op = m.group(2).toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
            boolean negated = op.equals("!=") || op.equals("not in");
            List<String> vals = values(m.group(3));
            Predicate<JsonObject> test;
            switch (field) {
                case "project":
                    test = i -> vals.stream().anyMatch(v -> v.equalsIgnoreCase(projectKey()));
                    break;
                case "statuscategory":
                    test = i -> vals.stream().anyMatch(v -> v.equalsIgnoreCase(i.getAsJsonObject("fields").getAsJsonObject("status")
                            .getAsJsonObject("statusCategory").get("name").getAsString()));
                    break;
                case "issuetype":
                    // Only "issuetype in subTaskIssueTypes()" (or its negation) is understood
                    // here. JIRA also accepts issue type names and ids in this clause.
                    if (!m.group(3).trim().equalsIgnoreCase("subTaskIssueTypes()")) throw new Reply(400, "Only subTaskIssueTypes() is supported for issuetype");
                    test = this::isSubtask;
                    break;
                case "fixversion":
                    test = i -> {
                        JsonElement versions = issueJson(i, Arrays.asList("fixVersions")).getAsJsonObject("fields").get("fixVersions");
                        for (JsonElement v : versions.getAsJsonArray()) {
                            if (vals.contains(v.getAsJsonObject().get("name").getAsString())) return true;
                        }
                        return false;
                    };
                    break;
                default:
                    // Only project, statusCategory, issuetype and fixVersion can be searched here.
                    // Any other field gets this 400, even one that JIRA would accept.
                    throw new Reply(400, "Field '" + m.group(1) + "' does not exist or you do not have permission to view it.");
            }
            all = all.and(negated ? test.negate() : test);
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject issue : issues) {
            if (all.test(issue)) found.add(issue);
        }
        if (parts.length > 1) {
            String[] order = parts[1].trim().split("\\s+");
            String by = order[0].toLowerCase(Locale.ROOT);
            // Results can be ordered only by a single created or updated key. JIRA can order by
            // many fields and by several keys at once.
            if (!by.equals("updated") && !by.equals("created")) throw new Reply(400, "Cannot order by '" + order[0] + "'");
            Comparator<JsonObject> c = Comparator.comparingLong(i -> i.get(by).getAsLong());
            found.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? c.reversed() : c);
        }
        return found;
    }

    private JsonObject picker(Map<String, String> query) {
        String q = query.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
        boolean subtasks = Boolean.parseBoolean(query.getOrDefault("showSubTasks", "true"));
        JsonArray found = new JsonArray();
        for (JsonObject issue : issues) {
            String summary = issue.getAsJsonObject("fields").get("summary").getAsString();
            boolean match = issue.get("key").getAsString().toLowerCase(Locale.ROOT).contains(q) || summary.toLowerCase(Locale.ROOT).contains(q);
            if (match && (subtasks || !isSubtask(issue))) {
                JsonObject entry = new JsonObject();
                entry.add("id", issue.get("id"));
                entry.add("key", issue.get("key"));
                entry.add("keyHtml", issue.get("key"));
                entry.addProperty("summary", summary);
                entry.addProperty("summaryText", summary);
                found.add(entry);
            }
        }
        JsonObject section = new JsonObject();
        section.addProperty("label", "Current Search");
        section.addProperty("id", "cs");
        section.addProperty("sub", "Showing " + found.size() + " of " + found.size() + " matching issues");
        section.add("issues", found);
        JsonArray sections = new JsonArray();
        sections.add(section);
        JsonObject result = new JsonObject();
        result.add("sections", sections);
        return result;
    }

    /** Keeps the multipart parts named "file" as the issue's attachments. */
    private JsonArray addAttachments(JsonObject issue, String contentType, byte[] body) throws Reply {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!b.find()) throw new Reply(415, "A multipart/form-data body is required");
        byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        JsonArray added = new JsonArray();
        JsonArray held = issue.has("attachment") ? issue.getAsJsonArray("attachment") : new JsonArray();
        for (int start = indexOf(data, delimiter, 0); start >= 0; ) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(data, delimiter, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(headers);
            if (name.find() && name.group(1).equals("file") && file.find()) {
                String id = String.valueOf(nextId++);
                attachmentBytes.put(id, Arrays.copyOfRange(data, headersEnd + 4, next));
                JsonObject attachment = new JsonObject();
                attachment.addProperty("id", id);
                attachment.addProperty("filename", file.group(1));
                attachment.addProperty("mimeType", type.find() ? type.group(1) : "application/octet-stream");
                attachment.addProperty("size", next - headersEnd - 4);
                attachment.addProperty("content", baseUrl() + "/rest/api/3/attachment/content/" + id);
                held.add(attachment);
                added.add(attachment);
            }
            start = next;
        }
        if (added.size() == 0) throw new Reply(400, "No file parts named 'file' in the request");
        issue.add("attachment", held);
        issue.addProperty("updated", System.currentTimeMillis());
        return added;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private JsonElement link(JsonObject body) throws Reply {
        String typeName = body.getAsJsonObject("type").get("name").getAsString();
        JsonObject type = null;
        for (JsonElement t : linkTypes) {
            if (t.getAsJsonObject().get("name").getAsString().equalsIgnoreCase(typeName)) type = t.getAsJsonObject();
        }
        if (type == null) throw new Reply(404, "No issue link type with name '" + typeName + "' found.");
        JsonObject inward = issue(body.getAsJsonObject("inwardIssue").get("key").getAsString());
        JsonObject outward = issue(body.getAsJsonObject("outwardIssue").get("key").getAsString());
        JsonObject link = new JsonObject();
        link.addProperty("id", String.valueOf(nextId++));
        link.add("type", type);
        link.add("inward", inward.get("key"));
        link.add("outward", outward.get("key"));
        links.add(link);
        inward.addProperty("updated", System.currentTimeMillis());
        outward.addProperty("updated", System.currentTimeMillis());
        return null;
    }

    // ─── helpers ────────────────────────────────────────────────────────────

    private static JsonObject errorBody(String message, Map<String, String> errors) {
        JsonObject body = new JsonObject();
        JsonArray messages = new JsonArray();
        if (message != null) messages.add(message);
        body.add("errorMessages", messages);
        body.add("errors", GSON.toJsonTree(errors == null ? new HashMap<>() : errors));
        return body;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
