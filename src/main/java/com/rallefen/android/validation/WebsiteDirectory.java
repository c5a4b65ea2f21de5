/*
 * Shows a dialog that lets the reader search the page's h2 and h3 headings, or browse its media as
 * a grid of tiles filtered by kind, and then jump to the matching spot in the page. show() builds
 * the views, the adapter and the dialog, then calls fill(), which rebuilds the matches list from
 * the query text and the kind filter. The adapter reads matches and columns to draw chapter rows
 * or media rows. A tap calls jump(), which dismisses the dialog and scrolls the page's scroll view
 * to the chosen view. show() must run before fill(), since fill() uses the query, count label,
 * adapter and list that show() creates.
 */
package com.rallefen.android.validation;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

final class WebsiteDirectory {
    final WebsiteBuilderView page;
    /**
     * Only changes the dialog title; the body behaves the same whether it is true or false, and
     * media takes precedence in the title choice.
     */
    final boolean search;
    final boolean media;
    /**
     * Keys of the current results, in the page maps' iteration order; each fill() call clears and
     * refills it, and chapter() and mediaRow() read it by position.
     */
    final ArrayList<String> matches = new ArrayList<>();
    /**
     * Kind filter buttons, in the same order as the all, image and video values, so fill() can
     * style each one by index; the list stays empty when not showing media.
     */
    final ArrayList<TextView> filters = new ArrayList<>();
    EditText query;
    TextView count;
    android.widget.ListView list;
    AlertDialog dialog;
    BaseAdapter adapter;
    /**
     * Current media kind filter, one of all, image or video; heading search ignores it.
     */
    String kind = "all";
    /**
     * Tiles per media row: 3 in landscape and 2 otherwise, recomputed from width against height
     * when the page is resized.
     */
    int columns;

    public WebsiteDirectory(WebsiteBuilderView page, boolean search, boolean media) {
        this.page = page;
        this.search = search;
        this.media = media;
        columns = page.landscape ? 3 : 2;
    }

    public final void show() {
        LinearLayout root = page.vertical();
        root.setBackground(page.shape(0xfff8f9f7, 26));
        page.pad(root, 18, 16);
        LinearLayout header = new LinearLayout(page.activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titles = page.vertical();
        page.add(titles, page.label(media ? "素材库" : search ? "搜索此网站" : "章节导航", 24, 0xff15241b, true), LinearLayout.LayoutParams.WRAP_CONTENT);
        count = page.label("", 12, 0xff778279, false);
        count.setPadding(0, page.dp(7), 0, 0);
        page.add(titles, count, LinearLayout.LayoutParams.WRAP_CONTENT);
        header.addView(titles, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The lambda reads dialog only when clicked, which is after it is assigned further down.
        TextView close = page.button("×", "website-directory-close", () -> dialog.dismiss());
        close.setTextSize(25);
        close.setPadding(0, 0, 0, 0);
        close.setBackground(page.shape(0xffe9ede8, 22));
        header.addView(close, new LinearLayout.LayoutParams(page.dp(44), page.dp(44)));
        page.add(root, header, 64);

        query = new EditText(page.activity);
        query.setTag("website-directory-query");
        query.setHint(media ? "搜索素材或所属章节" : "搜索章节内容");
        query.setTextSize(15);
        query.setTextColor(0xff1a2c21);
        query.setHintTextColor(0xff869087);
        query.setSingleLine(true);
        query.setPadding(page.dp(14), 0, page.dp(14), 0);
        query.setBackground(page.shape(0xffffffff, 14));
        query.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEARCH);
        // Caps the query at 200 characters, which bounds the substring search that fill() runs on
        // each keystroke.
        query.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        page.add(root, query, 46);

        View gap;
        if (media) {
            LinearLayout row = new LinearLayout(page.activity);
            gap = row;
            row.setPadding(0, page.dp(12), 0, page.dp(8));
            String[] values = new String[]{"all", "image", "video"};
            String[] labels = new String[]{"全部", "图片", "视频"};
            for (int index = 0; index < values.length; index++) {
                String value = values[index];
                // Selecting a kind refilters at once, and fill() also recolors the buttons so the
                // chosen one stands out.
                TextView filter = page.button(labels[index], "website-filter-" + value, () -> {
                    kind = value;
                    fill();
                });
                filter.setTextSize(13);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, page.dp(38), 1);
                // A 6dp gap follows each button except the last, so the three equal-weight buttons
                // reach both edges.
                params.rightMargin = index == values.length - 1 ? 0 : page.dp(6);
                row.addView(filter, params);
                filters.add(filter);
            }
            page.add(root, row, 58);
        } else {
            gap = new View(page.activity);
            page.add(root, gap, 12);
        }

        list = new android.widget.ListView(page.activity);
        list.setTag("website-directory-list");
        list.setDivider(null);
        list.setVerticalScrollBarEnabled(false);
        list.setClipToPadding(false);
        list.setPadding(0, 0, 0, page.dp(8));
        adapter = new BaseAdapter() {
            public int getCount() {
                // Example: 5 matches with 2 columns gives (5 + 1) / 2 = 3 rows, the last holding
                // one tile; 0 matches gives 0 rows.
                int size = matches.size();
                // Media is laid out as a grid, one list row per line of tiles
                return media ? (size + columns - 1) / columns : size;
            }

            public Object getItem(int position) {
                return position;
            }

            public long getItemId(int position) {
                return position;
            }

            // Builds a fresh view for every position and ignores convert, so rows always reflect
            // the current matches and column count.
            public android.view.View getView(int position, android.view.View convert, android.view.ViewGroup parent) {
                return media ? mediaRow(position) : chapter(position);
            }
        };
        list.setAdapter(adapter);
        // Zero height with weight 1 lets the list take whatever space the header, query, filters
        // and back button leave.
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));

        // Leaves the directory entirely: it dismisses the dialog, flushes the model, then asks the
        // flow to go back.
        TextView back = page.button("←  返回大地图", "website-map", () -> {
            dialog.dismiss();
            page.model.flush();
            page.model.flow.back();
        });
        back.setBackgroundColor(0);
        back.setTextSize(14);
        back.setTextColor(0xff536859);
        page.add(root, back, 44);

        dialog = new AlertDialog.Builder(page.activity).setView(root).create();
        page.menuDialog = dialog;
        // Every text change refilters, so results follow typing with no submit step.
        query.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
                fill();
            }

            public void afterTextChanged(Editable text) {
            }
        });
        // The first fill happens before the dialog shows, so it opens with every entry listed,
        // because an empty query matches every key.
        fill();
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            // Keeps the keyboard closed when the dialog opens and lets the window shrink when the
            // keyboard appears.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.setDimAmount(0.35f);
            // Example: a page 400dp wide gets a 376dp dialog, and one 1000dp wide is capped at
            // 720dp. Height is capped at 560dp in landscape or 680dp in portrait and never goes
            // below 220dp.
            int width = Math.min(page.getWidth() - page.dp(24), page.dp(720));
            int height = Math.min(page.getHeight() - page.dp(24), page.dp(page.landscape ? 560 : 680));
            window.setLayout(width, Math.max(page.dp(220), height));
            window.setGravity(Gravity.CENTER);
        }
        // Rebuild the grid and resize the dialog when the page width changes
        View.OnLayoutChangeListener resize = (view, left, top, right, bottom, oldLeft,
                oldTop, oldRight, oldBottom) -> {
            if (!dialog.isShowing() || window == null) return;
            int newWidth = right - left;
            // Height-only changes are ignored, so the grid rebuilds only when the width changes.
            if (newWidth == oldRight - oldLeft) return;
            // Width greater than height counts as landscape; for example, 1200 by 800 pixels gives
            // 3 columns.
            columns = newWidth > bottom - top ? 3 : 2;
            fill();
            int dialogWidth = Math.min(newWidth - page.dp(24), page.dp(720));
            int dialogHeight = Math.min((bottom - top) - page.dp(24),
                    page.dp(newWidth > bottom - top ? 560 : 680));
            window.setLayout(dialogWidth, Math.max(page.dp(220), dialogHeight));
        };
        page.addOnLayoutChangeListener(resize);
        // Unregisters the listener on dismissal so later page layouts no longer try to resize a
        // closed dialog.
        dialog.setOnDismissListener(closed -> page.removeOnLayoutChangeListener(resize));

        // Starts transparent and 16dp lower, then fades and slides into place over 200ms.
        root.setAlpha(0);
        root.setTranslationY(page.dp(16));
        root.animate().alpha(1).translationY(0).setDuration(200)
                .setInterpolator(new PathInterpolator(0.22f, 0, 0.2f, 1)).start();
    }

    public final void fill() {
        matches.clear();
        // Trimmed and lower-cased with the root locale; an empty needle matches every key because
        // every string contains the empty string.
        String needle = query.getText().toString().trim().toLowerCase(Locale.ROOT);
        if (media) {
            // Each media key must have an entry in the template media map, since its kind is read
            // from there.
            for (String key : page.media.keySet()) {
                org.json.JSONObject item = page.model.template.mediaMap.get(key);
                if (!kind.equals("all") && !item.optString("kind").equals(kind)) continue;
                // Matches against the tile's title and its chapter heading together, so searching
                // a chapter name lists all of that chapter's media.
                if ((title(key) + " " + chapterFor(key)).toLowerCase(Locale.ROOT).contains(needle)) {
                    matches.add(key);
                }
            }
        } else {
            for (String key : page.texts.keySet()) {
                String tag = page.model.template.textMap.get(key).optString("tag");
                // Only h2 and h3 headings become chapters, and every other text key is skipped.
                if (!tag.equals("h2") && !tag.equals("h3")) continue;
                if (page.model.template.text(page.model.content, key).toLowerCase(Locale.ROOT).contains(needle)) {
                    matches.add(key);
                }
            }
        }
        count.setText(matches.isEmpty() ? "没有匹配结果，试试其他关键词"
                : matches.size() + (media ? " 个素材 · 点击定位到页面" : " 个章节 · 点击跳转阅读"));
        // Must match the order used to build the filter buttons in show(); when not showing media,
        // filters is empty and the loop does nothing.
        String[] values = new String[]{"all", "image", "video"};
        for (int index = 0; index < filters.size(); index++) {
            boolean active = kind.equals(values[index]);
            filters.get(index).setBackground(page.shape(active ? 0xff1c3928 : 0xffe8ede7, 20));
            filters.get(index).setTextColor(active ? 0xffffffff : 0xff56685b);
        }
        adapter.notifyDataSetChanged();
        // Scrolls back to the first row after each refilter.
        list.setSelection(0);
    }

    public final View chapter(int index) {
        String key = matches.get(index);
        // h3 headings get a deeper indent and smaller, non-bold text than h2 headings.
        boolean major = page.model.template.textMap.get(key).optString("tag").equals("h3");
        LinearLayout row = new LinearLayout(page.activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(page.dp(major ? 20 : 12), page.dp(15), page.dp(12), page.dp(15));
        row.setTag("website-jump-" + key);
        // Rows alternate between two backgrounds by even or odd position.
        row.setBackground(page.shape(index % 2 == 0 ? 0xffffffff : 0xfff0f3ee, 14));
        // Numbers are 1-based and zero-padded to two digits: position 0 shows 01, position 11
        // shows 12, and position 99 shows 100.
        TextView number = page.label(String.format(Locale.ROOT, "%02d", index + 1), 12, 0xff8b9d8d, false);
        row.addView(number, new LinearLayout.LayoutParams(page.dp(34),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView text = page.label(page.model.template.text(page.model.content, key), major ? 15 : 17,
                0xff203b28, !major);
        text.setLineSpacing(page.dp(4), 1.1f);
        row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView enter = page.label("↗", 17, 0xff6a8570, false);
        enter.setPadding(page.dp(8), 0, 0, 0);
        row.addView(enter);
        // The target view is looked up only when tapped, and jump() handles a missing view by just
        // closing the dialog.
        row.setOnClickListener(view -> jump(page.texts.get(key)));
        return row;
    }

    public final View mediaRow(int row) {
        LinearLayout line = new LinearLayout(page.activity);
        line.setPadding(0, page.dp(4), 0, page.dp(6));
        // Always adds columns cells, even past the end of matches, so a partial last row keeps its
        // tiles the same width as full rows.
        for (int column = 0; column < columns; column++) {
            // Example: row 2 with 3 columns covers match indexes 6, 7 and 8.
            int index = row * columns + column;
            FrameLayout cell = new FrameLayout(page.activity);
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            cellParams.setMargins(0, 0, column == columns - 1 ? 0 : page.dp(10), 0);
            line.addView(cell, cellParams);
            if (index >= matches.size()) continue;
            String key = matches.get(index);
            org.json.JSONObject item = page.model.template.mediaMap.get(key);
            boolean video = item.optString("kind").equals("video");
            LinearLayout tile = page.vertical();
            tile.setBackground(page.shape(0xffffffff, 16));
            tile.setClipToOutline(true);
            tile.setTag("website-library-" + key);
            tile.setContentDescription(title(key) + "，" + chapterFor(key));
            tile.setOnClickListener(view -> jump(page.media.get(key)));
            FrameLayout thumb = new FrameLayout(page.activity);
            ImageView image = new ImageView(page.activity);
            image.setBackgroundColor(0xffe4e8e2);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.addView(image, new FrameLayout.LayoutParams(-1, -1));
            // Videos show their poster field and images show their own source; an empty value
            // leaves the plain placeholder background.
            String poster = video ? item.optString("poster")
                    : page.model.template.source(page.model.content, key);
            if (!poster.isEmpty()) page.model.assets.display(image, poster, 420);
            TextView badge = page.label(video ? "▶  视频" : "图片", 10, 0xffffffff, true);
            page.pad(badge, 8, 5);
            badge.setBackground(page.shape(0xb5223027, 12));
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.RIGHT);
            badgeParams.setMargins(0, 0, page.dp(8), page.dp(8));
            thumb.addView(badge, badgeParams);
            page.add(tile, thumb, page.landscape ? 86 : 98);
            LinearLayout text = page.vertical();
            page.pad(text, 10, 10);
            TextView name = page.label(title(key), 13, 0xff233629, true);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            page.add(text, name, LinearLayout.LayoutParams.WRAP_CONTENT);
            TextView chapter = page.label(chapterFor(key), 11, 0xff7d887f, false);
            chapter.setSingleLine(true);
            chapter.setEllipsize(TextUtils.TruncateAt.END);
            chapter.setPadding(0, page.dp(6), 0, 0);
            page.add(text, chapter, LinearLayout.LayoutParams.WRAP_CONTENT);
            page.add(tile, text, LinearLayout.LayoutParams.WRAP_CONTENT);
            cell.addView(tile, new FrameLayout.LayoutParams(-1, -2));
        }
        return line;
    }

    // Returns the latest h2 heading up to the template row that mentions the given key
    public final String chapterFor(String media) {
        String current = "页面素材";
        // Walks rows in order. In each row only the first h2 text updates current, and the check
        // for the key comes after that, so a heading in the key's own row counts.
        for (int index = 0; index < page.model.template.rows.length(); index++) {
            org.json.JSONObject row = page.model.template.rows.optJSONObject(index);
            org.json.JSONArray keys = row.optJSONArray("texts");
            if (keys != null && keys.length() > 0) {
                for (int item = 0; item < keys.length(); item++) {
                    org.json.JSONObject text = page.model.template.textMap.get(keys.optString(item));
                    if (text != null && text.optString("tag").equals("h2")) {
                        current = page.model.template.text(page.model.content, keys.optString(item));
                        break;
                    }
                }
            }
            // Matches the key as a quoted string anywhere in the row's JSON, so any field holding
            // exactly that key counts.
            if (row.toString().contains("\"" + media + "\"")) return current;
        }
        // If the key is never found, the last h2 seen is returned, or the default label when there
        // were none.
        return current;
    }

    /**
     * Prefers the item's label. Otherwise it builds a kind word plus a 1-based number from the
     * key's characters after the sixth, so a tail of 4 gives 5; that tail must parse as an integer
     * or parseInt throws.
     */
    public final String title(String key) {
        org.json.JSONObject item = page.model.template.mediaMap.get(key);
        String label = item.optString("label");
        return label.isEmpty() ? (item.optString("kind").equals("video") ? "视频 " : "图片 ")
                + (Integer.parseInt(key.substring(6)) + 1) : label;
    }

    public final void jump(View view) {
        // Dismisses the dialog and hides the keyboard first, even when view is null.
        dialog.dismiss();
        page.model.flow.hideKeyboard();
        if (view == null) return;
        Rect area = new Rect();
        // Converts the view's own bounds into page.column coordinates so the scroll target is
        // measured from the column's top.
        view.getDrawingRect(area);
        page.column.offsetDescendantRectToMyCoords(view, area);
        // Leaves 68dp above the target and clamps at zero, so a top of 50dp scrolls to 0.
        page.scroll.smoothScrollTo(0, Math.max(0, area.top - page.dp(68)));
    }

    /**
     * Forwards to the page's dp conversion.
     */
    public final int dp(float value) {
        return page.dp(value);
    }
}
