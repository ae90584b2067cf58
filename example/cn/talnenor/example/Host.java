// Stand-in for the APICloud host program: starts the app, opens the page and calls the modules as the host does.
package cn.talnenor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The host's part, under Robolectric (use from a Robolectric test or from {@link Runner}):
 * <ul>
 * <li>{@link #start()}: the manifest's application meta-data into ApplicationInfo.metaData, each
 * application delegate of src/main/module.json gets onApplicationCreate(application, appInfo),
 * UZUtility's base context is set, one Activity is opened as the page; module instances are new
 * (one per module name, made on first call).</li>
 * <li>{@link #call(String, String, String)}: calls jsmethod_&lt;method&gt; (or jsmethod_&lt;method&gt;_sync)
 * of the module with a UZModuleContext holding the JSON args; see {@link Call}.</li>
 * <li>{@link #idle(long)}: runs the main looper (PAUSED mode) for ms of real time, advancing the clock.</li>
 * <li>Activity results, as APICloud's host hands them back: {@link #launchStartedActivity()} takes the
 * activity the page last started for result (e.g. via UZModule.startActivityForResult) and really runs it
 * (Robolectric.buildActivity(cls, intent).setup()); an area action may then act on
 * {@link #launched()} (fill a form, call finish...); {@link #deliverResult()} reads the activity's
 * result code and data and hands them to UZModule.deliverActivityResult(requestCode, code, data); when
 * no module asked for that request code through UZModule (the page Activity itself started it), every
 * module of the page gets onActivityResult, as the page's result.</li>
 * </ul>
 */
public class Host {

    public static final String MODULE_JSON = "src/main/module.json";
    public static final String MANIFEST = "src/main/AndroidManifest.xml";
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private static Activity page;
    private static UZWebView webView;
    private static final Map<String, String> moduleClasses = new LinkedHashMap<>();
    private static final Map<String, UZModule> modules = new LinkedHashMap<>();
    private static Launched launched;

    /** One script call: its return value or exception, and its success callbacks as they arrive. */
    public static class Call {
        /** The returned ModuleResult's value; null for a void jsmethod. */
        public Object result;
        /** True when the jsmethod returned a ModuleResult. */
        public boolean returned;
        /** What the jsmethod threw (the cause, not the reflection wrapper). */
        public Throwable error;
        /** Every success JSON of this call, in order of arrival (thread-safe). */
        public final List<JSONObject> callbacks = new CopyOnWriteArrayList<>();
        /** The context handed to the module (its args and callback). */
        public UZModuleContext context;

        /** Runs the main looper until a callback of this call matches p; null on timeout. */
        public JSONObject await(Predicate<JSONObject> p, long timeoutMs) {
            long end = System.currentTimeMillis() + timeoutMs;
            while (true) {
                for (JSONObject json : callbacks) {
                    if (p.test(json)) {
                        return json;
                    }
                }
                if (System.currentTimeMillis() >= end) {
                    return null;
                }
                step();
            }
        }

        /** The first callback that arrives within timeoutMs; null on timeout. */
        public JSONObject await(long timeoutMs) {
            return await(json -> true, timeoutMs);
        }
    }

    /** An activity the page started for result, running. */
    public static class Launched {
        public final int requestCode;
        public final Intent intent;
        public final ActivityController<? extends Activity> controller;

        Launched(int requestCode, Intent intent, ActivityController<? extends Activity> controller) {
            this.requestCode = requestCode;
            this.intent = intent;
            this.controller = controller;
        }

        public Activity activity() {
            return controller.get();
        }
    }

    /** Starts the app as the host does and opens the page; returns the page Activity. */
    public static Activity start() {
        try {
            return open();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("host start failed", e);
        }
    }

    private static Activity open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        putMetaData(app);
        modules.clear();
        moduleClasses.clear();
        launched = null;
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(MODULE_JSON).toPath()),
                StandardCharsets.UTF_8));
        JSONArray list = json.getJSONArray("modules");
        for (int i = 0; i < list.length(); i++) {
            JSONObject m = list.getJSONObject(i);
            moduleClasses.put(m.getString("name"), m.getString("class"));
        }
        UZUtility.setBaseContext(app);
        JSONArray delegates = json.getJSONArray("delegates");
        AppInfo appInfo = new AppInfo();
        for (int i = 0; i < delegates.length(); i++) {
            ApplicationDelegate delegate = (ApplicationDelegate) Class.forName(delegates.getString(i))
                    .getDeclaredConstructor().newInstance();
            delegate.onApplicationCreate(app, appInfo);
        }
        page = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new UZWebView(page);
        return page;
    }

    /** The page Activity of the last start(). */
    public static Activity page() {
        return page;
    }

    /** The module instance for a name (made on first use, one per name per start()). */
    public static UZModule module(String name) throws Exception {
        UZModule module = modules.get(name);
        if (module == null) {
            String cls = moduleClasses.get(name);
            if (cls == null) {
                throw new IllegalArgumentException("no module " + name + " in " + MODULE_JSON);
            }
            module = (UZModule) Class.forName(cls).getConstructor(UZWebView.class).newInstance(webView);
            modules.put(name, module);
        }
        return module;
    }

    /** Calls module.method with the JSON args (null or empty: {}), as the script does. */
    public static Call call(String module, String method, String jsonArgs) {
        return call(module, method, jsonArgs, null);
    }

    /** As call(module, method, jsonArgs); onCallback also gets each success JSON when it arrives. */
    public static Call call(String module, String method, String jsonArgs, Consumer<JSONObject> onCallback) {
        final Call call = new Call();
        try {
            JSONObject args = jsonArgs == null || jsonArgs.trim().isEmpty()
                    ? new JSONObject() : new JSONObject(jsonArgs);
            UZModule target = module(module);
            Method m = find(target.getClass(), "jsmethod_" + method);
            if (m == null) {
                m = find(target.getClass(), "jsmethod_" + method + "_sync");
            }
            if (m == null) {
                throw new NoSuchMethodException(module + ".jsmethod_" + method);
            }
            call.context = new UZModuleContext(args, page, json -> {
                call.callbacks.add(json);
                if (onCallback != null) {
                    onCallback.accept(json);
                }
            });
            Object ret = m.invoke(target, call.context);
            if (ret instanceof ModuleResult) {
                call.returned = true;
                call.result = ((ModuleResult) ret).getValue();
            }
        } catch (InvocationTargetException e) {
            call.error = e.getCause();
        } catch (Throwable e) {
            call.error = e;
        }
        return call;
    }

    private static Method find(Class<?> cls, String name) {
        try {
            return cls.getMethod(name, UZModuleContext.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** Runs the main looper for ms of real time (background threads work meanwhile). */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    private static long lastStep;

    /** One round: runs what is due on the main looper, advancing its clock by the real time passed. */
    static void step() {
        long now = System.currentTimeMillis();
        long passed = lastStep == 0 ? 0 : Math.max(0, Math.min(now - lastStep, 1000));
        lastStep = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(passed));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Takes the activity the page last started for result and runs it (create, start, resume);
     * returns it, or throws when the page started none.
     */
    public static Launched launchStartedActivity() throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        if (started == null) {
            throw new IllegalStateException("the page started no activity for result");
        }
        if (started.intent.getComponent() == null) {
            throw new IllegalStateException("no activity class in " + started.intent);
        }
        Class<? extends Activity> cls = Class.forName(started.intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        launched = new Launched(started.requestCode, started.intent,
                Robolectric.buildActivity(cls, started.intent).setup());
        return launched;
    }

    /** The activity of the last launchStartedActivity() whose result is not yet delivered; null if none. */
    public static Launched launched() {
        return launched;
    }

    /** Hands the launched activity's result code and data back to the module, as the host does. */
    public static void deliverResult() throws Exception {
        Launched l = launched;
        if (l == null) {
            throw new IllegalStateException("no launched activity");
        }
        launched = null;
        deliverResult(l.activity(), l.requestCode);
    }

    /** Hands an activity's result code and data for requestCode back to the module that asked for it. */
    public static void deliverResult(Activity activity, int requestCode) {
        ShadowActivity shadow = shadowOf(activity);
        int code = shadow.getResultCode();
        Intent data = shadow.getResultIntent();
        if (!UZModule.deliverActivityResult(requestCode, code, data)) {
            for (UZModule module : modules.values()) {
                module.onActivityResult(requestCode, code, data);
            }
        }
        step();
    }

    /** The Android system's part: the manifest's application meta-data into the app's ApplicationInfo. */
    private static void putMetaData(Application app) throws Exception {
        Bundle metaData = new Bundle();
        NodeList applications = parse().getElementsByTagName("application");
        if (applications.getLength() > 0) {
            NodeList items = ((Element) applications.item(0)).getElementsByTagName("meta-data");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                String name = item.getAttributeNS(ANDROID_NS, "name");
                String value = item.getAttributeNS(ANDROID_NS, "value");
                // typed as Android's manifest parser types a value
                if ("true".equals(value) || "false".equals(value)) {
                    metaData.putBoolean(name, Boolean.parseBoolean(value));
                } else if (value.matches("-?[0-9]{1,9}")) {
                    metaData.putInt(name, Integer.parseInt(value));
                } else {
                    metaData.putString(name, value);
                }
            }
        }
        app.getApplicationInfo().metaData = metaData;
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        if (info != null && info.applicationInfo != null) {
            info.applicationInfo.metaData = new Bundle(metaData);
        }
    }

    private static org.w3c.dom.Document parse() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new File(MANIFEST));
    }
}
