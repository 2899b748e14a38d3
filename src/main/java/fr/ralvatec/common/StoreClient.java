package fr.ralvatec.common;

import android.app.Activity;

// Interface that the caller of the store must implement.
interface StoreClient
{
	// Hello. Who are you?
	Activity getActivity();

	// The public key hack thing.
	String getPublicKey();

	// Notification of the result of a purchase request.
	int purchaseResult(int eResult, String itemIdVerify);
}
