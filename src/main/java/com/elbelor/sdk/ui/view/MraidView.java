/*
 * Shows an HTML ad in a WebView and links the page to native code in both directions. When the
 * page navigates to a mraid: URL, the embedded client catches it and treatCommand runs the native
 * action named by the URL host. That action reports to the listener or the core, and the page's
 * mraidbridge is then told the call is complete. Any other URL is handed to an external app chosen
 * from the activities that can resolve it. Calls from native code into the page go through
 * runAfterLoad, which holds them until onPageFinished marks the page loaded and runs the queue.
 * Touch handling records where a tap starts, so it can tell taps from drags and replace a drag or
 * an intercepted tap with a synthetic touchcancel.
 */
package com.elbelor.sdk.ui.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.VideoView;

import com.elbelor.sdk.SafeRunnable;
import com.elbelor.sdk.VPExceptionHandler;
import com.elbelor.sdk.VPPurchase;
import com.elbelor.sdk.VPReward;
import com.elbelor.sdk.VPVideoActivity;
import com.elbelor.sdk.VPWebViewClient;
import com.elbelor.sdk.ElbeLor;
import com.elbelor.sdk.ElbeLorCore;
import com.elbelor.sdk.VideoAdListener;
import com.elbelor.sdk.util.DipUtils;
import com.elbelor.sdk.util.IntentUtils;
import com.elbelor.sdk.util.QueryParamMap;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;
import com.elbelor.sdk.util.vphttpclient.VPHttpClient;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MraidView extends WebView {
	protected static final String TAG = "MraidView";
	
	/**
	 * Script calls asked for before the page has finished loading; executePendingTasks runs them
	 * in order and then empties the list.
	 */
	private ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();
	
	/**
	 * Set only in onPageFinished, and only while a listener is set; loadAdHtml resets it so calls
	 * made for the next page wait again.
	 */
	private boolean loaded = false;
	
	private boolean vimpRequested = false;
	
	/**
	 * -100 means no tap is in progress; real coordinates in dip are never negative, so every check
	 * uses >= 0 to test for a live tap.
	 */
	private float touchStartX = -100;
	private float touchStartY = -100;
	
	private TextAdResizeListener textAdResizeListener;
	private HashMap<String, String> textAdStyle;
	
	public interface TextAdResizeListener {
		void resizeRequested(int width, int height);
	}

	/**
	 * toString gives the lowercase word passed to the page's changeActivityType function.
	 */
	public static enum ActivityType {
		Inactive ("inactive"),
		Paused ("paused"),
		Active ("active");

		private String value;

		ActivityType(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}
	
	protected MraidViewListener listener;
	/**
	 * A weak reference, so this view does not keep the core from being garbage collected; getCore
	 * returns null once it has been collected.
	 */
	private WeakReference<ElbeLorCore> coreRef;
	protected String placement;
	protected int videoRotatedAngle = 0;
	protected VideoAdListener videoAdListener;
	
	protected VPWebViewClient client = new VPWebViewClient(this, getContext()) {

		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlstr) {
            URI uri;
            try {
            	VPLog.d(MraidView.TAG, "shouldOverrideUrlLoading : " + urlstr);
                uri = new URI(urlstr);
            } catch (URISyntaxException e) {
                VPLog.v(MraidView.TAG, "URISyntaxException");
                VPExceptionHandler.report(e);
                // A URL that cannot be parsed is left for the WebView to load.
                return false;
            }
            
            boolean overrided = false;
            if ("mraid".equals(uri.getScheme())) {
            	VPLog.v(MraidView.TAG, "mraid " + uri.getRawQuery());
                QueryParamMap param = new QueryParamMap(uri.getRawQuery());
                VPLog.v(MraidView.TAG, "MraidView.treatCommand : " + urlstr);
                // treatCommand always returns true, so no mraid: URL is ever loaded as a page.
                overrided = MraidView.this.treatCommand(uri.getHost(), param);
            } else {
            	overrided = openUrl(urlstr);
            }
            
            return overrided;
		}
		
		private boolean isVideoExtension(String url) {
			return url.endsWith(".mov") || url.endsWith(".avi")
					|| url.endsWith(".mpg") || url.endsWith(".mpeg")
					|| url.endsWith(".wmv") || url.endsWith(".wma")
					|| url.endsWith(".mp4") || url.endsWith(".3gp");
		}
		
		private boolean openUrl(String urlstr) {
			// Returns false for about:blank or when no activity can handle the intent, which lets
			// the WebView load the URL; otherwise the URL is launched externally and true is
			// returned.
			boolean overrided = true;
			
			if(urlstr.startsWith("about:blank")) {
				overrided = false;
			} else {
				String googlePlayStorePrefix = "https://play.google.com/store/apps/details";
				if(urlstr.startsWith(googlePlayStorePrefix)) {
					urlstr = "market://details" + urlstr.substring(googlePlayStorePrefix.length());
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlstr));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				
				if(isVideoExtension(urlstr))
					intent.setDataAndType(Uri.parse(urlstr), "video/*");
				
				if (!IntentUtils.isIntentSafe(MraidView.this.getContext(), intent)) {
					overrided = false;
				} else {
					PackageManager manager = MraidView.this.getContext().getPackageManager();
					List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
					int defaultBrowserIndex = -1;
					int infoLength = infos.size();
					
					// An activity marked isDefault always wins, and a later one replaces an
					// earlier one; a com.android package is taken only while nothing has been
					// picked yet.
					for(int i = 0 ; i != infoLength ; ++i) {
						ResolveInfo info = infos.get(i);
						String pkg = info.activityInfo.packageName;
						if(info.isDefault || (defaultBrowserIndex == -1 && pkg.contains("com.android"))) {
							defaultBrowserIndex = i;
						}
					}
					
					if(defaultBrowserIndex == -1)
						defaultBrowserIndex = infos.size() - 1; // last one as default!
					try {
						ResolveInfo defaultApp = infos.get(defaultBrowserIndex);
						String defaultAppActivityPackageName = defaultApp.activityInfo.packageName;
						String defaultAppActivityName = defaultApp.activityInfo.name;
						// If choosing a component fails, the intent still goes out without a
						// component, and the system resolves it.
						intent.setComponent(new ComponentName(defaultAppActivityPackageName, defaultAppActivityName));
					} catch(Throwable t) {
						t.printStackTrace();
						VPExceptionHandler.report(t);
					}
					
					try {
						// Launched through a PendingIntent built from this view's context;
						// failures are only reported, and the method still returns true.
						PendingIntent sender = PendingIntent.getActivity(MraidView.this.getContext(), 0, intent, 0);
						sender.send();
                    } catch (Throwable t) {
						t.printStackTrace();
						VPExceptionHandler.report(t);
                    }
				}
			}
			
			return overrided;
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			VPLog.v(MraidView.TAG, "LOAD RESOURCE : " + url);
			super.onLoadResource(view, url);
		}

        @Override
        public void onPageFinished(WebView view, String url) {
            VPLog.v(MraidView.TAG, "MraidView.onPageFinished");
            super.onPageFinished(view, url);

            // Without a listener the page never counts as loaded, so queued script calls stay
            // pending.
            if(MraidView.this.listener != null) {
            	MraidView.this.loaded = true;
            	// Queued calls run before onShowStatus, so the page already has them applied when
            	// the listener is told it is showing.
            	MraidView.this.executePendingTasks();
            	MraidView.this.listener.onShowStatus();
            }
            VPLog.v(MraidView.TAG, "LOAD PAGE FINISHED : " + url);
        }
    };

	private WebChromeClient chromeClient = new WebChromeClient();

	public MraidView(Context context) {
		super(context);
	}

    public MraidView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MraidView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

	/**
	 * Only this constructor calls init; the other three leave settings and clients at WebView
	 * defaults and set no core, placement or listener.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public MraidView(ElbeLorCore core, Context context, String placement, int videoRotatedAngle,
                     MraidViewListener listener) {
		super(context);
		this.coreRef = new WeakReference<ElbeLorCore>(core);
        this.placement = placement;
		this.videoRotatedAngle = videoRotatedAngle;
		init();
		this.listener = listener;
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.setBackgroundColor(getResources().getColor(android.R.color.transparent, null));
        } else {
            this.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
		
		// Consuming the long press stops the WebView's default long-press handling, such as text
		// selection.
		this.setOnLongClickListener(new View.OnLongClickListener() {				
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		this.setLongClickable(false);
	}
	
	public void setOnVideoAdListener(VideoAdListener videoAdListener) {
		this.videoAdListener = videoAdListener;
	}
	
	public void setOnViewListener(MraidViewListener listener) {
        this.listener = listener;
	}
	
	public void setOnTextAdResizeListener(TextAdResizeListener listener) {
		this.textAdResizeListener = listener;
	}
	
	public boolean getVimpRequested() {
		return vimpRequested;
	}
	
	public void setTextAdStyle(HashMap<String, String> textAdStyle) {
		this.textAdStyle = textAdStyle;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Coordinates are converted to dip so that the 10 dip tap tolerance and the coordinates
		// injected into the page do not depend on screen density.
		int action = event.getActionMasked();
		float x = DipUtils.convertPixelToCurrentDip(event.getX());
		float y = DipUtils.convertPixelToCurrentDip(event.getY());
		switch(action) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			touchStartX = -100;
			touchStartY = -100;
			break;
		case MotionEvent.ACTION_DOWN:
			touchStartX = x;
			touchStartY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchStartX >= 0 && touchStartY >= 0) {
				// Squared distance is compared with 10 squared to avoid a square root; for example
				// a move of 6 and 8 dip gives 36 + 64 = 100, which turns the gesture into a drag.
				float distance = (Math.abs(touchStartX - x) * Math.abs(touchStartX - x)) + (Math.abs(touchStartY - y) * Math.abs(touchStartY - y));
				if(distance >= (10 * 10)) {		// 10 DIP
					touchStartX = -100;
					touchStartY = -100;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// A drag or cancelled gesture ends with touchcancel dispatched into the page, and the
			// event is consumed so the WebView never sees the release as a click.
			if(touchStartX < 0 || touchStartY < 0) {
				executeTouchScript("touchcancel", x, y);
				return true;
			}
			// The listener may take the tap over; the page then gets touchcancel instead of the
			// click.
			if(listener != null && listener.shouldOverrideClickEvent(event)) {
				executeTouchScript("touchcancel", x, y);
				touchStartX = -100;
				touchStartY = -100;
				return true;
			}
			touchStartX = -100;
			touchStartY = -100;
			break;
		}
		return super.onTouchEvent(event);
	}
	
	protected void runAfterLoad(Runnable task) {
		if(loaded)
			task.run();
		else
			pendingTasks.add(task);
	}
	
	private void executePendingTasks() {
		VPLog.d(TAG, "executePendingTasks");
		for(Runnable runnable : pendingTasks) {
			runnable.run();
		}
		pendingTasks.clear();
	}
	
	/**
	 * The generated script builds a mouse event at (x, y), truncated to whole dip, and follows
	 * elementFromPoint into nested frame documents. At each level it subtracts the frame's
	 * offsets, so the event is sent to the innermost element under the point.
	 */
	private void executeTouchScript(String ename, final float x, final float y) {
		String touchScript = String.format(Locale.getDefault(),
			"(function() {\n"
			+ "var evt = document.createEvent('MouseEvents');\n"
			+ "var ename = '%s';\n"
			+ "var x = %d;\n"
			+ "var y = %d;\n"
			+ "evt.initMouseEvent(ename, true, true, window, 1, x, y, x, y, false, false, false, false, 0, null);\n"
			+ "var d = document;\n"
			+ "var e = d.elementFromPoint(x,y);\n"
			+ "while(e.contentDocument) {\n"
			+ "    var ep = e;\n"
			+ "    var offsets = '';\n"
			+ "    while(ep && ep != d) {\n"
			+ "        x -= parseInt(ep.offsetLeft);\n"
			+ "        y -= parseInt(ep.offsetTop);\n"
			+ "        offsets += ep.tagName + '-' + ep.offsetTop + ',';\n"
			+ "        ep = ep.offsetParent;\n"
			+ "    }\n"
			+ "    d = e.contentDocument;\n"
			+ "    e = d.elementFromPoint(x,y);\n"
			+ "}\n"
			+ "e.dispatchEvent(evt);\n"
			+ "})();",
			ename, (int)x, (int)y);
		final String touchScriptFinal = touchScript;
		runAfterLoad(new Runnable() {
			@Override
			public void run() {
				client.callJavascript(touchScriptFinal);
			}
		});
	}
	
	@JavascriptInterface
	public void checkReady(String eventResult) {
		VPLog.v(TAG, "checkReady:" + eventResult);
	}

	/**
	 * Names that match no case do nothing here but still trigger nativeCallComplete, so the page
	 * gets an answer to every command.
	 */
	private boolean treatCommand(String eventName, final QueryParamMap query) {
		switch (eventName) {
			case "open":
				executeOpen(query);
				break;
			case "inAppPurchase":
				executeInAppPurchase(query);
				break;
			case "reward":
				executeReward(query);
				break;
			case "close":
				executeClose(query);
				break;
			case "viewableImpression":
				executeViewableImpression(query);
				break;
			case "blockCampaign":
				blockCampaign(query);
				break;
			case "blockContent":
				blockContent(query);
				break;
			case "trackAsk":
           		executeTrackAsk(query);
                break;
			case "trackUrl":
        		executeTrackUrl(query);
        		break;
			case "openVideo":
				executeOpenVideo(query);
				break;
			case "customAction":
				executeCustomAction(query);
				break;
			case "notifyTextAdOpened":
				executeNotifyTextAdOpened(query);
				break;
			case "requestToResizeTextAd":
				executeRequestToResizeTextAd(query);
				break;
		}
		
		fireNativeCallCompleteEvent(eventName);
        return true;
	}

	private void executeRequestToResizeTextAd(QueryParamMap query) {
		// Width and height arrive in dip from the page and are converted to pixels before the
		// listener receives them.
		int width = query.getInt("width");
		int height = query.getInt("height");
		
		// value in JS file is measured by DIP.
		width = DipUtils.convertDipToPixel(width);
		height = DipUtils.convertDipToPixel(height);
		
        if (textAdResizeListener != null) {
        	textAdResizeListener.resizeRequested(width, height);
        }
	}

	private void executeNotifyTextAdOpened(QueryParamMap query) {
		HashMap<String, String> style = textAdStyle;
		// With no style set, an empty object "{}" is passed to the page.
		if(style == null)
			style = new HashMap<String, String>();
		final String styleJSON = new JSONObject(style).toString();
		
        runAfterLoad(new SafeRunnable() {
            @Override
            protected void runInternal() {
                // The script checks that each mraidbridge member exists before calling it, so a
                // page without the bridge does not throw.
                MraidView.this.client.callJavascript("mraidbridge && mraidbridge.styleAndDisplayTextAd && mraidbridge.styleAndDisplayTextAd(" + styleJSON + ");");
            }
        });
	}

	private void executeCustomAction(QueryParamMap query) {
		String action = query.get("action");
		HashMap<String, String> p = new HashMap<String, String>();
		if (query.containsKey("params")) {
			// params is a comma-separated list of URL-encoded key=value pairs. For example
			// "a=1,b%3D=2" gives a→1 and "b="→2. A pair without '=' is skipped, and anything after
			// a second '=' is dropped.
			if (query.get("params") != null && query.get("params").length() > 0) {
				String[] param = query.get("params").split(",");
				for (String s : param) {
					try {
						String[] kv = s.split("=");
						if (kv.length < 2)
							continue;
						String k = URLDecoder.decode(kv[0], "UTF-8");
						String v = URLDecoder.decode(kv[1], "UTF-8");
						p.put(k, v);
					} catch (UnsupportedEncodingException e) {
					}
				}
			}
		}
		ElbeLor.CustomActionHandler customActionHandler = ElbeLor.getInstance().getCustomActionHandler();
		if (customActionHandler != null) {
			customActionHandler.customAction(action, p);
		}
	}
	
	private void executeOpenVideo(QueryParamMap query) {
		executeTrackAsk(query);
		
		String videoUrl = query.get("videoUrl");
		String videoWatchAsk = query.get("videoWatchAsk");
		String contentSeq = query.get("contentSeq");
		// closeOnComplete defaults to true unless the page sends "false"; closeOnAbort and
		// closeOnCancel default to false unless it sends "true".
		boolean closeOnComplete = !StringUtils.isSame(query.get("closeOnComplete"), "false");
		boolean closeOnAbort = StringUtils.isSame(query.get("closeOnAbort"), "true");
		boolean closeOnCancel = StringUtils.isSame(query.get("closeOnCancel"), "true");
		
		VPVideoActivity.validateAndInvoke(this, getContext(), placement, videoUrl, videoWatchAsk, contentSeq,
				videoRotatedAngle, closeOnComplete, closeOnAbort, closeOnCancel, videoAdListener);
	}

	private void executeTrackUrl(final QueryParamMap query) {
		Runnable action = new Runnable() {
			@Override
			public void run() {
				String url = query.get("url");
				if(url != null && url.length() > 0) {
					// The request is built inside a posted runnable, so it runs after the current
					// command has returned.
					VPHttpClient.Request("GET", url, null, null, null, true);
				}
			}
		};
		post(action);
	}

	private void executeTrackAsk(final QueryParamMap query) {
		Runnable action = new Runnable() {
			@Override
			public void run() {
				String ask = query.get("ask");
				ElbeLorCore core = getCore();
				// Skipped when ask is empty or the core has been collected.
				if(ask != null && ask.length() > 0 && core != null) {
					core.trackCampaign(ask);
				}
			}
		};
		post(action);
	}
	
	private ElbeLorCore getCore() {
		return coreRef == null ? null : coreRef.get();
	}

	/**
	 * The event name is placed inside single quotes in the generated call to
	 * mraidbridge.nativeCallComplete.
	 */
	private void fireNativeCallCompleteEvent(String eventName) {
		client.callJavascript(String.format("window.mraidbridge.nativeCallComplete('%s')", eventName));
	}

	private void executeOpen(QueryParamMap query) {
		String destUrl = SdkUtils.executeOpen(getContext(), query);
        if(listener != null) {
            Intent data = new Intent();
            data.putExtra("location", placement);
            data.putExtra("url", destUrl);
            // The listener gets the view's placement under "location" and the URL opened by
            // SdkUtils.executeOpen under "url"; the ask is tracked whether or not a listener is
            // set.
            listener.onEventResult(200030304, data);
        }
		
		executeTrackAsk(query);
	}
	
	private void executeInAppPurchase(QueryParamMap query) {
		String purchaseName = query.get("name");
		int quantity = query.getInt("quantity");
		String productId = query.get("productId");
		// This local placement, read from campaignId, goes into the VPPurchase, while the
		// "location" extra uses the view's own placement field.
		String placement = query.get("campaignId");
		String contentId = query.get("contentId");

		ElbeLor vp = ElbeLor.getInstance();
		// The purchase event is sent only when both the global ElbeLor listener and this view's
		// listener are set; tracking happens in every case.
		if (vp.getListener() != null) {
			VPPurchase purchase = new VPPurchase(purchaseName, productId, quantity, placement, contentId);
			if(this.listener != null) {
                Intent data = new Intent();
                data.putExtra("purchase", purchase);
                data.putExtra("location", this.placement);
                this.listener.onEventResult(200030303, data);
            }
		}
		
		executeTrackAsk(query);
	}

	private void executeReward(QueryParamMap query) {
		ElbeLor vp = ElbeLor.getInstance();
		if (vp.getListener() != null) {
			ArrayList<VPReward> rewards = new ArrayList<VPReward>();
			int count = query.getInt("count");
			String placement = query.get("campaignId");
			// Entries are read by index, e.g. count=2 reads name0, quantity0, name1 and quantity1.
			for (int i = 0; i < count; i++) {
				String name = query.get(String.format(Locale.getDefault(), "name%d", i));
				int quantity = query.getInt(String.format(Locale.getDefault(), "quantity%d", i));
				VPReward reward = new VPReward(name, quantity, placement);
				rewards.add(reward);
			}
			if(this.listener != null) {
                Intent data = new Intent();
                data.putExtra("rewards", rewards);
                data.putExtra("location", this.placement);
                this.listener.onEventResult(200030302, data);
            }
		}
		
		executeTrackAsk(query);
	}

	private void executeClose(final QueryParamMap query) {
		Runnable action = new Runnable() {
			@Override
			public void run() {
				// The page is told its state is now hidden before the listener learns of the
				// close.
				MraidView.this.client.fireChangedEventState("hidden");

				if (listener != null) {
					listener.onCloseStatus();
                }
			}
		};
		post(action);
	}

	private void blockCampaign(final QueryParamMap query) {
		Runnable action = new Runnable() {
			@Override
			public void run() {
				// Both block handlers are posted, so they run after treatCommand has sent
				// nativeCallComplete; the id is campaignId for campaigns and contentId for
				// content.
				boolean blocked = query.getBoolean("blocked");
				String placement = query.get("campaignId");
				String untilDate = query.get("untilDate");
				VPLog.cp(TAG, "blockCampaign : " + blocked + "," + placement + "," + untilDate);
				if (listener != null) {
					listener.onBlockChanged(MraidViewListener.Target.CAMPAIGN, placement, blocked, untilDate);
                }
			}
		};
		post(action);
	}
	
	private void blockContent(final QueryParamMap query) {
		Runnable action = new Runnable() {
			@Override
			public void run() {
				boolean blocked = query.getBoolean("blocked");
				String contentId = query.get("contentId");
				String untilDate = query.get("untilDate");
				VPLog.cp(TAG, "blockContent : " + blocked + "," + contentId + "," + untilDate);
				if (listener != null) {
					listener.onBlockChanged(MraidViewListener.Target.CONTENT, contentId, blocked, untilDate);
                }
			}
		};
		post(action);
	}

	private void executeViewableImpression(QueryParamMap query) {
		executeTrackAsk(query);
	}
	
	public void requestVimpIfNotYet() {
		// The flag is set at once, so getVimpRequested reports true even while the script call is
		// still waiting for the page to load.
		vimpRequested = true;
		runAfterLoad(new Runnable() {
			@Override
			public void run() {
				client.callJavascript("window._requestVimpIfNotYet && window._requestVimpIfNotYet()");
			}
		});
	}

	public void changeActivityType(final ActivityType activityType) {
		runAfterLoad(new Runnable() {
			@Override
			public void run() {
				client.callJavascript("window.changeActivityType && window.changeActivityType('" + activityType.toString() + "')");
			}
		});
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	protected void init() {
		VPLog.v(TAG, "MraidView init");
		
		final WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		// Plugin state and file access are set for the ad page; autoplay without a user gesture is
		// allowed from API 17.
		webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		webSettings.setAllowFileAccess(true);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webSettings.setMediaPlaybackRequiresUserGesture(false);
		}
		
		// API levels 14 to 18 render this view in software.
		if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}

		setWebViewClient(client);
        setWebChromeClient(chromeClient);
	}

	public void loadAdHtml(String ad, String baseUrl, final String askOnClick) {
        // Both flags are reset before loading, so runAfterLoad queues calls until this new page
        // finishes; tasks already queued are kept.
        loaded = false;
		vimpRequested = false;
		
		VPLog.d(TAG, "html loading : " + ad);
		loadDataWithBaseURL(baseUrl, ad, "text/html", "UTF-8", null);
		
		if(StringUtils.isNotEmpty(askOnClick)) {
			// The touch listener returns false, so onTouchEvent still runs and the ask is tracked
			// on every release, including releases that end a drag.
			setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					switch(action) {
					case MotionEvent.ACTION_UP:
						if(StringUtils.isNotEmpty(askOnClick) && getCore() != null) {
							getCore().trackCampaign(askOnClick);
						}
						break;
					}
					return false;
				}
			});
		}
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	/**
	 * Callbacks from the view to its host: commands from the page, load and close status, video
	 * view display, block changes, and a hook that can take a tap over before it reaches the page.
	 */
	public static interface MraidViewListener {
		public enum Target {
			CAMPAIGN, CONTENT
		}
		
		public void onEventResult(int eventId, Intent data);
		
		public void onShowStatus();

		public void onCloseStatus();
		
		public void onShowVideoView(VideoView videoView);
		
		public void onHideVideoView();
		
		public void onBlockChanged(Target target, String id, boolean blocked, String untilDate);

		public boolean shouldOverrideClickEvent(MotionEvent event);
	}
}
