package travel.agency;

import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Test;

/**
 * Runs against the webapp that jetty:start serves on port 8080.
 */
public class TravelAgencyIT {
	private static final String FORM = "http://localhost:8080/travel/servlet/travelagency";

	private static String send(HttpRequest.Builder request) throws Exception {
		return HttpClient.newHttpClient()
				.send(request.build(), HttpResponse.BodyHandlers.ofString())
				.body();
	}

	@Test
	public void getShowsReservationForm() throws Exception {
		String page = send(HttpRequest.newBuilder(URI.create(FORM)));

		assertTrue(page.contains("<form method=\"post\" action=\"/travel/servlet/travelagency\">"));
		assertTrue(page.contains("name=\"flightcode\""));
	}
}
