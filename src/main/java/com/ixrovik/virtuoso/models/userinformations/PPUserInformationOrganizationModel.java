package com.ixrovik.virtuoso.models.userinformations;

/**
 * One entry of the user's organizations in the user profile (140).
 */
public class PPUserInformationOrganizationModel
{
}
