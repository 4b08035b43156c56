/*
 * Builds list rows for account search results. A row of type -2 gets a footer layout, and a
 * recycled footer is returned as it is. Any other row inflates an account cell, keeps its view
 * holder in the view's tag, and fills in the name, a file-count line and the avatar.
 */
package com.talrovel.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.talrovel.R;
import com.talrovel.helpers.ViewHolders.ViewHolderCellSearchAccounts;
import com.talrovel.models.AccountsListItem;
import com.talrovel.utils.ImageDownloadUtil;

import java.util.ArrayList;

public class SearchAccountsAdapter extends BasePagingAdapter<AccountsListItem> {
    public SearchAccountsAdapter(AppCompatActivity activity, ArrayList<AccountsListItem> items) {
        super(activity, items);
    }

    @Override
    protected View bindView(int position, int type, View v, ViewGroup parent) {
        // -2 marks the loading footer row
        if (type == -2) {
            // A recycled footer view is returned unchanged because it shows no per-item data.
            return
                    (v == null) ?
                            (LayoutInflater.from(getActivityContext())
                                    .inflate(R.layout.view_list_footer, parent, false)) : v;
        }
        // The holder is created once per inflated view and stored as its tag, so a recycled view
        // gets it back through getTag.
        ViewHolderCellSearchAccounts holder = null;
        if (v == null) {
            v = LayoutInflater.from(getActivityContext())
                    .inflate(R.layout.cell_friend, parent, false);
            holder = new ViewHolderCellSearchAccounts(v);
            v.setTag(holder);
        } else {
            holder = (ViewHolderCellSearchAccounts) v.getTag();
        }
        AccountsListItem item = getItem(position);
        // Visibility is set on every bind so that a recycled view always shows all three elements.
        holder.name.setVisibility(View.VISIBLE);
        holder.description.setVisibility(View.VISIBLE);
        holder.avatar.setVisibility(View.VISIBLE);
        holder.name.setText(item.getAccountName());
        // The description is the localized label, then a space, then the count; a count of 12
        // gives the label followed by " 12".
        holder.description.setText(getContext().getResources().getString(R.string.files_in_account) + " " + item.getTotalFilesCount());
        ImageDownloadUtil.loadImage(holder.avatar, item.getThumbUrl(),
                R.drawable.files_list_account,
                R.color.files_list_icon,
                false
        );
        return v;
    }
}
