// Stand-in for the cloud server: one route's handler.
package server;

public interface Api
{
    /** Returns a JSONObject (resultCode 0 is added when absent) or a byte[] (served raw). */
    Object handle(Call call) throws ApiError;
}
