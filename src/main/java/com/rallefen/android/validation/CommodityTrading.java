package com.rallefen.android.validation;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

/**
 * Page state for the commodity exchange: the intro (view) and the workbench (nativeView) that the
 * script runtime draws, each built on first use. page is "intro" while the intro shows.
 */
final class CommodityTrading {
    final ConnectedFlow flow;
    final ExchangeRuntime runtime;
    CommodityTradingView view;
    ExchangeNativeView nativeView;
    Drawable background;
    AlertDialog chooser;
    String page = "intro";

    public CommodityTrading(ConnectedFlow flow) {
        this.flow = flow;
        this.runtime = new ExchangeRuntime(this);
    }

    public final boolean visible() { return flow.visible && flow.page.equals("commodity-trading"); }

    private void enter(String to) {
        flow.pending = "";
        flow.open("commodity-trading");
        // Saved only once, like Ucard; hide() restores it and clears it for the next round.
        if (background == null) background = flow.host.getBackground().getConstantState().newDrawable().mutate();
        flow.host.setBackgroundColor(0xFF101012);
        flow.scroll.setVisibility(View.GONE);
        if (flow.contentView != null) flow.contentView.setVisibility(View.GONE);
        if (flow.images.view != null) flow.images.view.setVisibility(View.GONE);
        page = to;
    }

    public final void show() {
        enter("intro");
        if (view == null) {
            view = new CommodityTradingView(this);
            flow.host.addView(view, new FrameLayout.LayoutParams(-1, -1));
        }
        view.setVisibility(View.VISIBLE);
        if (nativeView != null) nativeView.setVisibility(View.GONE);
        // The runtime keeps its state; the next openRole() restarts it.
        pause();
    }
    public final void reopenIntro() { show(); }

    public final void openRole() {
        chooser = new AlertDialog.Builder(flow.activity).setTitle("切换工作台")
            .setItems(new String[] { "交易端", "团队端", "管理端" }, (dialog, which) ->
                // Matched by index to the dialog items.
                openRole(new String[] { "trade", "leader", "admin" }[which], ""))
            .setNegativeButton("取消", null).show();
    }
    public final void openRole(String role, String hash) {
        enter("exchange");
        if (view != null) view.setVisibility(View.GONE);
        if (nativeView == null) {
            nativeView = new ExchangeNativeView(this);
            flow.host.addView(nativeView, new FrameLayout.LayoutParams(-1, -1));
        }
        nativeView.setVisibility(View.VISIBLE);
        nativeView.loading();
        runtime.start(role, hash);
    }

    /**
     * "#x" jumps on the intro ("#" alone to "top"), a map link returns to the map, the account center
     * opens in the app, "/…" is taken as a portal path, and other https links with a host and no
     * user info open in the browser.
     */
    public final void navigate(String path) {
        try {
            if (path.startsWith("#")) {
                if (!page.equals("intro")) show();
                view.jump(path.length() == 1 ? "top" : path.substring(1));
                return;
            }
            if (path.contains("world-map") || path.equals("/map/") || path.equals("/map")) {
                flow.back();
                return;
            }
            if (path.startsWith("/apps/account-center/")) {
                flow.showAccount();
                return;
            }
            Uri uri = Uri.parse(path.startsWith("/") ? "https://portal.example" + path : path);
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getAuthority().contains("@")) throw new IllegalArgumentException();
            flow.activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ignored) {
            Toast.makeText(flow.activity, "暂时无法打开此链接", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On the intro only its menu takes back. On the workbench the script decides through __back,
     * answering with backResult; before it is ready, back returns to the intro at once.
     */
    public final boolean back() {
        if (page.equals("intro")) return view != null && view.back();
        if (chooser != null && chooser.isShowing()) chooser.dismiss();
        else if (!runtime.ready) show();
        else runtime.evaluate("if(typeof __back==='function')__back();else NativeHost.call('backResult','{}')");
        return true;
    }
    public final void hide() {
        pause();
        if (view != null) view.setVisibility(View.GONE);
        if (nativeView != null) nativeView.setVisibility(View.GONE);
        if (background != null) {
            flow.host.setBackground(background);
            background = null;
        }
    }
    public final void pause() {
        if (chooser != null) chooser.dismiss();
        runtime.foreground(false);
    }
    public final void resume() {
        if (visible() && !page.equals("intro")) runtime.foreground(true);
    }
    public final void close() {
        pause();
        runtime.close();
    }
}
