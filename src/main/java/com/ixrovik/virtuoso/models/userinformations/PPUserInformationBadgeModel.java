package com.ixrovik.virtuoso.models.userinformations;

/**
 * One entry of the user's badges in the user profile (140).
 */
public class PPUserInformationBadgeModel
{
}
