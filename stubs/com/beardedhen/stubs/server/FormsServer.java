/*
 * STAND-IN for the forms server that the full build signs in to and syncs with (a remote HTTP
 * service that cannot be had here). It serves the app's protocol on loopback only:
 *   POST /login                                 {"username","password"} -> {"authenticationToken"} or 401
 *   GET  /form_definitions                      [{"formLabel","versionCode"}] for every <label>.xml in its folder
 *   GET  /form_definitions/<label>              {"fileContents":"<Base64 of the XML>"}
 *   GET  /option_lists                          the folder's option_lists.json, or {"optionLists":[]}
 *   PUT  /records/<label>[/<id>], /jobs/<label>/<id>   multipart upload (JSON part + media parts)
 *                                               -> {"uploadStatus":"SUCCESS"}; a JSON body {"status":..}
 *                                               on the same path confirms the record. /records stores
 *                                               a record (never offered as a job); /jobs updates that job
 *   PUT  <upload path>/media/<name>             one media file of a record
 *   GET  /jobs                                  [{"formLabel","formInstanceID"}]: the signed-in user's jobs
 *                                               (given with addRecord) not yet downloaded
 *   GET  /jobs/<label>/<id>                     the stored job JSON
 *   GET  /jobs/<label>/<id>/media/<name>        the stored media bytes
 * Every request but /login needs "Authorization: Bearer <token>" from a login, else 401; a token
 * names the user who signed in.
 * Run: java -cp <app classes>:<gson jar> com.beardedhen.stubs.server.FormsServer <folder> <user:password>...
 * (port from the system property formsserver.port, default 8765, matching the bundled customer
 * definition's hostUrl). Tests start it in-process on a free port with start(0).
 */
package com.beardedhen.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormsServer
{
    public static final int DEFAULT_PORT = 8765;

    private static final Pattern VERSION_CODE = Pattern.compile("\\bversionCode\\s*=\\s*\"(\\d+)\"");
    private static final Pattern PART_NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
    private static final Pattern PART_FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    /**
     * One uploaded record, or a job given for a user, with its media, keyed by file name.
     */
    public static class StoredRecord
    {
        /** The user a job is for; null for a record uploaded to /records. */
        public final String user;
        public final String formLabel;
        public final String id;
        public String json;
        public String status;
        public boolean downloaded;
        public final Map<String, byte[]> media = new LinkedHashMap<String, byte[]>();

        StoredRecord(String user, String formLabel, String id)
        {
            this.user = user;
            this.formLabel = formLabel;
            this.id = id;
        }
    }

    private final File folder;
    private final Map<String, String> users;
    private final Map<String, String> tokens = new HashMap<String, String>();
    /** Keyed "records/<label>/<id>" for uploads and "jobs/<label>/<id>" for jobs. */
    private final Map<String, StoredRecord> records = new LinkedHashMap<String, StoredRecord>();
    private final Map<String, String> lastUploadByDevice = new HashMap<String, String>();
    private int nextId = 1;
    private HttpServer server;
    private ExecutorService executor;

    /**
     * @param folder the definitions (<label>.xml) and option_lists.json to serve
     * @param users  user name to password
     */
    public FormsServer(File folder, Map<String, String> users)
    {
        this.folder = folder;
        this.users = users;
    }

    /**
     * Listens on 127.0.0.1; port 0 takes a free port.
     */
    public void start(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                try
                {
                    route(exchange);
                }
                catch (RuntimeException ex)
                {
                    send(exchange, 500, "{\"error\":\"" + ex.getClass().getSimpleName() + "\"}");
                }
                finally
                {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The base URL to put in hostUrl, e.g. "http://127.0.0.1:8765".
     */
    public String getUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Stores a record as a job waiting for the given user to download it; returns its id.
     */
    public synchronized String addRecord(String user, String formLabel, String json, Map<String, byte[]> media)
    {
        StoredRecord record = new StoredRecord(user, formLabel, String.valueOf(nextId++));
        record.json = json;
        record.status = statusOf(json);
        if (media != null)
        {
            record.media.putAll(media);
        }
        records.put("jobs/" + record.formLabel + "/" + record.id, record);
        return record.id;
    }

    public synchronized List<StoredRecord> getRecords()
    {
        return new ArrayList<StoredRecord>(records.values());
    }

    private void route(HttpExchange exchange) throws IOException
    {
        String method = exchange.getRequestMethod();
        List<String> path = new ArrayList<String>();
        for (String segment : exchange.getRequestURI().getPath().split("/"))
        {
            if (!segment.isEmpty())
            {
                path.add(segment);
            }
        }

        if ("POST".equals(method) && path.equals(Arrays.asList("login")))
        {
            login(exchange);
            return;
        }

        String user = userOf(exchange);
        if (user == null)
        {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer realm=\"forms\"");
            send(exchange, 401, "{\"error\":\"unauthorised\"}");
            return;
        }

        String root = path.isEmpty() ? "" : path.get(0);
        int size = path.size();

        if ("GET".equals(method) && "form_definitions".equals(root) && size == 1)
        {
            listDefinitions(exchange);
        }
        else if ("GET".equals(method) && "form_definitions".equals(root) && size == 2)
        {
            serveDefinition(exchange, path.get(1));
        }
        else if ("GET".equals(method) && "option_lists".equals(root) && size == 1)
        {
            File file = new File(folder, "option_lists.json");
            send(exchange, 200, file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "{\"optionLists\":[]}");
        }
        else if ("GET".equals(method) && "jobs".equals(root) && size == 1)
        {
            listJobs(exchange, user);
        }
        else if ("GET".equals(method) && "jobs".equals(root) && size == 3)
        {
            serveJob(exchange, user, path.get(1), path.get(2));
        }
        else if ("GET".equals(method) && "jobs".equals(root) && size == 5 && "media".equals(path.get(3)))
        {
            serveMedia(exchange, user, path.get(1), path.get(2), path.get(4));
        }
        else if ("PUT".equals(method) && ("records".equals(root) || "jobs".equals(root)) && size >= 2)
        {
            upload(exchange, user, path);
        }
        else
        {
            send(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private void login(HttpExchange exchange) throws IOException
    {
        JsonObject credentials = JsonParser.parseString(new String(readBody(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        String username = credentials.has("username") ? credentials.get("username").getAsString() : null;
        String password = credentials.has("password") ? credentials.get("password").getAsString() : null;

        if (username == null || password == null || !password.equals(users.get(username)))
        {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer realm=\"forms\"");
            send(exchange, 401, "{\"error\":\"bad credentials\"}");
            return;
        }

        String token = UUID.randomUUID().toString();
        synchronized (this)
        {
            tokens.put(token, username);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("authenticationToken", token);
        send(exchange, 200, answer.toString());
    }

    /**
     * The user whose token the request carries, or null.
     */
    private synchronized String userOf(HttpExchange exchange)
    {
        String authorisation = exchange.getRequestHeaders().getFirst("Authorization");
        return authorisation != null && authorisation.startsWith("Bearer ")
                ? tokens.get(authorisation.substring("Bearer ".length())) : null;
    }

    /**
     * The given user's job, or null.
     */
    private StoredRecord jobOf(String user, String label, String id)
    {
        StoredRecord record = records.get("jobs/" + label + "/" + id);
        return record != null && user.equals(record.user) ? record : null;
    }

    private void listDefinitions(HttpExchange exchange) throws IOException
    {
        JsonArray list = new JsonArray();
        File[] files = folder.listFiles();
        if (files != null)
        {
            Arrays.sort(files);
            for (File file : files)
            {
                if (file.getName().endsWith(".xml"))
                {
                    Matcher version = VERSION_CODE.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                    JsonObject item = new JsonObject();
                    item.addProperty("formLabel", file.getName().substring(0, file.getName().length() - 4));
                    item.addProperty("versionCode", version.find() ? Integer.parseInt(version.group(1)) : 0);
                    list.add(item);
                }
            }
        }
        send(exchange, 200, list.toString());
    }

    private void serveDefinition(HttpExchange exchange, String label) throws IOException
    {
        File file = new File(folder, label + ".xml");
        if (!file.isFile())
        {
            send(exchange, 404, "{\"error\":\"no such definition\"}");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("fileContents", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
        send(exchange, 200, answer.toString());
    }

    private synchronized void listJobs(HttpExchange exchange, String user) throws IOException
    {
        JsonArray list = new JsonArray();
        for (StoredRecord record : records.values())
        {
            if (user.equals(record.user) && !record.downloaded)
            {
                JsonObject item = new JsonObject();
                item.addProperty("formLabel", record.formLabel);
                item.addProperty("formInstanceID", record.id);
                list.add(item);
            }
        }
        send(exchange, 200, list.toString());
    }

    private synchronized void serveJob(HttpExchange exchange, String user, String label, String id) throws IOException
    {
        StoredRecord record = jobOf(user, label, id);
        if (record == null)
        {
            send(exchange, 404, "{\"error\":\"no such job\"}");
            return;
        }
        record.downloaded = true;
        send(exchange, 200, record.json);
    }

    private synchronized void serveMedia(HttpExchange exchange, String user, String label, String id, String name) throws IOException
    {
        StoredRecord record = jobOf(user, label, id);
        byte[] media = record != null ? record.media.get(name) : null;
        if (media == null)
        {
            send(exchange, 404, "{\"error\":\"no such media\"}");
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, media.length);
        OutputStream out = exchange.getResponseBody();
        out.write(media);
        out.close();
    }

    /**
     * PUT /records/<label>[/<id>][/media/<name>] or /jobs/<label>/<id>[/media/<name>]: a
     * multipart body stores the record and its files; a JSON body sets the record's status. A
     * path without an id stores a new record, or for a status or media upload names the last record
     * this device uploaded for that label. Under /jobs the path names one of the user's jobs.
     */
    private synchronized void upload(HttpExchange exchange, String user, List<String> path) throws IOException
    {
        String root = path.get(0);
        String label = path.get(1);
        String device = exchange.getRequestHeaders().getFirst("X-Device-Id") + "/" + label;
        boolean mediaOnly = path.size() >= 4 && "media".equals(path.get(path.size() - 2));
        String id = path.size() == 3 || path.size() == 5 ? path.get(2) : null;
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readBody(exchange);

        if (contentType != null && contentType.startsWith("multipart/form-data"))
        {
            String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
            String json = null;
            Map<String, byte[]> media = new LinkedHashMap<String, byte[]>();
            byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, first, 0);
            int cursor = start < 0 ? body.length : start + first.length;
            // each part: CRLF, headers, blank line, content, CRLF--boundary; "--" after the boundary ends the body
            while (cursor + 2 <= body.length && !(body[cursor] == '-' && body[cursor + 1] == '-'))
            {
                int headerStart = cursor + 2;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
                int contentEnd = headerEnd < 0 ? -1 : indexOf(body, delimiter, headerEnd + 4);
                if (contentEnd < 0)
                {
                    break;
                }
                String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headerEnd + 4, contentEnd);

                Matcher fileName = PART_FILE_NAME.matcher(headers);
                Matcher name = PART_NAME.matcher(headers);
                if (fileName.find())
                {
                    media.put(fileName.group(1), content);
                }
                else if (name.find() && (name.group(1).equals(label) || json == null))
                {
                    json = new String(content, StandardCharsets.UTF_8);
                }
                cursor = contentEnd + delimiter.length;
            }

            StoredRecord record = findRecord(user, root, label, id, device);
            if (mediaOnly)
            {
                if (record == null)
                {
                    send(exchange, 404, "{\"error\":\"no such record\"}");
                    return;
                }
                record.media.putAll(media);
                send(exchange, 200, "{\"uploadStatus\":\"SUCCESS\"}");
                return;
            }
            if (json == null || !isJsonObjectWithData(json))
            {
                send(exchange, 200, "{\"uploadStatus\":\"FAILURE\",\"errorCode\":\"INVALID_RECORD\"}");
                return;
            }
            if ("jobs".equals(root) && record == null)
            {
                send(exchange, 404, "{\"error\":\"no such job\"}");
                return;
            }
            if (record == null || id == null)
            {
                record = new StoredRecord(null, label, id != null ? id : String.valueOf(nextId++));
                records.put(root + "/" + label + "/" + record.id, record);
            }
            record.json = json;
            record.status = statusOf(json);
            record.media.putAll(media);
            lastUploadByDevice.put(device, record.id);
            send(exchange, 200, "{\"uploadStatus\":\"SUCCESS\"}");
        }
        else
        {
            StoredRecord record = findRecord(user, root, label, id, device);
            if (record == null)
            {
                send(exchange, 404, "{\"error\":\"no such record\"}");
                return;
            }
            record.status = statusOf(new String(body, StandardCharsets.UTF_8));
            send(exchange, 200, "{\"uploadStatus\":\"SUCCESS\"}");
        }
    }

    private StoredRecord findRecord(String user, String root, String label, String id, String device)
    {
        if ("jobs".equals(root))
        {
            return id != null ? jobOf(user, label, id) : null;
        }
        if (id == null)
        {
            id = lastUploadByDevice.get(device);
        }
        return id != null ? records.get(root + "/" + label + "/" + id) : null;
    }

    private static boolean isJsonObjectWithData(String json)
    {
        try
        {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonObject() && element.getAsJsonObject().has("data")
                    && element.getAsJsonObject().get("data").isJsonObject();
        }
        catch (RuntimeException ex)
        {
            return false;
        }
    }

    private static String statusOf(String json)
    {
        try
        {
            JsonElement status = JsonParser.parseString(json).getAsJsonObject().get("status");
            return status != null ? status.getAsString() : null;
        }
        catch (RuntimeException ex)
        {
            return null;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from)
    {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++)
        {
            for (int j = 0; j < pattern.length; j++)
            {
                if (data[i + j] != pattern[j])
                {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException
    {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException
    {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length < 2)
        {
            System.err.println("usage: FormsServer <definitions folder> <user:password>... (-Dformsserver.port=" + DEFAULT_PORT + ")");
            System.exit(2);
        }
        Map<String, String> users = new HashMap<String, String>();
        for (int i = 1; i < args.length; i++)
        {
            int colon = args[i].indexOf(':');
            users.put(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        FormsServer formsServer = new FormsServer(new File(args[0]), users);
        formsServer.start(Integer.getInteger("formsserver.port", DEFAULT_PORT));
        System.out.println("Forms server stand-in listening on " + formsServer.getUrl());
    }
}
