/*
 * Parses key=value arguments, empties the out folder, then unpacks every main AAR, patching its
 * values XML and reading its manifest package, before unpacking the test-only AARs. The main list
 * must run first, since test AARs already in it are removed from the test set. Finally one aapt
 * call takes the app's res folder, then each main AAR's res folder, plus the collected packages,
 * and writes R sources into gen and the packaged resources into apk. A failing aapt run throws
 * with the full command line.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven (exec-maven-plugin) as `java src/build/AarBuild.java key=value...`.
 * Maven puts no AAR on a class path, so this unpacks each AAR, merges the classes of the main
 * AARs into out/main-classes and of the test-only ones into out/test-classes, and runs Debian's
 * aapt over our resources and the AARs' to make R and the resource table Robolectric loads.
 */
public class AarBuild {
    /**
     * Captures the manifest's package attribute; only the first match is used.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    // aapt v1 refuses a format on a redefined android: attribute (constraintlayout 2.x).
    private static final Pattern ANDROID_ATTR = Pattern.compile("<attr\\b[^>]*name=\"android:[^>]*>");

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            // Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c"; an argument
            // with no '=' makes substring throw, and a repeated key keeps its last value.
            opts.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        // The "main", "test" and "packages" lists may be absent, since split accepts null; "out",
        // "gen" and "apk" must be given, or Paths.get fails.
        Path out = Paths.get(opts.get("out"));
        List<String> mainAars = split(opts.get("main"));
        Set<String> testAars = new LinkedHashSet<>(split(opts.get("test")));
        // An AAR named in both lists goes only into main-classes.
        testAars.removeAll(mainAars);

        // Clears the previous run, so classes from an AAR no longer listed do not stay in the
        // merged folders.
        deleteTree(out);
        Path mainClasses = Files.createDirectories(out.resolve("main-classes"));
        Path testClasses = Files.createDirectories(out.resolve("test-classes"));

        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        for (String aar : mainAars) {
            Path dir = unpackAar(aar, out, mainClasses);
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                // Patched before its folder is handed to aapt.
                patchValues(res);
                resDirs.add(res.toString());
            }
            Matcher m = PACKAGE.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            // An AAR whose manifest has no package attribute adds no extra package.
            if (m.find()) packages.add(m.group(1));
        }
        for (String aar : testAars) {
            unpackAar(aar, out, testClasses);
        }
        // Packages given on the command line follow those read from AARs; the LinkedHashSet drops
        // duplicates and keeps first-seen order.
        packages.addAll(split(opts.get("packages")));

        Path gen = Files.createDirectories(Paths.get(opts.get("gen")));
        Path apk = Paths.get(opts.get("apk"));
        Files.createDirectories(apk.getParent());
        // List.of rejects nulls, so "manifest", "framework" and "res" must be given; aapt lets the
        // first matching -S folder win, so the app's own res overrides same-named AAR resources,
        // and --auto-add-overlay lets later folders add new ones.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", opts.get("manifest"), "-I", opts.get("framework"), "-S", opts.get("res")));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        // aapt takes the extra packages as one colon-separated list and writes an R class for
        // each.
        cmd.addAll(List.of("--extra-packages", String.join(":", packages), "-J", gen.toString(), "-F", apk.toString()));
        // inheritIO sends aapt's output straight to Maven's console.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        }
    }

    private static List<String> split(String list) {
        List<String> parts = new ArrayList<>();
        if (list == null) return parts;
        // The platform path separator is wrapped in a character class, so "a.aar::b.aar " gives
        // [a.aar, b.aar] on Unix; blank parts are dropped and each part is trimmed.
        for (String part : list.split("[" + java.io.File.pathSeparator + "]")) {
            if (!part.isBlank()) parts.add(part.trim());
        }
        return parts;
    }

    /** Unzips the AAR into its own folder and its jars (classes.jar, libs/*.jar) into classes. */
    private static Path unpackAar(String aar, Path out, Path classes) throws IOException {
        // The folder is the file name minus ".aar", so "foo.aar" unpacks into out/foo.
        String name = Paths.get(aar).getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = out.resolve(name);
        // The input stream is closed by unzip's try-with-resources along with the ZipInputStream.
        unzip(Files.newInputStream(Paths.get(aar)), dir);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> libs = Files.list(dir.resolve("libs"))) {
                libs.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        // Every jar lands in the same classes folder, and REPLACE_EXISTING lets a later jar
        // overwrite a same-named class.
        for (Path jar : jars) {
            unzip(Files.newInputStream(jar), classes);
        }
        return dir;
    }

    private static void unzip(InputStream in, Path target) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Path file = target.resolve(entry.getName()).normalize();
                // Entries whose normalized path leaves target, such as "../x", are skipped, as is
                // META-INF, so the jars' manifests do not collide in the merged folder.
                if (!file.startsWith(target) || entry.getName().startsWith("META-INF/")) continue;
                if (entry.isDirectory()) {
                    Files.createDirectories(file);
                } else {
                    // Entries can come without their directory entries, so parents are created
                    // here.
                    Files.createDirectories(file.getParent());
                    Files.copy(zip, file, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** The two edits that make aapt v1 accept newer AARs' values XML. */
    private static void patchValues(Path res) throws IOException {
        try (Stream<Path> files = Files.walk(res)) {
            // Matches XML under any folder whose name starts with "values", such as values or
            // values-v21.
            for (Path file : (Iterable<Path>) files.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml"))::iterator) {
                String xml = Files.readString(file, StandardCharsets.UTF_8);
                // Inside each <attr ...> tag naming an android: attribute, every format="..." is
                // removed; quoteReplacement keeps '$' and '\' literal. Then <id name="x"/> becomes
                // <item type="id" name="x"/>, and a closing </id> becomes </item>.
                String patched = ANDROID_ATTR.matcher(xml).replaceAll(m -> Matcher.quoteReplacement(m.group().replaceAll("\\s+format=\"[^\"]*\"", "")))
                        .replace("<id name=", "<item type=\"id\" name=").replace("</id>", "</item>");
                // Writes only changed files.
                if (!patched.equals(xml)) Files.writeString(file, patched, StandardCharsets.UTF_8);
            }
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts every child before its parent, so each directory is already empty
            // when it is deleted.
            for (Path p : (Iterable<Path>) files.sorted((a, b) -> b.compareTo(a))::iterator) {
                Files.delete(p);
            }
        }
    }
}
