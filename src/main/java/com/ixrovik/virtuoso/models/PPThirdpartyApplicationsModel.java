/*
 * Public-field record of one application's id, name, icon and button flag.
 */
package com.ixrovik.virtuoso.models;

public class PPThirdpartyApplicationsModel {

	public String sId = null ;
	public String sName = null ;
	public boolean bGreenButton = false ; 
	public String sIcon = null ;
	
	public PPThirdpartyApplicationsModel(){}
}
