/*
 * Collects a signature on a drawing view and, on Save, encodes it into the file path passed in the
 * starting intent. The intent may also carry a label, which turns on an overlay above the drawing.
 * Clear wipes the drawing, and Cancel leaves without writing or broadcasting. Only a successful
 * write sends the update broadcast and closes the screen.
 */
package com.beardedhen.formhatcher.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.formhatcher.R;
import com.beardedhen.formhatcher.diagnostics.LogTags;
import com.beardedhen.formhatcher.form.image.DrawableView;
import com.beardedhen.formhatcher.form.image.ImageEditView;
import com.beardedhen.formhatcher.intent.IntentKeys;
import com.beardedhen.formhatcher.view.SignatureField;

import java.io.FileOutputStream;

/**
 * Full screen signing. The signature is written as a PNG to the file named in the intent, and a
 * broadcast tells the signature field that the file has been updated.
 */
public class SignatureCaptureActivity extends FragmentActivity {

    private ImageEditView signatureImage;
    private String filename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_capture);

        // The target path comes from the intent; a missing one makes the FileOutputStream
        // constructor throw in save, which ends in the error toast.
        filename = getIntent().getStringExtra(IntentKeys.EXTRA_SIGNATURE_FILENAME);
        String overlayLabel = getIntent().getStringExtra(IntentKeys.EXTRA_SIGNATURE_OVERLAY_LABEL);

        signatureImage = (ImageEditView) findViewById(R.id.signature_image);
        signatureImage.setWidth(DrawableView.StrokeWidth.THIN);
        signatureImage.setPromptText(getString(R.string.signature_prompt_sign_here));

        View overlay = findViewById(R.id.overlay_field);
        if (overlayLabel != null) {
            ((TextView) findViewById(R.id.overlay_label)).setText(overlayLabel);
            overlay.setVisibility(View.VISIBLE);
        } else {
            overlay.setVisibility(View.GONE);
        }

        findViewById(R.id.signature_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureImage.clear();
            }
        });
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        try {
            FileOutputStream out = new FileOutputStream(filename);
            try {
                signatureImage.save(out, SignatureField.MAX_IMAGE_WIDTH, SignatureField.MAX_IMAGE_HEIGHT, false);
            } finally {
                // Closed in finally so the file handle is released even when encoding throws.
                out.close();
            }
        } catch (Exception e) {
            Log.e(LogTags.logTag, "Failed to save signature", e);
            Toast.makeText(this, R.string.signature_save_erorr, Toast.LENGTH_LONG).show();
            return;
        }
        // The broadcast carries the same path, so the signature field that owns this file can pick
        // out its own update.
        Intent intent = new Intent(IntentKeys.ACTION_SIGNATURE_UPDATED);
        intent.putExtra(IntentKeys.EXTRA_SIGNATURE_FILENAME, filename);
        sendBroadcast(intent);
        finish();
    }
}
