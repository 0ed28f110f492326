/*
 * Sends HTTP requests through one shared Volley queue with no cache and hands the Gson-parsed body
 * to a listener. For a GET, the args are appended to the URL before the request is built. Each
 * instance carries its own headers, sent with every request it makes.
 */
package projects.dcortes.com.baseproject.service;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * HTTP helper over Volley: sends a request and hands its JSON reply, parsed by Gson, to a listener
 * on the main thread.
 */
public class ServiceHandler {

    private static RequestQueue queue;
    /**
     * Headers for every request this instance sends; adding an existing name replaces its value.
     */
    private final Map<String, String> headers = new HashMap<>();

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * For a GET the args go in the query string as given: the callers encode the values.
     */
    public <T> void objectRequest(String url, int method, Map<String, Object> args, final Class<T> type,
                                  final Response.Listener<T> listener, Response.ErrorListener errorListener) {
        if (method == Request.Method.GET) {
            StringBuilder query = new StringBuilder(url);
            for (Map.Entry<String, Object> arg : args.entrySet()) {
                // The first arg starts the query with '?' and later ones join with '&'. A URL with
                // no '?' gets "?last_update=X", while one that already holds '?' gets
                // "&last_update=X".
                query.append(query.indexOf("?") < 0 ? '?' : '&').append(arg.getKey()).append('=').append(arg.getValue());
            }
            url = query.toString();
        }
        Request<T> request = new Request<T>(method, url, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }

            @Override
            protected Response<T> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The charset comes from the response's Content-Type, with UTF-8 when none is
                    // given.
                    String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                    // Any charset or Gson failure becomes a ParseError, which reaches
                    // errorListener.
                    return Response.success(new Gson().fromJson(json, type), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(T response) {
                listener.onResponse(response);
            }
        };
        queue().add(request);
    }

    private static synchronized RequestQueue queue() {
        // Built and started on first use; synchronized so that only one queue is ever built across
        // threads.
        if (queue == null) {
            queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            queue.start();
        }
        return queue;
    }
}
