// Stand-in for the outside name-matching library's parameter profiles and universes.
package com.dorrolia.names.parameters.internal;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.rosette.RosetteRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

/**
 * One profile of one universe. The base universe is parameters.properties in the BT root, with the
 * same file under the overlay root laid over it; named universes come from the registered hook.
 */
public final class ParameterProfile {
    public static final String DEFAULT_PROFILE = "default";
    private static final String PARAMETERS_FILE = "parameters.properties";
    private static final Map<Class<?>, StaticParameterSet> STATIC_SETS = new ConcurrentHashMap<>();
    private static volatile ParameterUniverse base;
    private static volatile Map<String, ParameterUniverse> universes = Map.of();
    private static volatile Supplier<Collection<ParameterInstanceSetting>> hook;
    private static final ReentrantLock RELOAD = new ReentrantLock();

    private final ParameterUniverse universe;
    private final String profile;

    public ParameterProfile(ParameterUniverse universe, String profile) {
        this.universe = universe == null ? baseUniverse() : universe;
        this.profile = profile;
    }

    public static ParameterProfile defaultProfile() {
        return new ParameterProfile(baseUniverse(), DEFAULT_PROFILE);
    }

    /**
     * The value of the parameter in this profile; an unknown parameter is an error.
     */
    public String get(String name) {
        String value = universe.get(profile, name);
        if (value == null) {
            throw new RosetteRuntimeException("Parameter not set: " + name);
        }
        return value.trim();
    }

    public double getDouble(String name) {
        return Double.parseDouble(get(name));
    }

    public static synchronized ParameterUniverse baseUniverse() {
        if (base == null) {
            Map<String, String> settings = new HashMap<>();
            read(new File(Pathnames.getBTRootDirectory(), PARAMETERS_FILE), settings);
            Map<String, String> overlay = new HashMap<>();
            read(Pathnames.dataFile(PARAMETERS_FILE), overlay);
            for (Map.Entry<String, String> entry : overlay.entrySet()) {
                if (!settings.containsKey(entry.getKey().substring(entry.getKey().lastIndexOf('.') + 1))) {
                    throw new RosetteRuntimeException("Unknown parameter in overlay: " + entry.getKey());
                }
            }
            settings.putAll(overlay);
            base = new ParameterUniverse(null, null, settings);
        }
        return base;
    }

    private static void read(File file, Map<String, String> settings) {
        if (!file.exists()) {
            return;
        }
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            properties.load(in);
        } catch (IOException e) {
            throw new RosetteRuntimeException("Cannot read " + file, e);
        }
        properties.forEach((k, v) -> settings.put(k.toString(), v.toString()));
    }

    static boolean isKnown(String name) {
        return baseUniverse().getSettings().containsKey(name);
    }

    @SuppressWarnings("unchecked")
    public static <T extends StaticParameterSet> T getStaticParameterSet(Class<T> type) {
        return (T) STATIC_SETS.computeIfAbsent(type, t -> {
            try {
                StaticParameterSet set = type.getDeclaredConstructor().newInstance();
                set.setUp();
                return set;
            } catch (ReflectiveOperationException e) {
                throw new RosetteRuntimeException("Cannot create " + type, e);
            }
        });
    }

    /**
     * An unnamed universe over the base one, for one caller until it frees it.
     */
    public static ParameterUniverse allocateSettingUniverse(Collection<ParameterInstanceSetting> settings)
            throws ParameterException {
        return new ParameterUniverse(null, baseUniverse(), ParameterUtils.settingsToMap(settings));
    }

    public static void freeSettingUniverse(ParameterUniverse universe) {
        // An allocated universe is not registered anywhere, so there is nothing to release.
    }

    /**
     * The settings of the base universe; with profiles, the profile settings too.
     */
    public static List<ParameterInstanceSetting> getAllSettings(boolean withProfiles, boolean withUniverses) {
        List<ParameterInstanceSetting> settings = new ArrayList<>();
        for (Map.Entry<String, String> entry : baseUniverse().getSettings().entrySet()) {
            int dot = entry.getKey().lastIndexOf('.');
            if (dot < 0 || withProfiles) {
                settings.add(new ParameterInstanceSetting(dot < 0 ? null : entry.getKey().substring(0, dot),
                        entry.getKey().substring(dot + 1), entry.getValue()));
            }
        }
        if (withUniverses) {
            for (ParameterUniverse universe : getUniverses().values()) {
                universe.getSettings().forEach((k, v) -> settings.add(new ParameterInstanceSetting(universe.getName(), k, v)));
            }
        }
        return settings;
    }

    /**
     * Named universes are read from the hook's settings, whose profiles are "universe/profile".
     */
    public static void setParameterHook(Supplier<Collection<ParameterInstanceSetting>> parameterHook) {
        hook = parameterHook;
    }

    /**
     * The named universe, or null when no universe has that name.
     */
    public static ParameterUniverse getUniverse(String name) {
        return name == null ? null : getUniverses().get(name);
    }

    /**
     * One caller at a time asks the hook, which may wait on a search; a caller arriving meanwhile
     * gets the universes as they are rather than waiting (a search thread waiting here could hold
     * the thread that search needs).
     */
    private static Map<String, ParameterUniverse> getUniverses() {
        if (hook == null || !RELOAD.tryLock()) {
            return universes;
        }
        try {
            return readUniverses();
        } finally {
            RELOAD.unlock();
        }
    }

    private static Map<String, ParameterUniverse> readUniverses() {
        Collection<ParameterInstanceSetting> settings = hook == null ? null : hook.get();
        if (settings != null) {
            Map<String, Map<String, String>> byUniverse = new HashMap<>();
            for (ParameterInstanceSetting setting : settings) {
                String[] universeAndProfile = String.valueOf(setting.profile()).split("/", 2);
                String profile = universeAndProfile.length < 2 || DEFAULT_PROFILE.equals(universeAndProfile[1])
                        ? "" : universeAndProfile[1] + ".";
                byUniverse.computeIfAbsent(universeAndProfile[0], u -> new HashMap<>())
                        .put(profile + setting.name(), setting.value());
            }
            Map<String, ParameterUniverse> named = new HashMap<>();
            byUniverse.forEach((name, values) -> named.put(name, new ParameterUniverse(name, baseUniverse(), values)));
            universes = named;
        }
        return universes;
    }
}
