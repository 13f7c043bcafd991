/*
 * A stand-in for Salesforce, for the tests and the README's example; it is not
 * Salesforce. A small HTTPS server on localhost (certificate in
 * stubs/localhost.p12) that answers the calls the library makes: the OAuth2
 * password login, a subset of SOQL queries with paging, sobject records (read,
 * insert, update), attachment bodies, a user's password reset, and the org's
 * FullPDFLinkRest Apex REST service, on records it keeps in memory.
 */
package salesforce;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class SalesforceStub {

	public static final String KEYSTORE = "stubs/localhost.p12";
	public static final String KEYSTORE_PASSWORD = "changeit";

	/**
	 * Only SELECT fields FROM one object, an optional WHERE of field = 'value' terms joined by
	 * AND, and an optional LIMIT are understood in this stub; real SOQL also has OR, LIKE, ORDER
	 * BY, subqueries and more, which here give 400 MALFORMED_QUERY.
	 */
	private static final Pattern QUERY = Pattern.compile(
			"\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.+?))?(?:\\s+LIMIT\\s+(\\d+))?\\s*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern WHERE_TERM = Pattern.compile(
			"\\G(?:^|\\s+AND\\s+)([\\w.]+)\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern DATA = Pattern.compile("/services/data/(v\\d+\\.0)(/.*)");

	private final HttpsServer server;
	private final String userName, password, consumerKey, consumerSecret;
	private final int batchSize;
	private final SecureRandom random = new SecureRandom();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Map<String, JSONObject> records = new LinkedHashMap<>();
	private final Map<String, List<JSONObject>> queryResults = new HashMap<>();
	private final Map<String, String> userPasswords = new HashMap<>();
	private int lastId;

	public SalesforceStub(int port, String userName, String password, String consumerKey,
			String consumerSecret, int batchSize) throws Exception {
		this.userName = userName;
		this.password = password;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.batchSize = batchSize;
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (RuntimeException e) {
				error(exchange, 500, "UNKNOWN_EXCEPTION", String.valueOf(e));
			}
		});
		server.start();
	}

	/** Arguments: port, user name, password, consumer key, consumer secret, [query batch size]. */
	public static void main(String[] args) throws Exception {
		SalesforceStub stub = new SalesforceStub(Integer.parseInt(args[0]), args[1], args[2], args[3],
				args[4], args.length > 5 ? Integer.parseInt(args[5]) : 2000);
		System.out.println("Salesforce stand-in listening on https://localhost:" + stub.getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Ends every session, as a session timeout does. */
	public void endAllSessions() {
		sessions.clear();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
		if (path.equals("/services/oauth2/token") && method.equals("POST")) {
			login(exchange, parseForm(readBody(exchange)));
			return;
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		// Only the OAuth prefix is accepted in this stub, while Salesforce also accepts Bearer.
		if (auth == null || !auth.startsWith("OAuth ") || !sessions.contains(auth.substring(6))) {
			error(exchange, 401, "INVALID_SESSION_ID", "Session expired or invalid");
			return;
		}
		if (path.equals("/services/apexrest/FullPDFLinkRest") && method.equals("GET")) {
			for (JSONObject attachment : records.values()) {
				if (isType(attachment, "Attachment") && attachment.optString("ParentId").equals(params.get("contactId"))
						&& attachment.optString("ContentType").equals("application/pdf")) {
					sendAttachment(exchange, attachment);
					return;
				}
			}
			error(exchange, 404, "NOT_FOUND", "The contact has no PDF");
			return;
		}
		Matcher data = DATA.matcher(path);
		if (!data.matches()) {
			error(exchange, 404, "NOT_FOUND", "The requested resource does not exist");
			return;
		}
		String version = data.group(1);
		String[] parts = data.group(2).substring(1).split("/");
		if (parts[0].equals("query") && method.equals("GET")) {
			if (parts.length == 1) {
				query(exchange, version, params.get("q"));
			} else {
				String[] cursor = parts[1].split("-");
				sendBatch(exchange, version, cursor[0], Integer.parseInt(cursor[1]));
			}
			return;
		}
		if (!parts[0].equals("sobjects") || parts.length < 2) {
			error(exchange, 404, "NOT_FOUND", "The requested resource does not exist");
			return;
		}
		String type = parts[1];
		if (parts.length == 2 && method.equals("POST")) {
			// Ids share one a0 prefix and one counter across all object types, unlike Salesforce,
			// whose Ids begin with a per-object key prefix.
			String id = String.format("a0%016d", ++lastId);
			// Any object type and any fields are stored as sent, with no check for unknown or
			// required fields, both of which Salesforce rejects.
			JSONObject record = new JSONObject(readBody(exchange));
			record.put("attributes", new JSONObject().put("type", type)
					.put("url", "/services/data/" + version + "/sobjects/" + type + "/" + id));
			record.put("Id", id);
			records.put(id, record);
			send(exchange, 201, new JSONObject().put("id", id).put("success", true).put("errors", new JSONArray()));
			return;
		}
		JSONObject record = parts.length > 2 ? records.get(parts[2]) : null;
		if (record == null || !isType(record, type)) {
			error(exchange, 404, "NOT_FOUND", "The requested resource does not exist");
		} else if (parts.length == 4 && parts[3].equals("body") && method.equals("GET")) {
			sendAttachment(exchange, record);
		} else if (parts.length == 4 && parts[3].equals("password") && type.equalsIgnoreCase("User") && method.equals("DELETE")) {
			String newPassword = randomText(9);
			userPasswords.put(parts[2], newPassword);
			send(exchange, 200, new JSONObject().put("NewPassword", newPassword));
		} else if (parts.length == 3 && method.equals("GET")) {
			String fields = params.get("fields");
			if (fields == null) {
				send(exchange, 200, record);
				return;
			}
			JSONObject selected = new JSONObject().put("attributes", record.get("attributes"));
			for (String field : fields.split(",")) {
				select(selected, record, field.trim());
			}
			send(exchange, 200, selected);
		} else if (parts.length == 3 && method.equals("PATCH")) {
			JSONObject changes = new JSONObject(readBody(exchange));
			for (String field : changes.keySet()) {
				String key = key(record, field);
				// A field the record lacks is simply added, where Salesforce rejects an unknown
				// field.
				record.put(key == null ? field : key, changes.get(field));
			}
			send(exchange, 204, null);
		} else {
			error(exchange, 405, "METHOD_NOT_ALLOWED", "HTTP Method '" + method + "' not allowed");
		}
	}

	private void login(HttpExchange exchange, Map<String, String> form) throws IOException {
		if (!"password".equals(form.get("grant_type")) || !userName.equals(form.get("username"))
				|| !password.equals(form.get("password")) || !consumerKey.equals(form.get("client_id"))
				|| !consumerSecret.equals(form.get("client_secret"))) {
			send(exchange, 400, new JSONObject().put("error", "invalid_grant")
					.put("error_description", "authentication failure"));
			return;
		}
		String token = randomText(24);
		sessions.add(token);
		String instanceUrl = "https://localhost:" + getPort();
		send(exchange, 200, new JSONObject().put("id", instanceUrl + "/id/" + userName)
				.put("issued_at", String.valueOf(System.currentTimeMillis()))
				.put("instance_url", instanceUrl)
				.put("signature", randomText(32))
				.put("access_token", token));
	}

	private void query(HttpExchange exchange, String version, String soql) throws IOException {
		Matcher query = soql == null ? null : QUERY.matcher(soql);
		if (query == null || !query.matches()) {
			error(exchange, 400, "MALFORMED_QUERY", "unexpected token in: " + soql);
			return;
		}
		Map<String, String> where = new LinkedHashMap<>();
		if (query.group(3) != null) {
			Matcher term = WHERE_TERM.matcher(query.group(3));
			int end = 0;
			while (term.find()) {
				where.put(term.group(1), term.group(2).replaceAll("\\\\(.)", "$1"));
				end = term.end();
			}
			if (end != query.group(3).length()) {
				error(exchange, 400, "MALFORMED_QUERY", "unexpected token in WHERE: " + query.group(3));
				return;
			}
		}
		int limit = query.group(4) == null ? Integer.MAX_VALUE : Integer.parseInt(query.group(4));
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject record : records.values()) {
			if (found.size() == limit) {
				break;
			}
			boolean matches = isType(record, query.group(2));
			for (Map.Entry<String, String> term : where.entrySet()) {
				Object value = value(record, term.getKey());
				matches = matches && value != null && term.getValue().equals(value.toString());
			}
			if (matches) {
				JSONObject row = new JSONObject().put("attributes", record.get("attributes"));
				for (String field : query.group(1).split(",")) {
					select(row, record, field.trim());
				}
				found.add(row);
			}
		}
		String cursor = "01g" + (queryResults.size() + 1);
		// Results are kept for the stub's whole lifetime, whereas Salesforce query locators
		// expire.
		queryResults.put(cursor, found);
		sendBatch(exchange, version, cursor, 0);
	}

	private void sendBatch(HttpExchange exchange, String version, String cursor, int offset) throws IOException {
		List<JSONObject> found = queryResults.get(cursor);
		if (found == null) {
			error(exchange, 400, "INVALID_QUERY_LOCATOR", "invalid query locator");
			return;
		}
		int end = Math.min(found.size(), offset + batchSize);
		JSONObject answer = new JSONObject().put("totalSize", found.size()).put("done", end == found.size())
				.put("records", new JSONArray(found.subList(offset, end)));
		if (end < found.size()) {
			answer.put("nextRecordsUrl", "/services/data/" + version + "/query/" + cursor + "-" + end);
		}
		send(exchange, 200, answer);
	}

	/** Puts a selected field of the record into row, a relationship field X__r.F as a nested object. */
	private void select(JSONObject row, JSONObject record, String field) {
		int dot = field.indexOf('.');
		// Only custom X__r relationships resolve, through their X__c field; a standard
		// relationship such as Account.Name looks for "Accounc", finds nothing and gives null,
		// where Salesforce returns the related field.
		String key = key(record, dot < 0 ? field : field.substring(0, dot - 1) + "c");
		if (dot < 0) {
			row.put(key == null ? field : key, key == null ? JSONObject.NULL : record.get(key));
			return;
		}
		String relationship = key == null ? field.substring(0, dot) : key.substring(0, key.length() - 1) + "r";
		JSONObject related = key == null ? null : records.get(record.optString(key));
		if (related == null) {
			row.put(relationship, JSONObject.NULL);
			return;
		}
		JSONObject nested = row.optJSONObject(relationship);
		if (nested == null) {
			nested = new JSONObject().put("attributes", related.get("attributes"));
			row.put(relationship, nested);
		}
		select(nested, related, field.substring(dot + 1));
	}

	/** The value of a field, or of a relationship field X__r.F, or null. */
	private Object value(JSONObject record, String field) {
		int dot = field.indexOf('.');
		String key = key(record, dot < 0 ? field : field.substring(0, dot - 1) + "c");
		if (key == null || dot < 0) {
			return key == null ? null : record.get(key);
		}
		JSONObject related = records.get(record.optString(key));
		return related == null ? null : value(related, field.substring(dot + 1));
	}

	/** The record's own spelling of a field name, whatever its case, or null. */
	private static String key(JSONObject record, String field) {
		for (String key : record.keySet()) {
			if (key.equalsIgnoreCase(field)) {
				return key;
			}
		}
		return null;
	}

	private String randomText(int bytes) {
		byte[] randomBytes = new byte[bytes];
		random.nextBytes(randomBytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes);
	}

	private static boolean isType(JSONObject record, String type) {
		return record.getJSONObject("attributes").getString("type").equalsIgnoreCase(type);
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> values = new HashMap<>();
		if (form != null) {
			for (String pair : form.split("&")) {
				String[] nameValue = pair.split("=", 2);
				values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static String readBody(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private void sendAttachment(HttpExchange exchange, JSONObject attachment) throws IOException {
		byte[] body = Base64.getMimeDecoder().decode(attachment.optString("Body"));
		send(exchange, 200, attachment.optString("ContentType", "application/octet-stream"), body);
	}

	private static void error(HttpExchange exchange, int status, String errorCode, String message) throws IOException {
		send(exchange, status, new JSONArray().put(new JSONObject().put("errorCode", errorCode).put("message", message)));
	}

	private static void send(HttpExchange exchange, int status, Object json) throws IOException {
		String body = json == null ? "" : json instanceof JSONArray ? ((JSONArray) json).toString(1) : ((JSONObject) json).toString(1);
		send(exchange, status, "application/json;charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
