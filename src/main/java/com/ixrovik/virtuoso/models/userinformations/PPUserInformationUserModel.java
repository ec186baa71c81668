/*
 * Holds the profile user's first name, last name and phone in public fields that start null; the
 * getters return them unchanged.
 */
package com.ixrovik.virtuoso.models.userinformations;

/**
 * The user of the user profile (140).
 */
public class PPUserInformationUserModel
{
    public String sFirstName = null;
    public String sLastName = null;
    public String sPhone = null;

    public String getFirstName()
    {
        return sFirstName;
    }

    public String getLastName()
    {
        return sLastName;
    }

    public String getPhone()
    {
        return sPhone;
    }
}
