/*
 * Turns a login or logout reply into session state. The constructor copies the request's cache
 * settings, service, parameters and headers, and hashes the login credentials into a cache key.
 * setResponse parses the body only for logins. When parsing leaves no error, postParseResponse
 * copies the returned columns into User.Current() and into BaseConfig. Logout responses skip
 * parsing entirely, so they never touch the user.
 */
package com.torbera.JavaOne.data;

import com.torbera.JavaOne.common.ErrorMessage;
import com.torbera.JavaOne.common.User;
import com.torbera.JavaOne.config.BaseConfig;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.util.Utilities;

import java.io.InputStream;
import java.util.Date;
import java.util.Map;

public class LoginResponse extends DataServerResponse {
	private static final long serialVersionUID = 1L;
	
	/**
	 * <code>true</code> if this response is for a logout request.
	 */
	private boolean logout;

	public LoginResponse( DataServerRequest dsRequest, boolean logout )
	{
		if( dsRequest != null )
		{
			// If we do not currently have database config and the user is logging in, then
			// switch to cache policy
			if( !logout && DBConfig.configExists() == false )
			{
				dsRequest.setCachePolicy(Enums.ECachePolicy.CACHE);
			}
			
			this.cacheCategory = dsRequest.getScreenID();
			this.cacheKey = LoginResponse.generateCacheKey( dsRequest ); //the cache key includes the user ID
			this.cachePolicy = dsRequest.getCachePolicy();
			
			// Save off copy of request
			this.requestService = dsRequest.getService();
			this.requestParams.putAll( dsRequest.getUnfilteredParameters() );
			this.requestHeaders.putAll( dsRequest.getUnfilteredHeaders() );
			
			this.logout = logout;
		}
	}
	
	public final static String generateCacheKey( DataServerRequest request )
	{
		// The key joins the base URL with each name and its value in this order, e.g. URL +
		// "UserIDbob" + "Password..." + "AppID3", so different credentials give different hashes.
		String[] keys = new String[] {"UserID", "Password", "AppID"};
		StringBuilder sb = new StringBuilder( request.buildBaseURL() );
		Map<String, String> params = request.getUnfilteredParameters();
		for( String key : keys )
		{
			sb.append(key).append(params.get(key));
		}
		return DataServerRequest.createMsgHash( sb.toString() );	
	}
	
	@Override
	public void setResponse(InputStream respStream, int length, boolean isCompressed) 
	{
		// Parse the login response (but only if not a logout response, since there is none in that case)
		if( !logout ) {
			// Recorded before parseResponse runs so the flag is already in place during parsing.
			isRawResponseCompressed = isCompressed;
			parseResponse(respStream, length);
			DataTable loginDataResponse = getParsedResponse();
			// Parsing can fail without reporting anything; the generic message is set only then,
			// so a parser's own error is kept.
			if( loginDataResponse == null && getError() == null ) {				
				setError(new ErrorMessage(AppController.getString(R.string.login_response_not_parsed)));
			}
			if( getError() == null ) {
				postParseResponse();
			}
		}
	}
	
	@Override
	public void postParseResponse() 
	{
        // Initialize the user from the parsed response.
        DataTable loginDataResponse = getParsedResponse();
        if (loginDataResponse != null)
        {
        	InitializeUser(User.Current(), loginDataResponse);
        }
	}
	
    private void InitializeUser(User user, DataTable loginDataResponse) {
		
		user.setAuthenticatedAppID(Utilities.IntValue(loginDataResponse
				.getColumnValue("AppID")));
		user.setLastName(loginDataResponse.getColumnValue("LastName"));
		user.setFirstName(loginDataResponse.getColumnValue("FirstName"));
		user.setUserID(loginDataResponse.getColumnValue("UserID"));
		// Without a SessionID column the user's existing session ID is left unchanged.
		if (loginDataResponse.hasColumn("SessionID")) {
			user
					.setSessionID(loginDataResponse
							.getColumnValue("SessionID"));
		}
		user.setFindsCrossTerritory(Utilities.BooleanValue(loginDataResponse
				.getColumnValue("FindsCrossTerritory")));

		// set the BaseConfig properities
		BaseConfig
				.setServerVersion(loginDataResponse.getColumnValue("ServerVersion"));
		// The name and version are joined with a comma, e.g. "Main" and "5" give "Main,5"; an
		// empty or null name gives just "5".
		String database = loginDataResponse.getColumnValue("DatabaseName");
		if(database == null ){
			database = "";
		}else if(database.length()>0){
			database = database + ","; 
		}
		BaseConfig.setDatabase(database+loginDataResponse.getColumnValue("DatabaseVersion"));
		BaseConfig.setLastServerResponse(new Date().toGMTString());

	}
	
	public boolean isLogoutResponse() {
		return logout;
	}

}
