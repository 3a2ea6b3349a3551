package com.jalrafen.sdk.utils.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalrafen.sdk.core.constants.BundleKeys;
import com.jalrafen.sdk.ui.web.WebViewActivity;

public class WebUtils {

    /**
     * If no installed activity can handle the parsed URI, startActivity throws
     * ActivityNotFoundException.
     */
    public static void loadUrl(Context context, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    private static String URL_FOR_ASSET_HTML = "file:///android_asset/";

    private static String getUrlForAssetHtml(String name) {
        return URL_FOR_ASSET_HTML + name;
    }

    public static void viewUrl(Context context, String url) {
        Intent intent = new Intent();
        intent.setClass(context, WebViewActivity.class);
        intent.putExtra(BundleKeys.WEB_URL, url);
        context.startActivity(intent);
    }

    public static void viewHtml(Context context, String assetHtmlPath) {
        viewUrl(context, getUrlForAssetHtml(assetHtmlPath));
    }
}
