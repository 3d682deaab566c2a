/*
 * Carries the parameters of an ad request: context, placement, dimension, listener, whether to
 * call back before assets are cached, and how many ads to request. The Builder takes the four core
 * values in its constructor, lets the two optional settings be chained, and build() copies
 * everything into a new instance.
 */
package com.elbelor.sdk.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elbelor.sdk.AdDimension;
import com.elbelor.sdk.AdListener;

import java.lang.ref.WeakReference;

public class AdRequestOptions {
	private Context context;
	private String placement;
	private AdDimension dimension;
	private AdListener listener;

	private boolean callbackBeforeCachingAssets;
	private int numberToRequest;

	@NonNull
	public Context getContext() {
		return context;
	}

	@NonNull
	public String getPlacement() {
		return placement;
	}

	@NonNull
	public AdDimension getDimension() {
		return dimension;
	}

	public void setCallbackBeforeCachingAssets(boolean callbackBeforeCachingAssets) {
		this.callbackBeforeCachingAssets = callbackBeforeCachingAssets;
	}

	public boolean isCallbackBeforeCachingAssets() {
		return callbackBeforeCachingAssets;
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public AdListener getListener() {
		return listener;
	}

	public void setNumberToRequest(int numberToRequest) {
		this.numberToRequest = numberToRequest;
	}

	public int getNumberToRequest() {
		return numberToRequest;
	}

	public static class Builder {
		/**
		 * The context is held weakly so a pending builder doesn't keep an Activity alive.
		 */
		private final WeakReference<Context> contextRef;
		private final String placement;
		private final AdDimension dimension;
		private final AdListener listener;
		/**
		 * Defaults: no callback before caching, and one ad per request.
		 */
		private boolean callbackBeforeCachingAssets = false;
		private int numberToRequest = 1;

		// context : 1
		// placement : 2
		// dimension : 3
		// listener : 4

		public Builder(@NonNull Context context, @NonNull String placement, @NonNull AdDimension dimension, @Nullable AdListener listener) {
			this.contextRef = new WeakReference<Context>(context);
			this.placement = placement;
			this.dimension = dimension;
			this.listener = listener;
		}
		
		public Builder callbackBeforeCachingAssets(boolean callback) {
			this.callbackBeforeCachingAssets = callback;
			return this;
		}

		public Builder numberToRequest(int number) {
			this.numberToRequest = number;
			return this;
		}

		public AdRequestOptions build() {
			AdRequestOptions result = new AdRequestOptions();
			// Copies whatever the weak reference holds at build time; if the context has already
			// been collected, this is null.
			result.context = this.contextRef.get();
			result.placement = this.placement;
			result.dimension = this.dimension;
			result.setCallbackBeforeCachingAssets(this.callbackBeforeCachingAssets);
			result.setListener(this.listener);
			// The listener and the two optional settings go through setters, so they can still be
			// changed on the built options.
			result.setNumberToRequest(this.numberToRequest);

			return result;
		}
	}
}
