/*
 * Shows the user's verse notes in a list fed by a CursorLoader over the content provider's notes
 * URI. Each row can be opened, shared, copied, bookmarked, highlighted or have its note edited.
 * The loader with id 112 delivers cursors through onCreateLoader and onLoadFinished, and the
 * bookmark and mark actions, bottom-sheet clicks and note results arriving through onNewIntent
 * restart it so the list refreshes. Rows are built by an anonymous VerseCursorAdapter that adds
 * database lookups per verse, and the context menu reads its data back from each row's ViewHolder.
 * Highlighting takes two steps: showVerseSheet writes the chosen verse into SharedPreferences and
 * opens a bottom sheet, and onSheetItemClick later reads those keys back to act on that verse.
 */
package download.bible.activity;

import download.bible.ui.SubscriptionActivity;
import download.bible.pabjxpity.BibleContentProvider;
import download.bible.audqtwzsed.BrotheWrath;
import download.bible.activities.HighlightedVersesActivity;
import download.bible.StraitHands;
import download.bible.DiscoveManner;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;

import com.facebook.share.model.ShareLinkContent;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import adapters.VerseCursorAdapter;
import app.ui.popup.VerseNotePopup;

import download.bible.BaseActivity;
import download.bible.pabjxpity.SettingsActivity;

import java.lang.ref.WeakReference;

public class NotesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Set to this activity in onCreate. It is used for the LoaderManager restarts and, through
	 * isFinishing, to decide whether the bottom sheet may be shown.
	 */
	private androidx.appcompat.app.AppCompatActivity loaderHost;
	private BottomSheetDialog bottomSheet;
	/**
	 * Paired index by index with viewIds, so the column "texto" fills verse_text, "numero" fills
	 * verse_number and so on; both arrays must keep the same length and order.
	 */
	String[] columnNames = new String[] { "texto", "numero", "capitulo", "notas", "date" };
	int[] viewIds = new int[] { download.bible.R.id.verse_text, download.bible.R.id.verse_number, download.bible.R.id.chapter_number, download.bible.R.id.verse_note, download.bible.R.id.note_date };
	private VerseCursorAdapter adapter;
	private RelativeLayout loadingLayout;
	private ListView listView;
	/**
	 * List position taken from the "Ver" extra; 0, also the value when the extra is absent, means
	 * no initial scroll.
	 */
	private int initialPosition;
	/**
	 * Background of an unmarked row. The context menu compares a row's background with it to
	 * choose between mark and unmark, and onSheetItemClick uses it as the fallback prior color.
	 */
	private int backgroundColor;
	/**
	 * Read from preferences in onCreate and turned into a font scale in onResume.
	 */
	private int fontSize;
	private ViewGroup rootView;
	/**
	 * Delayed toast posted by onNewIntent; kept so onPause and onDestroy can cancel it before it
	 * runs against a paused or destroyed activity.
	 */
	private Runnable pendingToast;
	private TextView titleView;
	private final WeakHandler handler = new WeakHandler(this);
	/**
	 * Used only to post and cancel pendingToast; it adds nothing to Handler, because the weak
	 * reference built in the constructor is not kept.
	 */
	private static class WeakHandler extends Handler {
		public WeakHandler(NotesActivity activity) {
			@SuppressWarnings("unused")
			WeakReference<NotesActivity> mActivity = new WeakReference<>(activity);
		}
	}

	/**
	 * Last cursor taken from the adapter, either by getView or by onContextItemSelected; onDestroy
	 * closes it.
	 */
	private Cursor cursor;
	/**
	 * Set once a note popup has been opened, so that onDestroy releases the popup singleton only
	 * when it was used.
	 */
	private boolean notesChanged;
	/**
	 * Holder of the most recently built row; onDestroy drops it.
	 */
	private VerseCursorAdapter.ViewHolder selectedHolder;

	@Override
	public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
		if (adapter != null) {
			Cursor oldCursor = adapter.swapCursor(null);
			if (oldCursor != null) {
				oldCursor.close();
			}
		}
	}

	@Override
	public void onLoadFinished(@NonNull androidx.loader.content.Loader<Cursor> loader, Cursor data) {
		loadingLayout.setVisibility(View.INVISIBLE);
		if (data != null && !data.isClosed()) {
			adapter.swapCursor(data);
			if (data.getCount() == 0)
				appHelper.showToast(appContext, rootView, String.valueOf(getResources().getText(download.bible.R.string.no_notes)), "LONG", 0);
		}
	}

	/**
	 * First half of the highlight flow. The verse details are written to SharedPreferences rather
	 * than kept in fields, and onSheetItemClick reads the same keys back once a sheet button is
	 * pressed.
	 */
	public void showVerseSheet(final String verseId, final int position, final int priorColor, final String verseNumber, final String verseText, final String bookName, final int chapterNumber, final int bookId) {
		runOnUiThread(new Runnable() {
			@SuppressLint("RestrictedApi")
            @Override
			public void run() {
				// The keys written here must match the ones read in onSheetItemClick. The position
				// is the list position, header included, so onSheetItemClick can find the row view
				// again.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("ver_id_color", verseId);
				editor.putInt("ver_position_color", position);
				editor.putInt("ver_prior_color", priorColor);
				editor.putInt("ver_capitulo", chapterNumber);
				editor.putInt("ver_id_libro", bookId);
				editor.putString("ygraceSufferber", verseNumber);
				editor.putString("ver_text", verseText);
				editor.putString("ver_nombre_libro", bookName);
				editor.apply();

				// API 21 and newer get the verse_bottom_sheet layout; older devices get the legacy
				// variant.
				int id = Build.VERSION.SDK_INT >= 21 ? download.bible.R.layout.verse_bottom_sheet : download.bible.R.layout.verse_bottom_sheet_legacy;
				@SuppressLint("InflateParams") View view = getLayoutInflater().inflate(id, null);
				bottomSheet = new BottomSheetDialog(NotesActivity.this);
				bottomSheet.setContentView(view);
				// Showing a dialog from a finishing activity is skipped, so a late runOnUiThread
				// call does not try to attach a window to an activity that is going away.
				if (loaderHost != null && !loaderHost.isFinishing())
					bottomSheet.show();
			}
		});
	}

	@SuppressLint("InflateParams")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(download.bible.R.layout.activity_notes);
		loaderHost = this;
		appHelper.setupWindow(appContext, getWindow());
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			LayoutInflater mInflater = LayoutInflater.from(this);
			View customView = mInflater.inflate(download.bible.R.layout.action_bar_custom, null);
			// titleView is only assigned when an action bar exists, yet it is used further down
			// without a null check.
			titleView = customView.findViewById(download.bible.R.id.action_bar_title);
			actionBar.setCustomView(customView);
			actionBar.setDisplayShowCustomEnabled(true);
		}
		StraitHands.screenState = 0;
		if (analytics != null)
			analytics.logScreenView(this, "Notes");
		titleView.setText(getResources().getString(download.bible.R.string.notes_title));
		// The default font size comes from a string resource parsed as an int, so that resource
		// must hold digits only.
		fontSize = prefs.getInt("fontSize", Integer.parseInt(appContext.getString(download.bible.R.string.dnestsObededo)));
		StraitHands.language = prefs.getString("xalreaElder", "DEFAULT");
		// forceLoad starts the CursorLoader at once, so the query begins while the rest of
		// onCreate is still building the views.
		LoaderManager.getInstance(NotesActivity.this).initLoader(112, null, this).forceLoad();
		backgroundColor = getResources().getColor(download.bible.R.color.background);
		rootView = findViewById(android.R.id.content);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			initialPosition = extras.getInt("Ver");
		}
		listView = findViewById(download.bible.R.id.notes_list);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Full-screen overlay with a centered 100 by 100 spinner, added on top of the content
		// root; onLoadFinished makes it invisible.
		loadingLayout = new RelativeLayout(this);
		loadingLayout.setBackgroundColor(getResources().getColor(download.bible.R.color.background));
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		progressBar.setIndeterminate(true);
		listView.setEmptyView(progressBar);
		RelativeLayout.LayoutParams loadingLayoutParams = new RelativeLayout.LayoutParams(100, 100);
		loadingLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadingLayout.addView(progressBar, loadingLayoutParams);
		rootView.addView(loadingLayout);
		TextView header = new TextView(this);
		header.setText(getResources().getString(download.bible.R.string.notes_title));
		header.setTextSize(34);
		header.setTextColor(getResources().getColor(download.bible.R.color.primary_text));
		header.setPadding(appHelper.dpToPx(appContext, 15), appHelper.dpToPx(appContext, 15), 0, appHelper.dpToPx(appContext, 15));
		header.setGravity(Gravity.START);
		// A TextView created in code has no layout params yet, so the else branch normally runs
		// and builds the AbsListView params that a ListView header needs.
		AbsListView.LayoutParams headerLayoutParams = (AbsListView.LayoutParams) header.getLayoutParams();
		if (headerLayoutParams != null) {
			headerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			headerLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else {
			headerLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		header.setLayoutParams(headerLayoutParams);
		// Passing false makes the header non-selectable. It takes list position 0, so every verse
		// row sits one position after its cursor index, and onContextItemSelected subtracts 1 to
		// compensate.
		listView.addHeaderView(header, null, false);
		adapter = new VerseCursorAdapter(this, download.bible.R.layout.note_list_item, null, columnNames, viewIds, 2, 2) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// The cursor is read right after super.getView, so the mark, bis and libro reads
				// below assume it is positioned on this row.
				cursor = getCursor();
				View view = super.getView(position, convertView, parent); 
				selectedHolder = (ViewHolder) view.getTag();

				final TextView verseView = selectedHolder.verseText;
				final TextView verseNumber = selectedHolder.verseNumber;
				final TextView chapterNumber = selectedHolder.chapter;
				final TextView bookNameView = selectedHolder.bookName;
				final TextView verseComment = selectedHolder.comment;
				final TextView verseNote = selectedHolder.note;
				ImageView overflowBtn = selectedHolder.menuIcon;
				ImageView verseShareBtn = selectedHolder.shareIcon;

				// The chapter and verse numbers are read before the chapter view is rewritten to
				// "N:". Reading it after the rewrite would make parseInt fail on a string like
				// "3:".
				final String chapterText = chapterNumber.getText().toString();
				final String verseNumberText = verseNumber.getText().toString();
				final String verText = appHelper.formatVerseText(verseView.getText().toString(), StraitHands.language);
				final String verBookmark = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
				final String verseBold = cursor.getString(cursor.getColumnIndexOrThrow("bis"));

				final int chapterNo = Integer.parseInt(chapterText);
				final int verseNo = Integer.parseInt(verseNumberText);
				// The book id is stored as text in the libro column and is used for the book name,
				// book number and chapter count lookups.
				final int bookId = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
				final int bookNumber = bibleDatabase.getBookNumberById(bookId);
				final String bookName = bibleDatabase.getBookNameById(bookId);

				verseView.setText(Html.fromHtml(verText));
				bookNameView.setText(bookName);
				chapterNumber.setText(String.format("%s:", chapterText));

				// A mark of "0" means an unmarked verse; any other value is parsed as an int,
				// turned into a color name and then into the row background.
				if (!verBookmark.equals("0")) {
					view.setBackgroundColor(appHelper.getColorByName(appContext, appHelper.getColorName(Integer.parseInt(verBookmark))));
					// Only when modType is 2 (the default is 1) do marked rows get the marked_text
					// tints. Other themes keep whatever tints the recycled view already had.
					int theme = prefs.getInt("modType", 1);
					if (theme == 2) {
						verseShareBtn.setColorFilter(appContext.getResources().getColor(download.bible.R.color.secondary_text));
						overflowBtn.setColorFilter(appContext.getResources().getColor(download.bible.R.color.marked_text));
						chapterNumber.setTextColor(appContext.getResources().getColor(download.bible.R.color.marked_text));
						verseNumber.setTextColor(appContext.getResources().getColor(download.bible.R.color.marked_text));
						bookNameView.setTextColor(appContext.getResources().getColor(download.bible.R.color.marked_text));
					}
				} else {
					view.setBackgroundColor(backgroundColor);
					verseShareBtn.setColorFilter(appContext.getResources().getColor(download.bible.R.color.share_icon_tint));
					overflowBtn.setColorFilter(appContext.getResources().getColor(download.bible.R.color.primary_text));
					chapterNumber.setTextColor(appContext.getResources().getColor(download.bible.R.color.secondary_text));
					verseNumber.setTextColor(appContext.getResources().getColor(download.bible.R.color.secondary_text));
					bookNameView.setTextColor(appContext.getResources().getColor(download.bible.R.color.secondary_text));
				}
				// A bis value of "1" shows the verse in italic; any other value resets it to
				// normal, which matters for recycled rows.
				verseView.setTypeface(null, verseBold.equals("1") ? Typeface.ITALIC : Typeface.NORMAL);
				// Comments appear only when the nasaphNorth resource is "1". Otherwise the
				// view is hidden and cleared so recycled rows keep no old text.
				if (getResources().getString(download.bible.R.string.nasaphNorth).equals("1")) {
					// The comment is looked up by book number, chapter and verse; a null result
					// hides the view.
					String parallels = bibleDatabase.getComment(bookNumber, chapterNo, verseNo);
					if (parallels != null) {
						verseComment.setVisibility(View.VISIBLE);
						verseComment.setText(Html.fromHtml(parallels));
					} else {
						verseComment.setVisibility(View.GONE);
						verseComment.setText("");
					}
				} else {
					verseComment.setVisibility(View.GONE);
					verseComment.setText("");
				}
				// Notes follow the same pattern under the wleprosyBowed resource, but the hidden
				// view keeps its text.
				if (getResources().getString(download.bible.R.string.wleprosyBowed).equals("1")) {
					String note = bibleDatabase.getNote(bookNumber, chapterNo, verseNo);
					if (note != null) {
						verseNote.setVisibility(View.VISIBLE);
						// Only the text before the first "|" is shown, wrapped in quotes; for
						// example, a stored note of "Pray daily|x" displays as "Pray daily" with
						// the quotes. The copy-note action later copies that quoted text.
						verseNote.setText(String.format("\"%s\"", note.split("\\|")[0]));
					} else {
						verseNote.setVisibility(View.GONE);
					}
				} else {
					verseNote.setVisibility(View.GONE);
				}
				// Tapping the row opens the verse in the reader, passing the book's chapter count
				// from the database.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						appHelper.openVerse(appContext, bookName, chapterNo, bookId, verseNo, bibleDatabase.getChapterCount(bookId), 0);
					}
				});
				// The request climbs from the icon to the ListView registered below, which builds
				// the AdapterContextMenuInfo for the row that holds the icon.
				overflowBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NotesActivity.this.openContextMenu(v);
					}
				});
				// Shares through the Facebook share dialog: the verse text built for "FB" is the
				// quote, and a store page for this package is the content link.
				verseShareBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final String shareVia = appHelper.buildShareText(appContext, "FB", bookName, chapterText, verseNumberText, verText);
						if (analytics != null)
							analytics.logEvent(appContext, "Verse", "Menu", "Facebook");
						ShareLinkContent content = new ShareLinkContent.Builder()
								.setQuote(shareVia)
								.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + NotesActivity.this.getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + NotesActivity.this.getPackageName()))
								.build();
						com.facebook.share.widget.ShareDialog shareDialog = new com.facebook.share.widget.ShareDialog(NotesActivity.this);
						shareDialog.show(content);
					}
				});
				return view;
			}
		};
		listView.setAdapter(adapter);
		registerForContextMenu(listView);
		// A tap on the row selects it; rows that set their own click listener in getView keep that
		// listener.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
				view.setSelected(true);
			}
		});

		// Posted so the selection is applied after the list has laid out with its adapter; setting
		// it at once in onCreate could happen before any rows exist.
		if (initialPosition != 0) {
			listView.post(new Runnable() {
				@Override
				public void run() {
					listView.setSelection(initialPosition);
				}
			});
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int itemPosition = info.position;
		cursor = adapter.getCursor();
		// info.position counts the header, so position 1 is cursor row 0; the empty-cursor check
		// then lets the superclass handle the item.
		cursor.moveToPosition(itemPosition - 1);
		if (cursor.getCount() == 0)
			return super.onContextItemSelected(item);
		if (cursor != null) {
			LinearLayout verseLayout = (LinearLayout) info.targetView;
			VerseCursorAdapter.ViewHolder holder = (VerseCursorAdapter.ViewHolder) verseLayout.getTag();
			TextView verseNumberView = holder.verseNumber;
			TextView verseTextView = holder.verseText;
			TextView comment = holder.comment;
			TextView note = holder.note;
			TextView chapterView = holder.chapter;
			TextView bookName = holder.bookName;
			// The adapter's item id for the row, used as the verse id in all the database and
			// popup calls below.
			final String verseId =  String.valueOf(info.id);
			final String verNumber =  String.valueOf(verseNumberView.getText());
			// getView displays the chapter as "N:", so the colon is stripped here, for example
			// "3:" becomes "3", before it is used in share text or parsed as an int.
			final String verChapter =  String.valueOf(chapterView.getText()).replace(":", "");
			final String verText =  String.valueOf(verseTextView.getText());
			final String verBook =  String.valueOf(bookName.getText());
			final String verComment =  String.valueOf(comment.getText());
			final String verNote =  String.valueOf(note.getText());
			// Three share texts, one for each target format ("FB", "Other", "WA"), built up front
			// even though each item uses at most one.
			final String viaFb = appHelper.buildShareText(appContext, "FB", verBook, verChapter, verNumber, verText);
			final String viaOther = appHelper.buildShareText(appContext, "Other", verBook, verChapter, verNumber, verText);
			final String viaWA = appHelper.buildShareText(appContext, "WA", verBook, verChapter, verNumber, verText);
			Context context = appContext;
			String toast;
			int itemId = item.getItemId();
			// toggleBookmark returns true when the verse is now a favorite, which picks the added
			// or removed toast; the loader restart then refreshes the list.
			if (itemId == download.bible.R.id.fav) {
				if (bibleDatabase.toggleBookmark(verseId)) {
					toast = String.valueOf(getResources().getText(download.bible.R.string.favorite_added));
				} else {
					toast = String.valueOf(getResources().getText(download.bible.R.string.favorite_removed));
				}
				appHelper.showToast(context, rootView, toast, "SHORT", 1);
				LoaderManager.getInstance(loaderHost).restartLoader(112, null, this);
				return true;
			}
			if (itemId == download.bible.R.id.share) {
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(download.bible.R.string.share_subject));
				shareIntent.putExtra(Intent.EXTRA_TEXT, viaOther);
				shareIntent.setType("text/plain");
				startActivity(Intent.createChooser(shareIntent, (getResources().getString(download.bible.R.string.share_via))));
				return true;
			}
			// The intent is pinned to one package; if the app check fails nothing is sent, and a
			// missing activity is silently ignored. The item still reports as handled.
			if (itemId == download.bible.R.id.whats) {
				if (appHelper.isWhatsAppInstalled(appContext)) {
					try {
						if (analytics != null)
							analytics.logEvent(appContext, "Chapter", "Menu", "Whatsapp");
						Intent intentWhatsapp = new Intent();
		                intentWhatsapp.setAction(Intent.ACTION_SEND);
		                intentWhatsapp.setPackage("com.whatsapp");
		                intentWhatsapp.putExtra(Intent.EXTRA_TEXT, viaWA);
		                intentWhatsapp.setType("text/plain");
		                startActivity(intentWhatsapp);
					} catch (ActivityNotFoundException ex) {
					}
				}
                return true;
			}
			if (itemId == download.bible.R.id.face) {
				if (analytics != null)
					analytics.logEvent(appContext, "Chapter", "Menu", "Facebook");
				ShareLinkContent shareContent = new ShareLinkContent.Builder()
						.setQuote(viaFb)
						.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
						.build();
				com.facebook.share.widget.ShareDialog shareDialog = new com.facebook.share.widget.ShareDialog(this);
				shareDialog.show(shareContent);
				return true;
			}
			// Opens the note popup for this verse; the list is not reloaded here.
			if (itemId == download.bible.R.id.note) {
				VerseNotePopup.INSTANCE.showNote(appContext, Integer.parseInt(verseId), 2);
				notesChanged = true;
				return true;
			}
			if (itemId == download.bible.R.id.copy) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard != null) {
					ClipData clip = ClipData.newPlainText(getResources().getText(download.bible.R.string.app_name), viaOther);
					clipboard.setPrimaryClip(clip);
					appHelper.showToast(context, rootView, String.valueOf(getResources().getText(download.bible.R.string.copied)), "SHORT", 0);
				}
				return true;
			}
			if (itemId == download.bible.R.id.copycom) {
				// Nothing is copied when the row has no comment text.
				if (!verComment.equals("")) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					if (clipboard != null) {
						ClipData clip = ClipData.newPlainText(getResources().getText(download.bible.R.string.app_name), verComment);
						clipboard.setPrimaryClip(clip);
						appHelper.showToast(context, rootView, String.valueOf(getResources().getText(download.bible.R.string.copied)), "SHORT", 0);
					}
				}
				return true;
			}
			// Copy-note item added at runtime in onCreateContextMenu
			if (itemId == 7777) {
				// Copies the note exactly as displayed, including the quotes added in getView.
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard != null) {
					ClipData clip = ClipData.newPlainText(getResources().getText(download.bible.R.string.app_name), verNote);
					clipboard.setPrimaryClip(clip);
					appHelper.showToast(context, rootView, String.valueOf(getResources().getText(download.bible.R.string.copied)), "SHORT", 0);
				}
				return true;
			}
			// An unmarked verse opens the color sheet; a marked one is cleared with mark 0 and its
			// row fades back to the plain background over 300 ms.
			if (itemId == download.bible.R.id.mark) {
				// The cast holds because getView always sets a plain color as the row background.
				int rowColor = ((ColorDrawable) verseLayout.getBackground()).getColor();
				String verseBookmark = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
				int bookId = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
				if (verseBookmark.equals("0")) {
					showVerseSheet(verseId, itemPosition, rowColor, verNumber, verText, verBook, Integer.parseInt(verChapter), bookId);
				} else {
					bibleDatabase.toggleMark(verseId, 0);
					appHelper.animateBackground(context, verseLayout, rowColor, backgroundColor, 300, 0);
					appHelper.showToast(context, rootView, String.valueOf(getResources().getText(download.bible.R.string.mark_removed)), "SHORT", 3);
				}
				// Runs for both branches, so the list reloads even though the sheet path has not
				// applied a color yet.
				LoaderManager.getInstance(loaderHost).restartLoader(112, null, this);
				return true;
			}
			// Opens the share-as-image screen with the verse, its book and chapter data, the
			// chapter count and the current background index.
			if (itemId == download.bible.R.id.share_as_img) {
				if (analytics != null)
					analytics.logEvent(appContext, "Chapter", "Menu", "Share with img");
				int bookId = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
				Intent i = new Intent(appContext, BrotheWrath.class);
				i.putExtra("ChapQuant", bibleDatabase.getChapterCount(bookId));
				i.putExtra("v_text", verText);
				i.putExtra("b_name", verBook);
				i.putExtra("v_number", Integer.parseInt(verNumber));
				i.putExtra("c_number", Integer.parseInt(verChapter));
				i.putExtra("b_id", bookId);
				i.putExtra("imgBg", appHelper.getBackgroundIndex(appContext));
				i.putExtra("ref", "Verses");
				i.putExtra("from", "verse");
				// The current time as the action makes each launch intent unique, since intents
				// that differ only in extras compare equal.
				i.setAction(Long.toString(System.currentTimeMillis()));
				startActivity(i);
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			onBackPressed();
			return super.onOptionsItemSelected(item);
		} else if (itemId == download.bible.R.id.menu_feedback) {
			if (analytics != null)
				analytics.logEvent(appContext, "Note menu", "Click", "Feedback");
			// The recipient and subject prefix come from string resources, and the package name is
			// appended to the subject.
			Intent mail = new Intent(Intent.ACTION_SEND);
			mail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getResources().getString(download.bible.R.string.fcubitSold)});
			mail.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(download.bible.R.string.pxpiqgEternal)+": " + getPackageName());
			mail.setType("message/rfc822");
			i = Intent.createChooser(mail, getResources().getString(download.bible.R.string.ytherewiDxavs));
			startActivity(i);
			return true;
		} else if (itemId == download.bible.R.id.menu_store) {
			if (analytics != null)
				analytics.logEvent(appContext, "Note menu", "Click", "Store");
			appHelper.openFeature(appContext, "str");
			return true;
		} else if (itemId == download.bible.R.id.menu_video) {
			if (analytics != null)
				analytics.logEvent(appContext, "Note menu", "Click", "Video");
			appHelper.openFeature(appContext, "vid");
			return true;
		} else if (itemId == download.bible.R.id.menu_fav) {
			if (analytics != null)
				analytics.logEvent(appContext, "Note menu", "Click", "Favorites");
			i = new Intent(this, FavoritesActivity.class);
			startActivity(i);
			return true;
		} else if (itemId == download.bible.R.id.menu_high) {
			if (analytics != null)
				analytics.logEvent(appContext, "Note menu", "Click", "Marked");
			i = new Intent(this, HighlightedVersesActivity.class);
			startActivity(i);
			return true;
		} else if (itemId == download.bible.R.id.menu_settings) {
			if (analytics != null)
				analytics.logEvent(appContext, "Note menu", "Click", "Settings");
			i = new Intent(this, SettingsActivity.class);
			startActivity(i);
			return true;
		} else if (itemId == download.bible.R.id.menu_ads) {
			if (analytics != null)
				analytics.logEvent(appContext, "Note menu", "Click", "Remove ads");
			// When either of these two resource strings is empty, the item is consumed without
			// opening the subscription screen.
			if (appContext.getResources().getString(download.bible.R.string.mfalselFall).equals("") || appContext.getResources().getString(download.bible.R.string.kfearingLinge).equals(""))
				return true;
			i = new Intent(this, SubscriptionActivity.class);
			startActivity(i);
			return true;
		} else if (itemId == download.bible.R.id.menu_home) {
			if (analytics != null)
				analytics.logEvent(appContext, "Note menu", "Click", "Home");
			i = new Intent(this, DiscoveManner.class);
			startActivity(i);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(download.bible.R.menu.verse_context, menu);
		MenuItem menuItem0 = menu.findItem(download.bible.R.id.fav);
		MenuItem menuItem1 = menu.findItem(download.bible.R.id.mark);
		MenuItem menuItem2 = menu.findItem(download.bible.R.id.whats);
		MenuItem menuItem3 = menu.findItem(download.bible.R.id.note);
		MenuItem menuItem4 = menu.findItem(download.bible.R.id.copycom);
		MenuItem menuItem5 = menu.findItem(download.bible.R.id.listen);

		// The menu info comes from the registered ListView, so its target view is the row layout
		// that holds the ViewHolder tag.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		LinearLayout verseLayout = (LinearLayout) info.targetView;
		VerseCursorAdapter.ViewHolder holder = (VerseCursorAdapter.ViewHolder) verseLayout.getTag();
		TextView verseComment = holder.comment;
		TextView verseNote = holder.note;

		final String verseId =  String.valueOf(info.id);
		final String verComment =  String.valueOf(verseComment.getText());
		final String verNote =  String.valueOf(verseNote.getText());

		/* Disable listen */
		menuItem5.setVisible(false);
		// The copy-comment item is hidden when the nasaphNorth resource is "0".
		if (getResources().getString(download.bible.R.string.nasaphNorth).equals("0")) {
			menuItem4.setVisible(false);
		}
		// The copy-comment item is also hidden when the comment view is empty or shows the same
		// text as the copied string resource.
		if (verComment.equals("") || verComment.contentEquals(appContext.getResources().getText(download.bible.R.string.copied))) {
			menuItem4.setVisible(false);
		}
		// When notes are enabled and the row shows note text, the note item becomes an edit item,
		// and a copy-note item with id 7777 is added at order 9; onContextItemSelected handles
		// that id.
		if (getResources().getString(download.bible.R.string.wleprosyBowed).equals("0")) {
			menuItem3.setVisible(false);
		} else if (!verNote.equals("")) {
			menuItem3.setTitle(getResources().getText(download.bible.R.string.edit_note));
			menu.add(0, 7777, 9, appContext.getResources().getText(download.bible.R.string.cseedBehaved));
		}
		
		// The share item for the pinned package is shown only when that app is installed, matching
		// the check made again before sending.
		menuItem2.setVisible(appHelper.isWhatsAppInstalled(appContext));
		
		/* Retitle the favorite item if the verse is already bookmarked */
		if (bibleDatabase.isBookmarked(verseId))
			menuItem0.setTitle(getResources().getText(download.bible.R.string.remove_favorite));
		// The mark item's title follows the row color: the plain background means the verse can be
		// marked, any other color means it can be unmarked.
		if (((ColorDrawable)verseLayout.getBackground()).getColor() == backgroundColor)
			menuItem1.setTitle(getResources().getText(download.bible.R.string.mark_verse));
		else
			menuItem1.setTitle(getResources().getText(download.bible.R.string.unmark_verse));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(download.bible.R.menu.notes_options, menu);

        MenuItem myNotesMenuItem = menu.findItem(download.bible.R.id.menu_notes);
		MenuItem storeMenuItem = menu.findItem(download.bible.R.id.menu_store);
		MenuItem videoMenuItem = menu.findItem(download.bible.R.id.menu_video);

		if (!appHelper.isFeatureEnabled(appContext, "str"))
			storeMenuItem.setVisible(false);
		if (!appHelper.isFeatureEnabled(appContext, "vid"))
			videoMenuItem.setVisible(false);

		myNotesMenuItem.setVisible(false);

		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (handler != null && pendingToast != null)
			handler.removeCallbacks(pendingToast);
		if (adapter != null) {
			adapter.swapCursor(null);
		}
		if (cursor != null) {
			cursor.close();
		}
		if (listView != null)
			listView.setAdapter(null);
		if (selectedHolder != null)
			selectedHolder = null;
		// The popup singleton is released only when this screen opened it.
		if (notesChanged)
			VerseNotePopup.INSTANCE.release();
		if (bottomSheet != null) {
			bottomSheet.dismiss();
			bottomSheet.cancel();
			bottomSheet = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls see these extras instead of the
		// launch intent's.
		setIntent(intent);
		Bundle extras = intent.getExtras();
		if (extras != null) {
			int r = extras.getInt("From");
			if (r != 0) {
				LoaderManager.getInstance(loaderHost).restartLoader(112, null, this);
				final int message = (r == 1) ? download.bible.R.string.note_saved : download.bible.R.string.note_deleted;
				pendingToast = new Runnable() {
					@Override
					public void run() {
						appHelper.showToast(appContext, rootView, String.valueOf(getResources().getText(message)), "LONG", 0);
					}
				};
				// The toast is delayed 300 ms and kept in pendingToast so that onPause or
				// onDestroy can cancel it.
				handler.postDelayed(pendingToast, 300);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (handler != null && pendingToast != null)
			handler.removeCallbacks(pendingToast);
		if (bottomSheet != null) {
			bottomSheet.dismiss();
			bottomSheet.cancel();
			bottomSheet = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Builds the scale from text; for example, fontSize 2 gives "1.2f" and 1.2, while fontSize
		// 15 gives "1.15f" and 1.15. Float.parseFloat accepts the trailing f.
		String fontSizeString = "1." + fontSize + "f";
		appHelper.applyFontScale(NotesActivity.this, getResources().getConfiguration(), Float.parseFloat(fontSizeString));
		// Clears the ExtraData preference each time the screen resumes.
		prefs.edit().putString("ExtraData", "").apply();		
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@NonNull
	@Override
	public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri = BibleContentProvider.getInstance().notsUri;
		return new androidx.loader.content.CursorLoader(appContext,
				uri,
				null, 
				null,  
				null,  
				null);	
	}

	@SuppressLint("RestrictedApi")
	public void onSheetItemClick(View view) {
		if (bottomSheet != null) {
			bottomSheet.dismiss();
			bottomSheet.cancel();
			bottomSheet = null;
		}
		// The defaults ("1", position 0, backgroundColor) apply only if showVerseSheet never
		// stored a verse.
		final String verseId = prefs.getString("ver_id_color", "1");
		final String verseNumber = prefs.getString("ygraceSufferber", "1");
		final String verseText = prefs.getString("ver_text", "");
		final String bookName = prefs.getString("ver_nombre_libro", "");
		final int position = prefs.getInt("ver_position_color", 0);
		final int priorColor = prefs.getInt("ver_prior_color", backgroundColor);
		final int chapterNumber = prefs.getInt("ver_capitulo", 0);
		final int bookId = prefs.getInt("ver_id_libro", 0);
		// The stored position includes the header offset, and this row view is the one whose
		// background gets animated.
		final View verseRow = appHelper.getChildView(position, listView);
		final String verseShareContent = appHelper.buildShareText(appContext, "Other", bookName, String.valueOf(chapterNumber), verseNumber, verseText);

		// Color buttons mark the verse stored by showVerseSheet; the other buttons act on that verse
		final String[] color = new String[1];
		// Holds the result of toggleMark; it stays false for the non-color buttons, whose color[0]
		// also stays null.
		boolean b = false;
		int viewId = view.getId();
		// Each color button stores its color name and toggles the mark with that color's id; the
		// name is used again below for the animation.
		if (viewId == download.bible.R.id.gray) {
			color[0] = "SoftGray";
			b = bibleDatabase.toggleMark(verseId, appHelper.getColorId(color[0]));
		} else if (viewId == download.bible.R.id.blue) {
			color[0] = "SoftBlue";
			b = bibleDatabase.toggleMark(verseId, appHelper.getColorId(color[0]));
		} else if (viewId == download.bible.R.id.pink) {
			color[0] = "SoftPink";
			b = bibleDatabase.toggleMark(verseId, appHelper.getColorId(color[0]));
		} else if (viewId == download.bible.R.id.skyblue) {
			color[0] = "SoftSkyblue";
			b = bibleDatabase.toggleMark(verseId, appHelper.getColorId(color[0]));
		} else if (viewId == download.bible.R.id.marineblue) {
			color[0] = "SoftMarineblue";
			b = bibleDatabase.toggleMark(verseId, appHelper.getColorId(color[0]));
		} else if (viewId == download.bible.R.id.yellow) {
			color[0] = "SoftYellow";
			b = bibleDatabase.toggleMark(verseId, appHelper.getColorId(color[0]));
		} else if (viewId == download.bible.R.id.orange) {
			color[0] = "SoftOrange";
			b = bibleDatabase.toggleMark(verseId, appHelper.getColorId(color[0]));
		} else if (viewId == download.bible.R.id.violet) {
			color[0] = "SoftViolet";
			b = bibleDatabase.toggleMark(verseId, appHelper.getColorId(color[0]));
		} else if (viewId == download.bible.R.id.green) {
			color[0] = "SoftGreen";
			b = bibleDatabase.toggleMark(verseId, appHelper.getColorId(color[0]));
		} else if (viewId == download.bible.R.id.brown) {
			color[0] = "SoftBrown";
			b = bibleDatabase.toggleMark(verseId, appHelper.getColorId(color[0]));
		} else if (viewId == download.bible.R.id.sheet_favorite) {
			if (analytics != null)
				analytics.logEvent(appContext, "Chapter", "Bottom menu", "Favorites");
			if (bibleDatabase.toggleBookmark(verseId)) {
				appHelper.showToast(appContext, rootView, String.valueOf(getResources().getText(download.bible.R.string.favorite_added)), "SHORT", 1);
			} else {
				appHelper.showToast(appContext, rootView, String.valueOf(getResources().getText(download.bible.R.string.favorite_removed)), "SHORT", 1);
			}
		} else if (viewId == download.bible.R.id.sheet_note) {
			if (analytics != null)
				analytics.logEvent(appContext, "Chapter", "Bottom menu", "Notes");
			VerseNotePopup.INSTANCE.showNote(appContext, Integer.parseInt(verseId), 2);
			notesChanged = true;
		} else if (viewId == download.bible.R.id.sheet_copy) {
			if (analytics != null)
				analytics.logEvent(appContext, "Chapter", "Menu", "Copy");
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				ClipData clip = ClipData.newPlainText(getResources().getText(download.bible.R.string.app_name), verseText);
				clipboard.setPrimaryClip(clip);
				appHelper.showToast(appContext, rootView, String.valueOf(getResources().getText(download.bible.R.string.copied)), "SHORT", 0);
			}
		} else if (viewId == download.bible.R.id.sheet_share) {
			if (analytics != null)
				analytics.logEvent(appContext, "Chapter", "Menu", "Share");
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(download.bible.R.string.share_subject));
			shareIntent.putExtra(Intent.EXTRA_TEXT, verseShareContent);
			shareIntent.setType("text/plain");
			startActivity(Intent.createChooser(shareIntent, (getResources().getString(download.bible.R.string.share_via))));
		} else if (viewId == download.bible.R.id.sheet_share_image) {
			if (analytics != null)
				analytics.logEvent(appContext, "Chapter", "Menu", "Share as img");
			Intent i = new Intent(appContext, BrotheWrath.class);
			i.putExtra("ChapQuant", bibleDatabase.getChapterCount(bookId));
			i.putExtra("v_text", verseText);
			i.putExtra("b_name", bookName);
			i.putExtra("v_number", Integer.parseInt(verseNumber));
			i.putExtra("c_number", chapterNumber);
			i.putExtra("b_id", bookId);
			i.putExtra("imgBg", appHelper.getBackgroundIndex(appContext));
			i.putExtra("ref", "Verses");
			i.putExtra("from", "verse");
			i.setAction(Long.toString(System.currentTimeMillis()));
			startActivity(i);
		}
		// A true toggle result animates from the prior color to the new color and shows the
		// mark-added toast; false animates from the new color back to the prior one. Both
		// animations run 300 ms.
		if (color[0] != null) {
			if (b) {
				appHelper.animateBackground(appContext, verseRow, priorColor, appHelper.getColorByName(appContext, color[0]), 300, 0);
				appHelper.showToast(appContext, rootView, String.valueOf(getResources().getText(download.bible.R.string.mark_added)), "SHORT", 3);
			} else
				appHelper.animateBackground(appContext, verseRow, appHelper.getColorByName(appContext, color[0]), priorColor, 300, 0);
		}
		view.setSelected(true);

		// Every button, color or not, ends with a reload so the list shows the database state
		// after the action.
		LoaderManager.getInstance(loaderHost).restartLoader(112, null, this);
	}
}
