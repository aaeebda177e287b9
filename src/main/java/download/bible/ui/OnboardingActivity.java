/*
 * Builds a swipeable introduction whose pages depend on which permissions the launching intent
 * reports as missing and on stored preferences. onCreate collects page indexes, hands them to the
 * pager adapter and links the tab strip. The page-change listener then relabels the next button,
 * and the button's listener either advances a page or, on the last page, opens the next screen.
 * onResume applies the stored font scale.
 */
package download.bible.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import download.bible.BaseActivity;
import download.bible.R;
import adapters.IntroPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class OnboardingActivity extends BaseActivity {

    /**
     * Filled from the launch extras. With no extras every grant counts as missing, while isChinese
     * and isXiaomi stay false, so pages 4 and 5 are never added.
     */
    private boolean hasLocationPerm, hasStatePerm, hasOverlayPerm, hasChinesePerm, hasXiaomiPerm;
    private Button nextButton;
    private ViewPager pager;
    /**
     * pageCount caches the adapter count for both listeners. findValue and stateValue gate the
     * permission pages; they stay 0 when prefs is null, which leaves out pages 1 to 3.
     */
    private int pageCount, fontSize, findValue, stateValue;
    private boolean isChinese = false;
    private boolean isXiaomi = false;
    private List<Integer> pages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.arose_through);

        appHelper.setupWindow(context, getWindow());

        if (analytics != null) {
            analytics.logScreenView(this, "Intro");
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (!extras.isEmpty()) {
                hasLocationPerm = extras.getBoolean("Perm_Location");
                hasStatePerm = extras.getBoolean("Perm_State");
                hasOverlayPerm = extras.getBoolean("Perm_Overlay");
                hasChinesePerm = extras.getBoolean("Perm_Chinese");
                hasXiaomiPerm = extras.getBoolean("Perm_Xiaomi");
                isChinese = extras.getBoolean("Is_Chinese");
                isXiaomi = extras.getBoolean("Is_Xiaomi");
            }
        }

        if (prefs != null) {

            findValue = prefs.getInt("find", Integer.parseInt(getString(R.string.dfyemrExchan)));
            stateValue = prefs.getInt("state", Integer.parseInt(getString(R.string.hvineyarJosep)));
            fontSize = prefs.getInt("fontSize", Integer.parseInt(context.getString(R.string.dnestsObededo)));
        }

        // Page indexes for the adapter; the middle pages appear only for permissions still missing.
        pages.add(0);

        // The location page needs both a missing grant and the stored find value equal to 1.
        if (!hasLocationPerm && findValue == 1) {
            pages.add(1);
        }

        if (!hasStatePerm && stateValue == 1) {
            pages.add(2);
        }

        // The overlay page is gated by stateValue, the same value as the page above, so a state of
        // 1 can add both page 2 and page 3.
        if (!hasOverlayPerm && stateValue == 1) {
            pages.add(3);
        }

        if (isChinese && !hasChinesePerm) {
            pages.add(4);
        }

        if (isXiaomi && !hasXiaomiPerm) {
            pages.add(5);
        }

        pages.add(6);

        pager = findViewById(R.id.kexbcNachor);
        TabLayout tabLayout = findViewById(R.id.tabs);
        nextButton = findViewById(R.id.button);

        // Example: with every grant present the list is [0, 6], pageCount becomes 2 and the second
        // page is the last.
        IntroPagerAdapter introPagerAdapter = new IntroPagerAdapter(getSupportFragmentManager(), 1, pages);
        pager.setAdapter(introPagerAdapter);

        tabLayout.setupWithViewPager(pager);
        pageCount = introPagerAdapter.getCount();

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A tap leaves for IntroActivity only when the button already shows the finishing
                // label and the pager sits on its last page. The advance below still runs after
                // that.
                if (nextButton.getText().toString().equals(getResources().getString(R.string.gsaidEntere))) {
                    if ((pager.getCurrentItem() + 1) == pageCount) {
                        appHelper.openActivity(context, "IntroActivity");
                    }
                }

                if (pager.getCurrentItem() < pageCount) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The label changes only on selection, so the first page keeps the layout's
                // initial text until the user moves.
                if (position == pageCount - 1) {
                    nextButton.setText(R.string.gsaidEntere);
                } else {
                    nextButton.setText(R.string.kcmarqDaily);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Builds the scale by appending fontSize's digits to "1.": 2 gives "1.2f", parsed to 1.2,
        // and 15 gives 1.15. parseFloat accepts the trailing f suffix.
        String textSize = "1." + fontSize + "f";
        appHelper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(textSize));
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
