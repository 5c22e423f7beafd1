package com.selnevik.egoTimer.Helpers;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import com.selnevik.egoTimerLight.R;

import java.util.concurrent.Executor;

/**
 * Confirms the user with the device's fingerprint or face unlock (More's sync switch). Devices
 * before Android 10, or without enrolled biometrics, cannot authenticate.
 */
public class BiometricHelper {

	private final Context context;
	private final Executor executor;

	public BiometricHelper(Context context, Executor executor) {
		this.context = context;
		this.executor = executor;
	}

	public boolean canAuthenticate() {
		// BiometricManager and its argument-less canAuthenticate exist from Android 10 (Q) on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return false;
		}
		BiometricManager manager = context.getSystemService(BiometricManager.class);
		return manager != null && manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
	}

	/**
	 * Runs onSuccess when the user is recognised, onFailure when the prompt ends otherwise.
	 */
	public void authenticate(final Runnable onSuccess, final Runnable onFailure) {
		BiometricPrompt prompt = new BiometricPrompt.Builder(context)
				.setTitle(context.getString(R.string.sync_data))
				.setNegativeButton(context.getString(R.string.Cancel), executor, (dialog, which) -> onFailure.run())
				.build();
		// The CancellationSignal is not kept, so the prompt can't be cancelled from code. An
		// unrecognised finger or face only calls onAuthenticationFailed, which is not overridden,
		// so the prompt stays open for another try.
		prompt.authenticate(new CancellationSignal(), executor, new BiometricPrompt.AuthenticationCallback() {
			@Override
			public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
				onSuccess.run();
			}

			@Override
			public void onAuthenticationError(int errorCode, CharSequence errString) {
				// Any error ends in onFailure, including the user dismissing the prompt.
				onFailure.run();
			}
		});
	}
}
