package com.weibo.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.view.CreateTopicGroupView;
import com.weibo.messenger.view.GroupTrendsView;
import com.weibo.messenger.view.GroupsView;
import com.weibo.messenger.view.InviteUserToGroupView;
import com.weibo.messenger.view.LocationListView;
import com.weibo.messenger.view.MultiChatsPoiTopicBox;
import com.weibo.messenger.view.ShadowLocalActivityManager;
import com.weibo.messenger.view.ShadowReceiverContext;
import com.weibo.messenger.view.TabMainFrame;
import com.weibo.messenger.view.ThreadsView;
import com.weibo.messenger.view.TopicGroupEditView;
import com.weibo.messenger.view.TopicGroupIntroduceView;
import com.weibo.messenger.view.TopicGroupSettingSecondView;
import com.weibo.messenger.view.TopicGroupSettingView;
import com.weibo.messenger.view.ValueFriendView;
import com.weibo.messenger.view.favs.MembersView;
import com.weibo.messenger.view.favs.SearchGroupView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The group jobs, run from the app's own screens against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ShadowReceiverContext.class, ShadowLocalActivityManager.class })
public class GroupJobsTest {

	// Set by signIn and used by every helper that pumps the app. JUnit makes a new instance for
	// each test, so this only ever holds the current test's run.
	private AppRun mRun;

	@After
	public void stop() {
		// Null only if the AppRun constructor in signIn threw, which leaves nothing to stop.
		if (mRun != null) {
			mRun.stop();
		}
	}

	/** Signs in and opens the groups tab. */
	private GroupsView groups(String account) throws Exception {
		return groups(signIn(account));
	}

	// Every test signs in a different account, and each account gets its own folder under
	// target/jobs-groups, so no test sees data another one stored. The method returns once the
	// frame's current tab activity is a ThreadsView, the first screen after signing in.
	private TabMainFrame signIn(String account) throws Exception {
		mRun = new AppRun(new File("target/jobs-groups/" + account));
		TabMainFrame frame = mRun.start();
		mRun.signIn(frame, account, "pw");
		mRun.pump(() -> frame.getLocalActivityManager().getCurrentActivity() instanceof ThreadsView);
		return frame;
	}

	// Clicks the third tab (child index 2 of ll_tabs) and waits until the frame's local activity
	// manager holds a GroupsView, then returns that activity.
	private GroupsView groups(TabMainFrame frame) throws Exception {
		((ViewGroup) frame.findViewById(R.id.ll_tabs)).getChildAt(2).performClick();
		mRun.pump(() -> frame.getLocalActivityManager().getCurrentActivity() instanceof GroupsView);
		mRun.shot();
		return (GroupsView) frame.getLocalActivityManager().getCurrentActivity();
	}

	// Runs the query on the service's open database and returns the first column of the first row,
	// or -1 when there is no row. A count(*) query always yields a row, so -1 only appears for
	// plain selects: in create, select _id for a subject not yet stored gives -1 and the wait goes
	// on. The try closes the cursor on every path.
	private static int count(String sql, String... args) {
		try (Cursor c = WeiyouService.mTabCollection.db.rawQuery(sql, args)) {
			return c.moveToFirst() ? c.getInt(0) : -1;
		}
	}

	/** Creates a group from the groups tab's create button; returns its id. */
	private String create(GroupsView g, String name) throws Exception {
		// The create screen is started as its own activity, so it is found through mRun.top() and
		// not through the frame's tab manager.
		g.findViewById(R.id.bt_left).performClick();
		mRun.pump(() -> mRun.top() instanceof CreateTopicGroupView);
		CreateTopicGroupView create = (CreateTopicGroupView) mRun.top();
		((EditText) create.findViewById(R.id.input_topic_name)).setText(name);
		((EditText) create.findViewById(R.id.input_topic_description)).setText("we walk the hills each weekend");
		create.findViewById(R.id.bt_commit).performClick();
		// the screen closes on the server's answer; the group is stored beside it
		mRun.pump(() -> create.isFinishing() && count("select _id from poitopicmultichats where subject=?", name) > 0);
		mRun.shot();
		assertTrue(create.isFinishing());
		// The id is returned as a string because the screens take MucId as a string extra and
		// count takes string arguments. If two groups had the same subject, the first row's _id
		// would be the one returned.
		return Integer.toString(count("select _id from poitopicmultichats where subject=?", name));
	}

	@Test
	public void createGroup() throws Exception {
		// The group starts under the subject hikers, and its id is used to find the same row after
		// the edit below.
		String id = create(groups("owner"), "hikers");
		assertEquals(1, count("select count(*) from poitopicmultichats where _id=? and subject='hikers'", id));

		// the owner opens the group's page
		mRun.top().startActivity(new Intent(mRun.top(), TopicGroupSettingView.class).putExtra("MucId", id));
		// The page counts as loaded for its owner once bt_right is shown. For this group, created
		// with no place, bt_cancel stays hidden, while the group at a place in
		// createAtPlaceAndCancel does show it.
		mRun.pump(() -> mRun.top() instanceof TopicGroupSettingView && mRun.top().findViewById(R.id.bt_right).isShown());
		assertTrue(!mRun.top().findViewById(R.id.bt_cancel).isShown());
		// shares it to the microblog
		mRun.top().findViewById(R.id.rl_share_to_weibo).performClick();
		// No other dialog opens after the share row is clicked, so the latest dialog is the share
		// dialog.
		AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) share.findViewById(R.id.share_weibo_et)).setText("come hiking");
		share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String shared = mRun.top().getString(R.string.share_success);
		// The toast comes only after the share request completes, so the wait compares the latest
		// toast with the app's own share_success string instead of a literal.
		mRun.pump(() -> shared.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(shared, ShadowToast.getTextOfLatestToast());
		// bt_right on the page opens the edit screen. Saving there finishes it, and the renamed
		// subject found in the table shows that the edit reached storage.
		mRun.top().findViewById(R.id.bt_right).performClick();
		mRun.pump(() -> mRun.top() instanceof TopicGroupEditView);
		Activity edit = mRun.top();
		((EditText) edit.findViewById(R.id.input_topic_name)).setText("hill hikers");
		((EditText) edit.findViewById(R.id.input_topic_description)).setText("we walk the high hills each weekend");
		edit.findViewById(R.id.bt_right).performClick();
		mRun.pump(() -> edit.isFinishing());
		assertTrue(edit.isFinishing());
		assertEquals(1, count("select count(*) from poitopicmultichats where _id=? and subject='hill hikers'", id));

		// with three pictures, the third deleted: the add button in its place offers no picture menu
		for (String picture : new String[] { "p1", "p2", "p3" }) {
			// The three picture rows go straight into the upload table under this group's id
			// before a second edit screen is started. That screen then has p1, p2 and p3 to lay
			// out.
			ContentValues cv = new ContentValues();
			cv.put("chatsid", id);
			cv.put("avatarurl", picture);
			cv.put("thumb_url", picture);
			WeiyouService.mTabCollection.picturesMultiChatsUploadTable.insert(cv);
		}
		edit.startActivity(new Intent(edit, TopicGroupEditView.class).putExtra("MucId", id));
		// The first edit screen is still a TopicGroupEditView while it finishes, so the wait also
		// requires a different top activity.
		mRun.pump(() -> mRun.top() != edit && mRun.top() instanceof TopicGroupEditView);
		// imageViews is read by reflection. Index 2 is the third slot, the one that holds p3.
		View[] slots = ReflectionHelpers.getField(mRun.top(), "imageViews");
		slots[2].performLongClick();
		AlertDialog pictureMenu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The picture menu's third entry (position 2) is chosen. The click needs no row view, so
		// null is passed.
		pictureMenu.getListView().performItemClick(null, 2, 2);
		// The same slot is long-clicked again, and the check is that the first picture menu is no
		// longer showing.
		slots[2].performLongClick();
		mRun.shot();
		assertTrue(!pictureMenu.isShowing());
	}

	/**
	 * The create screen shows the quota and takes a place from the stand-in's list; the group's
	 * page lists who checked in at the place; a group at a place waits for review, and its owner
	 * cancels it from the group's page.
	 */
	@Test
	public void createAtPlaceAndCancel() throws Exception {
		// surveyor has created no groups yet. The quota line appears only once its answer arrives,
		// hence the wait on isShown before its text is compared.
		groups("surveyor").findViewById(R.id.bt_left).performClick();
		mRun.pump(() -> mRun.top() instanceof CreateTopicGroupView);
		CreateTopicGroupView create = (CreateTopicGroupView) mRun.top();
		TextView quota = (TextView) create.findViewById(R.id.tv_check_detail);
		mRun.pump(() -> quota.isShown());
		assertEquals("\u60a8\u5f53\u524d\u53ef\u4ee5\u521b\u5efa10\u4e2a\u7fa4\u7ec4\uff0c\u5df2\u521b\u5efa0\u4e2a",
				quota.getText().toString());

		// The location row opens a chooser dialog, and its second entry (position 1) starts
		// LocationListView.
		create.findViewById(R.id.rl_location).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		mRun.pump(() -> mRun.top() instanceof LocationListView);
		Activity places = mRun.top();
		ListView list = (ListView) places.findViewById(R.id.lv_content);
		mRun.pump(() -> list.getChildCount() > 0);
		mRun.shot();
		// Tapping the first place finishes the list with a result. Robolectric does not hand that
		// result back on its own, so receiveResult delivers the list's intent, result code and
		// result intent to the create screen.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(places.isFinishing());
		shadowOf(create).receiveResult(places.getIntent(), shadowOf(places).getResultCode(),
				shadowOf(places).getResultIntent());
		// The chosen place's name now shows on the create screen. Its coordinates are stored later
		// as the group's location_id, 0.0,0.0.
		assertEquals("Place at 0.0,0.0", ((TextView) create.findViewById(R.id.tv_choose_location)).getText().toString());

		// a paste past the 15-character cap keeps the first 15, the cursor after them
		EditText name = create.findViewById(R.id.input_topic_name);
		name.setText("surveyors");
		name.setSelection(name.length());
		// Worked example: surveyors has 9 characters and the insert adds 29. The cap keeps 15, so
		// only the 6 characters " of th" survive, and the selection ends at 15.
		name.getText().insert(name.length(), " of the old town by the river");
		assertEquals("surveyors of th", name.getText().toString());
		assertEquals(15, name.getSelectionStart());
		// The name goes back to surveyors so the stored row can be found by that subject.
		name.setText("surveyors");
		((EditText) create.findViewById(R.id.input_topic_description)).setText("old town");
		// An 8-character description is refused with a dialog while the screen stays open. The
		// longer description then commits.
		create.findViewById(R.id.bt_commit).performClick();
		assertEquals("Description is too short",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		((EditText) create.findViewById(R.id.input_topic_description)).setText("we map the old town together");
		create.findViewById(R.id.bt_commit).performClick();
		mRun.pump(() -> create.isFinishing());
		// count returns -1 if no row has this subject, and the checks that follow would then fail.
		String id = Integer.toString(count("select _id from poitopicmultichats where subject='surveyors'"));
		// The place's coordinates are stored as location_id, and the new group's state is 0.
		assertEquals(1, count("select count(*) from poitopicmultichats where _id=? and location_id='0.0,0.0' and state=0", id));

		create.startActivity(new Intent(create, TopicGroupSettingView.class).putExtra("MucId", id));
		mRun.pump(() -> mRun.top() instanceof TopicGroupSettingView);
		Activity page = mRun.top();
		// Both the owner's cancel button and the check-in row must be shown before the page is
		// examined, because they appear only after the page loads.
		mRun.pump(() -> page.findViewById(R.id.bt_cancel).isShown() && page.findViewById(R.id.rl_check_in_mumber).isShown());
		mRun.shot();
		assertTrue(page.findViewById(R.id.rl_check_in_mumber).isShown());
		assertEquals("Place at 0.0,0.0", ((TextView) page.findViewById(R.id.tv_location_value)).getText().toString());
		page.findViewById(R.id.rl_check_in_mumber).performClick();
		// rows adds up the shown lists of the members screen. Exactly one check-in row is expected
		// for this place.
		mRun.pump(() -> mRun.top() instanceof MembersView && rows(mRun.top().getWindow().getDecorView()) > 0);
		mRun.shot();
		assertEquals(1, rows(mRun.top().getWindow().getDecorView()));
		// The group's page is still under the members screen, so its cancel button can be pressed
		// directly. The page then finishes and the group's row is deleted.
		page.findViewById(R.id.bt_cancel).performClick();
		mRun.pump(() -> page.isFinishing());
		assertTrue(page.isFinishing());
		assertEquals(0, count("select count(*) from poitopicmultichats where _id=?", id));
	}

	/**
	 * The owner invites a Peer from the invite screen a user's profile opens; the Peer agrees and
	 * shows in the group's members, and the owner follows it from the group page's follow-members
	 * screen.
	 */
	@Test
	public void inviteThenFollowMembers() throws Exception {
		// readers is the only group host has, so the invite screen's list holds just that group.
		String id = create(groups("host"), "readers");
		// The Peer is built with port 8081 and its own imei. peer.id names it in intent extras and
		// queries, and peer.session is used for HTTP calls.
		Peer peer = new Peer(8081, "imei-reader");
		mRun.top().startActivity(new Intent(mRun.top(), InviteUserToGroupView.class).putExtra("UserWeiboId", peer.id));
		mRun.pump(() -> mRun.top() instanceof InviteUserToGroupView);
		Activity invite = mRun.top();
		ListView mine = (ListView) invite.findViewById(R.id.lv_alpha_content);
		mRun.pump(() -> mine.getChildCount() > 0);
		// Tapping the group's row selects it and bt_right sends the invitation. The screen
		// finishes after that, and the Peer's push carries the same MucId.
		mine.performItemClick(mine.getChildAt(0), 0, 0);
		mRun.shot();
		invite.findViewById(R.id.bt_right).performClick();
		mRun.pump(() -> invite.isFinishing());
		assertTrue(invite.isFinishing());
		assertEquals(id, untilPush(peer, 0xA4).getAsString("MucId"));

		// The Peer answers with code 0, which counts as agreeing. The app records the Peer in
		// newfavs, and that row is awaited before the group page opens.
		peer.post(Peer.values("CmdNum", 165, "MucId", Long.valueOf(id), "code", 0));
		mRun.pump(() -> count("select count(*) from newfavs where weiboid=?", peer.id) > 0);
		invite.startActivity(new Intent(invite, TopicGroupSettingView.class).putExtra("MucId", id));
		// The page is used only once the membership row for this group and this Peer exists, so
		// the Peer can appear in the members list.
		mRun.pump(() -> mRun.top() instanceof TopicGroupSettingView && count(
				"select count(*) from poitopicmembersrelation where chatsid=? and buddyid=?", id, peer.id) == 1);
		Activity page = mRun.top();
		// the members' list shows the new member beside the owner
		page.findViewById(R.id.rl_group_members).performClick();
		mRun.pump(() -> mRun.top() instanceof MembersView && rows(mRun.top().getWindow().getDecorView()) > 1);
		mRun.shot();
		// Two rows are expected: the owner and the new member.
		assertEquals(2, rows(mRun.top().getWindow().getDecorView()));
		page.findViewById(R.id.rl_member_attention).performClick();
		mRun.pump(() -> mRun.top() instanceof ValueFriendView);
		Activity follow = mRun.top();
		ListView members = (ListView) follow.findViewById(R.id.lv_content);
		mRun.pump(() -> members.getChildCount() > 0);
		// The first row of the follow screen is picked and bt_right confirms. The Peer's newfavs
		// row then has friend=2.
		members.performItemClick(members.getChildAt(0), 0, 0);
		mRun.shot();
		follow.findViewById(R.id.bt_right).performClick();
		mRun.pump(() -> follow.isFinishing());
		assertTrue(follow.isFinishing());
		assertEquals(1, count("select count(*) from newfavs where weiboid=? and friend=2", peer.id));
		// The server is asked, with the Peer's session, about the app's user. follow_me being true
		// there shows the follow reached the server and not only the local table.
		try (java.util.Scanner in = new java.util.Scanner(new java.net.URL("http://127.0.0.1:8080/users/show?ssid="
				+ peer.session + "&uid=" + XmsConn.getWeiboId(follow)).openStream())) {
			assertTrue(new org.json.JSONObject(in.nextLine()).getBoolean("follow_me"));
		}
		peer.close();
	}

	/**
	 * The group trends list the new group's creation with its share button; a tap opens the
	 * group's page, and the menu clears the trends.
	 */
	@Test
	public void groupTrends() throws Exception {
		// The new group's creation is the only entry in the trends.
		String id = create(groups("gardener"), "gardeners");
		mRun.top().startActivity(new Intent(mRun.top(), GroupTrendsView.class).putExtra("IsOnLine", true));
		mRun.pump(() -> mRun.top() instanceof GroupTrendsView);
		Activity trends = mRun.top();
		ListView list = (ListView) trends.findViewById(R.id.lv_content);
		// bottom looks for a row button with exactly this label. The list has one item, the
		// creation entry.
		mRun.pump(() -> bottom(list, "\u5206\u4eab") != null);
		mRun.shot();
		assertEquals(1, list.getAdapter().getCount());
		// Tapping the row opens the group page with the group's id as its MucId extra.
		list.performItemClick(list.getChildAt(0), 0, 0);
		mRun.pump(() -> mRun.top() instanceof TopicGroupSettingView);
		assertEquals(id, mRun.top().getIntent().getStringExtra("MucId"));

		// Menu item id 1 asks to clear the trends. After the dialog's positive button, multinotify
		// empties, and the list's adapter, read again from the view, has no items.
		trends.onOptionsItemSelected(new RoboMenuItem(1));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mRun.pump(() -> count("select count(*) from multinotify") == 0);
		assertEquals(0, count("select count(*) from multinotify"));
		assertEquals(0, ((ListView) trends.findViewById(R.id.lv_content)).getAdapter().getCount());
	}

	/**
	 * A doodle sent in the group chat reaches a member, joined from its pieces by the server; a
	 * picture the member sends is stored in the chat.
	 */
	@Test
	public void groupFiles() throws Exception {
		String id = create(groups("painter"), "painters");
		Peer peer = new Peer(8081, "imei-painter");
		// the Peer joins as one agreeing to an invitation
		peer.post(Peer.values("CmdNum", 165, "MucId", Long.valueOf(id), "code", 0));
		// Membership is in place once the Peer's newfavs row exists, so the group pushes below
		// reach it.
		mRun.pump(() -> count("select count(*) from newfavs where weiboid=?", peer.id) > 0);
		// The chat box is started from the application context, with the subject as name and the
		// group id as phoneno.
		mRun.top().startActivity(new Intent(mRun.top().getApplicationContext(), MultiChatsPoiTopicBox.class)
				.putExtra("name", "painters").putExtra("phoneno", id));
		mRun.pump(() -> mRun.top() instanceof MultiChatsPoiTopicBox);
		Activity box = mRun.top();
		// image_upload opens the function panel. functions finds its first page, whose cell at
		// position 4 followed by imageview6 produces the doodle that is sent.
		box.findViewById(R.id.image_upload).performClick();
		mRun.pump(() -> functions(box.getWindow().getDecorView()) != null);
		functions(box.getWindow().getDecorView()).performItemClick(null, 4, 0);
		box.findViewById(R.id.imageview6).performClick();
		// settle gives the app time to send before the Peer starts pinging, because untilPush
		// gives up after ten pings.
		settle();
		// The doodle reaches the Peer addressed to the group, with protocol 4 and a non-empty
		// body.
		ContentValues file = untilPush(peer, 0xA9);
		assertEquals(id, file.getAsString("SmsAddress"));
		assertEquals(4, file.getAsInteger("SmsProtocol").intValue());
		assertTrue(file.getAsByteArray("SmsBody").length > 0);

		// a picture from the member, sent in one piece, arrives in the chat
		Bitmap dot = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		dot.compress(Bitmap.CompressFormat.PNG, 100, png);
		// One piece covers the whole picture: ContentSize and OffsetLast both equal png.size(),
		// OffsetFirst is 0, and the body holds every byte.
		ContentValues piece = Peer.values("CmdNum", 169, "SmsId", 2L, "SmsAddress", Long.valueOf(id), "SmsProtocol", 4,
				"SmsSubject", "", "SmsFileName", "dot.png", "ContentSize", png.size(), "duration", 0, "OffsetFirst", 0,
				"OffsetLast", png.size());
		piece.put("SmsBody", png.toByteArray());
		peer.post(piece);
		// Exactly one stored message is expected with the group as address, the Peer as sender and
		// protocol 4.
		mRun.pump(() -> count("select count(*) from poitopicsms where address=? and sender=? and protocol=4", id, peer.id) == 1);
		assertEquals(1, count("select count(*) from poitopicsms where address=? and sender=? and protocol=4", id, peer.id));
		peer.close();
	}

	/** The function panel's first page: the grid of three columns. */
	private static GridView functions(View v) {
		// Depth-first, parent before children: the first GridView with 3 columns and more than 4
		// items wins, and any other grid is searched into like any ViewGroup. The result is null
		// when the tree has no such grid, which is what the callers' waits poll on.
		if (v instanceof GridView && ((GridView) v).getNumColumns() == 3 && ((GridView) v).getCount() > 4) {
			return (GridView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			GridView g = functions(((ViewGroup) v).getChildAt(i));
			if (g != null) {
				return g;
			}
		}
		return null;
	}

	/** A Peer applies, the owner agrees in the group trends, then both chat in the group. */
	@Test
	public void applyAnswerAndGroupChat() throws Exception {
		String id = create(groups("leader"), "climbers");
		Peer peer = new Peer(8081, "imei-peer");
		// The Peer's application carries a note and IsPostWeibo 0. It is stored as a multinotify
		// row of type 6 for this group.
		peer.post(Peer.values("CmdNum", 162, "MucId", Long.valueOf(id), "note", "let me in", "IsPostWeibo", 0));
		mRun.pump(() -> count("select count(*) from multinotify where groupid=? and type=6", id) == 1);

		mRun.top().startActivity(new Intent(mRun.top(), GroupTrendsView.class).putExtra("IsOnLine", true));
		mRun.pump(() -> mRun.top() instanceof GroupTrendsView);
		ListView trends = (ListView) mRun.top().findViewById(R.id.lv_content);
		// agree finds the shown agree button in a laid-out row, and the wait covers the list while
		// it is still filling.
		mRun.pump(() -> agree(trends) != null);
		agree(trends).performClick();
		settle();
		mRun.shot();
		// untilPush returns a push only when its CmdNum matches, so this passes once the Peer
		// receives 0xA3 within ten pings.
		assertEquals(0xA3, untilPush(peer, 0xA3).getAsInteger("CmdNum").intValue());

		Intent chat = new Intent(mRun.top().getApplicationContext(), MultiChatsPoiTopicBox.class)
				.putExtra("name", "climbers").putExtra("phoneno", id).putExtra("IsOnLine", true);
		mRun.top().startActivity(chat);
		mRun.pump(() -> mRun.top() instanceof MultiChatsPoiTopicBox);
		MultiChatsPoiTopicBox box = (MultiChatsPoiTopicBox) mRun.top();
		((EditText) box.findViewById(R.id.et_send)).setText("hello group");
		box.findViewById(R.id.bt_send).performClick();
		settle();
		// The Peer's copy carries the text and a GlobalId, and the read receipt below cites that
		// GlobalId.
		ContentValues said = untilPush(peer, 0xA8);
		assertEquals("hello group", said.getAsString("SmsBody"));
		// the member's read receipt marks the owner's row
		peer.post(Peer.values("CmdNum", 171, "SmsAddress", Long.valueOf(id), "FavoritesCount", 1, "UserWeiboId_0", peer.id,
				"SmsProgress_0", 3, "IdCount_0", 1, "SmsRawId_0_0", said.getAsLong("GlobalId")));
		// The receipt's keys index a list. FavoritesCount 1 gives one reader, the Peer in
		// UserWeiboId_0. IdCount_0 1 gives that reader one message, SmsRawId_0_0, which is the
		// owner's GlobalId. Exactly one row of the group then has read_count=1.
		mRun.pump(() -> count("select count(*) from poitopicsms where address=? and read_count=1", id) == 1);
		assertEquals(1, count("select count(*) from poitopicsms where address=? and read_count=1", id));

		peer.post(Peer.values("CmdNum", 168, "SmsId", 1L, "SmsAddress", id, "SmsBody", "hi owner"));
		// lastBody requeries the box's cursor on each poll and reads the body of its last row.
		mRun.pump(() -> "hi owner".equals(lastBody(box.mCursor)));
		// A history load that ends while the chat is open keeps its messages on screen.
		box.sendBroadcast(new Intent("weiyouActionLoadMoreConversation").putExtra("Count", 0));
		settle();
		mRun.shot();
		// The list's adapter is a HeaderViewListAdapter wrapping a CursorAdapter. Its cursor, not
		// mCursor, is what the screen shows, so that cursor is the one checked after the
		// broadcast.
		ListView list = (ListView) box.findViewById(R.id.lv_message);
		assertEquals("hi owner", lastBody(((CursorAdapter) ((HeaderViewListAdapter) list.getAdapter())
				.getWrappedAdapter()).getCursor()));
		assertTrue(untilPush(peer, 0xAB) != null);

		// the dice, first of the GIF grid, thrown as 0x0E to the group
		GridView gifs = (GridView) ((ViewGroup) box.findViewById(R.id.gif_gridviewscrollview)).getChildAt(0);
		// The first cell of the GIF grid is clicked with no view. The Peer receives a 0xA8 push
		// whose body is a single digit from 1 to 6.
		gifs.performItemClick(null, 0, 0);
		settle();
		assertTrue(untilPush(peer, 0xA8).getAsString("SmsBody").matches("[1-6]"));

		// the members, as the group's page opens them: make the Peer a manager, then remove it
		mRun.top().startActivity(new Intent(mRun.top(), MembersView.class).putExtra("type", 4)
				.putExtra("MucId", Long.valueOf(id)).putExtra("CreatorWeiboId", XmsConn.getWeiboId(box)));
		// type 4, the group id as a long and the app's user as creator open the members screen the
		// way the group page does. manage waits for the Peer's row icon, whose content description
		// holds its id.
		mRun.pump(() -> mRun.top() instanceof MembersView && manage(mRun.top(), peer.id) != null);
		mRun.shot();
		manage(mRun.top(), peer.id).performClick();
		// The first tap on the icon shows opera_manager, and the Peer's push then has UserRole 1.
		// A second tap shows ll_remove_member, and the removal push names the Peer's id.
		assertTrue(mRun.top().findViewById(R.id.opera_manager).isShown());
		mRun.top().findViewById(R.id.opera_manager).performClick();
		settle();
		assertEquals(1, untilPush(peer, 0xB4).getAsInteger("UserRole").intValue());
		manage(mRun.top(), peer.id).performClick();
		assertTrue(mRun.top().findViewById(R.id.ll_remove_member).isShown());
		mRun.top().findViewById(R.id.ll_remove_member).performClick();
		settle();
		assertEquals(Long.valueOf(peer.id), untilPush(peer, 0xA7).getAsLong("UserWeiboId"));

		// the owner dismisses the group from its settings
		mRun.top().startActivity(new Intent(mRun.top(), TopicGroupSettingSecondView.class).putExtra("MucId", id));
		mRun.pump(() -> mRun.top() instanceof TopicGroupSettingSecondView);
		Activity settings = mRun.top();
		// privacy (stealth) and approval, each confirmed in its dialog
		settings.findViewById(R.id.rl_enable_stealth).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Both flags are read from the service's tables, so each wait ends once the setting is
		// stored, not merely when it is shown.
		mRun.pump(() -> WeiyouService.mTabCollection.getPoiTopicMultiChatStealthFlag(Long.parseLong(id)));
		settings.findViewById(R.id.rl_group_verify).performClick();
		// The approval toggle is confirmed only when the latest dialog is an AlertDialog.
		if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		mRun.pump(() -> WeiyouService.mTabCollection.getGroupPropertyFlag(Long.parseLong(id)));
		mRun.shot();
		assertTrue(WeiyouService.mTabCollection.getPoiTopicMultiChatStealthFlag(Long.parseLong(id)));
		assertTrue(WeiyouService.mTabCollection.getGroupPropertyFlag(Long.parseLong(id)));
		// bt_exit and its confirmation dismiss the group, and the settings screen finishes.
		settings.findViewById(R.id.bt_exit).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mRun.pump(() -> settings.isFinishing());
		assertTrue(settings.isFinishing());
		peer.close();
	}

	/** Finds a Peer's group by search (hot words shown first), opens its page and applies. */
	@Test
	public void searchInfoAndApply() throws Exception {
		// finder owns no group. The group it finds is created by another Peer directly through the
		// server's HTTP API with that Peer's session.
		TabMainFrame frame = signIn("finder");
		Peer owner = new Peer(8081, "imei-walker");
		String id;
		// The subject and description are form-encoded with + for a space, so the stored subject
		// reads Birdsong diary, as the checks below expect.
		try (java.util.Scanner in = new java.util.Scanner(new java.net.URL("http://127.0.0.1:8080/qun/create?ssid="
				+ owner.session + "&subject=Birdsong+diary&description=long+walks").openStream())) {
			id = new org.json.JSONObject(in.nextLine()).getString("id");
		}
		// the groups tab lists it nearby, and as hot
		GroupsView g = groups(frame);
		// rows counts over the whole tab window, so the same call serves both the nearby list and
		// the hot list, and each shows the one group.
		View tab = g.getWindow().getDecorView();
		mRun.pump(() -> rows(tab) > 0);
		mRun.shot();
		assertEquals(1, rows(tab));
		g.findViewById(R.id.rb_hot_topic).performClick();
		mRun.pump(() -> rows(tab) > 0);
		mRun.shot();
		assertEquals(1, rows(tab));
		assertEquals(1, count("select count(*) from poitopicmultichats where _id=? and subject='Birdsong diary'", id));
		// the nearby tab's "more" row asks for the next page
		View bar = tab.findViewById(R.id.more_progress_bar);
		// The more row is the progress bar's grandparent view.
		View more = (View) bar.getParent().getParent();
		g.findViewById(R.id.rb_periphery).performClick();
		mRun.pump(() -> more.isShown());
		mRun.shot();
		// performClick returns true when a click listener ran. The bar shows at once and goes back
		// to GONE when the next page has loaded.
		assertTrue(more.performClick());
		assertEquals(View.VISIBLE, bar.getVisibility());
		mRun.pump(() -> bar.getVisibility() == View.GONE);
		g.findViewById(R.id.bt_right).performClick();
		mRun.pump(() -> mRun.top() instanceof SearchGroupView);
		SearchGroupView search = (SearchGroupView) mRun.top();
		ViewGroup tags = (ViewGroup) search.findViewById(R.id.taglist);
		// After the search screen opens it fills taglist with hot words, and the first one is
		// tapped.
		mRun.pump(() -> tags.getChildCount() > 0);
		assertTrue(tags.getChildCount() > 0);
		// a tap on the hot word searches for it
		tags.getChildAt(0).performClick();
		ViewGroup content = (ViewGroup) search.findViewById(R.id.ll_content);
		// The results list becomes the content's first child. The wait needs more than one
		// laid-out child before the first one is tapped.
		mRun.pump(() -> content.getChildAt(0) instanceof ListView && ((ListView) content.getChildAt(0)).getChildCount() > 1);
		ListView found = (ListView) content.getChildAt(0);
		found.performItemClick(found.getChildAt(0), 0, 0);
		mRun.pump(() -> mRun.top() instanceof TopicGroupIntroduceView);
		TextView subject = (TextView) mRun.top().findViewById(R.id.tv_group_subject_value);
		mRun.pump(() -> "Birdsong diary".equals(subject.getText().toString()));
		mRun.shot();
		assertEquals("Birdsong diary", subject.getText().toString());

		// Applying sends the owner a push with the group id and the applicant's id. That id is
		// used below for the answer and to check the leave and the re-invite.
		mRun.top().findViewById(R.id.bt_apply).performClick();
		settle();
		ContentValues apply = untilPush(owner, 0xA2);
		assertEquals(id, apply.getAsString("MucId"));

		// the owner agrees; the member then leaves from the group's settings
		owner.post(Peer.values("CmdNum", 163, "code", 0, "MucId", Long.valueOf(id), "note", "",
				"UserWeiboId", apply.getAsString("UserWeiboId")));
		// After the owner's answer with code 0, the group is stored with me_in=0, and that state
		// is awaited before settings open.
		mRun.pump(() -> count("select count(*) from poitopicmultichats where _id=? and me_in=0", id) == 1);
		mRun.top().startActivity(new Intent(mRun.top(), TopicGroupSettingSecondView.class).putExtra("MucId", id));
		mRun.pump(() -> mRun.top() instanceof TopicGroupSettingSecondView);
		// From settings, bt_exit and its dialog make the member leave, and the owner's push names
		// the member's id.
		mRun.top().findViewById(R.id.bt_exit).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(Long.valueOf(apply.getAsString("UserWeiboId")), untilPush(owner, 0xA6).getAsLong("UserWeiboId"));

		// the owner invites it back; it agrees in the group trends
		owner.post(Peer.values("CmdNum", 164, "MucId", Long.valueOf(id), "IdCount", 1,
				"UserWeiboId_0", Long.valueOf(apply.getAsString("UserWeiboId"))));
		// The owner's invite lists one id (IdCount 1, UserWeiboId_0) and is stored as a
		// multinotify row of type 10.
		mRun.pump(() -> count("select count(*) from multinotify where groupid=? and type=10", id) == 1);
		mRun.top().startActivity(new Intent(mRun.top(), GroupTrendsView.class).putExtra("IsOnLine", true));
		mRun.pump(() -> mRun.top() instanceof GroupTrendsView);
		ListView trends = (ListView) mRun.top().findViewById(R.id.lv_content);
		mRun.pump(() -> agree(trends) != null);
		agree(trends).performClick();
		settle();
		mRun.shot();
		// The owner's push carries code 0 for the acceptance, and the group is again stored with
		// me_in=0.
		assertEquals(0, untilPush(owner, 0xA5).getAsInteger("code").intValue());
		mRun.pump(() -> count("select count(*) from poitopicmultichats where _id=? and me_in=0", id) == 1);
		assertEquals(1, count("select count(*) from poitopicmultichats where _id=? and me_in=0", id));
		owner.close();
	}

	/** The rows of the groups tab's list. */
	private static int rows(View v) {
		// A shown ListView counts its adapter's items minus header and footer views. For example,
		// an adapter of 5 with one header and one footer counts 3. Any other view adds up its
		// children's counts, so every shown list in the tree is summed, and a list that isn't
		// shown adds nothing by itself.
		if (v instanceof ListView && v.isShown()) {
			ListView l = (ListView) v;
			return l.getAdapter() == null ? 0 : l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
		}
		int n = 0;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			n += rows(((ViewGroup) v).getChildAt(i));
		}
		return n;
	}

	/** The shown manage icon of a member's row. */
	private static View manage(Activity members, String uid) {
		// getTouchables holds only views that can take a touch. The manage icon is told apart from
		// the others by its content description, which must equal the member's id as a string.
		for (View icon : members.getWindow().getDecorView().getTouchables()) {
			if (icon.getId() == R.id.iv_manage && uid.equals(String.valueOf(icon.getContentDescription()))) {
				return icon;
			}
		}
		return null;
	}

	/** The shown "agree" button of the application in the group trends. */
	private static View agree(ListView trends) {
		return bottom(trends, "\u540c\u610f");
	}

	/** The shown button of a row in the group trends that reads the text. */
	private static View bottom(ListView trends, String text) {
		// Only the list's laid-out children are searched, so a row scrolled out of view is not
		// found. The button must be shown and its text must match exactly.
		for (int i = 0; i < trends.getChildCount(); i++) {
			View b = trends.getChildAt(i).findViewById(R.id.bt_bottom);
			if (b != null && b.isShown() && text.equals(((TextView) b).getText().toString())) {
				return b;
			}
		}
		return null;
	}

	/** Runs the app for a second and a half. */
	private void settle() throws Exception {
		// The deadline is fixed once, in wall-clock time, and pump keeps running the app until it
		// passes.
		long end = System.currentTimeMillis() + 1500;
		mRun.pump(() -> System.currentTimeMillis() > end);
	}

	private static String lastBody(Cursor c) {
		// Returns null when the cursor is missing, closed, fails to requery or is empty. Otherwise
		// it returns the body column of the last row.
		return c != null && !c.isClosed() && c.requery() && c.moveToLast() ? c.getString(c.getColumnIndex("body")) : null;
	}

	/** Pings until the push with the command comes (ten pings at most). */
	private static ContentValues untilPush(Peer peer, int cmd) throws Exception {
		// Each ping returns one push, and pushes with other commands are passed over and not kept.
		// Null comes back after ten pings without the command.
		for (int i = 0; i < 10; i++) {
			ContentValues got = peer.ping();
			if (got.getAsInteger("CmdNum") == cmd) {
				return got;
			}
		}
		return null;
	}
}
