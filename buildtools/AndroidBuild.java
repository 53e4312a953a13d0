/*
 * Reads the two AAR lists, unpacks each AAR, copies its jars into a class folder and, for main
 * AARs, collects a rewritten res folder and its R.txt by manifest package. Then it fetches the
 * splash npm package, runs aapt over all res folders, and only after aapt succeeds turns aapt's
 * symbol file into each library's R. unzip, rewriteRes and npmPackage return at once when their
 * output already exists, so a later run reuses what an earlier run left under target.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build, run by the JDK's source launcher (pom.xml, exec-maven-plugin):
 * unpacks the AARs that maven-dependency-plugin listed (their classes into target/classes, test-only
 * ones into target/test-classes), rewrites their res for Debian's aapt, links the app's and the
 * libraries' res into target/resources.ap_ with the app's R, writes each library's R with the app's
 * values, and tells Robolectric where all of it is (test_config.properties).
 */
public class AndroidBuild {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String PACKAGE = "com.telrator.accuradio";
    /**
     * rewriteRes drops any res folder whose -v qualifier is above this: values-v30 is left out,
     * while values-v21 is kept.
     */
    static final int MAX_API = 29;

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath(), target = base.resolve("target");
        List<Path> main = list(target.resolve("aars-main.txt")), test = list(target.resolve("aars-test.txt"));
        Path work = target.resolve("aar");
        List<Path> resDirs = new ArrayList<>();
        resDirs.add(base.resolve("src/main/res"));
        Map<String, Path> libraryR = new LinkedHashMap<>();
        Set<String> seen = new HashSet<>();
        // Only the test list is walked, so a main AAR is handled only when the test list names it
        // too. main.contains then sends its classes to target/classes and lets its res and R in.
        for (Path aar : test) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            // AARs are told apart by file name alone, and a second one with the same name is
            // skipped entirely, classes included.
            if (!seen.add(name)) continue;
            Path dir = work.resolve(name);
            unzip(aar, dir);
            Path classes = target.resolve(main.contains(aar) ? "classes" : "test-classes");
            if (Files.exists(dir.resolve("classes.jar"))) copyJar(dir.resolve("classes.jar"), classes);
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs)) try (DirectoryStream<Path> jars = Files.newDirectoryStream(libs, "*.jar")) {
                for (Path jar : jars) copyJar(jar, classes);
            }
            // Test-only AARs stop here, so their res is not linked and they get no R.
            if (!main.contains(aar)) continue;
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(rewriteRes(dir.resolve("res"), target.resolve("aar-res").resolve(name)));
            Path rTxt = dir.resolve("R.txt");
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            // A library gets no extra R if it has no R.txt, has no package attribute, or declares
            // the app's own package, whose R comes from aapt's -J output.
            if (Files.exists(rTxt) && pkg != null && !pkg.equals(PACKAGE)) libraryR.putIfAbsent(pkg, rTxt);
        }
        Path splash = npmPackage("react-native-splash-screen", "3.3.0", target.resolve("npm"));
        // Index 1 puts the splash res right after the app's and before every AAR's. aapt gives
        // precedence to the first -S folder with a match, so the app's values win over it, and it
        // wins over the AARs.
        resDirs.add(1, splash.resolve("android/src/main/res"));
        Path gen = target.resolve("generated-sources/r"), symbols = target.resolve("r-txt");
        Files.createDirectories(gen);
        Files.createDirectories(symbols);
        // -m writes R.java under package folders in gen. --auto-add-overlay lets later -S folders
        // add resources the earlier ones lack. --extra-packages also writes an R for the splash
        // library's package.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--output-text-symbols", symbols.toString(), "--extra-packages", manifestPackage(splash.resolve("android/src/main/AndroidManifest.xml"))));
        for (Path res : resDirs) if (Files.isDirectory(res)) { cmd.add("-S"); cmd.add(res.toString()); }
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        // Must run after aapt, which writes the symbols/R.txt read here.
        writeLibraryRs(symbols.resolve("R.txt"), libraryR, gen);
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + target.resolve("resources.ap_")
                + "\nandroid_custom_package=" + PACKAGE + "\n");
    }

    /** An npm package (Java source and res of a React Native library), fetched by npm and unpacked once. */
    static Path npmPackage(String name, String version, Path dir) throws Exception {
        // An existing folder is returned without running npm, even if the version asked for has
        // changed.
        Path out = dir.resolve(name);
        if (Files.exists(out)) return out;
        Files.createDirectories(dir);
        Path tgz = dir.resolve(name + "-" + version + ".tgz");
        // npm pack leaves name-version.tgz in dir. tar runs only if npm succeeded, and either
        // failure throws.
        if (new ProcessBuilder("npm", "pack", "--silent", name + "@" + version).directory(dir.toFile()).inheritIO().start().waitFor() != 0
                || new ProcessBuilder("tar", "xzf", tgz.toString(), "-C", dir.toString()).inheritIO().start().waitFor() != 0)
            throw new IllegalStateException("npm package " + name + " not unpacked");
        // npm tarballs unpack into a folder named package, which is renamed here to the package
        // name.
        Files.move(dir.resolve("package"), out);
        return out;
    }

    static List<Path> list(Path file) throws IOException {
        List<Path> out = new ArrayList<>();
        if (!Files.exists(file)) return out;
        // The file holds paths joined by the platform separator. On Linux, a.aar:b.aar gives two
        // paths. Blank pieces are dropped, and a missing file gives an empty list.
        for (String s : Files.readString(file).trim().split(File.pathSeparator)) if (!s.isBlank()) out.add(Paths.get(s));
        return out;
    }

    static void unzip(Path zip, Path dir) throws IOException {
        // An existing folder counts as already unpacked.
        if (Files.exists(dir)) return;
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                // Entries whose normalized path leaves dir are skipped. Directory entries are
                // skipped too, since createDirectories makes each file's parent folders.
                if (!out.startsWith(dir) || e.isDirectory()) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Copies a jar's classes and resources into a class folder; service lists of several jars are joined. */
    static void copyJar(Path jar, Path classes) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // Per-jar metadata is left out: signature files such as META-INF/CERT.RSA,
                // MANIFEST.MF, module-info and META-INF/versions copies are skipped.
                // META-INF/services files are kept.
                if (e.isDirectory() || n.endsWith("module-info.class") || n.startsWith("META-INF/versions/")
                        || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)") || n.equals("META-INF/MANIFEST.MF")) continue;
                Path out = classes.resolve(n).normalize();
                if (!out.startsWith(classes)) continue;
                Files.createDirectories(out.getParent());
                byte[] data = in.readAllBytes();
                // A service file already written by an earlier jar gets only the lines whose
                // trimmed text isn't in it yet: old a.A plus new a.A and b.B gives a.A, then b.B.
                // Any other clashing path is overwritten, so the last jar wins.
                if (n.startsWith("META-INF/services/") && Files.exists(out)) {
                    String old = Files.readString(out);
                    for (String line : new String(data, StandardCharsets.UTF_8).split("\n"))
                        if (!line.isBlank() && !old.contains(line.trim())) old += "\n" + line.trim();
                    Files.writeString(out, old);
                } else Files.write(out, data);
            }
        }
    }

    /** A copy of an AAR's res that aapt 1 accepts against API 29's framework. */
    static Path rewriteRes(Path res, Path out) throws IOException {
        if (Files.exists(out)) return out;
        try (DirectoryStream<Path> folders = Files.newDirectoryStream(res)) {
            for (Path folder : folders) {
                // The first -v followed by digits in the folder name is read as the API level. A
                // folder without one is kept.
                Matcher v = Pattern.compile("-v(\\d+)").matcher(folder.getFileName().toString());
                if (v.find() && Integer.parseInt(v.group(1)) > MAX_API) continue;
                boolean values = folder.getFileName().toString().startsWith("values");
                try (DirectoryStream<Path> files = Files.newDirectoryStream(folder)) {
                    for (Path f : files) {
                        Path dest = out.resolve(folder.getFileName().toString()).resolve(f.getFileName().toString());
                        Files.createDirectories(dest.getParent());
                        if (!f.toString().endsWith(".xml")) { Files.copy(f, dest); continue; }
                        String xml = Files.readString(f);
                        if (values) {
                            // For example, <id name="a"/> becomes <item type="id" name="a"/>,
                            // format is dropped from android: attr entries, and <dimen
                            // name="w">50%</dimen> becomes a dimen item of format fraction.
                            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                                    .replaceAll("<id name=\"([^\"]+)\"\\s*>[^<]*</id>", "<item type=\"id\" name=\"$1\"/>")
                                    .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                                    .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1")
                                    .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                        } else {
                            // Outside values folders, @id/x becomes @+id/x, which declares the id
                            // where it is used.
                            xml = xml.replace("\"@id/", "\"@+id/");
                        }
                        Files.writeString(dest, xml);
                    }
                }
            }
        }
        return out;
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // Takes the first package attribute in the text. Gives null when the file or the attribute
        // is missing.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /** Each library's R holds the names of its R.txt with the values aapt gave the app. */
    static void writeLibraryRs(Path appR, Map<String, Path> libraries, Path gen) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(appR)) {
            // Lines read as type, class, name and value, e.g. int string title 0x7f0f0001. The
            // limit of 4 keeps an int[] value like { 0x1, 0x2 } whole in the last field.
            String[] f = line.split(" ", 4);
            if (f.length == 4) values.put(f[1] + " " + f[2], f[3]);
        }
        for (Map.Entry<String, Path> lib : libraries.entrySet()) {
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String line : Files.readAllLines(lib.getValue())) {
                String[] f = line.split(" ", 4);
                if (f.length < 4) continue;
                String value = values.get(f[1] + " " + f[2]);
                // A name missing from the app's R gets 0, or an empty array for int[], so the
                // generated class still compiles.
                if (value == null) value = f[0].equals("int[]") ? "{}" : "0";
                types.computeIfAbsent(f[1], t -> new StringBuilder())
                        .append("    public static ").append(f[0]).append(' ').append(f[2]).append(" = ").append(value).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + lib.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : types.entrySet())
                src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
            Path file = gen.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, src.append("}\n").toString());
        }
    }
}
