/*
 * Shows at most one prompt that sends the user to their orders when an order outcome is
 * unconfirmed, and runs the confirmed callback only if the check button was tapped and the same
 * request id is still current when the panel closes. The panel field stops prompts from stacking
 * and lets close dismiss without the callback.
 */
package cn.midelia.app;

import android.app.Activity;

import java.util.function.LongSupplier;

final class NativeOrderStatusSheet {
    private final Activity activity;
    NativeGrowthPanel panel;
    NativeOrderStatusSheet(Activity activity){this.activity=activity;}
    static boolean matches(String text){
        return "订单状态待确认，请先查看我的订单".equals(text)
            || "订单结果尚未确认，请查看我的订单；重试会沿用本次请求".equals(text);
    }
    void show(long expectedId, LongSupplier currentId, Runnable confirmed){
        // Skips a non-positive id, an id that is no longer current, a finishing activity or a
        // prompt already on screen.
        if(expectedId<=0||currentId.getAsLong()!=expectedId||activity.isFinishing()||activity.isDestroyed()||panel!=null)return;
        NativeGrowthPanel model=new NativeGrowthPanel(activity,"查看订单结果",null);
        panel=model;
        model.fadePrompt(8);
        model.useActionHeader();
        model.add(model.body,model.text("暂时没有确认订单结果",16,0xffffeee8),10);
        model.add(model.body,model.text("请先查看我的订单，避免重复付款",13,0xffd8bccb),10);
        // One-element array lets the button lambda record the tap for onDismiss to read.
        boolean[] reached={false};
        model.add(model.footer,model.button("查看我的订单",()->{
            if(panel!=model||!model.showing())return;
            reached[0]=currentId.getAsLong()==expectedId;
            model.dismiss();
        },true),18);
        model.add(model.footer,model.link("稍后查看",model::dismiss),2);
        model.onDismiss(()->{
            if(panel!=model)return;
            panel=null;
            if(reached[0]&&!activity.isFinishing()&&!activity.isDestroyed()&&currentId.getAsLong()==expectedId)confirmed.run();
        });
        model.show();
        // Clears the guard if the panel failed to appear, so a later call can show it again.
        if(!model.showing()&&panel==model)panel=null;
    }
    void close(){NativeGrowthPanel model=panel;panel=null;if(model!=null)model.dismissOverlay(false);}
}
