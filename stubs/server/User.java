// Stand-in for the cloud server: a user account with its one location, kept in CloudServer.users.
package server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class User
{
    public int id;
    public String email;
    public String username;
    public String password;
    public String apiKey;
    public String tempKey;
    public String firstName;
    public String lastName;
    public String phone;
    public String language = "en";
    public boolean anonymous;
    public String fileUploadPolicy = "0";
    /** The terms-of-service versions this user signed. */
    public final List<String> signedTos = new ArrayList<>();

    /** 0 until a location is added. */
    public int locationId;
    public String locationName;
    public String mode = "HOME";
    public String addrStreet1;
    public String addrStreet2;
    public String addrCity;
    public String state;
    public String zip;
    public String country;
    public double latitude;
    public double longitude;
    public String timezone = "UTC";
    public int stateId;
    public int countryId;

    /** The esp tokens of this user's devices (filled by the device routes); they stand for the API key. */
    public final Set<String> espTokens = new HashSet<>();
}
