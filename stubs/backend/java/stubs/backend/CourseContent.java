/*
 * Stand-in for the app's backend (part 2 of 3): the course catalogue. It stands in for the real
 * server's course database and its offline-media service. It reads the course files
 * stubs/backend/content/course-<id>.json, fills in the fields the server derives (CourseId,
 * ParentId, SortOrder, Status, Count) and hands out sections with MetaData as a JSON-encoded string,
 * as the app's Gson DTOs expect. It also builds a section's media zip from the files under
 * content/data that the section names.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class CourseContent {

    /** A media path as the content names it: "/data/..." up to a quote, space, bracket or tag. */
    private static final Pattern MEDIA = Pattern.compile("/data/[^\"'\\s<>()]+");

    /** One course: its own fields, and every node (section, lecture, item) by SectionId. */
    static final class Course {
        final int courseId;
        final String name;
        final String type;
        final JsonArray sections = new JsonArray();
        final Map<Integer, JsonObject> nodes = new LinkedHashMap<>();
        final Map<Integer, JsonObject> topLevel = new LinkedHashMap<>();
        long modified;

        Course(int courseId, String name, String type) {
            this.courseId = courseId;
            this.name = name;
            this.type = type;
        }
    }

    private final File root;
    private final File dataDir;
    private final Map<Integer, Course> courses = new TreeMap<>();

    CourseContent(File root) throws IOException {
        this.root = root.getCanonicalFile();
        this.dataDir = new File(this.root, "data").getCanonicalFile();
        File[] files = this.root.listFiles();
        if (files == null) throw new IOException("No content folder at " + root);
        for (File f : files) {
            if (f.getName().startsWith("course-") && f.getName().endsWith(".json")) load(f);
        }
        if (courses.isEmpty()) throw new IOException("No course-<id>.json in " + root);
    }

    File root() {
        return root;
    }

    Course course(int courseId) {
        return courses.get(courseId);
    }

    Iterable<Course> courses() {
        return courses.values();
    }

    private void load(File file) throws IOException {
        JsonObject json;
        try (Reader r = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(r).getAsJsonObject();
        }
        Course course = new Course(json.get("CourseId").getAsInt(), json.get("Name").getAsString(),
                json.has("Type") ? json.get("Type").getAsString() : "Math");
        course.modified = file.lastModified();
        for (String list : new String[]{"Sections", "Videos"}) {
            if (!json.has(list)) continue;
            int order = 0;
            for (JsonElement e : json.getAsJsonArray(list)) {
                JsonObject section = normalize(course, e.getAsJsonObject(), 0, ++order, 0, list.equals("Videos") ? "Video" : "Section");
                course.sections.add(section);
                course.topLevel.put(section.get("SectionId").getAsInt(), section);
            }
        }
        courses.put(course.courseId, course);
    }

    /**
     * Fills the derived fields of one node and its children. depth 0 = section, 1 = lecture,
     * 2 = item. MetaData written as an object in the file is sent as its JSON text.
     */
    private JsonObject normalize(Course course, JsonObject node, int parentId, int order, int depth, String defaultType) {
        JsonObject out = node.deepCopy();
        int id = out.get("SectionId").getAsInt();
        if (course.nodes.containsKey(id)) throw new IllegalStateException("SectionId " + id + " is used twice");
        out.addProperty("CourseId", course.courseId);
        out.addProperty("ParentId", parentId);
        if (!out.has("SortOrder")) out.addProperty("SortOrder", order);
        if (!out.has("Status")) out.addProperty("Status", 1);
        if (!out.has("Type")) out.addProperty("Type", defaultType);
        if (!out.has("SectionMetas")) out.addProperty("SectionMetas", "");
        JsonElement meta = out.get("MetaData");
        out.addProperty("MetaData", meta == null || meta.isJsonNull() ? "{}"
                : meta.isJsonPrimitive() ? meta.getAsString() : meta.toString());
        if (depth < 2) {
            JsonArray children = new JsonArray();
            int childOrder = 0;
            if (out.has("Children")) {
                for (JsonElement c : out.getAsJsonArray("Children")) {
                    children.add(normalize(course, c.getAsJsonObject(), id, ++childOrder, depth + 1,
                            depth == 0 ? "Lecture" : "FlashCard"));
                }
            }
            out.add("Children", children);
            out.addProperty("Count", children.size());
        } else {
            out.remove("Children");
            if (!out.has("Count")) out.addProperty("Count", 0);
        }
        course.nodes.put(id, out);
        return out;
    }

    /** Sections of a course: an empty type gives all but the videos, otherwise that type only. */
    JsonArray sections(Course course, String type) {
        JsonArray result = new JsonArray();
        for (JsonElement e : course.sections) {
            String t = e.getAsJsonObject().get("Type").getAsString();
            boolean keep = type == null || type.isEmpty() ? !"Video".equalsIgnoreCase(t) : type.equalsIgnoreCase(t);
            if (keep) result.add(e);
        }
        return result;
    }

    /** The "/data/..." paths one section names anywhere: urls, MetaData, HTML src and href. */
    Set<String> mediaOf(JsonObject section) {
        Set<String> paths = new LinkedHashSet<>();
        collect(section, paths);
        return paths;
    }

    private void collect(JsonElement e, Set<String> paths) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) collect(m.getValue(), paths);
        } else if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) collect(c, paths);
        } else if (e.isJsonPrimitive() && ((JsonPrimitive) e).isString()) {
            Matcher m = MEDIA.matcher(e.getAsString());
            while (m.find()) paths.add(m.group());
        }
    }

    /** The file for a "/data/..." path, or null when it is missing or lies outside content/data. */
    File mediaFile(String path) throws IOException {
        if (!path.startsWith("/data/")) return null;
        File f = new File(root, path.substring(1)).getCanonicalFile();
        if (!f.getPath().startsWith(dataDir.getPath() + File.separator) || !f.isFile()) return null;
        return f;
    }

    /** A zip of the section's media, entries "data/..." so they unpack under files/unzipped/data. */
    byte[] zipSection(JsonObject section) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String path : mediaOf(section)) {
                File f = mediaFile(path);
                if (f == null) continue;
                zip.putNextEntry(new ZipEntry(path.substring(1)));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** When the section's data last changed: its newest media file or the course file. */
    long lastUpdate(Course course, JsonObject section) throws IOException {
        long newest = course.modified;
        for (String path : mediaOf(section)) {
            File f = mediaFile(path);
            if (f != null) newest = Math.max(newest, f.lastModified());
        }
        return newest;
    }
}
