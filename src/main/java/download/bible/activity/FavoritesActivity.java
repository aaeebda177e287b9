/*
 * Shows the user's favourite verses in a list that a CursorLoader (id 112) fills from the content
 * provider's favorites URI, and lets each row be opened, shared, copied, bookmarked, annotated or
 * colour-marked. onCreate builds the list with a header row that cannot be selected, plus an
 * adapter whose getView reads the current cursor row to style the row and wire its buttons.
 * onLoadFinished swaps the loaded cursor in and hides the loading overlay. Row actions run through
 * the context menu built in onCreateContextMenu and handled in onContextItemSelected. Marking an
 * unmarked verse saves that verse's state to SharedPreferences in showColorSheet and opens a
 * bottom sheet; ykindsNeeds later reads the same keys back to apply the chosen action. Bookmark
 * and mark changes restart loader 112 so the list re-queries.
 */
package download.bible.activity;

import download.bible.ui.SubscriptionActivity;
import download.bible.pabjxpity.BibleContentProvider;
import download.bible.audqtwzsed.BrotheWrath;
import download.bible.activities.HighlightedVersesActivity;
import download.bible.StraitHands;
import download.bible.DiscoveManner;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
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
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import adapters.VerseCursorAdapter;
import download.bible.BaseActivity;
import download.bible.R;
import download.bible.pabjxpity.SettingsActivity;
import app.ui.popup.VerseNotePopup;

/**
 * The activity is its own LoaderCallbacks, so the same instance is passed to initLoader and every
 * restartLoader call and receives the cursor for loader 112 each time.
 */
public class FavoritesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>{

	private TextView headerText;
	/**
	 * Cursor columns bound by the adapter, paired by index with toViews: texto to the first view
	 * id, numero to the second, capitulo to the third.
	 */
	String[] columnNames = new String[] {"texto", "numero", "capitulo"};
	private ListView listView;
	private VerseCursorAdapter adapter;
	/**
	 * List position to scroll to after layout, counting the header as position 0; it comes from
	 * the "Ver" extra, and 0 means no scroll.
	 */
	private int highlightPosition;
	/**
	 * Font-size step read from preferences in onCreate and turned into a font scale in onResume.
	 */
	private int fontSize;
	/**
	 * Cursor reference shared by several methods: getView and onContextItemSelected both set it
	 * from the adapter before reading the "mark" and "libro" columns, and onDestroy closes
	 * whatever it still holds.
	 */
	private android.database.Cursor cursor;
	/**
	 * Background of unmarked rows. onCreateContextMenu compares a row's background to it to choose
	 * the mark item's title, and ykindsNeeds uses it as the default prior colour.
	 */
	private int highlightColor;
	/**
	 * Overlay with a spinner, added over the content frame in onCreate and made invisible once the
	 * first load finishes.
	 */
	private RelativeLayout loadingLayout;
	private ViewGroup rootView;
	private AppCompatActivity host;
	/**
	 * Holder of the row most recently bound in getView; onDestroy drops it.
	 */
	private VerseCursorAdapter.ViewHolder selectedHolder;
	int[] toViews = new int[] {R.id.iborderTrusted, R.id.ygraceSuffer, R.id.etbzhqTjdfm};
	/**
	 * Set whenever a note popup is opened, so onDestroy releases the popup singleton only when it
	 * was used.
	 */
	private boolean notesChanged;
	/**
	 * Colour bottom sheet opened by showColorSheet. onPause, onDestroy and ykindsNeeds each
	 * dismiss it and null the field, so the dialog window is not left attached after the activity
	 * pauses.
	 */
	private BottomSheetDialog colorSheet;

	/**
	 * Order matters here. The loader is started before the adapter exists, but its result is
	 * delivered on the main thread, so it cannot arrive before the adapter is set further down in
	 * this method.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.breaks_merari);

		StraitHands.screenState = 0;
		host = this;

		appHelper.setupWindow(context, getWindow());

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
			ab.setDisplayShowTitleEnabled(false);
			View abView = LayoutInflater.from(this).inflate(R.layout.solomon_apoth, null);
			headerText = abView.findViewById(R.id.bshilhAnvhc);
			ab.setCustomView(abView);
			ab.setDisplayShowCustomEnabled(true);
		}	
		
		//analytics
		if (analytics != null) {
			analytics.logScreenView(this, "Favorites");
		}		

		// headerText is only assigned inside the action-bar block above, so this line needs a
		// support action bar to be present.
		headerText.setText(getResources().getString(R.string.ckqcybWisdom));

		//se recupera el tamaño de fuente desde preferencias    
		fontSize = prefs.getInt("fontSize", (Integer.parseInt(context.getString(R.string.dnestsObededo))));
		// Kept in a static field so that getView can pass it to formatVerseText for every row.
		StraitHands.language = prefs.getString("xalreaElder", "DEFAULT");
		final LoaderManager loaderManager = LoaderManager.getInstance(this);
		// initLoader registers this activity for loader 112 and forceLoad starts the query at
		// once. Later refreshes call restartLoader with the same id.
		loaderManager.initLoader(112, null, this).forceLoad(); 
		/*
		 * El ID del loader es un identificativo entero unico que se le asigna a cada uno de los cargadores.
		 * La devolucion de llamada es el objeto que el cargador avise que ha ocurrido un evento
		 */
		
		highlightColor = getResources().getColor(R.color.pnueSave);

		// The content frame hosts the loading overlay and is the anchor passed to every toast in
		// this class.
		rootView = findViewById(android.R.id.content);
		
		// When there are no extras, highlightPosition stays 0 and no scroll is made.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			highlightPosition = bundle.getInt("Ver");
		}

		listView = findViewById(R.id.cecvjiBroth);
		// Single choice mode lets the setSelected calls in the click handlers leave one row in the
		// selected state.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		loadingLayout = new RelativeLayout(this);
		loadingLayout.setBackgroundColor(getResources().getColor(R.color.pnueSave));

		ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		progressBar.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		progressBar.setIndeterminate(true);

		// setEmptyView only toggles the spinner's visibility: visible while the adapter has no
		// rows, gone once rows arrive. The spinner is placed on screen by being added to
		// loadingLayout below.
		listView.setEmptyView(progressBar);

		// The 100 x 100 size is in pixels, centred in the overlay.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadingLayout.addView(progressBar, params);
		rootView.addView(loadingLayout);
		
		TextView textView = new TextView(this);
		textView.setText(getResources().getString(R.string.ckqcybWisdom));
		// setTextSize with a single float argument is in scaled pixels.
		textView.setTextSize(34);
		textView.setTextColor(getResources().getColor(R.color.lfastingGotte));  // Set color as needed
		textView.setPadding(appHelper.dpToPx(context, 15), appHelper.dpToPx(context, 15), 0, appHelper.dpToPx(context, 15));  // Set padding as needed
		textView.setGravity(Gravity.START);
		// Programmatically set layoutParams for the header
		AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) textView.getLayoutParams();
		if (layoutParams != null) {
		    // Modify existing layoutParams if present
		    layoutParams.width = AbsListView.LayoutParams.MATCH_PARENT;
		    layoutParams.height = AbsListView.LayoutParams.WRAP_CONTENT;
		} else {
		    // Else set new layoutParams
		    layoutParams = new AbsListView.LayoutParams(
		        AbsListView.LayoutParams.MATCH_PARENT,
		        AbsListView.LayoutParams.WRAP_CONTENT
		    );
		}
		textView.setLayoutParams(layoutParams);  // Apply layoutParams        
		
		// Passing false for isSelectable keeps the header from being clicked. It still occupies
		// list position 0, so every row's list position is one more than its cursor row;
		// onContextItemSelected subtracts 1 for this.
		listView.addHeaderView(textView, null, false);  // Add this view to ListView

		// The adapter starts with a null cursor until onLoadFinished swaps one in. getView reuses
		// the parent's binding and then restyles the row and attaches its listeners.
		adapter = new VerseCursorAdapter(this, R.layout.enemy_pursu, null, columnNames, toViews, 0, 0) {
			  @Override
			    public View getView(final int position, View convertView, ViewGroup parent) {
			        // Obtener el cursor asociado con este adaptador
			        cursor = getCursor();
					View v = super.getView(position, convertView, parent); 

					// The tag holds the ViewHolder that the parent adapter set up for this row
					// view.
					selectedHolder = (VerseCursorAdapter.ViewHolder)v.getTag() ;

					TextView verse_number  = selectedHolder.verseNumber;
					TextView verse_txt  = selectedHolder.verseText;
					TextView verse_chapter  = selectedHolder.chapter;
					TextView verse_bookname = selectedHolder.bookName;
					TextView verse_comment = selectedHolder.comment;
					TextView  verse_note = selectedHolder.note;
					ImageView menu_icon = selectedHolder.menuIcon;
					ImageView share_icon = selectedHolder.shareIcon;

					// Chapter and number are read back as text from the views the parent just
					// bound; Integer.parseInt below throws if either is not numeric.
					String cap = verse_chapter.getText().toString();
					String num = verse_number.getText().toString(); 
					String texto = verse_txt.getText().toString();

					// Formatted once, then used both for the row text and, through the share
					// listener's closure, for the Facebook quote.
					String versiculoConHtml = appHelper.formatVerseText(texto, StraitHands.language);
					
					String mark = cursor.getString(cursor
			                .getColumnIndexOrThrow("mark"));
					int int_cap = Integer.parseInt(cap);
					int int_num = Integer.parseInt(num);
					int int_mybook = Integer.parseInt(cursor.getString(cursor
			                .getColumnIndexOrThrow("libro")));

					//el real id del libro es
					int libro = bibleDatabase.getBookNumberById(int_mybook);
					String nombrelibro = bibleDatabase.getBookNameById(int_mybook);
					// Establecer el texto formateado en el TextView
					verse_txt.setText(Html.fromHtml(versiculoConHtml));
					verse_bookname.setText(nombrelibro);
					// A colon is appended for display, so 3 becomes "3:". onContextItemSelected
					// strips it again before parsing.
					verse_chapter.setText(String.format("%s:", cap));
					// mark holds a colour id as text, and "0" means unmarked.
					int iMark = Integer.parseInt(mark);               
	                
					//estilo setting para la LISTVIEW
					if (!mark.equals("0")) {
						v.setBackgroundColor(appHelper.getColorByName(context, appHelper.getColorName(iMark)));
						
						if (prefs.getInt("modType", 1) == 2) {
							share_icon.setColorFilter(context.getResources().getColor(R.color.cknowinTkrya));
							menu_icon.setColorFilter(context.getResources().getColor(R.color.eflagoReconci));
							
							verse_chapter.setTextColor(context.getResources().getColor(R.color.eflagoReconci));
							verse_number.setTextColor(context.getResources().getColor(R.color.eflagoReconci));
							verse_bookname.setTextColor(context.getResources().getColor(R.color.eflagoReconci));
						}
						
					} else {

						// Unmarked rows get highlightColor, which is how onCreateContextMenu later
						// recognises them.
						v.setBackgroundColor(highlightColor);
						share_icon.setColorFilter(context.getResources().getColor(R.color.fadmiratLamech));
						menu_icon.setColorFilter(context.getResources().getColor(R.color.lfastingGotte));
						
						verse_chapter.setTextColor(context.getResources().getColor(R.color.cknowinTkrya));
						verse_number.setTextColor(context.getResources().getColor(R.color.cknowinTkrya));
						verse_bookname.setTextColor(context.getResources().getColor(R.color.cknowinTkrya));
					}
					
					//coment
					if (getResources().getString(R.string.nasaphNorth).equals("1")) {
						
						String comment = bibleDatabase.getComment(libro, int_cap, int_num);
						if (comment != null) {
							verse_comment.setVisibility (View.VISIBLE);
							// Usar Html.fromHtml para interpretar las etiquetas
							verse_comment.setText(Html.fromHtml(comment));
						} else {
							verse_comment.setVisibility (View.GONE);
							verse_comment.setText("");
						}
					} else {
						verse_comment.setVisibility (View.GONE);
						verse_comment.setText("");
					}
					
					//note
					if (getResources().getString(R.string.wleprosyBowed).equals("1")) {
						// Notes use the same gating. Only the part before the first "|" is shown,
						// so "Amen|x" shows "Amen". onCreateContextMenu reads this shown text to
						// decide on the copy-note item.
						String nota = bibleDatabase.getNote(libro, int_cap, int_num);
						if (nota != null) {

							verse_note.setVisibility (View.VISIBLE);

							verse_note.setText(nota.split("\\|")[0]);
						} else {
							verse_note.setVisibility (View.GONE);
							verse_note.setText("");
						}
					} else {
						verse_note.setVisibility (View.GONE);
						verse_note.setText("");
					}
					
					
					//abrir el libro en el capitulo del versiculo
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The last book-related arguments are the cursor's book id and that
							// book's chapter count.
							appHelper.openVerse(context, nombrelibro, int_cap, int_mybook, int_num, bibleDatabase.getChapterCount(int_mybook), 0);

						} 
					});			

					menu_icon.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The request bubbles up to the registered ListView, which builds the
							// menu info for the row containing the icon. onCreateContextMenu and
							// onContextItemSelected then see the same targetView as for a long
							// press.
							openContextMenu(v);			            
						}

					});				
					
					//compartir

					share_icon.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							
							// The Facebook quote is built at click time from this row's captured
							// values.
							String t = appHelper.buildShareText(context, "FB", nombrelibro, cap, num, versiculoConHtml);
							
							//compartir en fb
					    	if (analytics != null) {
					    		analytics.logEvent(context,"Verse","Menu","Facebook");
					    	}

				        	// The link points at the app's store page, with the package name
				        	// filled in both as the id and in the referrer term.
				        	ShareLinkContent content = new ShareLinkContent.Builder()
				        	        .setQuote(t)
				        	        .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id="+getPackageName()+"&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
				        	        .build();

				        	ShareDialog shareDialog = new ShareDialog(FavoritesActivity.this);
				        	shareDialog.show(content);
						}

					});				

				return v;

			}	      		    
		};


		listView.setAdapter(adapter);

		// Long-pressing a row opens the menu inflated in onCreateContextMenu.
		registerForContextMenu(listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Marks the tapped row as selected and re-queries loader 112.
                view.setSelected(true);
                LoaderManager.getInstance(host).restartLoader(112, null, FavoritesActivity.this);
			}
		});

// Después de establecer el adaptador
		if (highlightPosition != 0) {
			// Posted so that the selection runs after the list has been laid out; the position
			// counts the header as 0.
			listView.post(new Runnable() {
				@Override
				public void run() {
					listView.setSelection(highlightPosition); // Mueve el ListView al highlightPosition
				}
			});
		}
	}

    @Override
    public Loader<android.database.Cursor> onCreateLoader(int arg0, Bundle arg1) {
        // Queries the favorites URI with no projection, selection or sort order, so both columns
        // and row order come from the provider. The loader id and arguments are not used.
        Uri uri1 = (BibleContentProvider.getInstance()).favsUri;

        Loader<android.database.Cursor> cur = new CursorLoader(context, uri1, null, null, null, null);

        return cur;
    }

	@Override
	public void onLoadFinished(Loader<android.database.Cursor> loader, android.database.Cursor data) {
		// The overlay is hidden with INVISIBLE, so it and its spinner stop drawing but keep their
		// space in the content frame.
		loadingLayout.setVisibility(View.INVISIBLE);

		// It prevents about the leaked cursor of Cursor.
		if (data != null && !data.isClosed()) {
			adapter.swapCursor(data);
			if (data.getCount() == 0) {		        	
                appHelper.showToast(context, rootView, String.valueOf(getResources().getText(R.string.jevytnRested)), "LONG", 0);
            }
		}

	}

	@Override
	public void onLoaderReset(Loader<android.database.Cursor> loader) {
		// It is state of being before loading. It closes the cursor.
		SimpleCursorAdapter adapter = this.adapter;
		if (adapter != null) {
			// swapCursor hands back the previous cursor without closing it, so it is closed here.
			android.database.Cursor old = adapter.swapCursor(null);
			if (old != null) {
				old.close();
			}
		}
	}	
	
	/**
	 * The eight verse values go to SharedPreferences instead of fields so that ykindsNeeds can
	 * read them back when a sheet button is used. apply updates the in-memory preferences at once,
	 * so a read right after this sees the new values. The sheet layout depends on the SDK level,
	 * and the sheet is shown only while the activity is not finishing.
	 */
	public void showColorSheet(final String verse_id, final int position, final int before_color, final String ver_num, final String ver_text, final String ver_book_name, final int ver_chapter, final int ver_id_libro) {
	    runOnUiThread(new Runnable() {
	        @Override
	        public void run() {

	        	// Guardar el estado en SharedPreferences
	            SharedPreferences.Editor editor = FavoritesActivity.this.prefs.edit();
	            editor.putString("ver_id_color",verse_id);
	            editor.putInt("ver_position_color",position);
	            editor.putInt("ver_prior_color",before_color);
	            editor.putInt("ver_capitulo",ver_chapter);
	            editor.putInt("ver_id_libro",ver_id_libro);
	            // The verse number is stored under this key, and ykindsNeeds reads it with the
	            // same key.
	            editor.putString("ygraceSufferber",ver_num);
	            editor.putString("ver_text",ver_text);
	            editor.putString("ver_nombre_libro",ver_book_name);
	            editor.apply(); // Guardar en SharedPreferences de manera asíncrona


	            int layoutId;
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	                layoutId = R.layout.recomp_sanctua;
	            } else {
	                layoutId = R.layout.which_coming;
	            }

	            View sheetView = getLayoutInflater().inflate(layoutId, null);
	            colorSheet = new BottomSheetDialog(FavoritesActivity.this);
	            colorSheet.setContentView(sheetView); 

	            // host is this activity, so this skips showing a dialog for an activity that is
	            // already finishing.
	            if (host!=null && !host.isFinishing()){
	            	colorSheet.show();
	            }
	        }
	    });
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}  	
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info holds the list position, which counts the header. The cursor is therefore
        // moved to position - 1: a long press on list position 3 reads cursor row 2.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;

        cursor = adapter.getCursor();
        cursor.moveToPosition(position - 1);

        // Check if the cursor is null or empty before proceeding     
        if (cursor.getCount() == 0 || cursor == null) {
            return super.onContextItemSelected(item);
        }          

        LinearLayout verseLayout = (LinearLayout) info.targetView;

        // Recover holder
        VerseCursorAdapter.ViewHolder holder = (VerseCursorAdapter.ViewHolder) verseLayout.getTag();

        TextView viewnumero = holder.verseNumber;
        TextView viewversiculo = holder.verseText;
        TextView viewcomentario = holder.comment;
        TextView viewnote = holder.note;          


        TextView listcapitulo = holder.chapter;
        TextView listnombrelibro = holder.bookName;

        // info.id is the adapter's item id, which for a cursor adapter is the _id column. It
        // serves as the verse id in every database call below.
        String idstring = String.valueOf(info.id);
        String versiculo = String.valueOf(viewnumero.getText());
        // Removes the colon getView appended, so "3:" becomes "3" before it is parsed.
        String capitulo = String.valueOf(listcapitulo.getText()).replace(":", "");
        String texto = String.valueOf(viewversiculo.getText());
        String nombrelibro = String.valueOf(listnombrelibro.getText()); 
        String comentario = String.valueOf(viewcomentario.getText());
        String verseNote = String.valueOf(viewnote.getText());
        // All three share texts are built from the row's displayed values before the item is
        // known, whichever branch then runs.
        String  shareTextfb = appHelper.buildShareText(context, "FB", nombrelibro, capitulo, versiculo, texto);
    String shareText = appHelper.buildShareText(context, "Other", nombrelibro, capitulo, versiculo, texto);

    String shareTextWhat = appHelper.buildShareText(context, "WA", nombrelibro, capitulo, versiculo, texto);

	int itemId = item.getItemId();

    if (itemId == R.id.fav) {
        // toggleBookmark returns the new state, and each state gets its own toast. The restart
        // then re-queries the favorites so the list reflects the change.
        boolean flagfav = bibleDatabase.toggleBookmark(idstring);

        if (flagfav) {
            appHelper.showToast(context, rootView, String.valueOf(getResources().getText(R.string.usuppliCanno)), "SHORT", 1);                    	                         
        } else {    
            appHelper.showToast(context, rootView, String.valueOf(getResources().getText(R.string.schildhoStill)), "SHORT", 1);
        }

        LoaderManager.getInstance(host).restartLoader(112, null, this);

        return true;

    } else if (itemId == 7777) {
     		// 7777 is the id of the copy-note item that onCreateContextMenu adds only for rows
     		// that show a note.
     		ClipboardManager clipboardnote = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardnote != null) {
                ClipData clipData = ClipData.newPlainText(getResources().getText(R.string.app_name), verseNote);
                clipboardnote.setPrimaryClip(clipData);
                appHelper.showToast(context, rootView, String.valueOf(getResources().getText(R.string.frevenFormer)), "SHORT", 0);            	
            }

            return true;
    } else if (itemId == R.id.mark) {
            //check if this verse is marked
            int bcolor = ((ColorDrawable) verseLayout.getBackground()).getColor();

            // The row's colour comes from its background, which getView set with
            // setBackgroundColor and which is therefore a ColorDrawable. An unmarked row opens the
            // colour sheet with that colour as the prior one. A marked row is cleared with mark id
            // 0 and animated back to highlightColor.
            String  mark  = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
            int myselectedbook  = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
            if (mark.equals("0")) {
                showColorSheet(idstring, position, bcolor, versiculo, texto, nombrelibro, Integer.parseInt(capitulo), myselectedbook);
            } else {

                bibleDatabase.toggleMark(idstring, 0);

                appHelper.animateBackground(context, verseLayout, bcolor, highlightColor, 300, 0);
                appHelper.showToast(context, rootView, String.valueOf(getResources().getText(R.string.rchainsIgnor)), "SHORT", 3);        

            }

            //refresh the loader
            final LoaderManager loaderManager = LoaderManager.getInstance(host);
            // The loader is restarted in both cases, including when only the sheet was opened and
            // nothing has changed yet.
            loaderManager.restartLoader(112, null, this);

            return true;

    } else if (itemId == R.id.whats) {
    
            // WhatsApp is tried only when a network is available. If the app is not installed, the
            // ActivityNotFoundException is caught and nothing more happens; the item counts as
            // handled either way.
            if (appHelper.isNetworkAvailable(context)) {
                try {
                    if (analytics != null) {
                        analytics.logEvent(context, "Chapter", "Menu", "Whatsapp");
                    }
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setPackage("com.whatsapp");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, shareTextWhat);
                    intent.setType("text/plain");
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {

                }
            }

            return true;

    } else if (itemId == R.id.share) {

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.uaccomNeedlew)); 
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            intent.setType("text/plain");           
            // The chooser lets the user pick any app that accepts plain text.
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.eaboundVillag))); //Title of the dialog the system will open

            return true;

    } else if (itemId == R.id.share_as_img) {

            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Share with img");
            }

            // The book id comes from the cursor row, while the verse and chapter numbers are
            // parsed from the displayed text.
            int book_id = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
            Intent i = new Intent(context, BrotheWrath.class);   

            i.putExtra("ChapQuant", bibleDatabase.getChapterCount(book_id));

            i.putExtra("v_text", texto);
            i.putExtra("b_name", nombrelibro);
            i.putExtra("v_number", Integer.parseInt(versiculo));
            i.putExtra("c_number", Integer.parseInt(capitulo));
            i.putExtra("b_id", book_id);
            i.putExtra("imgBg", appHelper.getBackgroundIndex(context));
            i.putExtra("ref", "Verses");
            i.putExtra("from", "verse");
            // Setting the action to the current time in milliseconds gives each launch a distinct
            // action string.
            i.setAction(Long.toString(System.currentTimeMillis()));
            startActivity(i);  

            return true;

    } else if (itemId == R.id.copy) {

     		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clipData = ClipData.newPlainText(getResources().getText(R.string.app_name), shareText);
                clipboard.setPrimaryClip(clipData);
                appHelper.showToast(context, rootView, String.valueOf(getResources().getText(R.string.frevenFormer)), "SHORT", 0);            	
            }

            return true;  

    } else if (itemId == R.id.copycom) {
            // Copies only when the row actually shows a comment; otherwise the item still counts
            // as handled.
            if (!comentario.equals("")){
                ClipboardManager clipboardcom = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboardcom != null) {
                    ClipData clipData = ClipData.newPlainText(getResources().getText(R.string.app_name), comentario);
                    clipboardcom.setPrimaryClip(clipData);
                    appHelper.showToast(context, rootView, String.valueOf(getResources().getText(R.string.frevenFormer)), "SHORT", 0);            	
                }
            }

            return true;        
 
    } else if (itemId == R.id.note) {
            // The verse id string is parsed back to an int for the popup.
            VerseNotePopup.INSTANCE.showNote(context,Integer.parseInt(idstring),1);
            //release the note popup on destroy
            notesChanged = true;
            return true;

    } else if (itemId == R.id.face) {

            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Facebook");
            }

            // Same quote and store link as the row's share icon, but built from the text shown in
            // the row.
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setQuote(shareTextfb)
                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id="+getPackageName()+"&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                    .build();

            ShareDialog shareDialog = new ShareDialog(this);
            shareDialog.show(content);

            return true;
    }
        return super.onContextItemSelected(item);
    }  		
	
	/**
	 * view context Menu Item
	 */    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // Item visibility and titles are decided from the row's displayed texts and background,
        // which getView set.
        super.onCreateContextMenu(menu, v, menuInfo);       
        getMenuInflater().inflate(R.menu.mallu_prophe, menu);


        MenuItem f = menu.findItem(R.id.fav);

        MenuItem m = menu.findItem(R.id.mark);
        MenuItem s = menu.findItem(R.id.whats);            
        MenuItem c = menu.findItem(R.id.note);
        MenuItem con = menu.findItem(R.id.copycom);
        MenuItem p = menu.findItem(R.id.listen);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        LinearLayout verseLayout = (LinearLayout) info.targetView;
        //recupera el holder
        VerseCursorAdapter.ViewHolder holder = (VerseCursorAdapter.ViewHolder) verseLayout.getTag();

        String idstring = String.valueOf(info.id);
        TextView verse_comment  = holder.comment;
        TextView verse_note  = holder.note;

        String  comment = String.valueOf(verse_comment.getText());
        String  note = String.valueOf(verse_note.getText());

        // The listen item is always hidden on this screen.
        p.setVisible(false);
		if (getResources().getString(R.string.nasaphNorth).equals("0")) {
			con.setVisible(false);
		}        
        // The copy-comment item is also hidden when the comment text is empty or equals a specific
        // string resource.
        if ((comment.equals("")) || (comment.contentEquals(context.getResources().getText(R.string.frevenFormer)))) {
            con.setVisible(false);
        }     
        
        // When notes are enabled and the row shows a non-empty note that differs from a specific
        // string resource, the note item is retitled and a copy-note item with id 7777 is added at
        // order 9.
        if (getResources().getString(R.string.wleprosyBowed).equals("0")) {
			c.setVisible(false);
		} else if (!note.equals("") && !note.contentEquals(context.getResources().getText(R.string.dfulfiJezebel))) {
	            c.setTitle(getResources().getText(R.string.umakinTrybz));
	            menu.add(0, 7777,9, context.getResources().getText(R.string.cseedBehaved));
		}
        
        // The WhatsApp item appears only when a network is available, matching the check in
        // onContextItemSelected.
        if (appHelper.isNetworkAvailable(context)) {
        	s.setVisible(true);
        } else {
        	s.setVisible(false);
        }

        // The bookmark item gets a different title when the verse id is already bookmarked.
        boolean isbook = bibleDatabase.isBookmarked(idstring);

        if (isbook) {
            f.setTitle(getResources().getText(R.string.udespiRejoici));
        }

        // Rows whose background equals highlightColor are the unmarked ones, as set in getView,
        // and they get the first title.
        int rowColor = ((ColorDrawable) verseLayout.getBackground()).getColor();

        if (rowColor == highlightColor) {
            m.setTitle(getResources().getText(R.string.rfvhpnPrison));
        } else {
            m.setTitle(getResources().getText(R.string.zbeseecShechem));
        }
            
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Set the new option
	      MenuCompat.setGroupDividerEnabled(menu, true);      
        // The store and video items are shown only when their features are enabled. The favourites
        // item is always hidden here.
        getMenuInflater().inflate(R.menu.streng_great, menu);  
        MenuItem miFav = menu.findItem(R.id.menu_fav);
        MenuItem miStore = menu.findItem(R.id.menu_store);
        MenuItem miVideo = menu.findItem(R.id.menu_video);


		if(!appHelper.isFeatureEnabled(context,"str")) {
			miStore.setVisible(false);
		} 
		
		if(!appHelper.isFeatureEnabled(context,"vid")) {
			miVideo.setVisible(false);
		} 		

        miFav.setVisible(false);
        
        return true;
    } 
    
	@Override
	public void onDestroy() {
		super.onDestroy();

		// The cursor is detached from the adapter before the shared field's cursor is closed, so
		// the adapter is not left holding a closed cursor. The note popup is released only if one
		// was opened, and any open colour sheet is dismissed.
		SimpleCursorAdapter adapter = this.adapter;
		if (adapter != null) {
			adapter.swapCursor(null);
		}
		if (cursor != null) {
			cursor.close();
		}
        if (listView != null) {
            listView.setAdapter(null);
        }
        if (selectedHolder != null) {
        	selectedHolder = null;
        }
        
        if (notesChanged) {
        	VerseNotePopup.INSTANCE.release();
        }
        
        if (colorSheet != null) {
        	colorSheet.dismiss();
        	colorSheet.cancel();
        	colorSheet = null;
        }
        
	}    
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Branches that choose an activity only set intent, and the single startActivity at the
		// end launches it. Feedback, store, video and the empty-resource guard for remove-ads
		// return early.
		int itemId = item.getItemId();

		if (itemId == R.id.menu_notes) {
			if (analytics != null) {
				analytics.logEvent(context, "Fav menu", "Click", "Notes");
			}
			intent = new Intent(this, NotesActivity.class);
		} else if (itemId == R.id.menu_high) {
			if (analytics != null) {
				analytics.logEvent(context, "Fav menu", "Click", "Marked");
			}
			intent = new Intent(this, HighlightedVersesActivity.class);
		} else if (itemId == R.id.menu_feedback) {
			if (analytics != null) {
				analytics.logEvent(context, "Fav menu", "Click", "Feedback");
			}
			Intent feedbackIntent = new Intent(Intent.ACTION_SEND);
			feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.fcubitSold)});
			feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.pxpiqgEternal)+": "+ getPackageName());
			// The message/rfc822 type asks the chooser for apps that handle mail.
			feedbackIntent.setType("message/rfc822");
			startActivity(Intent.createChooser(feedbackIntent, getResources().getString(R.string.ytherewiDxavs)));
			return true;
		} else if (itemId == R.id.menu_settings) {
			if (analytics != null) {
				analytics.logEvent(context, "Fav menu", "Click", "Settings");
			}
			intent = new Intent(this, SettingsActivity.class);
		} else if (itemId == R.id.menu_store) {
			if (analytics != null) {
				analytics.logEvent(context, "Fav menu", "Click", "Store");
			}
			appHelper.openFeature(context,"str");
			return true;
		} else if (itemId == R.id.menu_video) {
			if (analytics != null) {
				analytics.logEvent(context, "Fav menu", "Click", "Video");
			}
			appHelper.openFeature(context,"vid");
			return true;
		} else if (itemId == R.id.menu_ads) {
			if (analytics != null) {
				analytics.logEvent(context, "Fav menu", "Click", "Remove ads");
			}
			// The remove-ads item does nothing when either of these two string resources is empty.
			if(context.getResources().getString(R.string.kfearingLinge).equals("") || 
			   context.getResources().getString(R.string.mfalselFall).equals("")) {
				return true;
			}
			intent = new Intent(this, SubscriptionActivity.class);
		} else if (itemId == R.id.menu_home) {
			if (analytics != null) {
				analytics.logEvent(context, "Fav menu", "Click", "Home");
			}
			intent = new Intent(this, DiscoveManner.class);
		} else if (itemId == android.R.id.home) {
			// Handle the home action 
			this.onBackPressed();	 
			return super.onOptionsItemSelected(item);
		} else {
			return super.onOptionsItemSelected(item);
		}

		startActivity(intent);
		return true;
	}  	   
    
	@Override
	public void onStop() {
		super.onStop();
	}   
    
	@Override
	public void onPause() {
	    super.onPause();
		//to prevent Options Panel window leaked 
	    if (colorSheet != null) {
	    	colorSheet.dismiss();
	    	colorSheet.cancel();
	    	colorSheet = null;
        }
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    
	    // The scale is built by text concatenation: fontSize 5 gives "1.5f", which parses to 1.5
	    // because parseFloat accepts the f suffix, and fontSize 12 gives 1.12.
	    String scale_f = "1." + fontSize + "f"; 
        final float f2 = Float.parseFloat(scale_f);
        appHelper.applyFontScale(this, getResources().getConfiguration(), f2);
        
		// The ExtraData preference is reset to an empty string on every resume.
		prefs.edit().putString("ExtraData", "").apply();
	}  	

	/**
	 * Handles a colour-sheet button, identified by the view's id. The sheet is dismissed first,
	 * then the verse saved by showColorSheet is read back (defaults: id "1", number "1", position
	 * 0, prior colour highlightColor). For a colour button, a true result from toggleMark animates
	 * the row from the prior colour to the chosen one and shows a toast; false animates it back
	 * the other way. Other ids share, open a note, toggle the bookmark, copy the text or share as
	 * image.
	 */
	public void ykindsNeeds(final View v) {

		// Safely dismiss the BottomSheetDialog if it's already shown
		if (colorSheet != null) {
			colorSheet.dismiss();
			colorSheet.cancel();
			colorSheet = null; // Release the memory by setting it to null
		}

		String id = prefs.getString("ver_id_color", "1");
		String ver_num = prefs.getString("ygraceSufferber", "1");
		String ver_text = prefs.getString("ver_text", "");
		String ver_book_name = prefs.getString("ver_nombre_libro", "");
		int position =  prefs.getInt("ver_position_color", 0);
		int before_color =  prefs.getInt("ver_prior_color", highlightColor);
		int ver_chapter =  prefs.getInt("ver_capitulo", 0);
		int ver_id_libro =  prefs.getInt("ver_id_libro", 0);
		// The saved position is the context menu's list position, which counts the header, and
		// getChildView resolves it against listView to find the row to animate.
		View v1 = appHelper.getChildView(position, listView);
		String shareText = appHelper.buildShareText(context, "Other", ver_book_name, String.valueOf(ver_chapter), ver_num, ver_text);
		
		int viewId = v.getId();
		if (viewId == R.id.gray) {
			// getColorId turns the colour name into the id stored as the mark, and getColorByName
			// gives the matching display colour.
			if (bibleDatabase.toggleMark(id,appHelper.getColorId("SoftGray"))) {
				appHelper.animateBackground(context, v1, before_color, appHelper.getColorByName(context, "SoftGray"), 300, 0);
				appHelper.showToast(context, rootView, String.valueOf(getResources().getText(R.string.dmbsGraven)), "SHORT", 3);
			} else {
				appHelper.animateBackground(context, v1, appHelper.getColorByName(context, "SoftGray"), before_color, 300, 0);
			}
		} else if (viewId == R.id.brown) {
			if (bibleDatabase.toggleMark(id,appHelper.getColorId("SoftBrown"))) {
				appHelper.animateBackground(context, v1, before_color, appHelper.getColorByName(context, "SoftBrown"), 300, 0);
				appHelper.showToast(context, rootView, String.valueOf(getResources().getText(R.string.dmbsGraven)), "SHORT", 3);
			} else {
				appHelper.animateBackground(context, v1, appHelper.getColorByName(context, "SoftBrown"), before_color, 300, 0);
			}
		} else if (viewId == R.id.orange) {
			if (bibleDatabase.toggleMark(id,appHelper.getColorId("SoftOrange"))) {
				appHelper.animateBackground(context, v1, before_color, appHelper.getColorByName(context, "SoftOrange"), 300, 0);
				appHelper.showToast(context, rootView, String.valueOf(getResources().getText(R.string.dmbsGraven)), "SHORT", 3);
			} else {
				appHelper.animateBackground(context, v1, appHelper.getColorByName(context, "SoftOrange"), before_color, 300, 0);
			}
		} else if (viewId == R.id.yellow) {
			if (bibleDatabase.toggleMark(id,appHelper.getColorId("SoftYellow"))) {
				appHelper.animateBackground(context, v1, before_color, appHelper.getColorByName(context, "SoftYellow"), 300, 0);
				appHelper.showToast(context, rootView, String.valueOf(getResources().getText(R.string.dmbsGraven)), "SHORT", 3);
			} else {
				appHelper.animateBackground(context, v1, appHelper.getColorByName(context, "SoftYellow"), before_color, 300, 0);
			}
		} else if (viewId == R.id.green) {
			if (bibleDatabase.toggleMark(id,appHelper.getColorId("SoftGreen"))) {
				appHelper.animateBackground(context, v1, before_color, appHelper.getColorByName(context, "SoftGreen"), 300, 0);
				appHelper.showToast(context, rootView, String.valueOf(getResources().getText(R.string.dmbsGraven)), "SHORT", 3);
			} else {
				appHelper.animateBackground(context, v1, appHelper.getColorByName(context, "SoftGreen"), before_color, 300, 0);
			}
		} else if (viewId == R.id.skyblue) {
			if (bibleDatabase.toggleMark(id,appHelper.getColorId("SoftSkyblue"))) {
				appHelper.animateBackground(context, v1, before_color, appHelper.getColorByName(context, "SoftSkyblue"), 300, 0);
				appHelper.showToast(context, rootView, String.valueOf(getResources().getText(R.string.dmbsGraven)), "SHORT", 3);
			} else {
				appHelper.animateBackground(context, v1, appHelper.getColorByName(context, "SoftSkyblue"), before_color, 300, 0);
			}
		} else if (viewId == R.id.blue) {
			if (bibleDatabase.toggleMark(id,appHelper.getColorId("SoftBlue"))) {
				appHelper.animateBackground(context, v1, before_color, appHelper.getColorByName(context, "SoftBlue"), 300, 0);
				appHelper.showToast(context, rootView, String.valueOf(getResources().getText(R.string.dmbsGraven)), "SHORT", 3);
			} else {
				appHelper.animateBackground(context, v1, appHelper.getColorByName(context, "SoftBlue"), before_color, 300, 0);
			}
		} else if (viewId == R.id.marineblue) {
			if (bibleDatabase.toggleMark(id,appHelper.getColorId("SoftMarineblue"))) {
				appHelper.animateBackground(context, v1, before_color, appHelper.getColorByName(context, "SoftMarineblue"), 300, 0);
				appHelper.showToast(context, rootView, String.valueOf(getResources().getText(R.string.dmbsGraven)), "SHORT", 3);
			} else {
				appHelper.animateBackground(context, v1, appHelper.getColorByName(context, "SoftMarineblue"), before_color, 300, 0);
			}
		} else if (viewId == R.id.violet) {
			if (bibleDatabase.toggleMark(id,appHelper.getColorId("SoftViolet"))) {
				appHelper.animateBackground(context, v1, before_color, appHelper.getColorByName(context, "SoftViolet"), 300, 0);
				appHelper.showToast(context, rootView, String.valueOf(getResources().getText(R.string.dmbsGraven)), "SHORT", 3);
			} else {
				appHelper.animateBackground(context, v1, appHelper.getColorByName(context, "SoftViolet"), before_color, 300, 0);
			}
		} else if (viewId == R.id.pink) {
			if (bibleDatabase.toggleMark(id,appHelper.getColorId("SoftPink"))) {
				appHelper.animateBackground(context, v1, before_color, appHelper.getColorByName(context, "SoftPink"), 300, 0);
				appHelper.showToast(context, rootView, String.valueOf(getResources().getText(R.string.dmbsGraven)), "SHORT", 3);
			} else {
				appHelper.animateBackground(context, v1, appHelper.getColorByName(context, "SoftPink"), before_color, 300, 0);
			}
			
		} else if (viewId == R.id.lfloweViolen) {
			
			if (analytics != null) {
				//analytics
				analytics.logEvent(context, "Chapter", "Menu", "Share");
			}

	        Intent intent = new Intent();
	        intent.setAction(Intent.ACTION_SEND);
	        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.uaccomNeedlew)); 
	        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
	        intent.setType("text/plain");
	        // Shares the saved verse through the system chooser, using the same subject and
	        // chooser title as the context menu.
	        startActivity(Intent.createChooser(intent, getResources().getString(R.string.eaboundVillag))); // Título de la opción
			
		} else if (viewId == R.id.nomfAssig) {
			
			if (analytics != null) {
				//analytics
				analytics.logEvent(context, "Chapter", "Bottom menu", "Notes");
			}		            

			// The saved id string is parsed back to an int for the popup.
			VerseNotePopup.INSTANCE.showNote(context,Integer.parseInt(id),1);
			//release the note popup on destroy
			notesChanged = true;
		} else if (viewId == R.id.puqzwrFeed) {
			
			if (analytics != null) {
				//analytics
				analytics.logEvent(context, "Chapter", "Bottom menu", "Favorites");
			}

			// The toast tells whether the verse is now bookmarked or not.
			boolean flagfav = bibleDatabase.toggleBookmark(id);

			if (flagfav) {

				appHelper.showToast(context, rootView, String.valueOf(getResources().getText(R.string.usuppliCanno)), "SHORT", 1);                  
			} else {
				appHelper.showToast(context, rootView, String.valueOf(getResources().getText(R.string.schildhoStill)), "SHORT", 1);
			}
			
		} else if (viewId == R.id.ulawsFamous) {
			
			if (analytics != null) {
				analytics.logEvent(context, "Chapter", "Menu", "Copy");
			}
			
     		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // Copies the saved verse text alone, unlike the context menu's copy, which uses
                // the built share text.
                ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), ver_text);
                clipboard.setPrimaryClip(clip);
                appHelper.showToast(context, rootView, String.valueOf(getResources().getText(R.string.frevenFormer)), "SHORT", 0);            	
            }

		} else if (viewId == R.id.ptalmoGfwke) {
			
			if (analytics != null) {
				//analytics
				analytics.logEvent(context, "Chapter", "Menu", "Share as img");
			}		            
			
			Intent imgintent = new Intent(context, BrotheWrath.class);    
			imgintent.putExtra("ChapQuant", bibleDatabase.getChapterCount(ver_id_libro));
			imgintent.putExtra("v_text", ver_text);
			imgintent.putExtra("b_name", ver_book_name);
			// The saved number is parsed here and throws if it is not numeric; the default "1"
			// applies when nothing was saved.
			imgintent.putExtra("v_number", Integer.parseInt(ver_num));
			imgintent.putExtra("c_number", ver_chapter);
			imgintent.putExtra("b_id", ver_id_libro);
			imgintent.putExtra("imgBg", appHelper.getBackgroundIndex(context));	            
			imgintent.putExtra("ref", "Verses");
			imgintent.putExtra("from", "verse");
			// Setting the action to the current time in milliseconds gives each launch a distinct
			// action string.
			imgintent.setAction(Long.toString(System.currentTimeMillis()));
			startActivity(imgintent);	   
		}
		
		//refresh the loader
		v.setSelected(true);
		// Runs after every branch, including share and copy, so the list re-queries and picks up
		// any mark or bookmark change.
		final LoaderManager loaderManager = LoaderManager.getInstance(host);
		loaderManager.restartLoader(112, null, FavoritesActivity.this);

	}	
	
}
