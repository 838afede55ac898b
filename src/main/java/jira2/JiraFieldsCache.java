/*
 * Caches the issue types, priorities, active sprints, fix versions and selectable fields of one
 * JIRA project's bug issue type, all fetched through a single JiraApiService. load drives a fixed
 * chain: boards are fetched first and the chosen board's sprints are stored, and only then are
 * createmeta and priorities requested side by side. The sprints must already be cached because
 * parseCreateMeta turns them into options for sprint fields. Each callback writes its results into
 * volatile fields, and notifyIfBothLoaded, called from both parallel callbacks, rebuilds the key
 * index and reports once both have finished. getInstance hands out one shared instance.
 */
package jira2;

import android.content.Context;

import jira.JiraApiService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JIRA字段缓存。
 *
 * 请求拆分说明：
 * - 本版本拆为以下三类请求：
 *   1) 优先级（通过 JiraApiService.fetchPriorities）
 *   2) `issue/createmeta`（通过 JiraApiService.fetchEndpoint）
 *   3) board 与 sprint（通过 JiraApiService.fetchBoards / fetchSprints）
 * - 全部集中在 JiraApiService 内实现。
 */
public final class JiraFieldsCache {
    /**
     * Shared by every request method; it is built once in the constructor from the application
     * context.
     */
    private final JiraApiService client;
    /**
     * Every cached collection is replaced with a new list on each update, never changed in place,
     * so a reader always sees one whole result.
     */
    private volatile List<IssueType> issueTypes = CollectionsKt.emptyList();
    /**
     * Holds the priorities parsed by onProjectsJson, sorted by numeric id.
     */
    private volatile List<Priority> projects = CollectionsKt.emptyList();
    /**
     * Holds only the sprints that are not closed. It is read while createmeta is parsed, so it
     * must be filled before that request runs.
     */
    private volatile List<JiraSprint> sprints = CollectionsKt.emptyList();
    /**
     * Set only when a fixVersions field yields at least one option; otherwise the previous value
     * is kept.
     */
    private volatile List<JiraFieldValue> fixVersions = CollectionsKt.emptyList();
    private volatile List<JiraDynamicField> fields = CollectionsKt.emptyList();
    /**
     * Stays null until parseCreateMeta finds a non-subtask issue type, and reset clears it again.
     */
    private volatile IssueType bugIssueType;
    /**
     * Rebuilt only in notifyIfBothLoaded, so it can lag behind fields until both parallel requests
     * have completed.
     */
    private volatile Map<String, JiraDynamicField> fieldsByKey = MapsKt.emptyMap();

    /**
     * Volatile so the unlocked first read in getInstance sees a fully built instance.
     */
    private static volatile JiraFieldsCache instance;

    public List<IssueType> getIssueTypes() {
        return issueTypes;
    }

    /**
     * Returns the priority list, despite the getter's name.
     */
    public List<Priority> getProjects() {
        return projects;
    }

    public List<JiraDynamicField> getFields() {
        return fields;
    }

    public List<JiraSprint> getSprints() {
        return sprints;
    }

    /**
     * Insertion-ordered, so iteration follows the name-sorted order of fields.
     */
    public Map<String, JiraDynamicField> getFieldsByKey() {
        return fieldsByKey;
    }

    public List<JiraFieldValue> getFixVersions() {
        return fixVersions;
    }

    public IssueType getBugIssueType() {
        return bugIssueType;
    }

    /**
     * 重置缓存。
     */
    public void reset() {
        // After this, hasIssueTypes returns false and fieldsByKey is empty until the next load
        // finishes.
        issueTypes = CollectionsKt.emptyList();
        projects = CollectionsKt.emptyList();
        sprints = CollectionsKt.emptyList();
        fixVersions = CollectionsKt.emptyList();
        fields = CollectionsKt.emptyList();
        bugIssueType = null;
        fieldsByKey = MapsKt.emptyMap();
    }

    /**
     * 先拉取 sprint，再并行拉取 createmeta 与优先级，两者都完成后汇总回调。
     */
    public void load(final JiraConfig config, final Function2<? super Boolean, ? super String, kotlin.Unit> completion) {
        // Collects the failure messages from all three stages; the sprint stage adds its message
        // before the two parallel requests start.
        final ArrayList<String> errors = new ArrayList<>();
        fetchSprints(config, (boardsOk, boardErr) -> {
            if (boardErr != null) {
                errors.add(boardErr);
            }
            // Each flag is set by its own callback. Whichever callback finishes second sees both
            // flags true and triggers the single final report.
            final Ref.BooleanRef createMetaDone = new Ref.BooleanRef();
            final Ref.BooleanRef fieldsDone = new Ref.BooleanRef();
            fetchCreateMeta(config, (createOk, createErr) -> {
                createMetaDone.element = true;
                if (createErr != null) {
                    errors.add(createErr);
                }
                notifyIfBothLoaded(createMetaDone, fieldsDone, errors, completion);
                return kotlin.Unit.INSTANCE;
            });
            fetchFields(config, (fieldsOk, fieldsErr) -> {
                fieldsDone.element = true;
                if (fieldsErr != null) {
                    errors.add(fieldsErr);
                }
                notifyIfBothLoaded(createMetaDone, fieldsDone, errors, completion);
                return kotlin.Unit.INSTANCE;
            });
            return kotlin.Unit.INSTANCE;
        });
    }

    /**
     * Despite its name, this requests the priority list and hands it to onProjectsJson.
     */
    private void fetchFields(final JiraConfig config,
                             final Function2<? super Boolean, ? super String, kotlin.Unit> completion) {
        client.fetchPriorities(
                config,
                root -> onProjectsJson(completion, root),
                e -> onProjectsError(completion, e)
        );
    }

    private void fetchCreateMeta(final JiraConfig config,
                                 final Function2<? super Boolean, ? super String, kotlin.Unit> completion) {
        final String endpoint;
        try {
            // Only the project key needs real escaping; the expand value contains just letters and
            // dots, which URLEncoder leaves as they are. For key "AB" the result is
            // issue/createmeta?projectKeys=AB&expand=projects.issuetypes.fields.
            endpoint = "issue/createmeta?projectKeys=" + URLEncoder.encode(
                    config.getProjectKeyValue(),
                    Charsets.UTF_8.name()
            ) + "&expand=" + URLEncoder.encode(
                    "projects.issuetypes.fields",
                    Charsets.UTF_8.name()
            );
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support. The throw form satisfies the compiler that endpoint
            // is definitely assigned, while the exception stays undeclared.
            throw rethrowUnchecked(e);
        }
        client.fetchEndpoint(
                config,
                endpoint,
                root -> onCreateMetaJson(completion, root),
                e -> onCreateMetaError(completion, e)
        );
    }

    /**
     * 不声明受检异常，原样重新抛出。
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the original checked exception propagates
        // unchanged. The return type exists only so callers can write throw in front of the call.
        throw (T) thrown;
    }

    private void fetchSprints(final JiraConfig config,
                              final Function2<? super Boolean, ? super String, kotlin.Unit> completion) {
        // A failed board request goes to onSprintsEmpty, which drops its message, so a board
        // failure never shows up in load's error list.
        client.fetchBoards(
                config,
                boards -> onBoardsLoaded(config, this, completion, boards),
                e -> onSprintsEmpty(this, completion, e)
        );
    }

    /**
     * createmeta 与优先级都完成后，建立字段索引并回调。
     */
    private void notifyIfBothLoaded(final Ref.BooleanRef createMetaDone,
                                    final Ref.BooleanRef fieldsDone,
                                    final List<String> errors,
                                    final Function2<? super Boolean, ? super String, kotlin.Unit> completion) {
        // The first callback to finish returns here. Only the second one goes on to build the
        // index and report.
        if (!createMetaDone.element || !fieldsDone.element) {
            return;
        }
        // The index keys follow the name order of fields; if two fields shared a key, the later
        // one would win.
        final Map<String, JiraDynamicField> map = new LinkedHashMap<>();
        for (final JiraDynamicField field : fields) {
            map.put(field.getKey(), field);
        }
        fieldsByKey = map;
        if (errors.isEmpty()) {
            completion.invoke(true, null);
        } else {
            // Messages are joined with "; " and no truncation limit, so errors ["a", "b"] are
            // reported as (false, "a; b").
            completion.invoke(false, CollectionsKt.joinToString(errors, "; ", "", "", -1, "...", null));
        }
    }

    private kotlin.Unit onCreateMetaJson(final Function2<? super Boolean, ? super String, kotlin.Unit> completion,
                                         final JSONObject json) {
        try {
            // Any parse failure, including JSONException from a malformed first project, is turned
            // into a failure message for this request.
            parseCreateMeta(json);
        } catch (Exception e) {
            // A null exception message falls back to the fixed text so that load's error list
            // never gets a null entry.
            completion.invoke(false, e.getMessage() != null ? e.getMessage() : "parse createmeta");
            return kotlin.Unit.INSTANCE;
        }
        completion.invoke(true, null);
        return kotlin.Unit.INSTANCE;
    }

    private kotlin.Unit onCreateMetaError(final Function2<? super Boolean, ? super String, kotlin.Unit> completion,
                                          final String e) {
        completion.invoke(false, e);
        return kotlin.Unit.INSTANCE;
    }

    private kotlin.Unit onProjectsJson(final Function2<? super Boolean, ? super String, kotlin.Unit> completion,
                                       final JSONArray root) {
        final List<Priority> list = new java.util.ArrayList<>();
        // Entries that are not objects, or that have a blank id or name, are skipped.
        for (int i = 0; i < root.length(); i++) {
            final JSONObject o = root.optJSONObject(i);
            if (o == null) {
                continue;
            }
            final String id = o.optString("id", "");
            final String name = o.optString("name", "");
            if (!StringsKt.isBlank(id) && !StringsKt.isBlank(name)) {
                list.add(new Priority(id, name));
            }
        }
        if (list.size() > 1) {
            // The sort is stable, and ids that do not parse as integers count as 0. Ids "3", "1",
            // "x" end up ordered "x", "1", "3".
            CollectionsKt.sortWith(list, new IdOrderComparator<Priority>());
        }
        projects = list;
        completion.invoke(true, null);
        return kotlin.Unit.INSTANCE;
    }

    private static final class IdOrderComparator<T> implements java.util.Comparator<Priority> {
        @Override
        public int compare(final Priority a, final Priority b) {
            // toIntOrNull is called twice: once for the null test and once for the value.
            final int ai = StringsKt.toIntOrNull(a.getIdValue()) != null ? StringsKt.toIntOrNull(a.getIdValue()) : 0;
            final int bi = StringsKt.toIntOrNull(b.getIdValue()) != null ? StringsKt.toIntOrNull(b.getIdValue()) : 0;
            return ComparisonsKt.compareValues(ai, bi);
        }
    }

    private static final class FieldOrderComparator<T> implements java.util.Comparator<JiraDynamicField> {
        @Override
        public int compare(final JiraDynamicField a, final JiraDynamicField b) {
            // Orders fields by display name using the String natural order.
            return ComparisonsKt.compareValues(a.getName(), b.getName());
        }
    }

    private kotlin.Unit onProjectsError(final Function2<? super Boolean, ? super String, kotlin.Unit> completion,
                                        final String e) {
        completion.invoke(false, e);
        return kotlin.Unit.INSTANCE;
    }

    /**
     * 解析 createmeta 把 fields/issueTypes/bugIssueType/fixVersions/version选项整理出来。
     */
    private void parseCreateMeta(final JSONObject root) throws JSONException {
        // Only the first project in the response is used, because the endpoint is built for the
        // single configured project key.
        JSONArray projects = root.optJSONArray("projects");
        if (projects == null) {
            projects = new JSONArray();
        }
        if (projects.length() == 0) {
            // With no project, only fields is cleared. issueTypes, bugIssueType and fixVersions
            // keep their previous values.
            fields = CollectionsKt.emptyList();
            return;
        }
        final JSONObject first = projects.getJSONObject(0);
        JSONArray issueTypeJson = first.optJSONArray("issuetypes");
        if (issueTypeJson == null) {
            issueTypeJson = new JSONArray();
        }
        final List<IssueType> mappedIssueTypes = new java.util.ArrayList<>();
        // Subtask types and types with a blank id or name are left out. This list later supplies
        // the options for an issuetype field.
        for (int i = 0; i < issueTypeJson.length(); i++) {
            final JSONObject it = issueTypeJson.optJSONObject(i);
            if (it == null) {
                continue;
            }
            if (it.optBoolean("subtask", false)) {
                continue;
            }
            final String id = it.optString("id", "");
            final String name = it.optString("name", "");
            if (!StringsKt.isBlank(id) && !StringsKt.isBlank(name)) {
                mappedIssueTypes.add(new IssueType(id, name));
            }
        }
        issueTypes = mappedIssueTypes;

        JSONObject bugIssueTypeJson = null;
        JSONObject bugNameJson = null;
        JSONObject firstNonSubtaskJson = null;
        // As in the loop above, subtask types are skipped. A "缺陷"/"故障" name wins over a "bug"
        // name, whatever their order.
        for (int i = 0; i < issueTypeJson.length(); i++) {
            final JSONObject it = issueTypeJson.optJSONObject(i);
            if (it == null || it.optBoolean("subtask", false)) {
                continue;
            }
            // Remembers the first usable type as the last fallback. Example: types Task, Story
            // give Task; types Task, Bug, 缺陷 give 缺陷.
            if (firstNonSubtaskJson == null) {
                firstNonSubtaskJson = it;
            }
            final String name = it.optString("name", "");
            if (name.contains("缺陷") || name.contains("故障")) {
                bugIssueTypeJson = it;
                break;
            }
            if (bugNameJson == null && name.toLowerCase(Locale.ROOT).contains("bug")) {
                bugNameJson = it;
            }
        }
        if (bugIssueTypeJson == null) {
            bugIssueTypeJson = bugNameJson;
        }
        if (bugIssueTypeJson == null) {
            // With no matching name, the first non-subtask issue type is used.
            bugIssueTypeJson = firstNonSubtaskJson;
        }
        if (bugIssueTypeJson == null) {
            // Reached only when every type is a subtask or is not an object; fields is cleared
            // while issueTypes keeps the just-parsed list.
            fields = CollectionsKt.emptyList();
            return;
        }
        // 记录缺陷类型的 id/name
        final String bugId = bugIssueTypeJson.optString("id", "");
        final String bugName = bugIssueTypeJson.optString("name", "");
        // Unlike the issue type list, id and name are not checked for blanks here, so this may
        // hold empty strings.
        this.bugIssueType = new IssueType(bugId, bugName);

        JSONObject fieldMeta = bugIssueTypeJson.optJSONObject("fields");
        if (fieldMeta == null) {
            fieldMeta = new JSONObject();
        }

        // These keys are never listed as dynamic fields, even when required.
        final Set<String> skipKeys = SetsKt.setOf(
                "summary",
                "description",
                "project",
                "reporter",
                "priority"
        );
        // A field whose name contains any of these hints, or that matches JiraFieldMatchers, is
        // listed even when it is optional.
        final List<String> riskNameHints = CollectionsKt.listOf(
                "Bug类型",
                "类型",
                "模块",
                "工作类型",
                "Sprint",
                "sprint",
                "冲刺",
                "fixVersion",
                "修复版本",
                "版本"
        );
        final List<JiraDynamicField> mappedFields = new java.util.ArrayList<>();
        final Iterator<String> keys = fieldMeta.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            final JSONObject fieldJson = fieldMeta.optJSONObject(key);
            if (fieldJson == null) {
                continue;
            }
            // A field without a name uses its key as its name.
            final String name = fieldJson.optString("name", key);
            final boolean required = fieldJson.optBoolean("required", false);
            final JSONObject schema = fieldJson.optJSONObject("schema");
            final String schemaType = schema == null ? "" : schema.optString("type", "");
            // The hint check is a substring test on the display name. Because "类型" is a hint, any
            // name containing it qualifies.
            final boolean hasRiskName = riskNameHints.stream().anyMatch(name::contains)
                    || JiraFieldMatchers.INSTANCE.containsRiskKeyword(name)
                    || key.equalsIgnoreCase("customfield_12448");
            // Skipped keys are dropped here, even though hasRiskName has already been computed for
            // them.
            if (skipKeys.contains(key)) {
                continue;
            }
            // Kept fields must be either required or match a risk hint.
            if (!required && !hasRiskName) {
                continue;
            }
            final List<JiraFieldValue> options = new java.util.ArrayList<>();
            // The issuetype key is matched ignoring case, and its options come from the filtered
            // issueTypes list parsed above.
            if (key.equalsIgnoreCase("issuetype")) {
                for (final IssueType type : issueTypes) {
                    final String typeName = type.getNameValue();
                    options.add(new JiraFieldValue(type.getIdValue(), typeName != null ? typeName : type.getIdValue(), null));
                }
            } else if ("customfield_10020".equals(key) || name.toLowerCase(Locale.ROOT).contains("sprint") || name.contains("冲刺")) {
                for (final JiraSprint sprint : sprints) {
                    options.add(new JiraFieldValue(String.valueOf(sprint.getId()), sprint.getName(), null));
                }
            } else if ("fixVersions".equals(key)) {
                final JSONArray allowed = fieldJson.optJSONArray("allowedValues");
                // For fixVersions, only the id is required. A missing name gives an empty label,
                // and no value key is stored.
                if (allowed != null && allowed.length() > 0) {
                    for (int i = 0; i < allowed.length(); i++) {
                        final JSONObject value = allowed.optJSONObject(i);
                        if (value == null) {
                            continue;
                        }
                        final String id = value.optString("id", "");
                        final String val = value.optString("name", "");
                        if (!StringsKt.isBlank(id)) {
                            options.add(new JiraFieldValue(id, val, null));
                        }
                    }
                }
            } else {
                final JSONArray allowed = fieldJson.optJSONArray("allowedValues");
                if (allowed != null) {
                    for (int i = 0; i < allowed.length(); i++) {
                        final JSONObject value = allowed.optJSONObject(i);
                        if (value == null) {
                            continue;
                        }
                        // 没有 id 字符串时按数值读取
                        final String id = value.has("id")
                                ? value.optString("id", "")
                                : (value.optInt("id", -1) >= 0 ? String.valueOf(value.optInt("id")) : "");
                        // Values without a usable id are dropped.
                        if (StringsKt.isBlank(id)) {
                            continue;
                        }
                        // 某些值也以 value 字段存在
                        final String combinedName = value.optString("name", value.optString("value", id));
                        // The raw value string is stored only when the entry has a value
                        // attribute; otherwise it is null.
                        final String valueKey = value.has("value") ? value.optString("value", null) : null;
                        options.add(new JiraFieldValue(id, combinedName, valueKey));
                    }
                }
            }

            // An array schema wins even when options exist. Because fields with no options are
            // dropped just below, only ARRAY or SELECT fields reach the list.
            final FieldType type = "array".equals(schemaType) ? FieldType.ARRAY : (options.isEmpty() ? ("number".equals(schemaType) ? FieldType.NUMBER : FieldType.TEXT) : FieldType.SELECT);
            if (options.isEmpty()) {
                continue;
            }
            // 记录 fixVersions 的可选项
            if ("fixVersions".equals(key)) {
                // A copy is stored, so the cached list is separate from the options list held by
                // the field.
                fixVersions = CollectionsKt.toList(options);
            }
            // The stored required flag is true for risk-hint fields as well as truly required
            // ones.
            mappedFields.add(new JiraDynamicField(key, name, required || hasRiskName, type, options));
        }
        if (mappedFields.size() > 1) {
            CollectionsKt.sortWith(mappedFields, new FieldOrderComparator<JiraDynamicField>());
        }
        // The index over these fields is built later, in notifyIfBothLoaded.
        fields = mappedFields;
    }

    private static kotlin.Unit onBoardsLoaded(final JiraConfig config,
                                              final JiraFieldsCache cache,
                                              final Function2<? super Boolean, ? super String, kotlin.Unit> completion,
                                              final JSONObject boards) {
        // Boards are kept only when their location's projectKey matches the configured key
        // ignoring case and their id is not negative.
        final JSONArray values = boards.optJSONArray("values");
        final JSONArray list = values == null ? new JSONArray() : values;
        final List<Pair<Integer, String>> targetBoards = new java.util.ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            final JSONObject item = list.optJSONObject(i);
            if (item == null) {
                continue;
            }
            final JSONObject location = item.optJSONObject("location");
            if (location == null) {
                continue;
            }
            final String projectKey = location.optString("projectKey", "");
            if (!StringsKt.equals(projectKey, config.getProjectKeyValue(), true)) {
                continue;
            }
            final int id = item.optInt("id", -1);
            final String type = item.optString("type", "");
            if (id >= 0) {
                targetBoards.add(new Pair<>(id, type));
            }
        }
        Pair<Integer, String> preferred = null;
        // The first scrum board is preferred, otherwise the first matching board. Boards (7,
        // kanban) and (9, scrum) give 9.
        for (final Pair<Integer, String> pair : targetBoards) {
            if (StringsKt.equals(pair.getSecond(), "scrum", true)) {
                preferred = pair;
                break;
            }
        }
        if (preferred == null) {
            preferred = targetBoards.isEmpty() ? null : targetBoards.get(0);
        }
        final Integer boardId = preferred == null ? null : preferred.getFirst();
        // No matching board is not an error: sprints are cleared and load continues with success.
        if (boardId == null) {
            cache.sprints = CollectionsKt.emptyList();
            completion.invoke(true, null);
            return kotlin.Unit.INSTANCE;
        }
        cache.client.fetchSprints(
                config,
                boardId,
                root -> onSprintsLoaded(cache, completion, root),
                e -> onSprintsError(cache, completion, e)
        );
        return kotlin.Unit.INSTANCE;
    }

    private static kotlin.Unit onSprintsLoaded(final JiraFieldsCache cache,
                                               final Function2<? super Boolean, ? super String, kotlin.Unit> completion,
                                               final JSONObject root) {
        final JSONArray values = root.optJSONArray("values");
        final JSONArray list = values == null ? new JSONArray() : values;
        final List<JiraSprint> sprintList = new java.util.ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            final JSONObject item = list.optJSONObject(i);
            if (item == null) {
                continue;
            }
            final int id = item.optInt("id", -1);
            final String name = item.optString("name", "");
            final String state = item.optString("state", "");
            // Sprints with a negative id or a blank name are dropped.
            if (id >= 0 && !StringsKt.isBlank(name)) {
                sprintList.add(new JiraSprint(id, name, state));
            }
        }
        final List<JiraSprint> active = new java.util.ArrayList<>();
        for (final JiraSprint sprint : sprintList) {
            // Only sprints whose state is closed, in any case, are removed. States active, future
            // and CLOSED keep the first two.
            if (!StringsKt.equals(sprint.getState(), "closed", true)) {
                active.add(sprint);
            }
        }
        cache.sprints = active;
        completion.invoke(true, null);
        return kotlin.Unit.INSTANCE;
    }

    private static kotlin.Unit onSprintsError(final JiraFieldsCache cache,
                                              final Function2<? super Boolean, ? super String, kotlin.Unit> completion,
                                              final String e) {
        cache.sprints = CollectionsKt.emptyList();
        // Reports success but passes the message, which load still adds to its error list. The
        // final result is then a failure even though createmeta and priorities go on loading.
        completion.invoke(true, e);
        return kotlin.Unit.INSTANCE;
    }

    private static kotlin.Unit onSprintsEmpty(final JiraFieldsCache cache,
                                              final Function2<? super Boolean, ? super String, kotlin.Unit> completion,
                                              final String e) {
        cache.sprints = CollectionsKt.emptyList();
        // The board error message is discarded, and load proceeds as if the project had no boards.
        completion.invoke(true, null);
        return kotlin.Unit.INSTANCE;
    }

    private JiraFieldsCache(final Context context) {
        // Always the application context, because getInstance passes getApplicationContext.
        this.context = context;
        this.client = new JiraApiService(context);
    }

    private final Context context;

    public static JiraFieldsCache getInstance(final Context context) {
        // Double-checked locking: the fast path skips the lock once an instance exists.
        final JiraFieldsCache ins = instance;
        if (ins != null) {
            return ins;
        }
        synchronized (JiraFieldsCache.class) {
            final JiraFieldsCache second = instance;
            if (second == null) {
                // Only the first caller's context is used; contexts passed on later calls are
                // ignored.
                final JiraFieldsCache created = new JiraFieldsCache(context.getApplicationContext());
                instance = created;
                return created;
            }
            return second;
        }
    }

    /**
     * 是否已加载到 issue 类型。
     */
    public boolean hasIssueTypes() {
        // Stays false after a load whose response had no project, or whose types were all subtasks
        // or blank.
        return !issueTypes.isEmpty();
    }
}
