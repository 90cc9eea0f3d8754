/*
 * Serves a travel booking page: a GET renders the reservation form, and a POST turns the form into
 * a nested XML workflow and sends it one way to a start service. The POST then reads the reply
 * that receive stored in the shared static tableRes under the request's numeric id, and renders
 * one line per booking. The POST workflow's fork always holds a flight activity, plus optional
 * hotel and car activities, each built by createCekk. The join that follows carries a count of
 * those activities, and later remote and end transitions complete the sequence.
 */
package travel.agency;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMException;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.velocity.Template;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.context.Context;
import org.apache.velocity.servlet.VelocityServlet;

import service.provider.cekk.CekkDocument;

/**
 * Servlet implementation class TravelAgency
 */
public class TravelAgency extends VelocityServlet {
	/**
	 * Shared StAX factory that build uses to open readers over incoming reply streams.
	 */
	private static XMLInputFactory m_parserFactory = XMLInputFactory
			.newInstance();
	/**
	 * Object-model factory that build hands to the StAX builder.
	 */
	private static OMFactory m_factory = OMAbstractFactory.getOMFactory();

	/**
	 * Last id handed out; it starts at zero, so the first POST gets id 1.
	 */
	private static long counter = 0;
	/**
	 * Maps a request id, as decimal text, to a list holding the reply element that receive stored;
	 * each call is synchronized by Hashtable itself.
	 */
	private static Hashtable<String, ArrayList> tableRes = new Hashtable<String, ArrayList>();

	/**
	 * Picks the template by HTTP method; any exception on any path replaces it with error.vm,
	 * carrying the exception text.
	 */
	public Template handleRequest(HttpServletRequest request,
			HttpServletResponse response, Context context) {

		Template t = null;

		try {
			if (request.getMethod().compareTo("GET") == 0) {
				t = Velocity.getTemplate("reservation.vm");
				context.put("name", request.getMethod());
				context.put("path", request.getContextPath()
						+ "/servlet/travelagency");

			}

			else if (request.getMethod().compareTo("POST") == 0) {
				// counter is a static shared by all request threads, so it is read and incremented
				// under the class lock to give each POST its own id in tableRes.
				long id;
				synchronized (TravelAgency.class) {
					counter++;
					id = counter;
				}
				t = Velocity.getTemplate("result.vm");
				boolean hasCar = false;
				boolean hasHotel = false;
				// A box counts as ticked whenever the parameter is present, even with an empty
				// value.
				if (request.getParameter("car") != null)
					hasCar = true;
				if (request.getParameter("hotel") != null)
					hasHotel = true;

				// The workflow must be fully built before testWorkflow sends it, because send puts
				// the element itself into the message.
				OMElement cekkXML = createWorkflow(hasCar, hasHotel, request,
						id);
				testWorkflow(cekkXML);

				// A result is shown only if receive has already stored a reply under this id;
				// otherwise the page reports that no message arrived.
				if (tableRes.containsKey(Long.toString(id)) == true) {
					while (tableRes.get(Long.toString(id)).isEmpty()) {
					}

					// Removing the entry keeps handled replies out of the shared table; element 0
					// is the single reply that receive put in the list.
					OMElement cekk = (OMElement) tableRes.remove(
							Long.toString(id)).get(0);

					String ExtraResult = "";
					int flag = 0;

					Iterator reply = cekk.getChildElements();
					// Replies keep the c, e, ks, kf child order that createWorkflow builds, so
					// skipping c makes the next element e, whose children are the per-service
					// results.
					reply.next();

					OMElement e = (OMElement) reply.next();

					Iterator e_child = e.getChildElements();

					while (e_child.hasNext()) {
						OMElement x = (OMElement) e_child.next();

						String tmp = "";
						if (x.getLocalName().compareTo("bookFlight") == 0)
							tmp = "<br>Flight booking";
						else if (x.getLocalName().compareTo("bookHotel") == 0)
							tmp = "<br>Hotel booking";
						// This is not chained with else, but the three names differ, so at most
						// one matches; an unrecognised name leaves tmp empty yet still appends the
						// separator and a status.
						if (x.getLocalName().compareTo("bookCar") == 0)
							tmp = "<br>Car booking";

						ExtraResult += tmp;
						ExtraResult += " : ";
						// A negative number from a service marks a booking that failed; any
						// non-numeric text makes parseLong throw, and the outer catch then shows
						// the error page.
						if (Long.parseLong(x.getText(), 10) < 0) {
							flag = 1;
							ExtraResult += "Cancelled. No reservations currently available.";
						} else {
							ExtraResult += "Ok, got reservation number "
									+ x.getText();
						}
					}

					// flag stays 0 only when every result number was zero or positive; for
					// example, 42 and 7 give OK, while 42 and -1 give Cancelled.
					if (flag == 0) {
						ExtraResult += "<br><br>Total status: OK ";
					} else {
						ExtraResult += "<br><br>Total status: Cancelled (because some of the reservations failed) ";
					}

					context.put("result", "<h2>Your reservation details:</h2>"
							+ "<h3>" + ExtraResult + "</h3>");
				}

				else
					context.put("result", "<h2>Error, no message received.</h2>");
			}

			else {
				// Any other method, such as PUT, gets the error template.
				t = Velocity.getTemplate("error.vm");
				context.put("error", "Could not determine request.getMethod()");
			}

		} catch (Exception e) {
			t = Velocity.getTemplate("error.vm");
			context.put("error", e.toString());
		}

		return t;
	}

	/**
	 * Builds the top-level workflow with id, epr and fork_epr attributes and empty c, e and kf
	 * children. Its ks child holds one seq of fork, remote_trans, join, remote_trans and
	 * end_trans.
	 */
	public static OMElement createWorkflow(boolean hasCar, boolean hasHotel,
			HttpServletRequest request, long id) {
		OMFactory fac = OMAbstractFactory.getOMFactory();
		OMNamespace omNs = fac.createOMNamespace(
				"http://provider.service/cekk", null);

		OMElement cekk = null;
		OMElement c = null;
		OMElement e = null;
		OMElement ks = null;

		cekk = fac.createOMElement("cekk", omNs);
		cekk.addAttribute("id", Long.toString(id), null);
		cekk.addAttribute("epr", "http://localhost:8080/axis2/services/start",
				null);
		cekk.addAttribute("fork_epr", "http://localhost:8080/axis2/services/e",
				null);

		/* Create CEKK Child Elements */

		c = fac.createOMElement("c", null);
		e = fac.createOMElement("e", null);
		ks = fac.createOMElement("ks", null);
		OMElement kf = fac.createOMElement("kf", null);

		cekk.addChild(c);
		cekk.addChild(e);
		cekk.addChild(ks);
		cekk.addChild(kf);

		// The locals are reloaded through cekk's children so that each one names the element as it
		// now sits in the tree.
		Iterator iter = cekk.getChildElements();
		c = (OMElement) iter.next();
		e = (OMElement) iter.next();
		ks = (OMElement) iter.next();

		/* Add unordered Sequence of activities */

		OMElement seq = fac.createOMElement("seq", null);
		ks.addChild(seq);
		seq = ks.getFirstElement();

		/* ADD FORK, REMOTE TRANS, JOIN, REMOTE TRANS, END TRANS */

		OMElement fork = fac.createOMElement("fork", null);

		// Starts at 1 because the flight activity is added unconditionally.
		int number_of_activities = 1;

		/* Add Manager_Activity representing the Flight Booking Service */

		OMElement flightCekk = createCekk(
				"http://localhost:8080/axis2/services/a",
				"http://localhost:8080/axis2/services/start",
				"http://localhost:8080/axis2/services/airline", "bookFlight",
				request.getParameter("flightcode"),
				request.getParameter("flyseat"), "cancelFlight",
				"http://localhost:8080/axis2/services/e", Long.toString(id));

		fork.addChild(flightCekk);

		/* Add Manager_Activity representing the Hotel Booking Service */

		if (hasHotel == true) {
			OMElement hotelCekk = createCekk(
					"http://localhost:8080/axis2/services/b",
					"http://localhost:8080/axis2/services/start",
					"http://localhost:8080/axis2/services/hotel",
					"bookHotel",
					request.getParameter("day") + request.getParameter("month")
							+ request.getParameter("year"), request
							.getParameter("hotelrooms"), "cancelHotel",
					"http://localhost:8080/axis2/services/e",
					Long.toString(id));
			fork.addChild(hotelCekk);
			number_of_activities++;
		}

		/* Add Manager_Activity representing the Car Booking Service */

		if (hasCar == true) {
			OMElement carCekk = createCekk(
					"http://localhost:8080/axis2/services/c",
					"http://localhost:8080/axis2/services/start",
					"http://localhost:8080/axis2/services/car", "bookCar",
					request.getParameter("day") + request.getParameter("month")
							+ request.getParameter("year"), request
							.getParameter("cars"), "cancelCar",
					"http://localhost:8080/axis2/services/e",
					Long.toString(id));

			fork.addChild(carCekk);
			number_of_activities++;
		}

		seq.addChild(fork);

		/* Build remote_trans */

		OMElement remote_trans = fac.createOMElement("remote_trans", null);
		remote_trans.addAttribute("epr",
				"http://localhost:8080/axis2/services/e", null);

		// Each seq child is added as a clone, so the templates built here stay separate from the
		// tree.
		seq.addChild(remote_trans.cloneOMElement());

		/*
		 * Build join with number equal to number of activities in the fork
		 */

		OMElement join = fac.createOMElement("join", null);
		// The join's count must match the fork's children: hotel only gives 2, and hotel plus car
		// gives 3.
		join.addAttribute("no", Integer.toString(number_of_activities), null);
		join.addAttribute("fork_epr",
				"http://localhost:8080/axis2/services/start", null);

		seq.addChild(join.cloneOMElement());

		/* Build remote_trans */

		OMElement remote_transc = fac.createOMElement("remote_trans", null);
		remote_transc.addAttribute("epr",
				"http://localhost:8080/axis2/services/d", null);
		seq.addChild(remote_transc.cloneOMElement());

		/* Build end_trans */

		OMElement end_trans = fac.createOMElement("end_trans", null);
		end_trans.addAttribute("epr",
				"http://localhost:8080/travel/services/TravelAgencyService",
				null);

		seq.addChild(end_trans.cloneOMElement());

		return cekk;
	}

	/**
	 * Builds one branch of the fork. It uses the same c, e, ks, kf skeleton, and its seq holds an
	 * activity followed by an end_fork that points at forkEprEnd. For the flight, method is
	 * bookFlight, arg1 the flight code, arg2 the seat and Compensation cancelFlight.
	 */
	public static OMElement createCekk(String epr, String forkEpr,
			String eprActivity, String method, String arg1, String arg2,
			String Compensation, String forkEprEnd, String id) {

		OMFactory fac = OMAbstractFactory.getOMFactory();
		OMNamespace omNs = fac.createOMNamespace(
				"http://provider.service/cekk", null);
		OMElement cekk = null;
		OMElement c = null;
		OMElement e = null;
		OMElement ks = null;
		OMElement newElem = null;
		OMElement manager_activity;

		cekk = fac.createOMElement("cekk", omNs);
		cekk.addAttribute("id", id, null);
		cekk.addAttribute("epr", epr, null);
		cekk.addAttribute("fork_epr", forkEpr, null);

		/* Create CEKK Child Elements */

		c = fac.createOMElement("c", null);
		e = fac.createOMElement("e", null);
		ks = fac.createOMElement("ks", null);
		OMElement kf = fac.createOMElement("kf", null);

		cekk.addChild(c);
		cekk.addChild(e);
		cekk.addChild(ks);
		cekk.addChild(kf);

		Iterator iter = cekk.getChildElements();
		c = (OMElement) iter.next();
		e = (OMElement) iter.next();
		ks = (OMElement) iter.next();

		/* Add unordered Sequence of activities */

		OMElement seq = fac.createOMElement("seq", null);
		ks.addChild(seq);
		seq = ks.getFirstElement();

		manager_activity = fac.createOMElement("activity", null);
		/* Add Epr as attribute */

		manager_activity.addAttribute("epr", eprActivity, null);

		/* Add childs as text */

		newElem = fac.createOMElement("method", null);
		newElem.setText(method);
		// Each text child is cloned before it is attached, and the whole activity is cloned again
		// at 348 before it goes into seq.
		newElem = newElem.cloneOMElement();
		manager_activity.addChild(newElem);

		newElem = fac.createOMElement("arg1", null);
		newElem.setText(arg1);
		newElem = newElem.cloneOMElement();
		manager_activity.addChild(newElem);

		newElem = fac.createOMElement("arg2", null);
		newElem.setText(arg2);
		newElem = newElem.cloneOMElement();
		manager_activity.addChild(newElem);

		newElem = fac.createOMElement("compensation", null);
		newElem.setText(Compensation);
		newElem = newElem.cloneOMElement();
		manager_activity.addChild(newElem);
		manager_activity = manager_activity.cloneOMElement();

		seq.addChild(manager_activity);

		/* Add closing elements */
		newElem = fac.createOMElement("end_fork", null);
		newElem.addAttribute("epr", forkEprEnd, null);
		newElem = newElem.cloneOMElement();
		seq.addChild(newElem);

		/* Clone element and assign it */
		newElem = cekk.cloneOMElement();

		return newElem;
	}

	/**
	 * Hands the workflow to the start service with the action "receive".
	 */
	public static void testWorkflow(OMElement cekkXML) {
		/* Send Request for test */
		EndpointReference targetEPR = new EndpointReference(
				"http://localhost:8080/axis2/services/start");
		send(targetEPR, cekkXML, "receive");
	}

	/**
	 * Throws OMException, holding the cause, if the stream cannot be parsed.
	 */
	protected static OMElement build(InputStream input) {
		XMLStreamReader parser = null;
		OMElement element = null;

		try {
			parser = m_parserFactory.createXMLStreamReader(input);
			// The element is built lazily from the reader, which is why receive builds it fully
			// before closing the stream.
			element = new StAXOMBuilder(m_factory, parser).getDocumentElement();
		} catch (Exception e) {
			throw new OMException(e);
		}

		return element;
	}

	/**
	 * One-way robust send with a 5-second timeout and addressing off; the action is "urn:" plus
	 * the given action, so "receive" becomes "urn:receive".
	 */
	public static void send(EndpointReference targetEPR, OMElement payload,
			String action) {

		ServiceClient sc = null;
		try {
			sc = new ServiceClient();
		} catch (AxisFault ee) {
		}

		Options options = sc.getOptions();
		options.setTimeOutInMilliSeconds(5000);
		options.setTo(targetEPR);
		options.setAction("urn:" + action);
		// This property stops WS-Addressing headers from being added to outgoing messages.
		options.setProperty("disableAddressingForOutMessages", Boolean.TRUE);
		sc.setOptions(options);
		try {
			sc.sendRobust(payload);
		} catch (AxisFault ee) {
		}

	}

	/**
	 * Parses a returned workflow document and stores it under its id attribute, where a waiting
	 * POST looks for it in tableRes.
	 */
	public void receive(String s) throws XMLStreamException {
		InputStream in = null;
		OMElement cekk = null;

		try {
			CekkDocument doc = CekkDocument.Factory.parse(s);
			in = doc.newInputStream();
			cekk = build(in);
			// Building the whole tree and detaching it before the stream is closed leaves the
			// element with no remaining need to read from the stream.
			cekk.build();
			cekk.detach();
			in.close();
		} catch (Exception ex) {
			// If parsing failed before cekk was assigned, there is no id to record the error
			// under, so the cause is thrown to the engine.
			if (cekk == null)
				throw new XMLStreamException(ex);
			// Once the element exists, a later error is kept as a text child and the element is
			// still stored, so the waiting POST gets an answer.
			cekk.addChild(OMAbstractFactory.getOMFactory().createOMText(
					ex.getMessage()));
		}

		ArrayList list = new ArrayList();
		list.add(cekk);

		// The id attribute text must match Long.toString(id) in handleRequest for the POST to find
		// this reply.
		tableRes.put(cekk.getAttributeValue(new QName("id")), list);
	}

}
