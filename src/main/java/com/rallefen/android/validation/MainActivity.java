/*
 * A single activity hosts the app by stacking a native scene view under an experience view in one
 * FrameLayout, then building overlay controllers on that same root and wiring the experience's
 * open callbacks to them. Lifecycle callbacks fan out to every component: resume starts graphics
 * first, while pause and destroy release overlays before the experience and then graphics. Back
 * presses go to the overlays in a fixed priority, and activity results are routed by request code
 * into the connected flow's sub-components. The window is kept fullscreen and screen-on, at the
 * fastest refresh rate the display offers at its current resolution.
 */
package com.rallefen.android.validation;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;

public final class MainActivity extends Activity {
    NativeSceneView graphics;
    ExperienceView experience;
    BuildingCardView buildingCard;
    MapFavoritesView favorites;
    MapIntentNavigator navigator;
    ConnectedFlow connected;
    MapFavoritesSync favoriteSync;

    @Override
    public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Checked before any view exists; the call also writes the opened marker, so every later
        // launch reads true.
        boolean opened = hasOpenedBefore();
        immersive();
        graphics = new NativeSceneView(this);
        experience = new ExperienceView(this, saved);
        experience.graphics = graphics;
        // Installs that were opened or updated before start past the introduction
        if (saved == null && opened) {
            // Runs only when there is no saved bundle, so a restored instance keeps whatever
            // chapter its saved state holds.
            experience.state.chapter = 5;
            experience.state.drawingComplete = true;
        }
        FrameLayout root = new FrameLayout(this);
        // Graphics is added first so the experience view draws above it; -1 is MATCH_PARENT for
        // both dimensions.
        root.addView(graphics, new FrameLayout.LayoutParams(-1, -1));
        root.addView(experience, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        // Overlays receive the root after setContentView, so they can attach their own views above
        // the two full-size layers.
        buildingCard = new BuildingCardView(this, root);
        favorites = new MapFavoritesView(this, root);
        navigator = new MapIntentNavigator(this, root);
        connected = new ConnectedFlow(this, root);
        favoriteSync = new MapFavoritesSync(this);
        experience.openBuilding = buildingCard::show;
        experience.openNavigator = navigator::show;
        experience.openHome = connected::showHome;
        experience.openAccount = connected::showAccount;
        experience.openContent = connected::showContent;
        // An explicit openAccount extra wins; otherwise a restored selection reopens its card
        // through root.post, which defers it until after the current message.
        if (getIntent().getBooleanExtra("openAccount", false)) connected.showAccount();
        else if (!experience.state.selected.isEmpty()) root.post(() -> showSelectedBuilding());
    }

    /**
     * Returns true if the marker is already stored; otherwise true only when the package was
     * updated after install. Example: a fresh install has lastUpdateTime equal to
     * firstInstallTime, so it returns false and writes the marker, and the next launch returns
     * true.
     */
    private boolean hasOpenedBefore() {
        SharedPreferences preferences = getSharedPreferences("installation-launch", MODE_PRIVATE);
        if (preferences.getBoolean("opened", false)) return true;
        boolean updated = false;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            updated = info.lastUpdateTime > info.firstInstallTime;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // commit writes synchronously; a failed write is only logged and does not change the
        // returned value.
        if (!preferences.edit().putBoolean("opened", true).commit())
            Log.w("AOE-Launch", "Could not persist first-launch marker");
        return updated;
    }

    private void showSelectedBuilding() {
        buildingCard.show(experience.state.selected);
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (connected != null) {
            // Passes true here and false in onPause.
            connected.finishMapReturn(true);
            if (connected.activeStudio() != null) connected.activeStudio().prepareRotation();
            // The render is posted, so it runs on a later pass of the message loop rather than
            // inside this callback.
            if (connected.canvas.visible() && connected.canvas.view != null)
                connected.canvas.view.post(connected.canvas::render);
        }
        experience.orientationChanged();
        immersive();
    }

    @Override
    public final void onBackPressed() {
        // Back is offered in order to the connected flow, the navigator (which consumes it by
        // hiding), favorites, the building card and the experience; only if none handles it does
        // the default back run.
        if (connected != null && connected.systemBack()) return;
        if (navigator != null && navigator.visible) navigator.hide();
        else if (favorites != null && favorites.back()) return;
        else if (buildingCard != null && buildingCard.back()) return;
        else if (!experience.back()) super.onBackPressed();
    }

    @Override
    public final void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) immersive();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (graphics != null) {
            graphics.onResume();
            graphics.resumeScenes();
        }
        // The experience resumes only when the connected flow is absent or not visible.
        if (experience != null && (connected == null || !connected.visible)) experience.resume();
        if (connected != null) connected.resumeSync();
        if (buildingCard != null) buildingCard.resume();
        if (favoriteSync != null) favoriteSync.resume();
    }

    /**
     * Called from onCreate before graphics exists, on each regained focus and after configuration
     * changes, because the system can restore bars and window state.
     */
    private void immersive() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        int api = Build.VERSION.SDK_INT;
        // Android 11 and later hide bars through WindowInsetsController; older versions use the
        // legacy system UI visibility flags.
        if (api >= Build.VERSION_CODES.R) {
            WindowApi.disableFitsSystemWindows(getWindow());
            WindowInsetsController controller = getWindow().getDecorView().getWindowInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                WindowApi.setBarsBehavior(controller);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        if (api >= Build.VERSION_CODES.P) DisplayApi.enableCutoutMode(attrs);
        Display display = getWindowManager().getDefaultDisplay(); Display.Mode current = display.getMode();
        Display.Mode best = current;
        // Keeps the highest refresh rate among modes with the current physical size. Example: at
        // 1080x2400@60 with 90 and 120 modes at the same size plus 720x1600@144, it picks
        // 1080x2400@120; on equal rates the earlier mode stays.
        for (Display.Mode candidate : display.getSupportedModes()) {
            if (candidate.getPhysicalWidth() == current.getPhysicalWidth()
                    && candidate.getPhysicalHeight() == current.getPhysicalHeight()
                    && candidate.getRefreshRate() > best.getRefreshRate()) best = candidate;
        }
        attrs.preferredDisplayModeId = best.getModeId();
        attrs.preferredRefreshRate = best.getRefreshRate();
        getWindow().setAttributes(attrs);
        // Skipped on the first call from onCreate, where graphics is still null.
        if (graphics != null) graphics.requestRefresh(best.getRefreshRate());
    }

    @Override
    public final void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (connected != null) {
            // A cancelled import (2121) gets an empty Intent, but a cancelled export (2122) gets
            // null.
            if (request == 2121) connected.shortVideo.importResult(result == RESULT_OK ? data : new Intent());
            if (request == 2122) connected.shortVideo.exportResult(result == RESULT_OK ? data : null);
        }
        if (request == 2120 && connected != null)
            connected.ucard.runtime.exportResult(result == RESULT_OK ? data : null);
        // 2104 is handled only on RESULT_OK.
        if (request == 2104 && result == RESULT_OK && connected != null && connected.contentView != null)
            connected.contentView.attachmentResult(data);
        // 2118 and 2116 get null on failure here and their data on success below, so each result
        // is delivered once.
        if (request == 2118 && result != RESULT_OK && connected != null)
            connected.commodity.runtime.exportResult(null);
        if (request == 2116 && result != RESULT_OK && connected != null)
            connected.presentation.exportResult(null);
        // All codes below are handled only on success; their cancellations are dropped.
        if (result != RESULT_OK || connected == null) return;
        if (request == 2118) connected.commodity.runtime.exportResult(data);
        if (request == 2117) connected.adcraft.importResult(data);
        if (request == 2115) connected.presentation.sources.result(data);
        if (request == 2116) connected.presentation.exportResult(data);
        if (request == 2113) connected.canvas.media.importResult(data);
        if (request == 2114) connected.canvas.media.exportResult(data);
        if (request == 2111) connected.website.importResult(data);
        if (request == 2112) connected.website.exportResult(data);
        if (request == 2105) connected.images.attachmentResult(data);
        if (request == 2106) connected.images.exportResult(data);
        if (request == 2107) connected.images.layers.importResult(data);
        if (request == 2108) connected.images.layers.exportZip(data);
        // 2109 and 2110 share one handler, with the flag true for 2110.
        if (request == 2109 || request == 2110) connected.accounts.importImage(data, request == 2110);
    }

    @Override
    public final void onPause() {
        // Overlays are paused or closed before the experience, and graphics scenes pause before
        // graphics.onPause, with super called last.
        if (favoriteSync != null) favoriteSync.pause();
        if (favorites != null) favorites.setOpen(false, false);
        if (buildingCard != null) buildingCard.pause();
        if (navigator != null) navigator.hide();
        if (connected != null) {
            connected.finishMapReturn(false);
            connected.pauseSync();
        }
        experience.pause();
        graphics.pauseScenes();
        graphics.onPause();
        super.onPause();
    }

    @Override
    public final void onSaveInstanceState(Bundle state) {
        // The experience writes into the bundle that onCreate later receives as saved, where a
        // stored selection is reopened.
        experience.save(state);
        super.onSaveInstanceState(state);
    }

    @Override
    public final void onDestroy() {
        // The overlay fields are null-checked, but experience and graphics are called directly.
        if (favoriteSync != null) favoriteSync.close();
        if (favorites != null) favorites.release();
        if (buildingCard != null) buildingCard.release();
        if (navigator != null) navigator.close();
        if (connected != null) connected.close();
        experience.close();
        graphics.release();
        super.onDestroy();
    }

}
