package download.bible.audqtwzsed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import download.bible.BaseActivity;
import download.bible.R;

/**
 * The verse card: the daily verse ("from" = "daily"), a verse to share as an image ("from" =
 * "verse"), or, when opened without extras, a random verse from the database. Its actions share a
 * picture of the card and open the reader at that chapter and verse.
 */
public class BrotheWrath extends BaseActivity {
    private int chapterCount;
    private String verseText;
    private String bookName;
    private int verseNumber;
    private int chapterNumber;
    private int bookId;
    private int backgroundIndex;
    private String from;
    private String ref;
    private View card;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verse_card);

        Bundle extras = getIntent().getExtras();
        // The card uses the extras only when they carry a verse text; any other extras fall
        // through to a random verse.
        if (extras != null && extras.containsKey("v_text")) {
            chapterCount = extras.getInt("ChapQuant");
            verseText = extras.getString("v_text");
            bookName = extras.getString("b_name");
            verseNumber = extras.getInt("v_number");
            chapterNumber = extras.getInt("c_number");
            bookId = extras.getInt("b_id");
            backgroundIndex = extras.getInt("imgBg");
            from = extras.getString("from");
            ref = extras.getString("ref");
        } else {
            // A random verse: verse number, book id, chapter, book name, text.
            ArrayList<String> rv = bibleDatabase.getRandomBlessing();
            // On an empty result the verse fields keep their defaults, 0 for numbers and null for
            // texts, and the chapter count stays 0.
            if (rv.size() > 0) {
                verseNumber = Integer.parseInt(rv.get(0));
                bookId = Integer.parseInt(rv.get(1));
                chapterNumber = Integer.parseInt(rv.get(2));
                bookName = rv.get(3);
                verseText = rv.get(4);
                chapterCount = bibleDatabase.getChapterCount(bookId);
            }
            // A random card picks its own background, while a passed-in card uses the "imgBg"
            // index.
            backgroundIndex = appHelper.getBackgroundIndex(context);
            from = "random";
        }
        if (analytics != null) {
            analytics.logScreenView(this, "Verse card");
        }

        // Only "daily" gets the daily title; "verse" and "random" share the verse title.
        setTitle("daily".equals(from) ? R.string.verse_card_daily : R.string.verse_card_verse);
        card = findViewById(R.id.verse_card);
        ((ImageView) findViewById(R.id.verse_card_background)).setImageDrawable(appHelper.getBackground(context, backgroundIndex));
        ((TextView) findViewById(R.id.verse_card_text)).setText("\"" + verseText + "\"");
        ((TextView) findViewById(R.id.verse_card_reference)).setText(bookName + " " + chapterNumber + ":" + verseNumber);
    }

    /** Share action (android:onClick): a picture of the card goes to a chooser. */
    public void shareImage(View view) {
        if (analytics != null) {
            analytics.logEvent(context, "Verse card", "Share image", from);
        }
        // The card must be laid out already. A width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
        card.draw(new Canvas(bitmap));
        File dir = new File(getCacheDir(), "images");
        // mkdirs returns false when the folder already exists; that is expected, so its result is
        // not checked.
        dir.mkdirs();
        // The file name is fixed, so each share overwrites the previous picture.
        File file = new File(dir, "verse.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The authority has to match a FileProvider declared in the manifest whose paths cover the
        // cache folder "images". Otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/png");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_TEXT, bookName + " " + chapterNumber + ":" + verseNumber);
        // This lets the receiving app read the content URI without holding a permission of its
        // own.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, getString(R.string.share_via)));
    }

    /** Open-chapter action (android:onClick): the reader at this chapter and verse. */
    public void openChapter(View view) {
        if (analytics != null) {
            // The logged label is the "ref" extra when there is one; otherwise it is the card's
            // source.
            analytics.logEvent(context, "Verse card", "Open chapter", ref != null ? ref : from);
        }
        // Opened from the daily verse, the reader records the chapter as read and clears the
        // daily notification.
        appHelper.openVerse(this, bookName, chapterNumber, bookId, verseNumber, chapterCount, "daily".equals(from) ? 1 : 0);
    }
}
