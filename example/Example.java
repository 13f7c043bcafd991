// The README's example, run against the Salesforce stand-in (stubs/) started with
// `mvn -q test-compile exec:java@stub`: inserts a contact and queries it back.

import org.json.JSONObject;

import com.minerex.connector.salesforce.rest.SalesforceRestUserCredentials;
import com.minerex.connector.salesforce.rest.providerapp.ProviderAppRestImpl;

public class Example {

	public static void main(String[] args) {
		SalesforceRestUserCredentials credentials = new SalesforceRestUserCredentials("localhost:9443",
				"demo@example.com", "demo-password", "demo-key", "demo-secret", 58);
		ProviderAppRestImpl client = new ProviderAppRestImpl(credentials);
		JSONObject inserted = client.insertSFRecord("Contact",
				new JSONObject().put("LastName", "Lovelace").put("Email", "ada@example.com"));
		System.out.println("Inserted: " + inserted);
		JSONObject result = client.runQuery("SELECT Id, LastName, Email FROM Contact WHERE Id = '"
				+ inserted.getString("id") + "'");
		// toString(1) indents the JSON by one space per level.
		System.out.println("Queried back: " + result.toString(1));
	}
}
