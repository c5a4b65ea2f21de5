/*
 * Draws an endless, pannable and zoomable board of nodes and linking curves from the model's
 * document, and turns touch input into pans, zooms, node moves, resizes, links and edit requests.
 * Screen pixels are divided by the display density to get dp, and world = (dp − (x, y)) / k, so x
 * and y are the dp offset of the world origin and k is the zoom. onDraw reads the nodes and edges
 * again on every frame, and drawNode paints one card. Touch handling writes node position and size
 * straight into the node JSON, and saveViewport stores the view in the project and calls
 * model.changed(). The scale detector sees each event before the action switch, so its begin
 * callback has already set scaling and cleared connecting when ACTION_MOVE runs.
 */
package com.rallefen.android.validation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

// 无界画布渲染与触控层：负责坐标变换、节点绘制与手势识别，
// 节点与视口数据写回 CanvasDocument。
final class CanvasBoardView extends View {
    final CanvasStudio model;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    final Path path = new Path();
    final ScaleGestureDetector scaleDetector;
    // 文本排版缓存，超过 60 条时淘汰最早加入的一条
    final Map<String, StaticLayout> layouts = new LinkedHashMap<>();
    /**
     * x and y are in dp and k is the zoom factor; lastX, lastY, downX and downY hold raw pixel
     * coordinates from MotionEvent.
     */
    float x, y, k = 1f, lastX, lastY, downX, downY;
    /**
     * An empty string means no node, for selection, for a link in progress and for the last tapped
     * node.
     */
    String selected = "", connecting = "", lastTapped = "";
    long downTime, lastTap;
    /**
     * These hold the node's rect at press time, so move and resize offsets are measured from the
     * down point and do not build up drift.
     */
    float startNodeX, startNodeY, startW, startH;
    boolean resizing, scaling, dragged, initialAdjusted;
    int frames;
    boolean miniMap;

    public CanvasBoardView(CanvasStudio model) {
        super(model.activity); this.model=model;
        setTag("canvas-board");
        setContentDescription("AOE 无限画布：双指缩放，单指拖动，双击节点编辑，连接圆点建立关联");
        setFocusable(true); setClickable(true);
        JSONObject viewport=model.doc.project.optJSONObject("viewport");
        if(viewport!=null){x=(float)viewport.optDouble("x");y=(float)viewport.optDouble("y");k=(float)viewport.optDouble("k",1);}
        // Clamps the stored zoom to the same 0.05–5 range that zoom() enforces.
        k=Math.max(.05f,Math.min(5f,k));
        scaleDetector=new ScaleGestureDetector(model.activity,new ScaleGestureDetector.SimpleOnScaleGestureListener(){
            @Override public boolean onScale(ScaleGestureDetector detector){zoom(detector.getScaleFactor(),detector.getFocusX(),detector.getFocusY());return true;}
            @Override public boolean onScaleBegin(ScaleGestureDetector detector){scaling=true;connecting="";return true;}
        });
    }

    @Override public final void onSizeChanged(int w,int h,int ow,int oh){
        super.onSizeChanged(w,h,ow,oh);
        // Runs only on the first non-zero size; if the board has nodes but none intersect the
        // view, it fits them without saving, so a board never opens on empty space.
        if(!initialAdjusted&&w>0&&h>0){initialAdjusted=true;if(model.doc!=null&&model.doc.nodes().length()>0&&visibleNodes()==0)fit(false);}
    }

    @Override public final void onDraw(Canvas canvas){
        super.onDraw(canvas); frames++; if(model.doc==null)return;
        canvas.drawColor(color(0xFFF4F2ED,0xFF181715)); float density=density();
        float viewportWidth=getWidth()/density,viewportHeight=getHeight()/density;
        // Everything up to the restore is drawn in dp, because the canvas is scaled by density.
        canvas.save(); canvas.scale(density,density);
        String mode=model.doc.project.optString("backgroundMode","lines");
        // The grid spacing is 48 world units shown at zoom k; it is multiplied by 4 until it
        // reaches at least 16 dp, e.g. k=0.1 gives 4.8, then 19.2.
        float step=48*k;while(step<16)step*=4;
        paint.setColor(color(0x2044403C,0x20F5F5F4));paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(.5f);
        // (x%step+step)%step puts the first line in [0, step) even for a negative offset, e.g.
        // x=−50 and step=48 give −2+48=46; "blank" draws nothing, "lines" draws a grid and any
        // other mode draws dots.
        if(!mode.equals("blank")) for(float px=(x%step+step)%step;px<viewportWidth;px+=step){
            if(mode.equals("lines"))canvas.drawLine(px,0,px,viewportHeight,paint);
            else for(float py=(y%step+step)%step;py<viewportHeight;py+=step)canvas.drawCircle(px,py,1f,paint);
        }
        if(!mode.equals("blank")&&mode.equals("lines")) for(float py=(y%step+step)%step;py<viewportHeight;py+=step)canvas.drawLine(0,py,viewportWidth,py,paint);
        // From here on, drawing uses world coordinates.
        canvas.translate(x,y); canvas.scale(k,k);
        // Edges are drawn before nodes so cards cover them; an edge whose endpoint id no longer
        // resolves is skipped.
        for(int i=0;i<model.doc.edges().length();i++){JSONObject edge=model.doc.edges().optJSONObject(i);JSONObject from=model.doc.node(edge.optString("fromNodeId"));JSONObject to=model.doc.node(edge.optString("toNodeId"));if(from!=null&&to!=null){RectF a=rect(from),b=rect(to);curve(canvas,a.right,a.centerY(),b.left,b.centerY());}}
        // The link preview follows the last pointer position, converted from pixels to world
        // units.
        if(!connecting.isEmpty()){JSONObject from=model.doc.node(connecting);if(from!=null){RectF a=rect(from);curve(canvas,a.right,a.centerY(),(lastX/density-x)/k,(lastY/density-y)/k);}}
        RectF visible=new RectF(-x/k,-y/k,viewportWidth/k-x/k,viewportHeight/k-y/k);
        // The padding keeps cards whose title (drawn 20 below) or side handles still reach into
        // the view.
        for(int i=0;i<model.doc.nodes().length();i++){JSONObject node=model.doc.nodes().optJSONObject(i);RectF rect=rect(node);if(RectF.intersects(visible,new RectF(rect.left-25,rect.top-30,rect.right+25,rect.bottom+30)))drawNode(canvas,node,rect);}
        canvas.restore();
        if(miniMap&&(model.view==null||!model.view.focusMode))drawMini(canvas);
    }

    public final void drawNode(Canvas canvas,JSONObject node,RectF rect){
        String id=node.optString("id"),type=node.optString("type");
        JSONObject meta=model.doc.meta(node);
        paint.setStyle(Paint.Style.FILL);paint.setColor(color(0xFFFBFAF7,0xFF292524));canvas.drawRoundRect(rect,12,12,paint);
        // The stroke width is divided by k so the border keeps the same on-screen thickness at any
        // zoom.
        paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth((selected.equals(id)?2:1)/k);paint.setColor(selected.equals(id)?color(0xFF1C1917,0xFFFAFAF9):color(0xFFD6D3CA,0xFF44403C));canvas.drawRoundRect(rect,12,12,paint);paint.setStyle(Paint.Style.FILL);
        text.setColor(color(0xFF57534E,0xFFD6D3D1));text.setTextSize(13);text.setTypeface(Typeface.DEFAULT);canvas.drawText(node.optString("title"),rect.left,rect.bottom+20,text);
        // The clip keeps content inside the rounded card; it is restored before the handles are
        // drawn so they can straddle the border.
        canvas.save();path.reset();path.addRoundRect(rect,12,12,Path.Direction.CW);canvas.clipPath(path);String content=meta.optString("content");String status=meta.optString("status");
        if(type.equals("text")||type.equals("config")){
            if(content.isEmpty())content=type.equals("text")?"双击输入文本":"生成配置\n"+meta.optString("prompt","双击编辑提示词");
            // Text width is the card width minus 16 padding per side, at least 20 (340 gives 308);
            // the key holds id, width, size and content, so any change builds a new layout.
            int textWidth=Math.max(20,(int)rect.width()-32);float size=(float)meta.optDouble("fontSize",16);String key=id+":"+textWidth+":"+size+":"+content;StaticLayout layout=layouts.get(key);
            // Each cached layout gets its own TextPaint, so later changes to the shared text paint
            // cannot alter cached layouts.
            if(layout==null){TextPaint measured=new TextPaint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);measured.setTextSize(size);measured.setColor(color(0xFF292524,0xFFF5F5F4));layout=StaticLayout.Builder.obtain(content,0,content.length(),measured,textWidth).setLineSpacing(4,1.15f).setMaxLines(100).setEllipsize(TextUtils.TruncateAt.END).build();layouts.put(key,layout);if(layouts.size()>60)layouts.remove(layouts.keySet().iterator().next());}
            canvas.translate(rect.left+16,rect.top+16);layout.draw(canvas);
        }else if(type.equals("image")&&!content.isEmpty()){
            // Passes a callback that redraws this view.
            Bitmap bitmap=model.media.bitmap(content,()->invalidate());
            // Scales the bitmap to fit inside the card and centres it, e.g. 1000×500 into 340×240
            // gives min(0.34, 0.48)=0.34, so 340×170.
            if(bitmap!=null){float fit=Math.min(rect.width()/bitmap.getWidth(),rect.height()/bitmap.getHeight());float w=bitmap.getWidth()*fit,h=bitmap.getHeight()*fit;canvas.drawBitmap(bitmap,null,new RectF(rect.centerX()-w/2,rect.centerY()-h/2,rect.centerX()+w/2,rect.centerY()+h/2),paint);}
            else placeholder(canvas,rect,model.media.failed.contains(model.owner+":"+content)?"图片不可用 · 双击查看":"正在载入图片…");
        }else placeholder(canvas,rect,status.equals("loading")?"生成中…":status.equals("error")?"生成未完成 · 双击查看":type.equals("video")?(content.isEmpty()?"视频 · 双击创建":"▶  播放视频"):type.equals("audio")?(content.isEmpty()?"音频 · 上传素材":"♫  播放音频"):type.equals("pose3d")?"3D 动作 · 打开导演台":"图片 · 双击创建");
        canvas.restore();
        float[] xs={rect.left,rect.right};
        // Connection handles sit at the middle of the left and right edges, with radius 6/k so
        // they stay 6 dp on screen.
        for(float nx:xs){paint.setColor(color(0xFFFBFAF7,0xFF1F1D1A));canvas.drawCircle(nx,rect.centerY(),6f/k,paint);paint.setStyle(Paint.Style.STROKE);paint.setColor(color(0xFF78716C,0xFFA8A29E));paint.setStrokeWidth(1.5f/k);canvas.drawCircle(nx,rect.centerY(),6f/k,paint);paint.setStyle(Paint.Style.FILL);}
        // The dot in the bottom-right corner marks the resize handle of the selected node.
        if(selected.equals(id)){paint.setColor(color(0xFF292524,0xFFF5F5F4));canvas.drawCircle(rect.right-4/k,rect.bottom-4/k,5/k,paint);}
    }

    /**
     * Centres the label horizontally; the card's vertical centre is used as the text baseline.
     */
    public final void placeholder(Canvas canvas,RectF rect,String value){text.setTextSize(17);text.setColor(color(0xFF8A8479,0xFFA8A29E));float width=text.measureText(value);canvas.drawText(value,rect.centerX()-width/2,rect.centerY(),text);}
    /**
     * Tangents are horizontal, and the control offset is at least 60 or 45% of the horizontal gap,
     * e.g. x1=0 and x2=400 give 180.
     */
    public final void curve(Canvas canvas,float x1,float y1,float x2,float y2){paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(2/k);paint.setColor(color(0xFFA8A29E,0xFF78716C));float offset=Math.max(60,Math.abs(x2-x1)*.45f);path.reset();path.moveTo(x1,y1);path.cubicTo(x1+offset,y1,x2-offset,y2,x2,y2);canvas.drawPath(path,paint);}
    /**
     * The minimap bounds are the union of the visible world rect and all nodes, fitted into a
     * 128×80 dp box; the viewport stroke is divided by scaleFactor so it stays 1.5 dp.
     */
    public final void drawMini(Canvas canvas){float density=density();float width=128*density,height=80*density,margin=12*density,top=64*density;RectF rect=new RectF(getWidth()-width-margin,top,getWidth()-margin,top+height);paint.setStyle(Paint.Style.FILL);paint.setColor(color(0xEEFBFAF7,0xEE292524));canvas.drawRoundRect(rect,8*density,8*density,paint);RectF bounds=new RectF(-x/k,-y/k,(getWidth()/density-x)/k,(getHeight()/density-y)/k);for(int i=0;i<model.doc.nodes().length();i++)bounds.union(rect(model.doc.nodes().optJSONObject(i)));float scaleFactor=Math.min((width-margin)/bounds.width(),(height-margin)/bounds.height());canvas.save();canvas.clipRect(rect);canvas.translate(rect.left+6*density,rect.top+6*density);canvas.scale(scaleFactor,scaleFactor);canvas.translate(-bounds.left,-bounds.top);paint.setColor(0xFF8D9988);for(int i=0;i<model.doc.nodes().length();i++)canvas.drawRect(rect(model.doc.nodes().optJSONObject(i)),paint);paint.setColor(0xFFD3A548);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.5f*density/scaleFactor);canvas.drawRect(-x/k,-y/k,(getWidth()/density-x)/k,(getHeight()/density-y)/k,paint);canvas.restore();}
    /**
     * Missing width or height defaults to 340×240, and each side is at least 60; drawing, hit
     * testing and fitting all share this.
     */
    public final RectF rect(JSONObject node){JSONObject position=node.optJSONObject("position");float left=(float)position.optDouble("x"),top=(float)position.optDouble("y");return new RectF(left,top,left+Math.max(60,(float)node.optDouble("width",340)),top+Math.max(60,(float)node.optDouble("height",240)));}
    /**
     * Searches from the last node because later nodes are painted on top; the rect grows by 14 dp
     * on screen (14/k world) so edges are easier to grab.
     */
    public final String hit(float worldX,float worldY){for(int i=model.doc.nodes().length()-1;i>=0;i--){JSONObject node=model.doc.nodes().optJSONObject(i);RectF rect=rect(node);rect.inset(-14/k,-14/k);if(rect.contains(worldX,worldY))return node.optString("id");}return"";}
    @Override public final boolean onTouchEvent(MotionEvent event){
        // Converts pixels to world units: divide by density, subtract the pan, then divide by
        // zoom.
        if(model.doc==null)return true;scaleDetector.onTouchEvent(event);float density=density();float sx=event.getX(),sy=event.getY();float wx=sx/density-x,wy=sy/density-y;wx/=k;wy/=k;
        switch(event.getActionMasked()){
        // 按下时命中节点右侧圆点开始连线，命中右下角开始缩放节点
        case MotionEvent.ACTION_DOWN:getParent().requestDisallowInterceptTouchEvent(true);downTime=System.currentTimeMillis();lastX=sx;downX=sx;lastY=sy;downY=sy;dragged=resizing=scaling=false;selected=hit(wx,wy);JSONObject selectedNode=model.doc.node(selected);if(selectedNode!=null){RectF rect=rect(selectedNode);connecting=Math.abs(wx-rect.right)*k<18&&Math.abs(wy-rect.centerY())*k<22?selected:"";resizing=Math.abs(wx-rect.right)*k<22&&Math.abs(wy-rect.bottom)*k<22;startNodeX=rect.left;startNodeY=rect.top;startW=rect.width();startH=rect.height();}else connecting="";if(model.view!=null)model.view.selectionChanged();invalidate();break;
        // A second finger cancels any link and marks scaling, so single-finger moves stop panning
        // until the next down.
        case MotionEvent.ACTION_POINTER_DOWN:scaling=true;connecting="";break;
        // Dragging starts after 6 dp of slop, with one checkpoint when a node begins to move;
        // panning adds per-event deltas, while node moves and resizes use the total offset from
        // the down point, with resize clamped to at least 100×70.
        case MotionEvent.ACTION_MOVE:if(event.getPointerCount()==1&&!scaling){float dx=(sx-lastX)/density,dy=(sy-lastY)/density;if(Math.hypot(sx-downX,sy-downY)>6*density&&!dragged){dragged=true;if(!selected.isEmpty()&&connecting.isEmpty())model.doc.checkpoint();}if(dragged&&connecting.isEmpty()){JSONObject movingNode=model.doc.node(selected);if(movingNode==null){x+=dx;y+=dy;}else if(resizing){CanvasDocument.put(movingNode,"width",Math.max(100,startW+(sx-downX)/density/k));CanvasDocument.put(movingNode,"height",Math.max(70,startH+(sy-downY)/density/k));}else CanvasDocument.put(movingNode,"position",CanvasDocument.object("x",startNodeX+(sx-downX)/density/k,"y",startNodeY+(sy-downY)/density/k));}}
            lastX=sx;lastY=sy;invalidate();break;
        // A tap on the same node within 350 ms of the last one, or a press held over 450 ms, opens
        // the editor; the viewport is saved after any drag or pinch, including node drags.
        case MotionEvent.ACTION_UP:if(!connecting.isEmpty()){String target=hit(wx,wy);if(model.doc.connect(connecting,target)){model.changed();model.status("已连接节点");}connecting="";}else if(!scaling&&!dragged&&!selected.isEmpty()){long now=System.currentTimeMillis();if((lastTapped.equals(selected)&&now-lastTap<350)||now-downTime>450)model.view.editNode(selected);lastTap=now;lastTapped=selected;super.performClick();}if(dragged||scaling)saveViewport();scaling=false;invalidate();break;
        case MotionEvent.ACTION_CANCEL:connecting="";if(dragged||scaling)saveViewport();scaling=false;invalidate();break;
        }
        return true;
    }
    @Override public final boolean performClick(){super.performClick();return true;}
    /**
     * Keeps the world point under the focus fixed: with x=0, k from 1 to 2 and fx=100, x becomes
     * −100, and world 100 still maps to 100·2−100=100.
     */
    public final void zoom(float factor,float focusX,float focusY){float oldZoom=k;k=Math.max(.05f,Math.min(5f,k*factor));float fx=focusX/density(),fy=focusY/density();x=fx-(fx-x)*k/oldZoom;y=fy-(fy-y)*k/oldZoom;invalidate();if(model.view!=null)model.view.zoomLabel();}
    public final void fit(){fit(true);}
    public final void fit(boolean save){
        // Each node gets 28 extra below for its title; zoom is capped at 1 so fitting never
        // enlarges, and the vertical inset is 16 in focus mode, 72 otherwise; the bounds are then
        // centred.
        if(model.doc.nodes().length()==0){x=0;y=0;k=1;}else{RectF bounds=null;for(int i=0;i<model.doc.nodes().length();i++){RectF r=rect(model.doc.nodes().optJSONObject(i));r.bottom+=28;if(bounds==null)bounds=r;else bounds.union(r);}float inset=model.view!=null&&model.view.focusMode?16:72;float availableW=getWidth()/density()-32;float availableH=Math.max(32,getHeight()/density()-inset*2);k=Math.max(.05f,Math.min(1,Math.min(availableW/bounds.width(),availableH/bounds.height())));x=getWidth()/density()/2f-bounds.width()*k/2f-bounds.left*k;y=getHeight()/density()/2f-bounds.height()*k/2f-bounds.top*k;}
        invalidate();if(model.view!=null)model.view.zoomLabel();if(save)saveViewport();
    }
    public final float[] centerWorld(){return new float[]{(getWidth()/density()/2f-x)/k,(getHeight()/density()/2f-y)/k};}
    /**
     * Unlike onDraw, this counts raw intersections without the title and handle padding.
     */
    public final int visibleNodes(){if(model.doc==null)return 0;RectF view=new RectF(-x/k,-y/k,(getWidth()/density()-x)/k,(getHeight()/density()-y)/k);int count=0;for(int i=0;i<model.doc.nodes().length();i++)if(RectF.intersects(view,rect(model.doc.nodes().optJSONObject(i))))count++;return count;}
    public final void saveViewport(){if(model.doc==null)return;CanvasDocument.put(model.doc.project,"viewport",CanvasDocument.object("x",x,"y",y,"k",k));model.changed();}
    public final float density(){return getResources().getDisplayMetrics().density;}
    public final int color(int light,int dark){return model.view!=null&&model.view.dark?dark:light;}
}
