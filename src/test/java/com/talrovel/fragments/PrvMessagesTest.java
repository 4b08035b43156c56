/*
 * Exercises the private message screens against server data created through FilesRun: messages are
 * sent between API accounts before the app opens the messages screen from the drawer. The tests
 * cover inbox paging, opening a message's preview, row menu actions (mark read, report, block,
 * delete), replying from the inbox, and writing a new message to a file owner from that owner's
 * files screen. Where the app's effect is on the server, it is checked by querying the message
 * endpoints as the account concerned.
 */
package com.talrovel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talrovel.AppRun;
import com.talrovel.R;
import com.talrovel.activities.PrvMessagePreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrvMessagesTest {
    /**
     * The per-row button that opens the row menu used by every rowMenu call below.
     */
    private static final int MORE = R.id.cell_prv_message_extrabtn;

    /**
     * Opens the messages screen through the drawer's messages entry for the named account, passing
     * the ids of the inbox and outbox refresh layouts along with it.
     */
    private static Activity messages(String name) {
        return FilesRun.drawer(name, R.id.navigation_messages, R.id.prv_messages_inbox_swipe_refresh_layout, R.id.prv_messages_outbox_swipe_refresh_layout);
    }

    @Test
    public void inboxOutboxPagesAndReadOne() {
        String me = FilesRun.apiAccount("pm_reader");
        String sender = FilesRun.apiAccount("pm_sender");
        // Sends 21 messages numbered 10 to 30, so every title has two digits, and every body
        // carries HTML markup.
        for (int i = 10; i < 31; i++) FilesRun.message(sender, FilesRun.accountId(me), "Hello " + i, "<b>Body</b> " + i);
        FilesRun.message(me, FilesRun.accountId(sender), "Answer", "Thanks");
        Activity messages = messages("pm_reader");
        ListView inbox = messages.findViewById(R.id.lv_prv_inbox_messages);
        ListView outbox = messages.findViewById(R.id.lv_prv_messages_outbox);
        // Only 20 of the 21 messages are shown at first; scrolling to the end loads the remaining
        // one, for 21 rows.
        assertEquals(20, FilesRun.rows(inbox).size());
        // The third field of the outbox row is copied from the row itself, so this check fixes
        // only the title, the body and the row count.
        assertEquals("[Answer|Thanks|" + FilesRun.rows(outbox).get(0).split("\\|")[2] + "|]", FilesRun.rows(outbox).toString());
        FilesRun.scrollToEnd(inbox);
        AppRun.waitUntil(() -> FilesRun.rows(inbox).size() == 21);

        // The click goes to the cell's inner row view rather than to the list item.
        FilesRun.row(inbox, "Hello 30|").findViewById(R.id.cell_prv_message_row).performClick();
        Activity preview = AppRun.follow(messages);
        assertEquals(PrvMessagePreviewActivity.class, preview.getClass());
        AppRun.waitUntil(() -> AppRun.screen(preview).contains("  Body 30\n")); // the body, fetched as the list holds none
        // The title is followed by a from line formatted with the sender's name, and the body
        // above shows as text without its markup.
        assertTrue(AppRun.screen(preview).contains("  Hello 30\n  " + preview.getString(R.string.prv_message_from, "pm_sender") + "\n"));
    }

    @Test
    public void rowActionsAndMarkAllRead() {
        String me = FilesRun.apiAccount("pm_actor");
        String sender = FilesRun.apiAccount("pm_pest");
        String myId = FilesRun.accountId(me);
        // Four messages, each later the target of a different row action; their titles also serve
        // as the keys for finding the rows.
        for (String s : new String[] {"Delete me", "Spam", "Fraud", "Block"}) FilesRun.message(sender, myId, s, s + " body");
        FilesRun.message(me, FilesRun.accountId(sender), "Sent", "Mine");
        Activity messages = messages("pm_actor");
        ListView inbox = messages.findViewById(R.id.lv_prv_inbox_messages);
        ListView outbox = messages.findViewById(R.id.lv_prv_messages_outbox);

        // Marks everything read through the screen's action menu, then polls the server until the
        // change shows.
        FilesRun.action(messages, R.id.action_messages_mark_read);
        // The negative lookahead at the start makes the pattern match only if "IsRead":false
        // appears nowhere in the inbox JSON, meaning every message is read.
        AppRun.waitUntil(() -> FilesRun.call("GET", "/messages/inbox", me, null).toString().matches("(?!.*\"IsRead\":false).*"));

        FilesRun.rowMenu(messages, inbox, "Spam|", MORE, R.string.prv_message_menu_report_spam);
        FilesRun.waitToast(messages, R.string.prv_message_reported_spam);
        FilesRun.rowMenu(messages, inbox, "Fraud|", MORE, R.string.prv_message_menu_report_fraud);
        FilesRun.waitToast(messages, R.string.prv_message_reported_fraud);
        String inboxJson = FilesRun.call("GET", "/messages/inbox", me, null).toString();
        // Both reports are checked on the server in a single inbox fetch, made after both toasts
        // have shown.
        assertTrue(inboxJson.contains("\"IsSpam\":true") && inboxJson.contains("\"IsFraud\":true"));
        FilesRun.rowMenu(messages, inbox, "Block|", MORE, R.string.prv_message_menu_block_sender);
        FilesRun.waitToast(messages, R.string.prv_message_reported_blocked);
        // After the block, the sender's next message to this account is refused with HTTP 403.
        assertEquals(403, FilesRun.fails("POST", "/messages/send", sender, "{\"AccountTo\":\"" + myId + "\",\"Body\":\"again\"}"));

        FilesRun.rowMenu(messages, inbox, "Delete me|", MORE, R.string.prv_message_menu_delete);
        // Four messages minus the deleted one leaves three rows.
        AppRun.waitUntil(() -> FilesRun.rows(inbox).size() == 3);
        FilesRun.rowMenu(messages, outbox, "Sent|", MORE, R.string.prv_message_menu_delete); // a sent message has delete only
        AppRun.waitUntil(() -> FilesRun.rows(outbox).isEmpty());
    }

    @Test
    public void replyToAReceivedMessage() {
        String me = FilesRun.apiAccount("pm_replier");
        String sender = FilesRun.apiAccount("pm_asker");
        FilesRun.message(sender, FilesRun.accountId(me), "Question", "Well?");
        Activity messages = messages("pm_replier");
        // Reply is chosen from the received message's row menu and opens the compose screen.
        FilesRun.rowMenu(messages, messages.findViewById(R.id.lv_prv_inbox_messages), "Question|", MORE, R.string.prv_message_reply);
        Activity compose = AppRun.follow(messages);
        EditText subject = compose.findViewById(R.id.et_prv_message_new_subject);
        // The subject is prefilled by formatting the reply prefix string with the original title.
        assertEquals(compose.getString(R.string.prv_message_reply_prefix, "Question"), subject.getText().toString());
        ((EditText) compose.findViewById(R.id.et_prv_message_new_content)).setText("Yes.");
        FilesRun.action(compose, R.id.action_messages_send);
        FilesRun.waitToast(compose, R.string.prv_message_send_success);
        // A successful send finishes the compose screen.
        assertTrue(compose.isFinishing());
        // On the sender's side, the new message's title is the prefixed subject and its intro is
        // the reply text.
        assertTrue(FilesRun.call("GET", "/messages/inbox", sender, null).toString().contains("\"Title\":\"" + subject.getText() + "\",\"Intro\":\"Yes.\""));
    }

    @Test
    public void newMessageToTheOwnerOfFiles() {
        String owner = FilesRun.apiAccount("pm_owner");
        FilesRun.upload(owner, "0", "pmowner.txt", "hello");
        AppRun.account("pm_writer", FilesRun.PW);
        // A new message to an owner starts from that owner's files screen, as a visitor would
        // reach it.
        Activity files = FilesRun.otherFiles("pm_writer", "pmowner");
        files.findViewById(R.id.other_files_send_message).performClick();
        Activity compose = AppRun.follow(files);
        // The recipient line names the owner, taken from the data the files screen passes to the
        // compose screen.
        assertEquals(compose.getString(R.string.prv_message_send_to, "pm_owner"), ((TextView) compose.findViewById(R.id.tv_prv_message_new_to)).getText().toString());
        EditText subject = compose.findViewById(R.id.et_prv_message_new_subject);
        // Sixty-one digits go in (six runs of 0 to 9 plus a final 0), but the field keeps only the
        // first 50, and those 50 become the title the owner receives.
        subject.setText("0123456789012345678901234567890123456789012345678901234567890");
        assertEquals(50, subject.length());
        ((EditText) compose.findViewById(R.id.et_prv_message_new_content)).setText("Nice files");

        FilesRun.lifecycle(compose, "performPause"); // leaving without sending keeps the screen's orientation
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, compose.getRequestedOrientation());
        // The lifecycle method is called reflectively, and the typed ClassParameters select the
        // performResume that takes a boolean and a String.
        FilesRun.lifecycle(compose, "performResume", from(boolean.class, false), from(String.class, "back"));

        FilesRun.action(compose, R.id.action_messages_send);
        FilesRun.waitToast(compose, R.string.prv_message_send_success);
        assertTrue(FilesRun.call("GET", "/messages/inbox", owner, null).toString().contains("\"Title\":\"01234567890123456789012345678901234567890123456789\",\"Intro\":\"Nice files\""));
    }
}
