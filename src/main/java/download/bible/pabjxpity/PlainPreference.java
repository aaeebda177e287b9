/*
 * Preference subclass that adds nothing, offering the three usual constructors used from code and
 * from layout inflation.
 */
package download.bible.pabjxpity;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class PlainPreference extends Preference {
	public PlainPreference(Context context) {
		super(context);
	}

	public PlainPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PlainPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
