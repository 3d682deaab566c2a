/*
 * Obtains a push registration token for this device and reports registration changes to the
 * ElbeLor singleton and to one static listener. initGCM stores the sender id and calls register
 * only when Google Play Services are available. register first asks InstanceID for a token through
 * reflection and falls back to GoogleCloudMessaging.register when that yields null. unregister
 * mirrors this with deleteToken and GoogleCloudMessaging.unregister, reusing the stored sender id,
 * so it expects initGCM to have run first. All state is static and shared by every caller.
 */
package com.elbelor.sdk.push;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elbelor.sdk.IdentifierManager;
import com.elbelor.sdk.ElbeLor;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PushManager {

    private static final String TAG = PushManager.class.getSimpleName();

    /**
     * Last token from register; it stays null or empty when neither attempt produced one, and
     * unregister leaves it unchanged.
     */
    private static String registrationId;
    /**
     * initGCM stores this before the Play Services check, so it is kept even when registration is
     * skipped; unregister reads it from here.
     */
    private static String senderId;
    /**
     * One listener for the whole process; setListener replaces any previous one, and null turns
     * every callback into a no-op.
     */
    private static OnHandleListener listener;
    private static boolean showingNotificationEnabled = true;

    public static void setListener(OnHandleListener l) {
        listener = l;
    }

    public static void initGCM(Context context, String senderId) {
        PushManager.senderId = senderId;
        // Without Play Services nothing happens: no token is requested, ElbeLor is not told and
        // OnRegistered does not fire.
        if ( IdentifierManager.getInstance().isGooglePlayServicesAvailable() ) {
            register(context);
        }
    }

    /**
     * Calls InstanceID.getInstance and getToken(senderId, scope) through reflection, so the class
     * is looked up at run time. Any failure is swallowed and yields null, which sends register to
     * its fallback: a missing class or member, or a call that throws.
     */
    private static String getTokenWithInstanceID(Context context, String sId) {
        String token = null;
        try {
            Class InstanceID = Class.forName("com.google.android.gms.iid.InstanceID");
            Method getInstanceMethod = InstanceID.getDeclaredMethod("getInstance", Context.class);
            Object instanceID = getInstanceMethod.invoke(null, context);
            if ( instanceID == null ) {
                token = null;
            } else {
                Method getTokenMethod = InstanceID.getDeclaredMethod("getToken", String.class, String.class);

                Class cloudMessaging = Class.forName("com.google.android.gms.gcm.GoogleCloudMessaging");
                Field instanceIdScopeField = cloudMessaging.getDeclaredField("INSTANCE_ID_SCOPE");
                // INSTANCE_ID_SCOPE is static, hence the null receiver; a null scope also ends in
                // a null token.
                String scope = (String)instanceIdScopeField.get(null);
                if ( scope == null ) {
                    token = null;
                } else {
                    token = (String)getTokenMethod.invoke(instanceID, sId, scope);
                }
            }
        } catch (Exception e) {
            /* reflection error NOP */
        }

        return token;
    }

    private static void register(Context context) {
        try {
            registrationId = getTokenWithInstanceID(context, senderId);
            // Only a null result from the reflective path reaches the fallback; an empty string is
            // kept as it is.
            if ( registrationId == null ) {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                if ( gcm != null ) {
                    registrationId = gcm.register(senderId);
                }
            }

            String msg = "Device registered, registration ID=" + registrationId;

            if ( StringUtils.isEmpty(registrationId) ) {
                msg += " , registration ID is empty.";
            }

            VPLog.i(TAG, msg);
        } catch(IOException ex) {
            // An IOException from the fallback escapes unchecked, so neither ElbeLor nor the
            // listener is notified for that attempt.
            throw new RuntimeException(ex);
        }

        // Only a non-empty id is sent to ElbeLor, but OnRegistered still fires when the id is
        // null or empty.
        if (StringUtils.isNotEmpty(registrationId)) {
            ElbeLor.getInstance().registerPushToken(registrationId);
        }

        if(listener != null) {
            listener.OnRegistered();
        }
    }

    /**
     * Uses the same reflective lookup as getTokenWithInstanceID. Returns true only when
     * deleteToken was invoked without throwing, and false for a null instance, a null scope or any
     * exception.
     */
    private static boolean deleteTokenWithInstanceID(Context context, String sId) {
        boolean result = false;
        try {
            Class InstanceID = Class.forName("com.google.android.gms.iid.InstanceID");
            Method getInstanceMethod = InstanceID.getDeclaredMethod("getInstance", Context.class);
            Object instanceID = getInstanceMethod.invoke(null, context);
            if ( instanceID == null ) {
                result = false;
            } else {
                Method deleteTokenMethod = InstanceID.getDeclaredMethod("deleteToken", String.class, String.class);

                Class cloudMessaging = Class.forName("com.google.android.gms.gcm.GoogleCloudMessaging");
                Field instanceIdScopeField = cloudMessaging.getDeclaredField("INSTANCE_ID_SCOPE");
                String scope = (String)instanceIdScopeField.get(null);
                if ( scope == null ) {
                    result = false;
                } else {
                    deleteTokenMethod.invoke(instanceID, sId, scope);
                    result = true;
                }
            }
        } catch (Exception e) {
            /* reflection error NOP */
        }

        return result;
    }

    public static void unregister(Context context) {
        try {
            boolean isDeleted = deleteTokenWithInstanceID(context, senderId);
            // Any false result, including a reflection failure, triggers the GoogleCloudMessaging
            // unregister call instead.
            if ( ! isDeleted ) {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                if ( gcm != null ) {
                    gcm.unregister();
                }
            }
            String msg = "Device unregistered.";
            VPLog.i(TAG, msg);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Runs after either path completes, whether or not a token was ever registered; an
        // IOException above skips this and OnUnregistered.
        ElbeLor.getInstance().unregisterPushToken();

        if(listener != null) {
            listener.OnUnregistered();
        }
    }

    public static void setShowingNotificationEnabled(boolean enabled) {
        PushManager.showingNotificationEnabled = enabled;
    }

    public static boolean getShowingNotificationEnabled() {
        return PushManager.showingNotificationEnabled;
    }

    /**
     * This method and the next two forward events to the listener and do nothing when none is set.
     */
    public static void callOnDeletedMessages() {
        if(listener != null) {
            listener.OnDeletedMessages();
        }
    }

    public static void callOnSendError() {
        if(listener != null) {
            listener.OnSendError();
        }
    }

    public static void callOnMessage(String message) {
        if(listener != null) {
            listener.OnMessage(message);
        }
    }

    public interface OnHandleListener {
        public void OnRegistered();

        public void OnUnregistered();

        public void OnDeletedMessages();

        public void OnSendError();

        public void OnMessage(String message);
    }
}
