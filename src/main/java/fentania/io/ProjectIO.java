/*
 * Saves and loads projects as zip archives holding properties text, PNG images, raw sound bytes
 * and UTF-8 code. save writes project.properties, then one folder per target through writeTarget,
 * then the pen layer. load first reads every entry into a name-to-bytes map, then rebuilds the
 * stage and sprites with readTarget and restores draw order and the pen image. Single-sprite
 * export and import reuse writeTarget and readTarget under the "sprite/" folder, so both formats
 * share one per-target layout.
 */
package fentania.io;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import fentania.model.Costume;
import fentania.model.Project;
import fentania.model.SoundAsset;
import fentania.model.Sprite;
import fentania.model.Target;

import javax.imageio.ImageIO;

/** Stores projects as .jscratch (a zip): project.properties, stage/, sprite&lt;n&gt;/, pen.png. */
public final class ProjectIO {

    /**
     * These are file extensions without the leading dot, for a project archive and for a single
     * exported sprite.
     */
    public static final String EXTENSION = "jscratch";
    public static final String SPRITE_EXTENSION = "jsprite";

    private ProjectIO() {
    }

    public static void save(Project p, File file) throws IOException {
        // write to a sibling temp file first so a failure never truncates the project
        File tmp = new File(file.getPath() + ".tmp");
        // The archive is written in a fixed order: project properties, the stage, each sprite by
        // index, then pen.png.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tmp))) {
            Properties props = new Properties();
            props.setProperty("format", "1");
            props.setProperty("title", p.title);
            // The sprite count written here is the only bound load uses when it looks for sprite
            // folders "sprite0/" to "sprite(n-1)/".
            props.setProperty("sprites", String.valueOf(p.sprites.size()));
            // layer order: real sprites only, by index (clones are not saved)
            StringBuilder layers = new StringBuilder();
            for (Sprite lyr : p.layers) {
                if (lyr.isClone) {
                    continue;
                }
                // Layers are stored as indexes into p.sprites. For example, sprites [A,B,C] with
                // layers [C, a clone, A] are saved as "2,0". Layers not found in p.sprites are
                // dropped.
                int at = p.sprites.indexOf(lyr);
                if (at >= 0) {
                    layers.append(layers.length() > 0 ? "," : "").append(at);
                }
            }
            props.setProperty("layers", layers.toString());
            putProps(zip, "project.properties", props);
            writeTarget(zip, "stage/", p.stage);
            for (int i = 0; i < p.sprites.size(); i++) {
                writeTarget(zip, "sprite" + i + "/", p.sprites.get(i));
            }
            // The lock on penLayer is held while it is encoded, so other code that also
            // synchronizes on it cannot draw mid-encode.
            synchronized (p.penLayer) {
                put(zip, "pen.png", png(p.penLayer));
            }
        }
        // The old file is deleted before the rename, and a failure of either step is reported as
        // an IOException. After a failed rename the data is left in the .tmp file.
        if (file.exists() && !file.delete()) {
            throw new IOException("Cannot replace " + file);
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("Cannot write " + file);
        }
    }

    /**
     * Writes one target's folder: target.properties with metadata keyed by index, costumeN.png,
     * soundN.snd and code.java. Costume and sound numbering starts at zero and matches the counts
     * stored in the properties.
     */
    private static void writeTarget(ZipOutputStream zip, String dir, Target t) throws IOException {
        Properties props = new Properties();
        props.setProperty("name", t.name);
        props.setProperty("costumeIndex", String.valueOf(t.costumeIndex));
        props.setProperty("volume", String.valueOf(t.volume));
        props.setProperty("costumes", String.valueOf(t.costumes.size()));
        for (int i = 0; i < t.costumes.size(); i++) {
            Costume cos = t.costumes.get(i);
            props.setProperty("costume." + i + ".name", cos.name);
            props.setProperty("costume." + i + ".cx", String.valueOf(cos.cx));
            props.setProperty("costume." + i + ".cy", String.valueOf(cos.cy));
            props.setProperty("costume." + i + ".resolution", String.valueOf(cos.resolution));
            put(zip, dir + "costume" + i + ".png", png(cos.image));
        }
        props.setProperty("sounds", String.valueOf(t.sounds.size()));
        for (int i = 0; i < t.sounds.size(); i++) {
            SoundAsset snd = t.sounds.get(i);
            props.setProperty("sound." + i + ".name", snd.name);
            // Sound bytes are stored exactly as held, in whatever format the asset has.
            put(zip, dir + "sound" + i + ".snd", snd.data);
        }
        // Position, pen and display fields are written only for sprites, since the stage target
        // has none of them.
        if (t instanceof Sprite s) {
            props.setProperty("x", String.valueOf(s.x));
            props.setProperty("y", String.valueOf(s.y));
            props.setProperty("direction", String.valueOf(s.direction));
            props.setProperty("size", String.valueOf(s.size));
            props.setProperty("visible", String.valueOf(s.visible));
            props.setProperty("rotationStyle", s.rotationStyle);
            props.setProperty("draggable", String.valueOf(s.draggable));
            // The colour is stored as the signed ARGB int from getRGB, which keeps alpha. For
            // example, opaque blue is stored as -16776961.
            props.setProperty("penColor", String.valueOf(s.penColor.getRGB()));
            props.setProperty("penSize", String.valueOf(s.penSize));
        }
        putProps(zip, dir + "target.properties", props);
        put(zip, dir + "code.java", t.code.getBytes(StandardCharsets.UTF_8));
    }

    // ---- .jsprite — a single exported sprite ----

    public static void saveSprite(Sprite s, File file) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            writeTarget(zip, "sprite/", s);
        }
    }

    /**
     * The sprite starts with the placeholder name "Sprite1", which is replaced when the archive
     * holds a stored name.
     */
    public static Sprite loadSprite(File file) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(file))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                if (!e.isDirectory()) {
                    // Every file entry is buffered in memory by name. If an archive repeats a
                    // name, the later entry replaces the earlier one.
                    entries.put(e.getName(), zin.readAllBytes());
                }
            }
        }
        Sprite s = new Sprite("Sprite1");
        readTarget(entries, "sprite/", s);
        return s;
    }

    public static Project load(File file) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(file))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                if (!e.isDirectory()) {
                    entries.put(e.getName(), zin.readAllBytes());
                }
            }
        }
        // An archive without this entry is rejected before any target is read.
        if (!entries.containsKey("project.properties")) {
            throw new IOException("Not a FentaNia project");
        }
        Properties props = props(entries.get("project.properties"));
        Project p = new Project();
        p.title = props.getProperty("title", "Untitled");
        readTarget(entries, "stage/", p.stage);
        int n = Integer.parseInt(props.getProperty("sprites", "0"));
        // created keeps the sprites by saved index, so layer indexes can be mapped back to
        // objects.
        Sprite[] created = new Sprite[n];
        for (int i = 0; i < n; i++) {
            Sprite s = new Sprite("Sprite" + (i + 1));
            readTarget(entries, "sprite" + i + "/", s);
            created[i] = s;
            p.sprites.add(s);
        }
        // draw order (layers saved by index); anything missing keeps its add order at the end
        String layers = props.getProperty("layers", "");
        if (!layers.isEmpty()) {
            for (String part : layers.split(",")) {
                int at = Integer.parseInt(part.trim());
                // Indexes outside 0 to n-1 and repeated indexes are ignored. With n=3 and "2,0",
                // layers become [C, A], and B is appended by the next loop.
                if (at >= 0 && at < n && !p.layers.contains(created[at])) {
                    p.layers.add(created[at]);
                }
            }
        }
        for (Sprite s : created) {
            if (!p.layers.contains(s)) {
                p.layers.add(s);
            }
        }
        byte[] pen = entries.get("pen.png");
        if (pen != null) {
            BufferedImage bi = ImageIO.read(new ByteArrayInputStream(pen));
            if (bi != null) {
                Graphics2D g = p.penLayer.createGraphics();
                // The saved image is drawn over the existing pen layer, scaled to its current
                // size. A PNG that ImageIO cannot decode is skipped.
                g.drawImage(bi, 0, 0, p.penLayer.getWidth(), p.penLayer.getHeight(), null);
                g.dispose();
            }
        }
        return p;
    }

    /**
     * Fills t from its folder and throws IOException when target.properties is missing. Costumes
     * and sounds are appended to t's existing lists. Entries whose files are absent, or whose
     * images do not decode, are skipped, so later items move down in index.
     */
    private static void readTarget(Map<String, byte[]> entries, String dir, Target t) throws IOException {
        byte[] pb = entries.get(dir + "target.properties");
        if (pb == null) {
            throw new IOException("Missing " + dir);
        }
        Properties props = props(pb);
        t.name = props.getProperty("name", t.name);
        int costumes = Integer.parseInt(props.getProperty("costumes", "0"));
        for (int i = 0; i < costumes; i++) {
            byte[] data = entries.get(dir + "costume" + i + ".png");
            if (data != null) {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
                if (img != null) {
                    t.costumes.add(new Costume(props.getProperty("costume." + i + ".name",
                            "costume" + (i + 1)), img,
                            doubleProp(props, "costume." + i + ".cx", img.getWidth() / 2.0),
                            doubleProp(props, "costume." + i + ".cy", img.getHeight() / 2.0),
                            (int) doubleProp(props, "costume." + i + ".resolution", 1)));
                }
            }
        }
        // Integer fields are parsed as doubles and then truncated, so a value such as "2.0" is
        // also accepted.
        t.costumeIndex = (int) doubleProp(props, "costumeIndex", 0);
        t.volume = doubleProp(props, "volume", 100);
        int sounds = Integer.parseInt(props.getProperty("sounds", "0"));
        for (int i = 0; i < sounds; i++) {
            byte[] data = entries.get(dir + "sound" + i + ".snd");
            if (data != null) {
                t.sounds.add(new SoundAsset(props.getProperty("sound." + i + ".name", "sound" + (i + 1)), data));
            }
        }
        byte[] code = entries.get(dir + "code.java");
        // A target without code.java gets empty code rather than null.
        t.code = code == null ? "" : new String(code, StandardCharsets.UTF_8);
        if (t instanceof Sprite s) {
            s.x = doubleProp(props, "x", 0);
            s.y = doubleProp(props, "y", 0);
            s.direction = doubleProp(props, "direction", 90);
            s.size = doubleProp(props, "size", 100);
            s.visible = Boolean.parseBoolean(props.getProperty("visible", "true"));
            s.rotationStyle = props.getProperty("rotationStyle", "all around");
            s.draggable = Boolean.parseBoolean(props.getProperty("draggable", "false"));
            s.penColor = new Color((int) doubleProp(props, "penColor", 0xFF0000FF), true);
            s.penSize = doubleProp(props, "penSize", 1);
        }
    }

    /**
     * Returns def when the key is absent, since getProperty then yields null and parsing throws.
     * It also returns def when the text is not a number.
     */
    private static double doubleProp(Properties props, String key, double def) {
        try {
            return Double.parseDouble(props.getProperty(key));
        } catch (Exception e) {
            return def;
        }
    }

    public static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static void putProps(ZipOutputStream zip, String name, Properties props) throws IOException {
        StringWriter w = new StringWriter();
        // The Writer form of store keeps non-ASCII characters unescaped. These bytes are encoded
        // as UTF-8 here, and props decodes them as UTF-8, so names round-trip.
        props.store(w, "FentaNia");
        put(zip, name, w.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Properties props(byte[] data) throws IOException {
        Properties p = new Properties();
        // The bytes are decoded as UTF-8 before loading, matching how putProps encoded them.
        p.load(new StringReader(new String(data, StandardCharsets.UTF_8)));
        return p;
    }

    // ---- generic helpers ----

    public static byte[] readFile(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            return in.readAllBytes();
        }
    }

    public static void writeFile(File f, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }
}
