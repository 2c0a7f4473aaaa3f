/*
 * Hosts one action-bar tab per model and shows that model's fragment when its tab is chosen. On
 * first creation the model array and the selected index come from the launch intent extras; after
 * that they come from the saved state, which onSaveInstanceState writes back. Tab selection finds
 * the fragment by a per-model tag and adds it only when it is missing, then attaches or detaches
 * it, so each fragment is reused rather than rebuilt. Between onResume and onPause a local
 * receiver offers a reload when a connection check succeeds but the data has not loaded. The image
 * cache is saved both on state save and on destroy.
 */
package com.lorvozo.mobilecrmclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvozo.mobilecrmclient.bussinessobjects.Apearence;
import com.lorvozo.mobilecrmclient.bussinessobjects.Model;

import java.io.Serializable;
import java.util.Arrays;

public class ModelContainerActivity extends ActionBarActivity
{
	// bundle constants
	public final static String BUNDLE_MODEL_INDEX = "com.lorvozo.mobilecrmplatform.BUNDLE_MODEL_INDEX";

	public final static String BUNDLE_MODEL_ARR = "com.lorvozo.mobilecrmplatform.BUNDLE_MODEL_ARR";

	// instance state constants
	private static final String STATE_SELECTED_NAVIGATION_ITEM = "com.lorvozo.mobilecrmplatform.selected_navigation_item";
	private static final String STATE_MODEL_ARR = "com.lorvozo.mobilecrmplatform.model_arr";

	private Model[] _models;
	private Receiver _receiver;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppUtils.setLanguage();
		setContentView(AppUtils.getRes("layout",
				"activity_model_container"));

		// The first tab is the default; getInt also returns 0 when the key is absent.
		int index = 0;
		if (savedInstanceState == null)
		{
			// when not loading from instance state
			Bundle extras = getIntent().getExtras();
			// Without extras _models stays null and no tabs are added.
			if (extras != null)
			{
				index = extras.getInt(BUNDLE_MODEL_INDEX);
				// The value is cast to Object[] and copied into a new Model[] of the same length;
				// an element that is not a Model makes copyOf throw ArrayStoreException.
				Serializable models = extras.getSerializable(BUNDLE_MODEL_ARR);
				if (models != null)
					_models = Arrays.copyOf((Object[]) models, ((Object[]) models).length,
							Model[].class);
			}
		} else
		{
			// when loading from instance
			index = savedInstanceState
					.getInt(STATE_SELECTED_NAVIGATION_ITEM);
			Serializable models = savedInstanceState
					.getSerializable(STATE_MODEL_ARR);
			if (models != null)
				_models = Arrays.copyOf((Object[]) models, ((Object[]) models).length,
						Model[].class);
		}

		AppState state = AppUtils._currAppState;
		ActionBar bar = getSupportActionBar();
		Apearence a = state._appearence;
		// Without general info the action bar keeps its default styling, but the tabs are still
		// built.
		if (state._genInfo != null)
			a.setActionBar(bar, getResources(), state._genInfo._businessName);

		// Tabs added below appear only in this navigation mode.
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// change tab background
		bar.setStackedBackgroundDrawable(AppUtils.setGradient(
				a._generalButtonColor, 0.5f));

		// create tab listener
		ActionBar.TabListener listener = new ActionBar.TabListener()
		{
			// When the given tab is selected, attach the fragment of its model
			public void onTabSelected(ActionBar.Tab tab,
					FragmentTransaction ft)
			{
				// The tab's tag is its Model, set in addModelToTabs; a null model gives a null tag
				// name, and the tab then does nothing.
				Model m = (Model) tab.getTag();
				String tagName = getTagForModel(m);
				if (tagName != null)
				{
					// lookup the fragment
					ModelFragment fragment = (ModelFragment) getSupportFragmentManager()
							.findFragmentByTag(tagName);
					// The fragment manager keeps fragments across re-creation, so add runs only
					// when no fragment has this tag yet; attach then shows either a new fragment
					// or one that onTabUnselected detached.
					if (fragment == null)
					{
						// create it
						fragment = AppUtils.getFragmentForModel(m);
						ft.add(
								AppUtils.getRes("id",
										"model_container_fragment_layout"),
								fragment, tagName);
					}
					// show the fragment
					ft.attach(fragment);
				}
			}

			public void onTabUnselected(ActionBar.Tab tab,
					FragmentTransaction ft)
			{
				Model m = (Model) tab.getTag();
				String tagName = getTagForModel(m);
				if (tagName != null)
				{
					// lookup the fragment
					ModelFragment fragment = (ModelFragment) getSupportFragmentManager()
							.findFragmentByTag(tagName);
					// Detaching destroys the fragment's view but keeps the fragment in the manager
					// under its tag, so the lookup in onTabSelected finds it again.
					if (fragment != null)
					{
						// and detach it
						ft.detach(fragment);
					}
				}
			}

			// Reselecting the current tab does nothing.
			public void onTabReselected(ActionBar.Tab tab,
					FragmentTransaction ft)
			{}
		};

		if (_models != null)
		{
			for (int i = 0; i < _models.length; i++)
			{
				// Each model's array position is used as its tab position, and the model whose
				// position equals index is added as selected, which runs onTabSelected to attach
				// its fragment.
				addModelToTabs(_models[i], bar, listener, i,
						i == index, a);
			}
		}
		// Created here and registered only in onResume, which always runs after onCreate.
		_receiver = new Receiver();
	}

	private ActionBar.Tab addModelToTabs(Model m,
			ActionBar bar, ActionBar.TabListener listener, int index,
			boolean select, Apearence a)
	{
		ActionBar.Tab tab = null;
		// A null model adds no tab and returns null.
		if (m != null)
		{
			tab = bar.newTab();
			tab.setTag(m);
			tab.setCustomView(getTabView(m, a));
			tab.setTabListener(listener);
			bar.addTab(tab, index, select);
		}
		return tab;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// don't show options menu
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		registerReceivers();
		MyApplication.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MyApplication.onPause();
		LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
		mgr.unregisterReceiver(_receiver);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		ActionBar bar = getSupportActionBar();
		// Saves the selected tab position, which onCreate reads back as index.
		outState.putInt(STATE_SELECTED_NAVIGATION_ITEM,
				bar.getSelectedNavigationIndex());
		outState.putSerializable(STATE_MODEL_ARR, _models);
		// The cache is also saved here because onDestroy is not guaranteed to run when the process
		// is killed.
		AppUtils.saveLruCache();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		AppUtils.saveLruCache();
	}
	
	// helper methods

	private String getTagForModel(Model m)
	{
		return m == null ? null :
			AppUtils.getFragmentTagForModel(m);
	}

	private View getTabView(Model m, Apearence a)
	{
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(AppUtils.getRes("layout",
				"tab_layout"), null);
		TextView tv = (TextView) v.findViewById(AppUtils.getRes("id",
				"tab_name"));
		tv.setText(m._name);
		tv.setTextColor(a._generalButtonFontColor);
		ImageView iv = (ImageView) v.findViewById(AppUtils.getRes("id",
				"tab_imageView"));
		// A positive _imageId loads the image through AppUtils.handleImage with the shared image
		// cache; zero or a negative value uses the default drawable for the model's id.
		if (m._imageId > 0)
			AppUtils.handleImage(iv, null, m._imageId,
					AppUtils._imageCache, true);
		else
			iv.setImageDrawable(AppUtils.getDefaultModelDrawable(m._id));
		
		return v;
	}
	
	// broadcast receivers
	private class Receiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().compareTo(
					CheckConnIntentService.ACTION_CONN_CHECKED) == 0)
			{
				// A successful check while the app data is not loaded offers the reload dialog; a
				// missing extra counts as a failed check.
				boolean connectionSuc = intent.getBooleanExtra(
						CheckConnIntentService.EXTRA_CHECK_CONN_RESULT, false);
				// if connection is restored and data is not loaded, let user
				// reload
				if (!AppUtils._currAppState.getLoadedOk()
						&& connectionSuc)
				{
					String title = context.getString(AppUtils.getRes(
							"string", "working_connection"));
					String msg = context.getString(AppUtils.getRes("string",
							"attempt_update_content"));
					AppUtils.showReloadDialog(
							ModelContainerActivity.this, title, msg);
				}
			}
		}
	}

	/**
	 * Called from each onResume and matched by the unregister in onPause, so the receiver is
	 * active only while the activity is resumed.
	 */
	private void registerReceivers()
	{
		LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
		// regIntentFilter - connection
		IntentFilter filter = new IntentFilter(
				CheckConnIntentService.ACTION_CONN_CHECKED);
		mgr.registerReceiver(_receiver, filter);
	}
}
