package com.rallefen.android.validation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import java.util.IdentityHashMap;
import java.util.Map;

import org.json.JSONObject;

final class PresentationSlideView extends View{
final PresentationStudio model;final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);final TextPaint text=new TextPaint(Paint.ANTI_ALIAS_FLAG);
/**
 * Layouts are cached per element object and cleared whenever setSlide rebuilds the scene.
 */
final Map<PresentationLayout.Element,StaticLayout>paragraphs=new IdentityHashMap<>();JSONObject slide;int index;boolean editable;PresentationLayout.Scene scene;float downX,downY;long downAt;
Bitmap bitmap;String imageKey="";int imageEpoch;float offsetX,offsetY,scale=1;
public PresentationSlideView(PresentationStudio model,JSONObject slide,int index,boolean editable){super(model.activity);this.model=model;this.editable=editable;
setLayerType(LAYER_TYPE_HARDWARE,null);setContentDescription("第 "+(index+1)+" 页，"+slide.optString("title"));setSlide(slide,index);setFocusable(editable);}
public final void setSlide(JSONObject next,int nextIndex){slide=next;index=nextIndex;scene=PresentationLayout.scene(next,nextIndex);paragraphs.clear();String url=next.optString("imageUrl");
// Each call bumps the epoch, so decodes from earlier calls cannot replace this slide's image.
int epoch=++imageEpoch;bitmap=null;imageKey=url;
// The key joins owner, decode size and URL, so owners never share cached bitmaps.
if(!url.isEmpty()){String owner=model.owner,key=owner+":1600:"+url;Bitmap cached=model.images.cache.get(key);
if(cached==null)model.images.worker.execute(()->decodeImage(url,owner,key,epoch));else bitmap=cached;}invalidate();}
/**
 * Read or decode failure posts null, leaving the placeholder drawn.
 */
void decodeImage(String url,String owner,String key,int epoch){Bitmap result;try{result=ImageAssets.decode(model.images.reader.read(url),1600);}catch(Exception e){result=null;}
Bitmap decoded=result;post(()->onImageDecoded(owner,decoded,key,epoch));}
// Drops the result if the studio changed or closed; only the latest request updates the view.
void onImageDecoded(String owner,Bitmap decoded,String key,int epoch){if(!owner.equals(model.owner)||model.closed){if(decoded!=null)decoded.recycle();return;}
// A stale decode is still cached for later requests, just not shown.
if(decoded!=null)model.images.cache.put(key,decoded);if(epoch!=imageEpoch)return;bitmap=decoded;invalidate();}
/**
 * Fits the 1000 x 562.5 canvas and centers it: a 2000 x 1200 view gets scale 2 and offsetY 37.5.
 */
@Override protected void onDraw(Canvas canvas){super.onDraw(canvas);scale=Math.min(getWidth()/1000f,getHeight()/562.5f);
offsetX=(getWidth()-1000*scale)/2f;offsetY=(getHeight()-562.5f*scale)/2f;canvas.save();canvas.translate(offsetX,offsetY);canvas.scale(scale,scale);
paint.setStyle(Paint.Style.FILL);paint.setColor(Color.parseColor("#"+scene.colors[0]));canvas.drawRect(0,0,1000,562.5f,paint);
// Empty color fills with the background.
for(PresentationLayout.Element e:scene.elements){paint.setStyle(Paint.Style.FILL);paint.setColor(Color.parseColor("#"+(e.color.isEmpty()?scene.colors[0]:e.color)));
RectF r=new RectF(e.x,e.y,e.x+e.w,e.y+e.h);
switch(e.kind){case"rect"->canvas.drawRect(r,paint);case"roundRect"->canvas.drawRoundRect(r,10,10,paint);
case"ellipse"->{if(e.color.isEmpty()&&!e.stroke.isEmpty()){paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1);paint.setColor(Color.parseColor("#"+e.stroke));}
canvas.drawOval(r,paint);}case"line"->{paint.setStrokeWidth(1);canvas.drawLine(e.x,e.y,e.x+e.w,e.y+e.h,paint);}
// Covers the box and clips the overflow: 800 x 400 into 390 x 320 scales by 0.8 to 640 x 320.
case"image"->{if(bitmap!=null){canvas.save();canvas.clipRect(r);float s=Math.max(e.w/bitmap.getWidth(),e.h/bitmap.getHeight()),
bw=bitmap.getWidth()*s,bh=bitmap.getHeight()*s;canvas.drawBitmap(bitmap,null,new RectF(r.centerX()-bw/2,r.centerY()-bh/2,r.centerX()+bw/2,r.centerY()+bh/2),paint);canvas.restore();}
else{canvas.drawRoundRect(r,12,12,paint);text.setColor(Color.parseColor("#"+scene.colors[3]));text.setTextSize(16);
text.setTypeface(Typeface.DEFAULT);canvas.drawText("配图加载中 · 点击重试",e.x+45,e.y+e.h/2,text);}}
// Each layout gets its own paint so later changes to the shared paint don't alter it.
case"text"->{StaticLayout layout=paragraphs.get(e);if(layout==null){layout=paragraph(e,new TextPaint(Paint.ANTI_ALIAS_FLAG));
paragraphs.put(e,layout);}canvas.save();canvas.translate(e.x,e.y);canvas.clipRect(0,0,e.w,e.h);layout.draw(canvas);canvas.restore();}}}
canvas.restore();}
// Shrinks the font in half-point steps until the text fits its box, down to 7.
public static StaticLayout paragraph(PresentationLayout.Element e,TextPaint paint){paint.setTypeface(Typeface.create("sans-serif",e.bold?Typeface.BOLD:Typeface.NORMAL));
// Text still too tall at 7 stays at 7 and is clipped in onDraw.
paint.setColor(Color.parseColor("#"+e.color));float size=e.size;StaticLayout layout;do{paint.setTextSize(size);
layout=StaticLayout.Builder.obtain(e.text,0,e.text.length(),paint,Math.max(1,(int)e.w)).setAlignment(e.align.equals("center")?Layout.Alignment.ALIGN_CENTER:e.align.equals("right")?Layout.Alignment.ALIGN_OPPOSITE:Layout.Alignment.ALIGN_NORMAL)
.setIncludePad(false).setLineSpacing(0,1.13f).build();size-=.5f;}while(layout.getHeight()>e.h&&size>=7);return layout;}
/**
 * Bumping the epoch discards decodes that finish after detach.
 */
@Override protected void onDetachedFromWindow(){imageEpoch++;bitmap=null;super.onDetachedFromWindow();}
@Override public boolean performClick(){super.performClick();return true;}
/**
 * ACTION_DOWN must return true to receive the matching ACTION_UP.
 */
@Override public boolean onTouchEvent(MotionEvent event){if(event.getActionMasked()==MotionEvent.ACTION_DOWN){downX=event.getX();downY=event.getY();
downAt=SystemClock.uptimeMillis();return true;}
// While presenting, a swipe wider than 12% of the view changes slide; swiping left goes forward.
if(event.getActionMasked()==MotionEvent.ACTION_UP){float dx=event.getX()-downX;if(model.presenting&&Math.abs(dx)>getWidth()*.12f){model.select(index+(dx<0?1:-1));return true;}
// Movement over 20 px is a drag, not a tap. Tapping an editable slide with no bitmap restarts the
// image load.
if(Math.abs(dx)>20||Math.abs(event.getY()-downY)>20)return true;super.performClick();if(editable){if(bitmap==null&&!imageKey.isEmpty())setSlide(slide,index);
// Undoes the letterbox offset and scale to get canvas units.
float localX=(event.getX()-offsetX)/scale,localY=(event.getY()-offsetY)/scale;
// The first element with a field under the tap wins; elsewhere opens the slide editor.
for(PresentationLayout.Element e:scene.elements)if(!e.field.isEmpty()&&localX>=e.x&&localX<=e.x+e.w&&localY>=e.y&&localY<=e.y+e.h){model.view.editField(slide.optString("id"),e.field);return true;}
model.view.editSlide();}return true;}
return true;}}
