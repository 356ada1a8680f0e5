/*
 * Clears the app's process-wide static state before each test's application is created, using a
 * Robolectric test-environment plugin. The setup hook first resets all loopers and then calls
 * reset. reset uses reflection to null named static fields, empty static collections in place, and
 * put newly constructed instances into two fields. Every field name must exist on its class. A
 * missing one throws a reflective exception, which the hook wraps so setup fails.
 */
package com.lornetra.talriLia;

import com.dalretec.msso.smc.Commands;
import com.dalretec.msso.smc.Manager;
import com.lornetra.talriLia.appointment.AppointmentSettingHelper;
import com.lornetra.talriLia.connect.TalriliaConnectCore;
import com.lornetra.talriLia.my.MyTalriliaCore;
import com.lornetra.talriLia.newsAlerts.service.NewsAlertsDbManager;
import com.lornetra.talriLia.my.MyTalriliaQueueManager;
import com.lornetra.talriLia.my.SynchronizedDocumentDatabase;
import com.talrilia.auth.AuthCore;
import com.talrilia.network.NetworkSession;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowPausedLooper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/**
 * Robolectric makes a new application for every test in one JVM, while Android makes one per
 * process: before each test's application is created, the app's process-wide singletons are
 * cleared, as a new process would have them.
 */
public class NewProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        // what the last test's own threads posted after it ended belongs to that process, not this one
        ShadowPausedLooper.resetLoopers();
        try {
            reset();
        } catch (ReflectiveOperationException e) {
            // The hook cannot throw checked exceptions, so a wrong field name surfaces as an
            // IllegalStateException that stops the test.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Public and static, so a test can call it directly as well as through the plugin.
     */
    public static void reset() throws ReflectiveOperationException {
        setStatic(AppointmentSettingHelper.class, "mInstance", null);
        setStatic(AuthCore.class, "instance", null);
        setStatic(NetworkSession.class, "instance", null);
        setStatic(TalriliaConnectCore.class, "sInstance", null);
        setStatic(NewsAlertsDbManager.class, "sNewsAlertsDbManager", null);
        // under the lock initializeInstance takes, so a last test's thread can't set one of the pair in between
        synchronized (SynchronizedDocumentDatabase.class) {
            setStatic(SynchronizedDocumentDatabase.class, "sDatabaseManager", null);
            setStatic(SynchronizedDocumentDatabase.class, "sOpenHelper", null);
        }
        setStatic(MyTalriliaCore.class, "sInstance", null);
        setStatic(MyTalriliaQueueManager.class, "sRunningTask", null);
        ((Collection<?>) getStatic(MyTalriliaQueueManager.class, "sQueue")).clear();
        // the co-brand fetchers each member's first asker made
        ((Map<?, ?>) getStatic(CoBrand.class, "sInstanceMap")).clear();
        // These two fields get a new instance instead of null, so they are never left empty
        // between tests.
        setStatic(Manager.class, "instance", fresh(Manager.class));
        setStatic(Commands.class, "instance", fresh(Commands.class));
    }

    private static Object fresh(Class<?> type) throws ReflectiveOperationException {
        Constructor<?> constructor = type.getDeclaredConstructor();
        // Allows a private no-argument constructor to be used. A class without one makes
        // getDeclaredConstructor throw.
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static Object getStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target works because only static fields are read here.
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The value must be assignable to the field's type, and a static final field would refuse
        // the write even after setAccessible.
        field.set(null, value);
    }
}
