package ca.ualberta.proteus.web;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web app of src/main/webapp in Jetty on a loopback port, in the working directory (the
 * Proteus directory), as the tests start it; its main runs it in a process of its own.
 */
public class WebServer {
	private final Server server;

	public WebServer(int port) throws Exception {
		server = new Server(new InetSocketAddress("127.0.0.1", port));
		WebAppContext context = new WebAppContext(new File("../../src/main/webapp").getCanonicalPath(), "/");
		context.setParentLoaderPriority(true);
		context.setAttribute("org.eclipse.jetty.containerInitializers",
				Arrays.asList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		server.setHandler(context);
		server.start();
	}

	public int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public void stop() throws Exception {
		server.stop();
	}

	/** Runs the web app on the port given until the process ends. */
	public static void main(String[] args) throws Exception {
		new WebServer(Integer.parseInt(args[0])).server.join();
	}
}
