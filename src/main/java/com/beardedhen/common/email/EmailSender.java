/*
 * Builds one ACTION_SEND_MULTIPLE intent typed as an e-mail message and opens a chooser, so the
 * user picks the mail app. This code never sends anything itself.
 */
package com.beardedhen.common.email;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands an e-mail with attachments to the user's mail app.
 */
public class EmailSender {

    /**
     * Starts a chooser of the apps that send ACTION_SEND_MULTIPLE, filled with the addresses,
     * subject, body and attached files. Null values are left out.
     */
    public static void sendEmail(Activity activity, String[] to, String[] cc, String[] bcc,
                                 String subject, String body, List<Uri> attachments) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("message/rfc822");
        if (to != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, to);
        }
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, cc);
        }
        if (bcc != null) {
            intent.putExtra(Intent.EXTRA_BCC, bcc);
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        if (attachments != null) {
            // The list is copied into an ArrayList because the extra needs that type. The read
            // grant lets the chosen app open the attachment URIs.
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(attachments));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // The subject also serves as the chooser title, so a null subject gives a chooser with no
        // title.
        activity.startActivity(Intent.createChooser(intent, subject));
    }
}
