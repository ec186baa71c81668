/*
 * Reads a user-profile response into the PPUserInfoModel passed as args[0], and also saves the
 * user's name, id, names, email and first-location details into the shared DeviceStore and the
 * session mode. Data comes first from the nested user object, with its required email object and
 * optional auths list. It then comes from the top-level locations and services arrays, which sit
 * beside user, not inside it. Fields and preferences are written as they are read, so an exception
 * partway leaves earlier writes in place while the method returns false.
 */
package com.ixrovik.virtuoso.parsers;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.SessionManager;
import com.ixrovik.virtuoso.util.DeviceStore;
import com.ixrovik.virtuoso.util.Logger;
import com.ixrovik.virtuoso.managers.UserSessionManager;
import com.ixrovik.virtuoso.models.PPUserAuthModel;
import com.ixrovik.virtuoso.models.PPUserInfoModel;
import com.ixrovik.virtuoso.models.PPUserInfoServiceModel;

import java.util.ArrayList;

public class UserInfoParser implements JsonParser
{
	@Override
	public boolean parse(JSONObject jso, Object[] args)
	{
		// Fetched before the try, so a failure while getting the preferences is not caught here
		// and reaches the caller.
		DeviceStore m_Prefs = SessionManager.getInstance().getPrefs();

		try
		{
			// If args is null or args[0] is not a PPUserInfoModel, this line throws and the method
			// returns false.
			PPUserInfoModel UserInfoModel = (PPUserInfoModel) args[0];

            // The user object is required: when it is absent, the next containsKey call throws and
            // the whole parse reports false.
            JSONObject json = jso.getJSONObject("user");

			UserInfoModel.sUserInfoName = json.containsKey("userName") ? json.getString("userName") : null;
			UserInfoModel.sUserInfoId = json.containsKey("id") ? json.getString("id") : null;
			UserInfoModel.sUserFirstName = json.containsKey("firstName") ? json.getString("firstName") : null;
			UserInfoModel.sUserLastName = json.containsKey("lastName") ? json.getString("lastName") : null;
			UserInfoModel.sFileUploadPolicy = json.containsKey("fileUploadPolicy") ? json.getString("fileUploadPolicy"): null;
			UserInfoModel.sPhoneNumber = json.containsKey("phone") ? json.getString("phone") : null;
			UserInfoModel.sLanguage = json.containsKey("language") ? json.getString("language") : null;
			UserInfoModel.bAnonymous = json.containsKey("anonymous") ? json.getBoolean("anonymous") : false;

			// The email object is just as required; unlike the scalar keys of user, it has no
			// fallback when missing.
			JSONObject jsonemail = json.getJSONObject("email");
			UserInfoModel.sUserEmail = jsonemail.containsKey("email") ? jsonemail.getString("email") : null;
			UserInfoModel.sUserVerified = jsonemail.containsKey("verified") ? jsonemail.getString("verified") : null;
			UserInfoModel.sUserStatus = jsonemail.containsKey("status") ? jsonemail.getString("status") : null;

			Logger.log("PPUserInfoJsonParser", "sUserInfoName ===" + UserInfoModel.sUserInfoName);
			Logger.log("PPUserInfoJsonParser", "sUserFirstName ===" + UserInfoModel.sUserFirstName);
			Logger.log("PPUserInfoJsonParser", "sUserEmail ===" + UserInfoModel.sUserEmail);
			Logger.log("PPUserInfoJsonParser", "sUserVerified ===" + UserInfoModel.sUserVerified);
			Logger.log("PPUserInfoJsonParser", "sUserStatus ===" + UserInfoModel.sUserStatus);
			Logger.log("PPUserInfoJsonParser", "sFileUploadPolicy ===" + UserInfoModel.sFileUploadPolicy);
			Logger.log("PPUserInfoJsonParser", "phone ===" + UserInfoModel.sPhoneNumber);
			Logger.log("PPUserInfoJsonParser", "bAnonymous ===" + UserInfoModel.bAnonymous);
			Logger.log("PPUserInfoJsonParser", "language ===" + UserInfoModel.sLanguage);

            // Only these five values go to the preferences; phone, language, upload policy and the
            // email status stay on the model.
            m_Prefs.setUserName(UserInfoModel.sUserInfoName);
            m_Prefs.setUserId(UserInfoModel.sUserInfoId);
			m_Prefs.setFirstName(UserInfoModel.sUserFirstName);
			m_Prefs.setLastName(UserInfoModel.sUserLastName);
            m_Prefs.setUserEmail(UserInfoModel.sUserEmail);

			// auths is optional; when it is absent or empty, userAuthModelList keeps whatever
			// value it held before this call.
			JSONArray joAuthArray = json.containsKey("auths") ? json.getJSONArray("auths") : null;
			if (joAuthArray != null && joAuthArray.size() > 0)
			{
				int oAuthCount = joAuthArray.size();

				ArrayList<PPUserAuthModel> userAuthModelList = new ArrayList<>();
				for (int i = 0; i < oAuthCount; i++)
				{
					PPUserAuthModel userAuthModel = new PPUserAuthModel();

					JSONObject jObjoAuth = joAuthArray.getJSONObject(i);
					userAuthModel.sAppId = jObjoAuth.containsKey("appId") ? jObjoAuth.getString("appId") : null;
					userAuthModel.sAppName = jObjoAuth.containsKey("appName") ? jObjoAuth.getString("appName") : null;
					userAuthModel.sUserName = jObjoAuth.containsKey("userName") ? jObjoAuth.getString("userName") : null;
					userAuthModel.bActive = jObjoAuth.containsKey("active") ? jObjoAuth.getBoolean("active") : false;
					userAuthModel.bAutoRefresh = jObjoAuth.containsKey("autoRefresh") ? jObjoAuth.getBoolean("autoRefresh") : false;

					userAuthModelList.add(userAuthModel);

					Logger.log("PPUserInfoJsonParser", "appId ===" + userAuthModel.sAppId);
					Logger.log("PPUserInfoJsonParser", "appName ===" + userAuthModel.sAppName);
				}

				// The list is assigned only after the loop completes, so an exception mid-loop
				// leaves the model's previous list in place.
				UserInfoModel.userAuthModelList = userAuthModelList;
			}
			
			// Read from the top-level response, not from user; json is reused below to hold the
			// current location object.
			JSONArray jaArrayLocaInfo = jso.containsKey("locations") ? jso.getJSONArray("locations") : null;
			if(jaArrayLocaInfo != null && 0 < jaArrayLocaInfo.size())
			{
				// Only the first location is read
				int arrayCount = 1;

				// With arrayCount fixed at 1, this runs once for index 0, so iLocationCount is set
				// to 1 whenever at least one location exists.
				for (int i = 0; i < arrayCount; i++)
				{
					json = jaArrayLocaInfo.getJSONObject(i);
					
					UserInfoModel.sUserInfoLoId = json.containsKey("id") ? json.getString("id") : null;
					UserInfoModel.sUserInfoLoName = json.containsKey("name") ? json.getString("name") : null;
					UserInfoModel.sUserInfoLoDemo = json.containsKey("demo") ? json.getString("demo") : null;
					UserInfoModel.sUserInfoLoEvent = json.containsKey("event") ? json.getString("event") : null;
					UserInfoModel.sUserInfoIntSetup = json.containsKey("initialSetupDone") ? json.getString("initialSetupDone") : null;
					UserInfoModel.sUserInfoStartDay = json.containsKey("startDate") ? json.getString("startDate") : null;

					UserInfoModel.iLocationCount = i + 1;
					
					Logger.log("PPUserInfoJsonParser", "location id ===" + UserInfoModel.sUserInfoLoId);
					Logger.log("PPUserInfoJsonParser", "location name ===" + UserInfoModel.sUserInfoLoName);
					Logger.log("PPUserInfoJsonParser", "location demo ===" + UserInfoModel.sUserInfoLoDemo);
					Logger.log("PPUserInfoJsonParser", "location event ===" + UserInfoModel.sUserInfoLoEvent);
					Logger.log("PPUserInfoJsonParser", "location initialSetupDone ===" + UserInfoModel.sUserInfoIntSetup);
					Logger.log("PPUserInfoJsonParser", "location startDate ===" + UserInfoModel.sUserInfoStartDay);
					Logger.log("PPUserInfoJsonParser", "location LocationCount ===" + UserInfoModel.iLocationCount);


					// Coordinates are read only when the event text contains HOME as a substring.
					// Otherwise dLongitude and dLatitude keep their earlier values.
					if (UserInfoModel.sUserInfoLoEvent != null && UserInfoModel.sUserInfoLoEvent.contains("HOME"))
					{
						// A missing coordinate defaults to "0", giving 0.0. A present but
						// non-numeric value makes parseDouble throw, which ends the parse with
						// false after the user preferences are already written.
						String sLongitude = json.containsKey("longitude") ? json.getString("longitude") : "0";
						String sLatitude = json.containsKey("latitude") ? json.getString("latitude") : "0";

						UserInfoModel.dLongitude = Double.parseDouble(sLongitude);
						UserInfoModel.dLatitude = Double.parseDouble(sLatitude);
					}

					// Unlike user and email, the timezone object is optional and is null-checked
					// before use.
					JSONObject jsontimezone = json.getJSONObject("timezone");
					if (jsontimezone != null)
					{
						UserInfoModel.stimezoneId = jsontimezone.containsKey("id") ? jsontimezone.getString("id") : null;
						UserInfoModel.stimezoneName = jsontimezone.containsKey("name") ? jsontimezone.getString("name") : null;

						Logger.log("PPUserInfoJsonParser", "timezoneId ===" + UserInfoModel.stimezoneId);
						Logger.log("PPUserInfoJsonParser", "timezoneName ===" + UserInfoModel.stimezoneName);
					}


                    m_Prefs.setLocationId(UserInfoModel.sUserInfoLoId);
                    m_Prefs.setLocationName(UserInfoModel.sUserInfoLoName);
                    m_Prefs.setLocationDemo(UserInfoModel.sUserInfoLoDemo);
                    m_Prefs.setLocationEvent(UserInfoModel.sUserInfoLoEvent);
					// The same event string is passed unchanged as the session's current mode.
					UserSessionManager.getInstance().setCurrentMode(UserInfoModel.sUserInfoLoEvent);
                    m_Prefs.setStartDay(UserInfoModel.sUserInfoStartDay);
				}
			}

			// services is also a top-level array; each entry keeps name and amount as strings,
			// with null for missing keys, and an absent array leaves userInfoServiceList
			// untouched.
			JSONArray joServiceArray = jso.containsKey("services") ? jso.getJSONArray("services") : null;
			if (joServiceArray != null && joServiceArray.size() > 0)
			{
				int userServiceCount = joServiceArray.size();

				ArrayList<PPUserInfoServiceModel> UserInfoServiceModels = new ArrayList<>();
				for (int i = 0; i < userServiceCount; i++)
				{
					JSONObject jsonService = joServiceArray.getJSONObject(i);

					PPUserInfoServiceModel UserInfoServiceModel = new PPUserInfoServiceModel();

                    UserInfoServiceModel.sUserServiceName = jsonService.containsKey("name") ? jsonService.getString("name") : null;
                    UserInfoServiceModel.sUserServiceAmount = jsonService.containsKey("amount") ? jsonService.getString("amount") : null;

					UserInfoServiceModels.add(UserInfoServiceModel);

					Logger.log("PPUserInfoJsonParser", "name =" + UserInfoServiceModel.sUserServiceName);
					Logger.log("PPUserInfoJsonParser", "amount =" + UserInfoServiceModel.sUserServiceAmount);
				}

				UserInfoModel.userInfoServiceList = UserInfoServiceModels;
			}

            // These logs read values back from the preferences, so they show what was stored
            // rather than the model fields.
            Logger.log("PPUserInfoJsonParser", "UserName =" + m_Prefs.getUserName());
			Logger.log("PPUserInfoJsonParser", "UserId =" + m_Prefs.getUserId());
            Logger.log("PPUserInfoJsonParser", "LocationId =" + m_Prefs.getLocationId());
            Logger.log("PPUserInfoJsonParser", "LocationName =" + m_Prefs.getLocationName());
            Logger.log("PPUserInfoJsonParser", "LocationDemo =" + m_Prefs.getLocationDemo());
            Logger.log("PPUserInfoJsonParser", "LocationEvent =" + m_Prefs.getLocationEvent());
            Logger.log("PPUserInfoJsonParser", "StartDay =" + m_Prefs.getStartDay());
            Logger.log("PPUserInfoJsonParser", "FirstName =" + m_Prefs.getFirstName());
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		} catch (OutOfMemoryError e)
		{
			// OutOfMemoryError is caught separately because it is an Error; a garbage collection
			// is requested and the method returns false.
			Runtime.getRuntime().gc();
		}
		return false;
	}
}
