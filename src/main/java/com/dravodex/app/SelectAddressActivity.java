/*
 * Shows the user's saved delivery addresses and lets one be picked or edited. fetchAddressList
 * posts type "queryaddrlist" with the user's phone to ReceiveaddrService, parses the "data" array
 * into Item objects and loads them into the UserListAdapter. onStart calls it, so the list reloads
 * whenever the screen returns from ReviseAddressActivity or NewAddressActivity. Tapping a row
 * opens an action sheet: choosing returns the address to the caller through setResult and
 * finishes, editing starts ReviseAddressActivity with the full record. curPage is shared by the
 * refresh listener and the response handler and decides whether a response replaces the list or
 * extends it.
 */
package com.dravodex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dravodex.app.domain.Item;
import com.dravodex.app.net.IHDHttpClient;
import com.dravodex.app.utils.IHDUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.zf.iosdialog.widget.ActionSheetDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectAddressActivity extends Activity {

    public static int REQUEST_CODE_SELECT_ADDR = 10;

    public int PAGE_SIZE = 10;
    private PullToRefreshListView list_club_member;
    /**
     * One-based page counter. The request carries no page value, so this only picks replace or
     * append in the response handler, and it is reset to 1 after a header refresh.
     */
    private int curPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);

        list_club_member = (PullToRefreshListView) findViewById(R.id.list_club_member2);

        // The resource id 1 is never used for layout, because getView inflates row_adress2 itself
        // and does not call the superclass.
        UserListAdapter adapter = new UserListAdapter(this, 1, new ArrayList<Item>());
        list_club_member.setAdapter(adapter);
        // DISABLED turns off both pull gestures, so loading here comes from onStart and not from
        // the listener below.
        list_club_member.setMode(PullToRefreshBase.Mode.DISABLED);
        list_club_member.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A header pull reloads from page 1, and a footer pull advances the page so that
                // the response is appended.
                if (refreshView.isHeaderShown()) {
                    curPage = 1;
                    fetchAddressList();
                } else {
                    ++curPage;
                    fetchAddressList();
                }
            }
        });
        list_club_member.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Captured as final so that both sheet callbacks, which run later, read this same
                // record.
                final Item item = (Item) parent.getItemAtPosition(position);

                 // Cancelable and canceled-on-touch-outside are both off, so back presses and taps
                 // outside the sheet do not close it.
                 ActionSheetDialog actionSheet = new ActionSheetDialog(SelectAddressActivity.this)
                        .builder()
                        .setTitle("您要选择的操作？")
                        .setCancelable(false)
                        .setCanceledOnTouchOutside(false)
                        .addSheetItem("选择地址", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {

                                    @Override
                                    public void onClick(int which) {
                                        // These keys match what the carts read on return,
                                        // including the "adress" spelling; id and defaultaddr are
                                        // not returned.
                                        Intent it = new Intent();
                                        it.putExtra("adress", item.getAddress());
                                        it.putExtra("housenumber", item.getHousenumber());
                                        it.putExtra("linkman", item.getLinkman());
                                        it.putExtra("phone", item.getPhone());
                                        setResult(RESULT_OK, it);
                                        finish();
                                    }
                                }).addSheetItem("编辑地址", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        // Unlike the select path, this passes id and defaultaddr,
                                        // which ReviseAddressActivity puts into its change
                                        // request; this screen stays open and refetches in onStart
                                        // when editing ends.
                                        Intent intent = new Intent(SelectAddressActivity.this, ReviseAddressActivity.class);
                                        intent.putExtra("adress", item.getAddress());
                                        intent.putExtra("linkman", item.getLinkman());
                                        intent.putExtra("phone", item.getPhone());
                                        intent.putExtra("defaultaddr", item.getDefaultaddr());
                                        intent.putExtra("housenumber", item.getHousenumber());
                                        intent.putExtra("id", item.getId());
                                        startActivity(intent);
                                    }
                                });
                actionSheet.show();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetching here and not in onCreate makes each return to this screen reload the list, so
        // added or edited addresses appear.
        fetchAddressList();
    }

    public void fetchAddressList() {
        final String userphone = IHDApplication.getInstance().getMobilenum();
        JSONObject params = new JSONObject();
        try {
            params.put("type", "queryaddrlist");
            // Only the account phone selects whose addresses come back; no page or size is sent.
            params.put("userphone", userphone);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        IHDHttpClient.postJson(this, "/dravodex/ReceiveaddrService", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // getJSONArray throws if "data" is absent or not an array, which ends in the
                    // catch below with only the pull indicator stopped.
                    JSONArray jsonArray = response.getJSONArray("data");
                    List<Item> tmpList = new ArrayList<Item>();
                    int i;
                    for (i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        Item addr = new Item();
                        addr.setId(IHDUtils.getJsonLong(item, "id"));
                        addr.setAddress(IHDUtils.getJsonString(item, "address"));
                        addr.setLinkman(IHDUtils.getJsonString(item, "linkman"));
                        addr.setPhone(IHDUtils.getJsonString(item, "phone"));
                        addr.setHousenumber(IHDUtils.getJsonString(item, "housenumber"));
                        addr.setDefaultaddr(IHDUtils.getJsonString(item, "defaultaddr"));


                        tmpList.add(addr);
                    }

                    ListView listView = list_club_member.getRefreshableView();
                    // The cast relies on the list view's adapter being a HeaderViewListAdapter
                    // around the UserListAdapter set in onCreate, and getWrappedAdapter reaches
                    // the adapter that holds the data.
                    HeaderViewListAdapter had = (HeaderViewListAdapter) listView.getAdapter();
                    UserListAdapter listAdapter = (UserListAdapter) had.getWrappedAdapter();
                    // First page: the list is replaced. On an empty response clear() alone still
                    // empties the display, since ArrayAdapter notifies on change by default.
                    if (curPage <= 1) {
                        curPage = 1;
                        listAdapter.clear();
                        if (tmpList.size() > 0) {
                            for (i = 0; i < tmpList.size(); i++) {
                                listAdapter.add(tmpList.get(i));
                            }
                            listAdapter.notifyDataSetChanged();
                        }
                    } else if (curPage > 1) {
                        // Later page: results are appended. An empty result moves curPage back, so
                        // a footer pull from 2 to 3 that returns nothing leaves curPage at 2, the
                        // next pull asks for 3 again, and the last-page message is shown.
                        if (tmpList.size() != 0) {
                            for (i = 0; i < tmpList.size(); i++) {
                                listAdapter.add(tmpList.get(i));
                            }

                            listAdapter.notifyDataSetChanged();
                        } else {
                            --curPage;
                            IHDUtils.showMessage("已经到最后一页了！");
                        }
                    }
                    // After a header refresh the last-updated label gets the current time, and the
                    // page counter returns to 1.
                    if (list_club_member.isHeaderShown()) {
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        list_club_member.setLastUpdatedLabel(getString(R.string.app_list_header_refresh_last_update,
                                df.format(new Date())));
                        curPage = 1;
                    }
                    // This path, the catch and both onFailure overrides each call
                    // onRefreshComplete to stop the pull indicator.
                    list_club_member.onRefreshComplete();
                } catch (JSONException e) {
                    e.printStackTrace();
                    list_club_member.onRefreshComplete();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                list_club_member.onRefreshComplete();
                IHDUtils.showNetErrorMessage();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                list_club_member.onRefreshComplete();
                IHDUtils.showNetErrorMessage();
            }
        });

    }

    /**
     * Opens the new-address form; the list picks up the new entry through onStart when that form
     * closes.
     */
    public void newaddress(View view) {
        startActivity(new Intent(this, NewAddressActivity.class));
    }

    public void back(View view) {
        this.finish();
    }

    /**
     * Renders each Item as address plus house number, contact name and phone, and marks the
     * default address with img2.
     */
    public class UserListAdapter extends ArrayAdapter<Item> {

        private LayoutInflater inflater;
        private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        public UserListAdapter(Context context, int textViewResourceId, List<Item> objects) {
            super(context, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UserViewHolder holder;
            // New rows are inflated once and their three TextViews kept in a UserViewHolder on the
            // view's tag, so recycled rows skip those lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_adress2, parent, false);
                holder = new UserViewHolder();
                holder.address = (TextView) convertView.findViewById(R.id.adress);
                holder.username = (TextView) convertView.findViewById(R.id.username);
                holder.userphone = (TextView) convertView.findViewById(R.id.userphone);
                convertView.setTag(holder);
            } else {
                holder = (UserViewHolder) convertView.getTag();
            }
            Item item = getItem(position);
            holder.address.setText(item.getAddress() + "  " + item.getHousenumber());
            holder.username.setText(item.getLinkman());
            holder.userphone.setText(item.getPhone());
            // Visibility is set in both branches because a recycled row may still show the marker
            // from the record it last displayed; INVISIBLE keeps the marker's space in the layout.
            if (item.getDefaultaddr().equals("1")) {
                convertView.findViewById(R.id.img2).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.img2).setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

    }

    /**
     * Holds the row's three TextViews, attached as the row view's tag.
     */
    static class UserViewHolder {
        TextView address;
        TextView username;
        TextView userphone;
    }
}
