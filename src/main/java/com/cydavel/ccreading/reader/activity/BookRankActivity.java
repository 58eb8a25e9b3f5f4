/*
 * Shows a ranking screen with three tabs in order: weekly, monthly and overall. Each tab's content
 * comes from a RankTabContentFactory given the "port" and "sexType" intent extras and a period
 * code of "w", "m" or "z". One Volley request queue and an ImageLoader with an LRU cache are built
 * once in setupTabs and shared by all three factories. The title comes from the "title" extra, and
 * the back button finishes the activity.
 */
package com.cydavel.ccreading.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;
import com.cydavel.ccreading.reader.utils.DensityUtils;
import com.cydavel.ccreading.reader.data.ApiConfig;
import com.cydavel.ccreading.reader.utils.ImageLruCache;
import com.cydavel.ccreading.reader.utils.RankTabContentFactory;

public class BookRankActivity extends BaseContextActivity implements
        View.OnClickListener {
    private TabHost tabHost = null;
    private String title;
    private TextView titleText;
    private String port;
    private String sexType;
    private Button backButton;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_rank);
        setupTabs();

    }

    /**
     * Width 0 with weight 1 makes the three tab labels share the row equally; the 40 dp height is
     * converted to pixels for this screen.
     */
    private TextView createTabIndicator(String title, int backgroundResId) {
        TextView textView = new TextView(this);
        textView.setBackgroundDrawable(getResources().getDrawable(backgroundResId));
        textView.setText(title);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(getResources()
                .getColor(R.color.white_press_gray_normall));
        textView.setLayoutParams(new LinearLayout.LayoutParams(0,
                DensityUtils.dip2px(this, 40), 1));
        return textView;
    }

    private void setupTabs() {

        Intent i = getIntent();
        title = i.getStringExtra("title");
        port = i.getStringExtra("port");
        sexType = i.getStringExtra("sexType");
        tabHost = (TabHost) findViewById(R.id.tabHost_rank);
        // setup() must come before addTab when a TabHost is found by id rather than supplied by a
        // TabActivity.
        tabHost.setup();
        titleText = (TextView) findViewById(R.id.rank_title_text);
        titleText.setText(title);
        backButton = (Button) findViewById(R.id.activity_rank_back);
        backButton.setOnClickListener(this);

        // One queue and image cache serve all three tabs, so images loaded for one ranking can be
        // reused by the others.
        requestQueue = Volley
                .newRequestQueue(BookRankActivity.this);
        imageLoader = new ImageLoader(requestQueue,
                new ImageLruCache());

        // Each index adds exactly one tab, tagged "tab0" to "tab2". The order of the addTab calls
        // sets the tab order, and the first tab added, weekly, is shown first.
        for (int index = 0; index < 3; ++index) {
            if (index == 0) {
                TabSpec weekTabSpe = tabHost.newTabSpec("tab" + index)
                        .setIndicator(
                                createTabIndicator("周榜",
                                        R.drawable.book_rank_selector)).setContent(
                                new RankTabContentFactory(BookRankActivity.this, imageLoader, port,
                                        sexType, "w"));
                tabHost.addTab(weekTabSpe);
            }
            if (index == 1) {
                TabSpec monthTabSpe = tabHost.newTabSpec("tab" + index)
                        .setIndicator(
                                createTabIndicator("月榜",
                                        R.drawable.book_rank_selector)).setContent(
                                new RankTabContentFactory(BookRankActivity.this, imageLoader, port,
                                        sexType, "m"));
                tabHost.addTab(monthTabSpe);
            }
            if (index == 2) {
                TabSpec allTabSpe = tabHost.newTabSpec("tab" + index)
                        .setIndicator(
                                createTabIndicator("总榜",
                                        R.drawable.book_rank_selector)).setContent(
                                new RankTabContentFactory(BookRankActivity.this, imageLoader, port,
                                        sexType, "z"));
                tabHost.addTab(allTabSpe);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The back button is the only view registered with this listener.
        switch (v.getId()) {
            case R.id.activity_rank_back:
                finish();
                break;
        }
    }
}
