/*
 * Keeps the signed-in user's session in one private SharedPreferences file: login, profile and
 * farm fields, wallet balance, alert texts and two timestamps stored as epoch-millisecond strings.
 * All writes go through one editor made in the constructor, and each method commits its own
 * changes. checkLogin sends a signed-out user to LoginActivity; for a signed-in one it triggers a
 * server revalidation once six hours have passed since KEY_LASTCHECK. The server reply either
 * refreshes the alert, wallet and days fields and restarts that window, or clears everything
 * through logoutUser. checkHomePageLogin and checkNotifications only report whether their time
 * window has run out.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionManager {

    Context _context;

    SharedPreferences pref;

    SharedPreferences.Editor editor;

    /**
     * 0 is the value of Context.MODE_PRIVATE, so only this app can read the file.
     */
    int PRIVATE_MODE = 0;

    private static final String PREF_NAME = "TruvetDMS";

    private static final String IS_LOGIN = "IsLoggedIn";

    public static final String KEY_USERNAME = "username";

    public static final String KEY_PHONE = "phone";

    public static final String KEY_FARMID = "farmid";

    public static final String KEY_FARMNAME = "farmname";

    public static final String KEY_USERTYPE = "usertype";

    public static final String KEY_USERID = "userid";

    public static final String KEY_FARMLIST = "farmlist";

    public static final String KEY_REGISTERED_TYPE = "registered_type";

    public static final String KEY_FARMNAMELIST = "farmnamelist";

    public static final String KEY_FARMROLELIST = "farmrolelist";

    public static final String KEY_LASTCHECK = "lastcheck";

    public static final String KEY_LASTNOTIFYCHECK = "lastnotifycheck";

    public static final String KEY_ALERTTEXT = "alerttext";
    
    public static final String KEY_ALERTHEADER = "alertheader";
    
    public static final String KEY_NOTIFYCOUNT = "notifycount";
    
    public static final String KEY_WALLETBALANCE = "walletbalance";

    public static final String KEY_EMAILID = "emailid";
    
    public static final String KEY_DAYSREMAIN = "daysremain";
    
    @SuppressLint("CommitPrefEdits")
    public SessionManager(Context context ) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // A single editor is reused by every method. An edit left without a commit would go out
        // with the next method's commit.
        editor = pref.edit();
    }


    public void createLoginSession(String phone,String farmid,String username, String farmname,String usertype, String userid, String farmlist,String isRegistered_type,String farmnamelist,String farmrolelist,String alerttext,String alertheader,String walletbalance,String emailid,String daysremain) {

        editor.putBoolean(IS_LOGIN, true);
        Date date = new Date();
        // Starting the revalidation clock at login means checkLogin waits six hours before its
        // first server check.
        editor.putString(KEY_LASTCHECK, Long.toString(date.getTime()));
        editor.putString(KEY_PHONE, phone);
        editor.putString(KEY_FARMID, farmid);
        editor.putString(KEY_USERNAME, username);
        editor.putString(KEY_FARMNAME, farmname);
        editor.putString(KEY_USERTYPE, usertype);
        editor.putString(KEY_USERID, userid);
        editor.putString(KEY_FARMLIST,farmlist);
        editor.putString(KEY_REGISTERED_TYPE,isRegistered_type);
        editor.putString(KEY_FARMNAMELIST,farmnamelist);
        editor.putString(KEY_FARMROLELIST,farmrolelist);
        editor.putString(KEY_ALERTTEXT,alerttext);
        editor.putString(KEY_ALERTHEADER,alertheader);
        editor.putString(KEY_WALLETBALANCE,walletbalance);
        editor.putString(KEY_EMAILID,emailid);        
        editor.putString(KEY_DAYSREMAIN,daysremain);
        editor.commit();
    }

   public void updateFarmId(String farmid)
   {
	   // Within one editor, removals are applied before puts at commit, so the key ends up holding
	   // the new value.
	   editor.remove(KEY_FARMID);
	   editor.putString(KEY_FARMID, farmid);
	   editor.commit();
   }
   
   public void updateFarmInfo(String farmid,String usertype,String farmname)
   {
	   editor.remove(KEY_FARMID);
	   editor.putString(KEY_FARMID, farmid);
	   editor.remove(KEY_USERTYPE);
	   editor.remove(KEY_FARMNAME);
	   editor.putString(KEY_USERTYPE,usertype);
	   editor.putString(KEY_FARMNAME, farmname);
	   editor.commit();
   }
   
   public void resetnotification()
   {
	   editor.remove(KEY_LASTNOTIFYCHECK);
	   editor.putString(KEY_LASTNOTIFYCHECK,"");
	   editor.commit();
   }
   
   public void updateFarmDetails(String fmname,String fmcontact,String pnno,String emid)
   {
       editor.remove(KEY_FARMNAME);
	   editor.putString(KEY_FARMNAME, fmname);
	   editor.remove(KEY_USERNAME);
	   editor.putString(KEY_USERNAME, fmcontact);
	   editor.remove(KEY_PHONE);
	   editor.putString(KEY_PHONE, pnno);
	   editor.remove(KEY_EMAILID);
	   editor.putString(KEY_EMAILID, emid);
	   editor.commit();   
   }
   
   public void updateWallet(String amount,String daysremain)
   {
	   // Requires a stored whole-number balance. A missing or decimal value makes parseLong throw
	   // NumberFormatException, and nothing is written.
	   long currentwallet = Long.parseLong(pref.getString(KEY_WALLETBALANCE, null));
	   float fluval = Float.parseFloat(amount);
	   float temp = fluval / 100;
	   // The amount is divided by 100 and rounded half up. For example "25050" becomes 250.5f,
	   // which rounds to 251; with a stored balance of 1000 the new balance is "1251".
	   long lngval = Math.round(temp);
	   lngval = lngval + currentwallet;
	   amount = Long.toString(lngval);	   
	   editor.remove(KEY_WALLETBALANCE);
	   editor.putString(KEY_WALLETBALANCE, amount);
	   editor.remove(KEY_DAYSREMAIN);
	   editor.putString(KEY_DAYSREMAIN, daysremain);
	   editor.commit();   
   }
   
   public void updateWalletBalance(String amount)
   {
	   editor.remove(KEY_WALLETBALANCE);
	   editor.putString(KEY_WALLETBALANCE, amount);
	   editor.commit();
   }
   
   public String getWalletBalance()
   {
	   return pref.getString(KEY_WALLETBALANCE, null);
   }
   
	public String getFarmId()
	{
		return pref.getString(KEY_FARMID, null);
	}
   
	public String getUserId()
	{
		  return pref.getString(KEY_USERID, null);
	}
	
	public String getUserType()
	{
		  return pref.getString(KEY_USERTYPE, null);
	}
	
	public String getKeyAlertText()
	{
		return pref.getString(KEY_ALERTTEXT, null);
	}
	
	public String getKeyAlertHeader()
	{
		return pref.getString(KEY_ALERTHEADER, null);
	}
	
	public String getDaysRemain()
	{
		return pref.getString(KEY_DAYSREMAIN, null);
	}
	
   public void updateFarmList(String farmlst,String namelst,String rolelst)
   {
	   editor.remove(KEY_FARMLIST);
	   editor.putString(KEY_FARMLIST,farmlst);
	   editor.remove(KEY_FARMNAMELIST);
	   editor.putString(KEY_FARMNAMELIST,namelst);	   
	   editor.remove(KEY_FARMROLELIST);
	   editor.putString(KEY_FARMROLELIST,rolelst);
	   editor.commit();
   }

  
    /**
     * Always holds the same fifteen keys. Any key never stored maps to null. The timestamps and
     * the notification count are not included.
     */
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        user.put(KEY_PHONE, pref.getString(KEY_PHONE, null));
        user.put(KEY_FARMID, pref.getString(KEY_FARMID, null));
        user.put(KEY_USERNAME, pref.getString(KEY_USERNAME, null));
        user.put(KEY_USERTYPE, pref.getString(KEY_USERTYPE, null));
        user.put(KEY_FARMNAME, pref.getString(KEY_FARMNAME, null));
        user.put(KEY_USERID, pref.getString(KEY_USERID, null));
        user.put(KEY_FARMLIST, pref.getString(KEY_FARMLIST, null));
        user.put(KEY_REGISTERED_TYPE, pref.getString(KEY_REGISTERED_TYPE, null));
        user.put(KEY_FARMNAMELIST, pref.getString(KEY_FARMNAMELIST, null));
        user.put(KEY_FARMROLELIST, pref.getString(KEY_FARMROLELIST, null));
        user.put(KEY_ALERTTEXT, pref.getString(KEY_ALERTTEXT, null));
        user.put(KEY_ALERTHEADER, pref.getString(KEY_ALERTHEADER, null));
        user.put(KEY_WALLETBALANCE, pref.getString(KEY_WALLETBALANCE, null));
        user.put(KEY_EMAILID, pref.getString(KEY_EMAILID, null));
        user.put(KEY_DAYSREMAIN, pref.getString(KEY_DAYSREMAIN, null));
        return user;
    }

    public void checkLogin(){
        // Check login status
        if (!this.isLoggedIn()) {
            // user is not logged in redirect him to Login Activity
            Intent i = new Intent(_context, LoginActivity.class);
            // Closing all the Activities
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Add new Flag to start new Activity
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Starting Login Activity
            _context.startActivity(i);
        } else {
        		// An empty stamp can come from an older install, or from updateStates called with
        		// "". It is filled with the current time rather than triggering a check.
        		String strLastCheck = pref.getString(KEY_LASTCHECK,"");
    			if(TextUtils.isEmpty(strLastCheck))
    			{
    			   Date date = new Date();
    			   editor.remove(KEY_LASTCHECK);
    			   editor.putString(KEY_LASTCHECK, Long.toString(date.getTime()));
    			   editor.commit();
    			}				
    			else 
    			{
    				long time = Long.parseLong(strLastCheck);
    				long diff = new Date().getTime() - time;
    				// revalidate once every 6 hours
    				int diff_in_10min = (int) (diff / (1000 * 60 * 360));
    				if(diff_in_10min >= 1)
    				{						
    					// KEY_LASTCHECK is reset only after a successful reply in
    					// parseJsonresponse. Until then, every call past the six-hour mark sends a
    					// new request.
    					doValidcheck();					
    				}
    			}	
        }
    	
    }
    
    /**
     * Returns 1 only when a signed-in user's six-hour window has passed. It starts no request and
     * leaves the stamp unchanged, so the caller must act on the 1. Every other case returns 0,
     * including the signed-out case after LoginActivity has been started.
     */
    public int checkHomePageLogin(){
        // Check login status
        if (!this.isLoggedIn()) {
            // user is not logged in redirect him to Login Activity
            Intent i = new Intent(_context, LoginActivity.class);
            // Closing all the Activities
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Add new Flag to start new Activity
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Starting Login Activity
            _context.startActivity(i);
        } else {
        	String strLastCheck = pref.getString(KEY_LASTCHECK,"");
			if(TextUtils.isEmpty(strLastCheck))
			{
			   Date date = new Date();
			   editor.remove(KEY_LASTCHECK);
			   editor.putString(KEY_LASTCHECK, Long.toString(date.getTime()));
			   editor.commit();
			   return 0;
			}				
			else 
			{
				long time = Long.parseLong(strLastCheck);
				long diff = new Date().getTime() - time;
				int diff_in_10min = (int) (diff / (1000 * 60 * 360));
				if(diff_in_10min >= 1)
				{						
					return 1;
				}
			}		
        }
		return 0;
       
    }

    private void doValidcheck()
    {
    	String strfullurl = "";
    	try {
    		// Absent values are sent as empty parameters. Each value is URL-encoded so characters
    		// such as & or spaces cannot break the query string.
    		strfullurl = String.format("farm_id=%s",URLEncoder.encode(pref.getString(KEY_FARMID, ""), "UTF-8"));
			strfullurl += String.format("&user_id=%s",URLEncoder.encode(pref.getString(KEY_USERID, ""), "UTF-8"));
			strfullurl += String.format("&user_type=%s",URLEncoder.encode(pref.getString(KEY_USERTYPE, ""), "UTF-8"));	
	    	
		} catch (Exception e) {
		} 
			invokeValidateWS(strfullurl);
    }
    
    
    private void invokeValidateWS(String url)
    {
        // The query string is appended directly to the resource URL, so that resource must already
        // end where parameters can follow.
        String baseurl = _context.getResources().getString(R.string.farmuser_valid_url);
    	
        WebGet getrequest = new WebGet(_context, baseurl + url,
				new WebGet.OnTaskDoneListener() {

					@Override
					public void onTaskDone(String responseData) {
						parseJsonresponse(responseData);

					}

					@Override
					public void onError(String msg) {

					}
				});
		getrequest.execute();
    }
    
    private void parseJsonresponse(String jsonstring)
	{
    	try {
			JSONObject jobj = new JSONObject(jsonstring);
			if(jobj.getBoolean("status"))
			{
				// Every field is read before anything is written. If one is missing, getString
				// throws JSONException and the stored session stays untouched.
				String alertstxt = jobj.getString("alerttext");
				String alertsheader = jobj.getString("alertheader");
				String walletToday = jobj.getString("wallet_balance");
				String daysremain = jobj.getString("daysremain");
				Date date = new Date();
				editor.remove(KEY_LASTCHECK);
				editor.putString(KEY_LASTCHECK, Long.toString(date.getTime()));
				editor.remove(KEY_ALERTTEXT);
				editor.putString(KEY_ALERTTEXT,alertstxt);
				editor.remove(KEY_ALERTHEADER);
				editor.putString(KEY_ALERTHEADER,alertsheader);
				editor.remove(KEY_WALLETBALANCE);
				editor.putString(KEY_WALLETBALANCE,walletToday);
				editor.remove(KEY_DAYSREMAIN);
				editor.putString(KEY_DAYSREMAIN,daysremain);
				editor.commit();				
			}
			else
			{
				// A reply with status false ends the session on this device and opens the login
				// screen.
				logoutUser();
			}
		} catch (JSONException e) {
			// Malformed JSON, or a missing status field, leaves all stored values as they were.
			return;
		}
		
	}
    
    public int checkNotifications()
    {
    	String strLastCheck = pref.getString(KEY_LASTNOTIFYCHECK,"");
		// The first call after resetnotification, or on a fresh session, only starts the hour and
		// returns 0.
		if(TextUtils.isEmpty(strLastCheck))
		{
		   Date date = new Date();
		   editor.remove(KEY_LASTNOTIFYCHECK);
		   editor.putString(KEY_LASTNOTIFYCHECK, Long.toString(date.getTime()));
		   editor.commit();
		   return 0;
		}				
		else 
		{
			Double time = Double.parseDouble(strLastCheck);
			Date date = new Date();
			// The difference is measured in fractional minutes. At 90 minutes the stamp is renewed
			// and 0 is returned; at 30 minutes 1 is returned and the stamp is kept.
			Double diff_in_min = (date.getTime()-time) / (1000 * 60);
			//mins
			if(diff_in_min >= 60)
			{						
				editor.remove(KEY_LASTNOTIFYCHECK);
				editor.putString(KEY_LASTNOTIFYCHECK, Long.toString(date.getTime()));
				editor.commit();
				return 0;					
			}
			return 1;
		}		
    }

    public void updateAlertStatus()
    {
    	editor.remove(KEY_ALERTTEXT);
		// Empty strings rather than removal, so getKeyAlertText and getKeyAlertHeader return ""
		// instead of null.
		editor.putString(KEY_ALERTTEXT,"");
		editor.remove(KEY_ALERTHEADER);
		editor.putString(KEY_ALERTHEADER,"");
		editor.commit();	
    }
    
    public void updateNotifyCount(int count)
    {
    	editor.remove(KEY_NOTIFYCOUNT);
		editor.putInt(KEY_NOTIFYCOUNT,count);
		editor.commit();	
    }
    
    public void updateStates(String datetime,String alerttext,String alertheader,String walletbalance,String daysremain)
    {
    	   editor.remove(KEY_LASTCHECK);
		   // checkLogin parses this value with Long.parseLong, so datetime must be epoch
		   // milliseconds in digits or an empty string.
		   editor.putString(KEY_LASTCHECK, datetime);
		   editor.remove(KEY_ALERTTEXT);
		   editor.putString(KEY_ALERTTEXT,alerttext);
		   editor.remove(KEY_ALERTHEADER);
		   editor.putString(KEY_ALERTHEADER,alertheader);
		   editor.remove(KEY_WALLETBALANCE);
		   editor.putString(KEY_WALLETBALANCE,walletbalance);
		   editor.remove(KEY_DAYSREMAIN);
		   editor.putString(KEY_DAYSREMAIN,daysremain);
		   editor.commit();
    }
    
    public int getNotifyCount()
    {
    	// Returns 0 until updateNotifyCount has stored a value, and again after logout.
    	return pref.getInt(KEY_NOTIFYCOUNT, 0);
    }
    /**
     * Clear session details
     * */
    public void logoutUser(){
        // Clearing all data from Shared Preferences
        editor.clear();
        // clear removes every key, including IS_LOGIN, so isLoggedIn returns false and the getters
        // return null afterwards.
        editor.commit();

        // After logout redirect user to Login Activity
        Intent i = new Intent(_context, LoginActivity.class);
        // Closing all the Activities
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Add new Flag to start new Activity
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Staring Login Activity
        _context.startActivity(i);
    }

    public boolean isLoggedIn(){
        // A missing flag counts as signed out, which covers a first launch and the state after
        // logoutUser.
        return pref.getBoolean(IS_LOGIN, false);
    }
}
