/* Stand-in internals for the host platform's metadata service: reads every metadata/*.json schema file on the
 * classpath into entity types (entity key -> {"name", "fields"}; see the team contract for the format). */
package kd.bos.mem;

import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

public final class Meta {

    private static final class Holder {
        static final Map<String, MainEntityType> TYPES = load();
    }

    private Meta() {
    }

    /** The entity type, looked up case-insensitively; unknown entities throw. */
    public static MainEntityType entity(String name) {
        MainEntityType type = find(name);
        if (type == null) {
            throw new KDBizException("Entity not found in the schema: " + name);
        }
        return type;
    }

    /** The entity type, or null. */
    public static MainEntityType find(String name) {
        return name == null ? null : Holder.TYPES.get(name.toLowerCase());
    }

    /** The property of a type (case-insensitive), or null. */
    public static Field field(DynamicObjectType type, String name) {
        return (Field) type.getProperties().get(name);
    }

    /** The property of a type; unknown names throw. */
    public static Field require(DynamicObjectType type, String name) {
        Field f = field(type, name);
        if (f == null) {
            throw new KDBizException("Property '" + name + "' not found in '" + type.getName() + "'");
        }
        return f;
    }

    /** Adds a property to a type (its slot index is its position). */
    public static Field add(DynamicObjectType type, String key, String typeWord, String displayName,
                            String linkTable, String linkField) {
        Field f = new Field(key, typeWord, type.getProperties().size(), displayName, linkTable, linkField);
        type.getProperties().add(f);
        return f;
    }

    private static Map<String, MainEntityType> load() {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, JsonNode> defs = new LinkedHashMap<>();
        Map<String, String> origin = new LinkedHashMap<>();
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> dirs = (cl != null ? cl : Meta.class.getClassLoader()).getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL dir = dirs.nextElement();
                List<Object[]> files = new ArrayList<>();
                if ("jar".equals(dir.getProtocol())) {
                    JarFile jar = ((JarURLConnection) dir.openConnection()).getJarFile();
                    for (JarEntry e : java.util.Collections.list(jar.entries())) {
                        if (e.getName().matches("metadata/[^/]+\\.json")) {
                            try (InputStream in = jar.getInputStream(e)) {
                                files.add(new Object[]{dir + "/" + e.getName(), mapper.readTree(in)});
                            }
                        }
                    }
                } else {
                    try (Stream<Path> paths = Files.list(Paths.get(dir.toURI()))) {
                        for (Path p : (Iterable<Path>) paths.filter(x -> x.toString().endsWith(".json")).sorted()::iterator) {
                            files.add(new Object[]{p.toString(), mapper.readTree(p.toFile())});
                        }
                    }
                }
                for (Object[] file : files) {
                    for (Map.Entry<String, JsonNode> e : ((JsonNode) file[1]).properties()) {
                        String key = e.getKey().toLowerCase();
                        if (defs.containsKey(key)) {
                            throw new KDBizException("Entity " + key + " defined in " + origin.get(key) + " and " + file[0]);
                        }
                        defs.put(key, e.getValue());
                        origin.put(key, (String) file[0]);
                    }
                }
            }
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException("Cannot read the schema files: " + e);
        }
        Map<String, MainEntityType> types = new LinkedHashMap<>();
        defs.forEach((key, def) -> types.put(key, new MainEntityType(key, new LocaleString(def.path("name").asText(key)))));
        // Plain fields first, linked entries last: their rows take the fields of another entity.
        defs.forEach((key, def) -> fields(types.get(key), def.path("fields"), false, types));
        defs.forEach((key, def) -> fields(types.get(key), def.path("fields"), true, types));
        return types;
    }

    private static void fields(DynamicObjectType type, JsonNode fields, boolean linked, Map<String, MainEntityType> types) {
        if (!linked && field(type, "id") == null) {
            add(type, "id", "long", null, null, null);
        }
        for (Map.Entry<String, JsonNode> e : fields.properties()) {
            String key = e.getKey().toLowerCase();
            JsonNode def = e.getValue();
            String typeWord = def.isTextual() ? def.asText() : def.path("type").asText();
            String name = def.path("name").isTextual() ? def.path("name").asText() : null;
            String table = def.path("table").isTextual() ? def.path("table").asText().toLowerCase() : null;
            if (linked != (table != null) || field(type, key) != null) {
                continue;
            }
            Field f = add(type, key, typeWord, name, table, table == null ? null : def.path("link").asText("pid").toLowerCase());
            if (f.kind == Field.Kind.ENTRY) {
                f.itemType = new DynamicObjectType(key, f.getDisplayName());
                if (table != null) {
                    MainEntityType rows = types.get(table);
                    if (rows == null) {
                        throw new KDBizException("Linked entry " + type.getName() + "." + key + ": unknown entity " + table);
                    }
                    // Same field objects in the same order, so the slot indexes agree.
                    rows.getProperties().forEach(p -> f.itemType.getProperties().add(p));
                } else {
                    fields(f.itemType, def.path("fields"), false, types);
                }
                if (field(f.itemType, "seq") == null) {
                    add(f.itemType, "seq", "integer", null, null, null);
                }
            } else if (f.kind == Field.Kind.MULTIREF) {
                f.itemType = new DynamicObjectType(key, f.getDisplayName());
                add(f.itemType, "fbasedataid", "ref:" + f.target, null, null, null);
                add(f.itemType, "fbasedataid_id", "long", null, null, null);
            }
        }
    }
}
