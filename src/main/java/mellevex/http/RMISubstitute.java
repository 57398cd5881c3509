/*
 * Stands in for remote method calls by posting Java-serialized objects over HTTP. A caller sends
 * either [context, call] for a Callable to run on the target device, or [context, class name,
 * method name, args] for a public static method. The target's /rmi handler deserializes the array,
 * runs it, and serializes back the result. On failure it sends an RMIException describing the
 * failure, which invoke rethrows on the caller's side.
 */
package mellevex.http;

import com.erad.rmisubstitute.RMIContext;
import com.erad.rmisubstitute.RMIException;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

public class RMISubstitute
{
    public static Object invokeThere(RMIContext context, String device, Object call)
            throws IMException, IOException, ClassNotFoundException, RMIException
    {
        return invoke(device, new Object[] {context, call});
    }

    public static Object invokeThere(RMIContext context, String device, Class<?> cls, String method, Object[] args)
            throws IMException, IOException, ClassNotFoundException, RMIException
    {
        return invoke(device, new Object[] {context, cls.getName(), method, args});
    }

    private static Object invoke(String device, Object[] request)
            throws IMException, IOException, ClassNotFoundException, RMIException
    {
        // A device missing from the config makes getDevice return null, so the call fails with
        // NullPointerException.
        Object result = deserialize(post(DotcomConfig.getConfig().getDevice(device).getUrl() + "/rmi", serialize(request)));
        if(result instanceof RMIException)
            throw (RMIException) result;
        return result;
    }

    static byte[] serveHere(byte[] body) throws IOException, ClassNotFoundException
    {
        Object[] request = (Object[]) deserialize(body);
        // Each served call starts a fresh, empty session on this thread.
        IMSession.start(new MultipartRequest());
        Object result;
        try
        {
            // Two elements mean a Callable; any other length is taken as a static method call.
            result = (request.length == 2)? ((Callable<?>) request[1]).call() : invokeStatic(request);
        }
        catch (Throwable thr)
        {
            // Reflection wraps the target's own exception in InvocationTargetException, so its
            // cause is reported instead.
            Throwable cause = (thr instanceof InvocationTargetException)? thr.getCause() : thr;
            Helper.ERRORLOG("RMISubstitute", "Call from " + request[0] + " failed: " + Helper.throwable2String(cause));
            result = new RMIException(Helper.throwable2String(cause));
        }
        return serialize(result);
    }

    private static Object invokeStatic(Object[] request) throws Exception
    {
        Object[] args = (Object[]) request[3];
        // The caller's context goes first, ahead of the shipped args: args [a, b] become [context,
        // a, b].
        Object[] all = new Object[args.length + 1];
        all[0] = request[0];
        System.arraycopy(args, 0, all, 1, args.length);
        for(Method method : Class.forName((String) request[1]).getMethods())
        {
            // The first public method of that name is taken, whatever its parameter types.
            if(method.getName().equals(request[2]))
                return method.invoke(null, all);
        }
        throw new NoSuchMethodException(request[1] + "." + request[2]);
    }

    public static byte[] post(String url, byte[] body) throws IOException
    {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Enabling output makes HttpURLConnection send a POST with this body.
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream())
        {
            out.write(body);
        }
        // Reading the answer completes the exchange; a status of 400 or above makes getInputStream
        // throw IOException.
        try (InputStream in = con.getInputStream())
        {
            return in.readAllBytes();
        }
    }

    private static byte[] serialize(Object obj) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(obj);
        }
        return bytes.toByteArray();
    }

    private static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException
    {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)))
        {
            return in.readObject();
        }
    }
}
