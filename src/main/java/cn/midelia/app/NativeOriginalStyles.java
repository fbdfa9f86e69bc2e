/*
 * Reads a table of CSS-like style entries, keyed by selector, from an app asset and turns them
 * into Android text settings and background drawables. Values stay strings: number strips
 * everything but digits, dots and minus signs, and color parses rgb or rgba. text applies size,
 * color, weight, line height and letter spacing; surface wraps an entry in a Surface drawable that
 * rebuilds its gradient shaders on each bounds change and paints fill, gradients and border on
 * draw. A missing asset, unknown selector or unsupported background throws.
 */
package cn.midelia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class NativeOriginalStyles {
    private final Context context;
    private final JSONObject styles;
    private final float density;
    NativeOriginalStyles(Context context) {
        this.context=context; density=context.getResources().getDisplayMetrics().density;
        try(InputStream input=context.getAssets().open("native-original-styles.json")) {
            ByteArrayOutputStream output=new ByteArrayOutputStream(); byte[] buffer=new byte[4096]; int read;
            while((read=input.read(buffer))>0) output.write(buffer,0,read);
            styles=new JSONObject(new String(output.toByteArray(),"UTF-8")).getJSONObject("styles");
        } catch(Exception error) { throw new IllegalStateException("Missing approved UI style reference",error); }
    }
    JSONObject style(String selector) { JSONObject value=styles.optJSONObject(selector); if(value==null) throw new IllegalArgumentException("Unmeasured original selector: "+selector); return value; }
    float number(String selector,String name) { return number(style(selector).optString(name)); }
    /**
     * Strips units before parsing, so "14px" gives 14 and "-0.5px" gives -0.5; an empty or
     * unparseable value gives 0.
     */
    private static float number(String value) { try { return Float.parseFloat(value.replaceAll("[^0-9.\\-]","")); } catch(Exception ignored) { return 0f; } }
    void text(TextView view,String selector) {
        JSONObject value=style(selector); float size=number(value.optString("fontSize")); view.setTextSize(size); view.setTextColor(color(value.optString("color")));
        // Weight is clamped to 100 through 900, so a missing fontWeight, parsed as 0, becomes 100.
        Typeface base=Typeface.create("sans-serif",Typeface.NORMAL); int weight=(int)number(value.optString("fontWeight")); view.setTypeface(Typeface.create(base,Math.max(100,Math.min(900,weight)),false));
        // Only px line heights are applied, scaled as sp like the font size.
        String height=value.optString("lineHeight"); if(height.endsWith("px")) view.setLineHeight(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,number(height),context.getResources().getDisplayMetrics())));
        // Android letter spacing is in ems, so pixels are divided by the font size: 1.4px at size
        // 14 gives 0.1.
        String spacing=value.optString("letterSpacing"); if(spacing.endsWith("px")&&size>0f) view.setLetterSpacing(number(spacing)/size);
    }
    void surface(View view,String selector) { view.setBackground(new Surface(style(selector))); }
    Drawable surface(String selector) { return new Surface(style(selector)); }
    /**
     * Reads the first rgb or rgba group; any other form yields transparent. Example: "rgba(255, 0,
     * 0, 0.5)" gives alpha round(127.5) = 128 with full red.
     */
    static int color(String value) { Matcher match=Pattern.compile("rgba?\\(([^)]+)\\)").matcher(value); if(!match.find()) return Color.TRANSPARENT; String[] parts=match.group(1).split(","); int alpha=parts.length>3?Math.round(Float.parseFloat(parts[3].trim())*255f):255; return Color.argb(alpha,Integer.parseInt(parts[0].trim()),Integer.parseInt(parts[1].trim()),Integer.parseInt(parts[2].trim())); }
    // Splits on top-level commas only, ignoring commas nested in parentheses.
    private static List<String> split(String value) { ArrayList<String> parts=new ArrayList<>(); int depth=0,start=0; for(int i=0;i<value.length();i++) { char character=value.charAt(i); depth+=character=='('?1:0; depth-=character==')'?1:0; if(character==','&&depth==0) { parts.add(value.substring(start,i).trim()); start=i+1; } } parts.add(value.substring(start).trim()); return parts; }
    private final class Surface extends Drawable {
        final JSONObject style; final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); final RectF rect=new RectF(); final ArrayList<Shader> layers=new ArrayList<>(); final Path clip=new Path(); int alpha=255;
        Surface(JSONObject style) { this.style=style; }
        /**
         * Gradient geometry depends on the size, so the rounded path and shaders are rebuilt here
         * and reused by draw.
         */
        @Override protected void onBoundsChange(Rect bounds) {
            rect.set(bounds); layers.clear(); clip.reset(); float radius=number(style.optString("borderRadius"))*density; clip.addRoundRect(rect,radius,radius,Path.Direction.CW);
            String background=style.optString("backgroundImage"); if(background.equals("none")) return;
            for(String image:split(background)) {
                boolean radial=image.startsWith("radial-gradient("); if(!radial&&!image.startsWith("linear-gradient(")) throw new IllegalArgumentException("Unsupported original background: "+image);
                // The first argument is the geometry, an angle or a radial shape; the rest are
                // color stops.
                List<String> parts=split(image.substring(image.indexOf('(')+1,image.length()-1)); int[] colors=new int[parts.size()-1]; float[] stops=new float[colors.length];
                // A stop's offset is the text after the color's closing parenthesis; stops without
                // a percent are spread evenly, so three bare stops land at 0, 0.5 and 1.
                for(int i=0;i<colors.length;i++) { String stop=parts.get(i+1); colors[i]=color(stop); int close=stop.lastIndexOf(')'); String offset=close<0?"":stop.substring(close+1).trim(); stops[i]=offset.endsWith("%")?number(offset)/100f:i/(float)(colors.length-1); }
                if(radial) {
                    // Only the form "X% Y% at CX% CY%" is accepted, giving ellipse radii and
                    // center as fractions of the bounds.
                    Matcher match=Pattern.compile("([0-9.]+)% ([0-9.]+)% at ([0-9.]+)% ([0-9.]+)%").matcher(parts.get(0)); if(!match.matches()) throw new IllegalArgumentException("Unsupported original radial geometry");
                    float xRadius=rect.width()*number(match.group(1))/100f,yRadius=rect.height()*number(match.group(2))/100f,x=rect.left+rect.width()*number(match.group(3))/100f,y=rect.top+rect.height()*number(match.group(4))/100f;
                    // The shader is a unit circle at the origin; the matrix stretches it to the
                    // radii and moves it to the center. Example: 200 by 100 bounds with "50% 40%"
                    // give radii 100 and 40.
                    RadialGradient shader=new RadialGradient(0,0,1,colors,stops,Shader.TileMode.CLAMP); Matrix matrix=new Matrix(); matrix.setScale(xRadius,yRadius); matrix.postTranslate(x,y); shader.setLocalMatrix(matrix); layers.add(shader);
                } else {
                    // Angles follow CSS, with 0 pointing up and 90 to the right; span is the
                    // gradient line length that reaches the box corners. Example: 90 degrees on
                    // 200 by 100 gives direction (1, about 0) and span 200, edge to edge through
                    // the center.
                    double angle=Math.toRadians(number(parts.get(0))); float directionX=(float)Math.sin(angle),directionY=-(float)Math.cos(angle),span=Math.abs(rect.width()*directionX)+Math.abs(rect.height()*directionY);
                    layers.add(new LinearGradient(rect.centerX()-directionX*span/2,rect.centerY()-directionY*span/2,rect.centerX()+directionX*span/2,rect.centerY()+directionY*span/2,colors,stops,Shader.TileMode.CLAMP));
                }
            }
        }
        @Override public void draw(Canvas canvas) {
            paint.reset(); paint.setAntiAlias(true); paint.setColor(color(style.optString("backgroundColor"))); paint.setAlpha(Color.alpha(paint.getColor())*alpha/255); canvas.drawPath(clip,paint);
            // Layers go in reverse because the first listed background layer sits on top.
            paint.setAlpha(alpha); for(int i=layers.size()-1;i>=0;i--) { paint.setShader(layers.get(i)); canvas.drawPath(clip,paint); }
            paint.setShader(null); float border=number(style.optString("borderWidth"))*density; if(border>0f) {
                // The stroke is inset by half its width and the radius reduced to match, so the
                // border stays inside the bounds; the radius never drops below 0.
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(border); paint.setColor(color(style.optString("borderColor"))); paint.setAlpha(Color.alpha(paint.getColor())*alpha/255); RectF inset=new RectF(rect); inset.inset(border/2,border/2); float radius=number(style.optString("borderRadius"))*density-border/2; canvas.drawRoundRect(inset,Math.max(0,radius),Math.max(0,radius),paint);
            }
        }
        @Override public void setAlpha(int alpha) { this.alpha=alpha; invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
