/*
 * Shows a URL in a WebView inside a bottom-aligned dialog. The dialog has a themed header, back
 * and forward buttons, a close control, a loading spinner and a progress bar. The fragment is
 * retained, and its single WebView moves into each new layout that setupViews builds, so the page
 * and its history outlast view recreation until onDestroy. The URL and height come from arguments,
 * while title, animation flag and progress come from saved state. While resumed, a connectivity
 * receiver is registered. A load skipped offline or ended by an error sets pendingReload, and the
 * next connectivity change reloads the URL. Page script can set the title or close through a
 * JavaScript bridge.
 */
package com.mitanix.dimelosdk.main;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentManager;

import util.Logger;

public class WebViewDialogFragment extends Dialogs.BaseDialogFragment implements ConnectionChangeReceiver.ConnectionListener
{
	/**
	 * Notified when the dialog closes through the bridge, the close area or cancel, and again from
	 * onDestroyView.
	 */
	interface CloseListener
	{
		void onClose();
	}

	private String                  title;
	private String                  url;
	private ChatStyle  theme;
	/**
	 * Height in pixels, taken from the "contentViewHeight" argument or setDialogHeight. The width
	 * is always match parent.
	 */
	private int                     dialogHeight;
	private boolean                 animated;
	private WebView                 webView;
	private RelativeLayout          webContainer;
	private ImageView               backButton;
	private ImageView               forwardButton;
	private TextView                titleView;
	private ProgressBar             loadingSpinner;
	private ProgressBar             progressBar;
	/**
	 * Last reported load progress, from 0 to 100. It is saved so a recreated progress bar starts
	 * at the same value.
	 */
	private int                     progress;
	private CloseListener           closeListener;
	private ConnectionChangeReceiver connectionReceiver;
	/**
	 * Set when a load was skipped offline or hit an error, and cleared by onConnectionChanged
	 * after reloading.
	 */
	private boolean pendingReload;

	/**
	 * Registers for CONNECTIVITY_ACTION on API 23 and above. The listener is attached on every
	 * call.
	 */
	private void registerConnectionReceiver()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			getActivity().registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			getActivity().registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}

		connectionReceiver.setListener(this);
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException when the receiver is not registered. That
	 * exception is ignored.
	 */
	private void unregisterConnectionReceiver()
	{
		try
		{
			getActivity().unregisterReceiver(connectionReceiver);
		}
		catch (IllegalArgumentException ignore)
		{

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Retaining the instance keeps fields, including the WebView, across configuration
		// changes.
		setRetainInstance(true);
		Window window = getDialog().getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// In dialog mode the content view comes from onCreateDialog, so only the embedded path
		// inflates here.
		if (getShowsDialog())
			return super.onCreateView(inflater, container, savedInstanceState);

		View layout = inflater.inflate(R.layout.web_view_dialog, null, false);
		setupViews(layout);
		return layout;
	}

	/**
	 * Exposed to page script as EMWebviewMessageHandler. JavascriptInterface methods run off the
	 * UI thread, which is why setTitle posts its view update.
	 */
	private class JsBridge
	{
		@JavascriptInterface
		public void close()
		{
			closeListener.onClose();
			dismiss();
		}

		@JavascriptInterface
		public void setTitle(final String title)
		{
			// Empty titles and titles equal to the current one are ignored.
			if(TextUtils.isEmpty(title) || title.equals(WebViewDialogFragment.this.title))
				return;

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WebViewDialogFragment.this.title = title;
					titleView.setText(title);
				}
			});
		}
	}

	/**
	 * Enables and tints each button from the WebView's history state. It is called after every
	 * progress change and at setup.
	 */
	private void updateNavButtons()
	{
		backButton.setEnabled(webView.canGoBack());
		ColorStateList tint = ColorStateList.valueOf(webView.canGoBack() ? theme.webViewButtonEnabledTint : theme.webViewButtonDisabledTint);
		ImageViewCompat.setImageTintList(backButton, tint);
		forwardButton.setEnabled(webView.canGoForward());
		tint = ColorStateList.valueOf(webView.canGoForward() ? theme.webViewButtonEnabledTint : theme.webViewButtonDisabledTint);
		ImageViewCompat.setImageTintList(forwardButton, tint);
	}

	/**
	 * Requires the dialog to exist, since it reads the dialog's window.
	 */
	private void applyWindowLayout()
	{
		Window window = this.getDialog().getWindow();
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, dialogHeight);
		window.setGravity(Gravity.BOTTOM);
	}

	private void setupViews(View layout)
	{
		View header = layout.findViewById(R.id.web_view_header);
		Toolbar toolbar = layout.findViewById(R.id.web_view_toolbar);
		ImageView closeButton = layout.findViewById(R.id.web_view_close_button);
		View closeArea = layout.findViewById(R.id.web_view_close_area);
		backButton = layout.findViewById(R.id.web_view_back_button);
		forwardButton = layout.findViewById(R.id.web_view_forward_button);
		titleView = layout.findViewById(R.id.web_view_title);
		loadingSpinner = layout.findViewById(R.id.web_view_loading_spinner);
		progressBar = layout.findViewById(R.id.web_view_progress_bar);
		webContainer = layout.findViewById(R.id.web_view_container);

		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (webView.canGoBack())
				{
					webView.goBack();
				}
			}
		});

		forwardButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (webView.canGoForward())
				{
					webView.goForward();
				}
			}
		});

		// Each themed icon falls back to a bundled drawable when its resource id is not found.
		try
		{
			forwardButton.setImageResource(theme.webViewForwardIconResId);
		}
		catch (Resources.NotFoundException e)
		{
			forwardButton.setImageResource(R.drawable.default_forward_icon);
		}

		try
		{
			backButton.setImageResource(theme.webViewBackIconResId);
		}
		catch (Resources.NotFoundException e)
		{
			backButton.setImageResource(R.drawable.default_back_icon);
		}

		header.setBackgroundColor(theme.webViewHeaderColor);
		toolbar.setBackgroundColor(theme.webViewToolbarColor);

		// Title
		if (theme.webViewTitleTypeface != null && titleView.getTypeface() != theme.webViewTitleTypeface)
		{
			titleView.setTypeface(theme.webViewTitleTypeface);
		}

		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.webViewTitleTextSize);
		titleView.setTextColor(theme.webViewTitleColor);
		titleView.setText(title);

		// LoadingSpinner
		loadingSpinner.getIndeterminateDrawable().setColorFilter(theme.webViewProgressColor, PorterDuff.Mode.SRC_IN);
		// The spinner shows only when offline at setup. The first progress update hides it.
		loadingSpinner.setVisibility(ViewUtils.isOnline(getActivity()) ? View.GONE : View.VISIBLE);

		// Progress bar
		LayerDrawable progressDrawable = (LayerDrawable) progressBar.getProgressDrawable();
		// Only the third layer of the layered progress drawable is tinted. The cast assumes a
		// LayerDrawable.
		Drawable progressDrawablePart = progressDrawable.getDrawable(2);
		progressDrawablePart.setColorFilter(theme.webViewProgressColor, PorterDuff.Mode.SRC_IN);
		// Hidden once progress reaches 100.
		progressBar.setVisibility(progress != 100 ? View.VISIBLE : View.GONE);
		progressBar.setProgress(progress);

		// Close button
		try
		{
			closeButton.setImageResource(theme.webViewCloseIconResId);
		}
		catch (Resources.NotFoundException e)
		{
			closeButton.setImageResource(R.drawable.default_close_icon);
		}

		ImageViewCompat.setImageTintList(closeButton, ColorStateList.valueOf(theme.webViewCloseTint));

		closeArea.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeListener.onClose();
				dismiss();
			}
		});

		// The WebView is created once and reused whenever setupViews runs again, so the loaded
		// page and its history survive view recreation. onDetach detaches it so it can be added to the
		// new container, since a view with a parent cannot be added again.
		if (webView == null)
		{
			// The subclass reports itself as a text editor so the input method attaches for page
			// form fields.
			webView = new WebView(getActivity())
			{
				@Override
				public boolean onCheckIsTextEditor() {
					return true;
				}

				@Override
				protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
					// Always report the focus as gained
					super.onFocusChanged(true, direction, previouslyFocusedRect);
				}
			};
			webView.setFocusable(true);
			webView.setFocusableInTouchMode(true);
			webView.requestFocus(View.FOCUS_DOWN);

			// When offline, the page is loaded once the connection comes back
			if (ViewUtils.isOnline(getActivity()))
			{
				webView.loadUrl(url);
			}
			else
			{
				pendingReload = true;
			}
		}

		// The settings, the bridge and both clients are applied again on each setupViews call,
		// even when the WebView is reused.
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		// Create a js object that will receive javascript commands
		webView.addJavascriptInterface(new JsBridge(), "EMWebviewMessageHandler");
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				// The older callback signature. The newer one forwards here, so both log the
				// failure and mark a reload.
				Logger.error("Error", description + " errorCode: " + errorCode + " failingUrl: "+ failingUrl);

				pendingReload = true;
			}

			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
			{
				// This variant also fires for failed subresources, so any such failure marks a
				// pending reload.
				onReceivedError(view,
						error.getErrorCode(),
						error.getDescription().toString(),
						request.getUrl().toString());
			}
		});

		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				super.onProgressChanged(view, newProgress);
				// Stored so a recreated progress bar is restored to the same value.
				progress = newProgress;
				WebViewDialogFragment.this.loadingSpinner.setVisibility(View.GONE);
				WebViewDialogFragment.this.progressBar.setProgress(newProgress);
				WebViewDialogFragment.this.progressBar.setVisibility(newProgress != 100 ? View.VISIBLE : View.GONE);
				updateNavButtons();
			}

			@Override
			public void onReceivedTitle(WebView view, String title)
			{
				super.onReceivedTitle(view, title);
				// Empty page titles keep the current title.
				if (TextUtils.isEmpty(title))
					return;

				WebViewDialogFragment.this.title = title;
				WebViewDialogFragment.this.titleView.setText(title);
			}
		});
		// Adding needs the WebView to have no parent, which onDetach ensures before a new layout
		// is set up.
		webContainer.addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		updateNavButtons();
	}

	/**
	 * Must be called after the dialog exists, because applyWindowLayout reads its window.
	 */
	void setDialogHeight(int heightPx)
	{
		dialogHeight = heightPx;
		applyWindowLayout();
	}

	// Show a dialog which will display the URL passed in the arguments
	void showDialog(ChatStyle theme, FragmentManager fragmentManager, boolean animated, String type, String title, CloseListener closeListener)
	{
		this.closeListener = closeListener;
		this.theme = theme;
		this.animated = animated;

		// The animation flag picks between the two dialog styles.
		setStyle(STYLE_NO_TITLE, animated ? R.style.web_view_dialog_animated : R.style.web_view_dialog_static);
		setCancelable(type.equals("full") ? false : true);
		show(fragmentManager,"rc_web_view_dialog");
	}

	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		// restoreState runs here and again in onCreateDialog.
		restoreState(savedState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// These keys must match those read in restoreState.
		outState.putString("currentTitle", title);
		outState.putString("url", url);
		outState.putBoolean("isAnimated", animated);
		outState.putInt("progress", progress);
	}

	@Override
	public void onDestroyView()
	{
		Dialog dialog = getDialog();
		if (dialog != null && getRetainInstance())
		{
			// Clearing the dismiss message keeps the retained fragment's dialog from being
			// dismissed when its view is destroyed for recreation.
			dialog.setDismissMessage(null);
		}

		if(closeListener != null)
		{
			// Runs on every view destruction, including recreation.
			closeListener.onClose();
		}

		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		// The WebView is kept across views (see onDetach) and ends with the fragment
		if (webView != null)
		{
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onDetach()
	{
		// Detaches the WebView from the old container. The parent check skips removal when it is
		// already detached.
		super.onDetach();

		if(webView.getParent() instanceof ViewGroup)
		{
			webContainer.removeView(webView);
		}
	}

	@Override
	public void onPause()
	{
		// Registration happens only with an attached activity, so unregistration is guarded the
		// same way.
		if (getActivity() != null)
		{
			unregisterConnectionReceiver();
		}
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The window size and gravity are reapplied on each resume.
		applyWindowLayout();

		// To catch the back button
		Dialog dialog = getDialog();
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// Back is handled on key up. It steps back in the page history and consumes the
				// key when possible. Otherwise it dismisses and returns false.
				if ((keyCode == KeyEvent.KEYCODE_BACK))
				{
					if (event.getAction() == KeyEvent.ACTION_UP)
					{
						if(webView.canGoBack())
						{
							webView.goBack();
							return true;
						}
						dismiss();
					}
				}

				return false;
			}
		});

		// A cancel also notifies the listener.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				closeListener.onClose();
			}
		});

		if (getActivity() != null)
		{
			// A fresh receiver is created on each resume and unregistered in onPause.
			connectionReceiver = new ConnectionChangeReceiver();
			registerConnectionReceiver();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		super.onCreateDialog(savedInstanceState);
		restoreState(savedInstanceState);
		// animated has just been restored, so it selects the style the dialog had before
		// recreation.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), animated ? R.style.web_view_dialog_animated : R.style.web_view_dialog_static);

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.web_view_dialog, null);

		setupViews(layout);

		builder.setView(layout);

		Dialog dialog = builder.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = dialog.getWindow();
		// Sets the same window layout as applyWindowLayout before the dialog is shown.
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, dialogHeight);
		window.setGravity(Gravity.BOTTOM);

		return dialog;
	}

	private void restoreState(Bundle savedState)
	{
		// Arguments supply url and contentViewHeight. Saved state then overrides url and adds
		// title, animation flag and progress, using the keys written in onSaveInstanceState.
		if( getArguments() != null)
		{
			url = getArguments().getString("url");
			dialogHeight = getArguments().getInt("contentViewHeight");
		}
		// A saved bundle overrides title, url, animated and progress, using defaults for any key
		// that is absent.
		if(savedState == null)
			return;

		title = savedState.getString("currentTitle");
		url = savedState.getString("url");
		animated = savedState.getBoolean("isAnimated");
		progress = savedState.getInt("progress");
	}

	@Override
	public void onConnectionChanged()
	{
		// Reloads once per pending failure and then clears the flag. Later changes do nothing
		// until another failure sets it.
		if (pendingReload)
		{
			webView.loadUrl(url);
			pendingReload = false;
		}
	}
}
