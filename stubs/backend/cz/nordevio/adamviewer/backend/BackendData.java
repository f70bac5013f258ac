// Stand-in for the app's backend, used by tests and the start command: the app data read from
// the data file, the checks of every post against it, stored chat messages and issued tokens.
package cz.nordevio.adamviewer.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Holds the data file's content ("apps", "dictionaries", "radio") and answers every endpoint
 * from it. All public methods are synchronized: the server threads share one instance.
 */
final class BackendData {

    /** Host and path under which saved chat photos are served. */
    static final String PHOTO_URL_PREFIX = "http://api.viewer-backend.example/img/";

    private static final long TOKEN_LIFETIME_MS = TimeUnit.DAYS.toMillis(30);
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern INTEGER = Pattern.compile("^-?\\d+$");

    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final String mDataFile;

    private JsonObject mRoot;
    private final Map<String, Token> mTokens = new HashMap<String, Token>();
    private final Map<String, byte[]> mSavedPhotos = new HashMap<String, byte[]>();

    /** The answer to a post and whether it was accepted (status "ok"). */
    static final class Result {
        final JsonObject answer;
        final boolean accepted;

        Result(JsonObject answer, boolean accepted) {
            this.answer = answer;
            this.accepted = accepted;
        }
    }

    private static final class Token {
        final String clientId;
        final String userId;
        final long issued;

        Token(String clientId, String userId, long issued) {
            this.clientId = clientId;
            this.userId = userId;
            this.issued = issued;
        }
    }

    BackendData(String dataFile) throws IOException {
        mDataFile = dataFile;
        reload();
    }

    /** Reads the data file again, dropping stored chat messages and issued tokens. */
    synchronized void reload() throws IOException {
        try (Reader reader = Files.newBufferedReader(new File(mDataFile).toPath(), StandardCharsets.UTF_8)) {
            mRoot = JsonParser.parseReader(reader).getAsJsonObject();
        }
        mTokens.clear();
    }

    // ---------------------------------------------------------------- export and dictionary

    /**
     * The export answer. When the client posts user_id and user_access_token, the answer also
     * says whether that token, issued by {@link #login}, is still valid.
     */
    synchronized JsonObject export(String appId, Map<String, String> params) {
        JsonObject result = new JsonObject();
        JsonObject answer = new JsonObject();
        answer.add("result", result);

        JsonObject app = app(appId);
        JsonObject export = app == null ? null : object(app, "export");
        if (export == null) {
            result.addProperty("status", "error");
            return answer;
        }
        String text = mGson.toJson(export);
        result.addProperty("status", "done");
        result.addProperty("hash", Integer.toHexString(text.hashCode()));
        result.add("data", export.deepCopy());

        if (params.containsKey("user_id") || params.containsKey("user_access_token")) {
            JsonObject authentication = new JsonObject();
            Token token = mTokens.get(params.get("user_access_token"));
            String clientId = string(object(export, "client"), "id");
            long now = System.currentTimeMillis();
            if (token != null
                    && sameId(token.userId, params.get("user_id"))
                    && sameId(token.clientId, clientId)
                    && now < token.issued + TOKEN_LIFETIME_MS) {
                authentication.addProperty("status", "logged");
                JsonObject user = new JsonObject();
                user.add("id", idElement(token.userId));
                user.addProperty("date_access_token", dateTime(new Date(token.issued + TOKEN_LIFETIME_MS)));
                authentication.add("user", user);
            } else {
                authentication.addProperty("status", "unlogged");
            }
            result.add("authentication", authentication);
        }
        return answer;
    }

    synchronized JsonObject dictionary(String languageId) {
        JsonObject answer = new JsonObject();
        JsonObject dictionary = languageId == null ? null : object(object(mRoot, "dictionaries"), languageId);
        answer.add("dictionary", dictionary == null ? new JsonObject() : dictionary.deepCopy());
        return answer;
    }

    /** The data file's "radio" object with the current time as "timestamp" (Unix seconds). */
    synchronized JsonObject radio() {
        JsonObject radio = object(mRoot, "radio");
        JsonObject answer = radio == null ? new JsonObject() : radio.deepCopy();
        answer.addProperty("timestamp", Long.toString(System.currentTimeMillis() / 1000L));
        return answer;
    }

    // ---------------------------------------------------------------- posts

    synchronized Result reservation(String id, String key, Map<String, String> params) {
        JsonObject found = findInTabs("reservation", id, key);
        if (found == null) {
            return error("Unknown reservation " + id);
        }
        if (!keyMatches(found, key)) {
            return error("Wrong key for reservation " + id);
        }
        String missing = firstMissing(params, "name", "phone", "email", "date");
        if (missing != null) {
            return error("Missing required field: " + missing);
        }
        return ok(string(found, "successful_message"));
    }

    synchronized Result order(String id, String key, Map<String, String> params) {
        JsonObject found = findInTabs("order", id, key);
        if (found == null) {
            return error("Unknown order " + id);
        }
        if (!keyMatches(found, key)) {
            return error("Wrong key for order " + id);
        }
        String missing = firstMissing(params, "name", "phone", "email");
        if (missing != null) {
            return error("Missing required field: " + missing);
        }
        return ok(string(found, "successful_message"));
    }

    synchronized Result feedback(String id, String key, Map<String, String> params) {
        JsonObject found = null;
        for (JsonObject app : apps()) {
            JsonObject feedback = object(object(app, "export"), "feedback");
            if (feedback != null && sameId(string(feedback, "id"), id)
                    && (found == null || keyMatches(feedback, key))) {
                found = feedback;
            }
        }
        if (found == null) {
            return error("Unknown feedback " + id);
        }
        if (!keyMatches(found, key)) {
            return error("Wrong key for feedback " + id);
        }
        Map<String, JsonObject> questions = new HashMap<String, JsonObject>();
        for (JsonObject question : objects(found, "question_list")) {
            questions.put(string(question, "id"), question);
        }
        int answered = 0;
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!param.getKey().startsWith("q")) {
                continue;
            }
            JsonObject question = questions.get(param.getKey().substring(1));
            if (question == null) {
                return error("Unknown question " + param.getKey().substring(1));
            }
            if (!param.getValue().trim().isEmpty()) {
                answered++;
            }
        }
        if (answered == 0) {
            return error("No answer given");
        }
        String message = string(found, "successful_message");
        return ok(message.isEmpty() ? "Thank you for your feedback." : message);
    }

    synchronized Result pushRegister(String appId) {
        if (app(appId) == null) {
            return error("Unknown application " + appId);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "ok");
        return new Result(answer, true);
    }

    synchronized Result login(String clientId, String key, Map<String, String> params) {
        List<JsonObject> usersOfClient = new ArrayList<JsonObject>();
        boolean clientKnown = false;
        for (JsonObject app : apps()) {
            JsonObject client = object(object(app, "export"), "client");
            if (client != null && sameId(string(client, "id"), clientId)) {
                clientKnown = true;
                if (keyMatches(client, key)) {
                    usersOfClient.addAll(objects(app, "users"));
                }
            }
        }
        if (!clientKnown) {
            return error("Unknown client " + clientId);
        }
        for (JsonObject user : usersOfClient) {
            if (string(user, "email").equalsIgnoreCase(params.get("email").trim())
                    && string(user, "password").equals(params.get("password"))) {
                String token = UUID.randomUUID().toString();
                String userId = string(user, "id");
                mTokens.put(token, new Token(clientId, userId, System.currentTimeMillis()));
                JsonObject answer = new JsonObject();
                answer.addProperty("status", "ok");
                JsonObject userObject = new JsonObject();
                userObject.add("id", idElement(userId));
                userObject.addProperty("access_token", token);
                answer.add("user", userObject);
                return new Result(answer, true);
            }
        }
        return error("Wrong e-mail or password");
    }

    /**
     * A form post. Text fields arrive as UTF-8 text parts ("i"+itemId); photo items arrive as file
     * parts named "i"+itemId. The received map gets the text, and for files the file name and
     * "photo_bytes".
     */
    synchronized Result form(String id, String key, List<BodyParser.Part> parts, Map<String, String> received) {
        JsonObject form = findInTabs("form", id, key);
        if (form == null) {
            return error("Unknown form " + id);
        }
        if (!keyMatches(form, key)) {
            return error("Wrong key for form " + id);
        }
        Map<String, String> values = new LinkedHashMap<String, String>();
        Map<String, BodyParser.Part> files = new LinkedHashMap<String, BodyParser.Part>();
        for (BodyParser.Part part : parts) {
            if (part.isFile()) {
                files.put(part.name, part);
            } else {
                values.put(part.name, part.text());
            }
        }
        for (JsonObject item : objects(form, "item_list")) {
            String htmlType = string(object(item, "type"), "html_type");
            if (htmlType.equals("title") || htmlType.equals("description")) {
                continue;
            }
            String field = "i" + string(item, "id");
            String label = string(item, "label");
            if (htmlType.equals("photo")) {
                BodyParser.Part file = files.get(field);
                if (bool(item, "required") && (file == null || file.data.length == 0)) {
                    return error("Required item missing: " + label);
                }
                continue;
            }
            String value = values.get(field) == null ? "" : values.get(field).trim();
            if (bool(item, "required") && value.isEmpty()) {
                return error("Required item missing: " + label);
            }
            if (value.isEmpty()) {
                continue;
            }
            if (htmlType.equals("email") && !EMAIL.matcher(value).matches()) {
                return error("Invalid e-mail in: " + label);
            }
            List<JsonObject> selections = objects(item, "selection_list");
            if ((htmlType.equals("radio") || htmlType.equals("select")) && !selections.isEmpty()) {
                boolean known = false;
                for (JsonObject selection : selections) {
                    known |= sameId(string(selection, "id"), value);
                }
                if (!known) {
                    return error("Invalid choice in: " + label);
                }
            }
        }

        received.putAll(values);
        for (Map.Entry<String, BodyParser.Part> file : files.entrySet()) {
            received.put(file.getKey(), file.getValue().filename);
            received.put("photo_bytes", Integer.toString(file.getValue().data.length));
        }

        String voucher = string(form, "voucher");
        if (!voucher.isEmpty()) {
            JsonObject answer = new JsonObject();
            answer.addProperty("status", "ok");
            answer.addProperty("type", "html");
            answer.addProperty("html", voucher);
            return new Result(answer, true);
        }
        String message = string(form, "successful_message");
        return ok(message.isEmpty() ? "Thank you, the form was sent." : message);
    }

    /**
     * A chat message (or, with message_id, a reply). It is stored in the chat's section so the
     * next export shows it. A "photo" file part is kept and served under /img/chat-N.jpg.
     */
    synchronized Result chatMessage(String id, String key, List<BodyParser.Part> parts, Map<String, String> received) {
        JsonObject chat = findInTabs("chat", id, key);
        if (chat == null) {
            return error("Unknown chat " + id);
        }
        if (!keyMatches(chat, key)) {
            return error("Wrong key for chat " + id);
        }
        Map<String, String> values = new LinkedHashMap<String, String>();
        BodyParser.Part photo = null;
        for (BodyParser.Part part : parts) {
            if (part.isFile()) {
                photo = part;
            } else {
                values.put(part.name, part.text());
            }
        }
        String sectionId = values.get("section_id");
        JsonObject section = null;
        for (JsonObject s : objects(chat, "sections")) {
            if (sameId(string(s, "id"), sectionId)) {
                section = s;
            }
        }
        if (section == null) {
            return error("Unknown chat section " + sectionId);
        }
        JsonArray target = array(section, "messages");
        String messageId = values.get("message_id");
        if (messageId != null) {
            JsonObject parent = findMessage(objects(section, "messages"), messageId);
            if (parent == null) {
                return error("Unknown chat message " + messageId);
            }
            target = array(parent, "messages");
        }
        String content = values.get("content") == null ? "" : values.get("content").trim();
        boolean hasPhoto = photo != null && photo.data.length > 0;
        if (content.isEmpty() && !hasPhoto) {
            return error("The message is empty");
        }

        int newId = maxMessageId() + 1;
        JsonObject message = new JsonObject();
        message.addProperty("id", newId);
        message.addProperty("nickname", values.get("nickname") == null ? "" : values.get("nickname"));
        message.addProperty("title", values.get("title") == null ? "" : values.get("title"));
        message.addProperty("content", values.get("content") == null ? "" : values.get("content"));
        String photoUrl = "";
        received.putAll(values);
        if (hasPhoto) {
            String name = "chat-" + (mSavedPhotos.size() + 1) + ".jpg";
            mSavedPhotos.put(name, photo.data);
            photoUrl = PHOTO_URL_PREFIX + name;
            received.put("photo", photoUrl);
            received.put("photo_bytes", Integer.toString(photo.data.length));
        }
        message.addProperty("photo", photoUrl);
        message.addProperty("date", dateTime(new Date()));
        message.add("messages", new JsonArray());
        target.add(message);

        String answerMessage = string(chat, "successful_message");
        return ok(answerMessage.isEmpty() ? "Message sent." : answerMessage);
    }

    /** Adds a section, named by the post's "name", to a chat; the next export shows it. */
    synchronized Result chatSection(String id, String key, List<BodyParser.Part> parts, Map<String, String> received) {
        JsonObject chat = findInTabs("chat", id, key);
        if (chat == null) {
            return error("Unknown chat " + id);
        }
        if (!keyMatches(chat, key)) {
            return error("Wrong key for chat " + id);
        }
        for (BodyParser.Part part : parts) {
            received.put(part.name, part.text());
        }
        String name = received.get("name") == null ? "" : received.get("name").trim();
        if (name.isEmpty()) {
            return error("Missing required field: name");
        }
        // section ids are unique over all chats, like message ids
        int maxId = 0;
        for (JsonObject app : apps()) {
            for (JsonObject tab : allTabs(app)) {
                for (JsonObject section : objects(object(tab, "chat"), "sections")) {
                    maxId = Math.max(maxId, Integer.parseInt(string(section, "id")));
                }
            }
        }
        JsonObject section = new JsonObject();
        section.addProperty("id", maxId + 1);
        section.addProperty("name", name);
        section.add("messages", new JsonArray());
        array(chat, "sections").add(section);
        return ok("Section added.");
    }

    /** A saved chat photo by its file name (e.g. "chat-1.jpg"), or null. */
    synchronized byte[] savedPhoto(String name) {
        return mSavedPhotos.get(name);
    }

    // ---------------------------------------------------------------- helpers

    private List<JsonObject> apps() {
        List<JsonObject> result = new ArrayList<JsonObject>();
        for (Map.Entry<String, JsonElement> entry : object(mRoot, "apps").entrySet()) {
            result.add(entry.getValue().getAsJsonObject());
        }
        return result;
    }

    private JsonObject app(String appId) {
        return object(object(mRoot, "apps"), appId);
    }

    /**
     * Finds the object under "kind" (e.g. "reservation") of any tab, at any depth, in any app, by
     * id. When several apps hold the same id, the one whose key matches wins.
     */
    private JsonObject findInTabs(String kind, String id, String key) {
        JsonObject first = null;
        for (JsonObject app : apps()) {
            for (JsonObject tab : allTabs(app)) {
                JsonObject object = object(tab, kind);
                if (object != null && sameId(string(object, "id"), id)) {
                    if (keyMatches(object, key)) {
                        return object;
                    }
                    if (first == null) {
                        first = object;
                    }
                }
            }
        }
        return first;
    }

    private List<JsonObject> allTabs(JsonObject app) {
        List<JsonObject> tabs = new ArrayList<JsonObject>();
        collectTabs(objects(object(app, "export"), "tab_list"), tabs);
        return tabs;
    }

    private void collectTabs(List<JsonObject> tabs, List<JsonObject> into) {
        for (JsonObject tab : tabs) {
            into.add(tab);
            collectTabs(objects(tab, "tabs"), into);
        }
    }

    private JsonObject findMessage(List<JsonObject> messages, String id) {
        for (JsonObject message : messages) {
            if (sameId(string(message, "id"), id)) {
                return message;
            }
            JsonObject inner = findMessage(objects(message, "messages"), id);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** The highest message id of all chats, so a new message gets an id no chat uses. */
    private int maxMessageId() {
        int max = 0;
        for (JsonObject app : apps()) {
            for (JsonObject tab : allTabs(app)) {
                for (JsonObject section : objects(object(tab, "chat"), "sections")) {
                    max = Math.max(max, maxMessageId(objects(section, "messages")));
                }
            }
        }
        return max;
    }

    private int maxMessageId(List<JsonObject> messages) {
        int max = 0;
        for (JsonObject message : messages) {
            max = Math.max(max, Integer.parseInt(string(message, "id")));
            max = Math.max(max, maxMessageId(objects(message, "messages")));
        }
        return max;
    }

    private static boolean keyMatches(JsonObject object, String key) {
        return key != null && string(object, "key").equals(key);
    }

    private static String firstMissing(Map<String, String> params, String... names) {
        for (String name : names) {
            String value = params.get(name);
            if (value == null || value.trim().isEmpty()) {
                return name;
            }
        }
        return null;
    }

    static Result ok(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "ok");
        answer.addProperty("message", message == null ? "" : message);
        return new Result(answer, true);
    }

    static Result error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "error");
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        answer.add("error", error);
        return new Result(answer, false);
    }

    private static JsonObject object(JsonObject parent, String name) {
        if (parent == null) {
            return null;
        }
        JsonElement element = parent.get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /** The array under name, created when absent so that stored items can be appended. */
    private static JsonArray array(JsonObject parent, String name) {
        JsonElement element = parent.get(name);
        if (element == null || !element.isJsonArray()) {
            JsonArray array = new JsonArray();
            parent.add(name, array);
            return array;
        }
        return element.getAsJsonArray();
    }

    private static List<JsonObject> objects(JsonObject parent, String name) {
        List<JsonObject> result = new ArrayList<JsonObject>();
        if (parent == null) {
            return result;
        }
        JsonElement element = parent.get(name);
        if (element != null && element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                if (item.isJsonObject()) {
                    result.add(item.getAsJsonObject());
                }
            }
        }
        return result;
    }

    /** A primitive member as text ("" when absent). */
    private static String string(JsonObject parent, String name) {
        JsonElement element = parent == null ? null : parent.get(name);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }

    private static boolean bool(JsonObject parent, String name) {
        return parent.has(name) && parent.get(name).getAsBoolean();
    }

    static boolean sameId(String a, String b) {
        return !a.isEmpty() && a.equals(b);
    }

    /** A numeric id as a JSON number, any other id as a string. */
    private static JsonElement idElement(String id) {
        if (INTEGER.matcher(id).matches()) {
            return new JsonPrimitive(Long.parseLong(id));
        }
        return new JsonPrimitive(id);
    }

    private static String dateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    String toJson(JsonElement element) {
        return mGson.toJson(element);
    }
}
