package com.rallefen.android.validation;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.caverock.androidsvg.SVG;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class ExchangeNativeView extends FrameLayout {
    static final int BG = -592657, INK = -14869217, GREEN = -3651525, MUTED = -8948627;
    final CommodityTrading model;
    final MainActivity activity;
    final FrameLayout content, overlay;
    final LinearLayout shell, nav, bottom, bar, modalPanel, modalHeader, modalFooter, body, workspace, railItems;
    final ScrollView scroll, modalScroll, rail;
    final HorizontalScrollView navStrip = new HorizontalScrollView(getContext());
    final LinearLayout navRow = new LinearLayout(getContext());
    final TextView workspaceTitle;
    /**
     * views is keyed by node id. definitions holds, per view, the tree it was last styled from,
     * compared by identity.
     */
    final Map<Integer,View> views = new HashMap<>();
    final Map<View,JSONObject> definitions = new IdentityHashMap<>();
    Set<Integer> live=new HashSet<>(); JSONObject last; Hero hero; String role="",pageKey="",lastToast="",fontMode="";
    float fontScale=1f; int navId,bottomId,modalId,modalHeadId,modalFootId,renderedModal,sidebarId;
    boolean applying, railMode;

    /**
     * The overlay is added after the shell so it draws above everything else.
     */
    public ExchangeNativeView(CommodityTrading owner){ super(owner.flow.activity); model=owner; activity=owner.flow.activity;
        setTag("exchange-native"); setBackgroundColor(BG); navStrip.addView(navRow,new FrameLayout.LayoutParams(-2,-2)); navStrip.setHorizontalScrollBarEnabled(false);
        shell=column(); addView(shell,new FrameLayout.LayoutParams(-1,-1));
        bar=new LinearLayout(activity); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(8),0,dp(8),0); bar.setBackgroundColor(-1); shell.addView(bar,new LinearLayout.LayoutParams(-1,dp(48)));
        TextView back=action("‹","exchange-back",owner::reopenIntro); back.setTextSize(28); back.setContentDescription("返回大宗商品介绍"); bar.addView(back,new LinearLayout.LayoutParams(dp(44),-1));
        workspaceTitle=text("大宗商品交易所",17,true); bar.addView(workspaceTitle,new LinearLayout.LayoutParams(0,-2,1)); TextView role=action("工作台 ▾","exchange-roles",owner::openRole); role.setTextColor(GREEN); bar.addView(role);
        body=new LinearLayout(activity); shell.addView(body,new LinearLayout.LayoutParams(-1,0,1));
        rail=new ScrollView(activity); rail.setTag("exchange-rail"); rail.setBackgroundColor(-1); rail.setFillViewport(true);
        railItems=column(); railItems.setPadding(dp(8),dp(12),dp(8),dp(12)); rail.addView(railItems); body.addView(rail,new LinearLayout.LayoutParams(dp(132),-1)); rail.setVisibility(GONE);
        workspace=column(); body.addView(workspace,new LinearLayout.LayoutParams(0,-1,1));
        nav=column(); nav.setBackgroundColor(-1); workspace.addView(nav,new LinearLayout.LayoutParams(-1,-2));
        scroll=new ScrollView(activity); scroll.setTag("exchange-scroll"); scroll.setFillViewport(true); scroll.setClipToPadding(false); scroll.setVerticalScrollBarEnabled(false);
        content=new FrameLayout(activity); scroll.addView(content,new FrameLayout.LayoutParams(-1,-2)); workspace.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        bottom=column(); bottom.setBackgroundColor(-1); workspace.addView(bottom,new LinearLayout.LayoutParams(-1,-2));
        overlay=new FrameLayout(activity); overlay.setVisibility(GONE); overlay.setBackgroundColor(1713512219); addView(overlay,new FrameLayout.LayoutParams(-1,-1));
        // Clipping to the outline keeps child backgrounds inside the panel's rounded corners.
        modalPanel=column(); modalPanel.setBackground(fill(BG,20)); modalPanel.setClipToOutline(true); overlay.addView(modalPanel);
        modalHeader=column(); modalHeader.setBackgroundColor(-1); modalHeader.setPadding(dp(16),dp(8),dp(16),dp(8)); modalPanel.addView(modalHeader,new LinearLayout.LayoutParams(-1,-2));
        // Weight 1 lets the scrolling body take whatever height the header and footer leave.
        modalScroll=new ScrollView(activity); modalScroll.setFillViewport(false); modalScroll.setClipToPadding(false); modalScroll.setPadding(dp(16),dp(8),dp(16),dp(8)); modalPanel.addView(modalScroll,new LinearLayout.LayoutParams(-1,0,1));
        modalFooter=column(); modalFooter.setPadding(dp(16),dp(10),dp(16),dp(10)); modalFooter.setBackgroundColor(-1); modalPanel.addView(modalFooter,new LinearLayout.LayoutParams(-1,-2));
    }
    /**
     * Applies one runtime state snapshot to the native views, reusing cached views by node id.
     */
    public final void render(JSONObject state){
        // A toast is shown only when its text differs from the last state's. lastToast also takes
        // the empty value, so the same message shows again after a state with no toast.
        if(!model.visible()||model.page.equals("intro"))return; String toast=state.optString("toast"); if(!toast.isEmpty()&&!toast.equals(lastToast))Toast.makeText(activity,toast,Toast.LENGTH_SHORT).show(); lastToast=toast;
        // A font change clears every definition, which defeats the unchanged-tree shortcut in node
        // so each text size is recomputed. "large" gives 1.13, "standard" gives 0.95 and anything
        // else gives 1.
        String font=state.optString("fontSize"); if(!font.equals(fontMode)){fontMode=font; fontScale=font.equals("large")?1.13f:font.equals("standard")?.95f:1f; definitions.clear();}
        // applying stays true for the whole pass so the programmatic setText, setChecked and
        // setSelection calls below do not echo back as input events. The finally resets it even
        // when root is missing and the method returns early.
        last=state; applying=true; try{ role=state.optString("role"); JSONObject root=state.optJSONObject("root"); if(root==null)return; live=new HashSet<>(); modalId=state.optInt("modal");
            // The trade role takes its navigation from "bottom-nav", the other roles from
            // "nav-list". Only one of navId and bottomId is nonzero.
            JSONObject navTree=findClass(root,role.equals("trade")?"bottom-nav":"nav-list"); navId=role.equals("trade")||navTree==null?0:navTree.optInt("id");
            bottomId=role.equals("trade")&&navTree!=null?navTree.optInt("id"):0; JSONObject modal=find(root,modalId); String hash=state.optString("hash");
            // The trade role is keyed by the hash. Other roles use the first panel's data-panel
            // (admin) or data-view-panel attribute, and "login" when there is no panel. A changed
            // key counts as a fresh page, which scrolls the page to the top and fades the content
            // in.
            String nextPage=hash; if(!role.equals("trade")){JSONObject activePanel=findActivePanel(root); nextPage=activePanel==null?"login":activePanel.optJSONObject("attrs").optString(role.equals("admin")?"data-panel":"data-view-panel");} boolean fresh=!pageKey.equals(nextPage); pageKey=nextPage;
            // Rail mode needs at least 600dp of width. Before the first layout getWidth() is 0, so
            // it starts off and is re-evaluated by the re-render posted from onSizeChanged.
            railMode=!role.equals("trade")&&getWidth()>=dp(600); rail.setVisibility(railMode?VISIBLE:GONE);
            String title=role.equals("admin")?"交易所 · 管理端":role.equals("leader")?"交易所 · 团队端":"大宗商品交易所"; if(!workspaceTitle.getText().toString().equals(title))workspaceTitle.setText(title);
            JSONObject sidebarTree=findClass(root,"sidebar"); sidebarId=sidebarTree==null?0:sidebarTree.optInt("id");
            // Falls back to the modal's first header element when neither head class is present.
            // The footer lookup below works the same way.
            JSONObject headerTree=modal==null?null:firstClass(modal,"dialog-head","drawer-head"); if(headerTree==null&&modal!=null)headerTree=firstType(modal,"header");
            JSONObject footerTree=modal==null?null:firstClass(modal,"dialog-foot","sheet-actions"); if(footerTree==null&&modal!=null)footerTree=firstType(modal,"footer");
            modalHeadId=headerTree==null?0:headerTree.optInt("id"); modalFootId=footerTree==null?0:footerTree.optInt("id");
            // Opening, closing or switching a modal forces a full restyle and resets the modal
            // scroll to the top.
            if(renderedModal!=modalId){definitions.clear(); renderedModal=modalId; modalScroll.scrollTo(0,0);} View pageView=node(root,false); ArrayList<View> contentChildren=new ArrayList<>(); if(pageView!=null)contentChildren.add(pageView);
            // Reuses the holder from the previous render so reconcile can keep existing child
            // views in place.
            View sidebarView=sidebarTree==null?null:node(sidebarTree,true); LinearLayout holder=content.getChildCount()>0&&content.getChildAt(0) instanceof LinearLayout?(LinearLayout)content.getChildAt(0):column();
            // Without the rail, the sidebar is appended below the page inside the shared holder.
            // With the rail it goes into the rail list instead.
            if(sidebarView!=null&&!railMode)contentChildren.add(sidebarView); reconcile(holder,contentChildren); attach(content,holder);
            ArrayList<View> railChildren=new ArrayList<>(); if(navTree!=null){HorizontalScrollView button=navStrip; LinearLayout itemHost=navRow;
                ArrayList<View> navChildren=new ArrayList<>(); JSONArray navNodes=navTree.optJSONArray("children");
                // Nav items fill the rail width in rail mode. In the trade role each takes
                // max(58dp, width/5): 1080px wide at density 3 gives max(174, 216) = 216px.
                // Otherwise they wrap their content. Params are replaced only when a value
                // differs, to avoid needless relayouts.
                if(navNodes!=null)for(int i=0;i<navNodes.length();i++){JSONObject navNode=navNodes.optJSONObject(i); if(navNode==null)continue; View item=node(navNode,true); if(item==null)continue; int w=railMode?-1:role.equals("trade")?Math.max(dp(58),getWidth()/5):-2; LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(w,dp(role.equals("trade")?60:44)); if(!role.equals("trade")){p.rightMargin=dp(4);p.bottomMargin=railMode?dp(4):0;} ViewGroup.LayoutParams current=item.getLayoutParams(); if(!(current instanceof LinearLayout.LayoutParams)||current.width!=p.width||current.height!=p.height||((LinearLayout.LayoutParams)current).rightMargin!=p.rightMargin||((LinearLayout.LayoutParams)current).bottomMargin!=p.bottomMargin)item.setLayoutParams(p); navChildren.add(item);}
                // The single nav strip moves between the top nav host and the bottom host when the
                // role changes. Both hosts are emptied first so the strip is never in two places.
                // In rail mode both hosts are emptied and the items go into the rail.
                if(railMode){nav.removeAllViews(); bottom.removeAllViews(); railChildren.addAll(navChildren);}else{reconcile(itemHost,navChildren); itemHost.setPadding(dp(role.equals("trade")?0:8),dp(4),dp(role.equals("trade")?0:8),dp(4)); ViewGroup targetParent=role.equals("trade")?bottom:nav; if(button.getParent()!=targetParent){detach(button); nav.removeAllViews(); bottom.removeAllViews(); targetParent.addView(button,new LinearLayout.LayoutParams(-1,dp(role.equals("trade")?68:52)));}}}else{nav.removeAllViews(); bottom.removeAllViews();}
            if(railMode&&sidebarView!=null)railChildren.add(sidebarView); reconcile(railItems,railChildren);
            // The panel is bottom-anchored, at most 600dp wide with an 8dp side margin, and at
            // least 120dp tall. On a 360dp wide screen it is 344dp wide. A clickable overlay keeps
            // taps from reaching the shell underneath.
            if(modal!=null){overlay.setVisibility(VISIBLE); overlay.setClickable(true); int width=Math.min(getWidth()-dp(16),dp(600)),height=Math.max(dp(120),getHeight()-dp(20)); FrameLayout.LayoutParams panel=new FrameLayout.LayoutParams(width,height,Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL); panel.bottomMargin=dp(8); modalPanel.setLayoutParams(panel);
                attach(modalHeader,headerTree==null?null:node(headerTree,true)); modalHeader.setVisibility(headerTree==null?GONE:VISIBLE); attach(modalFooter,footerTree==null?null:node(footerTree,true)); modalFooter.setVisibility(footerTree==null?GONE:VISIBLE); attach(modalScroll,node(modal,true));}
            else{overlay.setVisibility(GONE); modalHeader.removeAllViews(); modalFooter.removeAllViews(); modalScroll.removeAllViews();} if(fresh){scroll.scrollTo(0,0); content.animate().cancel(); content.setAlpha(.8f); content.animate().alpha(1).setDuration(140).start();}
            // Drops cached views and definitions whose ids were not reached in this pass. Ids come
            // only from node and markLive, so a subtree that was skipped without markLive loses
            // its views and is rebuilt next time.
            Iterator<Map.Entry<Integer,View>> index=views.entrySet().iterator(); while(index.hasNext()){Map.Entry<Integer,View> item=index.next(); if(!live.contains(item.getKey())){definitions.remove(item.getValue()); index.remove();}}
        }finally{applying=false;}
    }
    /**
     * Returns the cached or new view for a node, restyled unless its tree is unchanged, or null
     * for nodes that are hidden or rendered elsewhere.
     */
    public final View node(JSONObject tree,boolean allowChrome){
        if(tree==null)return null; int id=tree.optInt("id");
        // Chrome nodes (modal, nav, bottom nav, sidebar, modal head and foot) are left out of the
        // page tree and rendered into their own hosts. The id!=0 guard stops nodes without an id
        // from matching chrome slots that are unset and therefore 0.
        if(!allowChrome&&(id==modalId||id==navId||id==bottomId||id==sidebarId||id==modalHeadId||id==modalFootId)&&id!=0)return null;
        String type=tree.optString("type"); JSONObject rawAttributes=tree.optJSONObject("attrs"); JSONObject attributes=rawAttributes==null?new JSONObject():rawAttributes; String style=attributes.optString("class"),domId=attributes.optString("id"); if(style.contains("toast")||style.contains("map-return-bar")||style.equals("sidebar-brand")||style.equals("environment-badge")||style.equals("brand")||style.contains("login-art")||style.contains("login-orbit")||style.equals("identity-link"))return null;
        // The zoom is read from the inline "--tree-zoom:" value and written back onto the tree
        // before the definition comparison, so an unchanged zoom still compares equal. With no
        // match, replaceAll returns the whole style, the parse throws, and no nativeZoom is set.
        if(type.equals("input")&&attributes.optString("type").equals("hidden"))return null; if(style.equals("tree-root"))try{tree.put("nativeZoom",Float.parseFloat(attributes.optString("style").replaceAll(".*--tree-zoom:([0-9.]+).*","$1")));}catch(Exception ignored){}
        // Text nodes are never cached or marked live, so a new TextView is built on every pass
        // that reaches them.
        if(type.equals("#text")){TextView value=text(display(tree.optString("text")),15,false); value.setPadding(0,dp(2),0,dp(2)); return value;}
        // Buttons with a card-like class become containers with a click listener so their children
        // still render. Other buttons are flattened to a single label.
        boolean button=type.equals("button")||type.equals("a")||type.equals("summary"),tapCard=button&&style.matches(".*(?:hot-card|auction-card|market-row|sell-order-option|activity-card|tree-node).*"); View view=views.get(id); live.add(id);
        if(view==null){ if(button&&!tapCard){TextView clickable=text("",14,true); view=clickable; clickable.setOnClickListener(v->click(id));}
            else if(type.equals("input")||type.equals("textarea")){String inputType=attributes.optString("type");
                // The applying check stops setChecked during render from being reported as a user
                // change.
                if(inputType.equals("checkbox")||inputType.equals("radio")){CheckBox c=new CheckBox(activity); view=c; c.setTextColor(INK); c.setOnCheckedChangeListener((b,checked)->{if(!applying)try{model.runtime.event(id,"change",new JSONObject().put("checked",checked));}catch(Exception ignored){}});}
                else{EditText e=new EditText(activity); view=e; e.setHintTextColor(MUTED); e.setTextColor(INK); e.setTextSize(16); e.setSingleLine(!type.equals("textarea")); e.setMinHeight(dp(48)); e.setPadding(dp(12),dp(8),dp(12),dp(8)); e.setBackground(fill(-1118488,10)); if(inputType.equals("number"))e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED); else if(inputType.equals("password"))e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); e.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){if(!applying)try{model.runtime.event(id,"input",new JSONObject().put("value",s.toString()));}catch(Exception ignored){}}public void afterTextChanged(Editable s){}}); e.setOnFocusChangeListener((v,focused)->{if(!focused&&!applying)try{model.runtime.event(id,"change",new JSONObject().put("value",e.getText().toString()));}catch(Exception ignored){}}); if(attributes.has("maxlength"))try{e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(attributes.optString("maxlength")))});}catch(Exception ignored){} if(inputType.equals("date")||inputType.equals("time")||inputType.equals("datetime-local")){e.setShowSoftInputOnFocus(false); e.setOnClickListener(x->datePicker(e,inputType));}}}
            else if(type.equals("select")){ Spinner spinner=new Spinner(activity); view=spinner; spinner.setMinimumHeight(dp(48)); spinner.setBackground(fill(-1118488,10)); spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> parent,View child,int position,long row){JSONObject definition=definitions.get(spinner); if(applying||definition==null)return; JSONObject item=definition.optJSONArray("options").optJSONObject(position); if(item==null||item.optBoolean("disabled")||item.optString("value").equals(definition.optString("value")))return; try{model.runtime.event(id,"change",new JSONObject().put("value",item.optString("value")));}catch(Exception ignored){}}public void onNothingSelected(AdapterView<?> parent){}});}
            else if(type.equals("svg"))view=new Vector(activity); else if(type.equals("img")){ImageView image=new ImageView(activity); view=image; image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setMinimumHeight(dp(120));}
            else if(type.matches("h[1-6]|p|small|strong|b|em|time|span")&&!hasControl(tree))view=text("",type.equals("h1")?24:type.equals("h2")?20:type.equals("h3")?17:type.equals("small")?12:14,type.matches("h[1-6]|strong|b"));
            else if(type.equals("table")||strip(style)){HorizontalScrollView horizontal=new HorizontalScrollView(activity); view=horizontal; horizontal.setHorizontalScrollBarEnabled(false); horizontal.addView(column());}
            else if(grid(style)||wideGrid(style)||formFields(tree)||(!role.equals("trade")&&style.equals("topbar-actions")))view=new Tiles(activity);
            else view=column();
            if(tapCard)view.setOnClickListener(v->click(id));
            views.put(id,view);
        }
        // Stores this tree as the view's latest definition. If its JSON text matches the previous
        // one, all restyling is skipped. The descendants must still be marked live here, because
        // their node calls are skipped and the pruning at the end of render would otherwise drop
        // them from the cache.
        JSONObject previous=definitions.put(view,tree); if(previous!=null&&previous.toString().equals(tree.toString())){markLive(tree);return view;} view.setTag(domId.isEmpty()?"exchange-node-"+id:domId); view.setContentDescription(attributes.optString("aria-label",button?copy(tree):"")); view.setEnabled(!attributes.has("disabled")&&!attributes.optString("aria-disabled").equals("true")); view.setAlpha(view.isEnabled()?1f:.45f);
        // Overwrites the field only when it is unfocused, or when this state's sequence has caught
        // up with the runtime's input sequence. This keeps an older state from replacing text the
        // user is still typing. The caret is clamped to the new length: caret 7 and new value
        // "12.5" gives caret 4, and -1 gives 0.
        if(view instanceof EditText){EditText e=(EditText)view; String v=tree.optString("value"); if(!e.getText().toString().equals(v)&&(!e.hasFocus()||last.optInt("sequence")>=model.runtime.inputSequence)){int c=e.getSelectionStart(); e.setText(v); e.setSelection(Math.max(0,Math.min(c,v.length())));} e.setHint(attributes.optString("placeholder")); if(attributes.has("readonly")){e.setKeyListener(null);e.setCursorVisible(false);e.setTextIsSelectable(true);} }
        else if(view instanceof CheckBox)((CheckBox)view).setChecked(tree.optBoolean("checked"));
        else if(view instanceof Spinner){Spinner spinner=(Spinner)view; JSONArray options=tree.optJSONArray("options"); JSONArray safeOptions=options==null?new JSONArray():options;
            // The adapter is rebuilt only when the options JSON changes. Options flagged disabled
            // are greyed out in the dropdown and rejected by isEnabled.
            if(previous==null||!safeOptions.toString().equals(String.valueOf(previous.optJSONArray("options")))){ArrayList<String> labels=new ArrayList<>(); for(int i=0;i<safeOptions.length();i++)labels.add(safeOptions.optJSONObject(i).optString("label")); spinner.setAdapter(new ArrayAdapter<String>(activity,android.R.layout.simple_spinner_dropdown_item,labels){public View getView(int p,View c,ViewGroup parent){TextView t=(TextView)super.getView(p,c,parent); t.setTextColor(INK); t.setTextSize(14f*fontScale); return t;} public View getDropDownView(int p,View c,ViewGroup parent){TextView t=(TextView)super.getDropDownView(p,c,parent); t.setTextColor(INK); t.setBackgroundColor(BG); t.setAlpha(isEnabled(p)?1f:.4f); return t;} public boolean isEnabled(int p){return !safeOptions.optJSONObject(p).optBoolean("disabled");} public boolean areAllItemsEnabled(){return false;}});}
            // Selects the option whose value matches, without animation. If none matches, the
            // current selection stays.
            String selected=tree.optString("value"); for(int i=0;i<safeOptions.length();i++)if(safeOptions.optJSONObject(i).optString("value").equals(selected)){spinner.setSelection(i,false);break;}
        }
        else if(view instanceof Vector)((Vector)view).set(tree.optString("svg"));
        else if(view instanceof ImageView){if(previous==null){String src=attributes.optString("src"); String name=src.substring(src.lastIndexOf('/')+1); try{if(!name.matches("[A-Za-z0-9_.-]+"))throw new Exception(); try(InputStream open=activity.getAssets().open("commodity-trading/images/"+name)){((ImageView)view).setImageBitmap(BitmapFactory.decodeStream(open));}}catch(Exception ignored){view.setMinimumHeight(0);}}}
        else if(view instanceof TextView){TextView t=(TextView)view; int size=!button?(type.equals("h1")?24:type.equals("h2")?20:type.equals("h3")?17:type.equals("small")?12:14):14; t.setTextSize(size*fontScale); String label=copy(tree); if(style.contains("nav-item")&&!role.equals("trade")){StringBuilder navText=new StringBuilder(); JSONArray children=tree.optJSONArray("children"); if(children!=null)for(int i=0;i<children.length();i++){JSONObject child=children.optJSONObject(i); String childType=child.optString("type"),childStyle=child.optJSONObject("attrs")==null?"":child.optJSONObject("attrs").optString("class"); if(childType.equals("span")&&!childStyle.equals("nav-icon"))navText.append(copy(child)); if(childType.equals("b")&&!copy(child).equals("0"))navText.append(" · ").append(copy(child));}label=navText.toString();}
            // An empty button label falls back to aria-label, then to "›". A round button with an
            // svg shows only its icon.
            if(button&&label.isEmpty())label=attributes.optString("aria-label","›"); if(style.contains("round-button"))label=attributes.optString("aria-label",label); if(!t.getText().toString().equals(label))t.setText(label); if(button){t.setGravity(Gravity.CENTER); t.setMinHeight(dp(46)); t.setPadding(dp(12),dp(9),dp(12),dp(9)); boolean prime=style.contains("primary")||style.contains("submit-trade")||style.contains("login-submit")||style.contains("active"); t.setTextColor(prime?-1:GREEN); t.setBackground(new RippleDrawable(ColorStateList.valueOf(573988419),fill(prime?GREEN:-1119517,12),null)); if(style.contains("nav-item"))t.setTextSize(13); JSONObject icon=firstType(tree,"svg"); if(icon!=null){Drawable drawable=new Icon(icon.optString("svg"),t.getCurrentTextColor()); drawable.setBounds(0,0,dp(20),dp(20)); if(style.contains("nav-item")||style.contains("quick-action"))t.setCompoundDrawables(null,drawable,null,null); else t.setCompoundDrawables(drawable,null,null,null); t.setCompoundDrawablePadding(dp(3));} if(style.contains("round-button")&&firstType(tree,"svg")!=null){t.setText(""); t.setPadding(dp(12),dp(8),dp(12),dp(8));} if(style.contains("text-button"))t.setPadding(dp(6),dp(8),dp(6),dp(8)); if(style.contains("quick-action")){t.setTextSize(12*fontScale); t.setPadding(dp(4),dp(10),dp(4),dp(10)); t.setMinHeight(dp(72));} if(style.contains("text-button"))t.setPadding(dp(4),dp(7),dp(4),dp(7));} else{t.setTextColor(type.equals("small")||style.contains("muted")?MUTED:INK); t.setPadding(0,dp(type.startsWith("h")?7:3),0,dp(4));}}
        else{ViewGroup panel=view instanceof HorizontalScrollView?(ViewGroup)((HorizontalScrollView)view).getChildAt(0):(ViewGroup)view; boolean row=type.equals("tr")||row(style)||strip(style)||style.equals("leader-mini")||style.equals("drawer-profile")||style.equals("topbar-leading")||style.equals("font-size-control")||(type.equals("header")&&findClass(tree,"icon-button")!=null); if(!role.equals("trade")&&style.equals("topbar"))row=railMode; if(style.equals("topbar-actions"))row=false; if(panel instanceof LinearLayout){LinearLayout line=(LinearLayout)panel; line.setOrientation(row?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL); line.setGravity(Gravity.CENTER_VERTICAL);} if(panel instanceof Tiles){int availableGridWidth=railMode?getWidth()-dp(132):getWidth(); ((Tiles)panel).columns=style.contains("quick-grid")?4:style.equals("topbar-actions")?3:wideGrid(style)?(availableGridWidth<=dp(550)?1:2):(style.contains("form-grid")||formFields(tree))?(availableGridWidth<=dp(480)?1:2):availableGridWidth>dp(600)?3:2;} boolean card=isCard(style)||type.equals("article"); int pad=card?14:(style.equals("hero")||style.equals("command-hero"))?14:(style.equals("page")||style.endsWith("-page")||type.equals("main")&&!role.equals("trade"))?12:0; panel.setPadding(dp(pad),dp(pad),dp(pad),dp(pad)); if(style.contains("tree-children"))panel.setPadding(dp(18),dp(6),0,dp(6)); if(style.equals("sidebar"))panel.setPadding(dp(12),dp(12),dp(12),dp(12)); if(card)panel.setBackground(fill(-262,16)); if(style.equals("artifact-cover")){panel.setBackground(fill(-13349564,12)); panel.setMinimumHeight(dp(78));} if(style.equals("hero"))panel.setBackground(hero==null?(hero=new Hero()):hero); JSONArray children=tree.optJSONArray("children"); ArrayList<View> childViews=new ArrayList<>(); if(children!=null)for(int i=0;i<children.length();i++){JSONObject child=children.optJSONObject(i); if(type.equals("details")&&!attributes.has("open")&&child!=null&&!child.optString("type").equals("summary"))continue; View childView=node(child,false); if(childView==null)continue; childViews.add(childView); String childType=child.optString("type"),childStyle=child.optJSONObject("attrs")==null?"":child.optJSONObject("attrs").optString("class"); int childWidth=!row?-1:type.equals("tr")?dp(144):strip(style)?dp(style.equals("hot-scroller")?160:112):0,childHeight=-2; float weight=row&&!type.equals("tr")&&!strip(style)?1:0; if(childType.equals("svg")){boolean tiny=child.optString("svg").contains("0 0 24 24"); boolean receipt=child.optJSONObject("attrs")!=null&&child.optJSONObject("attrs").optString("id").equals("receipt-share-image"); childHeight=dp(receipt?280:tiny?20:160); if(tiny){childWidth=dp(20); weight=0;}} if(role.equals("trade")&&childStyle.equals("topbar-actions")||childStyle.equals("text-button")){childWidth=dp(childStyle.equals("text-button")?84:48); weight=0;} if((style.equals("topbar-leading")&&childStyle.equals("mobile-menu"))||(style.equals("drawer-head")&&childType.equals("button"))||(style.equals("leader-mini")&&childStyle.equals("mini-avatar"))||(style.equals("drawer-profile")&&childStyle.equals("person-avatar"))){childWidth=dp(44);childHeight=dp(44);weight=0;} if(row&&style.equals("filter-box")&&childType.equals("span")){childWidth=dp(28); weight=0;} if(row&&style.equals("font-size-control")&&childType.equals("span")){childWidth=dp(32); weight=0;} if(style.equals("role-identity")&&childStyle.equals("role-avatar")){childWidth=dp(30); weight=0;} if(style.equals("role-identity")&&childType.equals("button")){childWidth=dp(60); weight=0;} if(row&&childStyle.contains("icon-button")){childWidth=dp(44);childHeight=dp(44);weight=0;} if(childStyle.equals("mini-seal")){childWidth=dp(34);childHeight=dp(36);if(childView instanceof TextView){TextView seal=(TextView)childView;seal.setGravity(Gravity.CENTER);seal.setTextColor(-1);childView.setBackground(fill(GREEN,10));}weight=0;}
                // Linear children get explicit width, height and weight. Tiles children get plain
                // params because Tiles fixes each tile's width itself.
                if(panel instanceof LinearLayout){LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(childWidth,childHeight,weight); params.bottomMargin=dp(row?0:(childType.equals("section")||childStyle.contains("card"))?12:2); if(row)params.rightMargin=dp(5); childView.setLayoutParams(params);} else childView.setLayoutParams(new ViewGroup.LayoutParams(-1,childHeight));}
            // lighten walks the attached children, so it has to run after reconcile.
            reconcile(panel,childViews); if(style.equals("hero")||style.equals("artifact-cover"))lighten(panel); }
        // Scales from the top-left corner so the zoomed tree keeps its origin. Without nativeZoom
        // the scale is 1.
        styleNode(view,tree,button,tapCard); if(style.equals("tree-root")){view.setPivotX(0);view.setPivotY(0);view.setScaleX((float)tree.optDouble("nativeZoom",1));view.setScaleY((float)tree.optDouble("nativeZoom",1));} return view;
    }
    public final void styleNode(View raw,JSONObject tree,boolean button,boolean tapCard){
        // Runs after the type-specific setup in node, so its colours, sizes and backgrounds take
        // precedence. Inputs and spinners get a bordered surface and nothing else.
        JSONObject rawAttributes=tree.optJSONObject("attrs"); JSONObject attributes=rawAttributes==null?new JSONObject():rawAttributes; String style=attributes.optString("class"),id=attributes.optString("id"),type=tree.optString("type"); if(raw instanceof EditText||raw instanceof Spinner){raw.setBackground(surface(-1,10,true)); raw.setMinimumHeight(dp(46)); if(raw instanceof EditText){((EditText)raw).setTextSize(15*fontScale); ((EditText)raw).setPadding(dp(12),dp(10),dp(12),dp(10));} return;}
        if(raw instanceof TextView){TextView t=(TextView)raw; t.setLineSpacing(dp(2),1.04f); if(button){boolean prime=style.contains("primary")||style.contains("submit-trade")||style.contains("login-submit")||style.contains("active")||style.equals("followup-submit"),compact=style.contains("icon-button")||style.equals("mobile-menu")||id.equals("drawer-close")||style.equals("header-avatar"); t.setTextSize((compact?20:14)*fontScale); t.setMinHeight(dp(44)); t.setPadding(dp(compact?4:12),dp(8),dp(compact?4:12),dp(8)); t.setTextColor(prime?-1:(style.contains("text-button")?GREEN:INK)); int background=prime?GREEN:(style.contains("quick-action")?-790808:-1); t.setBackground(new RippleDrawable(ColorStateList.valueOf(583551035),surface(background,10,!prime&&!compact&&!style.contains("text-button")),null)); if(style.contains("round-button")&&firstType(tree,"svg")!=null){t.setText("");t.setPadding(dp(12),dp(8),dp(12),dp(8));} if(style.contains("text-button"))t.setPadding(dp(6),dp(8),dp(6),dp(8)); if(style.contains("quick-action")){t.setTextSize(12*fontScale);t.setPadding(dp(4),dp(10),dp(4),dp(10));t.setMinHeight(dp(64));} JSONObject icon=firstType(tree,"svg"); if(icon!=null){Drawable drawable=new Icon(icon.optString("svg"),t.getCurrentTextColor()); drawable.setBounds(0,0,dp(20),dp(20)); if(style.contains("quick-action")||style.contains("nav-item"))t.setCompoundDrawables(null,drawable,null,null); else t.setCompoundDrawables(drawable,null,null,null);} if(style.contains("nav-item"))styleNavigation(t,tree);}
            else{float size=type.equals("h1")?23:type.equals("h2")?20:type.equals("h3")?16:type.equals("small")?12:14; boolean muted=style.matches(".*(?:eyebrow|breadcrumb|section-kicker|muted|hint|meta|label|note).*")||type.equals("small"); t.setTextSize((muted?12:size)*fontScale); t.setTextColor(muted?MUTED:INK); t.setPadding(0,dp(3),0,dp(type.startsWith("h")?7:3)); if(style.matches(".*(?:badge|pill|tag).*")){t.setTextSize(12*fontScale);t.setTextColor(GREEN);t.setPadding(dp(8),dp(4),dp(8),dp(4));t.setBackground(fill(-464155,6));} if(style.equals("rise"))t.setTextColor(GREEN); if(style.equals("fall"))t.setTextColor(-13666461); if(style.equals("mini-avatar")||style.equals("person-avatar")||style.equals("role-avatar")){t.setGravity(Gravity.CENTER);t.setTextColor(GREEN);t.setBackground(fill(-464155,12));}}
            // Footer actions get equal weights with 8dp gaps between them. A bare footer element
            // is treated this way only while a modal is open.
            return;} ViewGroup panel=raw instanceof HorizontalScrollView?(ViewGroup)((HorizontalScrollView)raw).getChildAt(0):(raw instanceof ViewGroup?(ViewGroup)raw:null); if(panel==null)return; if(style.equals("sidebar")){panel.setBackground(surface(-1119259,12,false)); panel.setPadding(dp(12),dp(12),dp(12),dp(12));} if(style.equals("sidebar-foot")&&panel instanceof LinearLayout)((LinearLayout)panel).setOrientation(LinearLayout.VERTICAL); if(style.equals("topbar")){panel.setPadding(0,dp(4),0,dp(12));} if(style.equals("topbar-actions")){panel.setPadding(0,dp(4),0,dp(4));for(int i=0;i<panel.getChildCount();i++){View child=panel.getChildAt(i);if(child instanceof TextView&&!(child instanceof EditText)){TextView action=(TextView)child;action.setTextSize(12*fontScale);action.setPadding(dp(6),dp(8),dp(6),dp(8));}}} if(style.equals("dialog-body")||style.equals("sheet-body")){panel.setPadding(0,dp(4),0,dp(4)); panel.setBackgroundColor(0);} if(style.equals("dialog-foot")||type.equals("footer")&&modalId!=0){if(panel instanceof LinearLayout)((LinearLayout)panel).setOrientation(LinearLayout.HORIZONTAL);for(int i=0;i<panel.getChildCount();i++){View action=panel.getChildAt(i); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,-2,1); if(i>0)params.leftMargin=dp(8); action.setLayoutParams(params);}} if(style.equals("drawer-section"))panel.setPadding(0,dp(8),0,dp(12)); if(style.equals("command-hero")){panel.setPadding(dp(16),dp(16),dp(16),dp(16));panel.setBackground(surface(-923171,16,false));} if(style.equals("hero-card")||style.equals("card")||style.contains("table-card")||style.equals("trade-panel"))panel.setBackground(surface(-1,14,true)); if(style.matches(".*(?:metric-card|stat-card|summary-card|kpi-card).*")){panel.setBackground(surface(-1,12,true));panel.setPadding(dp(12),dp(12),dp(12),dp(12));
            // Enlarges the bold value inside metric-style cards. This relies on the child views
            // already being built and cached by node.
            JSONArray children=tree.optJSONArray("children"); if(children!=null)for(int i=0;i<children.length();i++){JSONObject child=children.optJSONObject(i);View view=views.get(child.optInt("id")); if(view instanceof TextView&&child.optString("type").matches("strong|b"))((TextView)view).setTextSize(24*fontScale);}} if(style.equals("asset-strip")){panel.setPadding(dp(12),dp(14),dp(12),dp(14));panel.setBackground(surface(-1,14,true));} if(style.equals("hero")||style.equals("artifact-cover"))lighten(panel); }
    /**
     * Matches whole class tokens, so "cardholder" does not count as a card but "trade-card" does.
     */
    public final boolean isCard(String style){for(String name:style.split(" "))if(name.equals("card")||name.endsWith("-card")||name.equals("login-panel")||name.equals("asset-strip")||name.equals("trade-panel"))return true;return false;}
    /**
     * setSingleLine is called only when the current max-lines differs from the wanted mode, so an
     * unchanged item is not reset on every render.
     */
    public final void styleNavigation(TextView text,JSONObject tree){boolean active=tree.optJSONObject("attrs").optString("class").contains("active"); text.setTextSize((role.equals("trade")?11:13)*fontScale);text.setMinHeight(dp(44));if(text.getMaxLines()!=(role.equals("trade")?Integer.MAX_VALUE:1))text.setSingleLine(!role.equals("trade"));text.setGravity(railMode?Gravity.CENTER_VERTICAL:Gravity.CENTER);text.setPadding(dp(12),dp(4),dp(12),dp(4));text.setTextColor(active?GREEN:MUTED);text.setBackground(new RippleDrawable(ColorStateList.valueOf(382224443),fill(active?-267547:-1,10),null));JSONObject icon=firstType(tree,"svg"); if(icon!=null){Drawable drawable=new Icon(icon.optString("svg"),active?GREEN:MUTED);drawable.setBounds(0,0,dp(22),dp(22));text.setCompoundDrawables(null,drawable,null,null);text.setCompoundDrawablePadding(dp(4));}}
    /**
     * Only ids that already have a cached view are added, so the live set never names views that
     * do not exist.
     */
    public final void markLive(JSONObject tree){if(tree==null)return;int id=tree.optInt("id"); if(views.containsKey(id))live.add(id); JSONArray children=tree.optJSONArray("children"); if(children!=null)for(int i=0;i<children.length();i++)markLive(children.optJSONObject(i));}
    /**
     * The mobile-menu button opens a native list of the nav-list button items instead of sending
     * its own click. For other clicks, a focused field is cleared first so its blur "change" event
     * reaches the runtime before the "click" event.
     */
    public final void click(int id){JSONObject target=definitions.get(views.get(id)); if(target!=null&&target.optJSONObject("attrs")!=null&&"mobile-menu".equals(target.optJSONObject("attrs").optString("id"))){JSONObject navigation=findClass(last.optJSONObject("root"),"nav-list"); JSONArray items=navigation==null?null:navigation.optJSONArray("children"); if(items!=null){ArrayList<String> labels=new ArrayList<>(); ArrayList<Integer> ids=new ArrayList<>(); for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i); if(item!=null&&item.optString("type").equals("button")){labels.add(copy(item)); ids.add(item.optInt("id"));}} new AlertDialog.Builder(activity).setTitle("团队经营模块").setItems(labels.toArray(new String[0]),(dialog,index)->model.runtime.event(ids.get(index),"click",null)).setNegativeButton("取消",null).show(); return;}} View focused=findFocus(); if(focused instanceof EditText){focused.clearFocus();((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(),0);} model.runtime.event(id,"click",null);}
    /**
     * A "scroll" with a node id brings that view on screen. Without one, y is taken in dp and y=0
     * is ignored.
     */
    public final void command(String name,JSONObject payload){View view=views.get(payload.optInt("id")); if(name.equals("focus")&&view!=null)view.requestFocus(); if(name.equals("scroll")){if(view!=null)view.requestRectangleOnScreen(new Rect(0,0,view.getWidth(),view.getHeight()),false); else if(payload.optInt("y")!=0)scroll.smoothScrollTo(0,dp(payload.optInt("y")));}}
    /**
     * True only for two or more children that all carry a "form-field" class.
     */
    public final boolean formFields(JSONObject tree){JSONArray children=tree.optJSONArray("children");if(children==null||children.length()<2)return false;for(int i=0;i<children.length();i++){JSONObject attrs=children.optJSONObject(i).optJSONObject("attrs");if(attrs==null||!attrs.optString("class").contains("form-field"))return false;}return true;}
    /**
     * Tile width = (available - gap*(columns-1)) / columns, at least 1px. With 360px available, 2
     * columns and a 16px gap, each tile is 172px. Each row is as tall as its tallest tile, and the
     * measured height includes a gap after the last row. onLayout reuses the row heights stored
     * here, so it depends on a prior measure.
     */
    public final class Tiles extends ViewGroup{int columns=2; final ArrayList<Integer> heights=new ArrayList<>(); public Tiles(Context c){super(c);} @Override public final void onMeasure(int widthSpec,int heightSpec){int width=MeasureSpec.getSize(widthSpec),gap=dp(8),available=width-getPaddingLeft()-getPaddingRight(),tileWidth=Math.max(1,(available-gap*(columns-1))/columns),y=getPaddingTop()+getPaddingBottom();heights.clear();for(int start=0;start<getChildCount();start+=columns){int row=0;for(int i=start;i<Math.min(start+columns,getChildCount());i++){View child=getChildAt(i);child.measure(MeasureSpec.makeMeasureSpec(tileWidth,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));row=Math.max(row,child.getMeasuredHeight());}heights.add(row);y+=row+gap;}setMeasuredDimension(width,y);} @Override public final void onLayout(boolean changed,int l,int t,int r,int b){int gap=dp(8),width=(getWidth()-getPaddingLeft()-getPaddingRight()-gap*(columns-1))/columns,top=getPaddingTop();for(int i=0;i<getChildCount();i++){int column=i%columns;View child=getChildAt(i);int left=getPaddingLeft()+column*(width+gap),height=heights.get(i/columns);child.layout(left,top,left+width,top+height);if(column==columns-1)top+=height+gap;}}}
    /**
     * The bitmap is centre-cropped. A 400x200 bitmap in 300x300 bounds gets scale max(0.75, 1.5) =
     * 1.5, is drawn 600x300 centred, and the overflow is clipped by the rounded rect. A missing
     * asset leaves only the base colour and the gradient.
     */
    public final class Hero extends Drawable{final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);final Bitmap bitmap;public Hero(){Bitmap decoded=null;try(InputStream input=activity.getAssets().open("commodity-trading/images/paimaizhuanchang.png")){decoded=BitmapFactory.decodeStream(input);}catch(Exception ignored){}bitmap=decoded;} @Override public final void setAlpha(int alpha){} @Override public final void setColorFilter(ColorFilter filter){} @Override public final int getOpacity(){return PixelFormat.OPAQUE;} @Override public final void draw(Canvas canvas){Rect bounds=getBounds();int save=canvas.save();Path clip=new Path();clip.addRoundRect(new RectF(bounds),dp(20),dp(20),Path.Direction.CW);canvas.clipPath(clip);canvas.drawColor(-14474465);if(bitmap!=null){float scale=Math.max(bounds.width()/(float)bitmap.getWidth(),bounds.height()/(float)bitmap.getHeight());float width=bitmap.getWidth()*scale,height=bitmap.getHeight()*scale;canvas.drawBitmap(bitmap,null,new RectF(bounds.centerX()-width/2,bounds.centerY()-height/2,bounds.centerX()+width/2,bounds.centerY()+height/2),paint);}paint.setShader(new LinearGradient(0,0,bounds.width(),0,-300345324,-2011621356,Shader.TileMode.CLAMP));canvas.drawRect(bounds,paint);paint.setShader(null);canvas.restoreToCount(save);}}
    /**
     * If parsing fails, the icon draws nothing and no exception reaches the view.
     */
    public static final class Icon extends Drawable{final SVG svg;public Icon(String source,int color){SVG created=null;try{created=SVG.getFromString(svgSource(source,color));}catch(Exception ignored){}svg=created;} @Override public final void draw(Canvas canvas){if(svg!=null)try{svg.renderToCanvas(canvas,new RectF(getBounds()));}catch(Exception ignored){}} @Override public final void setAlpha(int alpha){} @Override public final void setColorFilter(ColorFilter filter){} @Override public final int getOpacity(){return PixelFormat.TRANSLUCENT;}}
    /**
     * Parses again only when the source changes. The 100% document size lets the drawing scale to
     * the view's bounds.
     */
    public static final class Vector extends View{String source="";SVG svg;public Vector(Context c){super(c);} public final void set(String value){if(source.equals(value))return;source=value;try{svg=SVG.getFromString(svgSource(value,INK));svg.setDocumentWidth("100%");svg.setDocumentHeight("100%");}catch(Exception ignored){svg=null;}invalidate();} @Override public final void onDraw(Canvas canvas){super.onDraw(canvas);if(svg!=null)try{svg.renderToCanvas(canvas,new RectF(0,0,getWidth(),getHeight()));}catch(Exception ignored){}}}
    public final LinearLayout column(){LinearLayout result=new LinearLayout(activity);result.setOrientation(LinearLayout.VERTICAL);return result;} public final GradientDrawable fill(int color,int radius){GradientDrawable result=new GradientDrawable();result.setColor(color);result.setCornerRadius(dp(radius));return result;} public final GradientDrawable surface(int color,int radius,boolean border){GradientDrawable result=fill(color,radius);if(border)result.setStroke(dp(1),-1711396);return result;} public final TextView text(String value,float size,boolean bold){TextView result=new TextView(activity);result.setText(value);result.setTextColor(INK);result.setTextSize(size*fontScale);result.setIncludeFontPadding(false);result.setLineSpacing(dp(3),1.06f);result.setTypeface(Typeface.create("sans-serif",bold?Typeface.BOLD:Typeface.NORMAL));return result;} public final int dp(float value){return model.flow.dp(value);} public static void detach(View child){if(child.getParent() instanceof ViewGroup)((ViewGroup)child.getParent()).removeView(child);}
    /**
     * reconcile first removes children not in the list, then inserts the listed views in order,
     * moving only those out of place. Views that stay keep their state. attach makes child the
     * only child of parent, and null empties parent.
     */
    public static void reconcile(ViewGroup parent,List<View> children){for(int i=parent.getChildCount()-1;i>=0;i--)if(!children.contains(parent.getChildAt(i)))parent.removeViewAt(i);for(int i=0;i<children.size();i++){View child=children.get(i);if(i<parent.getChildCount()&&parent.getChildAt(i)==child)continue;detach(child);parent.addView(child,i);}} public static void attach(ViewGroup parent,View child){if(child==null){parent.removeAllViews();return;}if(parent.getChildCount()==1&&parent.getChildAt(0)==child)return;detach(child);parent.removeAllViews();parent.addView(child,new ViewGroup.LayoutParams(-1,-2));}
    // Recolours text and backgrounds inside dark hero areas
    public static void lighten(View view){if(view instanceof TextView){if(view.isClickable()){view.setBackgroundColor(1157627903);((TextView)view).setTextColor(-1);}else{((TextView)view).setTextColor(-1);if(view.getBackground()!=null)view.setBackgroundColor(587202559);}} if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view;for(int i=0;i<group.getChildCount();i++)lighten(group.getChildAt(i));}}
    /**
     * Joins the text of all descendants with single spaces and skips empty pieces.
     */
    public static String copy(JSONObject tree){if(tree.optString("type").equals("#text"))return display(tree.optString("text")); StringBuilder result=new StringBuilder(); JSONArray children=tree.optJSONArray("children"); if(children!=null)for(int i=0;i<children.length();i++){String child=copy(children.optJSONObject(i));if(!child.isEmpty()){if(result.length()>0)result.append(' ');result.append(child);}} return result.toString();}
    /**
     * Literal replacements applied one after another to text shown to the user.
     */
    public static String display(String raw){return raw.replace("（本地演示）","").replace("（默认演示地址）","").replace("本地演示用户","交易用户").replace("本地演示资料","客户资料").replace("本地模拟银行通道即时成功，资金变动与业务流水在同一事务提交","资金变动与业务流水同时入账").replace("模拟银商资金划转","银商资金划转").replace("模拟划转","资金划转").replace("恢复演示数据","恢复初始数据").replace("演示基线","初始数据");}
    /**
     * grid matches class tokens ending in one of the names. wideGrid needs the whole class string
     * to equal a name. row and strip match anywhere in the class string.
     */
    public static boolean grid(String style){for(String name:style.split(" "))if(name.matches(".*(?:quick-grid|metrics-grid|metric-grid|kpi-grid|stats-grid|summary-grid|stat-grid|overview-grid|position-detail-grid|timeline-record-values|receipt-balance|trade-asset-effect|preflight-checks|form-grid|drawer-grid|confirm-summary|dividend-summary)"))return true;return false;} public final boolean wideGrid(String style){return style.matches("(?:dashboard-grid|overview-grid|system-grid|dividend-analysis-grid|risk-layout|funds-layout|performance-layout|security-grid)");} public static boolean row(String style){return style.matches(".*(?:form-actions|sheet-actions|segmented|trade-tabs|toggle-group|topbar-actions|quote-line|record-meta|available-line|estimate|section-head|hero-footer|page-title|topbar-brand|search-box|input-wrap|stepper|drawer-head|dialog-head|panel-head|role-identity).*")||style.equals("topbar")||style.equals("asset-strip")||style.equals("dialog-foot")||style.equals("drawer-section-title")||style.equals("hero-meta")||style.equals("filter-box")||style.equals("toolbar-actions")||style.equals("intro-actions")||style.equals("zoom-controls")||style.equals("network-toolbar");} public static boolean strip(String style){return style.matches(".*(?:filter-row|stock-switcher|hot-scroller|tab-list|tab-strip).*");}
    /**
     * Recursive, so a heading with a control anywhere below it is built as a container, not
     * flattened into text.
     */
    public static boolean hasControl(JSONObject tree){JSONArray children=tree.optJSONArray("children"); if(children==null)return false; for(int i=0;i<children.length();i++){JSONObject child=children.optJSONObject(i); if(child!=null&&(child.optString("type").matches("input|select|textarea|button|a")||hasControl(child)))return true;} return false;}
    /**
     * Depth-first, and id 0 never matches.
     */
    public static JSONObject find(JSONObject tree,int id){if(id==0||tree==null)return null;if(tree.optInt("id")==id)return tree;JSONArray children=tree.optJSONArray("children");if(children==null)return null;for(int i=0;i<children.length();i++){JSONObject match=find(children.optJSONObject(i),id);if(match!=null)return match;}return null;}
    public static JSONObject findClass(JSONObject tree,String name){if(tree==null)return null;JSONObject attrs=tree.optJSONObject("attrs");if(attrs!=null&&Arrays.asList(attrs.optString("class").split(" ")).contains(name))return tree;JSONArray children=tree.optJSONArray("children");if(children==null)return null;for(int i=0;i<children.length();i++){JSONObject match=findClass(children.optJSONObject(i),name);if(match!=null)return match;}return null;}
    public static JSONObject firstClass(JSONObject tree,String...names){for(String name:names){JSONObject match=findClass(tree,name);if(match!=null)return match;}return null;}
    public static JSONObject firstType(JSONObject tree,String type){if(tree==null)return null;if(tree.optString("type").equals(type))return tree;JSONArray children=tree.optJSONArray("children");if(children==null)return null;for(int i=0;i<children.length();i++){JSONObject match=firstType(children.optJSONObject(i),type);if(match!=null)return match;}return null;}
    /**
     * Returns the first node in pre-order that has either panel attribute.
     */
    public static JSONObject findActivePanel(JSONObject tree){if(tree==null)return null;JSONObject attrs=tree.optJSONObject("attrs");if(attrs!=null&&(attrs.has("data-panel")||attrs.has("data-view-panel")))return tree;JSONArray children=tree.optJSONArray("children");if(children==null)return null;for(int i=0;i<children.length();i++){JSONObject match=findActivePanel(children.optJSONObject(i));if(match!=null)return match;}return null;}
    /**
     * Starts the pickers at the field's current value. Text that cannot be parsed leaves the
     * current time.
     */
    public final void datePicker(EditText target,String type){Calendar value=Calendar.getInstance();String current=target.getText().toString();try{value.setTime(new SimpleDateFormat(type.equals("time")?"HH:mm":type.equals("date")?"yyyy-MM-dd":"yyyy-MM-dd'T'HH:mm",Locale.US).parse(current));}catch(Exception ignored){}
        // Shows the time dialog and writes the prefix followed by the chosen time
        Consumer<String> commit=prefix->{new TimePickerDialog(activity,(view,hour,minute)->{target.setText(prefix+String.format(Locale.US,"%02d:%02d",hour,minute));target.clearFocus();},value.get(Calendar.HOUR_OF_DAY),value.get(Calendar.MINUTE),true).show();};
        // Calendar months are zero-based, hence month+1: month 0 is written as "01". For
        // datetime-local the date plus "T" is kept and passed as the prefix for the time dialog.
        if(type.equals("time"))commit.accept("");else new DatePickerDialog(activity,(view,year,month,day)->{String result=String.format(Locale.US,"%04d-%02d-%02d",year,month+1,day); if(type.equals("datetime-local"))commit.accept(result+"T");else{target.setText(result);target.clearFocus();}},value.get(Calendar.YEAR),value.get(Calendar.MONTH),value.get(Calendar.DAY_OF_MONTH)).show();}
    /**
     * currentColor becomes the colour's RGB without alpha, so 0xFF1A2B3C gives "#1a2b3c". Root
     * tags with a 24x24 viewBox also get fill="none" and a 1.8 stroke unless they already set
     * those.
     */
    public static String svgSource(String source,int color){String hex=String.format("#%06x",color&0xffffff),result=source.replace("currentColor",hex);int start=result.indexOf('>');if(start>0&&result.substring(0,start).contains("0 0 24 24")){String tag=result.substring(0,start);if(!tag.contains("fill="))tag+=" fill=\"none\"";if(!tag.contains("stroke="))tag+=" stroke=\""+hex+"\" stroke-width=\"1.8\" stroke-linecap=\"round\" stroke-linejoin=\"round\"";result=tag+result.substring(start);}return result;}
    public final TextView action(String label,String tag,Runnable action){TextView result=text(label,15,true);result.setTag(tag);result.setMinHeight(dp(44));result.setGravity(Gravity.CENTER);result.setPadding(dp(12),dp(8),dp(12),dp(8));result.setOnClickListener(v->action.run());return result;}
    /**
     * Re-renders after the size change with definitions cleared, since rail mode, grid columns and
     * modal size all depend on the width. The viewport is reported in dp, so 1080px at density 3
     * is 360.
     */
    @Override public final void onSizeChanged(int w,int h,int oldW,int oldH){super.onSizeChanged(w,h,oldW,oldH); if(last!=null)post(()->{definitions.clear();render(last);});if(w>0&&h>0&&model.runtime!=null)model.runtime.evaluate("if(typeof __viewport==='function')__viewport("+(w/getResources().getDisplayMetrics().density)+","+(h/getResources().getDisplayMetrics().density)+")");}
    /**
     * Before any tree has loaded, the content is replaced by a retry screen. Afterwards a failure
     * only shows a toast.
     */
    public final void failure(String message){ if(model.runtime.tree==null){content.removeAllViews(); LinearLayout retry=column(); retry.setPadding(dp(20),dp(24),dp(20),dp(24));retry.addView(text("工作台未能完成加载",22,true));retry.addView(action("重新打开","exchange-retry",()->model.openRole(model.runtime.role,model.runtime.hash)));content.addView(retry);} else Toast.makeText(activity,"操作未完成，请重试。",Toast.LENGTH_LONG).show(); }

    /**
     * Clears every cache so the next render builds every view from scratch.
     */
    public final void loading(){views.clear();definitions.clear();nav.removeAllViews();bottom.removeAllViews();navStrip.scrollTo(0,0);overlay.setVisibility(GONE);content.removeAllViews();TextView wait=text("正在打开工作台…",17,false);wait.setPadding(dp(24),dp(32),dp(24),dp(32));content.addView(wait);}
}
