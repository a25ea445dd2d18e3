// Stand-in for the maker's aurora entity facades (not available here): reads the reference data the facades
// look their answers up in, from the classpath file aurora/reference-data.properties (its format is
// described at its top), and keeps the invariant entities built from it.
package com.quanora.aurora.entity.manager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

final class ReferenceData {
    private static final String RESOURCE = "/aurora/reference-data.properties";

    private static Properties data;
    /** Entities that never change, by entry key, so each lookup gives the same instance. */
    private static final Map<String, Object> invariants = new HashMap<String, Object>();

    /** The fields of entry key (its value split at '|'), or null when there is no such entry. */
    static synchronized String[] row(String key) {
        if (data == null) {
            data = new Properties();
            try (InputStream in = ReferenceData.class.getResourceAsStream(RESOURCE)) {
                data.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read " + RESOURCE, e);
            }
        }
        String value = data.getProperty(key);
        return value == null ? null : value.split("\\|", -1);
    }

    /** The rows prefix.1, prefix.2, ... up to the first missing number. */
    static List<String[]> rows(String prefix) {
        List<String[]> rows = new ArrayList<String[]>();
        for (int i = 1; row(prefix + "." + i) != null; i++) {
            rows.add(row(prefix + "." + i));
        }
        return rows;
    }

    /** The entity kept for key, made by maker on first use (a null result is not kept). */
    @SuppressWarnings("unchecked")
    static synchronized <T> T invariant(String key, Supplier<T> maker) {
        T entity = (T) invariants.get(key);
        if (entity == null) {
            entity = maker.get();
            invariants.put(key, entity);
        }
        return entity;
    }
}
