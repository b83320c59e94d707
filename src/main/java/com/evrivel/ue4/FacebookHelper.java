/*
 * Connects the Facebook SDK to native game code, which learns each outcome through the native
 * methods declared at the end. Construction starts SDK initialization, which finishes
 * asynchronously. configureFacebookService then creates the shared callback manager and the token
 * and profile trackers. Until initialization completes, every request that checks isFacebookSetup
 * is refused. Most public methods store the caller's request id in the shared requestId field,
 * start a Graph request or an SDK dialog, return whether it was started, and later pass that
 * field's current value back through a native callback. Dialog results reach their callbacks only
 * when the activity forwards its results to handleActivityResult, and releaseTrackers stops the
 * trackers at teardown.
 */
package com.evrivel.ue4;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.internal.Utility;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookHelper {
	/**
	 * Null until configureFacebookService runs. Every login, permission, share and invite callback
	 * below is registered on this one manager, and handleActivityResult routes activity results
	 * into it.
	 */
	public CallbackManager callbackManager;
	public AccessTokenTracker accessTokenTracker;
	public ProfileTracker profileTracker;
    /**
     * Replaced by a new dialog on each sendInvite call, so it only ever holds the most recent
     * invite dialog.
     */
    public GameRequestDialog gameRequestDialog;
    /**
     * Holds the permission string from the last login call, so that fetchMeAfterLogin can restart
     * login with the same permissions after a failed lookup.
     */
    public String loginPermissions;
    
    /**
     * True from the start of login() until a login outcome is reported. While it is true, both
     * trackers stay silent, so native code does not get token or profile events in the middle of a
     * login.
     */
    public boolean loginInProgress = false;
    /**
     * Shared by all requests. Callbacks read this field when they fire, not when their request
     * starts, so a result reports whatever id the most recent call stored.
     */
    public Integer requestId;
    
    private GameActivity activity;
    private GameLogger logger;
    /**
     * Set only from the callback passed to FacebookSdk.sdkInitialize. Until it is set,
     * isFacebookSetup is false and every public request fails at once.
     */
    private boolean setupComplete = false;
    
    /**
     * Only starts SDK initialization. The callback manager and trackers stay null until
     * configureFacebookService is called separately.
     */
    public FacebookHelper(GameActivity currActivity, GameLogger currLogger)
    {
    	activity = currActivity;
    	logger = currLogger;
    	
    	// Zero also serves as the reset value that logout writes back.
    	requestId = 0;
    	
    	SetupFacebookService();
    }
    
    private void SetupFacebookService()
    {
		logger.debug("[FacebookHelper] - FacebookHelper::SetupFacebookService");
		// Initialization completes later. Until the callback below sets setupComplete,
		// isFacebookSetup returns false even though this call has returned.
		FacebookSdk.sdkInitialize(activity.getApplicationContext(), new FacebookSdk.InitializeCallback() {
			@Override
			public void onInitialized() {
				setupComplete = true;
				logger.debug("[FacebookHelper::SetupFacebookService] - Facebook helper has been setup");
			}
        });
    }
    
    /**
     * Finishes a login started by login(). A missing or unusable token, or a service that is not
     * set up, gives exactly one synchronous failure report below. With a usable token the result
     * arrives later from the Utility callback. The error path restarts login with the stored
     * requestId and loginPermissions, so both must be set before this runs.
     */
    private void fetchMeAfterLogin()
    {
    	logger.debug("[FacebookHelper] - AfterLoginGraphMeRequest");
    	
    	boolean isFacebookLoginSuccessful = true;
    	String loginError = "";
    	
    	if (isFacebookSetup())
    	{
	    	final AccessToken accessToken = AccessToken.getCurrentAccessToken();
	    	   
		    // A token that is null or expired counts as unusable. The same test guards every Graph
		    // request in this class.
		    if (accessToken == null || accessToken.isExpired()) 
	        {
		    	loginError = "Facebook Access Token not valid";
		    	isFacebookLoginSuccessful = false;
	        }
	        else
	        {
	            // Asynchronous lookup of the logged-in user's own profile by token. Neither branch
	            // below runs before this method returns, so the failure check at the end does not
	            // fire for this path.
	            Utility.getGraphMeRequestWithCacheAsync(accessToken.getToken(), new Utility.GraphMeRequestWithCacheCallback() {
					@Override
					public void onFailure(FacebookException error) {
				    	AccessToken.setCurrentAccessToken(null); // Clear the token so the retried login goes through the login dialog
				    	// With the token now cleared, login() takes its dialog branch. A
				    	// successful dialog re-enters fetchMeAfterLogin, so repeated lookup
				    	// failures keep reopening the login dialog until the user cancels or the
				    	// dialog errors.
				    	login(requestId, loginPermissions);
				    }
	
				    @Override
				    public void onSuccess(JSONObject user) {
				    	// org.json's optString returns an empty string when the key is absent, so
				    	// a profile without a name is reported with an empty display name.
				    	String actualName = user.optString("name");
				    	if (actualName == null) { actualName = ""; } // this shouldn't be null but just in case
				    	
				    	String userID = user.optString("id");
				    	if (userID == null)
				    	{
					    	AccessToken.setCurrentAccessToken(null); // Clear the token so the retried login goes through the login dialog
					    	login(requestId, loginPermissions);
				    	}
				    	else
				    	{			    		
				    		// Cleared before the native report so that later token and profile
				    		// changes are forwarded by the trackers again.
				    		loginInProgress = false;
					    	// The token and its user id come from the AccessToken, the display
					    	// name from the Graph response, and the error message is empty.
					    	nativeFacebookOnLoginComplete(requestId, true, accessToken.getToken(), accessToken.getUserId(), actualName, "");
				    	}
					}
	            });
	        }
    	}
    	else
    	{
	    	isFacebookLoginSuccessful = false;
	    	loginError = "FacebookHelper hasn't been setup correctly";
    	}
    	
    	// Covers both synchronous failures, the unusable token and the service that is not set up,
    	// with one report that carries the matching message.
    	if (!isFacebookLoginSuccessful)
    	{
    		loginInProgress = false;
    		nativeFacebookOnLoginComplete(requestId, false, "", "", "", loginError);
    	}
    }
    
    /** 
     * Facebook Setup
     * Creates the necessary callbacks for Facebook Sessions and Profiles to function. 
    */
    public void configureFacebookService()
    {
		logger.debug("[FacebookHelper] - FacebookHelper::ConfigureFacebookService");
		// Must run before any login, permission, share or invite call, because their callbacks are
		// registered on this manager.
		callbackManager = CallbackManager.Factory.create();

        // Forwards only non-null new tokens. A logout that clears the token therefore produces no
        // native token event.
        accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
				if(currentAccessToken != null && !loginInProgress)
				{
		    		logger.debug("[FacebookHelper] - onCurrentAccessTokenChanged");
			    	nativeFacebookOnAccessTokenChange(currentAccessToken.getToken());
				}
			}
        };

        // Forwards only non-null profiles and only outside a login. A null profile name is passed
        // on as an empty string.
        profileTracker = new ProfileTracker() {
        	@Override
			protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
				if(currentProfile != null && !loginInProgress)
				{
		    		logger.debug("[FacebookHelper] - onCurrentProfileChanged");
		    		
		    		String account_name = currentProfile.getName();
		    		if (account_name == null) { account_name = ""; }
		    		
	    			nativeFacebookOnProfileChange(account_name);
				}
			}
        };
    }
    
    /** Facebook app invite Request 
     * 
     * Unavailable in the current Facebook SDK version; always returns false.
     *
     */
    public boolean sendAppInvite(int inRequestID, String inMessage, String inJsonTargeting)
    {
    	logger.debug("[FacebookHelper] - FacebookAppInvite");
		
		// No native completion callback is made here, so the false return is the caller's only
		// result.
		boolean requestInitiated = false;
		
    	logger.debug("[FacebookHelper] - FacebookAppInvite - this function is unavailable in current facebook version");
		
        logger.debug("[FacebookHelper] - FacebookAppInvite");
    	
    	return requestInitiated;
    }

    /** Facebook Flush Leaderboards 
     * 
     * Posts the score to me/scores
     *
     */
    public boolean flushLeaderboards(int inRequestUID, int score)
    {
    	logger.debug("[FacebookHelper] - FacebookFlushLeaderboards");
		// Stored before any check, so even a refused call overwrites the id that earlier in-flight
		// callbacks will report.
		this.requestId = inRequestUID; 
		
		boolean requestInitiated = false;
		
    	if (isFacebookSetup())
    	{
	    	final AccessToken accessToken = AccessToken.getCurrentAccessToken();
    	   
	        // When the token is unusable, only a log line is written. No native callback runs and
	        // the method returns false.
	        if (accessToken == null || accessToken.isExpired()) 
	        {
	        	logger.debug("[FacebookHelper] - Access Token is not valid");
	        }
	        else
	        {
	        	try 
	        	{
					GraphRequest request = GraphRequest.newPostRequest(accessToken, "me/scores", null, new GraphRequest.Callback() {
					    public void onCompleted(GraphResponse response) {
					        FacebookRequestError error = response.getError();
					        
					        if (error != null)
					        {
				        		logger.debug("[FacebookHelper] - Facebook Flush Leaderboards Response Error: " + response.getError().getErrorMessage());
					        }
					        // Success means only that the response carried no error. The response
					        // body is not inspected.
					        nativeFacebookOnFlushLeaderboardsComplete(requestId, error == null);
					    }
					});
					// Parameters are read from the request, filled in, then set back. This must
					// happen before executeAsync() is called.
					Bundle parameters = request.getParameters();
					// The score is sent as an integer parameter. For example, a score of 1500
					// becomes score=1500 on the me/scores post.
					parameters.putInt("score", score);
					parameters.putString("fb:explicitly_shared", "true");
					request.setParameters(parameters);
					
					// Returns at once. A true result from this method means only that the request
					// was sent, and the outcome arrives through the callback above.
					request.executeAsync();
					
					requestInitiated = true;
				} catch (Exception e) {
		    		logger.debug("[FacebookHelper] - Facebook Exception: " + e.toString());
				}
	        }
    	}
    	else
    	{
	    	logger.debug("[FacebookHelper] - FacebookHelper hasn't been setup correctly");
    	}
    	
    	// False when the service is not set up, the token is unusable or building the request
    	// threw. In each of these cases no native callback follows.
    	return requestInitiated;
    }
    
    /** Get Access Token
     * 
     * @return the Access Token string for the current logged in user
    */
    public String getCurrentAccessToken()
    {
    	logger.debug("[FacebookHelper] - FacebookHelper::FacebookGetCurrentAccessToken");
		
		// Stays empty when the service is not set up, no token exists, the token has expired or an
		// exception is caught. Callers get an empty string rather than null in those cases.
		String theToken = "";

		try
		{
			if (isFacebookSetup())
			{
		    	final AccessToken accessToken = AccessToken.getCurrentAccessToken();
	    	   
		        if (accessToken != null && !accessToken.isExpired()) 
		        {
		        	theToken = accessToken.getToken();
		        }
			}
			else
			{
		    	logger.debug("[FacebookHelper] - FacebookHelper hasn't been setup correctly");
			}
		}
		catch (Exception e) 
		{
    		logger.debug("[FacebookHelper] - Can't get Facebook Access Token");
		}
		
		return theToken;
    }
    
    /** Get User ID
     * 
     * @return the logged in user ID
    */
    public String getCurrentUserId()
    {
    	logger.debug("[FacebookHelper] - FacebookHelper::FacebookGetCurrentUserID");
		
		// Same empty-string fallbacks as getCurrentAccessToken, with the user id taken from the
		// token rather than from a Graph lookup.
		String userID = "";

		try
		{
			if (isFacebookSetup())
			{
		    	final AccessToken accessToken = AccessToken.getCurrentAccessToken();
	    	   
		        if (accessToken != null && !accessToken.isExpired()) 
		        {
		        	userID = accessToken.getUserId();
		        }
			}
			else
			{
		    	logger.debug("[FacebookHelper] - FacebookHelper hasn't been setup correctly");
			}
		}
		catch (Exception e) 
		{
    		logger.debug("[FacebookHelper] - Can't get Facebook User ID");
		}
		
		return userID;
    }
    
    /** Launch Login Flow 
     * 
     * @return true if the launch was successful
    */
    public boolean login(final int inRequestUID, final String inReadPermissions)
    {
    	logger.debug("[FacebookHelper] - FacebookHelper::FacebookLogin");
		
		boolean requestInitiated = false;
		
    	if (isFacebookSetup())
    	{
	    	try
	    	{
		    	logger.debug("[FacebookHelper] - logInWithReadPermissions");
				
		    	// The id, permissions and in-progress flag are stored before the token check, so
		    	// both branches and any later retry from fetchMeAfterLogin use them.
		    	requestId = inRequestUID;
		    	loginPermissions = inReadPermissions;
		    	loginInProgress = true;

		    	final AccessToken accessToken = AccessToken.getCurrentAccessToken();
	    	   
		        // A usable token skips the dialog entirely. The requested permissions are not
		        // compared with those the token already holds, and the method goes straight to the
		        // profile lookup.
		        if (accessToken != null && !accessToken.isExpired()) 
		        {
			    	logger.debug("[FacebookHelper] - FacebookLogin - User already logged in");
			    	fetchMeAfterLogin();
		        }
		        else
		        {
			    	// Registered before the login is launched so that the dialog's result, routed
			    	// through handleActivityResult, reaches this callback.
			    	LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
		                @Override
		                public void onError(FacebookException error) {
		                	// Error and cancel both clear loginInProgress and report failure with
		                	// an empty token, user id and name.
		                	loginInProgress = false;
				        	logger.debug("[FacebookHelper] - CallbackManager - Login Error");
			                nativeFacebookOnLoginComplete(requestId, false, "", "", "", "Facebook Login Error: " + error.toString());
		                }
		
		                @Override
		                public void onSuccess(LoginResult loginResult) {
				        	logger.debug("[FacebookHelper] - CallbackManager - Login Success");
		                	// Success does not report directly. loginInProgress stays true until
		                	// the profile lookup in fetchMeAfterLogin finishes.
		                	fetchMeAfterLogin();
		                }
		
		                @Override
		                public void onCancel() {
		                	loginInProgress = false;
				        	logger.debug("[FacebookHelper] - CallbackManager - Login Cancel");
			                nativeFacebookOnLoginComplete(requestId, false, "", "", "", "Facebook Login Cancel");
		                }
		            });
			        
			        // Login
			        HashSet<String> permSet = new HashSet<String>(Arrays.asList(TextUtils.split(inReadPermissions, ",")));
		       		// TextUtils.split gives, for example, two permissions for
		       		// "public_profile,email". Spaces are kept as part of a name, and duplicate
		       		// entries collapse in the set.
		       		LoginManager.getInstance().logInWithReadPermissions(activity, permSet);
		        }
		        
		        // Also true when fetchMeAfterLogin failed synchronously, because that failure has
		        // already been reported through the native callback.
		        requestInitiated = true;
	    	}
	    	catch (Exception e) 
	    	{
	    		logger.debug("[FacebookHelper] - Can't launch login flow");
	    	}
    	}
    	else
    	{
	    	logger.debug("[FacebookHelper] - FacebookHelper hasn't been setup correctly");
    	}
    	
    	return requestInitiated;
    }
    
    /** Launch Logout Flow 
     * 
     * @return true if the launch was successful
    */
    public boolean logout(final int inRequestUID)
    {
    	logger.debug("[FacebookHelper] - FacebookHelper::FacebookLogout");
		
		boolean logoutLaunchSuccessful = false;
		
    	if (isFacebookSetup())
    	{
	    	try
	    	{
				// The stored id is reset, and this method reports with inRequestUID directly
				// rather than through the field.
				requestId = 0;
				
				LoginManager.getInstance().logOut();
				// Reported synchronously, right after logOut. The resulting null token is ignored
				// by the token tracker.
				nativeFacebookOnLogoutComplete(inRequestUID, true);
				logoutLaunchSuccessful = true;
	    	}
	    	catch (Exception e) 
	    	{
	    		logger.debug("[FacebookHelper] - Can't launch logout flow");
	    	}
    	}
    	else
    	{
	    	logger.debug("[FacebookHelper] - FacebookHelper hasn't been setup correctly");
    	}
    	
		// Ensures exactly one failure report when the service is not set up or logOut threw, so
		// the native side always hears back.
		if (!logoutLaunchSuccessful)
    	{
    		nativeFacebookOnLogoutComplete(inRequestUID, false);
    	}
		
    	return logoutLaunchSuccessful;
    }
    
    /** Sharing 
     * 
     * Post an Open Graph Object to the Timeline 
     *
    */
    public boolean openGraphPost(int inRequestUID, String url, String[] properties, String[] values, boolean explicitlyShared)
    {
    	logger.debug("[FacebookHelper] - FacebookOpenGraphPost");
		// Stored before any check, like the other requests, and read again when the Graph callback
		// fires.
		this.requestId = inRequestUID; 
		
		boolean requestInitiated = false;
		
    	if (isFacebookSetup())
    	{
	    	final AccessToken accessToken = AccessToken.getCurrentAccessToken();
    	   
	        if (accessToken == null || accessToken.isExpired()) 
	        {
	        	logger.debug("[FacebookHelper] - Access Token is not valid");
	        }
	        else
	        {
	        	try 
	        	{
					// The url argument is the Graph path to post to, used with the current token.
					GraphRequest gr = GraphRequest.newPostRequest(accessToken, url, null, new GraphRequest.Callback() {
					    public void onCompleted(GraphResponse response) {
					        FacebookRequestError error = response.getError();
					        
					        if(error != null)
					        {
				        		logger.debug("[FacebookHelper] - Facebook Open Graph Post Response Error: " + response.getError().getErrorMessage());
					        }
					        nativeFacebookOnOpenGraphPostComplete(requestId, error == null);
					    }
					});
					Bundle parameters = gr.getParameters();
					
					// Properties and values are only applied when they pair up
					if (properties.length == values.length)
					{
						// Pairs are matched by index, and every value is sent as a string. For
						// example, properties {"game","score"} with values {"x","10"} add game=x
						// and score=10. Arrays of different lengths add nothing, and a null array
						// throws inside the try block, so the method returns false.
						for (int i = 0; i < properties.length; ++i)
						{
							String value = values[i];
							parameters.putString(properties[i], value);
						}
					}
					
					if (explicitlyShared)
					{
					    // An explicitly_shared key supplied through the property pairs is kept as
					    // given and is not overwritten.
					    if (!parameters.containsKey("fb:explicitly_shared"))
					    {
					        parameters.putString("fb:explicitly_shared", "true");
					    }
					}
					        
					gr.setParameters(parameters);
					// Sent asynchronously, and the result is reported later with the requestId
					// stored above.
					gr.executeAsync();
					
					requestInitiated = true;
				} catch (Exception e) {
		    		logger.debug("[FacebookHelper] - Facebook Exception: " + e.toString());
				}
	        }
    	}
    	else
    	{
	    	logger.debug("[FacebookHelper] - FacebookHelper hasn't been setup correctly");
    	}
    	
    	return requestInitiated;
    }

    
    /** Facebook query user info Request 
     * 
     * Retrieve user details of other players with the game on his/her device
     *
     */
    //TODO: Allow more than one user ID at a time
    public boolean queryUserInfo(int inRequestUID, String[] userIds)
    {
    	logger.debug("[FacebookHelper] - FacebookQueryUserInfo");
    	// Stored up front. The callback reports whatever requestId holds when the response
    	// arrives.
    	this.requestId = inRequestUID;
		
		boolean requestInitiated = false;
		
    	if (isFacebookSetup())
    	{
	    	final AccessToken accessToken = AccessToken.getCurrentAccessToken();
    	   
	        if (accessToken == null || accessToken.isExpired()) 
	        {
	        	logger.debug("[FacebookHelper] - Access Token is not valid");
	        }
	        else
	        {
	        	try 
	        	{
	        		// An empty array logs a message, sends nothing and returns false with no
	        		// native callback. Only the first id is queried.
	        		if (userIds.length > 0)
	        		{
		        		GraphRequest gr = GraphRequest.newGraphPathRequest(accessToken, "/" + userIds[0], new GraphRequest.Callback(){
						    public void onCompleted(GraphResponse response) {
		        				FacebookRequestError error = response.getError();
		        				
						        String userInfo = "";
		        				String errorMessage = "";

								if(error != null)
								{
					        		logger.debug("[FacebookHelper] - Facebook Query User Info Error: " + response.getError().getErrorMessage());
					        		errorMessage = response.getError().getErrorMessage();
								} else {
					        		// On success the raw response text is passed on unparsed. On
					        		// error the user info stays empty and the message carries the
					        		// SDK's error text.
					        		userInfo = response.getRawResponse();
								}
								// The whole userIds array is echoed back, including any ids after
								// the first that were never queried.
								nativeFacebookOnQueryUserInfoComplete(requestId, error == null, userIds, userInfo, errorMessage);	        				
		        			}	        			
						});	        					        		
		        		
	        			// Request the fields you need here
		        		Bundle params = gr.getParameters();
	    	            // A fixed field list is requested for the queried user, regardless of what
	    	            // the caller needs.
	    	            params.putString("fields", "id, birthday, email, first_name, middle_name, last_name, name, gender, hometown, link");
	    	            gr.setParameters(params);

					    gr.executeAsync();
					    
					    requestInitiated = true;
	        		}
	        		else
	        		{
	        			logger.debug("[FacebookHelper] - You didn't provide User ID");
	        		}
				} catch (Exception e) {
		    		logger.debug("[FacebookHelper] - Facebook Exception: " + e.toString());
				}
	        }
    	}
    	else
    	{
	    	logger.debug("[FacebookHelper] - FacebookHelper hasn't been setup correctly");
    	}
    	
    	return requestInitiated;
	}

    /** Facebook read user list Request 
     * 
     * Retrieve the friends list of the logged in user
     *
     */
    public boolean readFriends(int inRequestUID, String fields)
    {
    	logger.debug("[FacebookHelper] - FacebookReadFriends");
    	this.requestId = inRequestUID;
		
		boolean requestInitiated = false;
		
    	if (isFacebookSetup())
    	{
	    	final AccessToken accessToken = AccessToken.getCurrentAccessToken();
    	   
	        if (accessToken == null || accessToken.isExpired()) 
	        {
	        	logger.debug("[FacebookHelper] - Access Token is not valid");
	        }
	        else
	        {
	        	try 
	        	{
					GraphRequest.GraphJSONArrayCallback callback = new GraphRequest.GraphJSONArrayCallback() {
					    public void onCompleted(JSONArray array, GraphResponse response) {
					    	// Builds {"friends": [...]} when the SDK supplies an array. Otherwise
					    	// the output stays "{}", which is still sent even when an error
					    	// occurred.
					    	JSONObject output = new JSONObject();
					    	try {
								if (array != null)
								{
									output.put("friends", array);
								}
							} catch (Exception e) {
					    		logger.debug("[FacebookHelper] - JSON Exception: " + e.toString());
							}
					    	
					        FacebookRequestError error = response.getError();
					    	
					    	String fberror = "";
					    	if (error != null)
					    	{ 
					    		fberror = response.getError().getErrorMessage();
					    	}
					        
					        // The error text is empty on success. The friends JSON is sent in both
					        // outcomes.
					        nativeFacebookOnReadFriendsComplete(requestId, error == null, output.toString(), fberror);
					    }
					};
					GraphRequest gr = GraphRequest.newMyFriendsRequest(accessToken, callback);
					
					// Request the fields you need here
					Bundle params = gr.getParameters();
		            // An empty string leaves the field choice to the Graph API defaults. A null
		            // string throws inside the try block, so the method returns false.
		            if (!fields.equals(""))
		            {
		            	params.putString("fields", fields);
		            }
		            // Asks for up to 5000 friends in one response. No further pages are requested
		            // here.
		            params.putInt("limit", 5000);
		            gr.setParameters(params);
		            
				    gr.executeAsync();
				    
				    requestInitiated = true;
				} catch (Exception e) {
		    		logger.debug("[FacebookHelper] - Facebook Exception: " + e.toString());
				}
	        }
    	}
    	else
    	{
	    	logger.debug("[FacebookHelper] - FacebookHelper hasn't been setup correctly");
    	}
    	
    	return requestInitiated;
	}

    /** Request new permissions 
     * 
     * Allows users to add extra permissions to the started session
     * 
     * @param inPermissions a comma separated string (without spaces) with all the permissions
     * @param audience for the specific permission
     * 
     * @return true with the launch of the flow was successful
     *
    */
    public boolean requestNewPublishPermissions(int inRequestUID, String inPermissions, String audience)
    {
    	logger.debug("[FacebookHelper] - FacebookHelper::FacebookRequestNewPublishPermissions");
    	// Stored for the callbacks below. The already-granted branch reports with inRequestUID
    	// directly instead.
    	this.requestId = inRequestUID;
		
		boolean requestInitiated = false;
		
    	if (isFacebookSetup())
    	{
    		// String.split keeps spaces and drops trailing empty pieces. For example, "a,b," gives
    		// {"a","b"}, while an empty string gives {""}, which no token is likely to hold.
    		String[] permissions = inPermissions.split(",");
            HashSet<String> permSet = new HashSet<String>(Arrays.asList(permissions));
            
	        AccessToken accessToken = AccessToken.getCurrentAccessToken();
	        // A null token counts as not granted. Expiry is not checked here, so an expired token
	        // holding all the requested permissions still takes the immediate-success branch.
	        boolean permissions_already_granted = accessToken != null ? accessToken.getPermissions().containsAll(permSet) : false;
	        
	        if (!permissions_already_granted)
	        {
	        	// The audience match is exact and case-sensitive. "Only Me" and "Everyone" select
	        	// their audiences, and any other string, such as "only me", falls back to FRIENDS.
	        	DefaultAudience audienceTarget = DefaultAudience.FRIENDS;
	        	
	        	if (audience.equals("Only Me"))
	        	{
	        		audienceTarget = DefaultAudience.ONLY_ME;
	        	}
	        	else if (audience.equals("Everyone"))
	        	{
	        		audienceTarget = DefaultAudience.EVERYONE;
	        	}
	        	
		        // Set on the LoginManager singleton, so the chosen audience also applies to later
		        // logins made through it.
		        LoginManager.getInstance().setDefaultAudience(audienceTarget);
		        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
		        	@Override
	                public void onError(FacebookException error) {
			        	logger.debug("[FacebookHelper] - CallbackManager - RequestNewReadPermissions - Error");
			            nativeFacebookOnRequestNewPublishPermissionsComplete(requestId, false);
		            }
		
		            @Override
		            public void onSuccess(LoginResult result) {
			        	logger.debug("[FacebookHelper] - CallbackManager - RequestNewPublishPermissions - Success");
		            	nativeFacebookOnRequestNewPublishPermissionsComplete(requestId, true);
		            }
		            
		            @Override
		            public void onCancel() {
			        	logger.debug("[FacebookHelper] - CallbackManager - RequestNewReadPermissions - Cancel");
			            nativeFacebookOnRequestNewPublishPermissionsComplete(requestId, false);
		            }
		        });
		       	
	       		// Opens the permission dialog. The result arrives through handleActivityResult and
	       		// the callback registered just above.
	       		LoginManager.getInstance().logInWithPublishPermissions(activity, permSet);
	        }
	        else
	        {
				// All request has been granted
	        	nativeFacebookOnRequestNewPublishPermissionsComplete(inRequestUID, true);
	        }
	        
	        // True in both branches. This method has no try block, so a null argument or an SDK
	        // exception propagates to the caller instead of returning false.
	        requestInitiated = true;
    	}
    	else
    	{
    		requestInitiated = false;
	    	logger.debug("[FacebookHelper] - FacebookHelper hasn't been setup correctly");
    	}
        
        return requestInitiated;
    }
    
    /** Request new permissions 
     * 
     * Allows users to add extra permissions to the started session
     * 
     * @param inPermissions a comma separated string (without spaces) with all the permissions
     * 
     * @return true with the launch of the flow was successful
     *
    */
    public boolean requestNewReadPermissions(int inRequestUID, String inPermissions)
    {
    	logger.debug("[FacebookHelper] - FacebookHelper::FacebookRequestNewReadPermissions");
    	// Stored for the callbacks. As in the publish variant, the already-granted branch uses
    	// inRequestUID directly.
    	this.requestId = inRequestUID;
		
		boolean requestInitiated = false;
		
    	if (isFacebookSetup())
    	{
    		String[] permissions = inPermissions.split(",");
            HashSet<String> permSet = new HashSet<String>(Arrays.asList(permissions));
            
	        AccessToken accessToken = AccessToken.getCurrentAccessToken();
	        // Same grant test as the publish variant. For example, a token holding
	        // {"public_profile","email"} with the request "email" reports success at once without
	        // opening a dialog.
	        boolean permissions_already_granted = accessToken != null ? accessToken.getPermissions().containsAll(permSet) : false;
	        
	        if(!permissions_already_granted)
	        {
	        	LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
	                @Override
	                public void onError(FacebookException error) {
			        	logger.debug("[FacebookHelper] - CallbackManager - RequestNewReadPermissions - Error");
			            nativeFacebookOnRequestNewReadPermissionsComplete(requestId, false);
	                }
	
	                @Override
	                public void onSuccess(LoginResult result) {
			        	logger.debug("[FacebookHelper] - CallbackManager - RequestNewReadPermissions - Success");
		            	nativeFacebookOnRequestNewReadPermissionsComplete(requestId, true);
	                }
	                
	                @Override
	                public void onCancel() {
			        	logger.debug("[FacebookHelper] - CallbackManager - RequestNewReadPermissions - Cancel");
		            	nativeFacebookOnRequestNewReadPermissionsComplete(requestId, false);
	                }
	            });
	        	
	       		// Read permissions go through the same LoginManager, with no audience change.
	       		LoginManager.getInstance().logInWithReadPermissions(activity, permSet);
	        }
	        else
	        {
				// All request has been granted
	        	nativeFacebookOnRequestNewReadPermissionsComplete(inRequestUID, true);
	        }
	        
	        // True once the dialog is launched or the permissions are found already granted.
	        // Exceptions are not caught here.
	        requestInitiated = true;
    	}
    	else
    	{
	    	logger.debug("[FacebookHelper] - FacebookHelper hasn't been setup correctly");
    	}
    	
    	return requestInitiated;
    }
    
    /** Sending an In-App invitation **/
    public boolean sendInvite(int inRequestUID, String inMessage, String inTo)
    {
    	logger.debug("[FacebookHelper] - FacebookSendInvite");
		this.requestId = inRequestUID; 
		
		boolean requestInitiated = false;
		
    	if (isFacebookSetup())
    	{
	    	final AccessToken accessToken = AccessToken.getCurrentAccessToken();
    	   
	        if (accessToken == null || accessToken.isExpired()) 
	        {
	        	logger.debug("[FacebookHelper] - Access Token is not valid");
	        }
	        else
	        {
	        	try 
	        	{
	        		// A fresh dialog for each invite, with its callback registered on the shared
	        		// callbackManager.
	        		gameRequestDialog = new GameRequestDialog(activity);
	        			            
	            	// The callback is registered before show() is called below, so the result is
	            	// delivered.
	            	gameRequestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
	            		
	            		@Override
	            		public void onError(FacebookException error) 
	            		{
				        	logger.debug("[FacebookHelper] - Game Request Dialog - Send Invite - Error");
	            			nativeFacebookOnSendInviteComplete(requestId, false, "", "Send Invite Error");
	            		}
	            		
	            		@Override
	            		public void onSuccess(GameRequestDialog.Result result)
	            		{
				        	logger.debug("[FacebookHelper] - Game Request Dialog - Send Invite - Success");
				        	List<String> recipients = result.getRequestRecipients();
	            			// Recipient ids are joined with commas, so {"11","22"} is reported as
	            			// "11,22". They fill the invitationId slot of the native callback.
	            			nativeFacebookOnSendInviteComplete(requestId, true, TextUtils.join(",", recipients), "");
	            		}
	            		
	            		@Override
	            		public void onCancel() 
	            		{
				        	logger.debug("[FacebookHelper] - Game Request Dialog - Send Invite - Cancel");
	            			nativeFacebookOnSendInviteComplete(requestId, false, "", "Send Invite Cancel");
	            		}
	          
	            	});
	            	
                    GameRequestContent content = new GameRequestContent.Builder()
	                    .setMessage(inMessage)
	                    .setTo(inTo)
	                    .build();
	            	
	                // The dialog's result comes back through handleActivityResult. This method
	                // returns before the user acts.
	                gameRequestDialog.show(content);
	                
	                requestInitiated = true;
			    	
				} catch (Exception e) {
		    		logger.debug("[FacebookHelper] - Facebook Exception: " + e.toString());
				}
	        }
    	}
    	else
    	{
	    	logger.debug("[FacebookHelper] - FacebookHelper hasn't been setup correctly");
    	}
    	
    	return requestInitiated;
	}
    
    /** Share Link 
     * 
     * Uses a share dialog to share the content
	 *
	*/
    public boolean shareLinkContent(int inRequestUID, String inContentURL)
    {
    	logger.debug("[FacebookHelper] - FacebookShareLinkContent");
		// Unlike the Graph requests, the sharing methods do not check the access token. The dialog
		// itself handles a user who is not logged in.
		this.requestId = inRequestUID;
		
		boolean requestInitiated = false;
		
    	if (isFacebookSetup())
    	{
        	try
        	{
	            ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
	            
    	        // An empty URL builds link content with no URL set. A null URL throws inside the
    	        // try block, so the method returns false.
    	        if(inContentURL.length() > 0)
    	        {
    	        	Uri content = Uri.parse(inContentURL); 
    	        	builder.setContentUrl(content);
                }
    	        
    	        ShareDialog shareDialog = new ShareDialog(activity);
    	        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
    	        	
                    @Override
                    public void onCancel() {
				    	logger.debug("[FacebookHelper] - Share Link Content - Cancel");
                        nativeFacebookOnShareLinkContentComplete(requestId, false);
                    }

                    @Override
                    public void onError(FacebookException exception) {
				    	logger.debug("[FacebookHelper] - Share Link Content - Error");
				    	logger.debug("[FacebookHelper] " + exception.toString());
                        nativeFacebookOnShareLinkContentComplete(requestId, false);
                    }

                    @Override
                    public void onSuccess(Sharer.Result result) {
				    	logger.debug("[FacebookHelper] - Share Link Content - Success");
                        nativeFacebookOnShareLinkContentComplete(requestId, true);
                    }
                });
    	        
				// AUTOMATIC lets the SDK choose how the dialog is presented. The outcome arrives
				// through the callback above.
				shareDialog.show(builder.build(), ShareDialog.Mode.AUTOMATIC);
    	        
    	        requestInitiated = true;
		    	
			} catch (Exception e) {
	    		logger.debug("[FacebookHelper] - Facebook Exception: " + e.toString());
			}
    	}
    	else
    	{
	    	logger.debug("[FacebookHelper] - FacebookHelper hasn't been setup correctly");
    	}
    	
    	return requestInitiated;
	}
    
    /** Share Photo 
     * 
     * Uses a share dialog to share the photo
	 *
	*/    
    public boolean sharePhotoContent(int inRequestUID, Bitmap inImage, int inWidth, int inHeight)
    {
    	logger.debug("[FacebookHelper] - FacebookSharePhotoContent");
		this.requestId = inRequestUID;
    		
		boolean requestInitiated = false;
		
    	if (isFacebookSetup())
    	{
        	try
        	{
    	        // The bitmap is wrapped as is, and the width and height arguments take no part in
    	        // building the content.
    	        SharePhoto photo = new SharePhoto
                 .Builder()
                 .setBitmap(inImage)
                 .build();
    	        
    	        SharePhotoContent sharePhotoContent = new SharePhotoContent
                 .Builder()
                 .addPhoto(photo)
                 .build();
    	        
    	        ShareDialog shareDialog = new ShareDialog(activity);
    	        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
    	        	
                    @Override
                    public void onCancel() {
				    	logger.debug("[FacebookHelper] - Share Photo Content - Cancel");
                        nativeFacebookOnSharePhotoContentComplete(requestId, false);
                    }

                    @Override
                    public void onError(FacebookException exception) {
				    	logger.debug("[FacebookHelper] - Share Photo Content - Error");
                        nativeFacebookOnSharePhotoContentComplete(requestId, false);
                    }

                    @Override
                    public void onSuccess(Sharer.Result result) {
				    	logger.debug("[FacebookHelper] - Share Photo Content - Success");
                        nativeFacebookOnSharePhotoContentComplete(requestId, true);
                    }
                });
				// The result reaches the callback only through handleActivityResult, and the
				// method returns before the user acts.
				shareDialog.show(sharePhotoContent, ShareDialog.Mode.AUTOMATIC);
    	        
    	        requestInitiated = true;
		    	
			} catch (Exception e) {
	    		logger.debug("[FacebookHelper] - Facebook Exception: " + e.toString());
			}
    	}
    	else
    	{
	    	logger.debug("[FacebookHelper] - FacebookHelper hasn't been setup correctly");
    	}
    	
    	return requestInitiated;
	}
    
    /** Share Post 
     * 
     * Posts a message to me/feed, or to me/photos when an image is given
	 *
	*/    
    public boolean sharePost(int inRequestUID, String inMessage, String inTags, Bitmap inImage, int inWidth, int inHeight)
    {
    	logger.debug("[FacebookHelper] - FacebookSharePost");
		// Stored before the token check, and read when the Graph callback fires.
		this.requestId = inRequestUID; 
		
		boolean requestInitiated = false;
		
    	if (isFacebookSetup())
    	{
	    	final AccessToken accessToken = AccessToken.getCurrentAccessToken();
    	   
	        if (accessToken == null || accessToken.isExpired()) 
	        {
	        	logger.debug("[FacebookHelper] - Access Token is not valid");
	        }
	        else
	        {
	        	try 
	        	{
					GraphRequest.Callback callback = new GraphRequest.Callback() {
				    	public void onCompleted(GraphResponse response) {
					        FacebookRequestError error = response.getError();
	        		        
					        if (error != null)
					        {
				        		logger.debug("[FacebookHelper] - Facebook Share Post Response Error: " + response.getError().getErrorMessage());
					        }
					        nativeFacebookOnSharePostComplete(requestId, error == null);
				    	}
					};
					
					GraphRequest graphRequest;
					
					// A non-null image selects a photo upload to me/photos. Otherwise a text post
					// goes to me/feed.
					if (inImage != null)
					{
						graphRequest = GraphRequest.newUploadPhotoRequest(accessToken, "me/photos", inImage, null, null, callback);
					}
					else
					{
						graphRequest = GraphRequest.newPostRequest(accessToken, "me/feed", null, callback);
					}	
					Bundle parameters = graphRequest.getParameters();
					// The same message and tags parameters are added for either endpoint before
					// the request is sent.
					parameters.putString("message", inMessage);
					parameters.putString("tags", inTags);
					
					graphRequest.setParameters(parameters);
					graphRequest.executeAsync();
					
					requestInitiated = true;
				} catch (Exception e) {
		    		logger.debug("[FacebookHelper] - Facebook Exception: " + e.toString());
				}
	        }
    	}
    	else
    	{
	    	logger.debug("[FacebookHelper] - FacebookHelper hasn't been setup correctly");
    	}
    	
    	return requestInitiated;
	}

    /** Facebook Write Achievements 
     * 
     * Publish achievement
     *
     */
    public boolean writeAchievements(int inRequestUID, String achievement)
    {
    	logger.debug("[FacebookHelper] - FacebookWriteAchievements");
		// Overwrites the shared id, which the Graph callback reads when the response arrives.
		this.requestId = inRequestUID; 
		
		boolean requestInitiated = false;
		
    	if (isFacebookSetup())
    	{
	    	final AccessToken accessToken = AccessToken.getCurrentAccessToken();
    	   
	        if (accessToken == null || accessToken.isExpired()) 
	        {
	        	logger.debug("[FacebookHelper] - Access Token is not valid");
	        }
	        else
	        {
	        	try 
	        	{
					GraphRequest graphRequest = GraphRequest.newPostRequest(accessToken, "me/achievements", null, new GraphRequest.Callback() {
					    public void onCompleted(GraphResponse response) {
					        FacebookRequestError error = response.getError();
					        
					        if (error != null)
					        {
				        		logger.debug("[FacebookHelper] - Facebook Write Achievements Response Error: " + response.getError().getErrorMessage());
					        }
					        nativeFacebookOnWriteAchievementsComplete(requestId, error == null);
					    }
					});
					
					Bundle parameters = graphRequest.getParameters();
					
					// The achievement string is sent as is, marked as explicitly shared.
					parameters.putString("achievement", achievement);
					parameters.putString("fb:explicitly_shared", "true");
					
					graphRequest.setParameters(parameters);
					
					graphRequest.executeAsync();
					
					requestInitiated = true;
				} catch (Exception e) {
		    		logger.debug("[FacebookHelper] - Facebook Exception: " + e.toString());
				}
	        }
    	}
    	else
    	{
	    	logger.debug("[FacebookHelper] - FacebookHelper hasn't been setup correctly");
    	}
    	
    	return requestInitiated;
    }

    public boolean isFacebookSetup()
    {
    	logger.debug("[FacebookHelper] - FacebookHelper::IsFacebookSetup");
    	
    	// Both this helper's own flag and FacebookSdk.isInitialized() must be true.
    	return setupComplete && FacebookSdk.isInitialized();
    }
    
    /**
     * The activity must forward its onActivityResult here. Otherwise login, permission, share and
     * invite callbacks never fire.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
    	logger.debug("[FacebookHelper] - FacebookHelper::onActivityResult");

    	// Returns false before configureFacebookService has created the manager.
    	if (callbackManager != null)
    	{
    		return callbackManager.onActivityResult(requestCode, resultCode, data);
    	}

    	return false;
    }
    
    /**
     * The null checks let this run even if configureFacebookService was never called.
     */
    public void releaseTrackers()
    {
    	logger.debug("[FacebookHelper] - FacebookHelper::onDestroy");
    	
 		if (accessTokenTracker != null)
		{
			accessTokenTracker.stopTracking();
		}
 		if (profileTracker != null)
 		{
 			profileTracker.stopTracking();
 		}
    }

	/**
	 * Implemented in native code. Each result method carries the request id, so native callers can
	 * match a result to its request, and the token and profile events carry none.
	 */
	public native void   nativeFacebookOnLoginComplete(int requestID, boolean isLoggedIn, String userID, String accessToken, String displayName, String errorMessage);
	public native void   nativeFacebookOnLogoutComplete(int requestID, boolean haveUserLoggedOut);
	public native void   nativeFacebookOnRequestNewPublishPermissionsComplete(int requestID, boolean havePermissionsBeenGranted);
	public native void   nativeFacebookOnRequestNewReadPermissionsComplete(int requestID, boolean havePermissionsBeenGranted);
	public native void   nativeFacebookOnShareLinkContentComplete(int requestID, boolean postedToFacebook);
    public native void   nativeFacebookOnSharePhotoContentComplete(int requestID, boolean postedToFacebook);
    public native void   nativeFacebookOnSharePostComplete(int requestID, boolean postedToFacebook);
    public native void   nativeFacebookOnFlushLeaderboardsComplete(int requestID, boolean postedToFacebook);
    public native void   nativeFacebookOnOpenGraphPostComplete(int requestID, boolean postedToFacebook);
    public native void   nativeFacebookOnWriteAchievementsComplete(int requestID, boolean postedToFacebook);
    public native void   nativeFacebookOnSendInviteComplete(int requestID, boolean requestIssued, String invitationId, String message);
    public native void   nativeFacebookOnAccessTokenChange(String newAccessToken);
    public native void   nativeFacebookOnProfileChange(String displayName);
    public native void   nativeFacebookOnReadFriendsComplete(int requestID, boolean requestIssued, String friendsList, String errorMessage);
    public native void   nativeFacebookOnQueryUserInfoComplete(int requestID, boolean requestIssued, String[] userID, String userList, String errorMessage);
}
