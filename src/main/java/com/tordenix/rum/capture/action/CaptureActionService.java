/*
 * Turns UI interaction callbacks into "click" action events: view clicks, radio checks, dialog
 * buttons, list and child items, menu items, touches and plain strings. Static hooks forward each
 * callback to the single registered instance, which applies the isEnabled check and null
 * filtering, derives a name through ViewNameUtil, and passes it to its CaptureActionPipeline. The
 * constructor and install set the shared instance and uninstall clears it, so every hook does
 * nothing while no instance is registered. startAction and startActionSpan record an action
 * directly, adding the session id and optional JSON properties.
 */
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
    /**
     * The constructor casts the supplied pipeline to this type, so passing any other
     * ICapturePipeline throws ClassCastException during construction.
     */
    public final CaptureActionPipeline actionPipeline;
    /**
     * This is the shared target of every static hook, and whichever instance was constructed or
     * installed last receives all callbacks.
     */
    public static CaptureActionService instance;

    public CaptureActionService(Options options, OtelManager otelManager, ICapturePipeline<?> pipeline) {
        super(options, otelManager, pipeline);
        this.actionPipeline = (CaptureActionPipeline) pipeline;

        instance = this;
    }

    public static CaptureActionService createInstance(Options options,
                                                                  OtelManager otelManager) {

        // Pairing the service with a new CaptureActionPipeline satisfies the cast in the
        // constructor.
        return new CaptureActionService(options, otelManager, new CaptureActionPipeline(options, otelManager));
    }

    /**
     * Every static hook follows this pattern: return when no instance is registered, otherwise
     * delegate to the matching instance method.
     */
    public static void onViewClick(View view) {
        if (instance == null) {
            return;
        }
        instance.reportViewClick(view);
    }

    public static void onRadioGroupChecked(RadioGroup radioGroup, int checkedId) {
        if (instance == null) {
            return;
        }
        instance.reportRadioClick(radioGroup,checkedId);
    }

    public static void onDialogClick(DialogInterface dialogInterface, int which) {
        if (instance == null) {
            return;
        }
        instance.reportDialogClick( dialogInterface,  which);
    }

    public static void onItemClick(AdapterView<?> adapterView, View view, int position) {
        if (instance == null) {
            return;
        }
        instance.reportItemClick(adapterView,view,position);
    }

    public static void onStringClick(String actionName) {
        if (instance == null) {
            return;
        }
        instance.reportStringClick(actionName);
    }

    public static void onChildClick(ExpandableListView listView, View view, int groupPosition, int childPosition) {
        if (instance == null) {
            return;
        }
        instance.reportChildClick(listView,view,groupPosition,childPosition);
    }

    public static void onMenuItemClick(MenuItem menuItem) {
        if (instance == null) {
            return;
        }
        instance.reportMenuClick( menuItem);
    }

    public static void onViewTouch(View view, MotionEvent motionEvent) {
        if (instance == null) {
            return;
        }
        instance.reportViewTouch( view, motionEvent);
    }


    public final void reportViewClick(View view) {
        if (!isEnabled() ) {
            return;
        }
        if (view == null) {
            return;
        }
        // A click is dropped unless the view is in the pressed state at the moment it is reported.
        if (!view.isPressed()) {
            return;
        }
        actionPipeline.trackAction(ViewNameUtil.viewName(view),"click");
    }

    public final void reportRadioClick(RadioGroup radioGroup, int checkedId) {
        if (!isEnabled() ) {
            return;
        }
        if (radioGroup == null) {
            return;
        }
        // checkedId is ignored because the name comes from the group, so every change of selection
        // records the same group name.
        actionPipeline.trackAction(ViewNameUtil.viewName(radioGroup),"click");
    }

    public final void reportDialogClick(DialogInterface dialogInterface, int which) {
        // Only DialogInterface objects that are real Dialog instances are recorded, and the button
        // index feeds into dialogName.
        if (!isEnabled() || !(dialogInterface instanceof Dialog)) {
            return;
        }
        Dialog dialog = (Dialog)dialogInterface;
        actionPipeline.trackAction(ViewNameUtil.dialogName(dialog, which),"click");
    }

    public final void reportItemClick(AdapterView<?> adapterView, View view, int position) {
        if (!isEnabled() ) {
            return;
        }
        if (view == null) {
            return;
        }
        // The name comes from the clicked row view, and adapterView and position have no effect on
        // the event.
        actionPipeline.trackAction(ViewNameUtil.viewName(view),"click");
    }

    public final void reportStringClick(String actionName) {
        if (!isEnabled() ) {
            return;
        }

        // No null check is made here, so actionName goes straight through and becomes the event
        // name.
        actionPipeline.trackAction(actionName,"click");
    }

    public final void reportChildClick(ExpandableListView listView, View view, int groupPosition, int childPosition) {
        if (!isEnabled() ) {
            return;
        }
        if (view == null) {
            return;
        }
         // groupPosition and childPosition are not used in the name.
         String viewName = ViewNameUtil.viewName(view);
        actionPipeline.trackAction(viewName,"click");
    }

    public final void reportMenuClick(MenuItem menuItem) {
        if (!isEnabled() ) {
            return;
        }
        if (menuItem == null) {
            return;
        }
        String viewName = ViewNameUtil.menuItemName(menuItem);
        actionPipeline.trackAction(viewName,"click");
    }

    public final void reportViewTouch(View view, MotionEvent motionEvent) {
        if (!isEnabled() ) {
            return;
        }
        if (view == null) {
            return;
        }
        String viewName = ViewNameUtil.viewName(view);

        // motionEvent is not inspected, so each touch delivered here is recorded as one "click"
        // action.
        actionPipeline.trackAction(viewName,"click");
    }


    @Override
    public void uninstall(ReportConfig config) {
        // Clearing the instance makes every static hook a no-op, although the object still records
        // when its methods are called directly.
        instance = null;
    }

    @Override
    public void install(ReportConfig config) {
        // Registers this object again as the target of the static hooks after an earlier
        // uninstall.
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
        // The static path always records a non-custom action with no properties.
        instance.startActionSpan(actionName, actionType, false, null);
    }

    public final void startActionSpan(String actionName, String actionType, boolean isCustom, HashMap<String, Object> properties) {
        if (!isEnabled() ) {
            return;
        }

        // The ViewInfo and SessionManager fields are read directly at call time, whereas
        // recordAction goes through the ViewInfo getters.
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
        // The properties map is serialised into one JSON string under a single key, and a null map
        // leaves the key out.
        if (properties != null) {
            attributes.put("properties", JsonUtil.toJson(properties));
        }
        attributes.put("event_type", "action");
        // Compared with the pipeline path, this event also carries session.id and honours
        // isCustom.
        OtelManager.recordEvent(actionName, attributes);
    }


}
