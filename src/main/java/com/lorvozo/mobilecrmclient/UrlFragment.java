/*
 * Builds a bare WebView as the fragment's whole view and loads the website address from the app
 * state's general info, if there is one.
 */
package com.lorvozo.mobilecrmclient;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvozo.mobilecrmclient.bussinessobjects.GeneralInfo;

/**
 * Shows the business website in a web view.
 */
public class UrlFragment extends ModelFragment {
	public static final String ID = "com.lorvozo.mobilecrmclient.UrlFragment";

	@Override
	public String getTagId() {
		return ID;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		// Links open inside this view rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		GeneralInfo gInf = AppUtils._currAppState._genInfo;
		// With no general info or no URL, the view stays blank.
		if (gInf != null && gInf._url != null) {
			String url = gInf._url;
			if (!url.startsWith("https://") && !url.startsWith("http://"))
				url = "http://" + url;
			webView.loadUrl(url);
		}
		return webView;
	}
}
