// Stand-in for EC's screens framework and the EJB container: the program's start. It binds the SaleContractCalc bean
// in JNDI, then takes files in order against one stand-in database: a .sql file runs on it and prints the rows of its
// queries; an event file (.xml) runs the business action, transformer or view model it names and prints the result.
package com.ec.host;

import com.ec.eccommon.genericmodel.model.web.GenericDaoModel;
import com.ec.eccore.controller.event.BusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.transform.IDocumentTransformer;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.sale.sa.screens.model.ejb.SaleContractCalc;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Principal;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.SessionContext;
import javax.naming.InitialContext;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.h2.tools.Shell;

/**
 * Binds the calc bean before any event runs, so each event can look it up in JNDI; errors from an
 * event file are printed with their cause chain and later files still run.
 */
public class Host {

	public static void main(String[] files) throws Exception {
		bindBeans();
		for (String file : files) {
			System.out.println("== " + file);
			if (file.endsWith(".sql")) {
				new Shell().runTool(ConnectionFactory.getConnection(), "-sql", new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
				continue;
			}
			try {
				System.out.println(print(run(new SAXReader().read(new File(file)).getRootElement())));
			} catch (Exception e) {
				for (Throwable t = e; t != null; t = t.getCause()) {
					System.out.println((t == e ? "error: " : "  caused by: ") + t.getMessage());
				}
			}
		}
	}

	/** The container's part: the SaleContractCalc bean, whose caller is the user of the event being run. */
	public static void bindBeans() throws Exception {
		SaleContractCalc calc = new SaleContractCalc();
		// Unlike a container's SessionContext, this proxy answers only getCallerPrincipal and
		// throws UnsupportedOperationException for all else; the principal's name is read from
		// ECSessionContext on each call, so it follows the current event's user.
		calc.setSessionContext((SessionContext) Proxy.newProxyInstance(Host.class.getClassLoader(),
				new Class<?>[] { SessionContext.class }, (proxy, method, args) -> {
					if (method.getName().equals("getCallerPrincipal")) {
						return (Principal) ECSessionContext::getUserId;
					}
					throw new UnsupportedOperationException(method.getName());
				}));
		new InitialContext().rebind(SaleContractCalc.JNDI_APP_NAME, calc);
	}

	/** Runs an event: {@code <event class=".." user=".." state=".."><param/>..<args><arg/>..</args><data/></event>}. */
	public static Object run(Element event) throws Exception {
		ECSessionContext.setUserId(event.attributeValue("user"));
		Object target = Class.forName(event.attributeValue("class")).getDeclaredConstructor().newInstance();
		Element args = event.element("args") != null ? event.element("args") : DocumentHelper.createElement("args");
		Document data = DocumentHelper.createDocument(event.element("data") != null ? event.element("data").createCopy()
				: DocumentHelper.createElement("data"));
		if (target instanceof BusinessAction) {
			UserEvent userEvent = new UserEvent();
			for (Element param : event.elements("param")) {
				userEvent.setParameter(param.attributeValue("name"), param.attributeValue("value"));
			}
			userEvent.setScreenArgs(args);
			userEvent.setDocument(data);
			userEvent.setStateID(event.attributeValue("state"));
			((BusinessAction) target).init(userEvent);
			Connection conn = ConnectionFactory.getConnection();
			try {
				return ((BusinessAction) target).execute(conn);
			} finally {
				ConnectionFactory.cleanUp(conn);
			}
		}
		if (target instanceof IDocumentTransformer) {
			Map<String, String> argMap = new HashMap<String, String>();
			for (Element arg : args.elements("arg")) {
				argMap.put(arg.attributeValue("name"), arg.attributeValue("value"));
			}
			return ((IDocumentTransformer) target).transform(data, argMap, new ViewEvent(data));
		}
		GenericDaoModel model = (GenericDaoModel) target;
		model.init(new ViewEvent(data));
		return model.toDocument();
	}

	private static String print(Object result) throws Exception {
		if (result instanceof UserEventResponse) {
			UserEventResponse response = (UserEventResponse) result;
			return "status: " + response.getStatusCode() + "\ntext: " + response.getText() + "\nattributes: " + response.getAttributes();
		}
		return result instanceof Document ? XMLFormatHelper.toXml((Document) result) : "(empty result)";
	}
}
