/*
 * Public-field record describing one file, with owner devices, users and viewing flags; the empty
 * constructor leaves every field at Java defaults.
 */
package com.ixrovik.virtuoso.models;

import java.util.List;

public class PPDeviceFileDetailsModel {
	
	public String sName ;
	public String sId ;
	public String sCreationDate ;
	public long creationTime ;
	public String sType ;
	public String duration ;
	public int size ;
	
	public int shared ;
	public boolean isPublicAccess ;
	
	public List<PPDeviceInfoModel> deviceInfoList ;
	public List<PPUserInfoModel> userInfoList ;
	public int rotate;
	public boolean isFavourite ;
	public boolean isIncomplete ;
	public boolean isThumbnail ;
	public boolean isViewed ;
	
	/**
	 * Only field with an explicit start value; the other fields begin as null, 0 or false until
	 * callers assign them.
	 */
	public boolean isSelected = false ;
	
	public PPDeviceFileDetailsModel(){}
}
