/*
 * Turns one slide's JSON into a list of positioned, colored elements on a fixed 1000 x 562.5
 * canvas, ready for drawing. The slide's theme picks a seven-color palette and its layoutId picks
 * the geometry. The text and shape helpers append to the scene's list, so list order is paint
 * order and later elements cover earlier ones.
 */
package com.rallefen.android.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class PresentationLayout {
/**
 * LAYOUTS and LABELS hold six entries each and THEMES and THEME_LABELS five each, paired by
 * position.
 */
static final String[] LAYOUTS={"hero","split","center","statement","cards","data"},
LABELS={"焦点封面","左右分栏","居中陈述","大字观点","卡片矩阵","数据图表"},
THEMES={"dark","light","violet","coral","minimal"},
THEME_LABELS={"深色矿物","纸张白","深海蓝","暖沙色","极简黑"};
public PresentationLayout(){}
// Builds the elements of one slide on a 1000 x 562.5 canvas.
public static Scene scene(JSONObject slide,int index){
Scene scene=new Scene();scene.colors=palette(slide.optString("theme"));
// Palette slots 1 to 6 get role names here; slot 0 is the background, painted by the view.
String ink=scene.colors[1],muted=scene.colors[2],sub=scene.colors[3],acc=scene.colors[4],line=scene.colors[5],small=scene.colors[6];
// Any other layoutId, such as "split" or an unknown value, takes the left-aligned path with the
// image or decorative art on the right.
String layoutId=slide.optString("layoutId","hero");boolean center=layoutId.equals("center")||layoutId.equals("statement"),
cards=layoutId.equals("cards"),data=layoutId.equals("data");
String image=slide.optString("imageUrl");
text(scene,slide.optString("kicker").toUpperCase(Locale.ROOT),"kicker",54,34,840,24,13,sub,true,"left");
text(scene,slide.optString("title"),"title",center?100:54,center?115:90,center?800:cards?890:470,center?160:145,
layoutId.equals("statement")?46:40,ink,true,center?"center":"left");
if(!cards)text(scene,slide.optString("body"),"body",center?150:57,center?310:272,center?700:440,120,21,muted,false,center?"center":"left");
// Cards use body lines split on runs of newlines, at most three, at x = 55, 365 and 675, each 280
// wide.
if(cards){String[] parts=slide.optString("body").split("\\n+");for(int x=0;x<Math.min(3,parts.length);x++){int left=55+x*310;
shape(scene,"roundRect",left,280,280,130,small);text(scene,"0"+(x+1),"",left+19,296,230,22,14,acc,true,"left");
text(scene,parts[x],"body",left+19,331,236,64,20,ink,true,"left");}}
// Bars share a bottom edge at y = 425, so y = 425 - height; the third bar takes the accent color.
// The data layout never shows an image.
if(data){float[]h={82,142,210,183};for(int x=0;x<4;x++){float bar=h[x];shape(scene,"rect",582+x*64,425-bar,37,bar,x==2?acc:line);}
text(scene,"+38%","",698,130,200,60,40,ink,true,"left");}
else if(!image.isEmpty()&&!cards&&!center){shape(scene,"image",555,100,390,320,small).text=image;}
else if(!cards&&!center){shape(scene,"ellipse",639,125,242,242,acc);shape(scene,"ellipse",590,73,340,340,"").stroke=acc;
// A negative height makes the line rise to the right, from (558, 389) to (919, 139).
Element diagonal=shape(scene,"line",558,389,361,-250,line);diagonal.stroke=acc;}
shape(scene,"line",54,519,892,0,line).stroke=line;
text(scene,"SAMPLE PRESENTATION STUDIO","",54,533,700,16,10,sub,false,"left");
// The page number is index + 1, zero-padded, so index 0 prints "01".
text(scene,String.format(Locale.ROOT,"%02d",index+1),"",889,531,57,20,12,sub,true,"right");return scene;}
public static Element text(Scene s,String value,String field,float x,float y,float w,float h,float size,String color,boolean bold,String align){
Element e=shape(s,"text",x,y,w,h,color);e.text=value;e.field=field;e.size=size;e.bold=bold;e.align=align;return e;}
public static Element shape(Scene s,String kind,float x,float y,float w,float h,String fill){
Element e=new Element(kind,x,y,w,h,fill);s.elements.add(e);return e;}
/**
 * An empty or unknown theme falls to the default dark palette.
 */
public static String[]palette(String theme){return switch(theme){
case "light"->new String[]{"F4F1E9","17201C","4F5B55","7C857F","18A77C","B8C1BB","E7E4DC"};
case "coral"->new String[]{"E9DFD1","271F1A","66594F","897A70","D5664D","C6B3A4","F4ECE2"};
case "minimal"->new String[]{"090C0B","FFFFFF","AAB2AE","6F7773","FFFFFF","303633","151918"};
case "violet"->new String[]{"102C35","F4FAF7","B9D2CF","78A19A","70F5D1","31616A","173944"};
default->new String[]{"111714","F4F7F4","B8C1BC","7C8A82","70F5D1","395149","1B2420"};};}
/**
 * Unset text, field, stroke and align default so the view can test them without null checks.
 */
public static final class Element{String kind,text="",field="",stroke="",align="left";float x,y,w,h,size;String color;boolean bold;
public Element(String kind,float x,float y,float w,float h,String color){this.kind=kind;this.x=x;this.y=y;this.w=w;this.h=h;this.color=color;}}
public static final class Scene{String[]colors;List<Element>elements=new ArrayList<>();}}
