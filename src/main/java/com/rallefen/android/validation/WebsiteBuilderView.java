/*
 * Builds and rebuilds the whole website builder UI natively from the model's template and content.
 * render() tears down every child and, going by model state, builds an error card, the template
 * picker, a read-only showcase or the editor, whose rows become text sections, sticky video scenes
 * and swipeable galleries. Text slots are EditTexts bound to model slot ids: a tap activates one,
 * typing writes through model.editText, and commitText closes it. The texts, media, anchors and
 * scenes registries are emptied on each render, while positions, galleryPositions and the toolbar
 * drag point survive, so a rebuilt page returns to where it was.
 */
package com.rallefen.android.validation;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WebsiteBuilderView extends FrameLayout {
    final WebsiteBuilder model;
    final MainActivity activity;
    /**
     * Editable slots keyed by slot id in build order; refreshTexts rewrites every entry except the
     * field being typed in.
     */
    final Map<String,EditText> texts=new LinkedHashMap<>();
    /**
     * Media views keyed by media id; makeMedia puts each new view here, and pause, release and
     * updateVisibility walk this map.
     */
    final Map<String,WebsiteMediaView> media=new LinkedHashMap<>();
    /**
     * Row id, plus the aliases added in editor(), mapped to the row view; jump scrolls to the
     * view's top, which is its offset inside the column because rows are the column's direct
     * children.
     */
    final Map<String,View> anchors=new LinkedHashMap<>();
    /**
     * Sticky scenes that updateVisibility repositions on every page scroll.
     */
    final List<StickyScene> scenes=new ArrayList<>();
    /**
     * Vertical scroll offset per screen name, saved by remember and read back after the next
     * render; it is never cleared, so leaving a screen and returning restores its offset.
     */
    final Map<String,Integer> positions=new HashMap<>();
    /**
     * Current page per gallery under "g" plus the row index, written by GalleryScrollRunnable and
     * read by gallery() to reopen each strip on the same card after a rebuild.
     */
    final Map<String,Integer> galleryPositions=new HashMap<>();
    /**
     * rendering is true while render or refreshTexts runs: it blocks nested renders and keeps the
     * text watchers from storing programmatic setText calls. displayed is the screen the current
     * tree was built for, so remember files the offset under the old screen even after
     * model.screen has changed.
     */
    ScrollView scroll; LinearLayout column,localNav,toolbar,assistantList; EditText activeEdit,assistantInput; TextView assistantSend,notice; FrameLayout overlay; AlertDialog mediaPicker,menuDialog; NativeHomeView homePreview; WebsiteShowcaseView brandScene; boolean rendering,assistantOpen,landscape,foreground=true; int pageWidth; String displayed="";
    /**
     * Last dragged toolbar position in pixels; -1 means never dragged, and toolbar() reapplies
     * only values of zero or more.
     */
    float toolbarX=-1,toolbarY=-1;
    public WebsiteBuilderView(WebsiteBuilder model){super(model.activity);this.model=model;this.activity=model.activity;setTag("website-builder-native");setFocusableInTouchMode(true);setBackgroundColor(0xfff7f6f0);}
    /**
     * A width change after the first layout, such as a rotation, rebuilds the page because
     * pageWidth, landscape, card widths and hero heights are fixed at build time. render closes
     * the assistant, so its draft is saved first and the panel is reopened afterwards. Any other
     * size change only clamps the toolbar back to within 6dp of the top and bottom edges.
     */
    @Override public final void onSizeChanged(int width,int height,int oldWidth,int oldHeight){super.onSizeChanged(width,height,oldWidth,oldHeight);if(oldWidth>0&&width!=oldWidth&&!rendering)post(()->{boolean reopen=assistantOpen;if(reopen&&assistantInput!=null)model.assistantDraft=assistantInput.getText().toString();render();if(reopen)assistant();});else if(toolbar!=null){toolbar.setY(Math.max(dp(6),Math.min(getHeight()-toolbar.getHeight()-dp(6),toolbar.getY())));}}
    /**
     * Order matters: commitText saves the open field before texts is cleared, remember reads the
     * old scroll before it is replaced, and each media view is released before its map is emptied.
     * pageWidth and landscape are taken once here and used by every builder method below.
     */
    public final void render(){
        if(rendering)return;rendering=true;brandScene=null;homePreview=null;commitText();remember();for(WebsiteMediaView view:media.values())view.release();media.clear();scenes.clear();texts.clear();anchors.clear();removeAllViews();overlay=null;assistantOpen=false;toolbar=null;localNav=null;pageWidth=widthDp();landscape=getWidth()>getHeight()&&getHeight()>0;displayed=model.screen;
        scroll=new ScrollView(activity);scroll.setTag("website-scroll");scroll.setFillViewport(true);scroll.setClipToPadding(false);scroll.setVerticalScrollBarEnabled(false);scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);column=vertical();scroll.addView(column,new FrameLayout.LayoutParams(-1,-2));addView(scroll,new FrameLayout.LayoutParams(-1,-1));
        // Without a template, only the model's notice and a way back are shown.
        if(model.template==null){add(column,label(model.notice,18,0xff161916,true),-2);add(column,button("返回地图","website-map",model.flow::back),-2);}
        else if(model.screen.equals("templates"))templates();else if(model.screen.equals("showcase"))showcase();else editor();
        // The saved offset is applied in a one-shot pre-draw listener because the new column has
        // no measured height yet, so an earlier scrollTo would stay at 0; updateVisibility then
        // syncs the sticky scenes and the nav bar to that offset. The fade-in runs only when
        // system animations are on.
        scroll.setOnScrollChangeListener((v,x,y,oldX,oldY)->{updateVisibility();if(brandScene!=null)brandScene.scrolled(y);});rendering=false;int restored=positions.getOrDefault(displayed,0);getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){public boolean onPreDraw(){getViewTreeObserver().removeOnPreDrawListener(this);scroll.scrollTo(0,restored);updateVisibility();return true;}});if(ValueAnimator.areAnimatorsEnabled()){column.setAlpha(0.8f);column.animate().alpha(1).setDuration(180).start();}
    }
    public final void templates(){setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xfff7f6f0,0xffe7f4e6,0xfff1f0ea}));pad(column,landscape?28:14,0);LinearLayout nav=new LinearLayout(activity);nav.setGravity(Gravity.CENTER_VERTICAL);nav.addView(button("←","website-map",model.flow::back),new LinearLayout.LayoutParams(dp(42),dp(44)));TextView logo=label(landscape?"NOVA   WEBSITES BUILDER":"NOVA",30,0xff101310,true);logo.setGravity(Gravity.RIGHT);nav.addView(logo,new LinearLayout.LayoutParams(0,dp(68),1));add(column,nav,68);View line=new View(activity);line.setBackgroundColor(0xffcfd2c9);add(column,line,1);LinearLayout intro=vertical();pad(intro,5,landscape?34:44);add(intro,label("START WITH A TEMPLATE",11,0xff70786e,true),-2);TextView title=label("选择网站模板",landscape?52:48,0xff101310,true);title.setPadding(0,dp(20),0,dp(28));add(intro,title,-2);add(intro,label("01    选择后进入可编辑的 Website Builder，或者打开仅供浏览的 NOVA 品牌官网展示。",16,0xff656c64,false),-2);add(column,intro,-2);
        // Each card row holds the title, description, action label, corner tag and preview image
        // file, read as data[0] to data[4]. choice copies i because the click lambda needs an
        // effectively final value; the first card's action opens the editor and the second opens
        // the showcase.
        LinearLayout options=new LinearLayout(activity);options.setOrientation(landscape?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL);String[][] cards={{"产品故事模板","进入现有 NOVA Website Builder，直接修改文字、图片与视频并导出页面。","使用此模板","可编辑","aoe-main-building-preview.webp"},{"NOVA 品牌官网模板","保留 NOVA 首页的视觉、滚动、动画与视频；页面按钮和导航全部停用。","查看模板","仅供展示","aoe-home-showcase-preview.webp"}};for(int i=0;i<cards.length;i++){String[] data=cards[i];LinearLayout card=vertical();pad(card,8,8);GradientDrawable cardBG=shape(0xcfffffff,18);cardBG.setStroke(dp(1),0xffcdd0c8);card.setBackground(cardBG);FrameLayout imageBox=new FrameLayout(activity);ImageView icon=new ImageView(activity);icon.setScaleType(ImageView.ScaleType.CENTER_CROP);icon.setBackground(shape(0xff1d261d,13));icon.setClipToOutline(true);imageBox.addView(icon,new FrameLayout.LayoutParams(-1,-1));model.assets.display(icon,"/website/aoe-builder-images/"+data[4],1000);TextView tag=label(data[3],12,0xffffffff,true);tag.setBackground(shape(0xdd32382f,20));pad(tag,12,9);FrameLayout.LayoutParams tagLP=new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.RIGHT);tagLP.setMargins(0,dp(12),dp(12),0);imageBox.addView(tag,tagLP);add(card,imageBox,landscape?220:260);LinearLayout detail=vertical();pad(detail,15,22);add(detail,label("0"+(i+1)+"    "+data[0],24,0xff171b16,true),-2);TextView desc=label(data[1],14,0xff737b72,false);desc.setPadding(0,dp(14),0,dp(20));add(detail,desc,-2);int choice=i;TextView action=button(data[2]+"    ↗","website-template-"+(i==0?"edit":"showcase"),()->chooseTemplate(choice));action.setBackground(shape(0xff121812,28));action.setTextColor(0xffffffff);add(detail,action,52);add(card,detail,-2);
        // In landscape the two cards share the row with weight 1 each, and the second gets a 16dp
        // left gap; in portrait they stack at full width with an 18dp bottom margin.
        LinearLayout.LayoutParams cardLP=new LinearLayout.LayoutParams(landscape?0:-1,-2,landscape?1:0);cardLP.setMargins(i==1&&landscape?dp(16):0,0,0,dp(18));options.addView(card,cardLP);}add(column,options,-2);TextView bottom=label("NOVA / BUILD DISTRICT                  选择模板后再进入下一步",10,0xff81877f,false);pad(bottom,4,24);add(column,bottom,-2);
    }
    /**
     * Index 0 hands off to model.editor(); any other index switches this view to the showcase
     * screen and rebuilds it.
     */
    private void chooseTemplate(int index){if(index==0)model.editor();else{model.screen="showcase";render();}}
    public final void editor(){
        // Until the model has loaded, an error card replaces the editor. The retry label reflects
        // model.loading at build time, and status() rebuilds the page once loading ends with no
        // text slots.
        setBackgroundColor(0xffffffff);if(!model.loaded){LinearLayout error=vertical();pad(error,24,32);add(error,button("← 返回模板","website-templates",()->{model.screen="templates";render();}),-2);add(error,label(model.notice,18,0xff1a241b,false),-2);add(error,button(model.loading?"正在读取…":"重新读取","website-retry",()->model.load(model.requestedProject)),-2);add(column,error,-2);return;}
        // The global link row is built only when the page is wider than 820dp, and every link
        // jumps to the same anchor. Of the two icons, the first opens the directory in search mode
        // and the second in library mode; the menu opens it with both off.
        LinearLayout nav=new LinearLayout(activity);nav.setGravity(Gravity.CENTER_VERTICAL);nav.setBackgroundColor(0xffffffff);TextView brand=button("NOVA","website-top",()->scroll.smoothScrollTo(0,0));brand.setBackgroundColor(Color.TRANSPARENT);brand.setTextSize(18);brand.setTypeface(Typeface.DEFAULT,Typeface.NORMAL);brand.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);nav.addView(brand,new LinearLayout.LayoutParams(0,dp(44),1));if(pageWidth>820)for(String item:new String[]{"画布","世界","故事","动态","人物","创意","场景","工作室","文化","探索","关于"}){TextView global=button(item,"website-global-"+item,()->jump("experiences"));global.setTextSize(12);global.setPadding(dp(5),0,dp(5),0);global.setBackgroundColor(Color.TRANSPARENT);nav.addView(global);}for(int i=0;i<2;i++){boolean search=i==0;TextView icon=button(search?"⌕":"▢",search?"website-search":"website-library",()->directory(search,!search));icon.setBackgroundColor(Color.TRANSPARENT);nav.addView(icon,new LinearLayout.LayoutParams(dp(40),dp(44)));}TextView menu=button("☰","website-menu",()->directory(false,false));menu.setBackgroundColor(Color.TRANSPARENT);nav.addView(menu,new LinearLayout.LayoutParams(dp(48),dp(44)));add(column,nav,44);
        // Rows of type gallery become horizontal strips, and all others go through section(). A
        // row whose first text slot is text-54 or text-67 is also registered under the visionos or
        // technology anchor that the local nav uses. Any exception ends the loop: rows built so
        // far stay, and an error line follows them.
        try{JSONArray rows=model.template.rows;for(int i=0;i<rows.length();i++){JSONObject row=rows.getJSONObject(i);View view=row.getString("type").equals("gallery")?gallery(row,i):section(row,i);if(!row.optString("id").isEmpty())anchors.put(row.getString("id"),view);JSONArray rowTexts=row.optJSONArray("texts");if(rowTexts!=null){String first=rowTexts.optString(0);if(first.equals("text-54"))anchors.put("visionos",view);if(first.equals("text-67"))anchors.put("technology",view);}add(column,view,-2);}}catch(Exception ignored){add(column,label("部分模板内容无法读取。",16,0xffa33030,false),-2);}
        // The notice floats bottom-left with an 80dp right margin, and tapping it calls
        // model.resolve(). The local nav and the toolbar are added last so they draw over the
        // scroll view.
        TextView top=button("返回顶部 ↑","website-footer-top",()->scroll.smoothScrollTo(0,0));add(column,top,54);View bottomSpacer=new View(activity);add(column,bottomSpacer,70);notice=label(model.notice,12,0xffe8d99a,false);notice.setTag("website-status");notice.setMaxLines(3);pad(notice,12,8);notice.setBackground(shape(0xf0142019,12));notice.setOnClickListener(v->model.resolve());FrameLayout.LayoutParams noticeLP=new FrameLayout.LayoutParams(-2,-2,Gravity.BOTTOM|Gravity.LEFT);noticeLP.setMargins(dp(12),0,dp(80),dp(12));addView(notice,noticeLP);localNavigation();toolbar();
    }
    /**
     * Commits any open field and hides the keyboard before the directory is shown, so the edit is
     * stored first.
     */
    public final void directory(boolean search,boolean library){commitText();model.flow.hideKeyboard();new WebsiteDirectory(this,search,library).show();}
    /**
     * scene and film rows return a StickyScene, registered in scenes so scrolling can pin it. A
     * hero row gets a full-bleed media box. A feature row puts its first media above a text
     * column. Any other type becomes padded text sized by row type (manifesto 29, footer 14) or by
     * the slot's tag (h2 36, h3 25, otherwise 17); such a row with no texts and no media shows a
     * fixed three-line label.
     */
    public final View section(JSONObject row,int index) throws JSONException{String type=row.optString("type");if(type.equals("scene")||type.equals("film")){StickyScene sticky=new StickyScene(row,index);scenes.add(sticky);return sticky;}boolean hero=type.equals("hero"),scene=type.equals("scene"),film=type.equals("film"),feature=type.equals("feature");JSONArray textIds=row.getJSONArray("texts"),mediaIds=row.getJSONArray("media");boolean dark=row.optBoolean("dark");int ink=dark?0xffffffff:0xff161816;LinearLayout body=vertical();body.setTag("website-section-"+index);body.setBackgroundColor(dark?0xff080b09:0xffffffff);
        // Hero height is in dp: dividing the pixel height by dp(1) converts it, so a 2400px view
        // at density 3 gives 800 - 44 = 756dp, never below 610. The words sit on a bottom
        // gradient, and the hero adds the brand mark, with the prefix its regex strips removed,
        // plus two buttons that jump to the experiences and entertainment anchors.
        if(hero||scene||film){FrameLayout box=new FrameLayout(activity);box.setBackgroundColor(0xff101710);int height=hero?Math.max(610,getHeight()/dp(1)-44):landscape?440:560;if(mediaIds.length()>0)box.addView(makeMedia(mediaIds.getString(0)),new FrameLayout.LayoutParams(-1,-1));if(textIds.length()>0){LinearLayout words=vertical();words.setPadding(dp(24),dp(80),dp(24),dp(42));words.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0,0xa9000000}));if(hero)words.setPadding(dp(22),dp(80),dp(22),dp(16));if(hero){LinearLayout mark=new LinearLayout(activity);mark.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);mark.addView(label("NOVA",50,0xffffffff,true));TextView source=label(model.content.optString("brandName").replaceFirst("^AOE\\s*",""),9,0xffffffff,true);source.setPadding(dp(8),0,0,dp(10));mark.addView(source);add(words,mark,-2);}for(int i=0;i<textIds.length();i++)add(words,text(textIds.getString(i),hero?20:(i==1?32:17),0xffffffff,hero||i==1,hero?Gravity.CENTER:Gravity.LEFT),-2);if(hero){LinearLayout buttons=new LinearLayout(activity);buttons.setGravity(Gravity.CENTER);TextView explore=button("探索","website-explore",()->jump("experiences"));TextView enter=button("进入","website-enter",()->jump("entertainment"));explore.setBackground(shape(0x55333333,30));explore.setTextColor(0xffffffff);enter.setBackground(shape(primary(),30));enter.setTextColor(0xffffffff);buttons.addView(explore,new LinearLayout.LayoutParams(dp(110),dp(50)));LinearLayout.LayoutParams enterLP=new LinearLayout.LayoutParams(dp(110),dp(50));enterLP.leftMargin=dp(14);buttons.addView(enter,enterLP);add(words,buttons,64);}box.addView(words,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));}
        add(body,box,height);}
        else if(feature){if(mediaIds.length()>0)add(body,makeMedia(mediaIds.getString(0)),landscape?380:320);LinearLayout copy=vertical();pad(copy,landscape?48:24,32);for(int i=0;i<textIds.length();i++)add(copy,text(textIds.getString(i),i==0?30:18,ink,i==0,Gravity.LEFT),-2);add(body,copy,-2);}
        else{int pad=landscape?54:24;pad(body,pad,type.equals("manifesto")?54:(type.equals("footer")?28:46));for(int i=0;i<textIds.length();i++){String id=textIds.getString(i);String tag=model.template.textMap.get(id).optString("tag");EditText text=text(id,type.equals("manifesto")?29:(type.equals("footer")?14:(tag.equals("h2")?36:(tag.equals("h3")?25:17))),ink,!tag.equals("p")&&!type.equals("footer"),type.equals("manifesto")?Gravity.CENTER:Gravity.LEFT);add(body,text,-2);}if(textIds.length()==0&&mediaIds.length()==0)add(body,label("8 段影像 · 持续流动\n2 个世界 · 交汇于每一帧\n1 块画布 · 没有边界",24,ink,true),-2);}
        // Rows at indices 28 and 29 get an extra button that scrolls back to the top.
        if(index==28||index==29){TextView router=button(index==28?"进入 ↗":"开始新的故事 ↗","website-router-"+index,()->scroll.smoothScrollTo(0,0));router.setTextColor(ink);router.setBackgroundColor(Color.TRANSPARENT);add(body,router,54);}return body;
    }
    /**
     * Card width is in dp: the page width less 48 in portrait, and at most 550 in landscape. With
     * pageWidth 400 in portrait, a card is 352dp and one step is 370dp. Each card's right margin
     * is the gap, so card n starts at n times (itemWidth + gap); the page math in scrollPrevious,
     * scrollNext and GalleryScrollRunnable relies on this. The saved page is restored in a posted
     * call after the strip is laid out, and update then sets the counter and buttons.
     */
    public final View gallery(JSONObject row,int index) throws JSONException{LinearLayout section=vertical();boolean dark=row.optBoolean("dark");section.setBackgroundColor(dark?0xff080b09:0xffffffff);section.setPadding(0,dp(24),0,dp(40));HorizontalScrollView horizontal=new HorizontalScrollView(activity);horizontal.setTag("website-gallery-"+index);horizontal.setHorizontalScrollBarEnabled(false);horizontal.setClipToPadding(false);horizontal.setPadding(dp(20),0,dp(20),0);horizontal.setOverScrollMode(View.OVER_SCROLL_NEVER);LinearLayout strip=new LinearLayout(activity);horizontal.addView(strip,new FrameLayout.LayoutParams(-2,-2));JSONArray items=row.getJSONArray("items");int itemWidth=dp(landscape?Math.min(550,pageWidth-100):(pageWidth-48)),gap=dp(18);TextView count=label("",13,dark?0xffffffff:0xff303530,false),prev=button("‹","website-gallery-prev-"+index,()->scrollPrevious(horizontal,itemWidth,gap)),next=button("›","website-gallery-next-"+index,()->scrollNext(horizontal,items,itemWidth,gap));for(int item=0;item<items.length();item++){JSONObject data=items.getJSONObject(item);LinearLayout card=vertical();JSONArray frames=data.getJSONArray("media"),labels=data.getJSONArray("texts");if(frames.length()>0){View art=makeMedia(frames.getString(0));art.setBackground(shape(0xff111711,18));art.setClipToOutline(true);add(card,art,landscape?300:330);}for(int line=0;line<labels.length();line++){EditText text=text(labels.getString(line),17,dark?0xffffffff:0xff333933,true,Gravity.LEFT);text.setPadding(dp(8),dp(16),dp(8),dp(10));add(card,text,-2);}LinearLayout.LayoutParams cardLP=new LinearLayout.LayoutParams(itemWidth,-2);cardLP.rightMargin=gap;strip.addView(card,cardLP);}add(section,horizontal,-2);LinearLayout controls=new LinearLayout(activity);controls.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);controls.setPadding(dp(24),dp(10),dp(24),0);controls.addView(count,new LinearLayout.LayoutParams(0,dp(44),1));controls.addView(prev,new LinearLayout.LayoutParams(dp(48),dp(44)));controls.addView(next,new LinearLayout.LayoutParams(dp(48),dp(44)));add(section,controls,-2);Runnable update=new GalleryScrollRunnable(this,items,horizontal,itemWidth,gap,count,prev,next,index);horizontal.setOnScrollChangeListener((v,x,y,x0,y0)->update.run());int restored=galleryPositions.getOrDefault("g"+index,0);horizontal.post(()->{horizontal.scrollTo(restored*(itemWidth+gap),0);update.run();});return section;
    }
    // the tag is "website-" followed by the slot id
    public final void commitText(){if(activeEdit==null)return;EditText edit=activeEdit;activeEdit=null;String id=String.valueOf(edit.getTag()).substring(8);if(edit.getText().toString().trim().isEmpty())edit.setText(model.template.text(model.content,id));else model.editText(id,edit.getText().toString());edit.setCursorVisible(false);edit.setFocusable(false);edit.setBackgroundColor(Color.TRANSPARENT);}
    /**
     * Does nothing in preview mode. Committing first keeps only one field active at a time; the
     * new field is then made focusable, highlighted, fully selected and given the soft keyboard.
     */
    private void focusText(EditText edit,View container){if(model.preview)return;commitText();activeEdit=edit;edit.setFocusableInTouchMode(true);edit.setCursorVisible(true);edit.setBackground(shape(0x2274b8ff,6));edit.requestFocus();edit.selectAll();InputMethodManager manager=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);manager.showSoftInput(edit,InputMethodManager.SHOW_IMPLICIT);}
    /**
     * Only key-up commits; other actions of a submit key are consumed. Escape or plain Enter
     * commits; Shift+Enter returns false, so the key still reaches the field.
     */
    private boolean handleEditorKey(View view,int key,KeyEvent event){boolean submit=key==KeyEvent.KEYCODE_ESCAPE||(key==KeyEvent.KEYCODE_ENTER&&!event.isShiftPressed());if(!submit)return false;if(event.getAction()!=KeyEvent.ACTION_UP)return true;commitText();model.flow.hideKeyboard();return true;}
    /**
     * An anchor with no registered view, such as one whose row failed to build, scrolls to the top
     * instead.
     */
    public final void jump(String anchor){commitText();View target=anchors.get(anchor);if(target!=null)scroll.smoothScrollTo(0,target.getTop());else scroll.smoothScrollTo(0,0);}
    /**
     * The showcase hides the page scroll and lays a home view over it, whose back action returns
     * to the template screen; its scene becomes brandScene so resume and pause reach its videos.
     */
    public final void showcase(){scroll.setVisibility(View.GONE);addView(homePreview=new NativeHomeView(model.flow,true,()->{model.screen="templates";render();}),new FrameLayout.LayoutParams(-1,-1));brandScene=homePreview.scene;}
    /**
     * Goes one card back from the nearest page, never below 0: scrollX 800 with a 370 step rounds
     * to page 2, so the target is 370.
     */
    private static void scrollPrevious(HorizontalScrollView view,int itemWidth,int gap){float index=view.getScrollX();int step=itemWidth+gap;view.smoothScrollTo(Math.max(0,Math.round(index/step)-1)*step,0);}
    /**
     * Goes one card forward from the nearest page, capped at the last one: with 3 items and step
     * 370, scrollX 700 rounds to 2, the next page 3 is capped to 2, and the target is 740.
     */
    private static void scrollNext(HorizontalScrollView view,JSONArray items,int itemWidth,int gap){int last=items.length()-1;float index=view.getScrollX();int step=itemWidth+gap;view.smoothScrollTo(Math.min(last,Math.round(index/step)+1)*step,0);}
    /**
     * resume and pause drive the home preview and the brand scene videos, and pause also stops
     * every media view. release pauses, closes any overlay, then releases and forgets all media
     * views.
     */
    public final void resume(){foreground=true;if(homePreview!=null)homePreview.resume();updateVisibility();if(brandScene!=null)brandScene.refreshVideos();}public final void pause(){foreground=false;if(homePreview!=null)homePreview.pause();if(brandScene!=null)brandScene.pause();for(WebsiteMediaView view:media.values())view.stop();}public final void release(){pause();closeOverlay();for(WebsiteMediaView view:media.values())view.release();media.clear();}
    /**
     * rendering is raised so the text watchers ignore these setText calls, and the field being
     * typed in is skipped so the user's edit is not overwritten.
     */
    public final void refreshTexts(){rendering=true;for(Map.Entry<String,EditText> entry:texts.entrySet())if(entry.getValue()!=activeEdit)entry.getValue().setText(model.template.text(model.content,entry.getKey()));rendering=false;}
    /**
     * Keeps the download button and the notice in step with the model. It also rebuilds once the
     * editor screen has finished loading but still has no text slots, as with the error card built
     * before the load ended.
     */
    public final void status(){View download=findViewWithTag("website-download");if(download!=null)download.setEnabled(!model.exporting);if(notice!=null)notice.setText(model.notice);if(model.screen.equals("editor")&&texts.isEmpty()&&!model.loading&&!rendering)render();}
    /**
     * Saves under displayed, the screen the tree was built for; nothing is saved before the first
     * render, while displayed is still empty.
     */
    public final void remember(){if(scroll!=null&&!displayed.isEmpty())positions.put(displayed,scroll.getScrollY());}
    /**
     * The local nav appears once the page scrolls past 560dp or the view height less 40dp,
     * whichever is larger. Then every sticky scene is repositioned and every media view updates
     * its visibility.
     */
    public final void updateVisibility(){if(localNav!=null)localNav.setVisibility(scroll.getScrollY()>Math.max(dp(560),getHeight()-dp(40))?VISIBLE:GONE);for(StickyScene scene:scenes)scene.position();for(WebsiteMediaView view:media.values())view.visibility();}
    /**
     * A scene is 2.1 viewports tall (film 2.2), and at least 1260dp (film 1250dp). The
     * one-viewport video is pushed down by the scroll past the scene's top, clamped to 0..travel,
     * so it stays pinned. A 2000px viewport at density 3 gives a height of 4200 and a travel of
     * 2200. Texts after the first two form a bottom epilogue with alpha (raw/travel - 0.68) x 7,
     * clamped to 0..1; at raw 1650 (0.75) the alpha is 0.49.
     */
    public final class StickyScene extends FrameLayout{final WebsiteMediaView video;final int travel,viewport;final View summary;public StickyScene(JSONObject row,int index) throws JSONException{super(activity);setTag("website-section-"+index);boolean film=row.optString("type").equals("film"),dark=row.optBoolean("dark");viewport=Math.max(dp(240),WebsiteBuilderView.this.getHeight()>0?WebsiteBuilderView.this.getHeight():getResources().getDisplayMetrics().heightPixels);int height=Math.max(dp(film?1250:1260),Math.round(viewport*(film?2.2f:2.1f)));travel=height-viewport;setMinimumHeight(height);setBackgroundColor(dark?0xff000000:0xfff5f5f7);video=makeMedia(row.getJSONArray("media").getString(0));addView(video,new FrameLayout.LayoutParams(-1,viewport));JSONArray ids=row.getJSONArray("texts");LinearLayout title=vertical();title.setPadding(dp(32),dp(34),dp(32),0);for(int i=0;i<Math.min(ids.length(),2);i++)add(title,text(ids.getString(i),i==0?21:46,0xffffffff,true,Gravity.CENTER),-2);addView(title,new FrameLayout.LayoutParams(-1,-2,Gravity.TOP));if(ids.length()>2){LinearLayout epilogue=vertical();epilogue.setGravity(Gravity.CENTER_VERTICAL);epilogue.setPadding(dp(28),dp(70),dp(28),dp(70));epilogue.setBackgroundColor(dark?0xff000000:0xffffffff);for(int i=2;i<ids.length();i++)add(epilogue,text(ids.getString(i),21,dark?0xffffffff:0xff1d1d1f,true,Gravity.LEFT),-2);FrameLayout.LayoutParams epilogueLP=new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM);epilogue.setMinimumHeight(dp(390));addView(epilogue,epilogueLP);summary=epilogue;}else summary=null;}public final void position(){float raw=scroll.getScrollY()-getTop();video.setTranslationY(Math.max(0,Math.min(travel,raw)));if(summary!=null)summary.setAlpha(Math.max(0,Math.min(1,(raw/Math.max(1,travel)-0.68f)*7)));}}
    /**
     * Every media slot view is created here, so it is registered for pause, release and visibility
     * updates.
     */
    public final WebsiteMediaView makeMedia(String id){WebsiteMediaView view=new WebsiteMediaView(this,id);media.put(id,view);return view;}
    /**
     * Each field starts non-focusable with no cursor and becomes editable only through focusText
     * on click. Saving is disabled so the framework does not restore old field text over the
     * model's on rebuild, and input is capped at 12000 characters. The watcher writes to the model
     * only while this field is active and no render is running, so the initial setText is never
     * stored; losing focus while active commits the field.
     */
    public final EditText text(String id,float size,int color,boolean bold,int gravity){EditText edit=new EditText(activity);edit.setTag("website-"+id);edit.setText(model.template.text(model.content,id));edit.setTextColor(color);edit.setTextSize(size);edit.setGravity(gravity);edit.setIncludeFontPadding(false);edit.setTypeface(Typeface.DEFAULT,bold?Typeface.BOLD:Typeface.NORMAL);edit.setLineSpacing(dp(3),1.08f);edit.setPadding(0,dp(10),0,dp(10));edit.setBackgroundColor(Color.TRANSPARENT);edit.setSaveEnabled(false);edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);edit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);edit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_FLAG_NO_FULLSCREEN);edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12000)});edit.setFocusable(false);edit.setCursorVisible(false);edit.setOnClickListener(v->focusText(edit,edit));edit.setOnFocusChangeListener((v,hasFocus)->{if(!hasFocus&&activeEdit==edit)commitText();});edit.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){if(!rendering&&activeEdit==edit)model.editText(id,s.toString());}public void afterTextChanged(Editable s){}});edit.setOnKeyListener(this::handleEditorKey);texts.put(id,edit);return edit;}
    /**
     * The mode button commits text, saves the scroll offset, flips preview and rebuilds only the
     * toolbar, not the page. Preview mode adds the download button, enabled unless an export is
     * running; edit mode instead adds the assistant button, outside the dark tray.
     */
    public final void toolbar(){toolbar=new LinearLayout(activity);toolbar.setGravity(Gravity.CENTER_VERTICAL);toolbar.setPadding(dp(6),dp(6),dp(6),dp(6));toolbar.setBackgroundColor(Color.TRANSPARENT);LinearLayout tray=new LinearLayout(activity);tray.setGravity(Gravity.CENTER_VERTICAL);tray.setPadding(dp(5),dp(5),dp(5),dp(5));tray.setBackground(shape(0xe60f1013,40));toolbar.addView(tray);TextView handle=button("⠿","website-tools-drag",()->{});handle.setPadding(0,0,0,0);handle.setTextColor(0xff929a9e);handle.setBackgroundColor(Color.TRANSPARENT);tray.addView(handle,new LinearLayout.LayoutParams(dp(25),dp(44)));TextView mode=button(model.preview?"返回编辑 ↩":"●  阅览模式","website-mode",()->{commitText();model.flow.hideKeyboard();remember();model.preview=!model.preview;removeView(toolbar);toolbar();toolbar.setAlpha(0.65f);toolbar.animate().alpha(1).setDuration(160).start();});mode.setTextSize(12);if(!model.preview){SpannableString spannable=new SpannableString("●  阅览模式");spannable.setSpan(new ForegroundColorSpan(0xff43d17d),0,1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);spannable.setSpan(new RelativeSizeSpan(0.55f),0,1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);mode.setText(spannable);}tray.addView(mode,new LinearLayout.LayoutParams(-2,dp(44)));if(model.preview){TextView download=button("下载网页 ↓","website-download",model::export);download.setTextSize(12);download.setTextColor(0xffffffff);download.setBackground(shape(0xff303239,30));download.setEnabled(!model.exporting);tray.addView(download,new LinearLayout.LayoutParams(-2,dp(44)));}else{TextView assistant=button("✦","website-assistant",this::assistant);assistant.setTextSize(21);assistant.setTextColor(0xff3456e5);assistant.setBackground(shape(0xffe3e8ff,28));LinearLayout.LayoutParams assistantLP=new LinearLayout.LayoutParams(dp(46),dp(46));assistantLP.leftMargin=dp(8);toolbar.addView(assistant,assistantLP);}
    // The drag handle moves the toolbar, keeping it 6dp inside the view, and stores the point in
    // toolbarX and toolbarY so a rebuilt toolbar stays in place. A tap with no movement still
    // performs a click. The stored point is reapplied in a posted call because the clamp needs the
    // toolbar's measured size.
    FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.RIGHT);lp.setMargins(dp(8),dp(60),dp(10),0);addView(toolbar,lp);handle.setOnTouchListener(new OnTouchListener(){float sx,sy,ox,oy;boolean moved;public boolean onTouch(View v,MotionEvent e){if(e.getActionMasked()==MotionEvent.ACTION_DOWN){sx=e.getRawX();sy=e.getRawY();ox=toolbar.getX();oy=toolbar.getY();moved=false;return true;}if(e.getActionMasked()==MotionEvent.ACTION_MOVE){moved=true;toolbarX=Math.max(dp(6),Math.min(getWidth()-toolbar.getWidth()-dp(6),ox+e.getRawX()-sx));toolbarY=Math.max(dp(6),Math.min(getHeight()-toolbar.getHeight()-dp(6),oy+e.getRawY()-sy));toolbar.setX(toolbarX);toolbar.setY(toolbarY);return true;}if(e.getActionMasked()==MotionEvent.ACTION_UP&&!moved)v.performClick();return true;}});toolbar.post(()->{if(toolbarX>=0){toolbar.setX(Math.max(dp(6),Math.min(getWidth()-toolbar.getWidth()-dp(6),toolbarX)));toolbar.setY(Math.max(dp(6),Math.min(getHeight()-toolbar.getHeight()-dp(6),toolbarY)));}});}
    /**
     * The sticky top bar stays hidden until updateVisibility shows it. Wide pages get five links
     * and narrow ones two. Each label maps to an anchor, and any label without a mapping goes to
     * experiences; the enter link is filled with the primary colour.
     */
    public final void localNavigation(){localNav=new LinearLayout(activity);localNav.setTag("website-local-nav");localNav.setGravity(Gravity.CENTER_VERTICAL);localNav.setPadding(dp(12),0,dp(12),0);localNav.setBackgroundColor(0xeeffffff);TextView brand=button(model.content.optString("brandName"),"website-local-top",()->scroll.smoothScrollTo(0,0));brand.setTextSize(17);brand.setSingleLine(true);brand.setEllipsize(TextUtils.TruncateAt.END);brand.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);brand.setBackgroundColor(Color.TRANSPARENT);localNav.addView(brand,new LinearLayout.LayoutParams(0,-1,1));String[] items=pageWidth>820?new String[]{"概览","框架","故事","探索","进入"}:new String[]{"探索","进入"};for(String item:items){String anchor=item.equals("框架")?"technology":item.equals("故事")?"visionos":item.equals("进入")?"entertainment":item.equals("概览")?"vp-top":"experiences";TextView nav=button(item,"website-local-"+item,()->jump(anchor));nav.setTextSize(12);nav.setPadding(dp(12),0,dp(12),0);nav.setMinHeight(dp(34));GradientDrawable soft=shape(item.equals("进入")?primary():0,30);soft.setStroke(dp(1),item.equals("进入")?primary():0xff1d1d1f);nav.setBackground(soft);if(item.equals("进入"))nav.setTextColor(0xffffffff);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,dp(34));lp.leftMargin=dp(8);localNav.addView(nav,lp);}addView(localNav,new FrameLayout.LayoutParams(-1,dp(52),Gravity.TOP));localNav.setVisibility(GONE);}
    /**
     * A second call closes the panel. The dim backdrop closes it on tap, while the clickable sheet
     * absorbs its own taps; the sheet is at most 420dp wide. The prompt starts from the saved
     * draft. Send ignores blank prompts; otherwise it clears the field and passes the text to
     * model.ask. The local scroll here shadows the page scroll field.
     */
    public final void assistant(){if(assistantOpen){closeOverlay();return;}commitText();assistantOpen=true;overlay=new FrameLayout(activity);overlay.setTag("website-assistant-panel");overlay.setBackgroundColor(0x55000000);overlay.setOnClickListener(v->closeOverlay());LinearLayout sheet=vertical();sheet.setClickable(true);sheet.setBackground(shape(0xfff7f8ff,20));pad(sheet,16,12);FrameLayout.LayoutParams sheetLP=new FrameLayout.LayoutParams(Math.min(getWidth()-dp(20),dp(420)),-1,Gravity.RIGHT);sheetLP.setMargins(dp(10),dp(12),dp(10),dp(12));overlay.addView(sheet,sheetLP);LinearLayout title=new LinearLayout(activity);title.addView(label("✦  页面智能助手\n智能模型 · 仅修改文案",16,0xff1c2441,true),new LinearLayout.LayoutParams(0,-2,1));title.addView(button("×","website-assistant-close",this::closeOverlay),new LinearLayout.LayoutParams(dp(44),dp(44)));add(sheet,title,54);ScrollView scroll=new ScrollView(activity);assistantList=vertical();scroll.addView(assistantList);sheet.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));assistantInput=new EditText(activity);assistantInput.setTag("website-assistant-prompt");assistantInput.setHint("例如：把整页文案改成未来城市主题，语气更简洁。");assistantInput.setText(model.assistantDraft);assistantInput.setTextSize(16);assistantInput.setTextColor(0xff172039);assistantInput.setHintTextColor(0xff747b90);assistantInput.setBackground(shape(0xffffffff,12));assistantInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);assistantInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_FLAG_NO_FULLSCREEN);assistantInput.setMinLines(2);assistantInput.setMaxLines(4);assistantInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12000)});add(sheet,assistantInput,-2);TextView hint=label("会读取当前页面全部可编辑文字",11,0xff6a7189,false);pad(hint,2,8);add(sheet,hint,-2);assistantSend=button("发送 ↑","website-assistant-send",()->{String prompt=assistantInput.getText().toString();if(!prompt.trim().isEmpty()){assistantInput.setText("");model.flow.hideKeyboard();model.ask(prompt);}});assistantSend.setTextColor(0xffffffff);assistantSend.setBackground(shape(0xff354fea,20));add(sheet,assistantSend,48);addView(overlay,new FrameLayout.LayoutParams(-1,-1));assistantMessages();overlay.setAlpha(0);overlay.animate().alpha(1).setDuration(180).start();}
    /**
     * Rebuilds the whole message list from model.messages, skipping entries that are not objects;
     * user messages get a blue bubble. While the model is busy, a thinking line is added and both
     * send and input are disabled. The scroll to the bottom is posted so it runs after the new
     * bubbles are laid out.
     */
    public final void assistantMessages(){if(!assistantOpen||assistantList==null)return;assistantList.removeAllViews();TextView intro=label("我已读取页面中的可编辑文案。告诉我想改成什么风格、语气或主题，我只会修改文字。",15,0xff253254,false);pad(intro,10,12);add(assistantList,intro,-2);for(int i=0;i<model.messages.length();i++){JSONObject item=model.messages.optJSONObject(i);if(item==null)continue;TextView bubble=label(item.optString("text"),16,0xff202940,false);pad(bubble,12,12);bubble.setBackground(shape(item.optString("role").equals("user")?0xffdce3ff:0xffffffff,12));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.topMargin=dp(10);assistantList.addView(bubble,lp);}if(model.assistantBusy)add(assistantList,label("正在思考…",15,0xff6675ab,false),-2);assistantSend.setEnabled(!model.assistantBusy);assistantSend.setAlpha(model.assistantBusy?0.45f:1);assistantSend.setText(model.assistantBusy?"处理中…":"发送 ↑");assistantInput.setEnabled(!model.assistantBusy);assistantList.post(() -> ((ScrollView)assistantList.getParent()).fullScroll(ScrollView.FOCUS_DOWN));}
    /**
     * Closes one overlay per call, in this order: media picker, menu dialog, then the assistant
     * panel, whose draft is saved first. Returns false when nothing was open.
     */
    public final boolean closeOverlay(){if(mediaPicker!=null&&mediaPicker.isShowing()){mediaPicker.dismiss();return true;}if(menuDialog!=null&&menuDialog.isShowing()){menuDialog.dismiss();return true;}if(!assistantOpen)return false;if(assistantInput!=null)model.assistantDraft=assistantInput.getText().toString();assistantOpen=false;model.flow.hideKeyboard();if(overlay!=null)removeView(overlay);overlay=null;assistantInput=null;assistantList=null;return true;}
    public final void replaceMedia(String id){WebsiteMediaView view=media.get(id);if(view!=null)view.replace();}
    /**
     * Skipped until the model has loaded, and in preview mode. The slot's kind picks video or
     * image wording. The two options sit side by side in landscape and stack in portrait, and the
     * window background is made transparent so the rounded picker shows.
     */
    public final void mediaDialog(String id){if(!model.loaded||model.preview)return;commitText();boolean video=model.template.mediaMap.get(id).optString("kind").equals("video");LinearLayout picker=vertical();picker.setBackground(shape(0xff141519,24));pad(picker,18,16);LinearLayout title=new LinearLayout(activity);title.setGravity(Gravity.CENTER_VERTICAL);title.addView(label("替换"+(video?"视频":"图片"),21,0xffffffff,true),new LinearLayout.LayoutParams(0,dp(56),1));TextView close=button("×","website-media-close",()->mediaPicker.dismiss());close.setTextColor(0xffafb1b8);close.setBackground(shape(0xff292b31,24));title.addView(close,new LinearLayout.LayoutParams(dp(44),dp(44)));add(picker,title,64);LinearLayout options=new LinearLayout(activity);options.setOrientation(landscape?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL);String[] labels={"↑  从本地上传\n选择设备中的"+(video?"视频文件":"图片文件"),"✦  智能生成\n打开"+(video?"快速视频":"图片生成")+"页面"};for(int i=0;i<labels.length;i++){int choice=i;TextView option=button(labels[i],"website-media-"+(i==0?"upload":"generate"),()->chooseMedia(choice,id,video));option.setTextColor(0xffffffff);option.setBackground(shape(0xff24262d,18));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(landscape?0:-1,dp(104),landscape?1:0);lp.setMargins(0,dp(8),i==0&&landscape?dp(10):0,0);options.addView(option,lp);}add(picker,options,-2);mediaPicker=new AlertDialog.Builder(activity).setView(picker).create();mediaPicker.show();if(mediaPicker.getWindow()!=null)mediaPicker.getWindow().setBackgroundDrawableResource(android.R.color.transparent);}
    /**
     * Option 0 uploads through model.pickMedia. For video, option 1 opens an external page and
     * reports a status line if nothing can open it. For images, it sets returnFromImage, pauses
     * the model and switches to the image screen.
     */
    private void chooseMedia(int option,String id,boolean video){mediaPicker.dismiss();if(option==0)model.pickMedia(id);else if(video){try{activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://builder.example/apps/quick-video/?entry=builder&lang=zh-CN")));}catch(Exception ignored){model.status("快速视频暂时无法打开。");}}else{model.returnFromImage=true;model.pause();model.flow.showImage();}}
    /**
     * Falls back to the default blue when the content colour cannot be parsed.
     */
    public final int primary(){try{return Color.parseColor(model.content.optString("primaryColor","#0071e3"));}catch(Exception ignored){return 0xff0071e3;}}
    public final LinearLayout vertical(){LinearLayout layout=new LinearLayout(activity);layout.setOrientation(LinearLayout.VERTICAL);return layout;}
    public final TextView label(String value,float size,int color,boolean bold){TextView view=new TextView(activity);view.setText(value);view.setTextColor(color);view.setTextSize(size);view.setFontFeatureSettings("kern");view.setIncludeFontPadding(false);view.setLineSpacing(dp(2),1.07f);if(bold)view.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return view;}
    /**
     * The tag is how views are found later, as status() finds the download button; the text also
     * serves as the accessibility description.
     */
    public final TextView button(String value,String tag,Runnable action){TextView view=label(value,15,0xff161916,true);view.setTag(tag);view.setGravity(Gravity.CENTER);view.setPadding(dp(12),dp(10),dp(12),dp(10));view.setMinHeight(dp(44));view.setBackground(shape(0xffeeeeea,24));view.setContentDescription(value);view.setOnClickListener(v->action.run());return view;}
    /**
     * Heights of 0 or more are treated as dp and converted; negative values pass through as layout
     * constants, -1 for match parent and -2 for wrap content. widthDp uses the display width
     * before the first layout and never returns less than 300; 1080px at density 2.625 gives 411.
     */
    public final void add(LinearLayout parent,View child,int height){parent.addView(child,new LinearLayout.LayoutParams(-1,height>=0?dp(height):height));}public final void pad(View view,int horizontal,int vertical){view.setPadding(dp(horizontal),dp(vertical),dp(horizontal),dp(vertical));}public final GradientDrawable shape(int color,int radius){GradientDrawable drawable=new GradientDrawable();drawable.setColor(color);drawable.setCornerRadius(dp(radius));return drawable;}public final int dp(float value){return Math.round(value*getResources().getDisplayMetrics().density);}public final int widthDp(){int pixels=getWidth()>0?getWidth():getResources().getDisplayMetrics().widthPixels;return Math.max(300,Math.round(pixels/getResources().getDisplayMetrics().density));}
}
