/*
 * Builds and runs a full-screen dialog where the current store owner can submit a character name
 * suggestion and browse past suggestions along with their replies. show() builds the view tree
 * once for each opening and registers the sheet as a listener on the NativeWishes store. From then
 * on, changed() brings the form, the status line and the cached history rows into line with the
 * store every time it notifies. scheduleSeen() works out which reply texts are actually visible
 * inside the scroll area and reports them to the store. A delete confirmation overlays the panel
 * and checks the dialog and owner again before it acts.
 */
package cn.midelia.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class NativeWishSheet implements NativeWishes.Listener {
	/**
	 * Pairs an item snapshot with its built view and its reply TextView, which is null when there
	 * is no reply, plus a tracker that builds up how much of that reply has been viewed.
	 */
	private static final class Row {
		final NativeWishes.Item item;
		final LinearLayout view;
		final TextView marker;
		final NativeReplyReadCoverage coverage = new NativeReplyReadCoverage();
		Row(NativeWishes.Item item,LinearLayout view,TextView marker){
			this.item=item;
			this.view=view;
			this.marker=marker;
		}
	}
	private final Activity activity;
	private final NativeWishes store;
	/**
	 * Keyed by item id in insertion order, and cleared on every show and every dismiss, so rows
	 * never outlive a dialog.
	 */
	private final Map<Long,Row> rows=new LinkedHashMap<>();
	private Dialog dialog;
	private FrameLayout overlayHost;
	private NativeGrowthPanel confirmation;
	private ScrollView scroll;
	private LinearLayout archiveBox,archiveHeading,history,form;
	private TextView archive,archiveState,status,emptyHistory,more,submit;
	private EditText name;
	private long owner;
	/**
	 * editing stops programmatic text changes from being written back as a draft; initialRead lets
	 * the first changed() after show start one load; once closed is set, show() refuses to run.
	 */
	private boolean editing,expanded,initialRead,closed;

	NativeWishSheet(Activity activity,NativeWishes store){
		this.activity=activity;
		this.store=store;
	}

	boolean isShowing(){
		return dialog!=null&&dialog.isShowing();
	}

	void show(){
		// Opens nothing if the sheet was closed, is already open, the activity is finishing, or
		// the store has no positive owner.
		if(closed||isShowing()||activity.isFinishing()||store.owner()<=0)return;
		// Remembered so that changed() can tell when the store switches owner and close the sheet.
		owner=store.owner();
		expanded=false;
		initialRead=true;
		rows.clear();
		dialog=new Dialog(activity,android.R.style.Theme_Material_NoActionBar){
			// The dialog==this check ignores back presses from an older dialog after the sheet has
			// been reopened.
			@Override public void onBackPressed(){if(dialog==this)dismissTop();}
		};
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Starting padding comes from the current window insets, because the insets listener below
		// only runs after layout.
		Insets stable=SystemBarStyle.stableInsets(activity.getWindowManager()
				.getCurrentWindowMetrics()
				.getWindowInsets()
				,SystemBarStyle.statusBarTop(activity));
		overlayHost=new FrameLayout(activity){
			@Override protected void onMeasure(int width,int height){
				// Caps the panel width at 410dp. At density 3 with 48px of padding on each side, a
				// 1080px spec gives min(1230, 984) = 984px.
				if(getChildCount()>0)((LayoutParams)getChildAt(0).getLayoutParams()).width=
						Math.min(dp(410),Math.max(0,MeasureSpec.getSize(width)
						-getPaddingLeft()-getPaddingRight()));
				super.onMeasure(width,height);
			}
		};
		FrameLayout root=overlayHost;
		root.setPadding(stable.left+dp(16),stable.top+dp(12),
				stable.right+dp(16),stable.bottom+dp(12));
		root.setBackgroundColor(0xA6000000);
		// Taps on the dim backdrop close the topmost layer; the panel's empty click listener below
		// swallows its own taps so they don't fall through to the backdrop.
		root.setOnClickListener(v->dismissTop());
		LinearLayout panel=column();
		panel.setPadding(0,dp(16),0,dp(20));
		panel.setBackground(bg(22,0xFF302330,0xFF201A27,0xFF76505F));
		panel.setOnClickListener(v->{});
		LinearLayout top=new LinearLayout(activity);
		top.setGravity(Gravity.CENTER_VERTICAL);
		top.setPadding(dp(22),0,dp(22),0);
		TextView title=text("角色上架建议",20,0xFFFFEEE8);
		title.setTypeface(null,Typeface.BOLD);
		top.addView(title,new LinearLayout.LayoutParams(0,-2,1));
		TextView close=button("×",this::dismiss);
		close.setTextSize(28);
		close.setFocusableInTouchMode(true);
		close.setContentDescription("关闭建议窗口");
		top.addView(close,new LinearLayout.LayoutParams(dp(40),dp(40)));
		panel.addView(top);
		scroll=new ScrollView(activity){
			@Override protected void onMeasure(int width,int height){
				// Caps the scroll height at 68% of the display, so a 2400px display gives at most
				// 1632px; AT_MOST lets short content stay short.
				int maximum=Math.round(activity.getResources()
						.getDisplayMetrics()
						.heightPixels*.68f);
				super.onMeasure(width,MeasureSpec.makeMeasureSpec(Math.min(maximum
						,MeasureSpec.getSize(height)),MeasureSpec.AT_MOST));
			}
		};
		scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
		AppScrollStyle.apply(scroll);
		LinearLayout content=column();
		content.setPadding(dp(22),0,dp(22),0);
		scroll.addView(content);
		panel.addView(scroll,new LinearLayout.LayoutParams(-1,-2));
		status=text("",12,0xFFD8B9C6);
		status.setMinHeight(dp(38));
		status.setGravity(Gravity.CENTER_VERTICAL);
		status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		content.addView(status,new LinearLayout.LayoutParams(-1,-2));
		// Each toggle repaints the heading, animates the history open or closed, and starts a load
		// on the first expansion when nothing is loaded or in flight.
		Runnable toggle=()->{
			expanded=!expanded;
			paintArchive();
			NativeDisclosure.setExpanded(history,expanded,
					this::scheduleSeen);
			if(expanded&&!store.loaded()&&!store.busy())store.load(false,true);
		};
		archiveBox=column();
		archiveBox.setTag("wish-archive-box");
		archiveBox.setBackground(bg(12,0xFF382735,0xFF2A2230,0xFF684557));
		content.addView(archiveBox,new LinearLayout.LayoutParams(-1,-2));
		archiveHeading=new LinearLayout(activity);
		archiveHeading.setGravity(Gravity.CENTER_VERTICAL);
		archiveHeading.setPadding(dp(14),0,dp(14),0);
		archiveHeading.setFocusable(true);
		archiveHeading.setOnClickListener(v->toggle.run());
		NativeWishMotion.press(archiveHeading);
		archiveBox.addView(archiveHeading,
				new LinearLayout.LayoutParams(-1,dp(48)));
		archive=text("我的建议",14,0xFFEDB6C5);
		archive.setGravity(Gravity.CENTER_VERTICAL);
		archive.setFocusable(false);
		archive.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		archiveHeading.addView(archive,
				new LinearLayout.LayoutParams(0,-1,1));
		archiveState=text("",12,0xFFEDB6C5);
		NativeDisclosure.arrow(archiveState,false);
		archiveState.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
		archiveState.setImportantForAccessibility(
				View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		archiveHeading.addView(archiveState,
				new LinearLayout.LayoutParams(dp(22),-1));
		history=column();
		history.setTag("wish-archive-content");
		history.setPadding(dp(10),0,dp(10),dp(10));
		history.setVisibility(View.GONE);
		archiveBox.addView(history,new LinearLayout.LayoutParams(-1,-2));
		emptyHistory=text("",13,0xFFD8B9C6);
		emptyHistory.setTag("wish-history-state");
		emptyHistory.setPadding(dp(12),dp(14),dp(12),dp(14));
		// Tapping the empty-state text retries only after an error and only while no request is
		// running.
		emptyHistory.setOnClickListener(v->{
			if(!store.busy()&&!store.error().isEmpty())store.load(false,true);
		});
		more=button("更早的建议",()->store.load(store.more(),true));
		more.setHeight(dp(44));
		form=column();
		form.setPadding(0,dp(18),0,0);
		name=new NativeFloatingInput(activity);
		name.setSingleLine();
		name.setTextSize(16);
		name.setTextColor(0xFFFFEEE8);
		name.setHintTextColor(0xFFAE93A3);
		name.setHint("角色名称");
		name.setPadding(dp(12),0,dp(12),0);
		// Caps the name at 60 characters; framework state saving is off because the draft text
		// comes from the store.
		name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
		name.setSaveEnabled(false);
		((NativeFloatingInput)name).prepare();
		LinearLayout.LayoutParams nameParams=new LinearLayout.LayoutParams(-1,dp(48));
		nameParams.topMargin=dp(8);
		form.addView(name,nameParams);
		TextView limit=text("每个账号每3天1条 · 提交后72小时可再提交",11,0xFFBBA5B3);
		limit.setPadding(0,dp(10),0,dp(10));
		form.addView(limit);
		// Whatever the result, the store's message is shown in the status line.
		submit=button("提交建议",()->store.submit((ok,message)->feedback(message)));
		submit.setBackground(bg(12,0xFFA6536B,0xFF793C5A,0xFFBA7088));
		NativeWishMotion.press(submit);
		form.addView(submit,new LinearLayout.LayoutParams(-1,dp(46)));
		content.addView(form);
		TextView note=text("建议仅供上架参考，不代表定制",11,0xFFBBA5B3);
		note.setPadding(0,dp(14),0,0);
		content.addView(note);
		name.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence text,int a,int b,int c){}
			@Override public void onTextChanged(CharSequence text,int a,int b,int c){
				// Only edits made by the user reach the store; text set by changed() is skipped
				// through the editing flag.
				if(!editing)store.draft(text.toString());
			}
			@Override public void afterTextChanged(Editable text){}
		});
		panel.setTag("wish-panel");
		root.addView(panel,new FrameLayout.LayoutParams(-1,-2,Gravity.CENTER));
		// Bottom padding takes the larger of the system bar and keyboard insets, so the panel
		// moves above the soft keyboard; the insets are consumed here.
		root.setOnApplyWindowInsetsListener((view,inset)->{
			Insets keepOut=SystemBarStyle.stableInsets(inset
					,SystemBarStyle.statusBarTop(activity));
			Insets keyboard=inset.getInsets(WindowInsets.Type.ime());
			root.setPadding(keepOut.left+dp(16),keepOut.top+dp(12),
					keepOut.right+dp(16),
					Math.max(keepOut.bottom,keyboard.bottom)+dp(12));
			return WindowInsets.CONSUMED;
		});
		dialog.setContentView(root);
		Window window=dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setLayout(-1,-1);
		NativeWindowMotion.apply(window);
		window.setSoftInputMode(WindowManager.LayoutParams
				.SOFT_INPUT_STATE_ALWAYS_HIDDEN
				|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		SystemBarStyle.apply(window);
		// Captured so that a late dismiss callback from an older dialog cannot clear the state of
		// a newer one.
		Dialog showing=dialog;
		dialog.setOnDismissListener(d->{
			if(dialog!=showing)return;
			dismissConfirmation();
			store.unobserve(this);
			dialog=null;
			overlayHost=null;
			rows.clear();
		});
		// Focus and insets are requested after show() because the views must be attached first;
		// observe() then changed() gives the first paint.
		dialog.show();
		close.requestFocus();
		root.requestApplyInsets();
		scroll.setOnScrollChangeListener((view,x,y,oldX,oldY)->scheduleSeen());
		root.getViewTreeObserver().addOnWindowFocusChangeListener(hasFocus->{
			if(hasFocus)scheduleSeen();
		});
		store.observe(this);
		changed();
	}

	@Override public void changed(){
		if(!isShowing())return;
		// A different owner means the shown data belongs to someone else, so the sheet closes
		// without animation.
		if(owner!=store.owner()){dismissImmediately();return;}
		editing=true;
		String draft=store.draft();
		if(!draft.equals(name.getText().toString()))name.setText(draft);
		editing=false;
		form.setVisibility(store.submitted()?View.GONE:View.VISIBLE);
		// Submitting needs an idle, verified store whose history has loaded; the name field
		// depends only on verification.
		submit.setEnabled(!store.busy()&&store.verified()&&store.loaded());
		name.setEnabled(store.verified());
		more.setEnabled(!store.busy());
		String message=store.error();
		// Status priority is the store error, then the submission hint once submitted, then a
		// loading notice, then the default prompt.
		if(message.isEmpty())message=store.submitted()?store.submissionHint()
				:(!store.loaded()?"正在读取建议记录…"
				:"三天一个角色，留下你的上架建议");
		// Skips setting identical text so the polite live region is not updated for nothing.
		if(!message.contentEquals(status.getText()))status.setText(message);
		paintArchive();
		List<NativeWishes.Item> items=store.items();
		Set<Long> alive=new HashSet<>();
		int index=0;
		// Walks the items in store order so each row ends up at its item's index, reusing rows
		// where it can.
		for(NativeWishes.Item item:items){
			alive.add(item.id);
			Row row=rows.get(item.id);
			// A changed signature rebuilds the row, which also starts a fresh coverage tracker, so
			// read progress for the old content is dropped.
			if(row==null||!row.item.signature.equals(item.signature)){
				Row fresh=row(item);
				if(row!=null)history.removeView(row.view);
				rows.put(item.id,row=fresh);
			}
			// Moves a row only when it sits at the wrong position, e.g. an item that moves from
			// index 2 to 0 is removed and inserted at 0.
			if(history.indexOfChild(row.view)!=index){
				history.removeView(row.view);
				LinearLayout.LayoutParams params=new LinearLayout
						.LayoutParams(-1,-2);
				params.bottomMargin=dp(10);
				history.addView(row.view,index,params);
			}
			index++;
		}
		// Iterates over a copy of the keys because rows are removed from the map inside the loop.
		for(Long id:new ArrayList<>(rows.keySet())){
			if(alive.contains(id))continue;
			history.removeView(rows.remove(id).view);
		}
		// The empty notice and the more button are detached and added again after the rows so they
		// always stay at the end.
		if(emptyHistory.getParent()!=null)history.removeView(emptyHistory);
		if(items.isEmpty()){
			emptyHistory.setText(!store.error().isEmpty()?store.error()
					:(store.loaded()?"还没有提交过建议，可在下方填写角色名称"
					:"正在读取建议记录…"));
			history.addView(emptyHistory,new LinearLayout.LayoutParams(-1,-2));
		}
		if(more.getParent()!=null)history.removeView(more);
		more.setText(store.error().isEmpty()?"更早的建议":"重新读取");
		more.setVisibility(store.more()||!store.error().isEmpty()
				?View.VISIBLE:View.GONE);
		history.addView(more,new LinearLayout.LayoutParams(-1,dp(44)));
		// While the disclosure is still animating, sets the expanded state again because the rows
		// may have changed the content height.
		if(expanded&&NativeDisclosure.isAnimating(history))
			NativeDisclosure.setExpanded(history,true,this::scheduleSeen);
		scheduleSeen();
		// The initial load runs once for each show, held back until the store is idle.
		if(initialRead&&!store.busy()){initialRead=false;store.load(false,false);}
	}

	/**
	 * Builds one history card: name with a status badge, date, reply or receipt note, and a delete
	 * button.
	 */
	private Row row(NativeWishes.Item item){
		LinearLayout row=column();
		row.setPadding(dp(14),dp(14),dp(14),dp(14));
		row.setBackground(bg(12,0xFF352531,0xFF29212D,0xFF684557));
		TextView name=text(item.name,17,0xFFF7E6E0);
		name.setTag("wish-row-name");
		name.setTypeface(null,Typeface.BOLD);
		TextView state=text(item.reply.isEmpty()?"已提交":"已回复",12,0xFFEFC6D6);
		state.setTag("wish-row-status");
		state.setSingleLine(true);
		state.setPadding(dp(8),dp(5),dp(8),dp(5));
		state.setBackground(bg(8,0xFF62394B,0xFF62394B,Color.TRANSPARENT));
		LinearLayout headline=new LinearLayout(activity){
			// Stacks the badge under the name when the name is long or the text is enlarged on a narrow row.
			@Override protected void onMeasure(int width,int height){
				int wide=MeasureSpec.getSize(width)-getPaddingLeft()-getPaddingRight();
				wide=Math.max(0,wide);
				state.measure(MeasureSpec.makeMeasureSpec(wide,MeasureSpec.AT_MOST)
						,MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
				// Stacks when the name would need more than two lines beside the badge. With a
				// 300px row, a 90px badge and a 30px gap, space is 180, so a name 400px wide (over
				// 360) stacks.
				int space=wide-state.getMeasuredWidth()-dp(10);
				boolean wrap=Layout.getDesiredWidth(name.getText(),name.getPaint())
						>Math.max(1,space)*2
						||(wide<dp(240)&&getResources().getConfiguration().fontScale>1.15f);
				setOrientation(wrap?LinearLayout.VERTICAL:LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams nameParams=(LinearLayout.LayoutParams)name.getLayoutParams();
				nameParams.width=wrap?-1:0;
				nameParams.weight=wrap?0:1;
				LinearLayout.LayoutParams stateParams=(LinearLayout.LayoutParams)state.getLayoutParams();
				stateParams.leftMargin=wrap?0:dp(10);
				stateParams.topMargin=wrap?dp(8):0;
				stateParams.gravity=wrap?Gravity.END:Gravity.TOP;
				super.onMeasure(width,height);
			}
		};
		headline.setGravity(Gravity.TOP);
		headline.addView(name,new LinearLayout.LayoutParams(0,-2,1));
		headline.addView(state,new LinearLayout.LayoutParams(-2,-2));
		row.addView(headline,new LinearLayout.LayoutParams(-1,-2));
		// Formats the creation time as a calendar date fixed to GMT+08:00, whatever the device
		// time zone.
		SimpleDateFormat format=new SimpleDateFormat("yyyy/MM/dd",Locale.CHINA);
		format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		TextView date=text(format.format(new Date(item.created)),12,0xFFC6AAB9);
		date.setPadding(0,dp(10),0,dp(12));
		row.addView(date);
		// Only replied items get a marker; scheduleSeen ignores rows without one.
		TextView marker=null;
		if(item.reply.isEmpty()){
			row.addView(text("已收到，供上架参考",12,0xFFBBA4B2));
		}else{
			row.addView(text("店主回复",12,0xFFEFB3C8));
			marker=text(item.reply,13,0xFFE5D0DA);
			marker.setPadding(0,dp(6),0,dp(6));
			row.addView(marker);
		}
		TextView delete=button("删除",()->confirmDelete(row,item));
		delete.setBackground(bg(10,0xFF352531,0xFF29212D,0xFF96647D));
		LinearLayout actions=new LinearLayout(activity);
		actions.setGravity(Gravity.END);
		// These margins apply to the actions container; the button itself stays 76x40dp, aligned
		// to the end.
		LinearLayout.LayoutParams deleteParams=new LinearLayout.LayoutParams(-1,-2);
		deleteParams.topMargin=dp(14);
		actions.addView(delete,new LinearLayout.LayoutParams(dp(76),dp(40)));
		row.addView(actions,deleteParams);
		return new Row(item,row,marker);
	}

	private void confirmDelete(View row,NativeWishes.Item item){
		// Ignores the request unless the sheet is open for the same owner, the row is on screen,
		// the store is idle and verified, and no confirmation is already open.
		if(closed||!isShowing()||!row.isShown()||store.busy()||!store.verified()||owner!=store.owner()
				||confirmation!=null)return;
		Dialog sheet=dialog;
		long sessionOwner=owner;
		View parent=overlayHost.getChildAt(0);
		View focus=parent.findFocus();
		// The holder lets the confirm action check that this panel is still the active
		// confirmation.
		NativeGrowthPanel[] holder=new NativeGrowthPanel[1];
		holder[0]=new NativeGrowthPanel(activity,"删除建议",null)
				.inOverlaySharingShade(overlayHost);
		NativeGrowthPanel panel=holder[0];
		confirmation=panel;
		panel.root.setTag("wish-delete-confirmation");
		panel.root.setPadding(0,0,0,0);
		panel.useActionHeader();
		panel.fadePrompt();
		panel.add(panel.body,panel.text("删除这条建议及店主回复？删除后不能恢复，"
				+"三天内的提交限制不会重置",14,0xFFDEC5D3),12);
		LinearLayout actions=new LinearLayout(activity);
		actions.addView(panel.button("取消",panel::dismiss,false)
				,new LinearLayout.LayoutParams(0,-2,1));
		LinearLayout.LayoutParams side=new LinearLayout.LayoutParams(0,-2,1);
		side.setMarginStart(dp(10));
		actions.addView(panel.button("确认删除",()->{
				// Every condition is checked again at confirm time, because the sheet, the owner
				// or the store may have changed while the overlay was open.
				if(confirmation!=holder[0]||!panel.showing())return;
				panel.dismiss();
				if(closed||dialog!=sheet||!sheet.isShowing()||owner!=sessionOwner
						||sessionOwner!=store.owner()||!store.verified()
						||store.busy())return;
				store.delete(item.id,(ok,message)->feedback(message));
		},true),side);
		panel.add(panel.footer,actions,16);
		// Restores the hidden panel and its focus only if the same sheet is still showing;
		// dismissals from stale panels are ignored.
		panel.onDismiss(()->{
			if(confirmation!=panel)return;
			confirmation=null;
			if(dialog==sheet&&sheet.isShowing()){
				parent.setVisibility(View.VISIBLE);
				if(focus!=null&&focus.isAttachedToWindow())focus.requestFocus();
				scheduleSeen();
			}
		});
		panel.show();
		// Hides the panel underneath only if the overlay really appeared; otherwise clears
		// confirmation so later deletes are not blocked.
		if(panel.showing())parent.setVisibility(View.INVISIBLE);
		else confirmation=null;
	}

	private void paintArchive(){
		// A dot after the label marks unread replies.
		archive.setText("我的建议"+(store.unread()>0?"  ●":""));
		NativeDisclosure.arrow(archiveState,expanded);
		NativeDisclosure.describe(archiveHeading,expanded);
		archiveHeading.setContentDescription("我的建议，"+(expanded?"已展开，点击收起":"已收起，点击展开"));
	}

	// Reports replies whose text has actually been scrolled through on screen as seen.
	private void scheduleSeen(){
		// scroll is null until the first show().
		if(scroll==null)return;
		// Posted to the next animation frame so that positions reflect the finished layout.
		scroll.postOnAnimation(()->{
			// Counts nothing while a confirmation covers the list, the window lacks focus, the
			// archive is collapsed, or the store is busy.
			if(!isShowing()||confirmation!=null||!dialog.getWindow().getDecorView().hasWindowFocus()||!expanded||store.busy())return;
			if(NativeDisclosure.isAnimating(history))return;
			Rect visibleScroll=new Rect();
			if(!scroll.getGlobalVisibleRect(visibleScroll))return;
			Map<Long,Long> evidence=new LinkedHashMap<>();
			int[] location=new int[2];
			for(Row row:rows.values()){
				// Skips rows without a reply and rows whose version is already read.
				if(row.marker==null||row.item.version<=row.item.read)continue;
				Rect marker=new Rect();
				if(!row.marker.getGlobalVisibleRect(marker)||!marker.intersect(visibleScroll))continue;
				// Counts a reply only when its full width is visible.
				if(marker.width()!=row.marker.getWidth())continue;
				row.marker.getLocationOnScreen(location);
				// Measures the visible slice relative to the text area without padding. With a
				// marker at y=1000, 18px top padding and visibility from 1100 to 1300, the range
				// passed is 82 to 282.
				int top=location[1]+row.marker.getPaddingTop();
				int span=row.marker.getHeight()-row.marker.getPaddingTop()
						-row.marker.getPaddingBottom();
				// The id and version are reported only when the tracker returns true for this
				// observation.
				if(row.coverage.observe(row.item.id,row.item.version,span,
						marker.top-top,marker.bottom-top))
					evidence.put(row.item.id,row.item.version);
			}
			// Called on every pass, even when nothing new qualified.
			store.seen(evidence);
		});
	}

	/**
	 * Messages that arrive after the sheet has closed are dropped.
	 */
	private void feedback(String message){if(isShowing()&&!message.contentEquals(status.getText()))status.setText(message);}
	/**
	 * Back and backdrop taps close the confirmation with animation if one is open, and only
	 * otherwise the sheet.
	 */
	private void dismissTop(){if(confirmation!=null)confirmation.dismissOverlay(true);else dismiss();}
	private void dismissConfirmation(){if(confirmation!=null)confirmation.dismissOverlay(false);}
	void dismiss(){if(dialog!=null)dialog.dismiss();}
	/**
	 * Turns off window animations first so the sheet disappears at once.
	 */
	private void dismissImmediately(){if(dialog!=null)dialog.getWindow().setWindowAnimations(0);dismiss();}
	/**
	 * Marks the sheet closed so show() stays inert from now on.
	 */
	void close(){closed=true;dismissImmediately();}
	private GradientDrawable bg(int radius,int top,int bottom,int stroke){GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{top,bottom});d.setCornerRadius(dp(radius));d.setStroke(dp(1),stroke);return d;}
	private TextView text(String text,int sp,int color){TextView t=new TextView(activity);t.setText(text);t.setTextSize(sp);t.setTextColor(color);t.setIncludeFontPadding(false);return t;}
	private TextView button(String text,Runnable action){TextView t=text(text,14,0xFFEDB6C5);t.setGravity(Gravity.CENTER);t.setFocusable(true);t.setOnClickListener(v->action.run());return t;}
	private LinearLayout column(){LinearLayout row=new LinearLayout(activity);row.setOrientation(LinearLayout.VERTICAL);return row;}
	/**
	 * Converts dp to pixels with rounding, e.g. 16dp at density 2.75 gives 44px.
	 */
	private int dp(int value){return Math.round(value*activity.getResources().getDisplayMetrics().density);}
}
