/*
 * Implements the account authenticator that AccountManager calls for the app's account type.
 * Requests that need the user answer with a Bundle whose KEY_INTENT opens CloudLogin, passing the
 * username, the token type and, except in updateCredentials, the AccountAuthenticatorResponse so
 * the login screen can send the result back. Credentials are judged against the password
 * AccountManager keeps for the account, and that same password is handed out as the auth token.
 */
package com.selnevik.egoTimer.Cloud;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class CloudAuthenticator extends AbstractAccountAuthenticator {
	Context context;

	public CloudAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response,
			String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options)
			throws NetworkErrorException {

		// Adding an account always needs user input, so no account is created here; the login
		// screen receives the response object to finish the request.
		final Intent intent = new Intent(context, CloudLogin.class);
		intent.putExtra("authtokenType", authTokenType);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
				response);
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle options) throws NetworkErrorException {
		// With a password in options the check runs without UI and returns only
		// KEY_BOOLEAN_RESULT; without one the user is sent to the login screen in confirm mode.
		if (options != null && options.containsKey(AccountManager.KEY_PASSWORD)) {
			final String password = options
					.getString(AccountManager.KEY_PASSWORD);
			final boolean verified = checkCredentials(account.name, password);
			final Bundle result = new Bundle();
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, verified);
			return result;
		}
		final Intent intent = new Intent(context, CloudLogin.class);
		intent.putExtra("username", account.name);
		intent.putExtra("confirmCredentials", true);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
				response);
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	/**
	 * Looks the account up again by name and the fixed account type and requires an exact,
	 * case-sensitive match with its stored password; a null name, password or stored password
	 * gives false.
	 */
	private boolean checkCredentials(String username, String password) {
		// Compare against the password stored with the account
		if (username == null || password == null) {
			return false;
		}
		final AccountManager am = AccountManager.get(context);
		final String stored = am.getPassword(new Account(username,
				"com.selnevik.egoTimer.account"));
		return stored != null && stored.equals(password);
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
			String accountType) {
		// Editing properties is not supported and always throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options)
			throws NetworkErrorException {

		// If the caller requested an authToken type we don't support, then
		// return an error
		if (!authTokenType.equals("com.selnevik.egoTimer.authtoken")) {
			// Any other token type gets an error Bundle instead of a token or a login intent.
			final Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ERROR_MESSAGE,
					"invalid authTokenType");
			return result;
		}

		// Extract the password from the Account Manager and check it; the
		// password itself is returned as the AuthToken.
		final AccountManager am = AccountManager.get(context);

		final String password = am.getPassword(account);
		if (password != null) {

			// Both values come from getPassword for the same name and type, so this passes for any
			// non-null stored password; only a missing password reaches the login prompt.
			final boolean verified = checkCredentials(account.name, password);

			if (verified) {
				final Bundle result = new Bundle();
				result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
				result.putString(AccountManager.KEY_ACCOUNT_TYPE,
						"com.selnevik.egoTimer.account");
				result.putString(AccountManager.KEY_AUTHTOKEN, password);
				return result;
			}
		}

		// If we get here, then we couldn't access the user's password - so we
		// need to re-prompt them for their credentials. We do that by creating
		// an intent to display the login screen.
		final Intent intent = new Intent(context, CloudLogin.class);
		intent.putExtra("username", account.name);
		intent.putExtra("authtokenType", authTokenType);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
				response);
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// Only the app's own token type has a label; any other type gets null.
		if (authTokenType.equals("com.selnevik.egoTimer.authtoken"))
			return "MY LABEL";
		else
			return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
			Account account, String[] features) {
		final Bundle result = new Bundle();
		// No features are supported, so every feature query answers false.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options) {
		final Intent intent = new Intent(context, CloudLogin.class);
		intent.putExtra("username", account.name);
		intent.putExtra("authtokenType", authTokenType);
		intent.putExtra("confirmCredentials", false);
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

}
