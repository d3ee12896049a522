// Stand-in for NeoForge's ModContainer (the loader is the host, not served here): a loaded mod's id
// and the extension points it registers.
package net.neoforged.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ModContainer {
    private final String modId;
    private final Map<Class<?>, Object> extensions = new ConcurrentHashMap<>();

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }

    /**
     * Any type is accepted as a point here, where NeoForge bounds it to IExtensionPoint.
     */
    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensions.put(point, extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensions.get(point)));
    }
}
