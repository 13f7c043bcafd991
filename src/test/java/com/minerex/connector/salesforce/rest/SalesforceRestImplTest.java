package com.minerex.connector.salesforce.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.minerex.connector.salesforce.rest.providerapp.ProviderAppRestImpl;

import salesforce.SalesforceStub;

/** Runs the library's jobs against the Salesforce stand-in in stubs/, started here on a free port. */
class SalesforceRestImplTest {

	/**
	 * Static so the server outlives each test; its records, sessions and stored query results
	 * carry over from one test to the next.
	 */
	private static SalesforceStub salesforce;
	private SalesforceRestImpl client;
	private ProviderAppRestImpl providerApp;

	@BeforeAll
	static void startSalesforce() throws Exception {
		// Port 0 lets the OS pick a free port, read back through getPort; batch size 2 makes any
		// query with more than two rows span several pages.
		salesforce = new SalesforceStub(0, "api@example.com", "secret", "consumer-key", "consumer-secret", 2);
	}

	@AfterAll
	static void stopSalesforce() {
		salesforce.stop();
	}

	private static SalesforceRestUserCredentials credentials(String password) {
		return new SalesforceRestUserCredentials("localhost:" + salesforce.getPort(), "api@example.com", password,
				"consumer-key", "consumer-secret", 58);
	}

	/**
	 * Rebuilt before each test so no state held by one test's clients carries into the next.
	 */
	@BeforeEach
	void buildClients() {
		client = new SalesforceRestImpl(credentials("secret"));
		providerApp = new ProviderAppRestImpl(credentials("secret"));
	}

	private String insert(String sfObject, JSONObject fields) {
		return client.insertSFRecord(sfObject, fields).getString("id");
	}

	private String insertAttachment(String parentId, String contentType, byte[] body) {
		return insert("Attachment", new JSONObject().put("Name", "file").put("ParentId", parentId)
				.put("ContentType", contentType).put("Body", Base64.getEncoder().encodeToString(body)));
	}

	@Test
	void logsInOnFirstCallAndRejectsWrongPassword() {
		// No account has that name, so totalSize 0 shows the query, and the login it needs, went
		// through.
		assertEquals(0, client.runQuery("SELECT Id FROM Account WHERE Name = 'nobody'").getInt("totalSize"));
		SalesforceRestImpl wrongPassword = new SalesforceRestImpl(credentials("wrong"));
		SalesforceRestServiceException e = assertThrows(SalesforceRestServiceException.class,
				() -> wrongPassword.runQuery("SELECT Id FROM Account"));
		assertTrue(e.getMessage().contains("status code 400"), e.getMessage());
	}

	@Test
	void runsQueryAndPagesThroughResults() {
		// Five rows at batch size 2 come back as pages of 2, 2 and 1 rows, so w4 is alone on the
		// third page.
		for (int i = 0; i < 5; i++) {
			insert("Widget__c", new JSONObject().put("Name", "w" + i).put("Batch__c", "paging"));
		}
		JSONObject first = client.runQuery("SELECT Id, Name FROM Widget__c WHERE Batch__c = 'paging'");
		assertEquals(5, first.getInt("totalSize"));
		assertEquals("w0", first.getJSONArray("records").getJSONObject(0).getString("Name"));
		assertTrue(client.hasMoreResults(first));
		// Two follow-ups reach the last page: rows w2 and w3 first, then w4.
		JSONObject last = client.getMoreResults(client.getMoreResults(first));
		assertFalse(client.hasMoreResults(last));
		assertEquals("w4", last.getJSONArray("records").getJSONObject(0).getString("Name"));
		// Past the last page the test expects null, not an exception.
		assertNull(client.getMoreResults(last));
		assertThrows(SalesforceRestServiceException.class, () -> client.runQuery("SELECT FROM WHERE"));
	}

	@Test
	void runsGetCommandUnderVersionedBase() {
		String id = insert("Account", new JSONObject().put("Name", "Command"));
		assertEquals("Command", client.runCommand("/sobjects/Account/" + id).getString("Name"));
		String notJson = insertAttachment(id, "text/plain", "plain text".getBytes(StandardCharsets.UTF_8));
		// The body endpoint replies with text/plain, so the test expects a failure when the reply
		// is not JSON.
		assertThrows(SalesforceRestServiceException.class,
				() -> client.runCommand("/sobjects/Attachment/" + notJson + "/body"));
	}

	@Test
	void insertsReadsAndUpdatesRecord() {
		// Non-ASCII values check that text survives the round trip as UTF-8.
		JSONObject inserted = client.insertSFRecord("Account", new JSONObject().put("Name", "Škoda").put("Industry", "Mining"));
		assertTrue(inserted.getBoolean("success"));
		String id = inserted.getString("id");
		JSONObject chosen = client.getSFRecord("Account", id, List.of("Name"));
		assertEquals("Škoda", chosen.getString("Name"));
		assertFalse(chosen.has("Industry"));
		JSONObject status = client.updateSFRecord("Account", id, new JSONObject().put("Industry", "Těžba"));
		assertEquals("Update Successful", status.getString("Status"));
		assertEquals("Těžba", client.getSFRecord("Account", id, List.of("Industry")).getString("Industry"));
		assertThrows(SalesforceRestServiceException.class,
				() -> client.updateSFRecord("Account", "a0missing", new JSONObject().put("Industry", "Banking")));
	}

	@Test
	void downloadsAttachmentBody() {
		byte[] body = "attached text".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(body, client.getAttachment(insertAttachment(null, "text/plain", body)));
		// A missing attachment is expected to give null rather than an exception, unlike
		// updateSFRecord above.
		assertNull(client.getAttachment("a0missing"));
	}

	@Test
	void fetchesContactPdf() {
		String contactId = insert("Contact", new JSONObject().put("LastName", "Pdf"));
		byte[] pdf = "%PDF-1.4 provider app".getBytes(StandardCharsets.UTF_8);
		insertAttachment(contactId, "application/pdf", pdf);
		assertArrayEquals(pdf, providerApp.getProviderAppPdf(contactId));
	}

	@Test
	void findsContactAndUserByEmailAndDivision() {
		String division = insert("Division__c", new JSONObject().put("Name", "North"));
		String contactId = insert("Contact", new JSONObject().put("LastName", "O'Brien")
				.put("Email", "o'brien@example.com").put("Division__c", division));
		assertEquals(contactId, providerApp.getContactIdByEmailAndDivision("o'brien@example.com", "North"));
		// The same email in another division finds nothing, so null is expected.
		assertNull(providerApp.getContactIdByEmailAndDivision("o'brien@example.com", "South"));
		// Users carry a plain Division text field, while contacts point to a Division__c record by
		// Id, so the two lookups must filter differently.
		String userId = insert("User", new JSONObject().put("LastName", "Lookup").put("Email", "lookup@example.com")
				.put("Division", "North"));
		assertEquals(userId, providerApp.getUserIdByEmailAndDivision("lookup@example.com", "North"));
	}

	@Test
	void resetsUserPassword() {
		String userId = insert("User", new JSONObject().put("LastName", "Reset"));
		assertFalse(providerApp.resetUserPassword(userId).getString("NewPassword").isEmpty());
	}

	@Test
	void logsInAgainWhenSessionHasExpired() {
		String id = insert("Account", new JSONObject().put("Name", "Expired"));
		byte[] body = "after expiry".getBytes(StandardCharsets.UTF_8);
		String attachmentId = insertAttachment(id, "text/plain", body);
		salesforce.endAllSessions();
		assertEquals(1, client.runQuery("SELECT Id FROM Account WHERE Name = 'Expired'").getInt("totalSize"));
		salesforce.endAllSessions();
		assertEquals("Expired", client.getSFRecord("Account", id, List.of("Name")).getString("Name"));
		salesforce.endAllSessions();
		assertArrayEquals(body, client.getAttachment(attachmentId));
	}

	@Test
	void avoidPiiInDebugHidesLinesWithPersonalData() {
		// Lines with Email, MobilePhone and Birthdate are replaced whole by ***NOT SHOWN***, while
		// the Name line and the braces stay.
		String masked = client.avoidPiiInDebug(
				"{\n \"Name\": \"Acme\",\n \"Email\": \"a@example.com\",\n \"MobilePhone\": \"555 0100\",\n \"Birthdate\": \"1990-01-01\"\n}");
		assertEquals("{\n \"Name\": \"Acme\",\n***NOT SHOWN***\n***NOT SHOWN***\n***NOT SHOWN***\n}", masked);
		List<String> logged = new ArrayList<>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		// Captures the client class's log at every level, debug output included, so the check
		// below sees all of it.
		Logger logger = Logger.getLogger(SalesforceRestImpl.class.getName());
		logger.setLevel(Level.ALL);
		logger.addHandler(handler);
		try {
			String id = insert("Contact", new JSONObject().put("LastName", "Private").put("Email", "private@example.com"));
			client.getSFRecord("Contact", id, List.of("Email"));
			client.runCommand("/sobjects/Contact/" + id);
		} finally {
			logger.removeHandler(handler);
			// Null makes the logger inherit its parent's level again, so later tests log as
			// before.
			logger.setLevel(null);
		}
		// No message may contain the email, whether it was logged by the insert, the field read or
		// the full-record command.
		assertFalse(String.join("\n", logged).contains("private@example.com"), String.join("\n", logged));
	}
}
