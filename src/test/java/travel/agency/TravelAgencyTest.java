package travel.agency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.junit.Test;

public class TravelAgencyTest {

	/**
	 * Velocity.init takes a path relative to the working directory, so this test must run from the
	 * project root.
	 */
	@Test
	public void otherMethodGetsErrorPage() throws Exception {
		// Over HTTP only HEAD reaches this branch, and HEAD has no body. The request answers
		// PUT to every call: handleRequest asks it for nothing but its method here.
		Velocity.init("src/main/webapp/WEB-INF/velocity.properties");
		// Any call whose return type is neither String nor Object would fail here with a
		// ClassCastException.
		HttpServletRequest request = (HttpServletRequest) Proxy
				.newProxyInstance(getClass().getClassLoader(),
						new Class[] { HttpServletRequest.class },
						(proxy, method, args) -> "PUT");
		VelocityContext context = new VelocityContext();

		Template t = new TravelAgency().handleRequest(request, null, context);

		assertEquals("error.vm", t.getName());
		StringWriter page = new StringWriter();
		t.merge(context, page);
		assertTrue(page.toString().contains(
				"Could not determine request.getMethod()"));
	}
}
