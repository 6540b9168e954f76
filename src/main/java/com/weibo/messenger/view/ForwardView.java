package com.weibo.messenger.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.ResourceCursorTreeAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.messenger.R;
import com.weibo.messenger.error.log.MyLog;
import com.weibo.messenger.net.connect.XmsConn;
import com.weibo.messenger.receiver.ActionReceiver;
import com.weibo.messenger.receiver.ReceiverFactory;
import com.weibo.messenger.service.WeiyouService;
import com.weibo.messenger.table.TableCollection;
import com.weibo.messenger.utils.BitmapUtil;
import com.weibo.messenger.utils.FileUtil;
import com.weibo.messenger.utils.StringUtil;
import com.weibo.messenger.utils.UIUtil;
import com.weibo.messenger.view.cropimage.PickImageResultTask;
import com.weibo.messenger.view.holder.BuddyItemHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ForwardView extends AbstractView {
	private static final String TAG = "ForwardView";

	/**
	 * Both values are dp and are converted by UIUtil.getPixel in showWholeView: the big value (43)
	 * becomes the width of the close drawable's bounds and the other (26) becomes its height.
	 */
	private static final float SEARCH_ICON_WIDTH = 26;
	private static final float SEARCH_ICON_BIG_WIDTH = 43;

	/**
	 * Ids passed to showDialog and removeDialog and matched in onCreateDialog. Because
	 * removeDialog discards the instance, each showDialog call builds a fresh dialog.
	 */
	private static final int COMPRESS_IMAGE = 0;
	private static final int SENDING_DIALOG = 1;
	private static final int PROGRESS_DIALOG = 2;

	/**
	 * Holds this activity itself; it serves as the Context for views, dialogs and broadcasts, and
	 * as the target of runOnUiThread in the avatar task.
	 */
	private ForwardView mContext = null;
	private ActionReceiver	mRefreshRec = null;

	private EditText searchET = null;
	private RelativeLayout mSearchRL = null;
	private RelativeLayout mSearchTopRL = null;
	private ListView mListView = null;
	private ExpandableListView mCategoryListView = null;

	private Button mFinishButton = null;
	private TextView mHeaderTextView = null;

	private InputMethodManager mInputMM = null;

	private FavoritesAlphabetAdapter mAdapter = null;

	private LayoutInflater mInflater = null;
	private HorizontalScrollView 		mSelectedItemHorizontalScrollView = null;
	private LinearLayout 		mSelectedItemBottomLayout = null;
	/**
	 * Maps a selection key to its avatar view in the bottom strip. A key is put here in
	 * addBottomLinearLayout and removed in removeBottomLinearLayout, so containsKey tells whether
	 * the strip already shows that recipient.
	 */
	private HashMap<String,LinearLayout>	mSelectedItemBottomMap = new HashMap<String, LinearLayout>();
	/**
	 * Row state for the flat search list, keyed the same way as mSelectItems: plain weibo id for
	 * friends, StringUtil.encodeId(id, 1) or encodeId(id, 6) for groups. Entries carry
	 * "ThreadCategory", "SelectCheckbox", avatar data and the last bound row under "View".
	 */
	private HashMap<String,HashMap<String,Object>> mItemMap = new HashMap<String, HashMap<String,Object>>();
	private HashMap<String,Object>	mSelectedItem = null;
	/**
	 * Row state for the expandable category list, with the same keys and entry layout as mItemMap
	 * but filled by CategoryListAdapter.bindChildView.
	 */
	private HashMap<String,HashMap<String,Object>> mExplandItemMap = new HashMap<String, HashMap<String,Object>>();

	/**
	 * The selection that is actually sent: key to thread category. composeArrays routes value 1 to
	 * multi chats, value 6 to topic groups and any other value to single chats.
	 */
	private HashMap<String,Integer> mSelectItems = new HashMap<String, Integer>();
	private int		mAvatarWidth = 0;
	/**
	 * Pixel size passed to BitmapUtil.getGroupAvatarDrawable for topic group avatars in both lists
	 * and in the bottom strip.
	 */
	private int		mGroupAvatarWidth = 50;

	/**
	 * Starts as the SmsBody extra. processVideo replaces it with the video file path and
	 * CompressImageTask with the path of the compressed temp image, so for shared files it is a
	 * path, not text.
	 */
	private String	forwardBody = null;

	private String	forwardSubject = "";
	/**
	 * 0 means plain text; onCreate sets 1 for a shared image and 3 for a shared video, otherwise
	 * the value comes from the SmsProtocol extra.
	 */
	private int		forwardProtocol = 0;
	private long	forwardSize = 0;
	private Uri		forwardImageUri = null;
	private Uri		forwardVideoUri = null;
	private String	forwardFid = null;
	private String	forwardSha1 = null;
	private String	forwardThumb = null;
	private int forwardDuration = 0;

	/**
	 * Kept so processImage can consult BitmapUtil.checkTask before starting another compression.
	 */
	private AsyncTask<Void, Void, Void> compressImageTask;

	/**
	 * progressDialog is the horizontal percentage dialog for uploads, built once in showWholeView;
	 * compressDialog and loadingDialog are rebuilt by onCreateDialog each time their id is shown.
	 */
	private ProgressDialog	progressDialog = null;
	private ProgressDialog compressDialog = null;
	private ProgressDialog loadingDialog = null;

	/**
	 * One Toast is reused so that a new message replaces the text of the one on screen instead of
	 * queuing another.
	 */
	private Toast	mToast = null;
	/**
	 * Last search text seen by the text watcher; compared case-insensitively to decide whether the
	 * list must be rebuilt.
	 */
	private String mFilterStr = "";
	/**
	 * True shows the expandable category list, false the flat search list; it also chooses which
	 * state map addBottomLinearLayout reads and whether notifyAdapterDataChanged requeries.
	 */
	private boolean	mExpandListMode = true;
	/**
	 * Set in onCreate when an SmsBody arrives with a non-zero SmsProtocol; the finish button then
	 * uses forwardAttachmentTask instead of uploading a file.
	 */
	private boolean isForwardingAttachment = false;
	/**
	 * Set when forwardAttachment also sends the image subject as a separate text, so two result
	 * callbacks arrive. The first one sees the flag, keeps the dialog and activity open and clears
	 * it; the second removes the dialog and finishes.
	 */
	private boolean isForwardingImageAndText = false;

	/**
	 * Rebuilt from mSelectItems by each composeArrays call; order follows HashMap iteration, not
	 * the order in which items were picked.
	 */
	private ArrayList<String> singleWeiboIdsList = new ArrayList<String>();
	private ArrayList<String> multiChatIdsList = new ArrayList<String>();
	private ArrayList<String> poiTopicIdsList = new ArrayList<String>();

	/**
	 * Kept as fields so refreshForwardSms can rebroadcast the same recipients and local message
	 * ids when the forward result asks for an upload.
	 */
	private String[] singleWeiboIds = null;
	/**
	 * One-element array with the source user id, passed to getAlphabetFavoritesList in the
	 * category list when userId is set.
	 */
	private String[] filterWeiboIds = null;

	/**
	 * Local message ids returned by the table inserts, index-aligned with singleWeiboIds.
	 */
	private long[]	 singleLocalIds = null;

	private String[] multiChatIds = null;
	private long[]   multiChatLocalIds = null;

	/**
	 * Ids of the conversation the forward came from, taken from the intent and passed to the list
	 * queries.
	 */
	private String userId = null;
	private String multiId = null;
	private String poiTopicId = null;

	/**
	 * Lets the default expansion of category ids 0 and 2 happen only on the first build of a
	 * three-group category list.
	 */
	public boolean mNeedExpand = true;

	private String[] poiTopicIds = null;
	private long[]	 poiTopicLocalIds = null;

	private CategoryListAdapter mCategoryAdapter = null;

	private Drawable closeDraw;

	/**
	 * Only source category 0 keeps the fid extra; any other source leaves forwardFid empty.
	 */
	private int forwardSource = 0;

	/**
	 * Order matters here: the intent is parsed before the views exist, showWholeView assigns the
	 * buttons and list views, and setupListView needs them to build the first list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before any list is built; the row binders read from and write to mMemoryCache.
		super.initMemoryCache();
		MyLog.d(TAG, "onCreate()");
		mContext = this;
		mInflater = this.getLayoutInflater();

		// Created with empty text; showToast swaps the text in before each show.
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);

		mAvatarWidth = getResources().getDimensionPixelSize(R.dimen.buddy_item_avatar_width);

		forwardBody = mContext.getIntent().getStringExtra("SmsBody");
		MyLog.d(TAG, "forwardBody:"+forwardBody);

		mInputMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Extras are checked in a fixed order: ShareImage, then ShareVideo, then SmsBody. If none
		// is present the activity finishes. For example, an intent with only ShareVideo sets
		// protocol 3 and derives the file path and thumbnail in processVideo.
		String imageBody = mContext.getIntent().getStringExtra("ShareImage");
		if (imageBody != null) {
			forwardImageUri = Uri.parse(imageBody);
			forwardProtocol = 1;
			processImage();
		} else {
			String videoBody = mContext.getIntent().getStringExtra("ShareVideo");
			if (videoBody != null) {
				forwardVideoUri = Uri.parse(videoBody);
				forwardProtocol = 3;
				processVideo();
			} else if (forwardBody != null) {
				// Example: SmsBody with SmsProtocol 2 sets isForwardingAttachment, so the finish
				// button later runs forwardAttachmentTask; SmsProtocol 0 keeps the text path.
				forwardProtocol = mContext.getIntent().getIntExtra("SmsProtocol", 0);
				if (forwardProtocol != 0) {
					isForwardingAttachment = true;
				}
				forwardSha1 = getIntent().getStringExtra("SHA1");
				forwardSize = getIntent().getLongExtra("ContentSize", 0);
				forwardThumb = getIntent().getStringExtra("thumb");
				forwardDuration =  getIntent().getIntExtra("duration", 0);
				forwardSubject = getIntent().getStringExtra("SmsSubject");
				forwardSource = getIntent().getIntExtra("ThreadCategory", 0);
				// forwardAttachment passes forwardFid only to single-chat inserts and to the
				// broadcast's CheckSum extra.
				if (forwardSource == 0) {
					forwardFid = getIntent().getStringExtra("fid");
				} else {
					forwardFid = "";
				}
				userId = getIntent().getStringExtra("UserWeiboId");
				multiId = getIntent().getStringExtra("MucId");
				poiTopicId = getIntent().getStringExtra("PoiGroupId");
				// A non-blank source user id becomes the only entry of filterWeiboIds.
				if (!StringUtil.isBlank(userId)) {
					filterWeiboIds = new String[1];
					filterWeiboIds[0] = userId;
				}
			} else {
				// showWholeView has not run yet on this path, so searchET is still null and only
				// finish() takes effect.
				if (searchET != null) {
					mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
				}
				this.finish();
			}
		}
		// Registered even when finish() was called above; onDestroy pairs this with
		// unregisterReceivers.
		registerReceivers();

		showWholeView();

		setupListView();
	}

	/**
	 * Splits the current selection into the three recipient lists. Keys with value 1 or 6 are
	 * turned back into raw ids with StringUtil.decodeId using that value; all other keys are used
	 * as they stand. For example, an entry with value 6 lands in poiTopicIdsList after
	 * decodeId(key, 6), and an entry with value 0 lands in singleWeiboIdsList unchanged.
	 */
	private void composeArrays() {
		singleWeiboIdsList.clear();
		multiChatIdsList.clear();
		poiTopicIdsList.clear();
		for(Iterator<Map.Entry<String, Integer>> iter=mSelectItems.entrySet().iterator();iter.hasNext();){
			Map.Entry<String, Integer> entry = iter.next();
			String key = entry.getKey();
			// Unboxing the stored category; mSelectItems is filled only with the Integer
			// "ThreadCategory" of a bound row.
			int val = (Integer)(entry.getValue());
			if (val == 1) {
				key = StringUtil.decodeId(key, val);
				multiChatIdsList.add(key);
			} else if (val == 6) {
				key = StringUtil.decodeId(key, val);
				poiTopicIdsList.add(key);
			} else {
				singleWeiboIdsList.add(key);
			}
		}
	}

	/**
	 * Result callback for a text forward. A RespCode of 0 (also the default when the extra is
	 * absent) counts as success; any other code shows a toast and keeps the activity open so the
	 * user can try again.
	 */
	public void sendTextFinish(Intent intent) {
		if (!isForwardingImageAndText) {
			removeDialog(SENDING_DIALOG);
		}
		int code = intent.getIntExtra("RespCode", 0);
		MyLog.d(TAG, "sendTextFinish:: isForwardingImageAndText=" + isForwardingImageAndText + ", code=" + code);
		if ( code == 0) {
			mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
			// When an image and its subject text were sent together, this callback may arrive
			// first and only clears the flag; the attachment callback then finishes.
			if (!isForwardingImageAndText) {
				finish();
			} else {
				isForwardingImageAndText = false;
			}
		} else {
			showToast(R.string.failed_to_forward);
		}
	}

	/**
	 * Closes both the sending dialog and the upload progress dialog and leaves the activity open.
	 */
	public void networdFailed() {
		removeDialog(SENDING_DIALOG);
		progressDialog.dismiss();
		showToast(R.string.failed_to_forward);
	}

	private void sendTextSms() {
		sendTextSms(null);
	}

	/**
	 * With msg null the original forwardBody is sent; forwardAttachment passes the image subject
	 * instead. Null or empty text sends nothing and broadcasts nothing. Each recipient gets a
	 * local message from the table, and its returned id is stored at the same index as the
	 * recipient so the broadcast can pair them.
	 */
	private void sendTextSms(String msg) {
		String sendText;
		if (msg == null) {
			sendText = forwardBody;
		} else {
			sendText = msg;
		}
		if (sendText != null && sendText.length() != 0) {
			sendText = StringUtil.customTrim(sendText);
			composeArrays();

			// Stays null when no recipient of this kind is selected, and the broadcast then
			// carries a null extra for it.
			String[] txtSingleWeiboIds = (String[])null;
			long[] 	 txtSingleLocalIds = (long[])null;

			if (singleWeiboIdsList.size() > 0 ) {
				txtSingleWeiboIds = singleWeiboIdsList.toArray(new String[singleWeiboIdsList.size()]);
				txtSingleLocalIds = new long[txtSingleWeiboIds.length];
				for (int i = 0; i < txtSingleWeiboIds.length; i++) {
					long lid = WeiyouService.mTabCollection.sendSms(txtSingleWeiboIds[i], sendText, "", 0, "");
					txtSingleLocalIds[i] = lid;
				}
			}

			String[] txtMultiChatIds = (String[])null;
			long[] 	 txtMultiChatLocalIds = (long[])null;

			if (multiChatIdsList.size() > 0 ) {
				txtMultiChatIds = multiChatIdsList.toArray(new String[multiChatIdsList.size()]);
				txtMultiChatLocalIds = new long[txtMultiChatIds.length];
				for (int i = 0; i < txtMultiChatIds.length; i++) {
					long lid = WeiyouService.mTabCollection.sendMultiChatSms(txtMultiChatIds[i], sendText, "", 0, "");
					txtMultiChatLocalIds[i] = lid;
					// Multi chats and topic groups that receive a message also get
					// setVisiblility(id, 0) right after the insert.
					WeiyouService.mTabCollection.weiMultiChatsTable.setVisiblility(txtMultiChatIds[i], 0);
				}
			}

			String[] txtPoiTopicIds = (String[])null;
			long[] 	 txtPoiTopicLocalIds = (long[])null;
			if (poiTopicIdsList.size() > 0 ) {
				txtPoiTopicIds = poiTopicIdsList.toArray(new String[poiTopicIdsList.size()]);
				txtPoiTopicLocalIds = new long[txtPoiTopicIds.length];
				for (int i = 0; i < txtPoiTopicIds.length; i++) {
					long lid = WeiyouService.mTabCollection.sendPoiTopicMultiChatSms(txtPoiTopicIds[i], sendText,
							"", 0, "");
					txtPoiTopicLocalIds[i] = lid;
					WeiyouService.mTabCollection.poiTopicMultiChatsTable.setVisiblility(txtPoiTopicIds[i], 0);
				}
			}

			// One broadcast with ActionType 153 carries the text and all three id and local id
			// array pairs.
			Intent intent = new Intent("weiyouUserLogInAndOut");
			intent.putExtra("ActionType", 153);
			intent.putExtra("body", sendText);
			intent.putExtra("single_weibos", txtSingleWeiboIds);
			intent.putExtra("single_locals", txtSingleLocalIds);
			intent.putExtra("multichat_ids", txtMultiChatIds);
			intent.putExtra("multichat_locals", txtMultiChatLocalIds);
			intent.putExtra("poitopic_ids",txtPoiTopicIds);
			intent.putExtra("poitopic_locals",txtPoiTopicLocalIds);

			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * Only files ending in jpg, png, bmp or gif (case-insensitive) are compressed; any other
	 * extension shows a toast and closes the activity. The compression runs in CompressImageTask,
	 * which rewrites forwardBody to the compressed file.
	 */
	private void processImage() {
		String filePath = FileUtil.getPathFromUri(forwardImageUri, mContext);
		MyLog.d(TAG, "pick image from  gallery:" + filePath);

		if ("jpg".equalsIgnoreCase(FileUtil.getExtensionName(filePath)) ||
				"png".equalsIgnoreCase(FileUtil.getExtensionName(filePath)) ||
				"bmp".equalsIgnoreCase(FileUtil.getExtensionName(filePath)) ||
				"gif".equalsIgnoreCase(FileUtil.getExtensionName(filePath))) {

			try {
				// Any exception from starting the task is logged and the activity stays open.
				if (!BitmapUtil.checkTask(compressImageTask)) {
					compressImageTask = new CompressImageTask();
					compressImageTask.execute();
				}
			} catch (Exception e) {
                MyLog.e(TAG, e.getMessage(), e);
            }
		} else {
			showToast(R.string.format_not_support);
			if (searchET != null) {
				mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
			}
			this.finish();
		}
	}

	/**
	 * Resolves the shared video URI to a file path in forwardBody. Only 3gp and mp4 are accepted;
	 * the thumbnail path saved by UIUtil becomes forwardThumb, which is later sent as the video
	 * preview.
	 */
	private void processVideo() {
		forwardBody = FileUtil.getPathFromUri(forwardVideoUri, mContext);
		if ("3gp".equalsIgnoreCase(FileUtil.getExtensionName(forwardBody)) ||
				"mp4".equalsIgnoreCase(FileUtil.getExtensionName(forwardBody))) {
			forwardThumb = UIUtil.saveThumbnailToFile(forwardBody);
			MyLog.d(TAG, "filePath " + forwardBody + " thumbNail " + forwardThumb);
		} else {
			showToast(R.string.format_not_support);
			if (searchET != null) {
				mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
			}
			this.finish();
		}
	}

	/**
	 * Builds the compression and sending dialogs on demand. Cancelling the sending dialog hides
	 * the keyboard and finishes the activity; ids with no case return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case COMPRESS_IMAGE:
			compressDialog = new ProgressDialog(mContext);
			compressDialog.setMessage(mContext.getString(R.string.pic_compressing));
			dialog = compressDialog;
			break;
		case SENDING_DIALOG:
			loadingDialog = new ProgressDialog(mContext);
			loadingDialog.setMessage(mContext.getString(R.string.forwarding));
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
					finish();
				}

			});
			dialog = loadingDialog;
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}
	/**
	 * Reuses the single Toast built in onCreate; toastResource must be a string resource id.
	 */
	public void showToast(int toastResource) {
		mToast.setText(toastResource);
		mToast.show();
	}

	/**
	 * The receiver is unregistered before super.onDestroy so no broadcast reaches this activity
	 * after it is torn down.
	 */
	@Override
	public void onDestroy() {
		MyLog.d(TAG, "FavoritesView - OnDestroy()!");

		mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
		unregisterReceivers();

		super.onDestroy();
	}

	private void unregisterReceivers()
	{
		if ( mRefreshRec != null ) {
			unregisterReceiver(mRefreshRec);
			mRefreshRec = null;
		}
	}
//Bottom
	private void addBottomLinearLayout(String key) {
		// Adds a recipient's avatar to the bottom strip once per key. The row state comes from the
		// map of the current list mode, so the key must have been bound in that mode. Category 0
		// uses the friend avatar file, 1 a composed icon of the multi chat's member avatars, and 6
		// the topic group avatar file. The content description stores the key so a tap on the
		// avatar can remove exactly that selection.
		if (!mSelectedItemBottomMap.containsKey(key)) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			if (mExpandListMode) {
				item = mExplandItemMap.get(key);
			} else {
				item = mItemMap.get(key);
			}
			int threadType = (Integer) item.get("ThreadCategory");
			LinearLayout imageLayout = (LinearLayout) mInflater.inflate(R.layout.image_avatar, null);
			ImageView image_icon = (ImageView) imageLayout.findViewById(R.id.img_avatar);
			SoftReference<Drawable> avatarSoftRef = null ;
			if (threadType == 0) {
				String avatarfile = (String) item.get("UserAvatarId");
				avatarSoftRef = new SoftReference<Drawable>(BitmapUtil.getAvatarDrawable(avatarfile,
																mContext, 2));
			}else if (threadType == 1) {
				String mucid = StringUtil.decodeId(key, 1);
				LayerDrawable avatarDrawable = BitmapUtil.composeMutiChatIcon(
						WeiyouService.mTabCollection.getMultiChatMemberAvatarFileList(Long.valueOf(mucid)),
						mContext, 44,
						WeiyouService.mTabCollection.weiMultiChatsTable.isMeIn(mucid));
				avatarSoftRef = new SoftReference<Drawable>(avatarDrawable);
			} else if (threadType == 6) {
				String avatarUrl = (String)item.get("GroupAvatarFile");
				String avatarfile = BitmapUtil.getImageFilePath(avatarUrl);
				avatarSoftRef = new SoftReference<Drawable>(BitmapUtil.getGroupAvatarDrawable(avatarfile,
										mGroupAvatarWidth, mContext));
			}
			// removeBottomLinearLayout reads the key back from this description when the avatar is
			// tapped.
			image_icon.setContentDescription(key);
			image_icon.setImageDrawable(avatarSoftRef.get());
			image_icon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					removeBottomLinearLayout(v.getContentDescription().toString(), true);
				}
			});
			mSelectedItemBottomMap.put(key, imageLayout);
			// Inserts before the strip's last child, so the layout's final view stays at the end
			// and new avatars line up in front of it.
			mSelectedItemBottomLayout.addView(imageLayout, mSelectedItemBottomLayout.getChildCount()-1);
			// Posted so the scroll happens after the new child is laid out; measure(0, 0) measures
			// unconstrained, giving the full content width as the scroll target, which reaches the
			// newest avatar at the end.
			mSelectedItemHorizontalScrollView.post(new Runnable() {

				@Override
				public void run() {
					mSelectedItemHorizontalScrollView.measure(0, 0);
					mSelectedItemHorizontalScrollView.smoothScrollTo(mSelectedItemHorizontalScrollView.getMeasuredWidth(), 0);
				}
			});
			// In flat mode this requeries the cursor so checkbox images, which bind from
			// mSelectItems, are redrawn.
			notifyAdapterDataChanged();
		}
	}

	/**
	 * needUpdateListviewItem is true only for taps on the strip. List clicks pass false because
	 * they update the checkbox, header and finish button themselves. The stored state is cleared
	 * in both mItemMap and mExplandItemMap.
	 */
	private void removeBottomLinearLayout(String key, boolean needUpdateListviewItem) {
		if (mSelectedItemBottomMap.containsKey(key)) {
			LinearLayout imageLayout = mSelectedItemBottomMap.get(key);
			mSelectedItemBottomLayout.removeView(imageLayout);
			mSelectedItemBottomMap.remove(key);
			// Also drops the key from mSelectItems, so it works both when a list click already
			// removed it and when the strip avatar is tapped.
			mSelectItems.remove(key);
			notifyAdapterDataChanged();
			if (needUpdateListviewItem) {
				if (mSelectItems.size() == 0) {
					mFinishButton.setEnabled(false);
				}
				mHeaderTextView.setText(getString(R.string.choose_contact_people) + String.format(mContext.getString(R.string.favorites_view_already_choose), getSelectedCount()));
				// Flat-list entries keep their bound row under "View", so the checkbox image is
				// repainted immediately; for the expand map only the stored flag is reset.
				HashMap<String, Object> selectItem = mItemMap.get(key);
				if (selectItem != null) {
					View view = (View) selectItem.get("View");
					if (view != null) {
						ImageView selectView = (ImageView) view.findViewById(R.id.select_checkbox);
						changeCheckBoxBackground(selectView, false);
					}
					selectItem.put("SelectCheckbox", false);
				}
				HashMap<String, Object> expandItem = mExplandItemMap.get(key);
				if (expandItem != null) {
					expandItem.put("SelectCheckbox", false);
				}
			}
		}
	}
	private void changeCheckBoxBackground(ImageView view, boolean selected) {
		view.setImageResource(selected ? R.drawable.checkbox_2 : R.drawable.checkbox_1);
	}

	/**
	 * Returns 0 when mSelectItems is null, otherwise the number of selected recipients shown in
	 * the header.
	 */
	private int getSelectedCount() {
		int count = 0;
		if (mSelectItems != null) {
			count += mSelectItems.size();
		}
		return count;
	}
//notify
	public void notifyAdapterDataChanged() {
		// Does nothing until the service's table collection exists, and only the flat list is
		// requeried; the category list keeps its cursors.
		if (WeiyouService.mTabCollection != null) {
			MyLog.d(TAG, "Notify Adapter Data Changed!");
			if (!mExpandListMode) {
				mAdapter.getCursor().requery();
			}
		}
	}

	/**
	 * Rebuilds the visible list from scratch with a new cursor and adapter. It is called from
	 * onCreate and from each search text change. Flat mode runs the escaped filter through
	 * getAlphabetFavoritesAndGroupList; expand mode loads the categories from getFavoritesExpand
	 * and lets CategoryListAdapter load the children of each one.
	 */
	private void setupListView() {
		if (mSelectItems.size() == 0) {
			mFinishButton.setEnabled(false);
		}
		if (!mExpandListMode) {
			mCategoryListView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);

			// The filter is escaped by StringUtil.wholeWordNeedEscapeSqlite before it reaches the
			// query.
			Cursor cur = WeiyouService.mTabCollection.getAlphabetFavoritesAndGroupList(userId, multiId, poiTopicId,
					StringUtil.wholeWordNeedEscapeSqlite(mFilterStr).toString());
			if (mSelectItems.size() == 0) {
				mFinishButton.setEnabled(false);
			}

			mAdapter = new FavoritesAlphabetAdapter(mContext, R.layout.item_favorite_forward, cur);
			mListView.setAdapter(mAdapter);

			// Fast scroll uses the adapter's SectionIndexer, which is backed by the
			// AlphabetIndexer over the pinyin column.
			mListView.setFastScrollEnabled(true);

			mListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// Rows carry their selection key in the content description, set at bind time;
					// rows without one are ignored.
					if (view.getContentDescription() != null) {
						MyLog.d(TAG, "Group Item clicked");
						String selectID = view.getContentDescription().toString();

						HashMap<String, Object> item = mItemMap.get(selectID);
						// Flips the stored flag. Selecting puts the key and its category into
						// mSelectItems before addBottomLinearLayout, and deselecting removes it
						// before removeBottomLinearLayout(false), because this handler repaints
						// the header, button and checkbox itself.
						boolean selectItem = !(Boolean) item.get("SelectCheckbox");
						if (selectItem) {
							if (!mSelectItems.containsKey(selectID)) {
								mSelectItems.put(selectID, (Integer)item.get("ThreadCategory"));
								addBottomLinearLayout(selectID);
								MyLog.d(TAG, "add " + selectID);
							}
							if (mSelectItems.size() > 0) {
								mFinishButton.setEnabled(true);
							}
						} else {
							if(mSelectItems.containsKey(selectID)) {
								mSelectItems.remove(selectID);
								removeBottomLinearLayout(selectID, false);
								MyLog.d(TAG, "delete " + selectID);
							}
							if (mSelectItems.size() == 0) {
								mFinishButton.setEnabled(false);
							}
						}

						mHeaderTextView.setText(getString(R.string.choose_contact_people) + String.format(mContext.getString(R.string.favorites_view_already_choose), getSelectedCount()));

						MyLog.d(TAG, "weiboid " + selectID + "  selectItem " + selectItem);
						changeCheckBoxBackground((ImageView)view.findViewById(R.id.select_checkbox), selectItem);
						item.put("SelectCheckbox", selectItem);
					}
				}
			});

		} else {
			Cursor cur = WeiyouService.mTabCollection.getFavoritesExpand();
			mListView.setVisibility(View.GONE);
			mCategoryListView.setVisibility(View.VISIBLE);
			mCategoryAdapter = new CategoryListAdapter(mContext, cur, R.layout.header_category, R.layout.child_category_forward);
			mCategoryListView.setAdapter(mCategoryAdapter);
			mCategoryListView.setGroupIndicator(null);

			// The category id is used directly as the group position. For example, groups with ids
			// 0, 1 and 2 leave groups 0 and 2 open and group 1 closed; mNeedExpand stops this from
			// reopening them on later rebuilds.
			if (mCategoryAdapter.getGroupCount() == 3) {
				if (cur.moveToFirst() && mNeedExpand) {
					do {
						int categoryId = cur.getInt(cur.getColumnIndex("category_id"));
						if (categoryId == 0 || categoryId == 2) {
							mCategoryListView.expandGroup(categoryId);
						}
					} while (cur.moveToNext());
					mNeedExpand = false;
				}
			} else {
				// Any other group count expands every group on each rebuild.
				for (int i = 0; i < mCategoryAdapter.getGroupCount(); i++) {
					mCategoryListView.expandGroup(i);
				}
			}

			mCategoryListView.setOnGroupClickListener(new OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView listview, View groupview,
						int groupPosition, long id) {
					ImageView iv = (ImageView) groupview.findViewById(R.id.iv_group_indicator);
					// The arrow is set from the state before the click: an expanded group shows
					// the closed arrow because it is about to collapse. Returning false lets the
					// list perform the expand or collapse itself.
					iv.setImageResource(listview.isGroupExpanded(groupPosition) ? R.drawable.nearby_hot_arrow_close : R.drawable.nearby_hot_arrow_open);
					return false;
				}
			});

			// Same toggle rules as the flat list click handler, but against mExplandItemMap.
			// Returning false keeps the default child click handling.
			mCategoryListView.setOnChildClickListener(new OnChildClickListener() {

				@Override
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					MyLog.d(TAG, "list click groupid " + v.getContentDescription().toString());
					if (v.getContentDescription() != null) {
						MyLog.d(TAG, "Group Item clicked");
						String selectID = v.getContentDescription().toString();
						HashMap<String, Object> item = mExplandItemMap.get(selectID);
						boolean selectItem = !(Boolean) item.get("SelectCheckbox");
						if (selectItem) {
							if (!mSelectItems.containsKey(selectID)) {
								mSelectItems.put(selectID, (Integer)item.get("ThreadCategory"));
								addBottomLinearLayout(selectID);
								MyLog.d(TAG, "add " + selectID);
							}
							if (mSelectItems.size() > 0) {
								mFinishButton.setEnabled(true);
							}
						} else {
							if(mSelectItems.containsKey(selectID)) {
								mSelectItems.remove(selectID);
								removeBottomLinearLayout(selectID, false);
								MyLog.d(TAG, "delete " + selectID);
							}
							if (mSelectItems.size() == 0) {
								mFinishButton.setEnabled(false);
							}
						}
						mHeaderTextView.setText(getString(R.string.choose_contact_people) + String.format(mContext.getString(R.string.favorites_view_already_choose), getSelectedCount()));

						MyLog.d(TAG, "weiboid " + selectID + "  selectItem " + selectItem);
						changeCheckBoxBackground((ImageView)v.findViewById(R.id.select_checkbox), selectItem);
						item.put("SelectCheckbox", selectItem);
					}
					return false;
				}
			});
		}
	}

	/**
	 * Inflates the screen and wires every control: the back button, the search bar and its text
	 * watcher, the header, the finish button and the upload progress dialog. It must run before
	 * setupListView, which uses the list views and the finish button assigned here.
	 */
	private void showWholeView() {
		setContentView(R.layout.list_forward_user_and_group);

		ImageView backBtn = (ImageView) findViewById(R.id.bt_left);
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
				finish();
			}
		});

		mSelectedItemBottomLayout = (LinearLayout)findViewById(R.id.selected_favs_linear);
		mSelectedItemHorizontalScrollView = (HorizontalScrollView)findViewById(R.id.selected_favs_bottom_scrollview);
		mListView = (ListView) findViewById(R.id.lv_alpha_content);
		mCategoryListView = (ExpandableListView) findViewById(R.id.lv_category);

		// A cache color hint of 0 and no saved state keep the list from restoring stale rows after
		// a rebuild.
		mListView.setCacheColorHint(0);
		mListView.setSaveEnabled(false);

		// Built once and shown as the right-hand drawable of the search field whenever it contains
		// text.
		closeDraw = mContext.getResources().getDrawable(R.drawable.close_btn);
		closeDraw.setBounds(0, 0, UIUtil.getPixel(SEARCH_ICON_BIG_WIDTH, mContext),
				UIUtil.getPixel(SEARCH_ICON_WIDTH, mContext));

		// The search bar is inflated only once, so searchET keeps its single long-click listener.
		if (mSearchRL == null) {
			mSearchRL = (RelativeLayout) mInflater.inflate(R.layout.search_bar,null);
			searchET = (EditText) mSearchRL.findViewById(R.id.et_search);
			searchET.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					MyLog.d(TAG, "mSearchRL longclick");
					mSelectedItem = null;
					return false;
				}
			});
		}

		mSearchTopRL  = (RelativeLayout) findViewById(R.id.rl_search);
		mSearchTopRL.addView(mSearchRL);

		searchET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Only case-insensitive changes rebuild the list. For example, typing "a" switches
				// to the flat list filtered by "a"; clearing the field returns to the category
				// list; changing "A" to "a" rebuilds nothing.
				if ((!mFilterStr.equalsIgnoreCase(editable.toString())) && (editable.toString()!=null)) {
					MyLog.d(TAG, "after changed " + editable.toString());
					mFilterStr = editable.toString();
					if (mFilterStr.length() == 0) {
						mExpandListMode = true;
					} else {
						mExpandListMode = false;
					}
					setupListView();
				}
				// Runs on every edit, including the ones that do not rebuild the list, so the
				// close icon tracks whether the field is empty.
				searchET.setCompoundDrawables(null, null, (editable.length() > 0 ? closeDraw : null), null);
			}
		});

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (searchET != null && imm.isActive(searchET)) {
			MyLog.d(TAG, "hide inputMethod keyboard");
			imm.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
		}

		mHeaderTextView = (TextView) findViewById(R.id.tv_header);

		mFinishButton = (Button) findViewById(R.id.bt_right);

		// Nothing is sent while WeiyouService reports offline. Protocol 0 sends text; an
		// attachment forward with protocol 1, 2 or 3 runs forwardAttachmentTask; a newly shared
		// video (3) or image (1) is uploaded from its file through saveAndUploadAttachment. Any
		// other combination does nothing.
		mFinishButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!WeiyouService.isOnline()) {
					showToast(R.string.content_invalid_chat);
					return;
				}
				if (forwardProtocol == 0) {
					showDialog(SENDING_DIALOG);
					new sendTextsTask().execute();
				} else if (isForwardingAttachment) {
					if (forwardProtocol == 2) {
						showDialog(SENDING_DIALOG);
						new forwardAttachmentTask().execute();
					} else if (forwardProtocol == 3) {
						showDialog(SENDING_DIALOG);
						new forwardAttachmentTask().execute();
					} else if (forwardProtocol == 1) {
						showDialog(SENDING_DIALOG);
						// A blank subject is replaced by the share_image string; forwardAttachment
						// compares against that same string to decide whether to also send the
						// subject as text.
						if (forwardSubject.trim().length()==0) {
							forwardSubject = getString(R.string.share_image);
						}
						new forwardAttachmentTask().execute();
					}
				} else {
					// Shared files use the percentage dialog instead of the sending dialog;
					// refreshImageProgress updates and closes it.
					if (forwardProtocol == 3) {
						progressDialog.show();
						progressDialog.setProgress(0);
						saveAndUploadAttachment(forwardBody, "", 3, forwardThumb);
					} else if (forwardProtocol == 1) {
						progressDialog.show();
						progressDialog.setProgress(0);
						if (forwardSubject.trim().length() == 0) {
							forwardSubject = getString(R.string.share_image);
						}
						saveAndUploadAttachment(forwardBody, forwardSubject, 1, "");
					}
				}
			}
		});

		// Horizontal and determinate, driven from 0 to 100 by refreshImageProgress. Cancelling it
		// hides the keyboard and finishes the activity.
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(R.string.forwarding);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
				finish();
			}

		});
	}

	/**
	 * Runs on forwardAttachmentTask's background thread. It inserts one forwarded message per
	 * recipient, single chats first, then multi chats, then topic groups, and broadcasts
	 * ActionType 154 with all ids, local ids and the attachment metadata. The local id arrays are
	 * kept in fields for refreshForwardSms.
	 */
	public void forwardAttachment() {
		composeArrays();
		singleWeiboIds = null;
		singleLocalIds = null;
		//delete the text message of images
		String tempSubject = forwardSubject;
		if (singleWeiboIdsList.size() > 0 ) {
			singleWeiboIds = singleWeiboIdsList.toArray(new String[singleWeiboIdsList.size()]);
			singleLocalIds = new long[singleWeiboIds.length];
			// For an image sent to at least one single chat the subject field itself is cleared,
			// so the multi-chat, topic and broadcast calls below also see the empty subject; the
			// original text is saved in tempSubject.
			if (forwardProtocol == 1) {
				forwardSubject = "";
			}
			for (int i = 0; i < singleWeiboIds.length; i++) {
				// Only single-chat inserts receive forwardFid; multi chats and topic groups get an
				// empty string in its place.
				long lid = WeiyouService.mTabCollection.sendForwardAttachmentSms(
						singleWeiboIds[i], forwardBody, forwardSubject,
						forwardProtocol, forwardThumb, forwardSize, forwardSha1, forwardFid, forwardDuration);
				singleLocalIds[i] = lid;
			}
		}

		multiChatIds = null;
		multiChatLocalIds = null;

		if (multiChatIdsList.size() > 0 ) {
			multiChatIds = multiChatIdsList.toArray(new String[multiChatIdsList.size()]);
			multiChatLocalIds = new long[multiChatIds.length];
			for (int i = 0; i < multiChatIds.length; i++) {
				long lid = WeiyouService.mTabCollection.sendForwardAttachmentMultiChatSms(multiChatIds[i], forwardBody, forwardSubject, forwardProtocol, forwardThumb, forwardSize, forwardSha1, "", forwardDuration);
				multiChatLocalIds[i] = lid;
				WeiyouService.mTabCollection.weiMultiChatsTable.setVisiblility(multiChatIds[i], 0);
			}
		}
		poiTopicIds = null;
		poiTopicLocalIds = null;
		if (poiTopicIdsList.size() > 0) {
			poiTopicIds = poiTopicIdsList.toArray(new String[poiTopicIdsList.size()]);
			poiTopicLocalIds = new long[poiTopicIds.length];
			for (int i = 0; i < poiTopicIds.length; i++) {
				long lid = WeiyouService.mTabCollection.sendForwardAttachmentPoiTopicSms(poiTopicIds[i], forwardBody,
						forwardSubject, forwardProtocol, forwardThumb, forwardSize,
						forwardSha1, "", forwardDuration);
				poiTopicLocalIds[i] = lid;
				WeiyouService.mTabCollection.poiTopicMultiChatsTable.setVisiblility(poiTopicIds[i], 0);
			}
		}
		Intent intent = new Intent("weiyouUserLogInAndOut");
		intent.putExtra("ActionType", 154);
		intent.putExtra("single_weibos", singleWeiboIds);
		intent.putExtra("single_locals", singleLocalIds);
		intent.putExtra("multichat_ids", multiChatIds);
		intent.putExtra("multichat_locals", multiChatLocalIds);
		intent.putExtra("poitopic_ids", poiTopicIds);
		intent.putExtra("poitopic_locals",poiTopicLocalIds);
		intent.putExtra("SHA1", forwardSha1);
		// The fid travels in the CheckSum extra.
		intent.putExtra("CheckSum", forwardFid);
		intent.putExtra("PATH", forwardBody);
		intent.putExtra("SmsProtocol", forwardProtocol);
		intent.putExtra("SmsSubject", forwardSubject);
		intent.putExtra("duration", forwardDuration);
		mContext.sendBroadcast(intent);
		//forward different text message
		if ( singleWeiboIdsList.size() > 0 && forwardProtocol == 1 &&
				!StringUtil.isBlank(tempSubject) &&
				!tempSubject.equals(getString(R.string.share_image))) {
			// Two result callbacks are now expected, one for the image and one for the text.
			// Example: subject "look" sent to one friend produces the image with an empty subject
			// followed by the text "look".
			isForwardingImageAndText = true;
			MyLog.d(TAG, "forwardAttachment:: isForwardingImageAndText=" + isForwardingImageAndText);
			sendTextSms(tempSubject);
		}
	}

	public void refreshForwardSms(Intent intent)
	{
		// Result callback for an attachment forward. RespCode -1 shows a failure toast; 5 starts
		// an upload by rebroadcasting the stored recipients with ActionType 155 and showing the
		// progress dialog at 0; every other code, including -1, hides the keyboard and finishes
		// unless an image-and-text pair is still pending.
		MyLog.d(TAG, "in refreshForwardSms");
		if (!isForwardingImageAndText) {
			removeDialog(SENDING_DIALOG);
		}
		int code = intent.getIntExtra("RespCode", 0);
		MyLog.d(TAG, "refreshForwardSms:: isForwardingImageAndText=" + isForwardingImageAndText + ", code=" + code);
		if (code == -1) {
			showToast(R.string.failed_to_forward);
		}

		// Reuses the arrays and local ids saved by forwardAttachment, so they must not be cleared
		// between the two broadcasts.
		if (code == 5) {
			Intent intent1 = new Intent("weiyouUserLogInAndOut");
			intent1.putExtra("ActionType", 155);
			intent1.putExtra("single_weibos", singleWeiboIds);
			intent1.putExtra("single_locals", singleLocalIds);
			intent1.putExtra("multichat_ids", multiChatIds);
			intent1.putExtra("multichat_locals", multiChatLocalIds);
			intent1.putExtra("poitopic_ids", poiTopicIds);
			intent1.putExtra("poitopic_locals",poiTopicLocalIds);
			intent1.putExtra("PATH", forwardBody);
			intent1.putExtra("SmsProtocol", forwardProtocol);
			intent1.putExtra("SmsSubject", forwardSubject);
			mContext.sendBroadcast(intent1);
			progressDialog.show();
			progressDialog.setProgress(0);
		}  else {
			mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
			if (!isForwardingImageAndText) {
				finish();
			} else {
				isForwardingImageAndText = false;
			}
		}
	}

	/**
	 * Upload progress callback. With RespCode 0 it compares SmsProgress with ContentSize: a
	 * finished upload that did not reach the size is a failure, reaching the size closes the
	 * dialog and the activity, and anything else updates the percentage.
	 */
	public void refreshImageProgress(Intent intent) {
		int code = intent.getIntExtra("RespCode", 0);
		MyLog.d(TAG, "refreshImageProgress:: isForwardingImageAndText=" + isForwardingImageAndText + ", code=" + code);
		if (code == 0) {
			// Read as int and widened to long, so 100 * progress below is computed in long.
			// Example: progress 512 of size 2048 gives 100 * 512 / 2048 = 25.
			long progress = intent.getIntExtra("SmsProgress", -1);
			long size = intent.getIntExtra("ContentSize", 0);
			boolean isFinish = intent.getBooleanExtra("IsFinish", false);
			if (isFinish && progress != size) {
				progressDialog.dismiss();
				showToast(R.string.failed_to_forward);
			} else if (progress == size) {
				progressDialog.dismiss();
				mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
				finish();
			} else {
				progressDialog.setProgress((int)(100 * progress / size));
			}
		} else {
			progressDialog.dismiss();
			showToast(R.string.failed_to_forward);
		}
	}

	/**
	 * Prepares a shared file for upload and starts saveAndUploadAttachmentTask. A missing file, a
	 * failed save or a file over StringUtil.LIMIT_FILE_SIZE shows a toast and closes the progress
	 * dialog instead.
	 */
	public void saveAndUploadAttachment(String filePath, String subject, int protocol, String videoPreviewImagePath) {
		if (!FileUtil.isFileExists(filePath)) {
			showToast(R.string.open_image_failed);
			progressDialog.dismiss();
			return;
		}

		String savePath = filePath;
		switch (protocol) {
        // Unless UIUtil.alreadyExistInVliaoDirButNotTmpFile returns true, images are scaled to fit
        // 600 by 800 and saved under a SHA1 name, and the scaled bitmap is recycled once saved.
        // Protocol 2 files are copied with saveAttachmentToSDCard; other protocols, such as video,
        // upload from the original path.
        case 1:
        	if (!UIUtil.alreadyExistInVliaoDirButNotTmpFile(filePath, protocol)) {
				Bitmap scaleImage = BitmapUtil.scaleOperateImage(filePath, 600.0f, 800.0f);
        		savePath = FileUtil.saveImageToSDCardWithSHA1Name(scaleImage, mContext, false, 1);
				if (scaleImage != null) {
					scaleImage.recycle();
				}
        	}
            break;
        case 2:
        	if (!UIUtil.alreadyExistInVliaoDirButNotTmpFile(filePath, protocol)) {
        		savePath = UIUtil.saveAttachmentToSDCard(mContext, filePath, protocol);
        	}
            break;
        case 4:
        	if (!UIUtil.alreadyExistInVliaoDirButNotTmpFile(filePath, protocol)) {
				Bitmap scaleImage = BitmapUtil.scaleImage(filePath, 600.0f, 800.0f);
        		savePath = FileUtil.saveImageToSDCardWithSHA1Name(scaleImage, mContext, false, 4);
				if (scaleImage != null) {
					scaleImage.recycle();
				}
        	}
        	break;
        default:
            break;
		}

		if (savePath == null) {
			showToast(R.string.send_image_failed);
			progressDialog.dismiss();
		} else {
			File sendFile = new File(savePath);
			// The size check runs on the saved copy, so a scaled image is measured after scaling.
			if (sendFile.length() > StringUtil.LIMIT_FILE_SIZE) {
				showToast(R.string.send_file_failed_too_big);
				progressDialog.dismiss();
			} else {
				new saveAndUploadAttachmentTask(savePath, subject, protocol, videoPreviewImagePath).execute();
			}
		}
	}

	/**
	 * Adapter for the expandable category list: the group rows come from the getFavoritesExpand
	 * cursor, and getChildrenCursor loads topic groups, multi chats or friends depending on each
	 * group's category_id.
	 */
	public class CategoryListAdapter extends ResourceCursorTreeAdapter {

		public CategoryListAdapter(Context context, Cursor cursor, int groupLayout,
				int childLayout) {
			super(context, cursor, groupLayout, childLayout);
		}

		/**
		 * Compares the first pinyin letter of this row with the previous one, moving the cursor
		 * back and then restoring it so the caller's position is unchanged. Needs position of at
		 * least 1, which bindChildView ensures. An empty pinyin on either row counts as a new
		 * section.
		 */
		private boolean isNewGroup(Cursor cursor, int position) {
			boolean bRet = true;
			String pinyin = cursor.getString(cursor
					.getColumnIndex("pinyin"));
			cursor.moveToPosition(position - 1);
			String prevPinyin = cursor.getString(cursor
					.getColumnIndex("pinyin"));
			cursor.moveToPosition(position);
			if ((pinyin.length() > 0) && (prevPinyin.length() > 0)) {
				if (pinyin.charAt(0) == prevPinyin.charAt(0)) {
					bRet = false;
				}
			} else {
				MyLog.d(TAG, "pinyin " + pinyin + " prev " + prevPinyin);
			}
			return bRet;
		}

		/**
		 * Child rows come from three different cursors, so the row kind is told apart by column
		 * position: accountid as the first column means a friend row, member_count at index 2
		 * means a topic group row, and anything else is a multi-chat row. Each kind caches its
		 * fields in mExplandItemMap on first bind and reuses them afterwards.
		 */
		@Override
		protected void bindChildView(View rl, Context context, Cursor cur,
				boolean isLastChild) {
			MyLog.d(TAG, "bindChildView");
			if (cur.getColumnIndex("accountid") == 0) {
				TextView tv_top = (TextView) rl
						.findViewById(R.id.tv_alphabet_header);
				int position = cur.getPosition();
				// The letter header is shown on the first row and wherever the first pinyin letter
				// changes.
				if (position == 0) {
					tv_top.setVisibility(View.VISIBLE);
				} else {
					if (isNewGroup(cur, position)) {
						tv_top.setVisibility(View.VISIBLE);
					} else {
						tv_top.setVisibility(View.GONE);
					}
				}

				String weiboid = cur.getString(cur
						.getColumnIndex("weiboid"));
				// Values read on the first bind are reused on later binds of the same weibo id;
				// only the selection flag is taken from mSelectItems when the entry is created.
				HashMap<String, Object> item = mExplandItemMap.get(weiboid);
				if (item == null) {
					String name = cur.getString(cur.getColumnIndex("name"));
					String signature = cur.getString(cur.getColumnIndex("signature"));
					String avatarfile = StringUtil.parseNull(cur
							.getString(cur
									.getColumnIndex("avatarlocalfile")));
					int status = cur.getInt(cur.getColumnIndex("status"));
					int gender = cur.getInt(cur.getColumnIndex("gender"));
					String pinyin = cur.getString(cur.getColumnIndex("pinyin"));

					String remark = cur.getString(cur.getColumnIndex("remark"));
					String statustext = cur.getString(cur.getColumnIndex("statustext"));

					item = new HashMap<String, Object>();
					item.put("UserStatus", status);
					item.put("UserNick", name);
					item.put("UserSignature", signature);
					item.put("UserGender", gender);
					item.put("UserPinyin", pinyin);
					item.put("UserStatusText", statustext);
					item.put("UserRemark", remark);
					item.put("UserWeiboId", weiboid);
					item.put("UserAvatarId", avatarfile);
					item.put("ThreadCategory", 0);
					if (mSelectItems.containsKey(weiboid)) {
						item.put("SelectCheckbox", true);
					} else {
						item.put("SelectCheckbox", false);
					}
					mExplandItemMap.put(weiboid, item);
				}

				String avatarfile = (String) item.get("UserAvatarId");
				int status = (Integer) item.get("UserStatus");
				String name = (String) item.get("UserNick");
				String statustext = (String) item.get("UserStatusText");
				int gender = (Integer) item.get("UserGender");
				String s = (String) item.get("UserSignature");
				String pinyin = (String) item.get("UserPinyin");
				String remark = (String) item.get("UserRemark");

				TextView tv_name = (TextView) rl.findViewById(R.id.tv_name);

				String tvName;
				// Display name falls back from remark to name to the raw weibo id.
				if (StringUtil.isBlank(remark)) {
					tvName =  name;
				} else {
					tvName = remark;
				}
				if (!StringUtil.isBlank(tvName)) {
					tv_name.setText(tvName);
				} else {
					tv_name.setText(weiboid);
				}

				TextView tv_groupstatus = (TextView) rl.findViewById(R.id.tv_group_status);
				tv_groupstatus.setVisibility(View.INVISIBLE);

				RelativeLayout rl_online = (RelativeLayout) rl.findViewById(R.id.isonline);
                TextView tv_status = (TextView) rl.findViewById(R.id.tv_statustext);

				rl.setContentDescription(weiboid);

				ImageView selectView = (ImageView) rl.findViewById(R.id.select_checkbox);
				// The checkbox image follows mSelectItems rather than the cached flag, so it
				// matches the real selection after rebinding.
				changeCheckBoxBackground(selectView, mSelectItems.containsKey(weiboid));

				// The online block with its status text is shown only for status 1.
				if (status == 1) {
					rl_online.setVisibility(View.VISIBLE);
					tv_status.setText(statustext);
				} else {
					rl_online.setVisibility(View.GONE);
				}

				tv_top.setText((pinyin.length() > 0) ? pinyin.substring(0, 1) : "");

				ImageView iv_avatar = (ImageView)rl.findViewById(R.id.image_icon);

				// Cached bitmaps that were recycled are rebuilt and stored again under the weibo
				// id.
				Bitmap avatarSoftRef = mMemoryCache.get(weiboid);
				if( avatarSoftRef == null || avatarSoftRef.isRecycled()) {
					avatarSoftRef = UIUtil.drawableToBitmap(BitmapUtil.getAvatarDrawable(avatarfile, mContext, gender, mAvatarWidth));
					mMemoryCache.put(weiboid, avatarSoftRef);
				}
				iv_avatar.setImageBitmap(avatarSoftRef);
				iv_avatar.setContentDescription(weiboid);
				iv_avatar.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mSelectedItem = mExplandItemMap.get(v.getContentDescription().toString());
					}
				});

			} else if (cur.getColumnIndex("member_count") == 2) {
				// Topic group row. Its key is StringUtil.encodeId(_id, 6), matching the flat list
				// keys, and its fields are read by fixed column positions of the groups cursor.
				int poi_group_id = 0;
				String lid = String.valueOf(cur.getLong(cur.getColumnIndex("_id")));
				String key = StringUtil.encodeId(lid, 6);
				HashMap<String, Object> groupItem = (HashMap<String, Object>)mExplandItemMap.get(key);
				int type, member_count, state;
				if (groupItem == null) {
					groupItem = new HashMap<String, Object>();
					String topic = StringUtil.parseNull(cur.getString(1));
					String signature = StringUtil.parseNull(cur.getString(3));
					type = cur.getInt(7);
					String avatar_url = StringUtil.parseNull(cur.getString(5));
					member_count = cur.getInt(2);
					String ownerid = cur.getString(9);
					state = cur.getInt(4);
					// Groups not owned by the current account get state 99, which falls to the
					// default case below and hides the status label.
					if (!XmsConn.getWeiboId(mContext).equals(ownerid)) {
						state = 99;
					}
					int modifyState = cur.getInt(13);
					groupItem.put("GroupSignature", signature);
					groupItem.put("GroupTopic", topic);
					groupItem.put("GroupId", String.valueOf(lid));
					groupItem.put("GroupType", type);
					groupItem.put("GroupCount", member_count);
					groupItem.put("GroupModification", modifyState);
					groupItem.put("GroupAvatarFile", avatar_url);
					groupItem.put("GroupPoiId", poi_group_id);
					groupItem.put("GroupState", state);
					groupItem.put("ThreadCategory", 6);
					if (mSelectItems.containsKey(key)) {
						groupItem.put("SelectCheckbox", true);
					} else {
						groupItem.put("SelectCheckbox", false);
					}
				}
				type = (Integer) groupItem.get("GroupType");
				member_count = (Integer) groupItem.get("GroupCount");
				String topic = (String) groupItem.get("GroupTopic");
				String avatar_url = (String) groupItem.get("GroupAvatarFile");
				int modification = (Integer) groupItem.get("GroupModification");
				state = (Integer) groupItem.get("GroupState");
				// The bound row is stored with the item so the avatar refresh tasks can find it.
				groupItem.put("View", rl);
				mExplandItemMap.put(key,  groupItem);

				rl.setContentDescription(key);
				MyLog.d(TAG, " topic " + topic + " avatar_url " + avatar_url + " id " + lid + " type " + type + " state " + state);
				ImageView group_icon = (ImageView)rl.findViewById(R.id.image_icon);
				// The avatar is rebuilt on every bind and cached under the raw id lid, while
				// bindPoiTopicItem caches under the encoded key.
				Bitmap bitmap = mMemoryCache.get(lid);
				String avatarfile = BitmapUtil.getImageFilePath(avatar_url);
				Bitmap avatarSoftRef = UIUtil.drawableToBitmap(BitmapUtil.getGroupAvatarDrawable(avatarfile, mGroupAvatarWidth, mContext));
				mMemoryCache.put(lid,  avatarSoftRef);
				MyLog.d(TAG, "group_icon null " + (group_icon == null) + " ref null " + (avatarSoftRef == null));
				group_icon.setImageBitmap(avatarSoftRef);
				group_icon.setContentDescription(lid);
				group_icon.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mSelectedItem = mExplandItemMap.get(v.getContentDescription().toString());
					}
				});
				// A blank avatar URL triggers a broadcast with ActionType 134 for this group id; a
				// URL whose file is not on disk triggers ActionType 131 with the URL instead.
				if (StringUtil.isBlank(avatar_url)) {
					Intent intent = new Intent("weiyouUserLogInAndOut");
					intent.putExtra("ActionType", 134);
					intent.putExtra("MucId", lid);
					mContext.sendBroadcast(intent);
				} else if (!UIUtil.isAvatarBitmapExists(avatarfile)) {
					Intent intent = new Intent("weiyouUserLogInAndOut");
					intent.putExtra("ActionType", 131);
					intent.putExtra("image_url", avatar_url);
					mContext.sendBroadcast(intent);
					MyLog.d(TAG, "download group avatar ");
				}
				TextView tv_name = (TextView) rl.findViewById(R.id.tv_name);
				tv_name.setText(topic + "(" + member_count + ")");
				TextView tv_top = (TextView) rl.findViewById(R.id.tv_alphabet_header);
				tv_top.setVisibility(View.GONE);
				RelativeLayout onlineRL = (RelativeLayout)rl.findViewById(R.id.isonline);
				onlineRL.setVisibility(View.GONE);

				ImageView selectView = (ImageView) rl.findViewById(R.id.select_checkbox);
				changeCheckBoxBackground(selectView, mSelectItems.containsKey(key));

				TextView tv_status = (TextView) rl.findViewById(R.id.tv_group_status);
				tv_status.setVisibility(View.VISIBLE);
				// Example: an owned group with state 1 and modification 2 shows the verify-fail
				// label; state 4 shows the frozen label.
				switch (state) {
				case 0:
					tv_status.setText(R.string.group_verifying);
					tv_status.setBackgroundResource(R.drawable.icon_group_verifying);
					break;
				case 1:
					if (modification == 0) {
						tv_status.setText(R.string.group_owner);
						tv_status.setBackgroundResource(R.drawable.icon_group_owner);
					} else if (modification == 1) {
						tv_status.setText(R.string.group_verifying);
						tv_status.setBackgroundResource(R.drawable.icon_group_verifying);
					} else if (modification == 2) {
						tv_status.setText(R.string.group_verify_fail);
						tv_status.setBackgroundResource(R.drawable.icon_group_verify_fail);
					}
					break;
				case 2:
					tv_status.setText(R.string.group_verify_fail);
					tv_status.setBackgroundResource(R.drawable.icon_group_verify_fail);
					break;
				case 4:
					tv_status.setText(R.string.group_frozen);
					tv_status.setBackgroundResource(R.drawable.icon_group_disabled);
					break;
				default:
					tv_status.setVisibility(View.INVISIBLE);
					break;
				}

			} else {
				// Multi-chat row: the thread id is column 18, and the key is
				// StringUtil.encodeId(lid, 1).
				String lid = cur.getString(18);
				int type = 1;
				String key = StringUtil.encodeId(lid, type);
				HashMap<String, Object> item = mExplandItemMap.get(key);
				if (item == null) {
					String name = cur.getString(1);
					int memberCount = cur.getInt(0);
					item = new HashMap<String, Object>();
					item.put("ContactFullName", name);
					item.put("SmsAddress", lid);
					item.put("Count", memberCount);
					item.put("ThreadCategory", 1);
					if (mSelectItems.containsKey(key)) {
						item.put("SelectCheckbox", true);
					} else {
						item.put("SelectCheckbox", false);
					}
					mExplandItemMap.put(key, item);
				}
				String name = (String) item.get("ContactFullName");
				int memberCount = (Integer) item.get("Count");
				// A blank subject is replaced by one composed by the table collection; the
				// composed name is not stored in the item.
				if (StringUtil.isBlank(name)) {
					name = WeiyouService.mTabCollection.composeMultiChatSubject(lid);
				}
				MyLog.d(TAG, "multi name " + name);
				rl.setContentDescription(key);
				item.put("View", rl);
				ImageView selectView = (ImageView) rl.findViewById(R.id.select_checkbox);
				changeCheckBoxBackground(selectView, mSelectItems.containsKey(key));

				ImageView image_icon = (ImageView) rl.findViewById(R.id.image_icon);
				image_icon.setContentDescription(Integer.toString(type));
				UIUtil.setGrayColorFilter(image_icon, 1.0f, "");
				Bitmap avatarSoftRef = mMemoryCache.get(key);

				if (avatarSoftRef == null || avatarSoftRef.isRecycled()) {
					Drawable avatarDrawable;
					// A chat with no members uses a fixed icon; otherwise the member avatars are
					// composed and every member whose avatar file is missing gets a background
					// download request tagged with this key.
					if (memberCount == 0) {
						avatarDrawable = context.getResources().getDrawable(R.drawable.icon_group_null);
					} else {
						avatarDrawable = BitmapUtil.composeMutiChatIcon(WeiyouService.mTabCollection.getMultiChatMemberAvatarFileList(Long.valueOf(lid)), mContext, 44, WeiyouService.mTabCollection.weiMultiChatsTable.isMeIn(lid));
						ArrayList<String> idArr = WeiyouService.mTabCollection.getMissingAvatarWeiboIdsInMuc(Long.valueOf(lid));
						for (String missid : idArr) {
							UIUtil.notifyBackgroundDownloadAvatar(mContext, missid, "50", key);
						}
					}
					avatarSoftRef = UIUtil.drawableToBitmap(avatarDrawable);
					mMemoryCache.put(key, avatarSoftRef);
				}
				image_icon.setImageBitmap(avatarSoftRef);
				image_icon.setContentDescription(key);
				image_icon.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mSelectedItem = mExplandItemMap.get(v.getContentDescription().toString());
					}
				});
				TextView tv_name = (TextView) rl.findViewById(R.id.tv_name);
				// Names longer than 14 characters keep their first 12 plus "...", then the member
				// count plus one is appended. Example: a 20-character name with memberCount 3
				// becomes 12 characters + "..." + "(4)".
				if (name.length() > 14) {
					name = name.subSequence(0, 12) + "...";
				}
				name += "(" + Integer.toString(memberCount + 1)+ ")";
				tv_name.setText(name);
				TextView tv_top = (TextView) rl.findViewById(R.id.tv_alphabet_header);
				tv_top.setVisibility(View.GONE);

				TextView tv_status = (TextView) rl.findViewById(R.id.tv_group_status);
				tv_status.setVisibility(View.INVISIBLE);

				ImageView image_isOnline = (ImageView) rl.findViewById(R.id.image_isonline);
				image_isOnline.setVisibility(View.GONE);

				RelativeLayout onlineRL = (RelativeLayout) rl.findViewById(R.id.isonline);
				onlineRL.setVisibility(View.GONE);

				TextView tv_statusText = (TextView)rl.findViewById(R.id.tv_statustext);
				tv_statusText.setVisibility(View.INVISIBLE);

				TextView bt_add = (TextView) rl.findViewById(R.id.bt_add);
				bt_add.setVisibility(View.GONE);
			}
		}

		/**
		 * Sets a fixed label for each category id 0, 1 and 2 and an arrow matching the expansion
		 * state; other ids keep whatever the recycled view showed.
		 */
		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor,
				boolean isExpanded) {
			MyLog.d(TAG, "bindGroupView");
			int categoryId = cursor.getInt(cursor.getColumnIndex("category_id"));
			MyLog.d(TAG, "12345" + cursor.getCount());
			TextView tv = (TextView) view.findViewById(R.id.tv_classheader);
			if (categoryId == 0) {
				tv.setText("群组");
			} else if (categoryId == 1) {
				tv.setText("讨论组");
			} else if (categoryId == 2) {
				tv.setText("好友");
			}
			ImageView iv = (ImageView) view.findViewById(R.id.iv_group_indicator);
			iv.setImageResource(isExpanded ? R.drawable.nearby_hot_arrow_open : R.drawable.nearby_hot_arrow_close);
		}

		/**
		 * Chooses the child query from the group's category_id; an unknown id returns null, which
		 * the tree adapter treats as a group without children.
		 */
		@Override
		protected Cursor getChildrenCursor(Cursor cursor ) {
			Cursor cur = null;
			MyLog.d(TAG, "getChildrenCursor");
			int distinguishId = cursor.getInt(cursor.getColumnIndex("category_id"));
			if (distinguishId == 0) {
				cur = WeiyouService.mTabCollection.getGroupsListInForWardView(XmsConn.getWeiboId(mContext), poiTopicId);
			} else if (distinguishId == 1) {
				cur = WeiyouService.mTabCollection.getMultiChatsList(multiId);
			} else if (distinguishId == 2) {
				// The friend list is narrowed with filterWeiboIds only when a source user id was
				// given.
				if (StringUtil.isBlank(userId)) {
					cur = WeiyouService.mTabCollection.getAlphabetFavoritesList(100, null, false);
				} else {
					cur = WeiyouService.mTabCollection.getAlphabetFavoritesList(100, filterWeiboIds, false);
				}
			}
			return cur;
		}
	}

	/**
	 * Adapter for the flat search list. Rows are sectioned by the first pinyin letter in column 5,
	 * with column 4 holding the row kind. Rows that start a section use a layout with a letter
	 * header, which is why there are two view types.
	 */
	public class FavoritesAlphabetAdapter extends ResourceCursorAdapter implements SectionIndexer {

		private static final int VIEW_TYPE_GROUP_START = 0;
		private static final int VIEW_TYPE_GROUP_CONT = 1;
		private static final int VIEW_TYPE_COUNT = 2;

		AlphabetIndexer mAlphaIndexer;
		private int mPinYinColumn = 5;
		private int typeColumn = 4;

		public FavoritesAlphabetAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
			// The alphabet starts with a space, so pinyin beginning with a space gets its own
			// section before A.
			mAlphaIndexer = new AlphabetIndexer(c,mPinYinColumn," ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		}

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}

		/**
		 * Must make the same choice as newView, because the ListView recycles views by this type
		 * and a header row must not be reused as a plain one.
		 */
		@Override
		public int getItemViewType(int position) {
			int nRet = VIEW_TYPE_GROUP_CONT;
			if (position == 0) {
				nRet = VIEW_TYPE_GROUP_START;
			} else {
				Cursor cursor = getCursor();
				cursor.moveToPosition(position);
				boolean newGroup = isNewGroup(cursor, position);
				if (newGroup) {
					nRet = VIEW_TYPE_GROUP_START;
				}
			}
			return nRet;
		}

		/**
		 * Like the category list check, but pinyin starting with a space also opens a new section
		 * when the row kind in column 4 changes. Example: "Ann" after "Amy" stays in the same
		 * section; " x" of kind 4 followed by " y" of kind 5 starts a new one. Empty pinyin starts
		 * a new section.
		 */
		private boolean isNewGroup(Cursor cursor, int position) {
			boolean bRet = false;
			String pinyin = cursor.getString(mPinYinColumn);
			int type = cursor.getInt(typeColumn);
			cursor.moveToPosition(position - 1);
			String prevPinyin = cursor.getString(mPinYinColumn);
			int preType = cursor.getInt(typeColumn);
			cursor.moveToPosition(position);
			if (pinyin.length() > 0 && prevPinyin.length() > 0) {
				if (pinyin.charAt(0) == ' ') {
					if (pinyin.charAt(0) != prevPinyin.charAt(0) || type!=preType) {
						bRet = true;
					}
				} else {
					if (pinyin.charAt(0) != prevPinyin.charAt(0)) {
						bRet = true;
					}
				}
			} else {
				MyLog.d(TAG, "pinyin " + pinyin + " prev " + prevPinyin);
				bRet = true;
			}
         	return bRet;
		}

		/**
		 * Repeats the section test at the cursor's current position to pick the layout with or
		 * without a header.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			int position = cursor.getPosition();
			int nViewType = VIEW_TYPE_GROUP_START;
			if (position == 0) {
				nViewType = VIEW_TYPE_GROUP_START;
			} else {
		        boolean newGroup = isNewGroup(cursor, position);
		        if (newGroup) {
			        nViewType = VIEW_TYPE_GROUP_START;
		        } else {
		        	nViewType = VIEW_TYPE_GROUP_CONT;
		        }
	        }
			View v = null;
			if (nViewType == VIEW_TYPE_GROUP_START) {
				v = mInflater.inflate(R.layout.item_favorite_with_header_forward, parent, false);
			} else {
				v = mInflater.inflate(R.layout.item_favorite_forward, parent, false);
			}
			return v;
		}

		/**
		 * The indexer is pointed at the new cursor before the adapter swaps it, so section lookups
		 * and rows come from the same data.
		 */
		@Override
		public void changeCursor(Cursor cur) {
			mAlphaIndexer.setCursor(cur);
			super.changeCursor(cur);
		}

		@Override
		public int getPositionForSection(int section) {
			return mAlphaIndexer.getPositionForSection(section);
		}

		@Override
		public int getSectionForPosition(int position) {
			return mAlphaIndexer.getSectionForPosition(position);
		}

		@Override
		public Object[] getSections() {
			MyLog.d(TAG,"getSections "+mAlphaIndexer.getSections().length);
			return mAlphaIndexer.getSections();
		}

		/**
		 * Column 4 picks the binder: 4 for multi chats, 5 for topic groups, anything else for
		 * friends. Only header layouts contain tv_alphabet_header, so the label is set only on
		 * section-starting rows.
		 */
		@Override
		public void bindView(View rl, Context context, Cursor cur) {
			long groupid = cur.getLong(4);
			if (groupid == 4L) {
				bindMultiItem(rl, context, cur);
			} else if (groupid == 5L) {
				bindPoiTopicItem(rl, context, cur);
			} else {
				bindFavoriteItem(rl, context, cur);
			}
			TextView headerTV = (TextView)rl.findViewById(R.id.tv_alphabet_header);
			if (headerTV != null) {
				String pinyin = cur.getString(mPinYinColumn);
				// Pinyin containing the muc_title or show_groups string gets a fixed label instead
				// of its first letter.
				if (pinyin.trim().contains(getString(R.string.muc_title))) {
					headerTV.setText("讨论组");
				} else if (pinyin.trim().contains(getString(R.string.show_groups))) {
					headerTV.setText(R.string.show_groups);
				} else {
					headerTV.setText((pinyin.length() > 0) ? pinyin.substring(0, 1) : "");
				}
			}
		}
	}

	/**
	 * Scans the whole cursor once and adds an mItemMap entry for every friend row not yet present,
	 * then restores the original position so the calling bindView keeps its row. Rows with an
	 * empty weibo id are skipped.
	 */
	private void composeFriendDataItemMap(Cursor cur) {
		int position = cur.getPosition();
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			String weiboid = cur.getString(3);
			if (!TextUtils.isEmpty(weiboid)) {
				HashMap<String, Object> item = mItemMap.get(weiboid);
				if (item == null) {
					weiboid = cur.getString(3);
					int favflag = cur.getInt(10);
					String avatarfile = StringUtil.parseNull(cur.getString(2));
					item = new HashMap<String, Object>();
					item.put("UserWeiboId", weiboid);
					item.put("FavoritesFlag", favflag);
					item.put("ThreadCategory", 0);
					item.put("UserAvatarId", avatarfile);
					if (mSelectItems.containsKey(weiboid)) {
						item.put("SelectCheckbox", true);
					} else {
						item.put("SelectCheckbox", false);
					}
					mItemMap.put(weiboid, item);
				}
			}
			cur.moveToNext();
		}
		cur.moveToPosition(position);
	}

	/**
	 * Binds a friend row in the flat list. The first miss fills mItemMap for the whole cursor, so
	 * later rows find their entries directly. Name, remark and the bound view are refreshed on
	 * every bind, while avatar file and flag come from the cached entry.
	 */
	private void bindFavoriteItem(View rl, Context context, Cursor cur) {
		String weiboid = cur.getString(3);
		HashMap<String, Object> item = mItemMap.get(weiboid);
		if (item == null) {
			composeFriendDataItemMap(cur);
		}
		item = mItemMap.get(weiboid);
		String remark = StringUtil.parseNull(cur.getString(7));
		String name = TableCollection.getContactName(cur.getString(1), cur.getString(1), cur.getString(3));

		weiboid = (String)item.get("UserWeiboId");
		int favflag = (Integer)item.get("FavoritesFlag");
		String avatarfile = (String)item.get("UserAvatarId");
		item.put("ContactFullName", name);
		item.put("UserRemark", remark);
		item.put("View", rl);
		rl.setContentDescription(weiboid);

		BuddyItemHolder holder;
		// The holder is created once per recycled view and kept in its tag.
		if (rl.getTag() == null) {
			holder = new BuddyItemHolder(rl);
			rl.setTag(holder);
		} else {
			holder = (BuddyItemHolder)rl.getTag();
		}
		holder.selectView.setVisibility(View.VISIBLE);
		changeCheckBoxBackground(holder.selectView, mSelectItems.containsKey(weiboid));

		Bitmap avatarSoftRef = mMemoryCache.get(weiboid);
		if(avatarSoftRef == null || avatarSoftRef.isRecycled()) {
			avatarSoftRef = UIUtil.drawableToBitmap(BitmapUtil.getAvatarDrawable(avatarfile, mContext, 2, mAvatarWidth));
			mMemoryCache.put(weiboid, avatarSoftRef);
		}
		holder.image_icon.setImageBitmap(avatarSoftRef);
		holder.image_icon.setContentDescription(weiboid);
		// Bit 0x20 of the cached FavoritesFlag marks that a download was already requested.
		// Example: flag 0x01 with no avatar file sends a request and stores 0x21, so the next bind
		// sends none.
		if (!UIUtil.isAvatarBitmapExists(avatarfile) && (favflag & 0x20) != 0x20) {
			MyLog.d(TAG, "avatarfile " + avatarfile + " " + UIUtil.isAvatarBitmapExists(avatarfile));
			item.put("FavoritesFlag", favflag | 0x20);
			UIUtil.notifyBackgroundDownloadAvatar(mContext, weiboid, "50");
		}

		UIUtil.setGrayColorFilter(holder.image_icon, 1.0f, avatarfile);
		// Shows the remark if present, otherwise the contact name.
		String s = StringUtil.isBlank(remark) ? name : remark;
		holder.tv_name.setText(s);

		TextView tv_status = (TextView) rl.findViewById(R.id.tv_group_status);
		tv_status.setVisibility(View.GONE);
	}

	/**
	 * Binds a topic group row in the flat list, keyed by StringUtil.encodeId of column 6 with
	 * category 6. The cached entry is created once, but name, state and modification are read from
	 * the cursor on every bind.
	 */
	private void bindPoiTopicItem(View rl, Context context, Cursor cur) {
		int type;
		String number = cur.getString(6);
		type = 6;
		String key = StringUtil.encodeId(number, type);
		HashMap<String, Object> item = mItemMap.get(key);
		long mucid = Long.parseLong(StringUtil.decodeId(key, type));
		String name = cur.getString(1);
		String signature = cur.getString(11);
		String avatarUrl = cur.getString(2);
		String ownerId = cur.getString(12);
		int member_count = cur.getInt(13);
		int state = cur.getInt(8);
		// Groups owned by another account get state 99, which hits the default case and hides the
		// label.
		if (!XmsConn.getWeiboId(mContext).equals(ownerId)) {
			state = 99;
		}
		int modification = cur.getInt(9);
		TextView tv_name = (TextView) rl.findViewById(R.id.tv_name);
		tv_name.setText(name);

		MyLog.d(TAG, "group name " + name);
		if (item == null) {
			item = new HashMap<String, Object>();
			item.put("ThreadCategory", type);
			item.put("ContactFullName", name);
			item.put("SmsAddress", Long.toString(mucid));
			item.put("GroupAvatarFile", avatarUrl);
			item.put("GroupState", state);
			item.put("GroupModification", modification);
			if (mSelectItems.containsKey(key)) {
				item.put("SelectCheckbox", true);
			} else {
				item.put("SelectCheckbox", false);
			}
			mItemMap.put(key, item);
		}
		rl.setContentDescription(key);
		ImageView selectView = (ImageView) rl.findViewById(R.id.select_checkbox);
		changeCheckBoxBackground(selectView, mSelectItems.containsKey(key));

		ImageView image_icon = (ImageView) rl.findViewById(R.id.image_icon);
		image_icon.setContentDescription(Integer.toString(type));
		UIUtil.setGrayColorFilter(image_icon, 1.0f,"");
		Bitmap avatarSoftRef = mMemoryCache.get(key);
		String avatarfile = BitmapUtil.getImageFilePath(avatarUrl);
		// Unlike the category list, this cache is keyed by the encoded key and the avatar is
		// rebuilt only when missing or recycled.
		if (avatarSoftRef == null || avatarSoftRef.isRecycled()) {
			avatarSoftRef = UIUtil.drawableToBitmap(BitmapUtil.getGroupAvatarDrawable(avatarfile, mGroupAvatarWidth, mContext));
			mMemoryCache.put(key,  avatarSoftRef);
		}
		MyLog.d(TAG, "group_icon null " + (image_icon == null) + " ref null " + (avatarSoftRef == null));
		image_icon.setImageBitmap(avatarSoftRef);
		image_icon.setContentDescription(key);
		// Same download requests as the category list: ActionType 134 for a blank URL, 131 when
		// the file is absent.
		if (StringUtil.isBlank(avatarUrl)) {
			Intent intent = new Intent("weiyouUserLogInAndOut");
			intent.putExtra("ActionType", 134);
			intent.putExtra("MucId", number);
			mContext.sendBroadcast(intent);
		} else if (!UIUtil.isAvatarBitmapExists(avatarfile)) {
			Intent intent = new Intent("weiyouUserLogInAndOut");
			intent.putExtra("ActionType", 131);
			intent.putExtra("image_url", avatarUrl);
			mContext.sendBroadcast(intent);
			MyLog.d(TAG, "download group avatar ");
		}
		TextView tv_status = (TextView) rl.findViewById(R.id.tv_group_status);
		tv_status.setVisibility(View.VISIBLE);
		switch (state) {
		case 0:
			tv_status.setText(R.string.group_verifying);
			tv_status.setBackgroundResource(R.drawable.icon_group_verifying);
			break;
		case 1:
			if (modification == 0) {
				tv_status.setText(R.string.group_owner);
				tv_status.setBackgroundResource(R.drawable.icon_group_owner);
			} else if (modification == 1) {
				tv_status.setText(R.string.group_verifying);
				tv_status.setBackgroundResource(R.drawable.icon_group_verifying);
			} else if (modification == 2) {
				tv_status.setText(R.string.group_verify_fail);
				tv_status.setBackgroundResource(R.drawable.icon_group_verify_fail);
			}
			break;
		case 2:
			tv_status.setText(R.string.group_verify_fail);
			tv_status.setBackgroundResource(R.drawable.icon_group_verify_fail);
			break;
		case 4:
			tv_status.setText(R.string.group_frozen);
			tv_status.setBackgroundResource(R.drawable.icon_group_disabled);
			break;
		// Here the status label is removed from layout (GONE) rather than only hidden.
		default:
			tv_status.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Binds a multi-chat row in the flat list, keyed by StringUtil.encodeId of column 6 with
	 * category 1; column 0 holds the member count.
	 */
	private void bindMultiItem(View rl, Context context, Cursor cur) {
		int type;
		String number = cur.getString(6);
		type = 1;
		String key = StringUtil.encodeId(number, type);
		int memberCount = cur.getInt(0);
		HashMap<String, Object> item = mItemMap.get(key);
		long mucid = Long.parseLong(StringUtil.decodeId(key, type));
		String name = cur.getString(1);
		if (StringUtil.isBlank(name)) {
			name = WeiyouService.mTabCollection.composeMultiChatSubject(number);
		}
		MyLog.d(TAG, "multi name " + name);
		if (item == null) {
			item = new HashMap<String, Object>();
			item.put("ThreadCategory", type);
			item.put("ContactFullName", name);
			item.put("SmsAddress", Long.toString(mucid));
			if (mSelectItems.containsKey(key)) {
				item.put("SelectCheckbox", true);
			} else {
				item.put("SelectCheckbox", false);
			}
			mItemMap.put(key, item);
		}
		rl.setContentDescription(key);
		ImageView selectView = (ImageView) rl.findViewById(R.id.select_checkbox);
		changeCheckBoxBackground(selectView, mSelectItems.containsKey(key));

		ImageView image_icon = (ImageView) rl.findViewById(R.id.image_icon);
		image_icon.setContentDescription(Integer.toString(type));
		UIUtil.setGrayColorFilter(image_icon, 1.0f,"");
		Bitmap avatarSoftRef = mMemoryCache.get(key);

		if (avatarSoftRef == null || avatarSoftRef.isRecycled()) {
			Drawable avatarDrawable;
			// An empty chat gets the fixed null-group icon; otherwise member avatars are composed
			// and any missing ones are requested in the background.
			if (memberCount == 0) {
				avatarDrawable = context.getResources().getDrawable(R.drawable.icon_group_null);
			} else {
				avatarDrawable = BitmapUtil.composeMutiChatIcon(WeiyouService.mTabCollection.
					getMultiChatMemberAvatarFileList(mucid), mContext, 44,
					WeiyouService.mTabCollection.weiMultiChatsTable.isMeIn(Long.toString(mucid)));
				ArrayList<String> idArr = WeiyouService.mTabCollection.getMissingAvatarWeiboIdsInMuc(mucid);
				for (String missid : idArr) {
					UIUtil.notifyBackgroundDownloadAvatar(mContext, missid, "50", key);
				}
			}
			avatarSoftRef = UIUtil.drawableToBitmap(avatarDrawable);
			mMemoryCache.put(key, avatarSoftRef);
		}
		image_icon.setImageBitmap(avatarSoftRef);
		image_icon.setContentDescription(key);
		TextView tv_name = (TextView) rl.findViewById(R.id.tv_name);
		// Same truncation as the category list: over 14 characters becomes the first 12 plus
		// "...", followed by "(memberCount + 1)".
		if (name.length() > 14) {
			name = name.subSequence(0, 12) + "...";
		}
		name += "(" + Integer.toString(memberCount + 1)+ ")";
		tv_name.setText(name);
		TextView tv_status = (TextView) rl.findViewById(R.id.tv_group_status);
		tv_status.setVisibility(View.GONE);
	}
	//search bar

	protected void filterContent()
	{
		// Swaps a new filtered cursor into the existing flat adapter, so it needs mAdapter to have
		// been built in flat mode. An empty filter leaves the list as it is.
		if (mFilterStr.length() != 0) {
			StringBuffer mLikepattern = StringUtil.wholeWordNeedEscapeSqlite(mFilterStr);
			if (WeiyouService.mTabCollection != null) {
				Cursor cur = WeiyouService.mTabCollection.getAlphabetFavoritesAndGroupList(userId, multiId,
						poiTopicId, mLikepattern.toString());
				mAdapter.changeCursor(cur);
			}
		}
	}
	//tasks
	private class CompressImageTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Shows the compressing dialog on the UI thread before the background work starts.
		 */
		@Override
		protected void onPreExecute() {
			showDialog(COMPRESS_IMAGE);
		}

		/**
		 * Copies the shared image from its content URI into a temp file, scales it to fit 600 by
		 * 800, and writes the result back over the same temp file. forwardBody then points at that
		 * file. A missing source finishes the activity.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			if (forwardImageUri != null) {
				InputStream picStream = null;
				Bitmap tempImage = null;
				try {
					picStream = getContentResolver().openInputStream(forwardImageUri);
					File tempFile = BitmapUtil.getTempFile("weiyou_image_compress");
					PickImageResultTask.inputstreamtofile(picStream, tempFile);
					tempImage = BitmapUtil.scaleOperateImage(tempFile.getAbsolutePath(), 600.0f, 800.0f);
					// PNG is lossless, so the quality value 100 has no effect on the output.
					tempImage.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(tempFile));
					forwardBody = tempFile.getAbsolutePath();
					MyLog.d(TAG, forwardBody);
				} catch (FileNotFoundException exp) {
					MyLog.e(TAG, exp.getMessage(), exp);
					mInputMM.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
					finish();
				} finally {
					// The scaled bitmap is recycled whether or not writing succeeded.
					if (tempImage != null) {
						tempImage.recycle();
						System.gc();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			removeDialog(COMPRESS_IMAGE);
		}
	}
	/**
	 * Runs forwardAttachment off the UI thread; the sending dialog is closed later by the result
	 * callbacks, not by this task.
	 */
	class forwardAttachmentTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			forwardAttachment();
			return null;
		}

	}

	/**
	 * Inserts one local message per recipient for an uploaded file, passing the saved path,
	 * subject, protocol and preview path, then broadcasts ActionType 155 with the ids and local
	 * ids. The arrays are stored in the activity fields shared with forwardAttachment.
	 */
	class saveAndUploadAttachmentTask extends AsyncTask<Void, Void, Void> {

		private String savePath;
		private String subject;
		private String videoPreviewImagePath;
		private int protocol;
		public saveAndUploadAttachmentTask(String savePath, String subject, int protocol, String videoPreviewImagePath) {
			this.savePath = savePath;
			this.subject = subject;
			this.videoPreviewImagePath = videoPreviewImagePath;
			this.protocol = protocol;
		}
		@Override
		protected Void doInBackground(Void... params) {
			composeArrays();
			singleWeiboIds = null;
			singleLocalIds = null;
			if (singleWeiboIdsList.size() > 0 ) {
				singleWeiboIds = singleWeiboIdsList.toArray(new String[singleWeiboIdsList.size()]);
				singleLocalIds = new long[singleWeiboIds.length];
				for (int i = 0; i < singleWeiboIds.length; i++) {
					long lid = WeiyouService.mTabCollection.sendSms(singleWeiboIds[i], savePath, subject, protocol, videoPreviewImagePath);
					singleLocalIds[i] = lid;
				}
			}

			multiChatIds = null;
			multiChatLocalIds = null;

			if (multiChatIdsList.size() > 0 ) {
				multiChatIds = multiChatIdsList.toArray(new String[multiChatIdsList.size()]);
				multiChatLocalIds = new long[multiChatIds.length];
				for (int i = 0; i < multiChatIds.length; i++) {
					long lid = WeiyouService.mTabCollection.sendMultiChatSms(multiChatIds[i], savePath, subject, protocol, videoPreviewImagePath);
					multiChatLocalIds[i] = lid;
					WeiyouService.mTabCollection.weiMultiChatsTable.setVisiblility(multiChatIds[i], 0);
				}
			}

			poiTopicIds = null;
			poiTopicLocalIds = null;
			if (poiTopicIdsList.size() > 0) {
				poiTopicIds = poiTopicIdsList.toArray(new String[poiTopicIdsList.size()]);
				poiTopicLocalIds = new long[poiTopicIds.length];
				for (int i = 0; i < poiTopicIds.length; i++) {
					long lid = WeiyouService.mTabCollection.sendPoiTopicMultiChatSms(poiTopicIds[i], savePath,
							subject, protocol, videoPreviewImagePath);
					poiTopicLocalIds[i] = lid;
					WeiyouService.mTabCollection.poiTopicMultiChatsTable.setVisiblility(poiTopicIds[i], 0);
				}
			}
			// Carries the saved copy's path, not the original file path.
			Intent intent = new Intent("weiyouUserLogInAndOut");
			intent.putExtra("ActionType", 155);
			intent.putExtra("single_weibos", singleWeiboIds);
			intent.putExtra("single_locals", singleLocalIds);
			intent.putExtra("multichat_ids", multiChatIds);
			intent.putExtra("multichat_locals", multiChatLocalIds);
			intent.putExtra("poitopic_ids", poiTopicIds);
			intent.putExtra("poitopic_locals",poiTopicLocalIds);
			intent.putExtra("PATH", savePath);
			intent.putExtra("SmsProtocol", protocol);
			intent.putExtra("SmsSubject", subject);
			mContext.sendBroadcast(intent);
			return null;
		}

	}

	/**
	 * Runs sendTextSms off the UI thread with the original forwardBody.
	 */
	class sendTextsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			sendTextSms();
			return null;
		}
	}

	//common
	private void registerReceivers() {
		// Only one receiver is created, and the same instance is registered for all six actions
		// below.
		if (mRefreshRec == null) {
			mRefreshRec = ReceiverFactory.create(191);
		}
		IntentFilter intentFilter = new IntentFilter("weiyouChangeCustomImage");
		intentFilter.addAction("weiyouChangeAvatar");
		intentFilter.addAction("weiyouActionNetworkFail");
		intentFilter.addAction("weiyouActionMsgSendBatch");
		intentFilter.addAction("weiyouActionBigMsgForwardBatch");
		intentFilter.addAction("weiyouActionBigMsgSendBatch");
		registerReceiver(mRefreshRec, intentFilter);
	}

	/**
	 * Updates the bottom strip at once when the friend is selected and the new file exists, then
	 * refreshes the cache and list row in AvatarRefreshTask.
	 */
	public void changeAvatar(Intent intent) {
		String weiboid = intent.getStringExtra("UserWeiboId");
		String avatarfile = intent.getStringExtra("UserAvatarId");

		if (mSelectedItemBottomMap.containsKey(weiboid) && UIUtil.isAvatarBitmapExists(avatarfile)) {
			ImageView img = (ImageView) mSelectedItemBottomMap.get(weiboid).findViewById(R.id.img_avatar);
			img.setImageBitmap(BitmapUtil.getAvatarBitmap(avatarfile, mContext));
		}
		MyLog.d(TAG, "weiboid " + weiboid + " change avatar " + avatarfile);
		new AvatarRefreshTask(intent, mContext).execute(avatarfile);
	}

	public void changeCustomAvatar(Intent intent) {
		int code = intent.getIntExtra("code", -1);
		if (code == 0) {
			String avatarurl = intent.getStringExtra("image_url");
			MyLog.d(TAG, "change Group Avatar Url " + avatarurl);
			// Stops when the URL is blank or no flat-list entries exist; only mItemMap is
			// searched, so category-list entries are not refreshed here.
			if (StringUtil.isBlank(avatarurl) || mItemMap == null || mItemMap.size() <= 0) { return; }
			for(Iterator<String> itr=mItemMap.keySet().iterator();itr.hasNext();){
				String lid = (String)itr.next();
				String url = (String)mItemMap.get(lid).get("GroupAvatarFile");
				if (!TextUtils.isEmpty(url) && avatarurl.equals(url)) {
					MyLog.d(TAG, "url " + url + " lid " + lid + " avatar url " + url);
					// Each task's constructor reads GroupId right away, so reusing one intent
					// still gives every task its own key.
					intent.putExtra("GroupId", lid);
					new GroupAvatarRefreshTask(intent, mContext).execute(avatarurl);
				}
			}
		}
	}

	/**
	 * Refreshes a friend avatar, or a multi-chat icon when the intent carries a MucId. mKey is the
	 * MucId if present, else the weibo id, and it is used for the cache, the strip and the row
	 * lookup.
	 */
	class AvatarRefreshTask extends AsyncTask<String, Void, Drawable> {
		private String mWeiboId;
		private String mMucKey;
		private boolean isMucAvatar = false;
		private String mKey;

		public AvatarRefreshTask(Intent intent, Activity context)
		{
			mWeiboId = intent.getStringExtra("UserWeiboId");
			mMucKey = intent.getStringExtra("MucId");
			isMucAvatar = StringUtil.isNotBlank(mMucKey);
			mKey = isMucAvatar ? mMucKey : mWeiboId;
			MyLog.d(TAG, "Init mKey " + mKey + " mWeiboId " + mWeiboId);
		}

		@Override
		protected Drawable doInBackground(String... params) {
			Drawable drawable = new BitmapDrawable(mContext.getResources(),
					BitmapUtil.getAvatarBitmap(params[0], mContext, mAvatarWidth));
			// For a multi chat, the member's new bitmap is cached under the weibo id and the flat
			// list is requeried on the UI thread. The composed chat icon is rebuilt only when the
			// cached entry holds "IdCount"; otherwise the result is null and onPostExecute changes
			// nothing.
			if (isMucAvatar) {
				mMemoryCache.put(mWeiboId, UIUtil.drawableToBitmap(drawable));
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mAdapter != null && mAdapter.getCursor() != null) {
							mAdapter.getCursor().requery();
						}
					}
				});
				HashMap<String,Object> mItem = mItemMap.get(mKey);
				if (mItem != null && mItem.get("IdCount") != null) {
					drawable = BitmapUtil.composeMutiChatIcon(WeiyouService.mTabCollection.getMultiChatMemberAvatarFileList(Long.parseLong(StringUtil.decodeId(mMucKey, 1))),
							mContext, 44,
							WeiyouService.mTabCollection.weiMultiChatsTable.isMeIn(StringUtil.decodeId(mMucKey, 1)));
				} else {
					drawable = null;
				}
			} else {
				// For a friend, the new file is recorded in the flat-list entry so later binds use
				// it.
				HashMap<String,Object> item = mItemMap.get(mKey);
				if (item != null) {
					item.put("UserAvatarId", params[0]);
				}
			}
			return drawable;
		}

		/**
		 * On the UI thread: caches the result under mKey, updates the strip avatar for a selected
		 * multi chat, and repaints the row only while getItemView still finds it bound to the same
		 * key.
		 */
		@Override
		protected void onPostExecute(Drawable result) {
			if (result != null) {
				Bitmap ref = UIUtil.drawableToBitmap(result);
				mMemoryCache.put(mKey, ref);
				if (isMucAvatar && mSelectedItemBottomMap.containsKey(mMucKey)) {
					ImageView img = (ImageView) mSelectedItemBottomMap.get(mMucKey).findViewById(R.id.img_avatar);
					img.setImageDrawable(result);
				}
				View view = getItemView(mKey);
				if (view != null) {
					ImageView imageIcon = (ImageView) view.findViewById(R.id.image_icon);
					imageIcon.setImageDrawable(result);
				}
				MyLog.d(TAG, "onPostExecute() - mKey " + mKey + " Change Avatar view isNull " + (view == null));
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Reloads a topic group avatar from the file for its URL, records the URL in the flat-list
	 * entry, then on the UI thread updates the cache, the visible row and the strip avatar if that
	 * group is selected.
	 */
	class GroupAvatarRefreshTask extends AsyncTask<String, Void, Drawable> {

		private String mKey;
		public GroupAvatarRefreshTask(Intent intent, Activity context)
		{
			mKey = intent.getStringExtra("GroupId");
			MyLog.d(TAG, "Init mKey " + mKey);
		}

		@Override
		protected Drawable doInBackground(String... params) {
			String avatarfile = BitmapUtil.getImageFilePath(params[0]);
			MyLog.d(TAG, "change avatarfile "+avatarfile);
			BitmapDrawable drawable = (BitmapDrawable)BitmapUtil.getGroupAvatarDrawable(avatarfile, mGroupAvatarWidth, mContext);
			HashMap<String,Object> item = mItemMap.get(mKey);
			if (item != null) {
				item.put("GroupAvatarFile", params[0]);
			}
			return drawable;
		}

		@Override
		protected void onPostExecute(Drawable result) {
			if (result != null) {
				Bitmap ref = UIUtil.drawableToBitmap(result);
				mMemoryCache.put(mKey, ref);
				View view = getItemView(mKey);
				if (view != null) {
					ImageView imageIcon = (ImageView) view.findViewById(R.id.image_icon);
					imageIcon.setImageDrawable(result);
				}
				if (mSelectedItemBottomMap.containsKey(mKey)) {
					ImageView image_icon = (ImageView) mSelectedItemBottomMap.get(mKey).findViewById(R.id.img_avatar);
					image_icon.setImageDrawable(result);
				}
				MyLog.d(TAG, "onPostExecute() - mKey " + mKey + " Change Group Avatar view isNull " + (view == null));
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Returns the row last bound for this key, or null if the key has no entry, no stored row, or
	 * the row was recycled for another item. A recycled row's content description no longer equals
	 * the key, which the check below detects.
	 */
	private View getItemView(String gid) {
		View view = null;
		HashMap<String,Object> item = mItemMap.get(gid);
		if (item == null) {
			MyLog.w(TAG, "Cannot find related item!");
		} else {
			view = (View)item.get("View");
			if (view == null) {
				MyLog.w(TAG, "Cannot find responding view");
				view = null;
			} else {
				boolean visiable = gid.equals(view.getContentDescription().toString());
				if (!visiable) {
					MyLog.w(TAG, "Cannot find responding view, or view is invisible");
					view = null;
				}
			}
		}
		return view;
	}
}
