/*
 * Runs a remote file browsing session on Android, plus two helper modes, picked in onCreate from
 * the "Exec_Type_Code" extra: a wake-up mode, a mail-based IPv6 lookup mode and a server login
 * mode that builds an FtpSession and starts a SessionThread. In login mode, list taps, the
 * long-press context menu and the back key lead to small starter methods. Each starter shows the
 * progress bar, sets busy, clears cancelRequested and starts a background task or thread that is
 * handed this activity. The static helpers near the top take an activity and read or set its
 * fields for those collaborators. Permission checks differ by SDK level and report back through
 * activity result launchers and onRequestPermissionsResult.
 */
package com.meltanor.xfilea;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.EncodeHintType;

import compat.PermissionHelper;

import contract.ResultContract;

import app.ftp.ActivityResultHandler;
import app.ftp.ChangeDirTask;
import app.ftp.FileEntry;
import app.ftp.FileItemClickListener;
import app.ftp.FileListAdapter;
import app.ftp.FlingGestureListener;
import app.ftp.FtpCommandTask;
import app.ftp.FtpDirectoryTask;
import app.ftp.FtpRequestTask;
import app.ftp.FtpSession;
import app.ftp.InputDialogListener;
import app.ftp.MapPathTask;
import app.ftp.MenuActionListener;
import app.ftp.PathFetchThread;
import app.ftp.PlainConnection;
import app.ftp.FileSyncClient;
import app.ftp.SortModeTask;
import app.ftp.SslConnection;
import app.ftp.BackupTask;
import app.ftp.SyncClient;
import app.ftp.SessionThread;
import app.ftp.FileTransferThread;

import org.apache.commons.net.ftp.FTPClientConfig;

import com.google.zxing.common.BitMatrix;


import app.messages.ActionBarCompat;
import app.messages.BaseActivity;
import app.messages.DialogBuilder;
import app.messages.MessageHandler;
import messages.TouchDetector;

import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Random;

public class FtpActivity extends BaseActivity
	implements View.OnTouchListener
{
	/**
	 * Exec type codes compared against execType, which comes from the "Exec_Type_Code" extra.
	 * onCreate, both context menu methods, onKeyDown and onSaveInstanceState all branch on these
	 * values.
	 */
	public static final int ACTION_WAKEUP = 102;
	public static final int ACTION_IPV6DNS = 101;
	public static final int ACTION_FTPLOGIN = 1000;
	/**
	 * Most server-side menu commands pass this as the event code to sendCommand or
	 * sendProtectedCommand. Other actions pass their own event codes to the same starters.
	 */
	public static final int Evt_SessionExtended = 80015;
	/**
	 * Request codes for the runtime permission requests made by checkMediaPermissions.
	 * onRequestPermissionsResult ignores every other code, including the code 0 that
	 * checkPermissions uses below SDK 30.
	 */
	private static final int ReqCode_PhoneBackup = 8201;
	private static final int ReqCode_ProfileAccess = 8200;

	/**
	 * Static swipe thresholds. onCreate always overwrites the low one and, when display metrics
	 * exist, the high one, then clamps both, so these starting values matter only before the first
	 * onCreate.
	 */
	public static float touchThresholdLow = 150f;
	public static float touchThresholdHigh = 200f;

	public TextView leftInfoText;
	public String backupDir;
	public TextView rightInfoText;
	public String serverMac;
	public ListView listView;
	public String broadcastIp;
	/**
	 * Login-mode session, created only in onCreate for ACTION_FTPLOGIN. The menu and key paths
	 * that use it are gated on that exec type.
	 */
	public FtpSession session;
	public String outsidePlayer;
	/**
	 * Socket holders for the IPv6 lookup mode. On a second back press while busy, onKeyDown closes
	 * or shuts down their sockets, choosing the holder by mailTls.
	 */
	public PlainConnection plainConnection;
	public String mailServerAddress;
	public SslConnection sslConnection;
	public int mailServerPort;
	/**
	 * volatile because tasks started here run on other threads while onKeyDown reads and writes
	 * these flags on the UI thread. Each starter method sets busy true and cancelRequested false
	 * before it starts its task.
	 */
	public volatile boolean busy;
	public int mailMaxNum;
	public volatile boolean cancelRequested;
	public String mailUsername;
	public String mailPassword;
	public String mailSubject;
	public String mailSelfPass;
	public boolean mailDeleteOld;
	/**
	 * All four are registered in onCreate, each with its own ActivityResultHandler mode: file 0,
	 * app 1, permission 2, upload picker 3. AndroidX requires registration before the activity
	 * reaches STARTED, which onCreate satisfies.
	 */
	public ActivityResultLauncher fileLauncher;
	public ActivityResultLauncher uploadPickerLauncher;
	public ActivityResultLauncher permissionLauncher;
	public ActivityResultLauncher appLauncher;
	/**
	 * Copied from the "Exec_Type_Code" extra in onCreate; 0 when the extra is absent, which ends
	 * the activity as an unknown operation.
	 */
	public int execType;
	public String serverAddress;
	public int serverPort;
	public String userName;
	public String password;
	public int shakeCode;
	public String responseCode;
	public boolean backupMode;
	public boolean backupAddVideo;
	public boolean lineNum;
	public boolean lineTime;
	public boolean lineSize;
	public boolean tlsLogin;
	public boolean fixCheckResponse;
	public boolean cmdProtect;
	public boolean sslSysOnly;
	public boolean httpsFirst;
	/**
	 * Fed by both onTouchEvent and the list's onTouch, so swipes are seen over the list and
	 * elsewhere on the screen.
	 */
	public TouchDetector touchDetector;
	public boolean httpExtendPass;
	public FileListAdapter adapter;
	public boolean screenUp;
	/**
	 * Self reference assigned in onCreate and used as the Context for dialogs and toasts.
	 * getActivityContext returns it, so it is null if read before onCreate.
	 */
	public FtpActivity activity;
	public ProgressBar progressBar;
	public int defaultPlayer;
	public long lastActionTime = 0L;
	/**
	 * Backing list shared with the adapter; context menu positions index into it. Position 0 gets
	 * the list-wide actions (sorting, bulk download, status, admin reports), while most per-file
	 * actions require a position above 0.
	 */
	public final ArrayList<FileEntry> items = new ArrayList<>();
	/**
	 * Flips after every DUMP sent from a toggling menu item, so picking the same report twice
	 * alternates its second argument.
	 */
	public boolean dumpToggle = true;
	public boolean isIpv6 = false;
	/**
	 * Saved list sizes and scroll positions for several directory depths, read by collaborators
	 * through the static accessors below. sortList zeroes all six before sorting.
	 */
	public int depth4Size = 0;
	public int depth4Position = 0;
	public int depth2Size = 0;
	public int depth3Size = 0;
	public int depth2Position = 0;
	public int depth3Position = 0;
	/**
	 * Stays -1 until a context menu opens on a valid row; both context menu methods set it from
	 * the menu info.
	 */
	public int selectedPosition = -1;
	public int focusIndex = 0;
	/**
	 * Loop play state: 0 is off, and the loop-play item sets 1 or 2 from the file's fileType.
	 * Every starter except openItem resets it to 0, so the value survives into the MapPathTask
	 * that openItem starts. The back key clears it and removes pending 82001 messages.
	 */
	public int loopMode = 0;
	public final int defaultCode = 41;
	/**
	 * Confirmation state for directory removal. Menu item 36 sets both, and InputDialogListener
	 * mode 5 is then given the typed text.
	 */
	public String pendingRemoveDir = "";
	public int confirmNumber = 0;
	/**
	 * Pending remote copy source. Item 56 sets it, item 57 consumes and clears it, and openItem
	 * also clears it. copyIsFile picks the RCPY argument prefix.
	 */
	public String copySourcePath = "";
	public boolean copyIsFile = true;
	public String savedText = "";
	public boolean tvMode = false;
	public boolean noPortrait = false;
	public boolean downloadSpecialDir = false;
	/**
	 * Raw intent values. onCreate range-checks them and converts them to milliseconds for the
	 * session: tcp and inner timeouts are in seconds, the reconnect timeout in minutes.
	 */
	public int innerTimeout = 0;
	public int tcpTimeout = 32;
	public int reconnectTimeout = 0;
	/**
	 * Chooses onRestart's behaviour: when true, an existing session is flagged for a connection
	 * check on any SDK; otherwise this happens only on SDK 32 and above.
	 */
	public boolean antiKill = true;
	public boolean mailTls = true;
	/**
	 * Built while the activity is constructed, which the framework does on the main thread, so
	 * myLooper returns that thread's looper. requireNonNull throws if the constructing thread had
	 * none. onDestroy clears all of its pending callbacks and messages.
	 */
	public final MessageHandler uiHandler = new MessageHandler(this, Objects.requireNonNull(Looper.myLooper()), 2);
	public final FileItemClickListener itemClickListener = new FileItemClickListener(this);

	public static boolean isIpv6Address(String address) {
		if (address == null) {
			return false;
		}
		String value = address.toLowerCase().trim();
		if (value.length() <= 1) {
			return false;
		}
		if (value.length() > 40) {
			return false;
		}
		if (!value.contains(":")) {
			return false;
		}
		return true;
	}

	/**
	 * Rejects the empty name and any name containing \ / : | * < or >. "song.mp3" passes and "a/b"
	 * fails. The name must not be null, because isEmpty is called on it first.
	 */
	public static boolean isValidFileName(String name) {
		if (name.isEmpty()) {
			return false;
		}
		if (name.indexOf('\\') >= 0) {
			return false;
		}
		if (name.indexOf('/') >= 0) {
			return false;
		}
		if (name.indexOf(':') >= 0) {
			return false;
		}
		if (name.indexOf('|') >= 0) {
			return false;
		}
		if (name.indexOf('*') >= 0) {
			return false;
		}
		if (name.indexOf('<') >= 0) {
			return false;
		}
		if (name.indexOf('>') >= 0) {
			return false;
		}
		return true;
	}

	/**
	 * Path rule: the path must be non-null, longer than one character and start with "/", and must
	 * not contain \ : | * < or >; inner slashes are allowed. "/music/a" passes, "/" alone fails on
	 * length, and "C:/x" fails for lack of a leading slash.
	 */
	public static boolean isValidPath(String path) {
		if ((path == null) || (path.length() <= 1)) {
			return false;
		}
		if (!path.startsWith("/")) {
			return false;
		}
		if (path.indexOf('\\') >= 0) {
			return false;
		}
		if (path.indexOf(':') >= 0) {
			return false;
		}
		if (path.indexOf('|') >= 0) {
			return false;
		}
		if (path.indexOf('*') >= 0) {
			return false;
		}
		if (path.indexOf('<') >= 0) {
			return false;
		}
		if (path.indexOf('>') >= 0) {
			return false;
		}
		return true;
	}

	public static Context getActivityContext(FtpActivity activity) {
		return activity.activity;
	}

	public static TextView getListInfoView(FtpActivity activity) {
		return activity.rightInfoText;
	}

	/**
	 * Uses event 80018, the same event as the play menu item (id 1), so both take one path through
	 * MapPathTask.
	 */
	public static void playItem(FtpActivity activity, int position) {
		activity.openItem(position, 80018);
	}

	/**
	 * Storage check for callers. On SDK 33 and up it defers to checkMediaPermissions, which may
	 * launch requests. On SDK 30 to 32 it only asks Environment whether all-files access is
	 * granted, and below 30 it only checks the read permission, requesting nothing.
	 */
	public static boolean hasStorageAccess(FtpActivity activity) {
		int sdk = Build.VERSION.SDK_INT;
		if (sdk >= 33) {
			return activity.checkMediaPermissions();
		}
		return sdk >= 30 ? Environment.isExternalStorageManager()
				: PermissionHelper.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
	}

	public static void startBackupUpload(FtpActivity activity, ArrayList list) {
		// Does nothing outside backup mode or for an empty list, so the progress bar is never
		// shown for a no-op. Otherwise it flags session.checkConnection and starts a
		// FileTransferThread with last argument 1, where downloadFiles uses 0 and different event
		// codes.
		if (!activity.backupMode) {
			return;
		}
		if (list.isEmpty()) {
			return;
		}
		activity.showProgress(true);
		activity.loopMode = 0;
		activity.busy = true;
		activity.cancelRequested = false;
		activity.session.checkConnection = true;
		new FileTransferThread(activity, 80031, list, 80030, 1).start();
	}

	public static void refreshListFor(FtpActivity activity) {
		activity.refresh();
	}

	public static void gotoRoot(FtpActivity activity) {
		activity.changeDir("/");
	}

	public static boolean isIpv6Host(FtpActivity activity) {
		return activity.isIpv6;
	}

	public static String getIpv6Host(FtpActivity activity) {
		return activity.serverAddress;
	}

	public static void setFocusIndex(FtpActivity activity, int index) {
		activity.focusIndex = index;
	}

	public static ActivityResultLauncher getMediaLauncher(FtpActivity activity) {
		return activity.fileLauncher;
	}

	public static ActivityResultLauncher appLauncherOf(FtpActivity activity) {
		return activity.appLauncher;
	}

	public static void changeDirectory(FtpActivity activity, String path) {
		// Same FtpDirectoryTask as refresh (mode 0, no path) and changeDir (mode 1), here with
		// mode 2 and the given path.
		activity.showProgress(true);
		activity.loopMode = 0;
		activity.busy = true;
		activity.cancelRequested = false;
		new FtpDirectoryTask(activity, path, 2).start();
	}

	public static int defaultPlayerOf(FtpActivity activity) {
		return activity.defaultPlayer;
	}

	public static String getOutsidePlayer(FtpActivity activity) {
		return activity.outsidePlayer;
	}

	public static int getExecType(FtpActivity activity) {
		return activity.execType;
	}

	public static FileListAdapter adapterOf(FtpActivity activity) {
		return activity.adapter;
	}

	public static TextView leftInfoOf(FtpActivity activity) {
		return activity.leftInfoText;
	}

	public static int depth4SizeOf(FtpActivity activity) {
		return activity.depth4Size;
	}

	public static int depth3SizeOf(FtpActivity activity) {
		return activity.depth3Size;
	}

	public static int depth4PositionOf(FtpActivity activity) {
		return activity.depth4Position;
	}

	public static int depth2PositionOf(FtpActivity activity) {
		return activity.depth2Position;
	}

	public static int depth2SizeOf(FtpActivity activity) {
		return activity.depth2Size;
	}

	public static void startChangeDir(FtpActivity activity, String path, String name) {
		// Does the shared busy setup and then hands both the path and the name to a ChangeDirTask.
		activity.showProgress(true);
		activity.loopMode = 0;
		activity.busy = true;
		activity.cancelRequested = false;
		new ChangeDirTask(activity, path, name).start();
	}

	public static int depth3PositionOf(FtpActivity activity) {
		return activity.depth3Position;
	}

	public static void requestDisconnect(FtpActivity activity) {
		activity.disconnect();
	}

	public static Handler getHandler(FtpActivity activity) {
		return activity.uiHandler;
	}

	public static void startDownloadTask(FtpActivity activity, String command, String argument) {
		// Starts an FtpRequestTask with 10 retries, event 80004 in both event slots and trailing
		// flag 1. sendProtectedCommand uses the same task type with its own retry count, 80016 and
		// flag 0.
		activity.showProgress(true);
		activity.loopMode = 0;
		activity.busy = true;
		activity.cancelRequested = false;
		new FtpRequestTask(activity, command, argument, 10, 80004, 80004, 1).start();
	}

	public static void startUploadTask(FtpActivity activity, String command, String argument) {
		// FtpCommandTask counterpart of the method above: 80004 in both event slots and flag 1,
		// where sendCommand passes 80016 and 0.
		activity.showProgress(true);
		activity.loopMode = 0;
		activity.busy = true;
		activity.cancelRequested = false;
		new FtpCommandTask(activity, command, argument, 80004, 80004, 1).start();
	}

	public static void hideLoading(FtpActivity activity) {
		activity.showProgress(false);
	}

	// Returns the path quoted in a server reply such as: 257 "/dir" ...
	public static String parseQuotedPath(FtpActivity activity, String reply) {
		// Splits the trimmed reply on double quotes and accepts exactly three parts. `257 "/pub"
		// created` gives ["257 ", "/pub", " created"], so "/pub" is returned. `257 "/pub"` yields
		// only two parts because split drops the trailing empty string, so the result is null, as
		// it is for replies without quotes, with a relative path or with extra quotes.
		String path = null;
		if ((reply != null) && (!reply.isEmpty())) {
			String[] parts = reply.trim().split("\"");
			if (parts.length == 3 && !parts[1].isEmpty() && parts[1].startsWith("/")) {
				path = parts[1].trim();
			}
		}
		return path;
	}

	public static boolean isBackupAddVideo(FtpActivity activity) {
		return activity.backupAddVideo;
	}

	public static String getBackupDir(FtpActivity activity) {
		return activity.backupDir;
	}

	public static List getWorkList(FtpActivity activity) {
		return activity.items;
	}

	public static ListView getListView(FtpActivity activity) {
		return activity.listView;
	}

	public static int getSelectedIndex(FtpActivity activity) {
		return activity.selectedPosition;
	}

	public static String savedTextOf(FtpActivity activity) {
		return activity.savedText;
	}

	public static void setSavedText(FtpActivity activity, String text) {
		activity.savedText = text;
	}

	public static boolean showQrCode(FtpActivity activity, String content) {
		// Content must be longer than eight characters; null or shorter content returns false at
		// once. The method encodes a 512 by 512 QR code with a UTF-8 hint, copies it into an ARGB
		// bitmap, saves that to the shared image store and opens it with a VIEW intent. It returns
		// false when a step throws or the store gives back no URL.
		if ((content != null) && (content.length() > 8)) {
			EnumMap hints = new EnumMap<>(EncodeHintType.class);
			try {
				hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			} catch (UnsupportedOperationException | IllegalArgumentException | ClassCastException e) {
				e.printStackTrace();
				return false;
			}
			QRCodeWriter qrWriter = new QRCodeWriter();
			BitMatrix matrix;
			try {
				matrix = qrWriter.encode(content, BarcodeFormat.QR_CODE, 512, 512, hints);
			} catch (WriterException e) {
				e.printStackTrace();
				return false;
			}
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			// One int per module in row-major order; for a 512 by 512 matrix that is 262144
			// entries, indexed as y * width + x by the loop.
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				int offset = y * width;
				for (int x = 0; x < width; x++) {
					// Set modules are opaque black (0xFF000000) and the others opaque white. Rows
					// are stored row-major at y * width.
					pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap;
			try {
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return false;
			}
			if (bitmap == null) {
				return true;
			}
			try {
				bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			} catch (IllegalStateException | IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
				return false;
			}
			// The title is "Xfile_", then a number from 1 to 800000 (2 higher when
			// GApplication.totalBytesIn is even), then the current epoch milliseconds, then "_QR".
			// The random part and the timestamp keep repeated saves from sharing a title.
			StringBuilder nameBuilder = new StringBuilder("Xfile_");
			int randomPart = new Random().nextInt(800000) + 1;
			nameBuilder.append(GApplication.totalBytesIn % 2L == 0L ? randomPart + 2 : randomPart)
					.append(new Date().getTime()).append("_").append("QR");
			// insertImage returns the new entry's URI as a string, or null on failure. If no
			// viewer app exists, the ActivityNotFoundException is logged and the method returns
			// false, but the saved image stays in the store.
			String imageUrl = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap,
					nameBuilder.toString(), "QR");
			if (imageUrl == null) {
				return false;
			}
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setDataAndType(Uri.parse(imageUrl), "image/*");
			try {
				activity.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public static ArrayList toFileEntries(List list) {
		// Copies the list into a new ArrayList, casting each element to FileEntry, so an element
		// of another type throws ClassCastException. A null argument fails the instanceof test, so
		// the result is null rather than an empty list.
		ArrayList result = new ArrayList();
		if (list instanceof List) {
			Iterator iterator = list.iterator();
			while (iterator.hasNext()) {
				result.add(FileEntry.class.cast(iterator.next()));
			}
			return result;
		}
		return null;
	}

	/**
	 * The kept list positions are zeroed before sorting, so the sorted list does not scroll back to them.
	 */
	public final void sortList(int sortType) {
		depth3Size = 0;
		depth4Size = 0;
		depth2Position = 0;
		depth4Position = 0;
		depth3Position = 0;
		depth2Size = 0;
		showProgress(true);
		loopMode = 0;
		busy = true;
		cancelRequested = false;
		// SortModeTask with mode 1 carries the chosen sort type. releaseLastUrl reuses the same
		// class with 80001 and mode 0.
		new SortModeTask(this, sortType, 1).start();
	}

	public final void downloadFiles(ArrayList list) {
		// An empty list returns before any state changes, so busy stays unchanged and the progress
		// bar stays hidden. Otherwise session.checkConnection is set and a FileTransferThread
		// starts with last flag 0.
		if (list.isEmpty()) {
			return;
		}
		session.checkConnection = true;
		showProgress(true);
		loopMode = 0;
		busy = true;
		cancelRequested = false;
		new FileTransferThread(this, 80033, list, 80032, 0).start();
	}

	public final void loadStatus() {
		// Reached from menu item 81; runs a BackupTask with two event codes and mode 2 after the
		// shared busy setup.
		showProgress(true);
		loopMode = 0;
		busy = true;
		cancelRequested = false;
		new BackupTask(this, 80016, 80036, 2).start();
	}

	// Counts the path depth of the current directory, capped at 5.
	public final int dirDepth() {
		// Depth starts at 1 and rises with each slash. "/" returns 1 early, "/a/b" counts two
		// slashes for 3, and "/a/b/c/d/e" ends the loop as soon as the count reaches 5.
		// session.currentDir must be non-null.
		int depth = 1;
		if (session.currentDir.length() <= 1) {
			return 1;
		}
		for (int i = 0; i < session.currentDir.length(); i++) {
			if (session.currentDir.charAt(i) == '/' && ++depth > 4) {
				break;
			}
		}
		return depth;
	}

	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		// The menu info is null for menus not raised by the adapter. The position is checked
		// against the current size of items before it is stored, and items are acted on only in
		// login mode.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (menuInfo == null) {
			return super.onContextItemSelected(item);
		}
		int position = menuInfo.position;
		if ((position < 0) || (position >= items.size())) {
			return super.onContextItemSelected(item);
		}
		selectedPosition = menuInfo.position;
		if (execType != ACTION_FTPLOGIN) {
			return super.onContextItemSelected(item);
		}
		DialogBuilder builder;
		EditText text;
		Intent intent;
		// Ids match those added in onCreateContextMenu; unhandled ids go to the base class. Most
		// handlers return true whether or not their guard let them act, so a blocked action does
		// nothing visible.
		switch (item.getItemId()) {

			case 1:
				openItem(menuInfo.position, 80018);
				return true;

			case 2:
				refresh();
				return true;

			case 3: {
				// serverVersion is shown as hundreds and remainder, so 412 reads 4.12 and 362
				// reads 3.62. Timeouts are divided by 1000 to match the millisecond values
				// onCreate stores. The outside player line appears only for defaultPlayer 5 with a
				// non-empty name, and the backup dir line only under isAltLogin.
				StringBuilder status = new StringBuilder("Status:\nAccount type:");
				status.append(session.isAdmin() ? "Admin" : "User");
				status.append("\nCode number:");
				status.append(GApplication.protocolVersion);
				status.append("\nServer version:");
				status.append(session.serverVersion / 100);
				status.append(".");
				status.append(session.serverVersion % 100);
				status.append("\nHttp stream port:");
				status.append(session.getHttpPort());
				status.append("\nTcp connect timeout :");
				status.append(session.getSocketTimeout() / 1000);
				status.append("\nHash function:");
				status.append(session.hashFunction);
				status.append("\nCommand pipe:");
				status.append(session.isCommandTls() ? "TLS" : "Standard");
				status.append("\nOS sdk version:");
				status.append(Build.VERSION.SDK_INT);
				status.append("\nInner count:");
				status.append(session.getReconnectCount());
				status.append("\nInner timeout:");
				status.append(session.getInnerTimeout() / 1000L);
				status.append("\nReconnect timeout:");
				status.append(session.getIdleTimeoutSeconds());
				status.append("\nCurrent sort type:");
				status.append(FileEntry.sortType);
				status.append("\nTv mode:");
				status.append(tvMode ? "Yes" : "No");
				status.append("\nCommand protect:");
				status.append(session.isExtendedSession() ? "Active" : "-");
				status.append("\nCurrent working dir:");
				status.append(session.currentDir);
				status.append("\nDefault download dir:");
				status.append(session.getDownloadDir());
				if ((outsidePlayer != null) && (!outsidePlayer.isEmpty()) && (defaultPlayer == 5)) {
					status.append("\nOutside player:");
					status.append(outsidePlayer);
				}
				status.append("\nBackup mode:");
				status.append(session.isAltLogin() ? "Yes" : "No");
				if (session.isAltLogin()) {
					status.append("\nBackup dir:");
					status.append(backupDir);
				}
				builder = new DialogBuilder(listView.getContext());
				builder.setTitle(R.string.Dialog_Info);
				builder.setMessage(status.toString());
				builder.setPositiveButton(R.string.button_OK, null);
				builder.show();
				return true;
			}

			case 4:
				changeDir("..");
				return true;

			case 6:
				openItem(menuInfo.position, 80020);
				return true;

			case 7:
				changeDir("/");
				return true;

			case 8:
				sortList(0);
				return true;

			case 9:
				sortList(1);
				return true;

			case 10:
				sortList(2);
				return true;

			case 11:
				sortList(3);
				return true;

			case 12:
				sortList(4);
				return true;

			case 13:
				sortList(5);
				return true;

			case 16: {
				// checkPermissions may start a permission request and return false. In that case
				// only a toast appears, and the download must be chosen again after access is
				// granted.
				if (!checkPermissions()) {
					Toast.makeText(activity, "Need read and write for phone!", Toast.LENGTH_LONG).show();
					return true;
				}
				// Only a file at a position above 0 is downloaded. prepareTransfer runs on the
				// session before the one-entry list goes to downloadFiles.
				if ((selectedPosition > 0) && (selectedPosition < items.size())
						&& (!items.get(selectedPosition).isDirectory)) {
					session.prepareTransfer();
					ArrayList<FileEntry> list = new ArrayList<>();
					list.add(items.get(selectedPosition));
					downloadFiles(list);
				}
				return true;
			}

			case 17: {
				if (!checkPermissions()) {
					Toast.makeText(activity, "Need read and write for phone !", Toast.LENGTH_LONG).show();
					return true;
				}
				// With one item or none, nothing happens. Otherwise every non-directory entry is
				// gathered, and a list holding only directories stops before downloadFiles.
				if (items.size() <= 1) {
					return true;
				}
				session.prepareTransfer();
				ArrayList<FileEntry> list = new ArrayList<>();
				for (int i = 0; i < items.size(); i++) {
					if (!items.get(i).isDirectory) {
						list.add(items.get(i));
					}
				}
				if (list.isEmpty()) {
					return true;
				}
				downloadFiles(list);
				return true;
			}

			case 18:
				if (!session.isAdmin()) {
					return true;
				}
				sendCommand("INFM", null, Evt_SessionExtended);
				return true;

			case 19:
				openItem(menuInfo.position, 80021);
				return true;

			case 20:
				if ((selectedPosition >= 0) && (selectedPosition < items.size())) {
					builder = new DialogBuilder(listView.getContext());
					builder.setTitle(R.string.Dialog_Info);
					builder.setMessage(itemInfo(selectedPosition));
					builder.setPositiveButton(R.string.button_OK, null);
					builder.show();
				}
				return true;

			case 22:
				if ((selectedPosition > 0) && (selectedPosition <= items.size())) {
					// fileType 1 sets loopMode 1 and fileType 2 sets 2; other types do nothing.
					// openItem does not reset loopMode, so the value reaches MapPathTask with
					// event 80018.
					if (items.get(selectedPosition).fileType == 1) {
						loopMode = 1;
						openItem(menuInfo.position, 80018);
						return true;
					}
					if (items.get(selectedPosition).fileType == 2) {
						loopMode = 2;
						openItem(menuInfo.position, 80018);
						return true;
					}
				}
				return true;

			case 23:
				disconnect();
				return true;

			case 24:
				if (!session.isAdmin()) {
					return true;
				}
				sendCommand("NMAL", null, Evt_SessionExtended);
				return true;

			case 25:
				if (!session.isAdmin()) {
					return true;
				}
				// Warning dialog pattern, shared by items 25, 26, 31, 33 to 35, 38, 71, 77 and 78.
				// The OK and Cancel buttons each get a MenuActionListener with its own code, and
				// the action runs only from those listeners, not here.
				builder = new DialogBuilder(activity);
				builder.setTitle(R.string.txt_commonwarning);
				builder.setMessage(getResources().getString(R.string.txt_serverchangewarning));
				builder.setPositiveButton(R.string.button_OK, new MenuActionListener(this, 6));
				builder.setNegativeButton(R.string.button_Cancel, new MenuActionListener(this, 5));
				builder.show();
				return true;

			case 26:
				if (!session.isAdmin()) {
					return true;
				}
				builder = new DialogBuilder(activity);
				builder.setTitle(R.string.txt_commonwarning);
				builder.setMessage(getResources().getString(R.string.txt_serverchangewarning));
				builder.setPositiveButton(R.string.button_OK, new MenuActionListener(this, 8));
				builder.setNegativeButton(R.string.button_Cancel, new MenuActionListener(this, 7));
				builder.show();
				return true;

			case 27:
				sendCommand("GBBS", null, Evt_SessionExtended);
				return true;

			case 28:
				// Free-text prompt. InputDialogListener receives the EditText together with mode 6
				// and reads the text when OK is pressed.
				text = new EditText(this);
				text.setSingleLine();
				builder = new DialogBuilder(this);
				builder.setTitle(getResources().getString(R.string.txt_pleaseinput));
				builder.setNotCancelable();
				builder.setView(text);
				builder.setPositiveButton(R.string.button_OK, new InputDialogListener(this, text, 6));
				builder.setNegativeButton(R.string.button_Cancel, null);
				builder.show();
				return true;

			case 29:
				if (!session.isAdmin()) {
					return true;
				}
				// In an extended session the command goes through sendProtectedCommand with 10
				// retries; otherwise it goes through sendCommand.
				if (session.isExtendedSession()) {
					sendProtectedCommand("DLOG", null, 10, Evt_SessionExtended);
				} else {
					sendCommand("DLOG", null, Evt_SessionExtended);
				}
				return true;

			case 31:
				if (!backupMode) {
					return true;
				}
				if (!checkPermissions()) {
					Toast.makeText(activity, "Need read and write for phone!", Toast.LENGTH_LONG).show();
					return true;
				}
				session.prepareTransfer();
				builder = new DialogBuilder(activity);
				builder.setTitle(R.string.txt_commonwarning);
				builder.setMessage(getResources().getString(R.string.txt_backupmakesure));
				builder.setPositiveButton(R.string.button_OK, new MenuActionListener(this, 0));
				builder.setNegativeButton(R.string.button_Cancel, new MenuActionListener(this, 19));
				builder.show();
				return true;

			case 32:
				if (!backupMode) {
					return true;
				}
				if (!checkPermissions()) {
					Toast.makeText(activity, "Need read and write for phone!", Toast.LENGTH_LONG).show();
					return true;
				}
				// The picker uses GET_CONTENT for any type, limited to openable items, with
				// multiple selection on SDK 19 and up. Its result reaches ActivityResultHandler
				// mode 3 through uploadPickerLauncher. If no app handles it, the exception text
				// goes to the right info line and a toast is shown.
				intent = new Intent("android.intent.action.GET_CONTENT");
				intent.setType("*/*");
				intent.addCategory("android.intent.category.OPENABLE");
				if (Build.VERSION.SDK_INT >= 19) {
					intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
				}
				try {
					uploadPickerLauncher.launch(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					rightInfoText.setText(e.toString());
					Toast.makeText(activity, getResources().getString(R.string.txt_activitynotfound), Toast.LENGTH_LONG).show();
				}
				return true;

			case 33:
				// Over HTTPS the speed test is skipped. onCreateContextMenu also leaves the item
				// out when session.useHttps is set.
				if (session.isUseHttps()) {
					return true;
				}
				builder = new DialogBuilder(activity);
				builder.setTitle(R.string.txt_commonwarning);
				builder.setMessage(getResources().getString(R.string.txt_speedtestwarning));
				builder.setPositiveButton(R.string.button_OK, new MenuActionListener(this, 10));
				builder.setNegativeButton(R.string.button_Cancel, new MenuActionListener(this, 9));
				builder.show();
				return true;

			case 34:
				if (!session.isAdmin()) {
					return true;
				}
				builder = new DialogBuilder(activity);
				builder.setTitle(R.string.txt_commonwarning);
				builder.setMessage(getResources().getString(R.string.txt_servercpuwarning));
				builder.setPositiveButton(R.string.button_OK, new MenuActionListener(this, 12));
				builder.setNegativeButton(R.string.button_Cancel, new MenuActionListener(this, 11));
				builder.show();
				return true;

			case 35:
				if (!session.isAdmin()) {
					return true;
				}
				builder = new DialogBuilder(activity);
				builder.setTitle(R.string.txt_commonwarning);
				builder.setMessage(getResources().getString(R.string.txt_servercpuwarning));
				builder.setPositiveButton(R.string.button_OK, new MenuActionListener(this, 14));
				builder.setNegativeButton(R.string.button_Cancel, new MenuActionListener(this, 13));
				builder.show();
				return true;

			case 36: {
				if (!session.isAltLogin()) {
					return true;
				}
				// Removal needs alt login and a directory row above position 0.
				if ((selectedPosition <= 0) || (!items.get(selectedPosition).isDirectory)) {
					return true;
				}
				StringBuilder message = new StringBuilder()
						.append(getResources().getString(R.string.txt_removedirmakesure))
						.append(getResources().getString(R.string.txt_ftpdirname))
						.append(items.get(selectedPosition).name).append("\n")
						.append(getResources().getString(R.string.txt_ftpsurenumber));
				// Random number the user has to type back to confirm the removal
				int number = new Random().nextInt(9999);
				// nextInt(9999) yields 0 to 9998. Values below 100 get 281 added, plus 5 more when
				// GApplication.totalBytesOut is divisible by 3, so 42 becomes 323 or 328 and the
				// shown number is never below 100. The number and the directory name are stored
				// for InputDialogListener mode 5.
				if (number < 100) {
					number += 281;
					if (GApplication.totalBytesOut % 3L == 0L) {
						number += 5;
					}
				}
				message.append("[").append(number).append("]");
				confirmNumber = number;
				pendingRemoveDir = items.get(selectedPosition).name;
				text = new EditText(this);
				builder = new DialogBuilder(this);
				builder.setTitle(getResources().getString(R.string.txt_warning));
				builder.setMessage(message.toString());
				builder.setNotCancelable();
				builder.setView(text);
				builder.setPositiveButton(R.string.button_OK, new InputDialogListener(this, text, 5));
				builder.setNegativeButton(R.string.button_Cancel, null);
				builder.show();
				return true;
			}

			case 37:
				if (!session.isAltLogin()) {
					return true;
				}
				text = new EditText(this);
				text.setSingleLine();
				builder = new DialogBuilder(this);
				builder.setTitle(getResources().getString(R.string.txt_inputnewdirname));
				builder.setNotCancelable();
				builder.setView(text);
				builder.setPositiveButton(R.string.button_OK, new InputDialogListener(this, text, 4));
				builder.setNegativeButton(R.string.button_Cancel, null);
				builder.show();
				return true;

			case 38:
				if (!session.isAltLogin()) {
					return true;
				}
				if ((selectedPosition <= 0) || (items.get(selectedPosition).isDirectory)) {
					return true;
				}
				builder = new DialogBuilder(activity);
				builder.setTitle(R.string.txt_commonwarning);
				builder.setMessage(getResources().getString(R.string.txt_removefilemakesure));
				builder.setPositiveButton(R.string.button_OK, new MenuActionListener(this, 18));
				builder.setNegativeButton(R.string.button_Cancel, new MenuActionListener(this, 17));
				builder.show();
				return true;

			case 41:
				// The parameter prompt is offered only to admins on server version 400 or newer;
				// the typed text goes to InputDialogListener mode 0.
				if (session.isAdmin() && (session.serverVersion >= 400)) {
					text = new EditText(this);
					builder = new DialogBuilder(this);
					builder.setTitle(getResources().getString(R.string.Input_parameter));
					builder.setNotCancelable();
					builder.setView(text);
					builder.setPositiveButton(R.string.button_OK, new InputDialogListener(this, text, 0));
					builder.setNegativeButton(R.string.button_Cancel, null);
					builder.show();
				}
				return true;

			case 53:
				if (!session.isAdmin()) {
					return true;
				}
				sendCommand("SNAP", null, Evt_SessionExtended);
				return true;

			case 54:
				if (!session.isAdmin()) {
					return true;
				}
				// Report pattern: servers below version 400 get a dedicated command with no
				// argument, and newer ones get DUMP with two numbers, the second picked by
				// dumpToggle, which flips after each send. Items 55, 58 to 61 and 63 work the same
				// way, while 66, 67 and 79 send a fixed DUMP argument.
				if (session.serverVersion < 400) {
					sendCommand("FSLS", null, Evt_SessionExtended);
					return true;
				}
				sendCommand("DUMP", dumpToggle ? "0 6" : "0 4", Evt_SessionExtended);
				dumpToggle ^= true;
				return true;

			case 55:
				if (!session.isAdmin()) {
					return true;
				}
				if (session.serverVersion < 400) {
					sendCommand("HSLS", null, Evt_SessionExtended);
					return true;
				}
				sendCommand("DUMP", dumpToggle ? "1 6" : "1 0", Evt_SessionExtended);
				dumpToggle ^= true;
				return true;

			case 56:
				if (!session.isAltLogin()) {
					return true;
				}
				if ((selectedPosition > 0) && (selectedPosition <= items.size())
						&& (!items.get(selectedPosition).isDirectory)) {
					// Joins currentDir and the name with one slash: "/pub" plus "a.txt" gives
					// "/pub/a.txt", and the root "/" gives "/a.txt". The path stays on the right
					// info line as a visible reminder of the pending copy.
					copyIsFile = true;
					if (session.currentDir.endsWith("/")) {
						copySourcePath = session.currentDir + items.get(selectedPosition).name;
					} else {
						copySourcePath = session.currentDir + "/" + items.get(selectedPosition).name;
					}
					rightInfoText.setText(copySourcePath);
				}
				return true;

			case 57: {
				if (!session.isAltLogin()) {
					return true;
				}
				if ((copySourcePath == null) || (copySourcePath.isEmpty())) {
					return true;
				}
				if (!copySourcePath.startsWith("/")) {
					copySourcePath = "";
					return true;
				}
				String copyArgs;
				if (copyIsFile) {
					copyArgs = "0 *" + copySourcePath;
				} else {
					copyArgs = "2 *" + copySourcePath;
				}
				copySourcePath = "";
				if (session.isExtendedSession()) {
					sendProtectedCommand("RCPY", copyArgs, 5, 80002);
				} else {
					sendCommand("RCPY", copyArgs, 80002);
				}
				return true;
			}

			case 58:
				if (!session.isAdmin()) {
					return true;
				}
				if (session.serverVersion < 400) {
					sendCommand("VFLS", null, Evt_SessionExtended);
					return true;
				}
				sendCommand("DUMP", dumpToggle ? "9 6" : "9 0", Evt_SessionExtended);
				dumpToggle ^= true;
				return true;

			case 59:
				if (!session.isAdmin()) {
					return true;
				}
				if (session.serverVersion < 400) {
					sendCommand("VHLS", null, Evt_SessionExtended);
					return true;
				}
				sendCommand("DUMP", dumpToggle ? "10 6" : "10 0", Evt_SessionExtended);
				dumpToggle ^= true;
				return true;

			case 60:
				if (!session.isAdmin()) {
					return true;
				}
				if (session.serverVersion < 400) {
					sendCommand("VFCL", null, Evt_SessionExtended);
					return true;
				}
				sendCommand("DUMP", dumpToggle ? "7 6" : "7 0", Evt_SessionExtended);
				dumpToggle ^= true;
				return true;

			case 61:
				if (!session.isAdmin()) {
					return true;
				}
				if (session.serverVersion < 400) {
					sendCommand("WNLS", null, Evt_SessionExtended);
					return true;
				}
				sendCommand("DUMP", dumpToggle ? "10 6" : "10 0", Evt_SessionExtended);
				dumpToggle ^= true;
				return true;

			case 62:
				if (!session.isAdmin()) {
					return true;
				}
				sendCommand("WLLS", null, Evt_SessionExtended);
				return true;

			case 63:
				if (!session.isAdmin()) {
					return true;
				}
				if (session.serverVersion < 400) {
					sendCommand("VBLS", null, Evt_SessionExtended);
					return true;
				}
				sendCommand("DUMP", dumpToggle ? "6 0" : "6 6", Evt_SessionExtended);
				dumpToggle ^= true;
				return true;

			case 64:
				// Runs SortModeTask with 80001 and mode 0 through releaseLastUrl.
				// onCreateContextMenu offers this item only while GApplication.sessionTag is
				// non-empty.
				releaseLastUrl();
				return true;

			case 65:
				// Only files up to 2 MiB are hashed, as the menu offers.
				if ((!items.get(selectedPosition).isDirectory) && (items.get(selectedPosition).size <= 2097152L)) {
					sendCommand("F256", items.get(selectedPosition).name, Evt_SessionExtended);
				}
				return true;

			case 66:
				if (!session.isAdmin()) {
					return true;
				}
				if (session.serverVersion < 400) {
					sendCommand("FDLS", null, Evt_SessionExtended);
					return true;
				}
				sendCommand("DUMP", "11 6", Evt_SessionExtended);
				return true;

			case 67:
				if (!session.isAdmin()) {
					return true;
				}
				if (session.serverVersion < 400) {
					sendCommand("FULS", null, Evt_SessionExtended);
					return true;
				}
				sendCommand("DUMP", "11 0", Evt_SessionExtended);
				return true;

			case 68:
				// Sends UMAP with the file's name and event 80001 for a single file. Item 69 sends
				// "*" to the same command and requires admin.
				if (items.get(selectedPosition).isDirectory) {
					return true;
				}
				sendCommand("UMAP", items.get(selectedPosition).name, 80001);
				return true;

			case 69:
				if (!session.isAdmin()) {
					return true;
				}
				sendCommand("UMAP", "*", 80001);
				return true;

			case 71:
				if ((selectedPosition <= 0) || (items.get(selectedPosition).isDirectory)) {
					return true;
				}
				builder = new DialogBuilder(activity);
				builder.setTitle(R.string.txt_commonwarning);
				builder.setMessage(getResources().getString(R.string.txt_sharefilemakesure));
				builder.setPositiveButton(R.string.button_OK, new MenuActionListener(this, 16));
				builder.setNegativeButton(R.string.button_Cancel, new MenuActionListener(this, 15));
				builder.show();
				return true;

			case 72:
				sendCommand("XLST", null, Evt_SessionExtended);
				return true;

			case 73:
				text = new EditText(this);
				builder = new DialogBuilder(this);
				// The proxy number prompt feeds InputDialogListener mode 1, and the local search
				// prompt below feeds mode 2; both read their EditText when OK is pressed.
				builder.setTitle(getResources().getString(R.string.txt_proxylinknumber));
				builder.setNotCancelable();
				builder.setView(text);
				builder.setPositiveButton(R.string.button_OK, new InputDialogListener(this, text, 1));
				builder.setNegativeButton(R.string.button_Cancel, null);
				builder.show();
				return true;

			case 74:
				text = new EditText(this);
				builder = new DialogBuilder(this);
				builder.setTitle(getResources().getString(R.string.txt_inputkey));
				builder.setNotCancelable();
				builder.setView(text);
				builder.setPositiveButton(R.string.button_OK, new InputDialogListener(this, text, 2));
				builder.setNegativeButton(R.string.button_Cancel, null);
				builder.show();
				return true;

			case 75:
				if (!session.isAdmin()) {
					return true;
				}
				sendCommand("BKUP", null, Evt_SessionExtended);
				return true;

			case 76: {
				intent = new Intent("android.intent.action.VIEW");
				Uri websiteUri = null;
				try {
					// The link text comes from resources. A caught NullPointerException leaves the
					// intent unstarted, and a missing browser is only logged.
					websiteUri = Uri.parse(getResources().getString(R.string.txt_website));
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				if (websiteUri != null) {
					intent.setData(websiteUri);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
				return true;
			}

			case 77:
				if (!session.isAdmin()) {
					return true;
				}
				builder = new DialogBuilder(activity);
				builder.setTitle(R.string.txt_commonwarning);
				builder.setMessage(getResources().getString(R.string.txt_serverchangewarning));
				builder.setPositiveButton(R.string.button_OK, new MenuActionListener(this, 2));
				builder.setNegativeButton(R.string.button_Cancel, new MenuActionListener(this, 1));
				builder.show();
				return true;

			case 78:
				if (!session.isAdmin()) {
					return true;
				}
				builder = new DialogBuilder(activity);
				builder.setTitle(R.string.txt_commonwarning);
				builder.setMessage(getResources().getString(R.string.txt_serverchangewarning));
				builder.setPositiveButton(R.string.button_OK, new MenuActionListener(this, 4));
				builder.setNegativeButton(R.string.button_Cancel, new MenuActionListener(this, 3));
				builder.show();
				return true;

			case 79:
				if (!session.isAdmin()) {
					return true;
				}
				if (session.serverVersion < 400) {
					sendCommand("VFUL", null, Evt_SessionExtended);
					return true;
				}
				sendCommand("DUMP", "14 0", Evt_SessionExtended);
				return true;

			case 80:
				sendCommand("GIP6", "0", Evt_SessionExtended);
				return true;

			case 81:
				loadStatus();
				return true;

			case 82: {
				// SAVS gets the file name for a file row and null for a directory row, so a
				// directory row sends no argument.
				if ((selectedPosition < 0) || (selectedPosition >= items.size())) {
					return true;
				}
				String fileName = null;
				if (!items.get(selectedPosition).isDirectory) {
					fileName = items.get(selectedPosition).name;
				}
				sendCommand("SAVS", fileName, Evt_SessionExtended);
				return true;
			}

			case 83: {
				intent = new Intent("android.intent.action.VIEW");
				Uri donateUri;
				try {
					donateUri = Uri.parse("https://www.vendor.example/cn/xdonate.htm");
					if (donateUri == null) {
						return true;
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
					return true;
				}
				intent.setData(donateUri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			}

			case 84: {
				if (!session.isAltLogin()) {
					return true;
				}
				if ((selectedPosition <= 0) || (selectedPosition >= items.size())) {
					return true;
				}
				// Rename is offered only at positions 1 to size minus 1 under alt login. The field
				// is prefilled with the current name, the title joins head, name, a newline and
				// body, and InputDialogListener mode 3 handles OK.
				text = new EditText(this);
				text.setSingleLine();
				text.setText(items.get(selectedPosition).name);
				String head = getResources().getString(R.string.txt_renamehead);
				String name = items.get(selectedPosition).name;
				String body = getResources().getString(R.string.txt_renamebody);
				builder = new DialogBuilder(this);
				builder.setTitle(head + name + "\n" + body);
				builder.setNotCancelable();
				builder.setView(text);
				builder.setPositiveButton(R.string.button_OK, new InputDialogListener(this, text, 3));
				builder.setNegativeButton(R.string.button_Cancel, null);
				builder.show();
				return true;
			}

			case 85:
				// Head and tail jumps need at least 48 items, the same threshold at which
				// onCreateContextMenu adds them.
				if (items.size() < 48) {
					return true;
				}
				listView.setSelection(0);
				return true;

			case 86:
				if (items.size() < 48) {
					return true;
				}
				listView.setSelection(items.size() - 1);
				return true;

			case 87:
				// Top and hot-list actions need server version 362 and no alt login. Hot-list
				// actions also need admin, and the add variants need a file row. Items 89 and 92
				// start a PathFetchThread with true or false.
				if ((selectedPosition >= 0) && (selectedPosition < items.size()) && session.isAdmin()
						&& !session.isAltLogin() && (session.serverVersion >= 362)
						&& !items.get(selectedPosition).isDirectory) {
					sendCommand("AHOT", items.get(selectedPosition).name, Evt_SessionExtended);
				}
				return true;

			case 88:
				if (session.isAdmin() && !session.isAltLogin() && (session.serverVersion >= 362)) {
					sendCommand("AHOT", null, Evt_SessionExtended);
				}
				return true;

			case 89:
				if (!session.isAltLogin() && (session.serverVersion >= 362)) {
					showProgress(true);
					loopMode = 0;
					busy = true;
					cancelRequested = false;
					new PathFetchThread(this, true).start();
				}
				return true;

			case 90:
				if ((selectedPosition >= 0) && (selectedPosition < items.size()) && !session.isAltLogin()
						&& (session.serverVersion >= 362) && !items.get(selectedPosition).isDirectory) {
					sendCommand("ATOP", items.get(selectedPosition).name, Evt_SessionExtended);
				}
				return true;

			case 91:
				if (!session.isAltLogin() && (session.serverVersion >= 362)) {
					sendCommand("ATOP", null, Evt_SessionExtended);
				}
				return true;

			case 92:
				if (!session.isAltLogin() && (session.serverVersion >= 362)) {
					showProgress(true);
					loopMode = 0;
					busy = true;
					cancelRequested = false;
					new PathFetchThread(this, false).start();
				}
				return true;

			case 93:
				// checkPermissions may itself start the request flow. The success text appears
				// only when access is already complete on this call.
				if (checkPermissions()) {
					rightInfoText.setText(getResources().getString(R.string.txt_permissionsok));
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public final void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		// The statics are reset first, so a fresh start begins at "/" with sort type 0, and a
		// saved bundle then restores what onSaveInstanceState stored. lastUrl becomes "" only when
		// it was null, so a value left from earlier in the process is kept.
		execType = 0;
		busy = false;
		cancelRequested = false;
		FtpSession.lastSortType = 0;
		FtpSession.lastDir = "/";
		if (FtpSession.lastUrl == null) {
			FtpSession.lastUrl = "";
		}
		if (bundle != null)
		{
			FtpSession.lastSortType = bundle.getInt("Lastsorttype");
			FtpSession.lastDir = bundle.getString("Lastdir");
			if (FtpSession.lastDir == null) {
				FtpSession.lastDir = "/";
			}
			FtpSession.lastUrl = bundle.getString("Lasturl");
		}
		Intent intent = getIntent();
		execType = intent.getIntExtra("Exec_Type_Code", 0);
		tvMode = intent.getBooleanExtra("Tv_mode", false);
		noPortrait = intent.getBooleanExtra("No_Portrait", false);
		if (execType == ACTION_WAKEUP) {
			// Each string extra read in these branches is trimmed at once, so the intent must
			// supply every one of them; an absent extra is null.
			serverMac = intent.getStringExtra("Server_Mac").trim();
			broadcastIp = intent.getStringExtra("Broadcast_IP").trim();
			screenUp = intent.getBooleanExtra("Screen_up", true);
		} else if (execType == ACTION_IPV6DNS) {
			mailServerAddress = intent.getStringExtra("Mail_ServerAddr").trim();
			mailServerPort = intent.getIntExtra("Mail_ServerPort", 995);
			// Port 0, negative values and values above 65535 all fall back to 995.
			if ((mailServerPort <= 0) || (mailServerPort > 65535)) {
				mailServerPort = 995;
			}
			// Default 32. Values below 5 become 28 and values above 200 become 200, so 3 gives 28
			// and 500 gives 200.
			mailMaxNum = intent.getIntExtra("Mail_maxnum", 32);
			if (mailMaxNum < 5) {
				mailMaxNum = 28;
			} else if (mailMaxNum > 200) {
				mailMaxNum = 200;
			}
			mailUsername = intent.getStringExtra("Mail_Username").trim();
			mailPassword = intent.getStringExtra("Mail_Password").trim();
			mailSubject = intent.getStringExtra("Mail_Subject").trim();
			// An empty subject or self pass is replaced with a default string, so both are
			// non-empty from here on.
			if (mailSubject.isEmpty()) {
				mailSubject = "XFile_ipv6_";
			}
			mailSelfPass = intent.getStringExtra("Mail_SelfPass").trim();
			if (mailSelfPass.isEmpty()) {
				mailSelfPass = "www.vendor.example";
			}
			mailDeleteOld = intent.getBooleanExtra("Mail_DelOldMail", true);
			mailTls = intent.getBooleanExtra("Mail_TLS", true);
			screenUp = intent.getBooleanExtra("Screen_up", true);
		} else if (execType == ACTION_FTPLOGIN) {
			serverAddress = intent.getStringExtra("Server_Address").trim();
			if (serverAddress != null) {
				// The result is later exposed through isIpv6Host, with the raw address exposed
				// through getIpv6Host.
				isIpv6 = isIpv6Address(serverAddress);
			} else {
				isIpv6 = false;
			}
			serverPort = intent.getIntExtra("Server_Port", 21);
			// The same range rule as the mail port: values outside 1..65535 fall back to 21.
			if ((serverPort <= 0) || (serverPort > 65535)) {
				serverPort = 21;
			}
			userName = intent.getStringExtra("Server_Username").trim();
			password = intent.getStringExtra("Server_Password").trim();
			shakeCode = intent.getIntExtra("Shake_Code", 0);
			// A negative shake code is clamped to 0 before it is copied into the session.
			if (shakeCode < 0) {
				shakeCode = 0;
			}
			responseCode = intent.getStringExtra("Server_ResponseCode").trim();
			backupMode = intent.getBooleanExtra("Backup_mode", false);
			tlsLogin = intent.getBooleanExtra("TLS_Login", false);
			intent.getBooleanExtra("Data_SSL", false);
			intent.getBooleanExtra("Backup_cameraonly", false);
			backupAddVideo = intent.getBooleanExtra("Backup_addvideo", false);
			lineNum = intent.getBooleanExtra("Line_num", false);
			lineSize = intent.getBooleanExtra("Line_size", false);
			lineTime = intent.getBooleanExtra("Line_time", false);
			fixCheckResponse = intent.getBooleanExtra("Fix_CheckResponse", false);
			cmdProtect = intent.getBooleanExtra("Cmd_Protect", false);
			sslSysOnly = intent.getBooleanExtra("Ssl_sysonly", false);
			httpsFirst = intent.getBooleanExtra("Https_first", false);
			downloadSpecialDir = intent.getBooleanExtra("Download_SpecialDir", false);
			innerTimeout = intent.getIntExtra("Inner_Timeout", 0);
			tcpTimeout = intent.getIntExtra("Tcp_Timeout", 32);
			reconnectTimeout = intent.getIntExtra("Reconnect_Timeout", 0);
			int sortType = intent.getIntExtra("Default_SortType", 0);
			// Sort types 0..6 are kept, anything else becomes 0. The result is shared through
			// FtpSession.lastSortType and FileEntry.sortType.
			FtpSession.lastSortType = sortType;
			if ((sortType > 6) || (sortType < 0)) {
				FtpSession.lastSortType = 0;
			}
			FileEntry.sortType = FtpSession.lastSortType;
			httpExtendPass = intent.getBooleanExtra("Http_ExtendPass", false);
			screenUp = intent.getBooleanExtra("Screen_up", true);
			antiKill = intent.getBooleanExtra("Anti_Kill", true);
			defaultPlayer = intent.getIntExtra("Default_Player", 0);
			outsidePlayer = intent.getStringExtra("Outside_Player");
			// A non-empty value of three characters or fewer, or one without a dot, becomes empty;
			// "a.b.c" is kept, "abc" is cleared, and null stays null. The status dialog shows it
			// only when non-empty and defaultPlayer is 5.
			if ((outsidePlayer != null) && (!outsidePlayer.isEmpty()) && ((outsidePlayer.length() <= 3) || (!outsidePlayer.contains(".")))) {
				outsidePlayer = "";
			}
			backupDir = intent.getStringExtra("Dir_Backup").trim();
		}
		setContentView(R.layout.activity_ftpmain);
		touchDetector = new TouchDetector(this, new FlingGestureListener(this));
		activity = this;
		fileLauncher = registerForActivityResult(new ResultContract(), new ActivityResultHandler(this, 0));
		appLauncher = registerForActivityResult(new ResultContract(), new ActivityResultHandler(this, 1));
		permissionLauncher = registerForActivityResult(new ResultContract(), new ActivityResultHandler(this, 2));
		uploadPickerLauncher = registerForActivityResult(new ResultContract(), new ActivityResultHandler(this, 3));
		// Touch thresholds scale with the screen width
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Example: a phone 1080 pixels wide gives low 540 + 50 = 590 and high 810 + 60 = 870, and
		// a TV 1920 wide gives low 640 + 120 = 760 and high 960 + 150 = 1110. Low is then clamped
		// to 160..1200 and high raised to at least 280. Without metrics, low stays 180 and high
		// keeps its earlier static value.
		touchThresholdLow = 180.0F;
		if (tvMode) {
			if (displayMetrics != null) {
				float width = displayMetrics.widthPixels;
				touchThresholdLow = width / 3.0F + 120.0F;
				touchThresholdHigh = width / 2.0F + 150.0F;
			}
		} else if (displayMetrics != null) {
			int width = displayMetrics.widthPixels;
			touchThresholdLow = width / 2.0F + 50.0F;
			touchThresholdHigh = width * 3 / 4.0F + 60.0F;
		}
		if (touchThresholdLow < 160.0F) {
			touchThresholdLow = 160.0F;
		}
		if (touchThresholdHigh < 280.0F) {
			touchThresholdHigh = 280.0F;
		}
		if (touchThresholdLow > 1200.0F) {
			touchThresholdLow = 1200.0F;
		}
		listView = findViewById(R.id.listmain);
		leftInfoText = findViewById(R.id.stxt_rootleftinfo);
		rightInfoText = findViewById(R.id.stxt_listrightinfo);
		progressBar = findViewById(R.id.pbmain);
		// setOnCreateContextMenuListener makes the view long-clickable again, so the earlier
		// setLongClickable(false) does not stop the long-press menu. The list's touch events also
		// reach touchDetector through onTouch.
		listView.setOnTouchListener(this);
		listView.setLongClickable(false);
		touchDetector.init();
		listView.setOnCreateContextMenuListener(this);
		listView.setOnItemClickListener(itemClickListener);
		// TV and phone each have two row layouts. The "2" variant is used when neither size nor
		// time columns are shown.
		if (tvMode) {
			if (!lineSize && !lineTime) {
				adapter = new FileListAdapter(this, R.layout.activity_listtv2, items);
			} else {
				adapter = new FileListAdapter(this, R.layout.activity_listtv, items);
			}
		} else if (!lineSize && !lineTime) {
			adapter = new FileListAdapter(this, R.layout.activity_listphone2, items);
		} else {
			adapter = new FileListAdapter(this, R.layout.activity_listphone, items);
		}
		listView.setAdapter(adapter);
		ActionBarCompat actionBar = getSupportActionBar();
		// hiddenByApp ensures the action bar is hidden only once, even if onCreate runs again on
		// the same bar.
		if ((actionBar != null) && (!actionBar.hiddenByApp)) {
			actionBar.hiddenByApp = true;
			actionBar.updateVisibility(false);
		}
		// The column flags go into FileListAdapter statics, so every adapter instance shares them.
		FileListAdapter.showIndex = lineNum;
		FileListAdapter.showSize = lineSize;
		FileListAdapter.showDate = lineTime;
		// Portrait is locked unless TV mode or the "No_Portrait" extra is set.
		if (!tvMode && !noPortrait) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		if (execType == ACTION_IPV6DNS) {
			// SessionThread modes: 2 for the IPv6 lookup, 3 for wake-up, 0 for login, and
			// disconnect uses 1. cancelRequested was already cleared at the top of onCreate.
			showProgress(true);
			loopMode = 0;
			busy = true;
			new SessionThread(this, 2).start();
		} else if (execType == ACTION_WAKEUP) {
			showProgress(true);
			loopMode = 0;
			busy = true;
			new SessionThread(this, 3).start();
		} else if (execType == ACTION_FTPLOGIN) {
			FtpSession newSession = new FtpSession();
			session = newSession;
			newSession.httpsFirst = httpsFirst;
			newSession.sslSystemOnly = sslSysOnly;
			newSession.serverAddress = serverAddress;
			newSession.userName = userName;
			newSession.password = password;
			newSession.responseCode = responseCode;
			newSession.backupDir = backupDir;
			newSession.fixedPortEnabled = true;
			newSession.fixCheckResponse = fixCheckResponse;
			newSession.backupEnabled = backupMode;
			newSession.httpExtendPass = httpExtendPass;
			newSession.tlsLogin = tlsLogin;
			newSession.dataSsl = false;
			newSession.adminUser = false;
			newSession.port = serverPort;
			newSession.shakeCode = shakeCode;
			newSession.cmdProtect = cmdProtect;
			// Accepts 10 to 72 seconds, converted to milliseconds: 20 gives 20000, and 5 or 90
			// fall back to 32000.
			newSession.tcpTimeout = ((tcpTimeout >= 10) && (tcpTimeout <= 72)) ? tcpTimeout * 1000 : 32000;
			// Accepts 25 to 288 seconds, converted to milliseconds. Outside that range the value
			// is 35000 on SDK 32 and up and 158000 below.
			newSession.innerTimeout = ((innerTimeout >= 25) && (innerTimeout <= 288)) ? innerTimeout * 1000L
					: Build.VERSION.SDK_INT >= 32 ? 35000L : 158000L;
			// Minutes: below 5 gives 0, 18 or more gives 1080000 (18 minutes), and between them
			// minutes times 60000, so 10 gives 600000.
			newSession.reconnectTimeout = reconnectTimeout < 5 ? 0L
					: reconnectTimeout >= 18 ? 1080000L : reconnectTimeout * 60 * 1000L;
			boolean valid;
			// User name, password and address must be non-empty and the port positive; in backup
			// mode the backup dir must also be non-empty. On failure the extras go onto the same
			// Intent already passed to setResult, and the activity finishes before any thread
			// starts.
			if (!session.userName.isEmpty() && !session.password.isEmpty() && !session.serverAddress.isEmpty()
					&& (serverPort > 0)) {
				valid = !session.backupEnabled || !session.backupDir.isEmpty();
			} else {
				valid = false;
			}
			if (!valid) {
				Intent result = new Intent();
				setResult(RESULT_CANCELED, result);
				result.putExtra("Exec_Result", 0);
				result.putExtra("Exec_Code", execType);
				result.putExtra("Last_Error", "Bad parameter found");
				result.putExtra("Last_Title", "Patameter error");
				finish();
				return;
			}
			FtpSession current = session;
			// TLS login gets a SyncClient in tlsClient, and otherwise a FileSyncClient goes in
			// plainClient. Either is created only if absent and copies the fixed-port and
			// reply-check flags. The UNIX parser config with lenient future dates keeps listing
			// timestamps slightly ahead of the local clock in the current year.
			if (current.tlsLogin) {
				if (current.tlsClient == null) {
					SyncClient client = new SyncClient();
					current.tlsClient = client;
					client.fixedPortEnabled = current.fixedPortEnabled;
					client.fixedReplyExpected = current.fixCheckResponse;
					FTPClientConfig config = new FTPClientConfig("UNIX");
					config.setLenientFutureDates(true);
					current.tlsClient.configure(config);
				}
			} else if (current.plainClient == null) {
				FileSyncClient client = new FileSyncClient();
				current.plainClient = client;
				client.fixedPortMode = current.fixedPortEnabled;
				client.expectFixedReply = current.fixCheckResponse;
				FTPClientConfig config = new FTPClientConfig("UNIX");
				config.setLenientFutureDates(true);
				current.plainClient.configure(config);
			}
			// The download dir choice is set on the session before the login thread starts, so the
			// thread sees it from the beginning.
			session.setSpecialDownloadDir(downloadSpecialDir);
			showProgress(true);
			loopMode = 0;
			busy = true;
			cancelRequested = false;
			new SessionThread(this, 0).start();
		} else {
			// Any other exec type ends the activity with a cancelled result that describes the
			// error.
			Intent result = new Intent();
			setResult(RESULT_CANCELED, result);
			result.putExtra("Exec_Result", 0);
			result.putExtra("Exec_Code", 0);
			result.putExtra("Last_Error", "Unknown operation type");
			result.putExtra("Last_Title", "Unknown");
			finish();
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Outside login mode the menu stays empty. Opening the menu clears loopMode, and a
		// position outside items adds nothing.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		if (execType != ACTION_FTPLOGIN) {
			return;
		}
		loopMode = 0;
		int position = info.position;
		if ((position < 0) || (position >= items.size())) {
			return;
		}
		selectedPosition = info.position;
		menu.add(0, 23, 0, getResources().getString(R.string.Menu_disconnect));
		menu.add(0, 2, 0, getResources().getString(R.string.Menu_refreshlist));
		String dir = session.currentDir;
		// Up and root items appear only below the root, where currentDir is longer than one
		// character.
		if ((dir != null) && (dir.length() > 1)) {
			menu.add(0, 4, 0, getResources().getString(R.string.Menu_cdup));
			menu.add(0, 7, 0, getResources().getString(R.string.Menu_root));
		}
		if (items.size() >= 48) {
			menu.add(0, 85, 0, getResources().getString(R.string.Menu_gotohead));
			menu.add(0, 86, 0, getResources().getString(R.string.Menu_gototail));
		}
		// File rows only: fileType 1 or 2 gets play and loop play, 3 or 4 gets open. All files get
		// open as, single download and share removal, plus share outside backup mode and hashing
		// up to 2 MiB.
		if (!items.get(position).isDirectory) {
			if ((items.get(position).fileType >= 1) && (items.get(position).fileType <= 2)) {
				menu.add(0, 1, 0, getResources().getString(R.string.Menu_play));
				menu.add(0, 22, 0, getResources().getString(R.string.Menu_loopplay));
			} else if ((items.get(position).fileType >= 3) && (items.get(position).fileType <= 4)) {
				menu.add(0, 6, 0, getResources().getString(R.string.Menu_open));
			}
			menu.add(0, 19, 0, getResources().getString(R.string.Menu_openas));
			menu.add(0, 16, 0, getResources().getString(R.string.Menu_singledownload));
			menu.add(0, 68, 0, getResources().getString(R.string.Menu_removeshare));
			if (!backupMode) {
				menu.add(0, 71, 0, getResources().getString(R.string.Menu_fileshare));
			}
			if (items.get(position).size <= 2097152L) {
				menu.add(0, 65, 0, getResources().getString(R.string.Menu_remotefilesha256full));
			}
		}
		if (selectedPosition > 0) {
			menu.add(0, 20, 0, getResources().getString(R.string.Menu_iteminfo));
		}
		if (session.currentDir.length() > 1) {
			menu.add(0, 82, 0, getResources().getString(R.string.Menu_savestatus));
		}
		// Sorting is offered only from position 0 with more than two items. Ids 8 to 13 map to
		// sort types 0 to 5 in onContextItemSelected, although id 13 is added third.
		if ((items != null) && (items.size() > 2) && (selectedPosition == 0)) {
			menu.add(0, 8, 0, getResources().getString(R.string.Menu_sortbyname));
			menu.add(0, 9, 0, getResources().getString(R.string.Menu_sortbyname2));
			menu.add(0, 13, 0, getResources().getString(R.string.Menu_sortbyname3));
			menu.add(0, 10, 0, getResources().getString(R.string.Menu_sortbysize));
			menu.add(0, 11, 0, getResources().getString(R.string.Menu_sortbytime));
			menu.add(0, 12, 0, getResources().getString(R.string.Menu_sortbytype));
		}
		if (items.size() > 16) {
			menu.add(0, 74, 0, getResources().getString(R.string.Menu_localsearch));
		}
		// Backup mode at position 0 offers phone backup (only at the root), joint upload, make dir
		// and, when a copy is pending, paste. Other rows get remove or delete, copy for files and
		// rename.
		if (backupMode && (selectedPosition == 0)) {
			String currentDir = session.currentDir;
			if ((currentDir == null) || (currentDir.length() <= 1)) {
				menu.add(0, 31, 0, getResources().getString(R.string.Menu_phonebackup));
			}
			menu.add(0, 32, 0, getResources().getString(R.string.Menu_jointupload));
			menu.add(0, 37, 0, getResources().getString(R.string.Menu_makedir));
			if ((copySourcePath != null) && (!copySourcePath.isEmpty())) {
				menu.add(0, 57, 0, getResources().getString(R.string.Menu_remotepaste));
			}
		} else if (backupMode) {
			if (selectedPosition > 0) {
				if (items.get(selectedPosition).isDirectory) {
					menu.add(0, 36, 0, getResources().getString(R.string.Menu_removedir));
				} else {
					menu.add(0, 38, 0, getResources().getString(R.string.Menu_deletefile));
					menu.add(0, 56, 0, getResources().getString(R.string.Menu_remotecopy));
				}
				menu.add(0, 84, 0, getResources().getString(R.string.Menu_rename));
			}
		}
		if (selectedPosition == 0) {
			menu.add(0, 81, 0, getResources().getString(R.string.Menu_loadstatus));
			// Counts file rows and stops at 257. Bulk download appears for 2 to 256 files, so 300
			// files stop the count at 257 and hide the item.
			int fileTotal = 0;
			for (int i = 0; i < items.size(); i++) {
				if (!items.get(i).isDirectory && (++fileTotal > 256)) {
					break;
				}
			}
			if ((fileTotal > 1) && (fileTotal <= 256)) {
				menu.add(0, 17, 0, getResources().getString(R.string.Menu_multidownload));
			}
			menu.add(0, 3, 0, getResources().getString(R.string.Menu_release));
		}
		// Top and hot-list items need server version 362 or newer and no backup mode. The hot-list
		// entries also require adminUser.
		if ((session.serverVersion >= 362) && (!session.backupEnabled)) {
			menu.add(0, 92, 0, getResources().getString(R.string.Menu_gettop));
			if (items.get(position).isDirectory) {
				menu.add(0, 91, 0, getResources().getString(R.string.Menu_removetop));
				menu.add(0, 89, 0, getResources().getString(R.string.Menu_gethot));
				if (session.adminUser) {
					menu.add(0, 88, 0, getResources().getString(R.string.Menu_removehot));
				}
			} else {
				menu.add(0, 90, 0, getResources().getString(R.string.Menu_addtop));
				if (session.adminUser) {
					menu.add(0, 87, 0, getResources().getString(R.string.Menu_addhot));
				}
			}
		}
		// Admin-only list-wide tests. Share clearing is left out in backup mode, and log clearing
		// appears only in it.
		if (session.adminUser && (selectedPosition == 0)) {
			menu.add(0, 18, 0, getResources().getString(R.string.Menu_serverinfo));
			menu.add(0, 34, 0, getResources().getString(R.string.Menu_hashtest));
			menu.add(0, 35, 0, getResources().getString(R.string.Menu_crctest));
			if (!session.backupEnabled) {
				menu.add(0, 69, 0, getResources().getString(R.string.Menu_removeallshare));
			}
			if (backupMode) {
				menu.add(0, 29, 0, getResources().getString(R.string.Menu_clearlog));
			}
		}
		if (selectedPosition == 0) {
			// Every row-0 menu gets the access request, messaging and IPv6 items. Speed test needs
			// no HTTPS, the free URL item needs a non-empty sessionTag, and proxy items need a
			// server below version 400.
			menu.add(0, 93, 0, getResources().getString(R.string.Menu_accessrequest));
			if (!session.useHttps) {
				menu.add(0, 33, 0, getResources().getString(R.string.Menu_speedtest));
			}
			menu.add(0, 28, 0, getResources().getString(R.string.Menu_sendmessage));
			menu.add(0, 27, 0, getResources().getString(R.string.Menu_getmessage));
			menu.add(0, 80, 0, getResources().getString(R.string.Menu_serveripv6));
			if ((GApplication.sessionTag != null) && (!GApplication.sessionTag.isEmpty())) {
				menu.add(0, 64, 0, getResources().getString(R.string.Menu_freelasturl));
			}
			if (session.serverVersion < 400) {
				menu.add(0, 72, 0, getResources().getString(R.string.Menu_proxylist));
				menu.add(0, 73, 0, getResources().getString(R.string.Menu_proxyget));
			}
		}
		if (session.adminUser && (selectedPosition == 0)) {
			// Admin reports and server control. A few items exist only below version 400, and the
			// dump prompt only from 400 on.
			menu.add(0, 53, 0, getResources().getString(R.string.Menu_snap));
			menu.add(0, 24, 0, getResources().getString(R.string.Menu_resendmail));
			menu.add(0, 63, 0, getResources().getString(R.string.Menu_baduserrecord));
			menu.add(0, 54, 0, getResources().getString(R.string.Menu_ftpstatus));
			menu.add(0, 55, 0, getResources().getString(R.string.Menu_httpstatus));
			menu.add(0, 58, 0, getResources().getString(R.string.Menu_ftpvistor));
			menu.add(0, 59, 0, getResources().getString(R.string.Menu_httpvistor));
			menu.add(0, 79, 0, getResources().getString(R.string.Menu_usermap));
			menu.add(0, 60, 0, getResources().getString(R.string.Menu_ftpconnect));
			if (session.serverVersion < 400) {
				menu.add(0, 61, 0, getResources().getString(R.string.Menu_httpvod));
			}
			menu.add(0, 66, 0, getResources().getString(R.string.Menu_downloadrecord));
			menu.add(0, 67, 0, getResources().getString(R.string.Menu_uploadrecord));
			if (session.serverVersion < 400) {
				menu.add(0, 62, 0, getResources().getString(R.string.Menu_httpsharelist));
			}
			menu.add(0, 75, 0, getResources().getString(R.string.Menu_serverbackup));
			menu.add(0, 25, 0, getResources().getString(R.string.Menu_servershutdown));
			menu.add(0, 26, 0, getResources().getString(R.string.Menu_serverrestart));
			if ((GApplication.totalBytesIn == 8888888888L) && (GApplication.totalBytesOut == 6666666666666L)
					&& (session.serverVersion < 400)) {
				menu.add(0, 77, 0, getResources().getString(R.string.Menu_serversleep));
				menu.add(0, 78, 0, getResources().getString(R.string.Menu_serversuspend));
			}
			if (session.serverVersion >= 400) {
				menu.add(0, 41, 0, getResources().getString(R.string.Menu_dump));
			}
		}
		// The about item appears for every row; the donate item only at the root from row 0.
		menu.add(0, 76, 0, getResources().getString(R.string.Menu_aboutxfile));
		if (selectedPosition == 0) {
			String currentDir = session.currentDir;
			if ((currentDir != null) && (currentDir.length() == 1)) {
				menu.add(0, 83, 0, getResources().getString(R.string.Menu_donatexfile));
			}
		}
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the back key is handled; other keys go to the base class.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// In wake-up mode, and in IPv6 lookup mode while idle, the back press is consumed with no
		// action, because control falls to the final return true.
		if (execType != ACTION_IPV6DNS) {
			if (execType != ACTION_WAKEUP) {
				if (execType != ACTION_FTPLOGIN) {
					return super.onKeyDown(keyCode, event);
				}
				// Idle in login mode: during loop play, back cancels the loop and its pending
				// 82001 messages. Otherwise back disconnects at the root and moves up one
				// directory elsewhere.
				if (!busy) {
					if ((loopMode != 1) && (loopMode != 2)) {
						loopMode = 0;
						if ((session != null) && (session.currentDir.length() <= 1)) {
							disconnect();
							return true;
						}
						changeDir("..");
						return true;
					}
					loopMode = 0;
					rightInfoText.setText(getResources().getString(R.string.txt_cancelloopplay));
					uiHandler.removeMessages(82001);
					return true;
				}
				// Busy in login mode: the first press sets cancelRequested and asks the session to
				// cancel. Further presses do nothing until busy is cleared.
				if (!cancelRequested && busy) {
					cancelRequested = true;
					if (session != null) {
						session.cancelTransfer();
					}
				}
			}
		} else if (busy) {
			// The first press only sets the flag. The next press breaks any blocking socket I/O:
			// the TLS socket is closed, and the plain socket has both directions shut down.
			if (!cancelRequested) {
				cancelRequested = true;
			} else if (mailTls) {
				SslConnection connection = sslConnection;
				if (connection != null) {
					Socket socket = connection.socket();
					if (socket != null) {
						try {
							// A TLS socket has no half shutdown: it is closed.
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				PlainConnection connection = plainConnection;
				if (connection != null) {
					Socket socket = connection.socket();
					if (socket != null) {
						try {
							socket.shutdownInput();
							socket.shutdownOutput();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		// Returning true means back never finishes the activity in these three modes; other exec
		// types were passed to the base class earlier.
		return true;
	}

	@Override
	public final void onRestart()
	{
		super.onRestart();
		FtpSession current;
		// With antiKill, an existing session is flagged for a connection check. Without it, the
		// flag is set only on SDK 32 and up.
		if (antiKill)
		{
			current = session;
			if (current == null) {
				return;
			}
		}
		else {
			if (Build.VERSION.SDK_INT < 32) {
				return;
			}
			current = session;
		}
		current.checkConnection = true;
	}

	@Override
	public final void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// State is saved only in login mode with a non-empty lastUrl and a non-null lastDir.
		// onCreate reads the same three keys back.
		if (execType != ACTION_FTPLOGIN) {
			return;
		}
		if (FtpSession.lastUrl == null) {
			return;
		}
		if (FtpSession.lastUrl.isEmpty()) {
			return;
		}
		if (FtpSession.lastDir == null) {
			return;
		}
		bundle.putString("Lasturl", FtpSession.lastUrl);
		bundle.putString("Lastdir", FtpSession.lastDir);
		bundle.putInt("Lastsorttype", FtpSession.lastSortType);
	}

	public final String itemInfo(int position)
	{
		// Builds CRLF-separated lines: the name, the type, then for files the formatted size with
		// the raw byte count in << >>, then the fileType as "Inner code", and the modified time
		// only when it is above 0. A bad position gives "".
		if (items == null) {
			return "";
		}
		if ((position < 0) || (position >= items.size())) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		builder.append(items.get(position).name);
		builder.append("\r\n");
		builder.append(getResources().getString(R.string.txt_type));
		builder.append(" : ");
		Resources resources;
		int typeId;
		if (items.get(position).isDirectory) {
			resources = getResources();
			typeId = R.string.txt_dir;
		} else {
			resources = getResources();
			typeId = R.string.txt_file;
		}
		builder.append(resources.getString(typeId));
		builder.append("\r\n");
		if (!items.get(position).isDirectory) {
			builder.append(getResources().getString(R.string.txt_filesize));
			builder.append(" : ");
			builder.append(FileListAdapter.formatSize(items.get(position).size));
			builder.append("  <<");
			builder.append(items.get(position).size);
			builder.append(">>\r\n");
		}
		builder.append("Inner code:");
		builder.append(items.get(position).fileType);
		builder.append("\r\n");
		if (items.get(position).modified > 0L) {
			builder.append(getResources().getString(R.string.txt_modifytime));
			builder.append(" : ");
			builder.append(FileListAdapter.formatDate(items.get(position).modified));
		}
		return builder.toString();
	}

	public final boolean checkPermissions()
	{
		// SDK 33 and up use the media checks. SDK 30 to 32 need all-files access, below 30 the
		// runtime read permission is needed on SDK 23 and up, and older SDKs report true.
		int sdk = Build.VERSION.SDK_INT;
		if (sdk >= 33) {
			return checkMediaPermissions();
		}
		boolean launchFailed = true;
		if (sdk >= 30)
		{
			if (Environment.isExternalStorageManager()) {
				return true;
			}
			// Without all-files access, the settings screen is launched through
			// permissionLauncher, and one more launch of the same action is tried if the first
			// throws. The method returns false either way, and the outcome reaches
			// ActivityResultHandler mode 2.
			Intent intent = new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");
			try
			{
				permissionLauncher.launch(intent);
				launchFailed = false;
			}
			catch (ActivityNotFoundException e)
			{
				e.printStackTrace();
				Toast.makeText(GApplication.appContext, "Activity not found for access right apply", Toast.LENGTH_SHORT).show();
			}
			if (launchFailed) {
				Intent retryIntent = new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");
				try
				{
					permissionLauncher.launch(retryIntent);
				}
				catch (ActivityNotFoundException e)
				{
					e.printStackTrace();
					Toast.makeText(GApplication.appContext, "Fatal error:Activity not found for access right apply", Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}
		if (sdk >= 23)
		{
			// The runtime request uses code 0, so onRequestPermissionsResult ignores its answer
			// and a later checkPermissions call sees the result.
			String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE"};
			if (PermissionHelper.checkSelfPermission(GApplication.appContext, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
			{
				PermissionHelper.requestPermissions(this, permissions, 0);
				return false;
			}
		}
		return true;
	}

	public final boolean checkMediaPermissions()
	{
		// Checks go in order: notifications, all-files access, then images, video and audio. The
		// first missing one is requested alone and false is returned, so repeated calls step
		// through the list one request per call.
		boolean launchFailed = true;
		String[] notificationPermission = {"android.permission.POST_NOTIFICATIONS"};
		if (PermissionHelper.checkSelfPermission(GApplication.appContext, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED)
		{
			PermissionHelper.requestPermissions(this, notificationPermission, ReqCode_ProfileAccess);
			return false;
		}
		if (!Environment.isExternalStorageManager())
		{
			Intent intent = new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");
			try
			{
				permissionLauncher.launch(intent);
				launchFailed = false;
			}
			catch (ActivityNotFoundException e)
			{
				e.printStackTrace();
				Toast.makeText(GApplication.appContext, "Activity not found for access right apply", Toast.LENGTH_SHORT).show();
			}
			if (launchFailed) {
				Intent retryIntent = new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");
				try
				{
					permissionLauncher.launch(retryIntent);
				}
				catch (ActivityNotFoundException e)
				{
					e.printStackTrace();
					Toast.makeText(GApplication.appContext, "Fatal error:Activity not found for access right apply", Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}
		String[] imagePermission = {"android.permission.READ_MEDIA_IMAGES"};
		String[] videoPermission = {"android.permission.READ_MEDIA_VIDEO"};
		String[] audioPermission = {"android.permission.READ_MEDIA_AUDIO"};
		if (PermissionHelper.checkSelfPermission(GApplication.appContext, imagePermission[0]) != PackageManager.PERMISSION_GRANTED)
		{
			PermissionHelper.requestPermissions(this, imagePermission, ReqCode_PhoneBackup);
			return false;
		}
		if (PermissionHelper.checkSelfPermission(GApplication.appContext, videoPermission[0]) != PackageManager.PERMISSION_GRANTED)
		{
			PermissionHelper.requestPermissions(this, videoPermission, ReqCode_PhoneBackup);
			return false;
		}
		if (PermissionHelper.checkSelfPermission(GApplication.appContext, audioPermission[0]) != PackageManager.PERMISSION_GRANTED)
		{
			PermissionHelper.requestPermissions(this, audioPermission, ReqCode_PhoneBackup);
			return false;
		}
		return true;
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the two codes from checkMediaPermissions are examined. Any denial puts the access
		// message on the right info line; a full grant changes nothing here.
		if ((requestCode != ReqCode_ProfileAccess) && (requestCode != ReqCode_PhoneBackup)) {
			return;
		}
		boolean denied = false;
		for (int i = 0; i < permissions.length; i++)
		{
			if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
				denied = true;
				break;
			}
		}
		if (denied) {
			rightInfoText.setText(getResources().getString(R.string.txt_needfileaccess));
		}
	}

	public final void showProgress(boolean show)
	{
		// Busy state swaps the list for the progress bar and keeps the screen on when screenUp is
		// set. Hiding the progress bar restores and re-enables the list.
		if (show)
		{
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setKeepScreenOn(screenUp);
			listView.setEnabled(false);
			listView.setVisibility(View.GONE);
			return;
		}
		progressBar.setVisibility(View.GONE);
		progressBar.setKeepScreenOn(false);
		listView.setEnabled(true);
		listView.setVisibility(View.VISIBLE);
	}

	public final void refresh()
	{
		showProgress(true);
		loopMode = 0;
		busy = true;
		cancelRequested = false;
		new FtpDirectoryTask(this, null, 0).start();
	}

	public final void changeDir(String path)
	{
		showProgress(true);
		loopMode = 0;
		busy = true;
		cancelRequested = false;
		new FtpDirectoryTask(this, path, 1).start();
	}

	/**
	 * Like sendCommand, but goes through FtpRequestTask with a retry count. Every task starter
	 * follows the same order: show progress, reset loopMode, set busy, clear cancel, then start.
	 */
	public final void sendProtectedCommand(String command, String argument, int retries, int event)
	{
		showProgress(true);
		loopMode = 0;
		busy = true;
		cancelRequested = false;
		new FtpRequestTask(this, command, argument, retries, event, 80016, 0).start();
	}

	public final void sendCommand(String command, String argument, int event)
	{
		showProgress(true);
		loopMode = 0;
		busy = true;
		cancelRequested = false;
		new FtpCommandTask(this, command, argument, event, 80016, 0).start();
	}

	public final void releaseLastUrl()
	{
		showProgress(true);
		loopMode = 0;
		busy = true;
		cancelRequested = false;
		new SortModeTask(this, 80001, 0).start();
	}

	public final void disconnect()
	{
		showProgress(true);
		loopMode = 0;
		busy = true;
		cancelRequested = false;
		new SessionThread(this, 1).start();
	}

	public final void openItem(int position, int event)
	{
		showProgress(true);
		busy = true;
		cancelRequested = false;
		if (!copySourcePath.isEmpty()) {
			copySourcePath = "";
		}
		new MapPathTask(this, position, event).start();
	}

	@Override
	public final void onDestroy()
	{
		// Removes every pending callback and message on uiHandler, so none run after the activity
		// is destroyed.
		super.onDestroy();
		uiHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event)
	{
		// Screen touches go to touchDetector first; only those it does not consume reach the base
		// class.
		if (touchDetector.handleTouch(event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event)
	{
		// Returning false lets the list handle the touch itself, so taps and long presses still
		// work when no gesture is recognised.
		return touchDetector.handleTouch(event);
	}
}
