/*
 * Renders an animated web page mock-up from a JSON scene in the app's assets, drawn directly on a
 * canvas in base units scaled to the view width. load reads the scene. selectFrame picks the
 * current and next frame, either from a time-based timeline near the top or from scroll-based
 * samples further down. value blends each node property between those two frames. drawScene paints
 * rectangles, text, images, tiles and video textures in node order and requests missing bitmaps
 * through fetch, which decodes on owner.worker and hands each result back to the UI thread through
 * storeImage; scrolled drives frame selection, redraw and refreshVideos, which adds or removes
 * Clip children as video nodes come into view.
 */
package com.rallefen.android.validation;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Children are positioned from scene coordinates, and dispatchDraw draws them itself, so their
 * stacking follows the scene's node order rather than the child order.
 */
final class WebsiteShowcaseView extends FrameLayout {
    final NativeHomeView owner;
    final WebsiteBuilder model;
    /**
     * Shared by the rect, image and tile drawing code; each use sets its colour and alpha again
     * because the previous node's values are still on it.
     */
    final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused for every rounded video clip so no path is allocated per frame.
     */
    final Path roundedClip=new Path();
    final TextPaint textPaint=new TextPaint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    // Access-ordered, so eviction drops the least recently used bitmap first.
    final Map<Integer,Bitmap> images=new LinkedHashMap<>(64,0.75f,true);
    /**
     * Ids whose bitmap has been requested or preloaded. An id is removed only when its bitmap is
     * evicted, so a load that ends with no bitmap is not requested again.
     */
    final Set<Integer> loading=new HashSet<>();
    /**
     * Built text layouts keyed by the same hash as images; each layout is built once per distinct
     * text, size, width and line value.
     */
    final Map<Integer,StaticLayout> layouts=new HashMap<>();
    /**
     * Live video views keyed by the hash of the node key; refreshVideos adds and removes entries
     * and pause empties the map.
     */
    final Map<Integer,Clip> clips=new HashMap<>();
    /**
     * selectFrame replaces nodes with the current frame's node list, so after the first frame it
     * no longer holds the list read by load.
     */
    JSONArray nodes=new JSONArray(),samples=new JSONArray(),timeline=new JSONArray();
    /**
     * Origin for the timeline clock; the elapsed milliseconds since this moment are matched
     * against each frame's "t" value.
     */
    long started=SystemClock.uptimeMillis();
    /**
     * nextFrame is compared by identity so that nextNodes is rebuilt only when the end frame
     * actually changes.
     */
    JSONObject action,nextFrame;
    Map<String,JSONObject> nextNodes=new HashMap<>();
    /**
     * scale is pixels per base unit; blend runs from 0 at the start frame to 1 at the end frame;
     * downX and downY hold the touch-down point for tap detection.
     */
    float scale=1f,downX,downY,blend;
    /**
     * viewportY is the scroll offset in pixels; values below 5 count as the top and switch frame
     * selection to the timeline.
     */
    int baseWidth=360,baseHeight=1000,viewportY;
    TextView startAction;
    /**
     * closed is set on detach and stops drawing, video refresh and the storing of late bitmaps;
     * scrollCue marks a gesture claimed by the scroll cue.
     */
    boolean closed,scrollCue;
    /**
     * load runs inside the constructor, so owner must already report its orientation and provide
     * its button helpers; setWillNotDraw(false) makes the layout draw even though it is a
     * ViewGroup.
     */
    public WebsiteShowcaseView(WebsiteBuilder model,NativeHomeView owner){
        super(model.activity);this.model=model;this.owner=owner;setWillNotDraw(false);setBackgroundColor(Color.WHITE);load();
    }
    public final void load(){
        try{
            // The orientation picks between two scene files, and 16<<20 (16,777,216) is passed as
            // the read limit.
            boolean landscape=owner.landscape;JSONObject root=new JSONObject(ApiClient.read(getContext().getAssets().open("website/home-"+(landscape?"landscape":"portrait")+".json"),16<<20));
            // samples and timeline may be null here; selectFrame checks for that. preloadHero runs
            // before the first draw so large hero images can appear without waiting for a fetch.
            nodes=root.getJSONArray("nodes");samples=root.optJSONArray("samples");timeline=root.optJSONArray("timeline");baseWidth=root.getInt("width");baseHeight=root.getInt("height");preloadHero();
            // Overview images are stored under the hash of the overview string alone, which is the
            // same key drawTiles looks up.
            for(int i=0;i<nodes.length();i++){JSONObject node=nodes.optJSONObject(i);if(node!=null&&node.has("overview"))fetch(node.optString("overview").hashCode(),node,node.optString("overview"));}
            action=root.optJSONObject("action");
            // The button stays in base units from action's x, y, w and h; onMeasure and onLayout
            // scale it. A click does nothing in preview mode.
            if(action!=null){startAction=owner.button("开始实现 →","home-footer-start",()->{if(!owner.preview)owner.toMap();});startAction.setTextColor(Color.WHITE);startAction.setBackground(owner.shape(0xFF243B2C,28));addView(startAction);}
        }catch(Exception e){setContentDescription("品牌模板暂时无法读取");}
    }
    /**
     * The height follows the scene's aspect ratio. For example, a width of 1080 with baseWidth 360
     * gives scale 3, and baseHeight 1000 becomes 3000 pixels; every child is measured exactly from
     * its base-unit size times scale.
     */
    @Override public final void onMeasure(int widthSpec,int heightSpec){int w=MeasureSpec.getSize(widthSpec);scale=(w/(float)baseWidth);setMeasuredDimension(w,Math.round(baseHeight*scale));if(startAction!=null)startAction.measure(MeasureSpec.makeMeasureSpec(Math.round((float)action.optDouble("w")*scale),MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(Math.round((float)action.optDouble("h")*scale),MeasureSpec.EXACTLY));for(Clip clip:clips.values())clip.measure(MeasureSpec.makeMeasureSpec(Math.round(value(clip.node,"w",0)*scale),MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(Math.round(value(clip.node,"h",0)*scale),MeasureSpec.EXACTLY));}
    /**
     * Video clips take their current, possibly interpolated, x and y, so each relayout moves them
     * with the animation.
     */
    @Override public final void onLayout(boolean changed,int left,int top,int right,int bottom){if(startAction!=null){int x=Math.round((float)action.optDouble("x")*scale),y=Math.round((float)action.optDouble("y")*scale);startAction.layout(x,y,x+startAction.getMeasuredWidth(),y+startAction.getMeasuredHeight());}for(Clip clip:clips.values()){int x=Math.round(value(clip.node,"x",0)*scale),y=Math.round(value(clip.node,"y",0)*scale);clip.layout(x,y,x+clip.getMeasuredWidth(),y+clip.getMeasuredHeight());}}
    /**
     * super is not called, so clips are never drawn by the default pass; drawScene draws them in
     * node order, and only the start button is drawn on top.
     */
    @Override public final void dispatchDraw(Canvas canvas){drawScene(canvas);View start=this.startAction;if(start!=null)drawChild(canvas,start,getDrawingTime());}
    public final void drawScene(Canvas canvas){
        // Before the scroll container has a height, the display height stands in, and Math.max
        // keeps the viewport at least 1 pixel tall.
        if(closed)return;int viewportTop=viewportY,viewportWidth=getWidth(),viewportHeight=Math.max(1,owner.scroll.getHeight()>0?owner.scroll.getHeight():getResources().getDisplayMetrics().heightPixels);
        Rect viewport=new Rect(0,viewportTop,viewportWidth,viewportTop+viewportHeight);
        // Picking the frame first makes nodes, nextNodes and blend agree for every value call in
        // this pass.
        selectFrame();
        canvas.save();canvas.clipRect(viewport);
        // After this scale, all drawing below uses base units, while the viewport stays in pixels.
        canvas.scale(scale,scale);
        for(int i=0;i<nodes.length();i++){
            JSONObject n=nodes.optJSONObject(i);if(n==null)continue;
            float a=value(n,"opacity",1);if(a<0.01f)continue;
            float x=value(n,"x",0),y=value(n,"y",0),w=value(n,"w",0),h=value(n,"h",0);
            // Vertical culling is done in pixels, so a node whose scaled band lies fully above or
            // below the viewport is skipped.
            if((y+h)*scale<viewport.top||y*scale>viewport.bottom)continue;
            // One key serves both caches: images use key plus src, and other types use key plus
            // the text, size, width and line fields, so a change to any of these builds a new
            // layout.
            String type=n.optString("type");int cache=(n.optString("key")+(type.equals("image")?n.optString("src"):n.optString("text")+n.optString("size")+n.optString("width")+n.optString("line"))).hashCode();
            int saved=canvas.save();
            // The optional per-node clip box is in base units and stays active until the restore
            // below.
            if(n.has("clipX"))canvas.clipRect(value(n,"clipX",0),value(n,"clipY",0),value(n,"clipX",0)+value(n,"clipW",0),value(n,"clipY",0)+value(n,"clipH",0));
            // Skips nodes that lie entirely outside the current clip; the restore must happen
            // before continue because the restore at the end of the loop is skipped.
            if(canvas.quickReject(x,y,x+w,y+h,Canvas.EdgeType.AA)){canvas.restoreToCount(saved);continue;}
            // The colour's own alpha is multiplied by the opacity. For example, alpha 200 at
            // opacity 0.5 draws with alpha 100.
            if(type.equals("rect")){paint.setColor(color(n.optString("color")));paint.setAlpha(Math.round(Color.alpha(paint.getColor())*a));float r=(float)n.optDouble("radius");canvas.drawRoundRect(x,y,x+w,y+h,r,r,paint);}
            else if(type.equals("text")){
                StaticLayout layout=layouts.get(cache);
                // Text whose box is no taller than 1.4 lines and has no newline is treated as one
                // line and widened to its measured width so it never wraps. Weight 600 or more
                // selects bold. The extra line spacing is the requested line height minus the font
                // spacing, never below zero. The layout gets its own copy of textPaint so later
                // changes to the shared paint do not alter it.
                if(layout==null){textPaint.setTextSize((float)n.optDouble("size",16));textPaint.setColor(color(n.optString("color")));textPaint.setTypeface(Typeface.create(n.optString("font").contains("serif")&&!n.optString("font").contains("sans-serif")?"serif":"sans-serif",n.optBoolean("italic")?(n.optInt("weight")>=600?Typeface.BOLD_ITALIC:Typeface.ITALIC):(n.optInt("weight")>=600?Typeface.BOLD:Typeface.NORMAL)));String align=n.optString("align");int layoutWidth=Math.max(1,(int)Math.ceil(n.optDouble("width",w)));if(n.optDouble("height",h)<=n.optDouble("line",h)*1.4&&!n.optString("text").contains("\n"))layoutWidth=Math.max(layoutWidth,(int)Math.ceil(textPaint.measureText(n.optString("text"))));layout=StaticLayout.Builder.obtain(n.optString("text"),0,n.optString("text").length(),new TextPaint(textPaint),layoutWidth).setIncludePad(false).setAlignment(align.equals("center")?Layout.Alignment.ALIGN_CENTER:align.equals("right")?Layout.Alignment.ALIGN_OPPOSITE:Layout.Alignment.ALIGN_NORMAL).setLineSpacing(Math.max(0,(float)n.optDouble("line")-textPaint.getFontSpacing()),1).build();layouts.put(cache,layout);}
                canvas.save();
                // The node's affine values fill a 3×3 matrix row by row; without a, b, c or d it
                // is a plain translation to x and y.
                Matrix transform=new Matrix();float[] matrix={value(n,"a",1),value(n,"c",0),value(n,"tx",x),value(n,"b",0),value(n,"d",1),value(n,"ty",y),0,0,1};transform.setValues(matrix);canvas.concat(transform);
                // Keys containing "::" are centred within their width. Other text is only
                // squeezed, never stretched: a 125-unit layout in a 100-unit box is scaled by 0.8.
                if(n.optString("key").contains("::"))canvas.translate(((float)n.optDouble("width",w)-layout.getWidth())/2,0);else canvas.scale(Math.min(1,(float)n.optDouble("width",w)/layout.getWidth()),1);
                // Alpha is set on the layout's own paint on every draw because opacity can change
                // from frame to frame while the layout is cached.
                layout.getPaint().setAlpha(Math.round(Color.alpha(color(n.optString("color")))*a));layout.draw(canvas);canvas.restore();}
            else if(type.equals("video")&&clips.containsKey(n.optString("key").hashCode())){Clip clip=clips.get(n.optString("key").hashCode());clip.setAlpha(a);if(n.optDouble("radius")>0){roundedClip.reset();roundedClip.addRoundRect(x,y,x+w,y+h,(float)n.optDouble("radius"),(float)n.optDouble("radius"),Path.Direction.CW);canvas.clipPath(roundedClip);}canvas.save();canvas.scale(1/scale,1/scale);drawChild(canvas,clip,getDrawingTime());canvas.restore();}
            else if(type.equals("tiled")){drawTiles(canvas,n,x,y,w,h,a,viewport);}
            else if(type.equals("image")||type.equals("video")){Bitmap image=images.get(cache);
                // A repeatSize node fills its box with the bitmap tiled at that size. Otherwise
                // fit chooses contain or cover. For a 200×100 box and a 400×400 image, cover uses
                // max(0.5, 0.25) = 0.5 and draws 200×200 offset up by 50 and clipped, while
                // contain uses 0.25 and draws 100×100 offset right by 50.
                if(image!=null){if(n.optDouble("repeatSize")>0){paint.setColor(Color.WHITE);paint.setAlpha(Math.round(a*255));BitmapShader shader=new BitmapShader(image,Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);Matrix matrix=new Matrix();matrix.setScale((float)n.optDouble("repeatSize")/image.getWidth(),(float)n.optDouble("repeatSize")/image.getHeight());matrix.postTranslate(x,y);shader.setLocalMatrix(matrix);paint.setShader(shader);canvas.drawRect(x,y,x+w,y+h,paint);paint.setShader(null);canvas.restoreToCount(saved);continue;}boolean contain=n.optString("fit").equals("contain");float scaled=contain?Math.min(w/image.getWidth(),h/image.getHeight()):Math.max(w/image.getWidth(),h/image.getHeight());float scaledW=image.getWidth()*scaled,scaledH=image.getHeight()*scaled;int imageSaved=canvas.save();canvas.clipRect(x,y,x+w,y+h);paint.setColor(Color.WHITE);paint.setAlpha(Math.round(a*255));canvas.drawBitmap(image,null,new RectF(x+(w-scaledW)/2,y+(h-scaledH)/2,x+(w+scaledW)/2,y+(h+scaledH)/2),paint);canvas.restoreToCount(imageSaved);}
                else fetch(cache,n,n.optString(type.equals("video")?"poster":"src"));}
            // Undoes this node's clip and any video clip path before the next node.
            canvas.restoreToCount(saved);
        }
        // Prefetches bundled images that the next frame will show within one screen height of the
        // viewport; the key plus src hash matches the key that image nodes use in the loop above.
        for(JSONObject next:nextNodes.values())if(next.optString("src").startsWith("asset:")&&next.optDouble("opacity",1)>0.01&&next.optDouble("clipW",1)>0&&next.optDouble("clipH",1)>0&&Math.abs((float)next.optDouble("y")*scale-viewportY)<getResources().getDisplayMetrics().heightPixels)fetch((next.optString("key")+next.optString("src")).hashCode(),next,next.optString("src"));
        // While at the top and within the first 5.5 seconds, a redraw is scheduled on every frame
        // so the timeline keeps playing without scroll events.
        canvas.restore();if(viewportY<5&&SystemClock.uptimeMillis()-started<5500)postInvalidateOnAnimation();
    }
    public final void drawTiles(Canvas canvas,JSONObject n,float x,float y,float w,float h,float a,Rect viewport){
        // The source image is cover-fitted and centred in the box, and each tile is placed by its
        // source pixel offset times the same factor.
        float sourceWidth=(float)n.optDouble("sourceWidth"),sourceHeight=(float)n.optDouble("sourceHeight"),scaled=Math.max(w/sourceWidth,h/sourceHeight);float baseX=x+(w-sourceWidth*scaled)/2,baseY=y+(h-sourceHeight*scaled)/2;JSONArray tiles=n.optJSONArray("tiles");if(tiles==null)return;
        // The overview bitmap is drawn under the whole source area as a backdrop, so gaps stay
        // filled while tiles are still loading.
        int saved=canvas.save();canvas.clipRect(x,y,x+w,y+h);paint.setColor(Color.WHITE);paint.setAlpha(Math.round(255*a));String overviewSrc=n.optString("overview");Bitmap overview=images.get(overviewSrc.hashCode());if(overview!=null)canvas.drawBitmap(overview,null,new RectF(baseX,baseY,baseX+sourceWidth*scaled,baseY+sourceHeight*scaled),paint);else fetch(overviewSrc.hashCode(),n,overviewSrc);
        // Tiles are culled against the view width and the viewport converted to base units by
        // dividing by scale; each tile is cached by the hash of its src alone.
        for(int i=0;i<tiles.length();i++){JSONObject tile=tiles.optJSONObject(i);float left=baseX+tile.optInt("x")*scaled,top=baseY+tile.optInt("y")*scaled,right=left+tile.optInt("w")*scaled,bottom=top+tile.optInt("h")*scaled;if(right<0||left>getWidth()/scale||bottom<viewport.top/scale||top>viewport.bottom/scale)continue;String src=tile.optString("src");int cache=src.hashCode();Bitmap image=images.get(cache);if(image!=null)canvas.drawBitmap(image,null,new RectF(left,top,right,bottom),paint);else fetch(cache,tile,src);}
        canvas.restoreToCount(saved);
    }
    /**
     * Accepts rgb(r,g,b) and rgba(r,g,b,a) with a fractional alpha. For example,
     * rgba(10,20,30,0.5) gets alpha round(127.5) = 128. Other strings go to Color.parseColor, and
     * any parse failure, including an empty string, gives transparent.
     */
    public final int color(String value){try{if(value.startsWith("rgb")){String[] parts=value.substring(value.indexOf('(')+1,value.length()-1).split(",");int alpha=parts.length>3?Math.round(Float.parseFloat(parts[3].trim())*255):255;return Color.argb(alpha,Integer.parseInt(parts[0].trim()),Integer.parseInt(parts[1].trim()),Integer.parseInt(parts[2].trim()));}return Color.parseColor(value);}catch(Exception e){return Color.TRANSPARENT;}}
    /**
     * An empty url, an id already loading, or an id already cached starts no work; the id is
     * marked before the worker task runs, so repeated draws queue it only once.
     */
    public final void fetch(int id,JSONObject node,String url){if(!url.isEmpty()&&!loading.contains(id)&&!images.containsKey(id)){loading.add(id);owner.worker.execute(()->loadImage(url,node,id));}}
    /**
     * Decodes on the calling thread, here during construction, and only for dynamic image nodes at
     * least 200 units wide from the bundled media folder. substring(6) drops the "asset:" prefix,
     * and marking the id as loading stops fetch from decoding it again.
     */
    public final void preloadHero(){for(int i=0;i<nodes.length();i++){JSONObject n=nodes.optJSONObject(i);if(n==null||!n.optBoolean("dynamic")||!n.optString("type").equals("image")||n.optDouble("w")<200)continue;String src=n.optString("src");if(!src.startsWith("asset:website/home-media/"))continue;try(InputStream in=getContext().getAssets().open(src.substring(6))){Bitmap bitmap=BitmapFactory.decodeStream(in);if(bitmap!=null){int id=(n.optString("key")+src).hashCode();images.put(id,bitmap);loading.add(id);}}catch(IOException ignored){}}}
    // Decodes from bundled assets or the allowed hosts on the worker, then hands the result to the UI thread.
    private void loadImage(String url,JSONObject node,int id){Bitmap bitmap=null;try{if(url.startsWith("asset:website/home-media/")){BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;try(InputStream in=getContext().getAssets().open(url.substring(6))){BitmapFactory.decodeStream(in,null,bounds);}int limit=node.optDouble("w")>2000?4096:1600;bounds.inSampleSize=1;int max=Math.max(bounds.outWidth,bounds.outHeight);while(max/bounds.inSampleSize>limit)bounds.inSampleSize*=2;bounds.inJustDecodeBounds=false;try(InputStream in=getContext().getAssets().open(url.substring(6))){bitmap=BitmapFactory.decodeStream(in,null,bounds);}}else{URL target=new URL(url.startsWith("/")?"https://studio.example"+url:url);if(!target.getProtocol().equals("https")||!(target.getHost().equals("studio.example")||target.getHost().equals("framerusercontent.com")))throw new IOException();HttpURLConnection connection=(HttpURLConnection)target.openConnection();connection.setConnectTimeout(12000);connection.setReadTimeout(20000);connection.setInstanceFollowRedirects(false);try{if(connection.getResponseCode()!=HttpURLConnection.HTTP_OK)throw new IOException();try(InputStream in=connection.getInputStream();ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] buffer=new byte[8192];int read;while((read=in.read(buffer))!=-1){if(out.size()+read>16<<20)throw new IOException();out.write(buffer,0,read);}bitmap=ImageAssets.decode(out.toByteArray(),1100);}}finally{connection.disconnect();}}}catch(Exception ignored){}Bitmap result=bitmap;post(()->storeImage(result,id));}
    /**
     * Runs on the UI thread. After detach, a bitmap that arrives late is recycled instead of
     * stored. Once the total allocation passes 48<<20 bytes (50,331,648), the least recently used
     * entries are dropped until it fits, but at least one entry stays, and evicted ids leave
     * loading so they can be fetched again.
     */
    private void storeImage(Bitmap bitmap,int id){if(closed){if(bitmap!=null)bitmap.recycle();return;}if(bitmap!=null){images.put(id,bitmap);long bytes=0;for(Bitmap image:images.values())bytes+=image.getAllocationByteCount();while(bytes>48<<20&&images.size()>1){Integer evicted=images.keySet().iterator().next();bytes-=images.remove(evicted).getAllocationByteCount();loading.remove(evicted);}invalidate();}}
    /**
     * Returning true reports the click as handled even without a click listener.
     */
    @Override public final boolean performClick(){super.performClick();return true;}
    @Override public final void onDraw(Canvas canvas){super.onDraw(canvas);}
    @Override public final boolean onTouchEvent(MotionEvent event){
        // Claims the gesture only when the touch lands within 16dp of the node whose text contains
        // the scroll cue; returning false otherwise leaves scrolling to the parent.
        if(event.getActionMasked()==MotionEvent.ACTION_DOWN){downX=event.getX();downY=event.getY();scrollCue=false;for(int i=0;i<nodes.length();i++){JSONObject node=nodes.optJSONObject(i);if(node==null||!node.optString("text").contains("向下滚动"))continue;float x=value(node,"x",0)*scale,y=value(node,"y",0)*scale;if(new RectF(x-owner.flow.dp(16),y-owner.flow.dp(16),x+value(node,"w",0)*scale+owner.flow.dp(16),y+value(node,"h",0)*scale+owner.flow.dp(16)).contains(downX,downY)){scrollCue=true;return true;}}return false;}
        // Counts as a tap only when the combined horizontal and vertical movement stays under
        // 18dp; the page then scrolls by 85% of the owner's height.
        if(event.getActionMasked()==MotionEvent.ACTION_UP&&scrollCue){if(Math.abs(event.getX()-downX)+Math.abs(event.getY()-downY)<owner.flow.dp(18)){super.performClick();owner.scroll.smoothScrollBy(0,Math.round(owner.getHeight()*0.85f));}scrollCue=false;return true;}
        // Keeps receiving move events only while the cue gesture is claimed.
        return scrollCue;
    }
    /**
     * Setting closed first stops drawing and makes storeImage recycle any bitmap still on its way;
     * pause releases every player and surface.
     */
    @Override public final void onDetachedFromWindow(){closed=true;pause();images.clear();layouts.clear();super.onDetachedFromWindow();}
    /**
     * Plays a bundled video muted and looping onto a texture that drawScene draws at the node's
     * position.
     */
    public final class Clip extends TextureView implements TextureView.SurfaceTextureListener{
        MediaPlayer player;Surface surface;JSONObject node;
        public Clip(JSONObject source){super(WebsiteShowcaseView.this.getContext());node=source;setSurfaceTextureListener(this);setClickable(false);}
        /**
         * Only https sources on the expected host under /home/media/ are played, and the file name
         * from the last path segment is opened from the bundled media folder. Playback starts in
         * the prepared callback, and any error releases everything.
         */
        @Override public final void onSurfaceTextureAvailable(SurfaceTexture texture,int width,int height){try{URL url=new URL(node.getString("src"));if(!url.getProtocol().equals("https")||!url.getHost().equals("studio.example")||!url.getPath().startsWith("/home/media/"))return;surface=new Surface(texture);player=new MediaPlayer();try(AssetFileDescriptor file=getContext().getAssets().openFd("website/home-media/"+url.getPath().substring(url.getPath().lastIndexOf('/')+1))){player.setDataSource(file.getFileDescriptor(),file.getStartOffset(),file.getLength());}player.setSurface(surface);player.setVolume(0,0);player.setLooping(true);player.setOnPreparedListener(media->startWhenReady(media));player.setOnErrorListener((media,what,extra)->{stop();return true;});player.prepareAsync();}catch(Exception e){stop();}}
        /**
         * The state is checked again here because it may have changed while preparing ran.
         */
        private void startWhenReady(MediaPlayer media){if(!closed&&owner.active()&&owner.foreground)media.start();}
        @Override public final void onSurfaceTextureSizeChanged(SurfaceTexture texture,int width,int height){}
        /**
         * Returning true lets the system release the texture after the player and surface are
         * freed.
         */
        @Override public final boolean onSurfaceTextureDestroyed(SurfaceTexture texture){stop();return true;}
        @Override public final void onSurfaceTextureUpdated(SurfaceTexture texture){}
        /**
         * Running this again does nothing, because each field is cleared after it is released.
         */
        public final void stop(){if(player!=null){player.release();player=null;}if(surface!=null){surface.release();surface=null;}}
    }
    /**
     * Clips are recreated by the next refreshVideos call if they are still visible.
     */
    public final void pause(){for(Clip clip:clips.values())clip.stop();for(Clip clip:clips.values())removeView(clip);clips.clear();}
    public final void refreshVideos(){
        // Visibility is judged in screen coordinates, so the view's own position on screen is
        // needed.
        if(closed)return;int[] at=new int[2];getLocationOnScreen(at);int screenHeight=getResources().getDisplayMetrics().heightPixels;Set<Integer> keep=new HashSet<>();
        // A video counts as visible when its band overlaps its clip band and the screen, the owner
        // is active and in the foreground, the view is shown, and the video is not transparent; a
        // missing clipH defaults to the full scene height. An existing clip takes the current
        // frame's node so layout follows the animation.
        for(int i=0;i<nodes.length();i++){JSONObject n=nodes.optJSONObject(i);if(n==null||!n.optString("type").equals("video"))continue;int id=n.optString("key").hashCode();float top=at[1]+value(n,"y",0)*scale,bottom=top+value(n,"h",0)*scale,clipTop=at[1]+value(n,"clipY",0)*scale,clipBottom=clipTop+value(n,"clipH",baseHeight)*scale;if(bottom>clipTop&&top<clipBottom&&owner.active()&&owner.foreground&&isShown()&&top<screenHeight&&bottom>0&&value(n,"opacity",1)>0.01f){keep.add(id);Clip clip=clips.get(id);if(clip==null){clip=new Clip(n);clips.put(id,clip);addView(clip);}else clip.node=n;}}
        // The key set is copied so clips can be removed while iterating.
        for(Integer id:new ArrayList<>(clips.keySet()))if(!keep.contains(id)){Clip clip=clips.remove(id);clip.stop();removeView(clip);}
        // New or moved clips need a layout pass to get their scaled size and position.
        if(!clips.isEmpty())requestLayout();
    }
    /**
     * The order matters: the frame is selected before refreshVideos so video visibility uses the
     * new positions.
     */
    public final void scrolled(int y){viewportY=y;selectFrame();invalidate();refreshVideos();}
    // Near the top frames follow elapsed time, further down they follow the scroll position.
    public final void selectFrame(){
        // Without frames for the current mode, nodes, nextNodes and blend keep their previous
        // values.
        JSONArray frames=viewportY<5?timeline:samples;if(frames==null||frames.length()==0)return;
        // position is milliseconds for the timeline and base-unit scroll offset for samples.
        float position=viewportY<5?SystemClock.uptimeMillis()-started:viewportY/scale;String field=viewportY<5?"t":"y";
        int current=0;
        // Picks the last frame whose key is at or below position, so frames are expected in
        // ascending order; before the first frame, index 0 is used.
        for(int i=0;i<frames.length();i++)if(frames.optJSONObject(i).optDouble(field)<=position)current=i;
        JSONObject startFrame=frames.optJSONObject(current),endFrame=frames.optJSONObject(Math.min(current+1,frames.length()-1));
        // For frames at y 0 and 100 with position 25, blend is 0.25; on the last frame both ends
        // are the same and blend is 0. nextNodes indexes the end frame's nodes by key for value.
        float first=(float)startFrame.optDouble(field),second=(float)endFrame.optDouble(field);blend=second>first?Math.max(0,Math.min(1,(position-first)/(second-first))):0;nodes=startFrame.optJSONArray("nodes");if(nextFrame!=endFrame){nextFrame=endFrame;nextNodes.clear();JSONArray next=endFrame.optJSONArray("nodes");for(int i=0;i<next.length();i++){JSONObject node=next.optJSONObject(i);nextNodes.put(node.optString("key"),node);}}
    }
    /**
     * A property moves linearly toward the end frame's value, so an x of 10 going to 30 at blend
     * 0.25 gives 15. A node missing from the end frame keeps its other fields but fades its
     * opacity by 1 − blend.
     */
    public final float value(JSONObject node,String name,float fallback){float current=(float)node.optDouble(name,fallback);JSONObject end=nextNodes.get(node.optString("key"));if(end==null)return name.equals("opacity")?current*(1-blend):current;float target=(float)end.optDouble(name,current);return current+(target-current)*blend;}
}
