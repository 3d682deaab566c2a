/*
 * Wraps an enum of error codes. Each code carries a fixed message set in its constructor and
 * returned unchanged by getErrorMessage.
 */
package com.elbelor.sdk;

public class Error {
	public enum ErrorCode {

		VPErrorTypeUnknown("Unknown Error"),

		VPErrorTypeNotInitialized("Not Initialized"),
	
		VPErrorTypeEmptyInterstitial("No Interstitial"),
	
		VPErrorTypeOpenedInterstitialExists("Interstitial already opened"),
	
		VPErrorTypeCachedInterstitialExists("Interstitial already cached"),
	
		VPErrorTypeExpiredInterstitial("Cached Interstitial has expired"),
	
		VPErrorTypeInvalidOrientation("No Interstitial on current orientation"),

		VPErrorTypeRequestedTooSoon("Requesting ads with same placement too soon"),
	
		VPErrorTypeCanceledByHandler("Canceled by BeforeOnReadyHandler"),
	
		VPErrorTypeBitmapLoadFailed("Bitmap load failed for native interstitial"),
	
		VPErrorTypeServerError("Server does not respond");
		
		/**
		 * Assigned only in the constructor, so each constant's message never changes after
		 * creation.
		 */
		private String errorMessage;
		
		private ErrorCode(String msg) {
			this.errorMessage = msg;
		}
		
		/**
		 * Returns the text given in the constant's declaration, e.g. "Server does not respond" for
		 * VPErrorTypeServerError.
		 */
		public String getErrorMessage() {
			return errorMessage;
		}
		
	}
}
