/*
 * Builds one profile from flat settings keys: handleProperty drops the profile key, picks the
 * name, the endpoint template or a numbered service by the second path part, and hands the rest of
 * the path to ProfileEndpointTemplate or ProfileService, which fill numbered ProfileParameter
 * objects. Numbered children live in TreeMaps filled through getOrCreate, so they come out in
 * numeric index order. A key that no level accepts raises ManifestException.
 */
package com.ca.cdd.plugins.shared.profiles;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * One profile of the settings properties: its name, its endpoint template and its services, each filed from
 * a key such as {@code <profile key>.<index>.services.<index>.task_input_parameters.<index>.display_name}.
 */
public class Profile {

    private final int index;

    private String name;

    private ProfileEndpointTemplate endpointTemplate;

    private final Map<Integer, ProfileService> services = new TreeMap<>();

    public Profile(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public ProfileEndpointTemplate getEndpointTemplate() {
        return endpointTemplate;
    }

    /**
     * The name must match exactly but the type ignores case; the first match in index order wins,
     * and null means none.
     */
    public ProfileService getServiceByNameAndType(String uniqueId, String type) {
        return services.values().stream()
                .filter(service -> StringUtils.equals(service.getName(), uniqueId) && StringUtils.equalsIgnoreCase(service.getType(), type))
                .findFirst().orElse(null);
    }

    public ProfileService getServiceByUrl(String url) {
        return services.values().stream().filter(service -> StringUtils.equals(service.getUrl(), url)).findFirst().orElse(null);
    }

    /**
     * Files one settings property, whose key starts with the profile key and this profile's index, into this profile.
     */
    public void handleProperty(String key, String value, String profileKey) {
        // For key p.2.services.1.name with profile key p this gives [2, services, 1, name];
        // path[0], the profile index, is not checked here.
        String[] path = StringUtils.split(key.substring(profileKey.length() + 1), '.');
        boolean handled = false;
        if (path.length == 2 && "name".equals(path[1])) {
            name = value;
            handled = true;
        } else if (path.length > 2 && "endpoint_template".equals(path[1])) {
            if (endpointTemplate == null) {
                endpointTemplate = new ProfileEndpointTemplate();
            }
            handled = endpointTemplate.handleProperty(Arrays.copyOfRange(path, 2, path.length), value);
        } else if (path.length > 3 && "services".equals(path[1])) {
            handled = getOrCreate(services, path[2], ProfileService::new).handleProperty(Arrays.copyOfRange(path, 3, path.length), value);
        }
        if (!handled) {
            throw new ManifestException(String.format("Unknown profile property found in settings properties: [%s]", key));
        }
    }

    /**
     * isNumeric rejects signs and empty parts, so -1 raises ManifestException, but an index too
     * large for an int makes parseInt throw NumberFormatException instead.
     */
    static <T> T getOrCreate(Map<Integer, T> items, String index, Supplier<T> creator) {
        if (!StringUtils.isNumeric(index)) {
            throw new ManifestException(String.format("Invalid index found in settings properties: [%s]", index));
        }
        return items.computeIfAbsent(Integer.parseInt(index), i -> creator.get());
    }

    @Override
    public String toString() {
        return String.format("%d: %s", index, name);
    }
}
