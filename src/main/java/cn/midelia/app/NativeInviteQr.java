/*
 * Builds invite images from a checked code and share link: a QR bitmap with a logo in its centre,
 * and a fixed 1080×1560 poster that embeds a 600-pixel QR and the code. A finished bitmap can be
 * sent to a share chooser through a staged content URI, or written into the device's image media
 * store. Both of those jobs run on one background daemon thread and post their results back to the
 * main thread. An optional gate supplier is checked around each slow step. If the gate returns
 * false or throws, the job stops, removes any staged or pending output, and reports a cancelled
 * message.
 */
package cn.midelia.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import io.nayuki.qrcodegen.QrCode;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

final class NativeInviteQr {
 /**
  * A single worker runs share and save jobs one at a time, and its daemon flag stops it from
  * keeping the process alive.
  */
 private static final ExecutorService IO=Executors.newSingleThreadExecutor(r->{Thread t=new Thread(r,"ManhuiInviteImages");t.setDaemon(true);return t;});
 private static final Handler MAIN=new Handler(Looper.getMainLooper());
 private NativeInviteQr(){}
 /**
  * Receives a success flag and a user-facing message; share and saveToPhotos invoke it on the main
  * thread.
  */
 interface Callback{void complete(boolean success,String message);}
 private static void identity(String code,String link){
  // Accepts the pair only if the code is non-null, already normalized, non-empty, the link passes
  // safeShareUrl, and the code parsed from the link matches; otherwise it throws.
  if(code==null||!code.equals(NativeInviteFlow.normalizeCode(code))||code.isEmpty()||!NativeInviteFlow.safeShareUrl(link)||!code.equals(NativeInviteFlow.codeFromLink(link)))throw new IllegalArgumentException("邀请信息不可用");
 }
 static Bitmap qr(String code,String link,int size){return qr(null,code,link,size);}
 static Bitmap qr(Context context,String code,String link,int size){
  // Sizes outside 144 to 2048 pixels are rejected before any bitmap is allocated.
  identity(code,link);if(size<144||size>2048)throw new IllegalArgumentException("Invalid QR size");
  // Module scale leaves room for a four-module quiet zone on each side.
  QrCode qr=QrCode.encodeText(link,QrCode.Ecc.HIGH);int scale=size/(qr.size+8);if(scale<1)throw new IllegalArgumentException("Invalid QR size");
  // Example: a 37-module code at size 600 gives scale 600/45 = 13, a drawn area of 481 and a
  // margin of 59, about 4.5 modules per side. Anti-aliasing is off so module edges stay sharp.
  Bitmap out=Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888);Canvas c=new Canvas(out);c.drawColor(Color.WHITE);Paint p=new Paint();p.setColor(Color.BLACK);p.setAntiAlias(false);int margin=(size-qr.size*scale)/2;
  // Each dark module becomes a scale-by-scale square; the integer scale keeps every module the
  // same size.
  for(int y=0;y<qr.size;y++)for(int x=0;x<qr.size;x++)if(qr.getModule(x,y))c.drawRect(margin+x*scale,margin+y*scale,margin+(x+1)*scale,margin+(y+1)*scale,p);
  // Clear a white pad in the centre and draw the logo over it; high error correction keeps the code readable.
  int white=Math.max(16,(int)Math.floor(size*.145f)),logo=Math.max(12,(int)Math.floor(size*.12f));float cx=size*.5f;Paint bg=new Paint(Paint.ANTI_ALIAS_FLAG);bg.setColor(Color.WHITE);c.drawRoundRect(cx-white*.5f,cx-white*.5f,cx+white*.5f,cx+white*.5f,white*.12f,white*.12f,bg);Bitmap mark=NativeInviteLogo.load(context,logo);float l=cx-logo*.5f;drawBrand(c,mark,l,l,logo,logo*.16f);return out;
 }
 /**
  * Clips to a rounded square, draws the mark scaled into it, then recycles the mark, so callers
  * must hand over a bitmap they no longer need. A null mark makes qr and render fail.
  */
 private static void drawBrand(Canvas c,Bitmap mark,float left,float top,float size,float radius){
  if(mark==null)throw new IllegalStateException("漫绘图标不可用");
  RectF r=new RectF(left,top,left+size,top+size);Path path=new Path();path.addRoundRect(r,radius,radius,Path.Direction.CW);
  // Restoring to the saved count removes the clip, so later drawing on the same canvas is not
  // clipped.
  int save=c.save();c.clipPath(path);c.drawBitmap(mark,null,r,new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));c.restoreToCount(save);mark.recycle();
 }
 static Bitmap render(String code,String link){return render(null,code,link);}
 static Bitmap render(Context context,String code,String link){
  identity(code,link);Bitmap out=Bitmap.createBitmap(1080,1560,Bitmap.Config.ARGB_8888);Canvas c=new Canvas(out);Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
  // Null colour positions spread the three stops evenly along the diagonal. The shader is cleared
  // so the following circles and text use plain colours.
  p.setShader(new LinearGradient(0,0,1080,1560,new int[]{0xFF281823,0xFF4B243C,0xFF1B1721},null,Shader.TileMode.CLAMP));c.drawRect(0,0,1080,1560,p);p.setShader(null);p.setColor(0x15EFA1BC);c.drawCircle(1040,160,430,p);p.setColor(0x0CFAAFC7);c.drawCircle(80,1430,400,p);
  drawBrand(c,NativeInviteLogo.load(context,112),76,74,112,24);text(c,p,"漫绘",216,126,56,0xFFFFF1F5,true,Paint.Align.LEFT);text(c,p,"国风图集 · 视频作品",218,179,31,0xFFD5B7C6,false,Paint.Align.LEFT);
  text(c,p,"好作品，和朋友一起发现",76,277,50,0xFFFFF1F5,true,Paint.Align.LEFT);text(c,p,"新人 300 积分",76,371,78,0xFFFFBBD2,true,Paint.Align.LEFT);
  // The white card spans x 140–940 and y 474–1250. The QR drawn at x 240 with width 600 is centred
  // on x 540 and ends at y 1118, above the code labels.
  text(c,p,"验证手机号注册，符合活动条件即可领取",78,421,29,0xFFDFC5D2,false,Paint.Align.LEFT);p.setColor(0xFFFFFFFF);c.drawRoundRect(140,474,940,1250,38,38,p);
  // The QR pixels are copied onto the poster, so the temporary bitmap is recycled at once.
  Bitmap qrBitmap=qr(context,code,link,600);c.drawBitmap(qrBitmap,240,518,null);qrBitmap.recycle();
  text(c,p,"邀请码",540,1167,27,0xFF806777,false,Paint.Align.CENTER);text(c,p,code,540,1220,43,0xFF4B243C,true,Paint.Align.CENTER);text(c,p,"扫码打开漫绘 · 邀请码自动带入",540,1329,32,0xFFFFE1ED,false,Paint.Align.CENTER);
  text(c,p,"invite-poster.example",540,1420,35,0xFFE2BDCE,true,Paint.Align.CENTER);text(c,p,"国风好作品，先看预览再选择",540,1476,26,0xFFCDAEBB,false,Paint.Align.CENTER);return out;
 }
 /**
  * Changes the shared paint's colour, size, typeface and alignment, and these settings persist
  * after the call, so every draw sets all four again.
  */
 private static void text(Canvas c,Paint p,String s,float x,float y,float size,int color,boolean bold,Paint.Align align){p.setColor(color);p.setTextSize(size);p.setTypeface(Typeface.create("sans-serif",bold?Typeface.BOLD:Typeface.NORMAL));p.setTextAlign(align);c.drawText(s,x,y,p);}
 /**
  * A null gate counts as cancelled, and a gate that throws a runtime exception is treated as
  * false.
  */
 private static boolean current(BooleanSupplier gate){try{return gate!=null&&gate.getAsBoolean();}catch(RuntimeException ignored){return false;}}
 /**
  * Extends IOException so cancellation goes through the same catch and only chooses a different
  * message.
  */
 private static final class Cancelled extends IOException{}
 /**
  * Posts to the main thread even for failures detected on the calling thread; a null callback is
  * skipped.
  */
 private static void reply(Callback callback,boolean done,String message){if(callback!=null)MAIN.post(()->callback.complete(done,message));}
 static void share(Activity activity,Bitmap bitmap,Callback callback){share(activity,bitmap,()->true,callback);}
 static void share(Activity activity,Bitmap bitmap,BooleanSupplier gate,Callback callback){
  if(activity==null||bitmap==null||bitmap.isRecycled()){reply(callback,false,"邀请图片暂不可用，请重试");return;}
  Context app=activity.getApplicationContext();
  // The gate is checked before staging and again after it; if it turned false in between, the
  // staged file is discarded first.
  IO.execute(()->{Uri uri=null;try{if(!current(gate))throw new Cancelled();uri=NativeInviteShareProvider.stage(app,bitmap);if(!current(gate)){NativeInviteShareProvider.discard(app,uri);throw new Cancelled();}}catch(Exception e){reply(callback,false,e instanceof Cancelled?"分享已取消":"邀请图片暂未生成，请重试");return;}
   // On the main thread the gate is checked a third time, together with the activity's state. The
   // callback is called directly here because the code is already on the main thread.
   final Uri shared=uri;MAIN.post(()->{if(!current(gate)||activity.isFinishing()||activity.isDestroyed()){NativeInviteShareProvider.discard(app,shared);if(callback!=null)callback.complete(false,"分享已取消");return;}
   // The read grant is set on both intents, and the clip data carries the URI so the grant reaches
   // the chosen target.
   Intent share=new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM,shared).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);share.setClipData(ClipData.newRawUri("漫绘邀请",shared));Intent chooser=Intent.createChooser(share,"分享漫绘邀请").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
   // Success means only that the chooser opened; if launching fails, the staged file is discarded.
   try{activity.startActivity(chooser);if(callback!=null)callback.complete(true,"已打开分享选择");}catch(Exception e){NativeInviteShareProvider.discard(app,shared);if(callback!=null)callback.complete(false,"暂时无法打开分享，请保存图片后发送");}});});
 }
 static void saveToPhotos(Activity activity,Bitmap bitmap,Callback callback){saveToPhotos(activity,bitmap,()->true,callback);}
 /**
  * Inserts a pending image under Pictures, writes the PNG, then clears IS_PENDING. The file name
  * combines a Locale.ROOT timestamp with six UUID characters, so saves within the same second do
  * not collide. An update touching no rows counts as failure, and any failure, including
  * cancellation, deletes the inserted item.
  */
 static void saveToPhotos(Activity activity,Bitmap bitmap,BooleanSupplier gate,Callback callback){
  if(activity==null||bitmap==null||bitmap.isRecycled()){reply(callback,false,"邀请图片暂不可用，请重试");return;}
  Context app=activity.getApplicationContext();
  // The item stays pending until the PNG is fully written; on any failure it is deleted again.
  IO.execute(()->{Uri item=null;ContentResolver resolver=app.getContentResolver();try{if(!current(gate))throw new Cancelled();ContentValues values=new ContentValues();String stamp=new SimpleDateFormat("yyyyMMdd-HHmmss",Locale.ROOT).format(new Date());values.put(MediaStore.Images.Media.DISPLAY_NAME,"漫绘邀请-"+stamp+"-"+UUID.randomUUID().toString().substring(0,6)+".png");values.put(MediaStore.Images.Media.MIME_TYPE,"image/png");values.put(MediaStore.Images.Media.RELATIVE_PATH,"Pictures/漫绘");values.put(MediaStore.Images.Media.IS_PENDING,1);item=resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);if(item==null)throw new IOException("No media item");if(!current(gate))throw new Cancelled();try(OutputStream out=resolver.openOutputStream(item,"w")){if(out==null||!bitmap.compress(Bitmap.CompressFormat.PNG,100,out))throw new IOException("No image output");}if(!current(gate))throw new Cancelled();ContentValues ready=new ContentValues();ready.put(MediaStore.Images.Media.IS_PENDING,0);if(resolver.update(item,ready,null,null)<1)throw new IOException("Media item not published");reply(callback,true,"已保存到相册「漫绘」");}catch(Exception e){if(item!=null){try{resolver.delete(item,null,null);}catch(Exception ignored){}}reply(callback,false,e instanceof Cancelled?"保存已取消":"图片未保存，请重试");}});
 }
}
