package com.ixrovik.virtuoso.models.userinformations;

/**
 * One entry of the user's services in the user profile (140).
 */
public class PPUserInformationServiceModel
{
}
