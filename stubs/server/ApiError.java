// Stand-in for the cloud server: a failure that a route answers with {resultCode, resultCodeMessage}.
package server;

public class ApiError extends RuntimeException
{
    public final int resultCode;

    public ApiError(int resultCode, String message)
    {
        super(message);
        this.resultCode = resultCode;
    }
}
