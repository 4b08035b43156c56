package com.talrovel.adapters;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.talrovel.R;
import com.talrovel.modelsgson.PrvMessage;
import com.talrovel.utils.ImageDownloadUtil;

/**
 * Paging list of private messages. The mode decides whose avatar each row shows.
 */
public class PrvMessagesAdapter extends BasePagingAdapter<PrvMessage> {

    private MESS_MODE mode;
    private OnClickListenerPrvMess extraButtonClickListener;
    private OnClickListenerPrvMess itemClickListener;

    public PrvMessagesAdapter(AppCompatActivity activity, MESS_MODE mode) {
        super(activity, null);
        this.mode = mode;
    }

    public void setOnExtraButtonClickListener(OnClickListenerPrvMess extraBtnListener) {
        this.extraButtonClickListener = extraBtnListener;
    }

    public void setOnItemClickListener(OnClickListenerPrvMess itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnClickListenerPrvMess {
        void onClick(PrvMessage message);
    }

    @Override
    protected View bindView(int position, int viewType, View convertView, ViewGroup parent) {
        // -2 is the paging footer type. It is inflated once and reused without binding data.
        if (viewType == -2) {
            return convertView == null ? LayoutInflater.from(getActivityContext()).inflate(R.layout.view_list_footer, parent, false) : convertView;
        }
        ViewHolderPrvMess holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivityContext()).inflate(R.layout.cell_prv_message, parent, false);
            holder = new ViewHolderPrvMess(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderPrvMess) convertView.getTag();
        }
        final PrvMessage message = getItem(position);
        holder.title.setText(message.title);
        holder.content.setText(getFormattedIntroText(message));
        holder.date.setText(message.getDateFormatted());

        String url = null;

        // Inbox rows show the sender's avatar and outbox rows the recipient's. A null URL leaves
        // the default account drawable.
        url = (mode == MESS_MODE.INBOX) ? message.from.avatarUrl : null;
        url = (mode == MESS_MODE.OUTBOX) ? message.sentTo.avatarUrl : url;

        ImageDownloadUtil.loadImage(holder.avatar, url, R.drawable.files_list_account, R.color.files_list_icon, true);


        Drawable icon = getStatusIcon(message);
        if (icon != null) {
            holder.statusIcon.setImageDrawable(icon);
        } else {
            // Clears any status icon left on a recycled row.
            holder.statusIcon.setImageResource(android.R.color.transparent);
        }

        // New listeners are set on every bind and capture the current message, so a recycled row
        // reports the item it now shows. A null listener ignores the click.
        holder.extraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (extraButtonClickListener != null) {
                    extraButtonClickListener.onClick(message);
                }
            }
        });
        holder.row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onClick(message);
                }
            }
        });
        return convertView;
    }

    /**
     * Receive a message object and try to get the 'intro' formatted without html tags
     * @param message PrvMessage object
     * @return String with the plain text intro
     */
    private String getFormattedIntroText(PrvMessage message) {

        if (message == null || message.intro == null) {
            return "";
        }

        String result = "";

        // try to remove the html and replace all the newline characters
        // with a simple space character
        try {
            result = Html.fromHtml(message.intro).toString();
        } catch (Exception e) {
            // A parse failure leaves the result empty, so the intro shows blank rather than raw
            // HTML.
            e.printStackTrace();
        }

        result = result.replace('\n', ' ').trim();

        return result;
    }

    /**
     * Decides the status icon to display next to the person avatar.
     * Only one icon is shown; fraud takes precedence over spam, spam over unread.
     * @param message PrvMessage object to check for the conditions
     * @return the status {@link Drawable} or null
     */
    private Drawable getStatusIcon(PrvMessage message) {

        // Outbox mode marks the message read as a side effect, so sent messages never get the new
        // icon.
        if (mode == MESS_MODE.OUTBOX) {
            message.properties.isRead = true;
        }

        Drawable icon = null;

        // Each later check overwrites the earlier result, which is what produces the precedence
        // above. Reordering these lines changes it.
        icon = (!message.properties.isRead) ?
                ContextCompat.getDrawable(getActivityContext(), R.drawable.ic_status_new) : null;

        icon = (message.properties.isSpam) ?
                ContextCompat.getDrawable(getActivityContext(), R.drawable.ic_status_spam) : icon;

        icon = (message.properties.isFraud) ?
                ContextCompat.getDrawable(getActivityContext(), R.drawable.ic_status_fake) : icon;

        return icon;
    }

    /**
     * This flag sets the message to be read but does not affect the status
     * icon, the view needs to be bound again for this.
     * @param message PrvMessage object to check
     * @return True only if the isRead property changed from false to true,
     *         False if it was already read
     */
    public boolean setRead(PrvMessage message) {
        boolean result = false;

        if (!message.properties.isRead) {
            message.properties.isRead = true;
            result = true;
        }

        return result;
    }

    /**
     * Looked up once per inflated row and kept in the view tag.
     */
    class ViewHolderPrvMess {

        public ImageView avatar;
        public ImageView extraButton;
        public ImageView statusIcon;
        public TextView title;
        public TextView date;
        public TextView content;
        public LinearLayout row;

        public ViewHolderPrvMess(View v) {
            title = (TextView) v.findViewById(R.id.tv_prv_message_title);
            content = (TextView) v.findViewById(R.id.tv_prv_message_content);
            date = (TextView) v.findViewById(R.id.tv_prv_message_date);
            avatar = (ImageView) v.findViewById(R.id.iv_prv_message_avatar);
            extraButton = (ImageView) v.findViewById(R.id.cell_prv_message_extrabtn);
            statusIcon = (ImageView) v.findViewById(R.id.iv_prv_message_status_icon);
            row = (LinearLayout) v.findViewById(R.id.cell_prv_message_row);
        }

    }

    public enum MESS_MODE {
        INBOX,
        OUTBOX
    }

}
