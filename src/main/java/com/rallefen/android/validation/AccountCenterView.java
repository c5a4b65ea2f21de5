/*
 * Builds the account center screen in code. render() clears the view and rebuilds a scrollable,
 * centered column. It then picks one section builder (sign-in or registration, home, library,
 * top-up, profile, avatar crop, security or preferences) from the AccountCenter's section and
 * whether a user is signed in. The builders share small factories for text, inputs, buttons, cards
 * and pictures, and every edit is written back into center.form so the next render restores it.
 * Library cards are redrawn in place by rows() when the search or filter changes. Previews open in
 * a dialog, where videos are first copied to a cache file on a worker thread that is guarded by an
 * epoch counter.
 */
package com.rallefen.android.validation;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * A FrameLayout whose only child is a ScrollView that is replaced on every render. It reads and
 * writes the state held by AccountCenter and its flow rather than keeping its own copy of form
 * data.
 */
final class AccountCenterView extends FrameLayout {
    /**
     * body is the centered column that section builders append to, and items is the library list
     * that rows() rebuilds. rendered is the section last drawn, so the scroll position is kept
     * only within one section. filterButtons maps filter keys to their buttons so they can be
     * recolored. videoEpoch is volatile because the worker's cancel check reads it off the UI
     * thread. videoFile is the current cache file, which is deleted when the dialog closes.
     */
    final MainActivity activity; final AccountCenter center; LinearLayout body, items; ScrollView scroll; TextView notice; int lastWidth; Dialog media; VideoView video; String rendered=""; final Map<String,Button> filterButtons=new HashMap<>(); volatile int videoEpoch; boolean ime; File videoFile;
    /**
     * ARGB palette shared by all builders. The 0xFF prefix keeps every color fully opaque.
     */
    static final int BG=0xFF0B110D, CARD=0xFF141D17, FG=0xFFEEF5F0, GOLD=0xFFE0C16D, MUTED=0xFF9DA99F, GREEN=0xFF73E895;
    /**
     * Uses the center's activity as the view context and tags the root view so it can be found by
     * tag.
     */
    public AccountCenterView(AccountCenter center){super(center.activity);this.center=center;activity=center.activity;setBackgroundColor(BG);setTag("account-center");}
    /**
     * Does nothing until render has created notice. An empty value hides the line. The polite live
     * region lets accessibility services announce new text. The scroll into view is posted so the
     * rectangle uses measured width and height, and it is skipped while the flow is busy.
     */
    public final void status(String value){if(notice!=null){notice.setText(value);notice.setVisibility(value.isEmpty()?GONE:VISIBLE);notice.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);if(!value.isEmpty()&&!center.flow.busy)notice.post(()->notice.requestRectangleOnScreen(new Rect(0,0,notice.getWidth(),notice.getHeight()),true));}}
    /**
     * Enabling and disabling is delegated to the flow, which receives this view.
     */
    public final void actions(boolean enabled){center.flow.enabled(this,enabled);}
    /**
     * Re-renders only when the width is positive and differs from the last one, because render
     * sizes body from getWidth(). A height-only change, such as the keyboard opening, does not
     * rebuild the form. The render is posted so it runs after the current layout pass, and it is
     * skipped when the center is not visible.
     */
    @Override public final void onSizeChanged(int width,int height,int oldWidth,int oldHeight){super.onSizeChanged(width,height,oldWidth,oldHeight);if(width>0&&lastWidth!=width){lastWidth=width;post(()->{if(center.visible())render();});}}
    /**
     * Body width is clamped to between 280dp and 620dp. On the first render getWidth() is 0, so
     * body gets 280dp; a 900dp-wide window gives 620dp. The back button is made by button(), which
     * adds it to body, so it is removed and moved into the top row. A null user forces the sign-in
     * form whatever the section is. actions() runs after building so the new buttons reflect the
     * busy state. The fade-in plays only when the section changes and system animations are on.
     */
    public final void render(){boolean sameSection=rendered.equals(center.section);int position=sameSection&&scroll!=null?scroll.getScrollY():0;rendered=center.section;removeAllViews();scroll=new ScrollView(activity);scroll.setFillViewport(true);scroll.setClipToPadding(false);addView(scroll,new FrameLayout.LayoutParams(-1,-1));FrameLayout content=new FrameLayout(activity);scroll.addView(content,new FrameLayout.LayoutParams(-1,-2));body=column();body.setPadding(dp(16),dp(8),dp(16),dp(24));FrameLayout.LayoutParams bodyParams=new FrameLayout.LayoutParams(Math.min(Math.max(dp(280),getWidth()),dp(620)),-2,Gravity.TOP|Gravity.CENTER_HORIZONTAL);content.addView(body,bodyParams);LinearLayout top=row();Button back=button(body,center.section.equals("home")?center.t("‹ 返回地图","‹ Map"):center.t("‹ 个人中心","‹ Account"),"account-back",()->{center.flow.hideKeyboard();if(!center.back())center.flow.back();});body.removeView(back);top.addView(back,new LinearLayout.LayoutParams(-2,dp(46)));TextView heading=new TextView(activity);heading.setText("ACME PERSONAL CENTER");heading.setTextSize(10);heading.setTextColor(GOLD);heading.setGravity(Gravity.END);top.addView(heading,new LinearLayout.LayoutParams(0,-2,1));body.addView(top);notice=text(body,center.notice,14,GREEN,false);notice.setTag("account-status");status(center.notice);if(center.flow.user==null)auth();else switch(center.section){case "projects","history"->library();case "recharge","recharge-success"->recharge();case "profile"->profile();case "crop"->crop();case "security"->security();case "preferences"->preferences();default->home();}actions(!center.flow.busy);scroll.post(()->scroll.scrollTo(0,position));if(!sameSection&&ValueAnimator.areAnimatorsEnabled()){body.setAlpha(.65f);body.setTranslationY(dp(6));body.animate().alpha(1).translationY(0).setDuration(160).start();}}
    /**
     * Missing or empty user and wallet fields show as "—" through value(). When center.privacy is
     * set, the phone and balance are masked. pair() takes two buttons already added to a parent
     * and moves them into one shared row. "Return to map" clears flow.pending before going back.
     */
    public final void home(){JSONObject user=center.flow.user;LinearLayout profile=card(body);ViewGroup head=row();ImageView avatar=picture(profile,user.optString("avatarUrl"),56,"account-avatar");profile.removeView(avatar);head.addView(avatar,new LinearLayout.LayoutParams(dp(56),dp(56)));LinearLayout identity=column();identity.setPadding(dp(12),0,0,0);text(identity,user.optString("displayName",user.optString("username","Acme")),21,FG,true);text(identity,center.t("●  账号状态正常","●  Account active"),13,GREEN,false);head.addView(identity,new LinearLayout.LayoutParams(0,-2,1));profile.addView(head);button(profile,center.t("编辑个人资料","Edit profile"),"account-profile",()->center.go("profile"));TextView aoeId=text(profile,"Acme ID   "+value(user,"aoeId"),17,GOLD,true);aoeId.setTag("account-id");aoeId.setTextIsSelectable(true);text(profile,center.t("用户名  ","Username  ")+value(user,"username"),15,FG,false);text(profile,center.t("手机号  ","Phone  ")+(center.privacy?"••••••":value(user,"phone")),15,MUTED,false);LinearLayout wallet=card(body);text(wallet,center.t("积分余额","Available credits"),14,MUTED,false);text(wallet,center.privacy?"••••••":value(center.wallet,"available"),30,GOLD,true).setTag("account-balance");Button recharge=button(wallet,center.t("充值","Top up"),"account-recharge",()->center.go("recharge"));pair(wallet,recharge,button(wallet,center.t("刷新","Refresh"),"account-refresh",center::refresh));LinearLayout invite=card(body);text(invite,center.t("邀请好友","Invite friends"),16,FG,true);TextView code=text(invite,value(user,"inviteCode"),22,GOLD,true);code.setTag("account-invite");code.setTextIsSelectable(true);text(invite,center.t("分享邀请码或链接，邀请好友加入 Acme。","Share your invitation code or link to invite friends to Acme."),14,MUTED,false);pair(invite,button(invite,center.t("复制邀请码","Copy code"),"account-copy-code",()->center.copy(false)),button(invite,center.t("复制邀请链接","Copy link"),"account-copy-link",()->center.copy(true)));pair(body,button(body,center.t("我的团队 ↗","My team ↗"),"account-team",()->center.management(false)),button(body,center.t("我的团员 ↗","Team members ↗"),"account-members",()->center.management(true)));pair(body,button(body,center.t("我的项目","My projects"),"account-projects",()->center.go("projects")),button(body,center.t("生成历史","Generation history"),"account-history",()->center.go("history")));pair(body,button(body,center.t("安全设置","Security"),"account-security",()->center.go("security")),button(body,center.t("偏好设置","Preferences"),"account-preferences",()->center.go("preferences")));button(body,center.t("返回应用 · 大地图","Return to map"),"account-map",()->{center.flow.pending="";center.flow.back();});button(body,center.t("退出登录","Sign out"),"account-logout",center::logout);}
    /**
     * The identifier and password fields are stored on the flow so that login can read them.
     * Registration adds confirm, invite and a consent box; consent is stored in center.form as the
     * string "true" or "false". The mode switch clears the whole form before toggling and
     * re-rendering, so values typed in one mode do not carry into the other.
     */
    public final void auth(){boolean register=center.register;title(register?"创建账户":"欢迎回来",register?"Create account":"Welcome back");text(body,center.t("与 PWA 使用同一个 Acme 账户。","Use the same Acme account as the PWA."),15,MUTED,false);center.flow.identifier=input(center.t("用户名或手机号","Username or phone"),"identifier","login-identifier",false,false);center.flow.password=input(center.t("密码","Password"),"password","login-password",true,false);if(center.register){input(center.t("确认密码","Confirm password"),"confirm","account-register-confirm",true,false);input(this.center.t("邀请码","Invitation code"),"invite","account-register-invite",false,false);CheckBox consent=new CheckBox(activity);consent.setText(center.t("我已阅读并同意用户协议和隐私政策","I agree to the terms and privacy policy"));consent.setTextSize(14);consent.setTextColor(FG);consent.setTag("account-register-consent");consent.setChecked(center.field("consent").equals("true"));consent.setOnCheckedChangeListener((button,checked)->center.form.put("consent",String.valueOf(checked)));body.addView(consent,params(-1,-2,10));pair(body,button(body,center.t("用户协议 ↗","Terms ↗"),"account-terms",()->legal("terms")),button(body,center.t("隐私政策 ↗","Privacy ↗"),"account-privacy-policy",()->legal("privacy")));}button(body,center.register?center.t("注册","Register"):center.t("登录","Sign in"),"login-submit",()->{if(center.register)center.register();else center.login();});button(body,center.register?center.t("已有账户，登录","Already have an account? Sign in"):center.t("使用邀请码注册","Register with an invitation"),"account-auth-switch",()->{center.form.clear();center.register=!center.register;render();});button(body,center.t("重新检查登录状态","Check sign-in status"),"account-refresh",center::refresh);}
    /**
     * Removing the avatar sets it to the empty string, marks it changed and re-renders. picture()
     * skips loading for an empty URL, so only the placeholder shape remains. pick(false) chooses
     * an avatar, while the top-up form calls pick(true) for a proof image.
     */
    public final void profile(){title("编辑个人资料","Edit profile");picture(body,center.avatar,96,"account-profile-avatar");pair(body,button(body,center.t("更换头像","Change avatar"),"account-avatar-upload",()->center.pick(false)),button(body,center.t("移除头像","Remove avatar"),"account-avatar-remove",()->{center.avatar="";center.avatarChanged=true;render();}));text(body,center.t("PNG、JPEG 或 WebP，最大 2 MB。裁剪确认后保存头像。","PNG, JPEG or WebP, up to 2 MB. Confirming a crop saves the avatar."),14,MUTED,false);input(center.t("昵称","Display name"),"nickname","account-nickname",false,false);button(body,center.t("保存资料","Save profile"),"account-profile-save",center::saveProfile);}
    /**
     * The crop square is min(280dp, max(220dp, width − 32dp)); a 300dp-wide view gives 268dp. The
     * 0–200 seek bar maps to a zoom of 1 + progress/100, from 1× to 3×, and a cropZoom of 1.5
     * starts the bar at 50. Only user moves reach crop.zoom. Cancel drops the bitmap and returns
     * straight to the profile section without going through center.go.
     */
    public final void crop(){title("裁剪头像","Crop avatar");text(body,center.t("拖动图片调整位置，双指或滑块缩放。","Drag to reposition. Pinch or use the slider to zoom."),14,MUTED,false);AvatarCropView crop=new AvatarCropView(center);int size=Math.min(dp(280),Math.max(dp(220),getWidth()-dp(32)));body.addView(crop,params(size,size,12));SeekBar zoom=new SeekBar(activity);zoom.setMax(200);zoom.setProgress(Math.round((center.cropZoom-1)*100));zoom.setTag("account-avatar-zoom");zoom.setContentDescription(center.t("头像缩放","Avatar zoom"));body.addView(zoom,params(-1,dp(48),8));zoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){@Override public void onProgressChanged(SeekBar seekBar,int progress,boolean user){if(user)crop.zoom(1+progress/100f);}@Override public void onStartTrackingTouch(SeekBar seekBar){}@Override public void onStopTrackingTouch(SeekBar seekBar){}});button(body,center.t("确认并保存头像","Confirm and save avatar"),"account-avatar-confirm",()->{center.cropped(crop.result());});button(body,center.t("取消裁剪","Cancel crop"),"account-avatar-cancel",()->{center.cropBitmap=null;center.section="profile";render();});}
    /**
     * Branches are checked in order: the success screen, then a null recharge config (offer
     * retry), then a missing code (contact administrator), then the full form. The QR image turns
     * off picture()'s outline clipping and uses a white, fit-center background so the code is not
     * cropped. While rechargeUncertain() is true, the submit button is replaced by an acknowledge
     * button.
     */
    public final void recharge(){title("积分充值","Top up credits");if(center.section.equals("recharge-success")){text(body,center.t("申请已提交，等待管理员核验。","Request submitted. Awaiting administrator review."),18,GREEN,true);text(body,center.t("申请编号：","Request ID: ")+center.field("requestId"),14,MUTED,false);button(body,center.t("完成","Done"),"account-recharge-done",()->center.go("home"));return;}if(center.recharge==null){button(body,center.t("重新读取","Retry"),"account-recharge-retry",center::loadRecharge);return;}JSONObject code=center.recharge.optJSONObject("code");if(code==null){text(body,center.t("充值请联系管理","Contact your administrator to top up"),19,FG,true);return;}text(body,center.t("收款方：","Recipient: ")+code.optString("ownerDisplayName","Acme"),16,FG,true);ImageView qr=picture(body,code.optString("imageDataUrl"),230,"account-recharge-code");qr.setScaleType(ImageView.ScaleType.FIT_CENTER);qr.setBackgroundColor(Color.WHITE);qr.setClipToOutline(false);text(body,center.t("付款后上传凭证并提交申请。提交申请不会立即增加积分。","Pay, upload proof, then submit. Credits are added after review."),14,MUTED,false);input(center.t("充值金额（整数）","Amount (whole number)"),"amount","account-recharge-amount",false,true);button(body,center.t("选择付款凭证","Choose payment proof"),"account-recharge-proof",()->center.pick(true));if(!center.proof.isEmpty()){text(body,center.proofName,14,MUTED,false);picture(body,center.proof,100,"account-recharge-proof-image");}if(center.rechargeUncertain()){text(body,center.t("上一笔申请的结果尚未确认，请先联系管理核对，避免重复提交。","A previous request is unconfirmed. Contact your administrator before submitting again."),15,GOLD,false);button(body,center.t("已向管理核对","I checked with management"),"account-recharge-resolve",center::acknowledgeRecharge);}else button(body,center.t("提交充值申请","Submit top-up request"),"account-recharge-submit",center::submitRecharge);}
    /**
     * Each keystroke in the search box stores the query, resets the visible limit to 40 and
     * redraws only the rows. History offers three filters and projects offer seven. Each filter
     * button sits in its own vertical cell because button() adds it with full-width parameters.
     * pair() removes both buttons, gives them equal weight with an 8dp gap, and appends the new
     * row at the parent's end.
     */
    public final void library(){title(center.section.equals("projects")?"我的项目":"生成历史",center.section.equals("projects")?"My projects":"Generation history");TextView query=input(center.t("搜索标题或提示词","Search title or prompt"),"search","account-library-search",false,false);query.setText(center.query);query.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){center.query=s.toString();center.libraryLimit=40;rows();}public void afterTextChanged(Editable s){}});filterButtons.clear();HorizontalScrollView scroll=new HorizontalScrollView(activity);ViewGroup filters=row();scroll.addView(filters);body.addView(scroll,params(-1,-2,6));for(String filter:center.section.equals("history")?new String[]{"all","image","video"}:new String[]{"all","website","ui","canvas","ad","image","video"}){LinearLayout cell=column();filters.addView(cell);Button button=button(cell,kindName(filter),"account-filter-"+filter,()->{center.filter=filter;center.libraryLimit=40;rows();});filterButtons.put(filter,button);button.setTextColor(center.filter.equals(filter)?GOLD:FG);}button(body,center.t("刷新内容","Refresh content"),"account-library-refresh",center::loadLibrary);items=column();body.addView(items,params(-1,-2,2));rows();}public final void pair(LinearLayout parent,Button first,Button second){parent.removeView(first);parent.removeView(second);ViewGroup row=row();LinearLayout.LayoutParams one=new LinearLayout.LayoutParams(0,-2,1);one.rightMargin=dp(8);row.addView(first,one);row.addView(second,new LinearLayout.LayoutParams(0,-2,1));parent.addView(row,params(-1,-2,8));}
    /**
     * Returns early when no library list has been built. An item is shown only if its section
     * matches, its kind matches unless the filter is "all", and the lower-cased query appears in
     * its title plus prompt; an empty query matches everything. visible keeps counting past the
     * limit, so with 95 matches and a limit of 40, 40 cards and "Load more" appear. Each tap adds
     * 40, and at 120 all 95 show and the button disappears. Tags use the zero-based index, and "T"
     * and "Z" in timestamps become spaces.
     */
    public final void rows(){if(items==null)return;for(Map.Entry<String,Button> entry:filterButtons.entrySet())entry.getValue().setTextColor(center.filter.equals(entry.getKey())?GOLD:FG);items.removeAllViews();if(!center.libraryState.equals("ready")){text(items,center.libraryState.equals("loading")?center.t("正在读取…","Loading…"):center.t("内容暂未读取，请刷新重试。","Content unavailable. Refresh to retry."),15,MUTED,false);return;}if(center.unavailable.length()>0)text(items,center.t("部分应用暂时无法读取，已显示其他内容。","Some applications are unavailable. Other content is shown."),14,GOLD,false);String query=center.query.trim().toLowerCase(Locale.ROOT);int visible=0;for(int index=0;index<center.library.length();index++){JSONObject item=center.library.optJSONObject(index);if(item==null||!item.optString("section").equals(center.section)||!center.filter.equals("all")&&!item.optString("kind").equals(center.filter)||!(item.optString("title")+" "+item.optString("prompt")).toLowerCase(Locale.ROOT).contains(query))continue;visible++;if(visible>center.libraryLimit)continue;LinearLayout card=card(items);card.setTag("account-library-item-"+(visible-1));if(item.optString("kind").equals("image")&&!item.optString("src").isEmpty())picture(card,item.optString("src"),140,"account-library-image-"+(visible-1)).setOnClickListener(v->center.openItem(item));TextView title=text(card,item.optString("title",center.t("未命名","Untitled")),17,FG,true);title.setMaxLines(2);title.setEllipsize(TextUtils.TruncateAt.END);TextView prompt=text(card,item.optString("prompt"),14,MUTED,false);prompt.setMaxLines(3);prompt.setEllipsize(TextUtils.TruncateAt.END);text(card,kindName(item.optString("kind"))+" · "+item.optString("updatedAt").replace('T',' ').replace('Z',' '),12,MUTED,false);button(card,center.section.equals("projects")?center.t("继续编辑 ↗","Continue editing ↗"):center.t("查看内容","View content"),"account-library-open-"+(visible-1),()->center.openItem(item));}if(visible==0)text(items,center.t("暂无符合条件的内容。","No matching content."),16,MUTED,false);if(visible>center.libraryLimit)button(items,center.t("加载更多","Load more"),"account-library-more",()->{center.libraryLimit+=40;rows();});}
    /**
     * The legal page is opened externally with the kind and the current locale as query values.
     * kindName returns unknown kinds unchanged.
     */
    public final void legal(String kind){center.openExternal("https://portal.example/apps/account-center/mobile-portrait/?legal="+kind+"&lang="+center.locale);}public final String kindName(String value){return switch(value){case "website"->center.t("网站","Websites");case "ui"->"UI";case "canvas"->center.t("画布","Canvas");case "ad"->center.t("广告","Ads");case "image"->center.t("图片","Images");case "video"->center.t("视频","Videos");case "all"->center.t("全部","All");default->value;};}
    /**
     * Unsaved choices are kept in center.form under "pref-locale" and "pref-privacy", falling back
     * to the current center values, so a re-render keeps them. The radio buttons get generated ids
     * because RadioGroup checks and reports buttons by id. Save passes the widgets' current state
     * directly rather than reading the form.
     */
    public final void preferences(){title("偏好设置","Preferences");text(body,center.t("这些设置保存在本机，用于个人中心。","These preferences apply to the account center on this device."),15,MUTED,false);RadioGroup languages=new RadioGroup(activity);RadioButton chinese=new RadioButton(activity),english=new RadioButton(activity);chinese.setId(View.generateViewId());english.setId(View.generateViewId());chinese.setText("简体中文");english.setText("English");for(RadioButton button:new RadioButton[]{chinese,english}){button.setTextColor(FG);button.setTextSize(17);button.setMinHeight(dp(48));languages.addView(button);}languages.check(center.form.getOrDefault("pref-locale",center.locale).equals("en")?english.getId():chinese.getId());languages.setOnCheckedChangeListener((group,id)->center.form.put("pref-locale",id==english.getId()?"en":"zh-CN"));body.addView(languages);Switch privacy=new Switch(activity);privacy.setTag("account-privacy");privacy.setText(center.t("隐藏手机号和积分余额","Hide phone and credits"));privacy.setTextColor(FG);privacy.setTextSize(15);privacy.setMinHeight(dp(56));privacy.setChecked(Boolean.parseBoolean(center.form.getOrDefault("pref-privacy",String.valueOf(center.privacy))));privacy.setOnCheckedChangeListener((button,checked)->center.form.put("pref-privacy",String.valueOf(checked)));body.addView(privacy,params(-1,-2,12));button(body,center.t("保存偏好","Save preferences"),"account-preferences-save",()->center.savePreferences(languages.getCheckedRadioButtonId()==english.getId()?"en":"zh-CN",privacy.isChecked()));}
    /**
     * The three password fields write to the form keys "current", "next" and "confirm", and
     * changePassword works from that form.
     */
    public final void security(){title("安全设置","Security");text(body,center.t("新密码至少 8 位，包含文字和数字。修改后其他设备会退出登录。","Use at least 8 characters with letters and numbers. Other devices will be signed out."),15,MUTED,false);input(center.t("当前密码","Current password"),"current","account-password-current",true,false);input(center.t("新密码","New password"),"next","account-password-next",true,false);input(center.t("确认新密码","Confirm new password"),"confirm","account-password-confirm",true,false);button(body,center.t("修改密码","Change password"),"account-password-save",center::changePassword);}
    /**
     * Any open preview is closed first, so only one dialog exists at a time. An empty media URL
     * only posts a status. The video or image takes all leftover height through weight 1. Once the
     * video is prepared it seeks to 1 ms. Returning true from the error listener stops VideoView's
     * own error dialog. On dismiss, playback stops, the epoch increases so an in-flight download
     * is abandoned, the cache file is deleted and media is cleared.
     */
    public final void preview(JSONObject item){dismissMedia();String url=AccountCenter.mediaUrl(item.optString("src"));if(url.isEmpty()){center.status(center.t("内容链接不可用。","Content link unavailable."));return;}media=new Dialog(activity);LinearLayout box=column();box.setPadding(dp(16),dp(16),dp(16),dp(16));box.setBackgroundColor(BG);TextView label=text(box,item.optString("title"),18,FG,true);label.setMaxLines(1);label.setEllipsize(TextUtils.TruncateAt.END);if(item.optString("kind").equals("video")){video=new VideoView(activity);video.setTag("account-video");box.addView(video,new LinearLayout.LayoutParams(-1,0,1));MediaController controller=new MediaController(activity);controller.setAnchorView(video);video.setMediaController(controller);TextView status=text(box,center.t("正在准备视频…","Preparing video…"),14,MUTED,false);prepareVideo(url,status);video.setOnPreparedListener(player->{if(video!=null){video.seekTo(1);status.setText(center.t("视频已就绪","Video ready"));}});video.setOnErrorListener((player,what,extra)->{text(box,center.t("视频暂时无法播放，可打开原文件重试。","Video unavailable. Try opening the original file."),15,GOLD,false);return true;});button(box,center.t("播放 / 暂停","Play / pause"),"account-video-play",()->{if(video.isPlaying())video.pause();else video.start();});}else{ImageView image=new ImageView(activity);image.setTag("account-preview-image");image.setScaleType(ImageView.ScaleType.FIT_CENTER);box.addView(image,new LinearLayout.LayoutParams(-1,0,1));center.assets.display(image,item.optString("src"),2048);}TextView prompt=text(box,item.optString("prompt"),15,MUTED,false);prompt.setMaxLines(4);prompt.setEllipsize(TextUtils.TruncateAt.END);button(box,center.t("打开原文件 ↗","Open original ↗"),"account-original",()->center.openExternal(url));button(box,center.t("关闭","Close"),"account-preview-close",()->dismissMedia());media.setContentView(box);media.setOnDismissListener(dialog->{if(video!=null){video.stopPlayback();video=null;}videoEpoch++;if(videoFile!=null){videoFile.delete();videoFile=null;}media=null;});media.show();if(media.getWindow()!=null){media.getWindow().setLayout(-1,-1);media.getWindow().setStatusBarColor(BG);media.getWindow().setNavigationBarColor(BG);}}
    /**
     * Dismissing runs the dialog's dismiss listener, which does the video and cache cleanup.
     */
    public final void dismissMedia(){if(media!=null)media.dismiss();}
    /**
     * Each call increases the epoch and captures the current owner. videoFile is set before the
     * download starts, so closing the dialog mid-download still deletes the file. The reader stops
     * once the epoch moves or the center closes. On the UI thread, a result is discarded and its
     * file deleted if the epoch moved, the video view is gone, the owner changed or the center
     * closed. A failure also deletes the file and shows a message; otherwise the file is played.
     */
    public final void prepareVideo(String url,TextView status){int epoch=++videoEpoch;String owner=center.owner;File file=videoFile=new File(activity.getCacheDir(),"account-video-"+UUID.randomUUID()+".mp4");center.assets.worker.execute(()->{Exception failure=null;try{center.videoSource.read(url,file,()->videoEpoch!=epoch||center.closed);}catch(Exception problem){failure=problem;}Exception finalFailure=failure;activity.runOnUiThread(()->{if(epoch!=videoEpoch||video==null||!owner.equals(center.owner)||center.closed){file.delete();return;}if(finalFailure!=null){file.delete();status.setText(center.t("视频准备失败或超过 128 MB，请打开原文件查看。","Video unavailable or larger than 128 MB. Open the original file."));}else video.setVideoURI(Uri.fromFile(file));});});}
    /**
     * A hint label is added above each field. State saving and autofill are turned off, so the
     * text always comes from center.field(field) rather than restored view state. Lengths are
     * capped at 128 for passwords, 60 for nickname and 120 otherwise. Every change is written into
     * center.form under the field key, and the next render restores it from there.
     */
    public final EditText input(String hint,String field,String tag,boolean password,boolean number){text(body,hint,14,MUTED,false);EditText field_=new EditText(activity);field_.setTag(tag);field_.setTextSize(17);field_.setTextColor(FG);field_.setHintTextColor(MUTED);field_.setBackground(shape(CARD,12));field_.setPadding(dp(13),dp(12),dp(13),dp(12));field_.setSingleLine(true);field_.setMinHeight(dp(48));field_.setSaveEnabled(false);field_.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);field_.setInputType(number?InputType.TYPE_CLASS_NUMBER:(password?InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD:InputType.TYPE_CLASS_TEXT));field_.setImeOptions(EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);field_.setFilters(new InputFilter[]{new InputFilter.LengthFilter(password?128:field.equals("nickname")?60:120)});field_.setText(center.field(field));field_.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){center.form.put(field,s.toString());}public void afterTextChanged(Editable s){}});body.addView(field_,params(-1,-2,6));return field_;}
    /**
     * button() adds full-width with an 8dp top margin, and its clicks are ignored while the flow
     * is busy. picture() loads at least 256 pixels and skips empty URLs. value() returns "—" for a
     * null object, a JSON null or an empty string. params() converts its top margin from dp, and
     * dp() defers to the flow.
     */
    public final GradientDrawable shape(int fill,int radius){GradientDrawable shape=new GradientDrawable();shape.setColor(fill);shape.setCornerRadius(dp(radius));shape.setStroke(dp(1),0xFF354036);return shape;}public final Button button(LinearLayout parent,String label,String tag,Runnable action){Button button=new Button(activity);button.setText(label);button.setTextSize(15);button.setTextColor(FG);button.setAllCaps(false);button.setMinHeight(dp(46));button.setMinimumWidth(0);button.setPadding(dp(12),dp(8),dp(12),dp(8));button.setTag(tag);button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x3073E895),shape(CARD,13),null));parent.addView(button,params(-1,-2,8));button.setOnClickListener(v->{if(!center.flow.busy)action.run();});return button;}public final LinearLayout card(LinearLayout parent){LinearLayout box=column();box.setPadding(dp(14),dp(10),dp(14),dp(14));box.setBackground(shape(CARD,18));parent.addView(box,params(-1,-2,12));return box;}public final ImageView picture(LinearLayout parent,String url,int size,String tag){ImageView image=new ImageView(activity);image.setTag(tag);image.setContentDescription(center.t("账户图片","Account image"));image.setScaleType(ImageView.ScaleType.CENTER_CROP);image.setBackground(shape(0xFF263C2E,14));image.setClipToOutline(true);parent.addView(image,params(dp(size),dp(size),8));if(!url.isEmpty())center.assets.display(image,url,Math.max(256,dp(size)));return image;}public final String value(JSONObject object,String key){return object==null||object.isNull(key)||object.optString(key).isEmpty()?"—":object.optString(key,"—");}public final String t(String chinese,String english){return center.t(chinese,english);}public final LinearLayout row(){LinearLayout row=new LinearLayout(activity);row.setOrientation(LinearLayout.HORIZONTAL);row.setGravity(Gravity.CENTER_VERTICAL);return row;}public final LinearLayout column(){LinearLayout column=new LinearLayout(activity);column.setOrientation(LinearLayout.VERTICAL);return column;}public final TextView text(LinearLayout parent,String value,int size,int color,boolean bold){TextView text=new TextView(activity);text.setText(value);text.setTextSize(size);text.setTextColor(color);text.setLineSpacing(dp(2),1.05f);text.setIncludeFontPadding(true);if(bold)text.setTypeface(Typeface.DEFAULT,Typeface.BOLD);parent.addView(text,params(-1,-2,4));return text;}public final void title(String chinese,String english){text(body,center.t(chinese,english),25,FG,true);}public final LinearLayout.LayoutParams params(int width,int height,int top){LinearLayout.LayoutParams result=new LinearLayout.LayoutParams(width,height);result.topMargin=dp(top);return result;}public final int dp(float value){return center.flow.dp(value);}
}
