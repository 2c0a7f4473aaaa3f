/*
 * Tests how customer permissions from the shop document hide modules on the home screen, and the
 * BLUtils rules behind that. The first two tests edit the stub server's Marked elements before
 * App.start so the app loads the change, and put them back in finally. The last test checks
 * hasPermission for a module with no entry and compares permission maps built by the permissions
 * helper.
 */
package com.lorvozo.mobilecrmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.lorvozo.mobilecrmclient.bussinessobjects.Model;
import com.lorvozo.mobilecrmclient.bussinessobjects.Permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import shopserver.ShopServer;

/** Customer permissions hide modules; also the permission rules this rests on. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
	@Test
	public void unmarkedPermissionsHideTheCatalogueCategoriesAndOrdersModules() throws Exception {
		NodeList marked = ShopServer.start().shop.getElementsByTagName("Marked"); // permissions 1 and 2
		// Both flags are set to false before the app starts, and finally sets them back to true.
		marked.item(0).setTextContent("false");
		marked.item(1).setTextContent("false");
		try {
			MainActivity main = App.start();
			// The grid keeps 6 places less the 3 removed modules; the other modules become icons.
			ListAdapter grid = ((GridView) main.findViewById(AppUtils.getRes("id", "models_gridView"))).getAdapter();
			List<Integer> shown = new ArrayList<Integer>();
			for (int i = 0; i < grid.getCount(); i++)
				shown.add(((Model) grid.getItem(i))._id);
			// The grid shows module ids 4, 2 and 6 in that order.
			assertEquals("[4, 2, 6]", shown.toString());
			shown.clear();
			LinearLayout icons = (LinearLayout) main.findViewById(AppUtils.getRes("id", "icons_container"));
			// Only children tagged with a Model are counted, so other views in the icon row are
			// skipped.
			for (int i = 0; i < icons.getChildCount(); i++)
				if (icons.getChildAt(i).getTag() instanceof Model)
					shown.add(((Model) icons.getChildAt(i).getTag())._id);
			assertEquals("[3, 10, 12]", shown.toString());
		} finally {
			marked.item(0).setTextContent("true");
			marked.item(1).setTextContent("true");
		}
	}

	@Test
	public void aPermissionWithoutItsMarkedFlagIsUnmarked() throws Exception {
		Node marked = ShopServer.start().shop.getElementsByTagName("Marked").item(1); // permission 2
		// Removing the second Marked element entirely makes permission 2 read as unmarked, while
		// permission 1 keeps its flag.
		marked.getParentNode().removeChild(marked);
		try {
			App.start();
			assertFalse(BLUtils.hasPermission(2));
			assertTrue(BLUtils.hasPermission(1));
		} finally {
			// The node goes back as the last child of the second Permission element.
			ShopServer.start().shop.getElementsByTagName("Permission").item(1).appendChild(marked);
		}
	}

	@Test
	public void permissionRules() {
		// A module with no permission entry is permitted.
		assertTrue(BLUtils.hasPermission(7));
		// Permission sets match only with the same ids, each marked the same.
		HashMap<Integer, Permission> one = permissions(1, true, 2, false);
		// Maps with the same ids, each with the same flag, match, and two empty maps match.
		assertTrue(BLUtils.comparePermissions(one, permissions(1, true, 2, false)));
		assertTrue(BLUtils.comparePermissions(permissions(), permissions()));
		// A different flag, a different id or a missing entry makes the comparison fail, and an
		// empty map fails against a filled one.
		assertFalse(BLUtils.comparePermissions(one, permissions(1, true, 2, true)));
		assertFalse(BLUtils.comparePermissions(one, permissions(1, true, 3, false)));
		assertFalse(BLUtils.comparePermissions(one, permissions(1, true)));
		assertFalse(BLUtils.comparePermissions(permissions(), one));
	}

	/** Pairs of id and marked. */
	private static HashMap<Integer, Permission> permissions(Object... idsAndMarks) {
		HashMap<Integer, Permission> map = new HashMap<Integer, Permission>();
		// Arguments are read two at a time as an Integer id and a Boolean flag; an odd count
		// throws ArrayIndexOutOfBoundsException, wrong types throw ClassCastException, and a
		// repeated id replaces the earlier entry.
		for (int i = 0; i < idsAndMarks.length; i += 2) {
			Permission p = new Permission();
			p._id = (Integer) idsAndMarks[i];
			p._marked = (Boolean) idsAndMarks[i + 1];
			map.put(p._id, p);
		}
		return map;
	}
}
