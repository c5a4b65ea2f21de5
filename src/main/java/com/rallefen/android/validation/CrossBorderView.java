/*
 * Builds a native page from the JSON tree in a CrossBorder model and keeps it in step with that
 * model. render tears everything down and walks the tree through section, children and node, which
 * dispatch on each node's tag and space-separated cls classes to builders such as the hero, grids,
 * tracks, routing and the transfer terminal, registering views with ids as anchors. The scroll
 * listener records the reading position through remember, so rebuilds triggered by width or
 * orientation changes return to the same spot. The terminal writes amount and currencies into the
 * model and refreshes through updateQuote, while one shared ValueAnimator advances the phase of
 * on-screen CrossBorderArt views.
 */
package com.rallefen.android.validation;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class CrossBorderView extends FrameLayout {
    static final int INK = 0xff1d1d1f;
    static final int PAPER = 0xfff5f5f7;
    static final int BLUE = 0xff0071e3;
    static final int MUTED = 0xff6e6e73;
    final CrossBorder model;
    /**
     * Section ids mapped to their views, in insertion order. jump and the restore step look
     * targets up here, and remember scans it in this order, so later entries win ties. It is
     * cleared on every render.
     */
    final LinkedHashMap<String,View> anchors = new LinkedHashMap<>();
    /**
     * Tag of each generated link button mapped to its href, filled as links are built and reset
     * per render.
     */
    final LinkedHashMap<String,String> linkTargets = new LinkedHashMap<>();
    /**
     * Every art view from the current render. The animator advances only those currently on
     * screen.
     */
    final ArrayList<CrossBorderArt> arts = new ArrayList<>();
    /**
     * Horizontal offset per track, keyed by the track's cls string. render does not clear it, so
     * tracks reopen at their last offset after a rebuild.
     */
    final HashMap<String,Integer> trackPositions = new HashMap<>();
    LinearLayout bar, body;
    ScrollView scroll;
    TextView receive, rate, sendButton, fromButton, toButton;
    EditText send;
    AlertDialog currencyDialog; View hero; CrossBorderArt heroArt;
    /**
     * generation counts renders so posted restore tasks can tell they are stale. rebuilding blocks
     * remember while the page is rebuilt. renderQueued merges several size changes into one posted
     * render. links numbers link tags within one render.
     */
    ValueAnimator motion; boolean landscape, rebuilding, renderQueued; int layoutWidth, layoutHeight, links; long generation;
    /**
     * The anchor at the top of the viewport and how far into it the top edge sits, as a fraction
     * of its height; 0.5 means halfway down. render reads both to restore the position.
     */
    String readingAnchor = "top", lastJump = ""; float readingFraction;
    /**
     * Focusable in touch mode so that hideKeyboard can move focus onto the page itself.
     */
    public CrossBorderView(CrossBorder model) { super(model.flow.activity); this.model = model; setTag("cross-page"); setBackgroundColor(PAPER); setFocusableInTouchMode(true); }
    /**
     * A rebuild is posted only for a non-zero size whose width or orientation differs from the
     * last layout, or before the first build, and renderQueued prevents a second post while one is
     * pending. A height-only change just re-checks the animation. Detaching stops the animator and
     * closes any open currency dialog.
     */
    @Override public final void onSizeChanged(int w,int h,int oldw,int oldh){super.onSizeChanged(w,h,oldw,oldh); boolean nowLandscape=getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE; if(w>0&&h>0&&(w!=layoutWidth||nowLandscape!=landscape||scroll==null)&&!renderQueued){renderQueued=true;post(()->{renderQueued=false;render();});} else if(scroll!=null) scroll.post(this::updateMotion);}    @Override public final void onDetachedFromWindow(){pause(); dismissCurrency(); super.onDetachedFromWindow();}

    public final void render(){
        // Nothing is built until content has loaded and the view has a size, because widths such
        // as the section padding come from the layout size.
        if(model.content==null||getWidth()==0||getHeight()==0)return;
        // generation is bumped before any view is created, so restore tasks posted by earlier
        // renders see a mismatch and do nothing. All per-render collections, the link counter and
        // heroArt are reset before the tree is walked again.
        pause(); rebuilding=true; long requested=++generation; dismissCurrency(); removeAllViews(); anchors.clear(); linkTargets.clear(); arts.clear(); links=0; heroArt=null; layoutWidth=getWidth(); layoutHeight=getHeight(); landscape=getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;
        LinearLayout page=col(); addView(page,new LayoutParams(-1,-1));
        bar=new LinearLayout(getContext()); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(5),dp(3),dp(5),dp(3)); bar.setBackgroundColor(0xfffafafc); page.addView(bar,new LinearLayout.LayoutParams(-1,-2));
        TextView back=button("‹","cross-map",false,()->model.flow.back()); back.setTextColor(INK); back.setTextSize(29); back.setContentDescription("返回到地图"); bar.addView(back,new LinearLayout.LayoutParams(dp(44),dp(44)));
        TextView brand=button("AOE MONEY","cross-top",false,()->jump("top")); brand.setTextColor(INK); brand.setTextSize(17); brand.setGravity(Gravity.START|Gravity.CENTER_VERTICAL); brand.setPadding(dp(5),0,0,0); bar.addView(brand,new LinearLayout.LayoutParams(0,dp(44),1));
        // Section shortcuts appear only in landscape, and each one jumps to the anchor with that
        // id.
        if(landscape) for(String id:new String[]{"overview","routing","compare"}){String label=id.equals("overview")?"概览":id.equals("routing")?"技术":"方案"; bar.addView(button(label,"cross-nav-"+id,false,()->jump(id)),new LinearLayout.LayoutParams(dp(56),dp(44)));}
        bar.addView(button("立即汇款","cross-transfer",true,()->jump("transfer")),new LinearLayout.LayoutParams(-2,dp(44)));
        scroll=new ScrollView(getContext()); scroll.setTag("cross-scroll"); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false); page.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        // body is registered as the main anchor, then the main subtree and the footer are built
        // inside it.
        body=col(); scroll.addView(body,new FrameLayout.LayoutParams(-1,-2)); anchors.put("main",body); children(body,model.content.optJSONObject("main"),false); section(body,model.content.optJSONObject("footer"),false);
        // The position saved before teardown is captured here for the restore task.
        String anchor=readingAnchor; float fraction=readingFraction;
        // Restore the previous reading position once the rebuilt page is laid out; stale rebuilds are ignored.
        scroll.post(()->{if(requested!=generation) return; View target=anchors.get(anchor); scroll.scrollTo(0,target==null?0:y(target)+Math.round(fraction*target.getHeight())); rebuilding=false; updateScroll(); updateMotion();});
        // Scroll events are ignored while rebuilding, so the jump to the restored position is not
        // recorded. updateQuote fills the terminal with current model values.
        scroll.setOnScrollChangeListener((v,x,y,ox,oy)->{if(!rebuilding){remember();updateScroll();}}); updateQuote();
    }
    /**
     * Hero and performance nodes bypass the section wrapper. All other sections get a background
     * chosen by class, a centred content column and an anchor registration.
     */
    public final void section(LinearLayout root,JSONObject node,boolean backgroundDark){
        if(has(node,"hero")){makeHero(root,node);return;}
        if(has(node,"performance")){children(root,node,backgroundDark);return;}
        // Black for deep or seamless, white for settlement, compare and closer, PAPER otherwise.
        // deep is also passed to the children as the dark flag, which switches text colours.
        boolean deep=has(node,"deep")||has(node,"seamless"); int color=deep?0xff000000:(has(node,"settlement")||has(node,"compare")||has(node,"closer"))?0xffffffff:PAPER;
        // With dp(1)=1 and a width of 1400, side is (1400-980)/2 = 210, keeping the content 980
        // wide. On narrow screens the 22dp minimum wins. Footers get 28dp top padding instead of
        // 64dp.
        LinearLayout section=col(); section.setBackgroundColor(color); int side=Math.max(dp(22),(layoutWidth-dp(980))/2); section.setPadding(side,dp(node.optString("tag").equals("footer")?28:64),side,dp(64)); root.addView(section,new LinearLayout.LayoutParams(-1,-2)); register(node,section); children(section,node,deep);
    }
    /**
     * A node without a children array adds nothing.
     */
    public final void children(LinearLayout parent,JSONObject parentNode,boolean dark){JSONArray nodes=parentNode.optJSONArray("children"); if(nodes!=null)for(int i=0;i<nodes.length();i++)node(parent,nodes.optJSONObject(i),dark);}
    /**
     * Requires a descendant classed hero-copy that has a children array, because its items are
     * read directly.
     */
    public final void makeHero(LinearLayout parent,JSONObject node){
        LinearLayout hero=col(); this.hero=hero; register(node,hero); hero.setPadding(dp(20),dp(landscape?64:72),dp(20),dp(24)); hero.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xff07070a,0xff000000,0xff0c152f})); parent.addView(hero,new LinearLayout.LayoutParams(-1,-2));
        JSONArray items=find(node,"hero-copy").optJSONArray("children");
        for(int i=0;i<items.length();i++){JSONObject child=items.optJSONObject(i); String value=txt(child);
            // The h1 is split into a fixed first line and the rest of its text with that prefix
            // removed. The second part gets a horizontal gradient shader that is redrawn on each
            // layout.
            if(child.optString("tag").equals("h1")){TextView prefix=addText(hero,"Money.",landscape?76:58,0xffffffff,true,4); prefix.setGravity(Gravity.CENTER); prefix.setLineSpacing(0,1f); TextView title=addText(hero,value.replace("Money.",""),landscape?68:52,0xffffffff,true,0); title.setGravity(Gravity.CENTER); title.setLineSpacing(-dp(3),.9f); title.addOnLayoutChangeListener((view,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->drawGradient(title,view,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom));}
            else addText(hero,value,has(child,"hero-eyebrow")?25:18,has(child,"hero-sub")?0xffa1a1a6:0xffffffff,true,i==0?0:18).setGravity(Gravity.CENTER);}
        // heroArt is the art that updateScroll moves, fades and shrinks as the page scrolls.
        heroArt=addArt(hero,"hero",landscape?350:300); TextView scrollHint=addText(hero,"向下探索",11,0xff929299,false,12); scrollHint.setGravity(Gravity.CENTER);
    }
    /**
     * The shader is rebuilt on every layout change because the gradient spans the title's current
     * width. Only title is used.
     */
    private static void drawGradient(TextView title,View view,int left,int top,int right,int bottom,int oldl,int oldt,int oldr,int oldb){title.getPaint().setShader(new LinearGradient(0,0,title.getWidth(),0,new int[]{0xffffffff,0xff75e7ff,0xffc7a8ff,0xffffffff},null,Shader.TileMode.CLAMP));}
    /**
     * Full-width art of the given height with a 16dp top gap. It is added to arts so the animator
     * can drive it.
     */
    public final CrossBorderArt addArt(LinearLayout parent,String kind,int heightDp){CrossBorderArt art=new CrossBorderArt(this,kind); arts.add(art); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(heightDp)); lp.topMargin=dp(16); parent.addView(art,lp); return art;}
    public final TextView addText(LinearLayout parent,String value,float sp,int color,boolean strong,int top){TextView text=text(value,sp,color,strong); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.topMargin=dp(top); parent.addView(text,lp); return text;}
    /**
     * Rules are checked in order and the first match wins, so class-based builders take precedence
     * over the generic text case. Text is PAPER on dark backgrounds and INK otherwise.
     */
    public final void node(LinearLayout parent,JSONObject node,boolean dark){
        String tag=node.optString("tag"),classes=node.optString("cls"),value=txt(node); int text=dark?PAPER:INK;
        if(tag.equals("section")||tag.equals("footer")||has(node,"chapter")){section(parent,node,dark);return;} if(Set.of("br","i").contains(tag))return;
        if(has(node,"terminal")){terminal(parent,node);return;} if(has(node,"highlights-track")||has(node,"service-track")){track(parent,node);return;}
        // foot-links always use two columns. Other grids use two in landscape and one in portrait.
        if(has(node,"plans")||has(node,"story-grid")||has(node,"stat-row")||has(node,"foot-links")){grid(parent,node,dark,has(node,"foot-links")||landscape?2:1);return;}
        if(has(node,"routing-stage")){routing(parent,node);return;}
        // Closer stage: the chip text, then the closer art, then the children of the first
        // closer-label found depth-first, then the children of direct children classed both
        // closer-label and b.
        if(has(node,"closer-stage")){LinearLayout c=col(); parent.addView(c,new LinearLayout.LayoutParams(-1,-2)); addText(c,find(node,"closer-chip").optString("text"),12,MUTED,false,12); addArt(c,"closer",300); children(c,find(node,"closer-label"),false); JSONArray kids=node.optJSONArray("children"); for(int i=0;i<kids.length();i++){JSONObject k=kids.optJSONObject(i); if(has(k,"closer-label")&&has(k,"b"))children(c,k,false);} return;}
        // Centred copy is overlaid on a full-size art. Position in copy decides the size: the
        // first child, if it is text, becomes 60sp and the other text children 15sp.
        if(has(node,"immersive-stage")||has(node,"time-stage")){FrameLayout stage=new FrameLayout(getContext()); stage.setBackground(fill(dark?0xff08080b:PAPER,28)); parent.addView(stage,new LinearLayout.LayoutParams(-1,dp(landscape?380:360))); CrossBorderArt art=new CrossBorderArt(this,has(node,"time-stage")?"time":"world"); arts.add(art); stage.addView(art,new FrameLayout.LayoutParams(-1,-1)); LinearLayout copy=col(); copy.setGravity(Gravity.CENTER); children(copy,find(node,has(node,"time-stage")?"time-copy":"center-copy"),dark); for(int i=0;i<copy.getChildCount();i++){View child=copy.getChildAt(i); if(child instanceof TextView){TextView label=(TextView)child; label.setGravity(Gravity.CENTER); label.setTextSize(i==0?60:15);}} stage.addView(copy,new FrameLayout.LayoutParams(-1,-2,Gravity.CENTER)); return;}
        if(has(node,"quiet-visual")){addArt(parent,"shield",landscape?300:330);return;} if(has(node,"plan-visual")){addArt(parent,dark?"business":"personal",170);return;}
        // Speed art, the small shield when there is no rate-display, or else the rate-display
        // subtree built on a dark dock with dark text.
        if(has(node,"card-visual")){if(has(node,"speed-lines"))addArt(parent,"speed",180); else{JSONObject rate=find(node,"rate-display"); if(rate==null)addArt(parent,"small-shield",170); else{LinearLayout dock=col(); dock.setPadding(dp(18),dp(26),dp(18),dp(26)); dock.setBackground(fill(0xff11262c,22)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.topMargin=dp(35);parent.addView(dock,lp);children(dock,rate,true);}} return;}
        // hidden is checked only at this point, so a hidden node that matches an earlier rule is
        // still built.
        if(has(node,"service-icon")){addText(parent,value,40,text,false,0);return;} if(node.optBoolean("hidden"))return;
        // Link tags are numbered in build order, for example cross-link-0 then cross-link-1. The
        // href is captured so that a click asks the model to navigate.
        if(tag.equals("a")){String id="cross-link-"+links++; String href=node.optString("href"); TextView link=button(value,id,has(node,"small-button"),()->model.navigate(href)); linkTargets.put(id,href); if(!has(node,"small-button"))link.setGravity(Gravity.START|Gravity.CENTER_VERTICAL); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.topMargin=dp(8); parent.addView(link,lp); return;}
        // Business articles build the business art first and skip their plan-visual children, so
        // that visual is not drawn twice. Other articles build all of their children.
        if(tag.equals("article")){LinearLayout article=col(); article.setPadding(dp(20),dp(20),dp(20),dp(28)); article.setBackground(fill(0xffffffff,24)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.topMargin=dp(18); parent.addView(article,lp); register(node,article); if(has(node,"business")){JSONObject visual=find(node,"plan-visual"); addArt(article,"business",170); JSONArray kids=node.optJSONArray("children"); for(int i=0;i<kids.length();i++)if(kids.optJSONObject(i)!=visual&&!has(kids.optJSONObject(i),"plan-visual"))node(article,kids.optJSONObject(i),false);} else children(article,node,false); return;}
        if(Set.of("h1","h2","h3","h4","p","text","strong","small","span","b").contains(tag)){if(value.isBlank())return; float size=tag.equals("h1")||tag.equals("h2")?(landscape?44:36):tag.equals("h3")?27:tag.equals("h4")?16:tag.equals("small")?13:17; if(has(node,"foot-note")||has(node,"copyright"))size=12; if(has(node,"service-icon"))size=40; boolean strong=tag.matches("h[1-4]")||tag.equals("strong")||tag.equals("b"); int color=tag.equals("p")||has(node,"dim")?(dark?0xffa1a1a6:MUTED):text; addText(parent,value,size,color,strong,tag.startsWith("h")?18:12);return;}
        // Any other node becomes a registered wrapper. Features and security lists render each
        // child's text as a checked line instead of recursing.
        LinearLayout wrap=col(); register(node,wrap); parent.addView(wrap,new LinearLayout.LayoutParams(-1,-2)); if(has(node,"features")||has(node,"security-list")){JSONArray kids=node.optJSONArray("children"); for(int i=0;i<kids.length();i++)addText(wrap,"✓  "+txt(kids.optJSONObject(i)),15,dark?0xffd2d2d7:MUTED,false,14);} else children(wrap,node,dark);
    }
    /**
     * Route nodes are split around the routing art: the first two go into the top row and the rest
     * into the bottom row, each with an equal share of its row's width.
     */
    public final void routing(LinearLayout parent,JSONObject node){LinearLayout stage=col(); parent.addView(stage,new LinearLayout.LayoutParams(-1,-2)); LinearLayout top=new LinearLayout(getContext()),bottom=new LinearLayout(getContext()); stage.addView(top); View art=addArt(stage,"routing",200); stage.addView(bottom); JSONArray kids=node.optJSONArray("children"); int count=0; for(int i=0;i<kids.length();i++){JSONObject kid=kids.optJSONObject(i); if(has(kid,"route-node")){LinearLayout item=col(); item.setPadding(dp(12),dp(12),dp(12),dp(12)); item.setBackground(fill(0xffffffff,17)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1); lp.setMargins(dp(4),dp(12),dp(4),dp(12)); (count++<2?top:bottom).addView(item,lp); children(item,kid,false);}} art.setContentDescription("AOE Core");}
    /**
     * i%columns picks the column, and column 0 starts a new row. When the last row is short, a
     * weighted spacer fills it: 3 items in 2 columns leave one cell, which the spacer keeps at
     * half width.
     */
    public final void grid(LinearLayout parent,JSONObject node,boolean dark,int columns){JSONArray kids=node.optJSONArray("children"); LinearLayout row=null; for(int i=0;i<kids.length();i++){int index=i%columns; if(index==0){row=new LinearLayout(getContext()); parent.addView(row,new LinearLayout.LayoutParams(-1,-2));} LinearLayout cell=col(); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1); if(index>0)lp.leftMargin=dp(22); row.addView(cell,lp); node(cell,kids.optJSONObject(i),dark);} if(row!=null&&kids.length()%columns!=0)row.addView(new View(getContext()),new LinearLayout.LayoutParams(0,0,1));}
    /**
     * Card width is the layout width minus 70dp, clamped to 250–440dp. Theme classes pick each
     * card's background, and one or two mark it dark. The listener saves the offset per track id,
     * and the posted scrollTrackTo restores it after layout.
     */
    public final void track(LinearLayout parent,JSONObject node){String trackId=node.optString("cls"); HorizontalScrollView scroller=new HorizontalScrollView(getContext()); scroller.setTag("cross-track-"+trackId); scroller.setHorizontalScrollBarEnabled(false); scroller.setClipToPadding(false); LinearLayout row=new LinearLayout(getContext()); scroller.addView(row,new FrameLayout.LayoutParams(-2,-2)); LinearLayout.LayoutParams scrollLp=new LinearLayout.LayoutParams(-1,-2); scrollLp.topMargin=dp(22); parent.addView(scroller,scrollLp); JSONArray kids=node.optJSONArray("children"); int cardWidth=Math.min(dp(440),Math.max(dp(250),layoutWidth-dp(70))); for(int i=0;i<kids.length();i++){JSONObject child=kids.optJSONObject(i); boolean dark=has(child,"one")||has(child,"two"); LinearLayout card=col(); card.setTag("cross-"+trackId+"-"+i); card.setPadding(dp(26),dp(24),dp(26),dp(30)); card.setBackground(fill(has(child,"one")?0xff080a1d:has(child,"two")?0xff002622:has(child,"three")?0xffececf2:0xffffffff,28)); card.setMinimumHeight(dp(has(child,"highlight-card")?460:360)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(cardWidth,-2); lp.rightMargin=dp(16); row.addView(card,lp); children(card,child,dark);} scroller.setOnScrollChangeListener((v,x,y,ox,oy)->trackPositions.put(trackId,x)); scroller.post(()->scrollTrackTo(scroller,trackId));}
    private void scrollTrackTo(HorizontalScrollView scroller,String id){scroller.scrollTo(trackPositions.getOrDefault(id,0),0);}
    /**
     * Builds the sending box, swap button, receiving box, three fixed metric labels and the send
     * button in that order. Together with moneyBox it sets every field that updateQuote uses, so
     * those fields are either all present or all absent.
     */
    public final void terminal(LinearLayout parent,JSONObject node){LinearLayout panel=col(); panel.setPadding(dp(10),dp(14),dp(10),dp(14)); GradientDrawable background=fill(0xff101013,24); background.setStroke(dp(1),0xff29292e); panel.setBackground(background); parent.addView(panel,new LinearLayout.LayoutParams(-1,-2)); addText(panel,"即时汇款预览",14,0xffa1a1a6,false,0); moneyBox(panel,true); TextView swap=button("⇅","cross-swap",false,model::swap); swap.setTextColor(0xffffffff); swap.setTextSize(26); panel.addView(swap,new LinearLayout.LayoutParams(-1,dp(48))); moneyBox(panel,false); LinearLayout metrics=new LinearLayout(getContext()); panel.addView(metrics); String[] values={"手续费\n¥ 0.00","预计到账\n< 30 秒","网络状态\n● 最优"}; for(int i=0;i<3;i++){TextView metric=text(values[i],12,i==2?0xff54dd94:0xffd2d2d7,false); metric.setPadding(dp(7),dp(14),dp(3),dp(14)); metrics.addView(metric,new LinearLayout.LayoutParams(0,-2,1));} sendButton=button("继续安全汇款","cross-send",true,()->{hideKeyboard();model.ready();}); panel.addView(sendButton,new LinearLayout.LayoutParams(-1,dp(52)));}
    /**
     * The sending variant is an editable amount field, and each edit writes model.amount, marks
     * the quote changed and refreshes the display. The receiving variant is a read-only amount
     * that auto-sizes from 30 down to 14. Each ends with a currency picker that opens
     * chooseCurrency for its side.
     */
    public final void moneyBox(LinearLayout parent,boolean from){LinearLayout box=col(); box.setPadding(dp(15),dp(18),dp(15),dp(18)); GradientDrawable background=fill(0xff202024,20); background.setStroke(dp(1),0xff36363b); box.setBackground(background); LinearLayout.LayoutParams outer=new LinearLayout.LayoutParams(-1,-2); outer.topMargin=dp(14); parent.addView(box,outer); LinearLayout line=new LinearLayout(getContext()); box.addView(line); line.addView(text(from?"你汇出":"对方收到",12,0xffa1a1a6,false),new LinearLayout.LayoutParams(0,-2,1)); if(from)line.addView(text("余额充足",12,0xffa1a1a6,false)); else{rate=text(model.rateText(),11,0xffa1a1a6,false); rate.setGravity(Gravity.END); rate.setTag("cross-rate"); line.addView(rate,new LinearLayout.LayoutParams(0,-2,2));} LinearLayout inputLine=new LinearLayout(getContext()); inputLine.setGravity(Gravity.CENTER_VERTICAL); LinearLayout.LayoutParams il=new LinearLayout.LayoutParams(-1,-2); il.topMargin=dp(9); box.addView(inputLine,il); if(from){send=new EditText(getContext()); send.setSingleLine(true); send.setTextSize(30); send.setTextColor(0xffffffff); send.setBackgroundColor(Color.TRANSPARENT); send.setPadding(0,dp(8),dp(4),dp(8)); send.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED); send.setImeOptions(EditorInfo.IME_ACTION_DONE); send.setText(model.amount); send.setTag("cross-amount"); send.setContentDescription("汇出金额"); inputLine.addView(send,new LinearLayout.LayoutParams(0,-2,1)); send.addTextChangedListener(new TextWatcher(){public void afterTextChanged(Editable value){} public void beforeTextChanged(CharSequence value,int start,int count,int after){} public void onTextChanged(CharSequence value,int start,int before,int count){model.quoteChanged=true;model.amount=value.toString();updateQuote();}}); send.setOnEditorActionListener((view,id,event)->{hideKeyboard(); return true;});} else{receive=text(model.received(),30,0xffffffff,true); receive.setTag("cross-receive"); receive.setContentDescription("收款金额"); receive.setSingleLine(true); receive.setAutoSizeTextTypeUniformWithConfiguration(14,30,1,2); inputLine.addView(receive,new LinearLayout.LayoutParams(0,dp(58),1));} String currency=from?model.from:model.to; TextView picker=button(currency+" ⌄",from?"cross-from":"cross-to",false,()->chooseCurrency(from)); picker.setTextColor(0xffffffff); picker.setBackground(fill(0xff303036,24)); inputLine.addView(picker,new LinearLayout.LayoutParams(dp(82),dp(44))); if(from)fromButton=picker;else toButton=picker;}
    /**
     * The current currency is preselected by its index, and -1 leaves nothing checked. Picking an
     * entry writes it to the model, refreshes the quote and closes the dialog. The dismiss
     * listener clears the field only if it still points at this dialog, so a newer dialog is not
     * lost.
     */
    public final void chooseCurrency(boolean from){hideKeyboard(); String[] currencies=from?new String[]{"CNY","USD","SGD","VND"}:new String[]{"VND","USD","SGD","CNY"}; String active=from?model.from:model.to; currencyDialog=new AlertDialog.Builder(getContext()).setTitle(from?"汇出币种":"收款币种").setSingleChoiceItems(currencies,Arrays.asList(currencies).indexOf(active),(dialog,which)->{model.quoteChanged=true; if(from)model.from=currencies[which]; else model.to=currencies[which]; updateQuote(); dialog.dismiss(); currencyDialog=null;}).setNegativeButton("取消",(dialog,which)->currencyDialog=null).create(); currencyDialog.setOnDismissListener(this::clearIfCurrent); currencyDialog.show();}
    /**
     * dismissCurrency closes the dialog and also forgets it. render, detach and back all use it.
     */
    private void clearIfCurrent(DialogInterface dialog){if(currencyDialog==dialog)currencyDialog=null;}public final void dismissCurrency(){if(currencyDialog!=null){currencyDialog.dismiss();currencyDialog=null;}}
    /**
     * The name becomes the view's tag. Accent buttons get a blue fill and the rest a transparent
     * one, both with a ripple and a 44dp minimum height.
     */
    public final TextView button(String label,String name,boolean accent,Runnable action){TextView view=text(label,14,accent?0xffffffff:BLUE,true); view.setTag(name); view.setContentDescription(label); view.setGravity(Gravity.CENTER); view.setPadding(dp(12),dp(9),dp(12),dp(9)); view.setMinHeight(dp(44)); view.setFocusable(true); view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x3371aaff),fill(accent?BLUE:Color.TRANSPARENT,26),null)); view.setOnClickListener(v->action.run()); return view;}
    public final TextView text(String value,float sp,int color,boolean strong){TextView view=new TextView(getContext()); view.setText(value); view.setTextSize(sp); view.setTextColor(color); view.setIncludeFontPadding(false); view.setTypeface(Typeface.create("sans-serif",strong?Typeface.BOLD:Typeface.NORMAL)); view.setLineSpacing(dp(2),1.12f); return view;}
    public final LinearLayout col(){LinearLayout layout=new LinearLayout(getContext()); layout.setOrientation(LinearLayout.VERTICAL); return layout;}public final GradientDrawable fill(int color,int radius){GradientDrawable drawable=new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable;}
    /**
     * Only nodes with a non-empty id become anchors. y gives a descendant of body its top in body
     * coordinates, which equals the scroll offset that brings the view to the top.
     */
    public final void register(JSONObject node,View view){String id=node.optString("id"); if(!id.isEmpty()){view.setTag("cross-section-"+id); anchors.put(id,view);}} public final int y(View view){Rect rect=new Rect(0,0,view.getWidth(),view.getHeight()); body.offsetDescendantRectToMyCoords(view,rect); return rect.top;}
    /**
     * find searches depth-first: the node itself first, then the first match in child order, else
     * null. has matches whole space-separated tokens only. jump ignores unknown anchors and
     * otherwise records lastJump and smooth-scrolls.
     */
    public final JSONObject find(JSONObject root,String name){if(has(root,name))return root; JSONArray kids=root.optJSONArray("children"); if(kids!=null)for(int i=0;i<kids.length();i++){JSONObject found=find(kids.optJSONObject(i),name); if(found!=null)return found;} return null;} public final boolean has(JSONObject node,String className){return Arrays.asList(node.optString("cls").split(" ")).contains(className);} public final String txt(JSONObject node){return node.optString("text");} public final int dp(float value){return model.flow.dp(value);} public final void jump(String anchor){hideKeyboard(); View target=anchors.get(anchor); if(target!=null){lastJump=anchor; scroll.smoothScrollTo(0,y(target));}}

    /**
     * Scroll is converted to dp. At density 1 and 500 scrolled, translation is min(75,60)=60,
     * alpha is 1-500/950≈0.47 and scale is max(0.84,0.93)=0.93.
     */
    public final void updateScroll(){if(heroArt!=null){float state=scroll.getScrollY()/getResources().getDisplayMetrics().density; heroArt.setTranslationY(Math.min(state*.15f,dp(60))); heroArt.setAlpha(Math.max(0,1-state/950)); float scale=Math.max(.84f,1-state*.00014f); heroArt.setScaleX(scale); heroArt.setScaleY(scale);} updateMotion();}
    /**
     * The animator runs only while the model is in the foreground and visible, this view is shown,
     * system animations are on and some art is on screen; otherwise it is cancelled. An existing
     * animator is left running, so repeated calls do not restart it. It loops 0→1 every 6 seconds,
     * and each tick updates only the arts visible at that moment.
     */
    public final void updateMotion(){boolean active=model.foreground&&model.visible()&&isShown()&&ValueAnimator.areAnimatorsEnabled()&&arts.stream().anyMatch(this::artVisible); if(active){if(motion!=null)return; motion=ValueAnimator.ofFloat(0,1); motion.setDuration(6000); motion.setRepeatCount(ValueAnimator.INFINITE); motion.setInterpolator(new LinearInterpolator()); motion.addUpdateListener(animation->{float phase=(float)animation.getAnimatedValue(); for(CrossBorderArt art:arts)if(artVisible(art)){art.phase=phase;art.invalidate();}}); motion.start(); return;} pause();}
    /**
     * Counts as visible only when more than 4dp of its height is on screen.
     */
    public final boolean artVisible(CrossBorderArt art){Rect rect=new Rect(); return art.getGlobalVisibleRect(rect)&&rect.height()>dp(4);}
    /**
     * pause drops the animator so that updateMotion can create a fresh one. resume only re-checks
     * the conditions.
     */
    public final void pause(){if(motion!=null){motion.cancel();motion=null;}} public final void resume(){updateMotion();}
    /**
     * Chooses the anchor with the largest top no more than 2dp below the scroll offset and stores
     * how far into it the offset is. Scroll 1300 with an anchor at 1200 and height 400 gives 0.25.
     * The height is floored at 1 to avoid dividing by zero.
     */
    public final void remember(){if(rebuilding||scroll==null)return; int y=scroll.getScrollY(),best=-1; for(var entry:anchors.entrySet()){int offset=y(entry.getValue()); if(offset<=y+dp(2)&&offset>=best){best=offset;readingAnchor=entry.getKey();readingFraction=(float)(y-offset)/Math.max(1,entry.getValue().getHeight());}}}
    /**
     * Returns early until the terminal exists. The ready look applies while uptimeMillis is before
     * model.readyUntil, but it is checked only when this runs, so reverting needs another call.
     */
    public final void updateQuote(){if(model.content==null||receive==null)return; receive.setText(model.received()); rate.setText(model.rateText()); fromButton.setText(model.from+" ⌄"); toButton.setText(model.to+" ⌄"); boolean ready=SystemClock.uptimeMillis()<model.readyUntil; sendButton.setText(ready?"安全通道已就绪 ✓":"继续安全汇款"); sendButton.setTextColor(ready?0xff072114:0xffffffff); sendButton.setBackground(fill(ready?0xff54dd94:BLUE,26));}
    /**
     * Replaces all content with a message, a retry button that calls model.load and a back button.
     */
    public final void failure(){removeAllViews(); LinearLayout page=col(); page.setGravity(Gravity.CENTER); addView(page,new LayoutParams(-1,-1)); addText(page,"页面资源暂时无法读取",18,INK,true,0); page.addView(button("重试","cross-retry",true,model::load)); page.addView(button("返回地图","cross-map",false,()->model.flow.back()));}
    /**
     * Clears focus from the amount field and moves it to the page, which the constructor made
     * focusable, before hiding the keyboard. back returns true only when it closed a currency
     * dialog.
     */
    public final void hideKeyboard(){if(send!=null)send.clearFocus(); requestFocus(); ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(),0);} public final boolean back(){if(currencyDialog!=null){dismissCurrency();return true;}return false;}
}
