package modelhost;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Stand-in for the model download host, which cannot be had here: Jetty's ResourceHandler serves
 * stubs/host/models over HTTPS on localhost:8443, byte ranges included (206 and Content-Range). Its
 * certificate for localhost is localhost.p12 beside this file, which the test JVM trusts through
 * javax.net.ssl.trustStore.
 */
public final class ModelHost {
    private static Server server;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        SslContextFactory.Server tls = new SslContextFactory.Server();
        tls.setKeyStorePath("stubs/host/localhost.p12");
        tls.setKeyStorePassword("changeit");
        Server host = new Server();
        ServerConnector connector = new ServerConnector(host, tls);
        connector.setHost("localhost");
        connector.setPort(8443);
        host.addConnector(connector);
        ResourceHandler files = new ResourceHandler();
        files.setBaseResourceAsString("stubs/host/models");
        files.setDirAllowed(false);
        host.setHandler(files);
        host.start();
        server = host;
    }
}
