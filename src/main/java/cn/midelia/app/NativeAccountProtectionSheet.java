/*
 * Shows a prompt offering to bind a phone number, at most once per account generation, and records
 * each generation that has seen it in a private preferences file. Both offer overloads build the
 * same panel. The Runnable form dismisses the panel before it continues, while the Consumer form
 * passes the open panel to the caller. The panel field holds the open prompt, so close can dismiss
 * it and a new offer is refused while it shows.
 */
package cn.midelia.app;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.function.Consumer;
import java.util.function.LongSupplier;

final class NativeAccountProtectionSheet {
    private final Activity activity;
    NativeGrowthPanel panel;

    NativeAccountProtectionSheet(Activity activity) {
        this.activity = activity;
    }

    boolean offer(long generation, LongSupplier currentGeneration, Runnable continuation) {
        return offer(generation, currentGeneration, ready -> {
            ready.dismiss();
            continuation.run();
        });
    }

    boolean offer(
        long generation,
        LongSupplier currentGeneration,
        Consumer<NativeGrowthPanel> bind
    ) {
        // A non-positive or stale generation, or a finishing activity, gets no prompt, so it never
        // appears for an account that has since changed.
        if (generation <= 0
            || currentGeneration.getAsLong() != generation
            || activity.isFinishing()) {
            return false;
        }
        SharedPreferences memory = activity.getSharedPreferences(
            "account_protection_prompt_v3",
            Activity.MODE_PRIVATE
        );
        // For example, generation 7 uses the key shown_7, so each account generation is remembered
        // on its own.
        String key = "shown_" + generation;
        if (memory.getBoolean(key, false)
            || (panel != null && panel.showing())) {
            return false;
        }
        NativeGrowthPanel ready = new NativeGrowthPanel(
            activity,
            "保护你的账号",
            () -> {}
        );
        panel = ready;
        ready.useActionHeader();
        ready.add(ready.body, ready.text(
            "绑定手机号后，忘记密码可通过验证码找回",
            16,
            0xfff1dce6
        ), 12);
        ready.add(ready.body, ready.text(
            "不强制绑定，账号密码仍可正常使用",
            13,
            0xffd5b9c8
        ), 10);
        ready.add(ready.footer, ready.button(
            "去绑定手机号",
            () -> {
                // The generation is checked again at tap time, because the account may change
                // while the panel stays open; a stale tap only dismisses.
                if (currentGeneration.getAsLong() != generation || !ready.showing()) {
                    ready.dismiss();
                    return;
                }
                bind.accept(ready);
            },
            true
        ), 18);
        ready.add(ready.footer, ready.link("以后再说", ready::dismiss), 4);
        // The field is cleared only while it still points to this panel, so a newer panel's
        // reference is kept.
        ready.onDismiss(() -> {
            if (panel == ready) {
                panel = null;
            }
        });
        ready.show();
        // The shown flag is written only after the panel reports that it is showing, so a failed
        // show lets a later offer try again.
        if (!ready.showing()) {
            return false;
        }
        memory.edit().putBoolean(key, true).apply();
        return true;
    }

    void close() {
        // The field is cleared before dismissing, so the onDismiss check finds nothing left to
        // clear.
        NativeGrowthPanel ready = panel;
        panel = null;
        if (ready != null) {
            ready.dismiss();
        }
    }
}
