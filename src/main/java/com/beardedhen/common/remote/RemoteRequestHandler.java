/*
 * Runs one HTTP request with HttpURLConnection and reports the result to a RemoteResponseListener.
 * processRequest chooses the thread: in the background, an AsyncTask runs send and then delivers
 * on the main thread; otherwise send and deliver run inline. send wraps execute and turns
 * IOExceptions, after an optional second try, into a connection-error failure. execute builds the
 * URL, writes the headers and a JSON or multipart body, and maps the response to a parsed object,
 * a saved file or an HTTP failure. Outcome carries the result from the worker to delivery.
 */
package com.beardedhen.common.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.beardedhen.common.remote.request.BaseFileDownloadRequest;
import com.beardedhen.common.remote.request.BaseMultipartRequest;
import com.beardedhen.common.remote.request.BaseRequest;
import com.beardedhen.common.remote.serialiser.JSONSerialiser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.apache.http.Header;

/**
 * Sends a request over HTTP and hands the result to a listener. In the background the request
 * runs on a worker thread and the listener is called on the main thread; otherwise everything
 * happens on the calling thread before processRequest returns.
 */
public class RemoteRequestHandler<T>
{
    /**
     * This value is static and shared by all handlers. A change applies to requests started after
     * it. The value is in milliseconds, with a default of 30 seconds.
     */
    private static int responseTimeout = 30 * 1000;

    /**
     * Connect and read timeout, in milliseconds, for every request of the process.
     */
    public static void setResponseTimeout(int timeoutMs)
    {
        responseTimeout = timeoutMs;
    }

    public void processRequest(Context context, BaseRequest request, RemoteResponseListener<T> listener,
                               JSONSerialiser serialiser, boolean runInBackground, boolean useCache)
    {
        processRequest(context, request, listener, serialiser, runInBackground, useCache, false);
    }

    /**
     * @param retry when true a request that fails to connect is sent once more
     */
    public void processRequest(Context context, final BaseRequest request, final RemoteResponseListener<T> listener,
                               final JSONSerialiser serialiser, boolean runInBackground, final boolean useCache, final boolean retry)
    {
        if (runInBackground)
        {
            // Only send runs on the worker thread. deliver runs in onPostExecute, so listeners can
            // touch views.
            new AsyncTask<Void, Void, Outcome>()
            {
                @Override
                protected Outcome doInBackground(Void... params)
                {
                    return send(request, serialiser, useCache, retry);
                }

                @Override
                protected void onPostExecute(Outcome outcome)
                {
                    deliver(outcome, listener);
                }
            }.execute();
        }
        else
        {
            // Inline mode blocks the caller for the whole exchange, so it must not be used on the
            // main thread.
            deliver(send(request, serialiser, useCache, retry), listener);
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Outcome outcome, RemoteResponseListener<T> listener)
    {
        // A null failure means success, even when the response is null, as it is for an empty
        // body.
        if (outcome.failure == null)
        {
            // This cast is unchecked. The object was parsed as the request's response class, or is
            // the saved File for downloads, and it must match T.
            listener.responseSuccess((T) outcome.response);
        }
        else
        {
            listener.responseFailure(outcome.failure);
        }
    }

    private Outcome send(BaseRequest request, JSONSerialiser serialiser, boolean useCache, boolean retry)
    {
        try
        {
            return execute(request, serialiser, useCache);
        }
        catch (IOException ex)
        {
            // Only one extra attempt is made, and only for an IOException. HTTP error statuses
            // come back as an Outcome and are not retried.
            if (retry)
            {
                try
                {
                    return execute(request, serialiser, useCache);
                }
                catch (IOException retryEx)
                {
                    // The later exception replaces the first, so the log shows why the last
                    // attempt failed.
                    ex = retryEx;
                }
            }
            Log.w("RemoteRequestHandler", "Connection error for " + request.getPath(), ex);
            // Connection errors reach the listener through responseFailure and are never thrown to
            // the caller.
            return new Outcome(null, new RemoteRequestFailureParams(0, true, null));
        }
    }

    private Outcome execute(BaseRequest request, JSONSerialiser serialiser, boolean useCache) throws IOException
    {
        if (request.getHost() == null)
        {
            throw new IOException("No server host configured");
        }

        String host = request.getHost();
        String path = request.getPath();
        // Drops one slash where host and path meet. For example, "api/" and "/items" join to
        // "api/items", not "api//items".
        if (host.endsWith("/") && path != null && path.startsWith("/"))
        {
            host = host.substring(0, host.length() - 1);
        }
        // A null path becomes empty, and a null query adds no question mark. The query is appended
        // as given, with no encoding here.
        String url = host + (path != null ? path : "") + (request.getQuery() != null ? "?" + request.getQuery() : "");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            // The same timeout limits connecting and each single read, not the whole exchange.
            connection.setConnectTimeout(responseTimeout);
            connection.setReadTimeout(responseTimeout);
            connection.setUseCaches(useCache);
            connection.setRequestMethod(request.getMethod().name());

            for (Header header : request.getHeaders())
            {
                // Headers with null values are skipped. addRequestProperty keeps repeated names as
                // separate values.
                if (header.getValue() != null)
                {
                    connection.addRequestProperty(header.getName(), header.getValue());
                }
            }

            // Multipart requests ignore getPayload. The Content-Type set here replaces any header
            // of that name added above.
            if (request instanceof BaseMultipartRequest)
            {
                String boundary = "----FormBoundary" + UUID.randomUUID().toString().replace("-", "");
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                writeParts(out, ((BaseMultipartRequest) request), boundary);
                out.close();
            }
            else if (request.getPayload() != null)
            {
                // Without a serialiser, a new JSONSerialiser writes the payload, and the body is
                // sent as UTF-8 JSON.
                byte[] body = (serialiser != null ? serialiser : new JSONSerialiser()).write(request.getPayload()).getBytes("UTF-8");
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }

            // getResponseCode sends the request if it has not been sent yet and waits for the
            // status line. An IOException here becomes a connection error in send.
            int status = connection.getResponseCode();

            if (status < 200 || status >= 300)
            {
                InputStream error = connection.getErrorStream();
                if (error != null)
                {
                    // The error body is read and dropped; none of it reaches the failure details.
                    readAll(error);
                }
                // Any status outside 200 to 299, such as 304 or 404, becomes an HTTP failure that
                // carries the response headers.
                return new Outcome(null, new RemoteRequestFailureParams(status, false, connection.getHeaderFields()));
            }

            if (request instanceof BaseFileDownloadRequest)
            {
                BaseFileDownloadRequest download = (BaseFileDownloadRequest) request;
                OutputStream out = new FileOutputStream(download.getSaveFile());
                try
                {
                    // The whole download is held in memory before it is written to the file.
                    out.write(readAll(connection.getInputStream()));
                }
                finally
                {
                    out.close();
                }
                return new Outcome(download.getSaveFile(), null);
            }

            // The response stays null when the body is empty, when the request names no response
            // class, or when there is no serialiser.
            byte[] body = readAll(connection.getInputStream());
            Object response = null;

            if (serialiser != null && request.getResponseClass() != null && body.length > 0)
            {
                try
                {
                    response = serialiser.read(new ByteArrayInputStream(body), request.getResponseClass());
                }
                catch (RuntimeException ex)
                {
                    // an unreadable body is a failed request, reported with the status it came with
                    Log.e("RemoteRequestHandler", "Unreadable response for " + request.getPath(), ex);
                    // A parse failure is reported with the success status. isConnectionError and
                    // isAuthenticationError are then false, and getStatusCode shows a 2xx value.
                    return new Outcome(null, new RemoteRequestFailureParams(status, false, connection.getHeaderFields()));
                }
            }
            return new Outcome(response, null);
        }
        finally
        {
            // disconnect runs on every path, including failures and early returns.
            connection.disconnect();
        }
    }

    private static void writeParts(OutputStream out, BaseMultipartRequest request, String boundary) throws IOException
    {
        for (BaseMultipartRequest.Part part : request.getParts())
        {
            StringBuilder head = new StringBuilder();
            // Each part is a boundary line, its headers, a blank line, the content and a closing
            // CRLF. The final boundary ends with two dashes.
            head.append("--").append(boundary).append("\r\n");
            head.append("Content-Disposition: form-data; name=\"").append(part.getName()).append('"');
            if (part.getFileName() != null)
            {
                head.append("; filename=\"").append(part.getFileName()).append('"');
            }
            head.append("\r\nContent-Type: ").append(part.getContentType()).append("\r\n\r\n");
            out.write(head.toString().getBytes("UTF-8"));
            part.writeContent(out);
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            byte[] buffer = new byte[8192];
            int read;
            // Reads in 8 KB chunks until the end of the stream, and closes the stream even when a
            // read fails.
            while ((read = in.read(buffer)) != -1)
            {
                bytes.write(buffer, 0, read);
            }
        }
        finally
        {
            in.close();
        }
        return bytes.toByteArray();
    }

    /**
     * Either a response (possibly null) or the failure details.
     */
    private static class Outcome
    {
        /**
         * Final fields make these values visible to the main thread once the worker hands the
         * Outcome over.
         */
        final Object response;
        final RemoteRequestFailureParams failure;

        Outcome(Object response, RemoteRequestFailureParams failure)
        {
            this.response = response;
            this.failure = failure;
        }
    }
}
