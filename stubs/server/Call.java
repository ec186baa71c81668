// Stand-in for the cloud server: one request as the routes see it.
package server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

public class Call
{
    public final String verb;
    public final String path;
    /** The query params merged with a JSON object body. */
    public final JSONObject params;
    public final byte[] body;
    private final HttpExchange exchange;
    private final CloudServer server;

    Call(CloudServer server, HttpExchange exchange, String path, JSONObject params, byte[] body)
    {
        this.server = server;
        this.exchange = exchange;
        this.verb = exchange.getRequestMethod();
        this.path = path;
        this.params = params;
        this.body = body;
    }

    public String header(String name)
    {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The user whose API key (header PRESENCE_API_KEY, param UserKey) or device esp token came with the call. */
    public User user() throws ApiError
    {
        String key = header("PRESENCE_API_KEY");
        if (key == null)
        {
            key = params.getString("UserKey");
        }
        String auth = header("PPCAuthorization");
        String token = auth != null && auth.contains("token=") ? auth.substring(auth.indexOf("token=") + 6) : null;
        for (User u : server.users)
        {
            if ((key != null && (key.equals(u.apiKey) || key.equals(u.tempKey))) || (token != null && u.espTokens.contains(token)))
            {
                return u;
            }
        }
        throw new ApiError(2, "Wrong API key");
    }
}
