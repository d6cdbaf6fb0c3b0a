/*
 * Shows a list of achievement items fetched from a server, with pull-to-refresh, load-more, a
 * header showing a completed/total count, and a radio group that switches between two sort
 * conditions. onCreateView builds the list, header and listeners, then calls refresh(). refresh()
 * and the load listener each start a worker thread that calls getAchieveList and post the result
 * to the handler, which runs on the main thread and replaces or appends datalist before rebinding
 * the adapter. The fields condition, pageIndex, totalPages, lastTime and the two counts are shared
 * between these paths. The counts and paging values are read back from the last loaded item.
 */
package com.tallerix.app.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerix.app.R;
import com.tallerix.app.utils.Constants;
import com.tallerix.app.adapter.GainAdapter;
import com.tallerix.app.bean.GainBean;
import com.tallerix.app.refresher.RefreshLayout;
import com.tallerix.app.ui.GainDetailActivity;
import com.tallerix.app.utils.PreferenceUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment keeps its list, paging cursor and header counts as instance state, so each instance
 * pages on its own.
 */
public class GainEmbarrassFragment extends Fragment {
    private static final String TAG = "GainEmbarrassFragment";
    /**
     * Message codes sent from the worker threads and matched in handler.handleMessage.
     */
    private static final int REFRESH_GAIN_SUCCESS = 1;
    private static final int REFRESH_GAIN_FAILED = 2;
    private static final int LOAD_GAIN_SUCCESS = 3;
    private static final int LOAD_GAIN_FAILED = 4;

    private View rootView;
    private RefreshLayout swipeRefresh;
    private ArrayList<GainBean> datalist;
    private ListView ltv;
    private GainAdapter adapter;

    private TextView tv_count;
    private RadioGroup rg;
    private RadioButton rb_hot, rb_new;

    /**
     * First visible row, saved in onLoad and restored after the appended page is bound.
     */
    private int curPosition = 0;
    /**
     * Time of the last loaded item, sent as achieveTime on load-more. refresh always sends an
     * empty value instead.
     */
    private String lastTime = "";
    /**
     * Holds one of the two values set by the radio group. The value set by rb_hot also turns on
     * page-based paging in getAchieveList and onLoad.
     */
    private String condition = "最新";
    /**
     * Page number, starting at 1. It is sent to the server only under the rb_hot condition.
     */
    private int pageIndex = 1;
    private int totalPages = 0;
    /**
     * Sent as isGetOrder only together with pageIndex, so it has effect only under the rb_hot
     * condition.
     */
    private String isGetOrder = "1";
    /**
     * Shown in the header as get/total. userGetCount is also adjusted locally by the adapter
     * callback between fetches.
     */
    private int userGetCount = 0, totalAchieveCount = 0;
    private GainAdapter.GainCallback callback;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gain_other, null);
        swipeRefresh = (RefreshLayout) rootView.findViewById(R.id.swipe_layout);

        // Four colors for the pull-to-refresh spinner.
        swipeRefresh.setColorScheme(R.color.umeng_comm_lv_header_color1, R.color.umeng_comm_lv_header_color2,
                R.color.umeng_comm_lv_header_color3, R.color.umeng_comm_lv_header_color4);
        swipeRefresh.setOnRefreshListener(mSwipeRefreshListener);
        swipeRefresh.setOnLoadListener(mSwipeLoadListener);

        datalist = new ArrayList<GainBean>();
        adapter = new GainAdapter(getActivity());
        // Type 1 adds one to the user's count and any other type subtracts one, and the header
        // updates without a new request. For example, 3/10 becomes 4/10 on type 1 and 2/10
        // otherwise.
        callback = new GainAdapter.GainCallback() {
            @Override
            public void call(int type) {
                if (type == 1) {
                    userGetCount += 1;
                    refreshHeader(userGetCount, totalAchieveCount);
                } else {
                    userGetCount -= 1;
                    refreshHeader(userGetCount, totalAchieveCount);
                }
            }
        };
        adapter.setCallback(callback);
        ltv = (ListView) rootView.findViewById(R.id.ltv);
        // A transparent selector hides the default press highlight on rows.
        ltv.setSelector(new ColorDrawable(Color.TRANSPARENT));
        ltv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), GainDetailActivity.class);
                // position is shifted by one because of the header view
                GainBean bean = datalist.get(position - 1);
                // These extra keys are what GainDetailActivity receives. The list screen always
                // passes pagerIndex 0.
                intent.putExtra("achieveId", bean.getGainId());
                intent.putExtra("achieveTitle", bean.getTitle());
                intent.putExtra("isCollected", bean.getIsCollected());
                intent.putExtra("achieveImage", bean.getImg());
                intent.putExtra("achieveContent", bean.getCnt());
                intent.putExtra("replyCount", bean.getTucaoNum());
                intent.putExtra("getCount", bean.getFinishNum());
                intent.putExtra("pagerIndex", 0);
                startActivity(intent);
            }
        });
        // The header holds the count text and the sort radio group. The footer is added below as
        // non-selectable.
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.headerview_gain_other, null);
        View footer = LayoutInflater.from(getActivity()).inflate(R.layout.footer_find, null);
        tv_count = (TextView) header.findViewById(R.id.tv_count);

        rg = (RadioGroup) header.findViewById(R.id.rg);
        rb_hot = (RadioButton) header.findViewById(R.id.rb_hot);
        rb_new = (RadioButton) header.findViewById(R.id.rb_new);
        // Each switch sets the new condition, swaps the two button backgrounds, and reloads from
        // the first page.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_hot) {
                    condition = "最热";
                    rb_hot.setBackgroundResource(R.drawable.bg_btn_gain_newest);
                    rb_new.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_f7f7f7)));
                    refresh();
                } else if (checkedId == R.id.rb_new) {
                    condition = "最新";
                    rb_hot.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_f7f7f7)));
                    rb_new.setBackgroundResource(R.drawable.bg_btn_gain_newest);
                    refresh();
                }
            }
        });
        // The header and footer are added here, before the adapter is first set in the handler,
        // which older ListView versions require.
        ltv.addHeaderView(header);
        ltv.addFooterView(footer, null, false);

        // Starts the first load as soon as the view is created.
        refresh();
        return rootView;
    }

    /**
     * Reloads the first page: it shows the spinner, fetches on a new thread with an empty
     * achieveTime and page "1", and posts success or failure to the handler. pageIndex is reset to
     * 1 only under the rb_hot condition.
     */
    public void refresh() {
        swipeRefresh.setRefreshing(true);
        if(condition.equals("最热")){
            pageIndex = 1;
        }
        // The user id is read before the thread starts, so the worker uses only this captured
        // string and never touches the fragment's context.
        final String userId = PreferenceUtils.getInstance(getActivity()).getSettingUserId();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<GainBean> data = getAchieveList(userId, "", "糗事", condition, "1", isGetOrder);
                // A null result from getAchieveList means the request or parsing failed.
                if (null == data) {
                    handler.sendEmptyMessage(REFRESH_GAIN_FAILED);
                    return;
                } else {
                    Message msg = new Message();
                    msg.obj = data;
                    msg.what = REFRESH_GAIN_SUCCESS;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A result that arrives after the fragment has been detached is dropped, because there
            // is no activity for the toast or the views.
            if (getActivity() == null) {
                return;
            }
            if (msg.what == REFRESH_GAIN_FAILED) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(getActivity(), "数据获取失败，请重试!", Toast.LENGTH_SHORT).show();
            } else if (msg.what == REFRESH_GAIN_SUCCESS) {
                swipeRefresh.setRefreshing(false);
                // A refresh replaces the whole list rather than appending to it.
                datalist.clear();
                datalist.addAll((ArrayList<GainBean>) msg.obj);
                // Every bean carries the same page-wide values copied by getAchieveList, so the
                // last item supplies the cursor, counts and total pages. On an empty result, the
                // previous values and header stay as they were.
                if (datalist.size() > 0) {
                    lastTime = datalist.get(datalist.size() - 1).getTime();
                    userGetCount = datalist.get(datalist.size() - 1).getGetCount();
                    totalAchieveCount = datalist.get(datalist.size() - 1).getAchieveCount();
                    totalPages = datalist.get(datalist.size() - 1).getTotalPages();
                    refreshHeader(userGetCount, totalAchieveCount);
                }
                adapter.bindData(datalist);
                adapter.notifyDataSetChanged();
                // The adapter is set again on every refresh, which puts the list back at the top.
                ltv.setAdapter(adapter);
            } else if (msg.what == LOAD_GAIN_FAILED) {
                swipeRefresh.setLoading(false);
                // The failed page is asked for again on the next load.
                pageIndex--;
            } else if (msg.what == LOAD_GAIN_SUCCESS) {
                // Stops the load-more indicator before looking at the result.
                swipeRefresh.setLoading(false);
                ArrayList<GainBean> list = (ArrayList<GainBean>) msg.obj;
                // An empty page leaves the list and lastTime unchanged, but pageIndex keeps its
                // increment.
                if (list.size() > 0) {
                    datalist.addAll(list);

                    if (datalist.size() > 0) {
                        lastTime = datalist.get(datalist.size() - 1).getTime();
                        totalPages = datalist.get(datalist.size() - 1).getTotalPages();
                    }

                    adapter.bindData(datalist);
                    adapter.notifyDataSetChanged();
                    ltv.setAdapter(adapter);
                    // Setting the adapter again jumps back to the top, so the row saved in onLoad
                    // is restored here.
                    ltv.setSelection(curPosition);
                }
            }
        }
    };

    private SwipeRefreshLayout.OnRefreshListener mSwipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refresh();
        }
    };

    private RefreshLayout.OnLoadListener mSwipeLoadListener = new RefreshLayout.OnLoadListener() {
        @Override
        public void onLoad() {
            curPosition = ltv.getFirstVisiblePosition();
            // Load-more stops only under the rb_hot condition once pageIndex reaches totalPages;
            // for example, page 3 of 3 stops here. Under the other condition it always requests
            // more, using lastTime as the cursor.
            if (pageIndex >= totalPages&&condition.equals("最热")) {
                swipeRefresh.setLoading(false);
                return;
            } else {
                // Incremented before the request is made, and taken back if it fails.
                pageIndex++;
            }
            final String userId = PreferenceUtils.getInstance(getActivity()).getSettingUserId();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // pageIndex is read when the thread runs, after the increment above.
                    List<GainBean> data = getAchieveList(userId, lastTime, "糗事", condition, String.valueOf(pageIndex), isGetOrder);
                    if (null == data) {
                        handler.sendEmptyMessage(LOAD_GAIN_FAILED);
                        return;
                    } else {
                        Message msg = new Message();
                        msg.obj = data;
                        msg.what = LOAD_GAIN_SUCCESS;
                        handler.sendMessage(msg);
                    }
                }
            }).start();
        }
    };

    @SuppressLint("InflateParams")
    public void refreshHeader(int getCount, int achieveCount) {
        // The header reads "已完成（get/total）". The parameters are passed in rather than read from
        // the fields.
        tv_count.setText("已完成（" + getCount + "/" + achieveCount + "）");
    }

    /**
     * Static and synchronized, so refresh and load threads from any instance send only one request
     * at a time. Returns null on a non-200 status or on any caught exception, a missing
     * "achieveList" included.
     */
    private static synchronized List<GainBean> getAchieveList(String userId, String achieveTime, String achieveType, String condition, String pageIndex, String isGetOrder) {
        List<GainBean> list = null;
        String url = Constants.HOST + "/WeBoth/action/AchieveListAction.php";
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // achieveTime is always sent; it is empty on refresh and the last item's time on
        // load-more.
        params.add(new BasicNameValuePair("achieveTime", achieveTime));
        if (achieveType != null) {
            params.add(new BasicNameValuePair("achieveType", achieveType));
        }
        params.add(new BasicNameValuePair("userId", userId));
        params.add(new BasicNameValuePair("condition", condition));
        // The page parameters are sent only under the rb_hot condition, matching the page check in
        // onLoad.
        if (condition.equals("最热")) {
            params.add(new BasicNameValuePair("pageIndex", pageIndex));
            params.add(new BasicNameValuePair("isGetOrder", isGetOrder));
        }

        HttpPost method = new HttpPost(url);
        HttpClient httpClient = new DefaultHttpClient();
        try {
            if (params != null) {
                // The form is encoded as UTF-8 so the non-ASCII condition and type values reach
                // the server intact.
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
                method.setEntity(entity);
            }
            HttpResponse response = httpClient.execute(method);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                JSONObject jsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));
                if (jsonObject != null) {
                    list = new ArrayList<GainBean>();
                    Log.i(TAG, jsonObject.toString());
                    // These page-level values default to 0 when missing, and they are copied onto
                    // each bean so the handler can read them from any item.
                    int userGetCount = jsonObject.optInt("userGetCount");
                    int totalAchieveCount = jsonObject.optInt("totalAchieveCount");
                    int index = jsonObject.optInt("pageIndex");
                    int totalPages = jsonObject.optInt("totalPage");
                    JSONArray datas = jsonObject.getJSONArray("achieveList");
                    for (int i = 0; i < datas.length(); i++) {
                        JSONObject json = datas.getJSONObject(i);
                        GainBean bean = new GainBean();
                        bean.setGetCount(userGetCount);
                        bean.setAchieveCount(totalAchieveCount);
                        bean.setPageIndex(index);
                        bean.setTotalPages(totalPages);
                        bean.setId(json.optString("achieveUser"));
                        bean.setName(json.optString("userName"));
                        bean.setGainId(json.optString("achieveId"));
                        bean.setTitle(json.optString("achieveTitle"));
                        bean.setImg(json.optString("achieveImage"));
                        bean.setCnt(json.optString("achieveContent"));
                        bean.setTucaoNum(json.optString("mesgCount"));
                        bean.setFinishNum(json.optString("getCount"));
                        bean.setTime(json.optString("achieveTime"));
                        // An isGet of "0" means collected but not got, and "1" means got and
                        // collected. Any other value, including the empty string optString returns
                        // for a missing key, means neither.
                        if (json.optString("isGet").equals("0")) {
                            bean.setIsGet(false);
                            bean.setIsCollected(true);
                        } else if (json.optString("isGet").equals("1")) {
                            bean.setIsGet(true);
                            bean.setIsCollected(true);
                        } else {
                            bean.setIsGet(false);
                            bean.setIsCollected(false);
                        }
                        list.add(bean);
                    }
                    // An empty achieveList gives an empty list, which the handler treats as a
                    // success with no items.
                    return list;
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON error part way through the loop discards the partly filled list, so callers
            // see a failure rather than a short page.
            list = null;
        }
        // On a non-200 status, list is never assigned, so null is returned.
        return list;
    }
}
