/*
 * Opens module 4 from the home grid and checks the about page. It expects two panels with their
 * image and texts, a panel without a link that takes no clicks, and a linked panel whose tap
 * starts a view intent for its address.
 */
package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The about page (module 4): the shop's main items as panels; a linked panel opens its page. */
@RunWith(RobolectricTestRunner.class)
public class AboutPageTest {
	@Test
	public void mainItemsShowAsPanelsAndALinkedPanelOpensItsPage() throws Exception {
		MainActivity home = App.start();
		ModelContainerActivity tabs = (ModelContainerActivity) App.openFromGrid(home, 4);

		// Each panel's children are checked by position, so a change to the panel layout shifts
		// these indexes.
		ViewGroup panels = (ViewGroup) tabs.findViewById(AppUtils.getRes("id", "personalized_main_fragment_layout"));
		assertEquals(2, panels.getChildCount());
		ViewGroup welcome = (ViewGroup) panels.getChildAt(0);
		ViewGroup bread = (ViewGroup) panels.getChildAt(1);
		assertTrue(welcome.getChildAt(0) instanceof ImageView);
		assertEquals("Welcome to Harbour Street Deli", ((TextView) welcome.getChildAt(1)).getText().toString());
		assertEquals("Fresh bread every morning from 7:00", ((TextView) bread.getChildAt(0)).getText().toString());
		// A panel without a link gets no click listener at all, not a listener that does nothing.
		assertFalse(bread.hasOnClickListeners());

		welcome.performClick();
		// The tap starts a plain ACTION_VIEW intent whose data is the panel's link, leaving the
		// opening of the page to whatever handles that intent.
		Intent browse = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://www.harbourdeli.example/about", browse.getDataString());
	}
}
