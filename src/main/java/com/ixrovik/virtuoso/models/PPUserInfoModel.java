/*
 * Holds the user's profile, the first location's settings, and the user's auths and services as
 * public fields, with no behaviour of its own.
 */
package com.ixrovik.virtuoso.models;

import java.util.List;

/**
 * The user, the first location and the services of a user-info reply (121, 141), filled by
 * UserInfoParser.
 */
public class PPUserInfoModel
{
    public String sUserInfoName = null;
    public String sUserInfoId = null;
    public String sUserFirstName = null;
    public String sUserLastName = null;
    public String sFileUploadPolicy = null;
    public String sPhoneNumber = null;
    public String sLanguage = null;
    public boolean bAnonymous = false;
    public String sUserEmail = null;
    /**
     * Verification, status and the location's demo flag are kept as the server's text and are not
     * turned into booleans here.
     */
    public String sUserVerified = null;
    public String sUserStatus = null;

    public String sUserInfoLoId = null;
    public String sUserInfoLoName = null;
    public String sUserInfoLoDemo = null;
    public String sUserInfoLoEvent = null;
    public String sUserInfoIntSetup = null;
    public String sUserInfoStartDay = null;
    public int iLocationCount = 0;
    /**
     * A coordinate reads 0 both when it was never set and when it really is zero, so the two cases
     * cannot be told apart.
     */
    public double dLongitude = 0;
    public double dLatitude = 0;
    public String stimezoneId = null;
    public String stimezoneName = null;

    /**
     * Both lists start null rather than empty, so any reader has to check for null before
     * iterating.
     */
    public List<PPUserAuthModel> userAuthModelList = null;
    public List<PPUserInfoServiceModel> userInfoServiceList = null;
}
