package com.tordenix.rum.capture.action;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;

import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.e1.SessionManager;
import com.tordenix.rum.android.sdk.core.BaseCaptureService;
import com.tordenix.rum.android.sdk.json.JsonUtil;
import com.tordenix.rum.android.sdk.model.ReportConfig;
import com.tordenix.rum.android.sdk.otel.OtelManager;
import com.tordenix.rum.android.sdk.view.ViewInfo;
import com.tordenix.rum.android.sdk.time.TimeSource;
import com.tordenix.rum.android.sdk.util.ViewNameUtil;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.core.capture.ICapturePipeline;

import java.util.HashMap;

public class CaptureActionService extends BaseCaptureService {

    public static final String TAG = "CaptureActionService";
    public final CaptureActionPipeline pipeline5;
    public static CaptureActionService instance;

    public CaptureActionService(Options mContext, OtelManager otelManager, ICapturePipeline<?> pipeline) {
        super(mContext, otelManager, pipeline);
        this.pipeline5 = (CaptureActionPipeline) pipeline;

        instance = this;
    }

    public static CaptureActionService createInstance(Options mContext,
                                                                  OtelManager otelManager) {

        CaptureActionService captureService = new CaptureActionService(mContext, otelManager, new CaptureActionPipeline(mContext, otelManager));

        return captureService;
    }

    public static void onViewClick(View paramView) {
        if (instance == null) {
            return;
        }
        instance.reportViewClick(paramView);
    }

    public static void onRadioGroupChecked(RadioGroup paramRadioGroup, int paramInt) {
        if (instance == null) {
            return;
        }
        instance.reportRadioClick(paramRadioGroup,paramInt);
    }

    public static void onDialogClick(DialogInterface paramDialogInterface, int paramInt) {
        if (instance == null) {
            return;
        }
        instance.reportDialogClick( paramDialogInterface,  paramInt);
    }

    public static void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt) {
        if (instance == null) {
            return;
        }
        instance.reportItemClick(paramAdapterView,paramView,paramInt);
    }

    public static void onStringClick(String paramString) {
        if (instance == null) {
            return;
        }
        instance.reportStringClick(paramString);
    }

    public static void onChildClick(ExpandableListView paramExpandableListView, View paramView, int paramInt1, int paramInt2) {
        if (instance == null) {
            return;
        }
        instance.reportChildClick(paramExpandableListView,paramView,paramInt1,paramInt2);
    }

    public static void onMenuItemClick(MenuItem paramMenuItem) {
        if (instance == null) {
            return;
        }
        instance.reportMenuClick( paramMenuItem);
    }

    public static void onViewTouch(View paramView, MotionEvent paramMotionEvent) {
        if (instance == null) {
            return;
        }
        instance.reportViewTouch( paramView, paramMotionEvent);
    }


    public final void reportViewClick(View paramView) {
        if (!isEnabled() ) {
            return;
        }
        if (paramView == null) {
            return;
        }
        if (!paramView.isPressed()) {
            return;
        }
        String str = ViewNameUtil.viewName(paramView);
        pipeline5.trackAction(str,"click");
    }

    public final void reportRadioClick(RadioGroup paramRadioGroup, int paramInt) {
        if (!isEnabled() ) {
            return;
        }
        if (paramRadioGroup == null) {
            return;
        }
        String str = ViewNameUtil.viewName(paramRadioGroup);
        pipeline5.trackAction(str,"click");
    }

    public final void reportDialogClick(DialogInterface paramDialogInterface, int paramInt) {
        String str;
        if (!isEnabled() || !(paramDialogInterface instanceof Dialog)) {
            return;
        }
        Dialog dialog = (Dialog)paramDialogInterface;

        str = ViewNameUtil.dialogName(dialog, paramInt);
        pipeline5.trackAction(str,"click");
    }

    public final void reportItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt) {
        if (!isEnabled() ) {
            return;
        }
        if (paramView == null) {
            return;
        }
        String str = ViewNameUtil.viewName(paramView);
        pipeline5.trackAction(str,"click");
    }

    public final void reportStringClick(String paramString) {
        if (!isEnabled() ) {
            return;
        }

        pipeline5.trackAction(paramString,"click");
    }

    public final void reportChildClick(ExpandableListView paramExpandableListView, View paramView, int paramInt1, int paramInt2) {
        if (!isEnabled() ) {
            return;
        }
        if (paramView == null) {
            return;
        }
         String viewName = ViewNameUtil.viewName(paramView);
        pipeline5.trackAction(viewName,"click");
    }

    public final void reportMenuClick(MenuItem paramMenuItem) {
        if (!isEnabled() ) {
            return;
        }
        if (paramMenuItem == null) {
            return;
        }
        String viewName = ViewNameUtil.menuItemName(paramMenuItem);
        pipeline5.trackAction(viewName,"click");
    }

    public final void reportViewTouch(View paramView, MotionEvent paramMotionEvent) {
        if (!isEnabled() ) {
            return;
        }
        if (paramView == null) {
            return;
        }
        String viewName = ViewNameUtil.viewName(paramView);

        pipeline5.trackAction(viewName,"click");
    }


    @Override
    public void uninstall(ReportConfig paramRISConfig) {
        instance = null;
    }

    @Override
    public void install(ReportConfig paramRISConfig) {
        instance = this;
    }

    @Override
    public String getKey() {
        return "action";
    }

    @Override
    public String getServiceName() {
        return "action";
    }

    public static void startAction(String actionName, String actionType) {
        if (instance == null) {
            return;
        }
        instance.startActionSpan(actionName, actionType, false, null);
    }

    public final void startActionSpan(String actionName, String actionType, boolean isCustom, HashMap<String, Object> properties) {
        if (!isEnabled() ) {
            return;
        }

        String viewId = ViewInfo.viewId;
        String viewName = ViewInfo.viewName;
        String sessionId = SessionManager.sessionId;
        Logger.debug(TAG, "Start action span, view id: %s, view name: %s, session id: %s", viewId, viewName, sessionId);

        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("timestamp", TimeSource.now());
        attributes.put("session.id", sessionId);
        attributes.put("view.id", viewId);
        attributes.put("view.name", viewName);
        attributes.put("action.type", actionType);
        attributes.put("action.name", actionName);
        attributes.put("action.is_custom", isCustom);
        if (properties != null) {
            attributes.put("properties", JsonUtil.toJson(properties));
        }
        attributes.put("event_type", "action");
        OtelManager.recordEvent(actionName, attributes);
    }


}
