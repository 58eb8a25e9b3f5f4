/*
 * Shows the user's purchase records as a paged list with pull-up loading. loadRecords sends the
 * current pageNum with a page size of 10 to PurchaseRecordTask on a new thread. responseHandler
 * parses each reply on the main thread, appends the rows to the shared records list and advances
 * pageNum. RecordAdapter reads that same list by reference and picks one of two row layouts from
 * each record's goodsType.
 */
package com.cydavel.ccreading.reader.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.cydavel.app.BaseContextActivity;
import com.cydavel.ccreader.R;
import com.cydavel.ccreader.codelib.io.ChannelUtils;
import com.cydavel.ccreading.reader.task.PurchaseRecordTask;
import com.cydavel.ccreading.reader.utils.LogUtil;
import com.cydavel.ccreading.reader.view.MyListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XiaofeiRecordActivity extends BaseContextActivity implements View.OnClickListener {

    /**
     * Hosts the record rows; its empty view is shown while records has no items.
     */
    private MyListView listView;
    private RecordAdapter adapter;

    /**
     * 1-based number of the next page to request; it advances only after a page has been fully
     * parsed and appended.
     */
    private int pageNum = 1;

    private PullToRefreshScrollView pullRefresh;
    /**
     * The same list object is handed to RecordAdapter in onCreate, so rows appended here appear
     * after notifyDataSetChanged.
     */
    private ArrayList<RecordItem> records = new ArrayList<RecordItem>();

    /**
     * Every call asks for the page in pageNum, 10 rows at a time, across all goods types; the
     * reply goes to responseHandler.
     */
    private void loadRecords() {
        ConcurrentHashMap<String, String> param = new ConcurrentHashMap<String, String>();
        String cdid = ChannelUtils.getValue(this, "Dream_Reader_CHANNELID");
        param.put("CDId", cdid);
        param.put("pageNum", pageNum + "");
        param.put("pageSize", "10");
        param.put("goodsType", "0");// 0表示全部分类,2-订阅，4-VIP，6-打赏
        new Thread(new PurchaseRecordTask(this, responseHandler, param)).start();
    }

    /**
     * Builds two kinds of rows over the shared records list, using view holders stored as view
     * tags.
     */
    class RecordAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;
        private List<RecordItem> records;

        public RecordAdapter(ArrayList<RecordItem> records, Context context) {
            this.records = records;
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Declaring two types makes the list recycle a convertView only into a row of the same
         * type, which the getTag casts in getView rely on.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {

            // goodsType 0 uses the main layout; any other value uses the sub layout.
            if (records.get(position).goodsType == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RecordItem item = records.get(position);
            MainItemHolder holderMain = null;
            SubItemHolder holderSub = null;

            switch (getItemViewType(position)) {
                case 0:
                    if (convertView == null) {
                        convertView = LayoutInflater.from(context).inflate(R.layout.xiaofeirecord_list_main_item, null);
                        holderMain = new MainItemHolder();
                        holderMain.productName = (TextView) convertView.findViewById(R.id.tv_xiaofeirecord_productname);
                        holderMain.allCount = (TextView) convertView.findViewById(R.id.tv_xiaofeirecord_allcount);
                        holderMain.type = (TextView) convertView.findViewById(R.id.tv_xiaofeirecord_type);
                        convertView.setTag(holderMain);
                    } else {
                        holderMain = (MainItemHolder) convertView.getTag();
                    }
                    // Main rows show the recordId as the product name, and their count and type
                    // texts are fixed strings.
                    holderMain.productName.setText(records.get(position).recordId);
                    holderMain.allCount.setText("已订阅25章");
                    holderMain.type.setText("订阅");
                    break;
                case 1:

                    if (convertView == null) {
                        convertView = LayoutInflater.from(context).inflate(R.layout.xiaofeirecord_list_sub_item, null);
                        holderSub = new SubItemHolder();
                        holderSub.productName = (TextView) convertView.findViewById(R.id.tv_xiaofeirecord_productname);
                        holderSub.lxbNum = (TextView) convertView.findViewById(R.id.tv_xiaofeirecord_lxbnum);
                        holderSub.type = (TextView) convertView.findViewById(R.id.tv_xiaofeirecord_type);
                        holderSub.date = (TextView) convertView.findViewById(R.id.tv_xiaofeirecord_date);
                        convertView.setTag(holderSub);
                    } else {
                        holderSub = (SubItemHolder) convertView.getTag();
                    }
                    holderSub.productName.setText(item.bookName);
                    holderSub.lxbNum.setText(records.get(position).fee + "虫币");
                    String type = null;
                    // Codes 2, 4 and 6 get category labels and other codes show "未知". Code 0 never
                    // reaches this switch, because such rows take the main layout.
                    switch (records.get(position).goodsType) {
                        case 0:
                            type = "全部";
                            break;
                        case 2:
                            type = "订阅";
                            break;
                        case 4:
                            type = "VIP";
                            break;
                        case 6:
                            type = "打赏";
                            break;

                        default:
                            type = "未知";
                            break;
                    }
                    holderSub.type.setText(type);

                    // dealTime is read as epoch milliseconds and formatted in the device time
                    // zone; "0", for example, prints 1970-01-01 shifted by the local offset. A
                    // non-numeric value throws NumberFormatException, which nothing here catches.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = new Date(Long.parseLong(item.dealTime));
                    String dateStr = format.format(date);
                    holderSub.date.setText(dateStr);
                    break;
            }
            // Backgrounds alternate by position, with even rows darker. They are set on every call
            // because a recycled view keeps its previous color.
            if (position % 2 == 0) {
                convertView.setBackgroundColor(Color.parseColor("#eeeeee"));
            } else {
                convertView.setBackgroundColor(Color.parseColor("#f7f7f7"));
            }
            return convertView;
        }

        class MainItemHolder {
            TextView productName;
            TextView allCount;
            TextView type;
        }

        class SubItemHolder {
            TextView productName;

            TextView lxbNum;

            TextView type;

            TextView date;
        }
    }

    // handler
    private Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.log("查看" + ((String) msg.obj));
            // what == 1 carries the JSON body; any other code is treated as a connection failure,
            // and the user is told to pull up to retry.
            switch (msg.what) {
                case 1:
                    try {
                        JSONObject data = new JSONObject((String) msg.obj);
                        JSONObject head = data.getJSONObject("head");
                        if (head.getString("flag").equals("0")) {
                            JSONObject content = data.getJSONObject("content");
                            // 处理数据
                            if (pageNum <= content.getInt("pageTotal")) {
                                // This local name hides the records field, which is why the append
                                // below names the field through the outer instance.
                                JSONArray records = content.getJSONArray("list");
                                ArrayList<RecordItem> page = new ArrayList<RecordItem>();
                                for (int i = 0; i < records.length(); i++) {
                                    JSONObject record = records.getJSONObject(i);
                                    JSONObject bookinfo = record.getJSONObject("bookinfo");
                                    RecordItem item = new RecordItem();
                                    item.bookName = bookinfo.getString("bookname");
                                    item.recordId = record.getString("dealRecordid");
                                    item.dealTime = record.getString("dealTime");
                                    item.fee = record.getString("fee");
                                    item.goodsType = record.getInt("goodsType");
                                    page.add(item);

                                }
                                XiaofeiRecordActivity.this.records.addAll(page);
                                // 显示数据
                                listView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                                // Advanced only after the whole page has parsed. A JSONException
                                // partway through adds none of its rows and repeats this page
                                // number on the next pull.
                                pageNum++;
                            } else {
                                if (pullRefresh.isRefreshing())
                                    Toast.makeText(XiaofeiRecordActivity.this, "无更多数据啦!", Toast.LENGTH_SHORT).show();
                            }


                        } else {
                            // Leaves records and pageNum untouched, so the next pull asks for the
                            // same page again.
                            adapter.notifyDataSetChanged();
                            //只进行提示
                            Toast.makeText(XiaofeiRecordActivity.this, head.getString("desc"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        //只进行提示
                        adapter.notifyDataSetChanged();
                        Toast.makeText(XiaofeiRecordActivity.this, "数据解析错误或后台无数据,请稍后再试!", Toast.LENGTH_SHORT).show();
                    }
                    // Stops the pull indicator after every what == 1 reply, whether it succeeded,
                    // reported a server error or failed to parse.
                    pullRefresh.onRefreshComplete();
                    break;
                default:
                    adapter.notifyDataSetChanged();
                    pullRefresh.onRefreshComplete();
                    Toast.makeText(XiaofeiRecordActivity.this, "网络连接失败，可上拉刷新重试!", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_back:
                finish();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xiaofeirecord_activity);

        // header
        findViewById(R.id.header_back).setOnClickListener(this);

        TextView titleText = (TextView) findViewById(R.id.header_title);
        titleText.setText("消费记录");

        listView = (MyListView) findViewById(R.id.xiaofeirecord_usage_list);
        // Shown by the list view whenever the adapter reports zero rows, including before the
        // first reply arrives.
        listView.setEmptyView(findViewById(R.id.empty_read_record));
        adapter = new RecordAdapter(records, this);
        listView.setAdapter(adapter);

        pullRefresh = (PullToRefreshScrollView) findViewById(R.id.xiaofeirecord_usage_pull_refresh_list);
        // Only pulling up from the bottom triggers a refresh, and each refresh calls loadRecords
        // for the next page.
        pullRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        pullRefresh.getLoadingLayoutProxy().setPullLabel("上拉加载更多");
        pullRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadRecords();
            }

        });
        // Loads page 1 as soon as the screen opens.
        loadRecords();
    }

    /**
     * 消费实体封装类
     */
    class RecordItem {
        /**
         * Record id from the response; main-layout rows display it as the product name.
         */
        String recordId;

        /**
         * Category code from the response. It selects the row layout and, for sub rows, the label
         * shown.
         */
        int goodsType;

        /**
         * Amount kept as the raw response string and shown with a currency suffix.
         */
        String fee;

        /**
         * Epoch-millisecond string that getView parses and formats.
         */
        String dealTime;

        String bookName;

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
