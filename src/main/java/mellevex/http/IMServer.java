/*
 * Serves a device's HTTP endpoint on the host and port of its own configured url, using a cached
 * thread pool. /rmi bodies are serialized calls handled by RMISubstitute. /dotcom bodies are
 * url-encoded parameters naming a DotcomTraversal subclass, which is built, given its parameters
 * and run, and its text answer is returned.
 */
package mellevex.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomTraversal;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public class IMServer
{
    public static void main(String[] args) throws Exception
    {
        URL url = new URL(DotcomConfig.selfDevice().getUrl());
        // A url without an explicit port gives -1 from getPort, which InetSocketAddress rejects.
        HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext("/dotcom", IMServer::serve);
        server.createContext("/rmi", IMServer::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        Helper.INFOLOG("IMServer of " + DotcomConfig.selfId() + " listening on " + url);
    }

    private static void serve(HttpExchange exchange) throws IOException
    {
        int status = 200;
        byte[] answer;
        try
        {
            byte[] body = exchange.getRequestBody().readAllBytes();
            answer = "/rmi".equals(exchange.getHttpContext().getPath())? RMISubstitute.serveHere(body) : dotcom(body);
        }
        catch (Exception exc)
        {
            Helper.ERRORLOG("IMServer", exchange.getRequestURI() + " failed: " + Helper.throwable2String(exc));
            // Any failure becomes an empty 500 response, logged with the request URI.
            status = 500;
            answer = new byte[0];
        }
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private static byte[] dotcom(byte[] body) throws Exception
    {
        MultipartRequest request = new MultipartRequest(new String(body, StandardCharsets.UTF_8));
        // Binding the session to the handling thread lets traversal code reach this request
        // through IMSession.
        IMSession session = IMSession.start(request);
        Constructor<? extends DotcomTraversal> constructor =
                Class.forName(request.getParameter("cTraversal")).asSubclass(DotcomTraversal.class).getDeclaredConstructor();
        // No-arg constructors may be protected, as in GetNameTraversal, so access is forced first.
        constructor.setAccessible(true);
        DotcomTraversal traversal = constructor.newInstance();
        traversal.readParams(session);
        return traversal.doAndCall(session).getBytes(StandardCharsets.UTF_8);
    }
}
