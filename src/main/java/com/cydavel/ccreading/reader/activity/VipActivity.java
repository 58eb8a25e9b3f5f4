/*
 * Lets the user pick a VIP term and an auto-renew option and then buy VIP, and also loads a list
 * of free VIP books shown across two pager pages. onCreate wires the listeners that keep months
 * and autoBuy current, and buyVip reads those fields to build its request. Each network call runs
 * a task on a new thread, and the result comes back through a Handler: purchaseHandler for the
 * purchase and bookListHandler for the book list. Both handlers take what == 1 as a JSON response
 * string in obj and treat head.flag "0" as success.
 */
package com.cydavel.ccreading.reader.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreader.data.AccountManager;
import com.cydavel.ccreading.reader.task.VipFreeBooksTask;
import com.cydavel.ccreading.reader.task.BuyVipTask;
import com.cydavel.ccreading.reader.data.BookInfo;
import com.cydavel.ccreading.reader.fragment.VipBookPageFragment;
import com.cydavel.codelib.crypto.hash.SignUtils;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VipActivity extends BaseContextActivity implements View.OnClickListener {
    /**
     * Shows the coin cost of the selected term; it is rewritten whenever the term radio group
     * changes.
     */
    private TextView moneyText;
    /**
     * Number of months to buy, set to 1, 3, 6 or 12 by the term radio group and read by buyVip for
     * both the num parameter and the signature.
     */
    private int months = 1;
    /**
     * Sent as "1" or "0" in the purchase request; it follows the auto-renew checkbox only through
     * that checkbox's change listener.
     */
    private boolean autoBuy = true;

    /**
     * The Handler is built while the activity is constructed on the main thread, so handleMessage
     * runs there and can show Toasts for the background task.
     */
    Handler purchaseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what == 1 carries a response body; any other code is reported as a network
            // error without reading obj.
            switch (msg.what) {
                case 1:
                    try {
                        JSONObject data = new JSONObject((String) msg.obj);
                        JSONObject head = data.getJSONObject("head");
                        // A flag of "0" means the purchase succeeded; any other flag shows the
                        // server's desc text instead.
                        if (head.getString("flag").equals("0")) {
                            Toast.makeText(VipActivity.this, "VIP购买成功！", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(VipActivity.this, head.getString("desc"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        // Reached when the body is not JSON or lacks head, flag or desc; the user
                        // sees a generic data-error message.
                        e.printStackTrace();
                        Toast.makeText(VipActivity.this, "VIP购买返回数据错误！", Toast.LENGTH_LONG).show();
                    }
                    break;

                default:
                    Toast.makeText(VipActivity.this, "网络错误！", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    private ViewPager bookPager;
    private RadioButton page1Button, page2Button;
    private Fragment[] fragments;

    /**
     * Receives the free-book list from VipFreeBooksTask on the main thread and fills the two pager
     * fragments created in onCreate.
     */
    Handler bookListHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    try {
                        JSONObject data = new JSONObject((String) msg.obj);
                        JSONObject head = data.getJSONObject("head");
                        // A non-"0" flag is ignored silently, so the book section keeps its
                        // current state.
                        if (head.getString("flag").equals("0")) {
                            // 处理数据
                            JSONArray results = data.getJSONObject("content").getJSONArray("result");
                            // Each successful response replaces the whole list rather than
                            // appending to it.
                            books = new ArrayList<BookInfo>();
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject bookObj = results.getJSONObject(i);
                                BookInfo book = new BookInfo();
                                book.setBookId(bookObj.getString("bookId"));
                                book.setCoverName(bookObj.getString("coverName"));
                                books.add(book);
                            }

                            // 显示数据
                            if (books.size() > 4) {
                                // The section is made visible only when there are more than four
                                // books. With 7 books, fragment 0 gets indices 0–3 and fragment 1
                                // gets 4–6; with 4 or fewer, nothing is shown. The sublists are
                                // copied into new lists, so the fragments do not hold views of
                                // books.
                                bookLayout.setVisibility(View.VISIBLE);
                                ((VipBookPageFragment) fragments[0]).setBooks(new ArrayList<BookInfo>(books.subList(0, 4)));
                                ((VipBookPageFragment) fragments[1]).setBooks(new ArrayList<BookInfo>(books.subList(4, books.size())));
                            }
                        }
                    } catch (JSONException e) {
                        // Parse failures are only logged; no message is shown to the user.
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Last parsed book list, replaced on each successful response.
     */
    private ArrayList<BookInfo> books;
    /**
     * Container for the book pager; the handler makes it visible once enough books have arrived.
     */
    private View bookLayout;

    /**
     * The signature is computed over the channel id, a fixed string and months. A change to the
     * num parameter therefore also needs a matching change to the signed string.
     */
    private void buyVip() {
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
        String cdid = ChannelUtils.getValue(this, "Dream_Reader_CHANNELID");
        params.put("CDId", cdid);
        params.put("num", months + "");
        params.put("vipAutoBuy", autoBuy ? "1" : "0");
        params.put("sign", SignUtils.sign(cdid + "SIGN_SALT_PLACEHOLDER" + months));
        // The task runs off the main thread and reports back only through purchaseHandler.
        new Thread(new BuyVipTask(this, purchaseHandler, params)).start();
    }

    /**
     * Requests the free VIP books for this channel; the response reaches bookListHandler.
     */
    private void loadVipBooks() {
        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<String, String>();
        String cdid = ChannelUtils.getValue(this, "Dream_Reader_CHANNELID");
        params.put("CDId", cdid);
        new Thread(new VipFreeBooksTask(this, bookListHandler, params)).start();
    }

    @Override
    public void onClick(View v) {
        // Back closes the screen and the buy button starts a purchase; other ids are ignored.
        switch (v.getId()) {
            case R.id.header_back:
                finish();
                break;

            case R.id.vip_buy_tv:
                buyVip();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vip_activity);

        // header
        findViewById(R.id.header_back).setOnClickListener(this);
        TextView titleText = (TextView) findViewById(R.id.header_title);
        titleText.setText("VIP购买");


        // Cached so the term listener can update the price text without another lookup.
        moneyText = ((TextView) findViewById(R.id.money_consumption_tv));
        ((RadioGroup) findViewById(R.id.vip_term_rg)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each term sets months and shows 1000 coins per month; for example, the 6-month
                // button shows "6000枚". Unknown ids leave months and the text unchanged.
                switch (checkedId) {
                    case R.id.vip_1_month_rb:
                        months = 1;
                        moneyText.setText(1000 * 1 + "枚");
                        break;

                    case R.id.vip_3_month_rb:
                        months = 3;
                        moneyText.setText(1000 * 3 + "枚");
                        break;

                    case R.id.vip_6_month_rb:
                        months = 6;
                        moneyText.setText(1000 * 6 + "枚");
                        break;

                    case R.id.vip_1_year_rb:
                        months = 12;
                        moneyText.setText(1000 * 12 + "枚");
                        break;
                    default:
                        break;
                }
            }

        });

        final CheckBox autoBox = (CheckBox) findViewById(R.id.vip_auto_cb);

        // Only users whose VIP level is above 0 get the checkbox preset from their stored
        // auto-renewal flag; other users keep the layout's default state.
        if (AccountManager.getInstance(getApplicationContext()).getUserInfo().getInt("feature_vip_level") > 0) {
            autoBox.setChecked(AccountManager.getInstance(this).getUserInfo().getBoolean("feature_vip_auto_renewal"));
        }
        autoBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This is the only place autoBuy changes after construction.
                autoBuy = isChecked;
            }

        });

        findViewById(R.id.vip_buy_tv).setOnClickListener(this);

        bookLayout = findViewById(R.id.vip_book_lay);
        // Both fragments are created once and kept in the array; the adapter returns these same
        // instances, and bookListHandler casts them to fill in their books.
        fragments = new Fragment[]{new VipBookPageFragment(null), new VipBookPageFragment(null)};
        bookPager = (ViewPager) findViewById(R.id.vip_book_pager);

        // The pager always has fragments.length pages, which is 2 here.
        bookPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }
        });

        // Keeps the page radio buttons in step with swipes. It uses page1Button and page2Button,
        // which are assigned near the end of onCreate.
        bookPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        page1Button.setChecked(true);
                        break;

                    case 1:
                        page2Button.setChecked(true);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        ((RadioGroup) findViewById(R.id.vip_book_pager_rg)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The other direction of the sync: checking a page button moves the pager to that
                // page.
                switch (checkedId) {
                    case R.id.vip_page_1_rb:
                        bookPager.setCurrentItem(0);
                        break;

                    case R.id.vip_page_2_rb:
                        bookPager.setCurrentItem(1);
                        break;
                    default:
                        break;
                }
            }

        });
        // Assigned after both listeners are registered; those listeners read these fields only
        // when they fire later.
        page1Button = (RadioButton) findViewById(R.id.vip_page_1_rb);
        page2Button = (RadioButton) findViewById(R.id.vip_page_2_rb);

        // Called last, so that fragments and bookLayout already exist when bookListHandler runs.
        loadVipBooks();
    }

    @Override
    protected void onPause() {
        // Only delegates to the superclass.
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Only delegates to the superclass.
        super.onResume();
    }

}
