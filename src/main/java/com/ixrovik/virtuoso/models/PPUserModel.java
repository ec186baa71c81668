package com.ixrovik.virtuoso.models;

/**
 * The signed-in user of a login (110) or registration (120). The keys of the reply go to the
 * preference store, where the app reads them.
 */
public class PPUserModel
{
}
