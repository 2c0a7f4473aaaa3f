/*
 * Calls AppUtils.checkPhone and checkEmail directly with samples they must accept and samples they
 * must reject.
 */
package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The checks on the phone and e-mail that the customer gives (settings, the order's send dialog). */
@RunWith(RobolectricTestRunner.class)
public class ValidationTest {
	@Test
	public void aPhoneIsDigitsAndHyphensBetweenDigitsOrLeftOut() {
		// A null phone passes, as a left-out value.
		assertTrue(AppUtils.checkPhone(null));
		assertTrue(AppUtils.checkPhone("054-1234567"));
		assertFalse(AppUtils.checkPhone("5"));
		// A hyphen must stand between digits, so a leading one fails, and so does a space.
		assertFalse(AppUtils.checkPhone("-541234567"));
		assertFalse(AppUtils.checkPhone("054 1234567"));
	}

	@Test
	public void anEmailNeedsOneAtAndADomainEndingInTwoLettersOrIsLeftOut() {
		// An empty e-mail passes; a plus sign, a hyphen in the domain and several dots are
		// accepted.
		assertTrue(AppUtils.checkEmail(""));
		assertTrue(AppUtils.checkEmail("dana+deli@harbour-deli.co.il"));
		assertFalse(AppUtils.checkEmail("dana@mail"));
		// A domain ending in a single letter, or a doubled @, fails.
		assertFalse(AppUtils.checkEmail("dana@mail.c"));
		assertFalse(AppUtils.checkEmail("dana@@mail.com"));
	}
}
