/*
 * Drives the running webapp over real HTTP. send builds a new client for each call and reads the
 * body as a string, and book posts a url-encoded form through it. Each test then checks the
 * returned page text or the status code. Every test needs the server already up, and none of them
 * sets up or resets state.
 */
package travel.agency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Test;

/**
 * Runs against the webapp and the stand-in workflow engine that jetty:start serves on port 8080.
 */
public class TravelAgencyIT {
	private static final String FORM = "http://localhost:8080/travel/servlet/travelagency";

	private static HttpResponse<String> send(HttpRequest.Builder request)
			throws Exception {
		return HttpClient.newHttpClient().send(request.build(),
				HttpResponse.BodyHandlers.ofString());
	}

	private static String book(String form) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(FORM))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form))).body();
	}

	@Test
	public void getShowsReservationForm() throws Exception {
		String page = send(HttpRequest.newBuilder(URI.create(FORM))).body();

		// The form must post back to the same path as FORM, so changing the servlet mapping breaks
		// this check.
		assertTrue(page.contains("<form method=\"post\" action=\"/travel/servlet/travelagency\">"));
		assertTrue(page.contains("name=\"flightcode\""));
	}

	@Test
	public void bookingWithEveryChoiceIsOk() throws Exception {
		String page = book("flightcode=LH123&flyseat=2&hotel=on&hotelrooms=1"
				+ "&car=on&cars=1&day=1&month=5&year=2027");

		// Splitting on the pattern gives one piece more than there are matches, so flight, hotel
		// and car give 4 pieces. This holds only while text follows the last match, since split
		// drops trailing empty pieces.
		assertEquals(3, page.split("Ok, got reservation number \\d+").length - 1);
		assertTrue(page.contains("Total status: OK"));
	}

	@Test
	public void bookingWithoutRoomsIsCancelled() throws Exception {
		// hotelrooms is sent but left empty, and the car fields are left out, so only the flight
		// and the hotel are requested.
		String page = book("flightcode=LH123&flyseat=2&hotel=on&hotelrooms="
				+ "&day=1&month=5&year=2027");

		assertTrue(page.contains("Flight booking : Ok, got reservation number"));
		assertTrue(page.contains(
				"Hotel booking : Cancelled. No reservations currently available."));
		assertTrue(page.contains("Total status: Cancelled"));
	}

	@Test
	public void receiveAcceptsEngineReply() throws Exception {
		// The inner cekk is entity-escaped because the workflow travels as the text of s, the same
		// shape that WorkflowEngine.receive builds.
		String reply = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Body><ns:receive xmlns:ns=\"http://agency.travel\"><s>"
				+ "&lt;cekk xmlns=\"http://provider.service/cekk\" id=\"0\"/&gt;"
				+ "</s></ns:receive></soapenv:Body></soapenv:Envelope>";
		HttpResponse<String> response = send(HttpRequest
				.newBuilder(URI.create(
						"http://localhost:8080/travel/services/TravelAgencyService"))
				.header("Content-Type", "text/xml; charset=UTF-8")
				.header("SOAPAction", "\"urn:receive\"")
				.POST(HttpRequest.BodyPublishers.ofString(reply)));

		// Only 202 passes here, so a 200 answer also fails the test.
		assertEquals(202, response.statusCode());
	}
}
