/*
 * Holds the avatar, name and description views of one account row in search results, looked up
 * once in the constructor so later binding skips findViewById.
 */
package com.talrovel.helpers.ViewHolders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrovel.R;

public class ViewHolderCellSearchAccounts {
    public ImageView avatar;
    public TextView name, description;

    public ViewHolderCellSearchAccounts(View convertView) {
        avatar = (ImageView) convertView.findViewById(R.id.cell_friend_avatar);
        name = (TextView) convertView.findViewById(R.id.cell_friend_name);
        description = (TextView) convertView.findViewById(R.id.cell_friend_description);
    }
}
