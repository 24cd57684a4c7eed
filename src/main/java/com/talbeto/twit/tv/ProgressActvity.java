/*
 * Runs one account or feed operation chosen by the "action" extra, shows a wait message while it
 * runs, and returns a result code to the calling activity. Each listener reaches the activity
 * through static fields set in onCreate, so those must be assigned before any request starts.
 * Results are PROCESS_COMPLETE_DISPLAY_ALERT_ID, with "message" and "title" extras for errors or
 * notices, and PROCESS_COMPLETE_ID after a successful feed load or when an access token exists.
 */
package com.talbeto.twit.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.talbeto.twit.APGInAppPurchaseManager;
import com.talbeto.twit.TALBETOAppSettings;
import com.talbeto.twit.APGServiceManagerAsyncListner;
import com.talbeto.twit.APGServiceManagerSignUpAsyncListner;
import com.talbeto.twit.ConstantValues;
import com.talbeto.twit.HelperMethods;
import com.talbeto.twit.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgressActvity extends Activity {
	TextView mTextView_SyncStatus;

	/**
	 * Static so the static account-deletion listener can use them; each onCreate replaces them
	 * with the current instance.
	 */
	private static Context myContext;
	private static Activity myActiviy;
	private static TALBETOAppSettings mAppSettings;

	 /**
	  * Shared by sign-in, sign-up and forgot-password, which all report through the same issues,
	  * message and token checks.
	  */
	 APGServiceManagerSignUpAsyncListner mMySyncListener = new APGServiceManagerSignUpAsyncListner() {

		 //handle error
		 @Override
		 public void onRequestCompleted(final String message, final JSONArray issues, final Boolean emailnotverified ) {
			 // Posting to the main looper puts setResult and finish on the UI thread, whichever
			 // thread delivers the callback.
			 Handler handler = new Handler(Looper.getMainLooper());

			 handler.post(new Runnable() {
				 @Override
				 public void run() {
					 // update UI

					 if (issues != null) {
						 // Example: issues ["Bad email", "Short password"] give the sign-in issues
						 // label, a colon, then "1. Bad email" and "2. Short password" on indented
						 // lines.
						 String msg = myActiviy.getText(R.string.signinissues) + ":\n";
						 for (int i=0; i<issues.length(); i++) {
							 try {
								 msg += "\n   "+(i+1)+". "+issues.getString(i);
							 } catch (JSONException e) {
								 e.printStackTrace();
							 }
						 }

						 final Intent intent = new Intent();
						 intent.putExtra("message", msg);
						 intent.putExtra("title", myActiviy.getText(R.string.account) + "");
						 // Result PROCESS_COMPLETE_DISPLAY_ALERT_ID carries a message and a title for the
						 // caller to display.
						 myActiviy.setResult(ConstantValues.PROCESS_COMPLETE_DISPLAY_ALERT_ID, intent);
						 myActiviy.finish();

					 } else if (message != null) {
						 final Intent intent = new Intent();
						 intent.putExtra("message", message);
						 intent.putExtra("title", myActiviy.getText(R.string.account) + "");
						 myActiviy.setResult(ConstantValues.PROCESS_COMPLETE_DISPLAY_ALERT_ID, intent);
						 myActiviy.finish();

					 }


					 if (emailnotverified) {
						 //An unverified e-mail is not handled here
					 }


					 // This check runs independently of the branches above, so an existing access
					 // token also sets result PROCESS_COMPLETE_ID.
					 if (HelperMethods.hasAccessToken()) {
						 final Intent intent = new Intent();
						 myActiviy.setResult(ConstantValues.PROCESS_COMPLETE_ID, intent);
						 myActiviy.finish();
					 }

				 }
			 });

		 }

		 // The start, nothing-returned and exception callbacks post empty work, so the activity
		 // stays open with its wait message and no result.
		 @Override
		 public void onBeforeRequestStarts() {
			 Handler handler = new Handler(Looper.getMainLooper());

			 handler.post(new Runnable() {
				 @Override
				 public void run() {
				 }
			 });
		 }

		 @Override
		 public void onNothingReturned() {
			 Handler handler = new Handler(Looper.getMainLooper());

			 handler.post(new Runnable() {
				 @Override
				 public void run() {
				 }
			 });
		 }

		 @Override
		 public void onException(Exception ex) {
			 Handler handler = new Handler(Looper.getMainLooper());

			 handler.post(new Runnable() {
				 @Override
				 public void run() {
				 }
			 });
		 }
	 };

	/**
	 * Used only for account deletion; unlike mMySyncListener, it ignores issues and finishes on
	 * nothing returned or an exception without setting a result, so the caller sees the default
	 * canceled result.
	 */
	static APGServiceManagerSignUpAsyncListner mMySyncListenerAccountDelete = new APGServiceManagerSignUpAsyncListner() {

		//handle error
		@Override
		public void onRequestCompleted(final String message, final JSONArray issues, Boolean emailNotVerified) {
			Handler handler = new Handler(Looper.getMainLooper());

			handler.post(new Runnable() {
				@Override
				public void run() {
					// update UI
					if (message != null) {
						final Intent intent = new Intent();
						intent.putExtra("message", message);
						intent.putExtra("title", myActiviy.getText(R.string.account) + "");
						myActiviy.setResult(ConstantValues.PROCESS_COMPLETE_DISPLAY_ALERT_ID, intent);
						myActiviy.finish();
					}


				}
			});
		}

		@Override
		public void onBeforeRequestStarts() {
			Handler handler = new Handler(Looper.getMainLooper());

			handler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
		}

		@Override
		public void onNothingReturned() {
			Handler handler = new Handler(Looper.getMainLooper());

			handler.post(new Runnable() {
				@Override
				public void run() {
					// update UI

					myActiviy.finish();
				}
			});
		}

		@Override
		public void onException(Exception ex) {
			Handler handler = new Handler(Looper.getMainLooper());

			handler.post(new Runnable() {
				@Override
				public void run() {
					// update UI

					myActiviy.finish();
				}
			});
		}
	};

	/**
	 * The feed is stored in MainFragment's static fields and the products are pushed to the
	 * purchase manager before result PROCESS_COMPLETE_ID is set.
	 */
	private APGServiceManagerAsyncListner mMyFeedSyncListener = new APGServiceManagerAsyncListner() {
		@Override
		public void onRequestCompleted(final String action, final JSONArray liveVideo, final JSONArray liveAudio, final JSONArray latest, final JSONArray shows, final JSONObject settings, final JSONArray products) {


			Handler handler = new Handler(Looper.getMainLooper());

			handler.post(new Runnable() {
				@Override
				public void run() {
					// update UI

					MainFragment.mLiveVideo = liveVideo;
					MainFragment.mLiveAudio = liveAudio;
					MainFragment.mLatest = latest;
					MainFragment.mShows = shows;
					MainFragment.mSettings = settings;
					MainFragment.mProducts = products;

					//Update the inApp Purchases
					APGInAppPurchaseManager.updatePorductMetaData(MainFragment.mProducts);

					// The result is set only after the static fields and product metadata are
					// updated, so they are in place before the caller receives it.
					final Intent intent = new Intent();
					myActiviy.setResult(ConstantValues.PROCESS_COMPLETE_ID, intent);
					myActiviy.finish();

				}
			});
		}

		@Override
		public void onBeforeRequestStarts() {
		}

		// Unlike onRequestCompleted, these two finish directly on the delivering thread and set no
		// result, leaving the default canceled code.
		@Override
		public void onNothingReturned() {
			myActiviy.finish();
		}

		@Override
		public void onException(Exception ex) {
			myActiviy.finish();
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress);

		// The settings and static references are assigned before any request below, since every
		// listener reads them.
		mAppSettings = new TALBETOAppSettings(this);
		myContext = this;
		myActiviy = this;

		mTextView_SyncStatus = (TextView)  findViewById(R.id.TextView_SyncStatus);

        Bundle extras = getIntent().getExtras();
        // One action runs per launch; a missing or unrecognized action starts nothing and leaves
        // the wait screen open.
        if (extras.containsKey("action")) {
            if (extras.getString("action").equals("signin")) {
				mTextView_SyncStatus.setText(R.string.loginpleasewait);

                String uid = extras.getString("uid");
                String pwd = extras.getString("pwd");

				//Do sign in
				HelperMethods.signInAction(myContext, mAppSettings, uid, pwd, mMySyncListener);




            } else if (extras.getString("action").equals("kActionLogOut")) {
				// Logout is the only action that ends through mMyFeedSyncListener, so its success
				// returns PROCESS_COMPLETE_ID once the feed is reloaded.
				mTextView_SyncStatus.setText(R.string.logoutpleasewait);

                //Wipe the access token and then get the feed.
                HelperMethods.cleanUpCachedAccountInfo(myContext);

				//Wipe the receipt history
				APGInAppPurchaseManager.clearReceiptHistory();
				//Update the main feed
				HelperMethods.sendServiceRequest(myContext, mAppSettings, "FeedAndExtras", "FeedAndExtras", mMyFeedSyncListener, mAppSettings.getBookmarkJSON());



            } else if (extras.getString("action").equals("signup")) {
				mTextView_SyncStatus.setText(R.string.createaccountpleasewait);

                // Both pairs, email and password with their confirmations, are passed on as given;
                // this screen does no comparison of its own.
                String fname = extras.getString("fname");
                String lname = extras.getString("lname");
                String email = extras.getString("email");
                String emailconfirm = extras.getString("emailconfirm");
                String pwd = extras.getString("pwd");
                String pwdconfirm = extras.getString("pwdconfirm");


				//Do sign up
				HelperMethods.signUpAction(myContext, mAppSettings,  fname,  lname,  email,  emailconfirm, pwd, pwdconfirm, mMySyncListener);




            } else  if (extras.getString("action").equals("startaccountdelete")) {
				// Deletion uses the static mMySyncListenerAccountDelete, whose only alert comes
				// from a returned message.
				mTextView_SyncStatus.setText(R.string.requestaccountdeletepleasewait);

				//Request account deletion
				HelperMethods.requestAccountDeletion(myContext, mAppSettings, mMySyncListenerAccountDelete);

			} else if (extras.getString("action").equals("kForgotPasswordAction")) {
				// Forgot-password shows no status text and reuses the sign-in listener, so its
				// message comes back as result PROCESS_COMPLETE_DISPLAY_ALERT_ID.
				mTextView_SyncStatus.setText("");

				String emailAddress = extras.getString("email");
				HelperMethods.forgotPasswordAction(myContext, mAppSettings, emailAddress, mMySyncListener);
			}
        }

	}

}
