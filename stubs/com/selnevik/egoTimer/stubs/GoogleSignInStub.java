package com.selnevik.egoTimer.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Stands in for Google's sign-in screen (Play services' account chooser behind play-services-auth's
 * SignInHubActivity), which this machine lacks: started with the intent of
 * GoogleSignInClient.getSignInIntent(), it signs in the device's first Google account and hands
 * back, in the result extras GoogleSignIn.getSignedInAccountFromIntent reads, that account with a
 * new ID token; with no Google account on the device the sign-in is cancelled.
 */
public class GoogleSignInStub extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unlike Google's sign-in, no chooser is shown: the first account is taken, with a random
		// UUID as its ID token.
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		if (accounts.length == 0) {
			setResult(RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", Status.RESULT_CANCELED));
		} else {
			Intent result = new Intent();
			result.putExtra("googleSignInAccount", signedIn(accounts[0].name, UUID.randomUUID().toString()));
			result.putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
			setResult(RESULT_OK, result);
		}
		finish();
	}

	/** The account as Play services sends it: its parcel, with the email as id and display name. */
	private static GoogleSignInAccount signedIn(String email, String idToken) {
		Parcel p = Parcel.obtain();
		int header = SafeParcelWriter.beginObjectHeader(p);
		SafeParcelWriter.writeInt(p, 1, 3);
		SafeParcelWriter.writeString(p, 2, email, false);
		SafeParcelWriter.writeString(p, 3, idToken, false);
		SafeParcelWriter.writeString(p, 4, email, false);
		SafeParcelWriter.writeString(p, 5, email, false);
		SafeParcelWriter.writeLong(p, 8, System.currentTimeMillis() / 1000 + 3600);
		SafeParcelWriter.writeString(p, 9, email, false);
		SafeParcelWriter.writeTypedList(p, 10, new ArrayList<Scope>(), false);
		SafeParcelWriter.finishObjectHeader(p, header);
		p.setDataPosition(0);
		GoogleSignInAccount account = GoogleSignInAccount.CREATOR.createFromParcel(p);
		p.recycle();
		return account;
	}
}
