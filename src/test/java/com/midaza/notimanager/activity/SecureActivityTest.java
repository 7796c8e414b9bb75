/*
 * Checks that the policy screen loads its page from the bundled policy.html asset, and that the
 * asset exists and is not empty.
 */
package com.midaza.notimanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.midaza.notimanager.AppTestCase;
import com.midaza.notimanager.R;

import java.io.InputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SecureActivityTest extends AppTestCase {

    @Test
    public void showsTheBundledPolicyPage() throws Exception {
        SecureActivity secure = Robolectric.buildActivity(SecureActivity.class).setup().get();

        WebView page = secure.findViewById(R.id.webView);
        assertEquals("file:///android_asset/policy.html", shadowOf(page).getLastLoadedUrl());
        // read() returns -1 only at end of stream, so any value of 0 or more proves the file holds
        // at least one byte.
        try (InputStream policy = app().getAssets().open("policy.html")) {
            assertTrue(policy.read() >= 0);
        }
    }
}
