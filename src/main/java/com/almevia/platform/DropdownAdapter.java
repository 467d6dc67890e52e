/*
 * Supplies the rows of the remembered-account list. getView builds each row from an AccountInfo,
 * with the account text and a Delete button. Tapping the row passes that account and password to
 * the callback's chooseCallback. Tapping Delete passes the account and the row's position to
 * deleteCallback.
 */
package com.almevia.platform;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 记住的账号下拉列表: 点一行选择该账号, 点Delete删除
 */
public class DropdownAdapter extends BaseAdapter {
    private Activity activity;
    private List<AccountInfo> list;
    private DropdownListCallback callback;

    public DropdownAdapter(Activity activity, List<AccountInfo> list) {
        this.activity = activity;
        // The list is kept as given, so changes to it show in the rows once the adapter is told
        // its data changed.
        this.list = list;
    }

    public void setCallback(DropdownListCallback callback) {
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final AccountInfo info = list.get(position);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView account = new TextView(activity);
        account.setText(info.acc);
        account.setTextColor(Color.DKGRAY);
        account.setPadding(24, 0, 0, 0);
        row.addView(account, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button delete = new Button(activity);
        delete.setText("Delete");
        // The Button takes its own taps, so pressing Delete does not also fire the row's listener.
        row.addView(delete);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setCallback must have been called before any tap, since callback is used
                // unchecked.
                callback.chooseCallback(info.acc, info.pwd);
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the one captured when this row was built.
                callback.deleteCallback(info.acc, position);
            }
        });
        return row;
    }
}
