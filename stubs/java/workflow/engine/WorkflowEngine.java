package workflow.engine;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the workflow engine at http://localhost:8080/axis2/services/start, not the real
 * engine: that one commands the airline, hotel and car services. This one books each activity of
 * the fork itself, then hands the whole workflow to the receive operation at its end_trans epr.
 */
public class WorkflowEngine extends HttpServlet {
	private static AtomicLong reservation = new AtomicLong();

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(
					request.getInputStream());

			// The first cekk in document order is the top one, and its e the first e.
			Element cekk = (Element) doc.getElementsByTagNameNS(
					"http://provider.service/cekk", "cekk").item(0);
			Element e = (Element) cekk.getElementsByTagName("e").item(0);

			/* One result under e for each activity, named after its method */

			NodeList activities = cekk.getElementsByTagName("activity");
			for (int i = 0; i < activities.getLength(); i++) {
				Element activity = (Element) activities.item(i);
				Element result = doc.createElementNS(null, text(activity,
						"method"));
				result.setTextContent(Long.toString(book(text(activity, "arg2"))));
				e.appendChild(result);
			}

			Element end = (Element) cekk.getElementsByTagName("end_trans")
					.item(0);
			receive(end.getAttribute("epr"), cekk, factory);
		} catch (Exception ex) {
			throw new ServletException(ex);
		}
		response.setStatus(HttpServletResponse.SC_ACCEPTED);
	}

	private static String text(Element parent, String name) {
		return parent.getElementsByTagName(name).item(0).getTextContent();
	}

	/**
	 * A new reservation number when count is a positive whole number, else -1.
	 */
	private static long book(String count) {
		try {
			if (Long.parseLong(count.trim()) > 0)
				return reservation.incrementAndGet();
		} catch (NumberFormatException ex) {
		}
		return -1;
	}

	/**
	 * Sends the whole cekk, as the text of s, to the receive operation at epr and waits for the
	 * answer.
	 */
	private static void receive(String epr, Element cekk,
			DocumentBuilderFactory factory) throws Exception {
		String soap = "http://schemas.xmlsoap.org/soap/envelope/";
		Transformer out = TransformerFactory.newInstance().newTransformer();
		out.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter text = new StringWriter();
		out.transform(new DOMSource(cekk), new StreamResult(text));

		Document message = factory.newDocumentBuilder().newDocument();
		Element s = message.createElementNS(null, "s");
		s.setTextContent(text.toString());
		message.appendChild(message.createElementNS(soap, "soapenv:Envelope"))
				.appendChild(message.createElementNS(soap, "soapenv:Body"))
				.appendChild(message.createElementNS("http://agency.travel",
						"ns:receive")).appendChild(s);

		HttpURLConnection con = (HttpURLConnection) new URL(epr)
				.openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		con.setRequestProperty("SOAPAction", "\"urn:receive\"");
		try (OutputStream body = con.getOutputStream()) {
			out.transform(new DOMSource(message), new StreamResult(body));
		}
		if (con.getResponseCode() >= 300)
			throw new IOException(epr + " answered " + con.getResponseCode());
	}
}
