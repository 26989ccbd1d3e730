/*
 * Connects a Unity game to Google Play Games sign-in on Android. Unity's current activity is found
 * by reflection and cached, and it hosts every sign-in client call. SignIn runs on the UI thread
 * and tries three paths in turn: an account that already holds the games scopes is used as is,
 * then a silent sign-in is tried, and if that fails PGSActivity shows the interactive screen. Each
 * successful path ends in RetrievePlayer, which reports the player id or a failure through the
 * sign-in callback. SetCallbacks is expected to run first, because the completion handlers call
 * the stored callbacks directly.
 */
package com.my.gpgsandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class PlayGameServices
{
	private static final String LOG_TAG = "PlayGameServices";

	/**
	 * Stays null if the reflection lookup fails, so the next call tries the lookup again.
	 */
	private static Activity sUnityPlayerActivity;

	/**
	 * Used by all three sign-in paths; both callbacks are replaced together by SetCallbacks.
	 */
	private static SignInCallback sSignInCallback;
	private static SignOutCallback sSignOutCallback;

	// Get the activity of the unity project so we have access to start new google play activities and activity context
	private static Activity unityPlayerActivity()
	{
		// Cache the reference to the unity activity
		if(sUnityPlayerActivity == null)
		{
			// Reflection means the Unity classes only need to be present at run time; on any
			// failure the trace is printed and null is returned.
			try
			{
				Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
				sUnityPlayerActivity = (Activity)unityPlayerClass.getField("currentActivity").get(null);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		return sUnityPlayerActivity;
	}

	public interface SignInCallback
	{
		public void Success(String playerId);
		public void Fail();
	}

	public interface SignOutCallback
	{
		public void Success();
		public void Fail();
	}

	public static void SetCallbacks(SignInCallback signInCallback, SignOutCallback signOutCallback)
	{
		sSignInCallback = signInCallback;
		sSignOutCallback = signOutCallback;
	}

	public static void SignIn()
	{
		// The work is posted to the UI thread, so SignIn returns at once and the outcome arrives
		// later through the callback.
		unityPlayerActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				Log.d(LOG_TAG, "Trying to sign in");

				GoogleSignInOptions signInOptions = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
				GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(unityPlayerActivity());

				// hasPermissions is false for a null account, so a user with no cached account
				// goes on to silent sign-in.
				if(GoogleSignIn.hasPermissions(account, signInOptions.getScopeArray()))
				{
					Log.d(LOG_TAG, "Already signed in");
					RetrievePlayer(account);
				}
				else
				{
					Log.d(LOG_TAG, "Trying silent sign in");
					GoogleSignInClient signInClient = GoogleSignIn.getClient(unityPlayerActivity(), signInOptions);
					// Tying the listener to the activity means it is dropped if the activity stops
					// before the task completes.
					signInClient.silentSignIn().addOnCompleteListener(unityPlayerActivity(), new OnCompleteListener<GoogleSignInAccount>()
					{
						@Override
						public void onComplete(@NonNull Task<GoogleSignInAccount> task) {

							if(task.isSuccessful())
							{
								Log.d(LOG_TAG, "Silent sign in success");
								RetrievePlayer(task.getResult());
							}
							else
							{
								Log.d(LOG_TAG, "Silent sign in fail, starting interactive sign in");
								// The interactive screen returns its result through
								// onActivityResult, which PGSActivity provides.
								unityPlayerActivity().startActivity(new Intent(unityPlayerActivity(), PGSActivity.class));
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Last step of every successful sign-in path. It fetches the current player for the given
	 * account and reports only the player id.
	 */
	private static void RetrievePlayer(GoogleSignInAccount account)
	{
		Log.d(LOG_TAG, "Retrieving Player");

		PlayersClient playersClient = Games.getPlayersClient(unityPlayerActivity(), account);
		playersClient.getCurrentPlayer().addOnCompleteListener(unityPlayerActivity(), new OnCompleteListener<Player>()
		{
			@Override
			public void onComplete(@NonNull Task<Player> task)
			{
				if(task.isSuccessful())
				{
					Player player = task.getResult();
					String playerId = player.getPlayerId();
					Log.d(LOG_TAG, "Player id " + playerId);
					sSignInCallback.Success(playerId);
				}
				else
				{
					Log.d(LOG_TAG, "Failed to get player info");
					sSignInCallback.Fail();
				}

			}
		});
	}

	/**
	 * This simply wraps the GoogleSignIn signout event internally so games can simply sign out via the API.
	 */
	public static void SignOut()
	{
		// Posted to the UI thread like SignIn; the outcome goes to the sign-out callback.
		unityPlayerActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Log.d(LOG_TAG, "Signing out");

				GoogleSignInClient client = GoogleSignIn.getClient(unityPlayerActivity(), GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
				client.signOut().addOnCompleteListener(unityPlayerActivity(), new OnCompleteListener<Void>()
				{
					@Override
					public void onComplete(@NonNull Task<Void> task)
					{
						if(task.isSuccessful())
						{
							Log.d(LOG_TAG, "Sign out success");
							sSignOutCallback.Success();
						}
						else
						{
							Log.d(LOG_TAG, "Sign out fail");
							sSignOutCallback.Fail();
						}
					}
				});
			}
		});
	}

	/**
	 * Hosts only the Google sign-in screen and finishes itself once it has handled that screen's
	 * result.
	 */
	public static class PGSActivity extends Activity
	{
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			Log.d(LOG_TAG, "PGSActivity created");

			// Auto starts pgs sign in (once: a recreated activity waits for the result of the screen already open)
			if(savedInstanceState == null)
			{
				GoogleSignInClient signInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
				// 123 is the request code that onActivityResult matches.
				startActivityForResult(signInClient.getSignInIntent(), 123);
			}
		}

		protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			super.onActivityResult(requestCode, resultCode, data);

			// Results with any other request code are ignored, and the activity stays open.
			if(requestCode == 123)
			{
				GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

				// A null result or any unsuccessful one, such as a cancelled screen, reports Fail
				// and skips the player lookup.
				if(result != null && result.isSuccess())
				{
					Log.d(LOG_TAG, "GoogleSignInResult SUCCESS");
					RetrievePlayer(result.getSignInAccount());
				}
				else
				{
					Log.d(LOG_TAG, "GoogleSignInResult FAIL");
					sSignInCallback.Fail();
				}

				// Runs for both outcomes, which returns the user to the Unity activity.
				finish();
			}
		}
	}
}
