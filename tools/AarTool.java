// Build helper for an Android app built by Maven without the Android SDK.
// Run with the JDK's source launcher:  java tools/AarTool.java key=value ...
//
//  1. reads the .aar lists written by dependency:build-classpath (main = compile+runtime, all = +test)
//  2. unzips each AAR to <work>/<name>/ and its classes.jar + libs/*.jar into <classes>
//     (test-only AARs into <testClasses>) so that kotlinc, kapt, javac and surefire see them
//  3. runs Debian's aapt over app res + every AAR's res, against framework-res.apk (API 29)
//     plus a small generated "framework extension" apk for newer android:attr ids (lStar, ...)
//  4. writes R.java for the app package (final ids) and for every AAR package (non-final, only
//     the symbols listed in that AAR's R.txt), and the resource apk that Robolectric loads
//  5. writes com/android/tools/test_config.properties for Robolectric
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AarTool {
  /**
   * Holds every key=value argument from the command line; all static methods read their options
   * from here, so main must fill it before calling anything else.
   */
  static Map<String, String> a = new HashMap<>();

  public static void main(String[] args) throws Exception {
    // Each argument is split at its first '=', so a value may itself contain '='; a repeated key
    // keeps its last value.
    for (String s : args) { int i = s.indexOf('='); a.put(s.substring(0, i), s.substring(i + 1)); }
    Path work = Paths.get(a.get("work"));
    Path classes = Paths.get(a.get("classes"));
    Path testClasses = Paths.get(a.get("testClasses"));
    List<Path> mainAars = readCp(a.get("mainAars"));
    List<Path> allAars = readCp(a.get("allAars"));
    Set<Path> mainSet = new HashSet<>(mainAars);
    // The order is main AARs first, then test-only ones in the order of the full list; this order
    // decides which AAR wins a duplicate package later.
    List<Path> ordered = new ArrayList<>(mainAars);
    for (Path p : allAars) if (!mainSet.contains(p)) ordered.add(p);

    Files.createDirectories(work); Files.createDirectories(classes); Files.createDirectories(testClasses);
    List<Path> resDirs = new ArrayList<>();
    Map<String, Path> libRTxt = new LinkedHashMap<>();   // package -> R.txt
    for (Path aar : ordered) {
      // The work directory name is the AAR's third-level parent plus its file name without .aar,
      // e.g. repo/g/foo/1/foo-1.aar gives "g_foo-1".
      String name = aar.getParent().getParent().getParent().getFileName() + "_" + aar.getFileName().toString().replaceAll("\\.aar$", "");
      Path dir = work.resolve(name);
      Path stamp = dir.resolve(".unpacked");
      boolean test = !mainSet.contains(aar);
      // The AAR is unpacked again when its stamp is missing, the stamp is older than the AAR, or
      // neither class directory still has its marker, e.g. after the classes directory was
      // cleaned.
      if (!Files.exists(stamp) || Files.getLastModifiedTime(stamp).toMillis() < Files.getLastModifiedTime(aar).toMillis()
          || !Files.exists(classes.resolve(".aar-" + name)) && !Files.exists(testClasses.resolve(".aar-" + name))) {
        // The old unpacked tree is cleared first so files dropped from a newer AAR do not survive.
        deleteTree(dir);
        unzip(aar, dir, null);
        if (Files.isDirectory(dir.resolve("res"))) fixRes(dir.resolve("res"));
        Path target = test ? testClasses : classes;
        // Each jar's manifest is skipped because every jar would overwrite the same
        // META-INF/MANIFEST.MF in the shared classes directory.
        if (Files.exists(dir.resolve("classes.jar"))) unzip(dir.resolve("classes.jar"), target, "META-INF/MANIFEST.MF");
        if (Files.isDirectory(dir.resolve("libs")))
          try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) {
            for (Path j : ds) unzip(j, target, "META-INF/MANIFEST.MF");
          }
        // The marker is written before the stamp, so a run that fails part way leaves no fresh
        // stamp and the AAR is unpacked again next time.
        Files.writeString(target.resolve(".aar-" + name), "");
        Files.writeString(stamp, "");
      }
      Path res = dir.resolve("res");
      // Only main AARs with at least one real file under res are passed to aapt; test-only AARs
      // get classes but no resources or R classes.
      if (!test && Files.isDirectory(res) && hasFiles(res)) resDirs.add(res);
      Path man = dir.resolve("AndroidManifest.xml");
      Path rtxt = dir.resolve("R.txt");
      if (!test && Files.exists(man) && Files.exists(rtxt) && Files.size(rtxt) > 0) {
        String pkg = pkgOf(man);
        // putIfAbsent keeps the first AAR in the main-first order when two AARs declare the same
        // package.
        if (pkg != null) libRTxt.putIfAbsent(pkg, rtxt);
      }
    }

    // --- aapt ---
    Path manifest = Paths.get(a.get("manifest"));
    String appPkg = pkgOf(manifest);
    Path rOut = Paths.get(a.get("rOut"));
    Path apk = Paths.get(a.get("apk"));
    Path sym = work.resolve("_symbols");
    deleteTree(rOut); Files.createDirectories(rOut); Files.createDirectories(sym);
    Files.createDirectories(apk.getParent());
    // -m makes aapt write R.java under package directories below -J, and -f overwrites an existing
    // apk.
    List<String> cmd = new ArrayList<>(List.of(a.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
        "--auto-add-overlay", "--no-version-vectors",
        "-M", manifest.toString(), "-I", a.get("framework")));
    if (a.containsKey("frameworkExt")) {
      List<Path> all = new ArrayList<>(List.of(Paths.get(a.get("res")), manifest));
      all.addAll(resDirs);
      // The extension apk is built from the app res, the app manifest and every AAR res directory,
      // so every android: attribute they use is seen.
      Path ext = frameworkExt(work, all);
      // A null result means no extra attributes are needed, and only the framework apk is linked.
      if (ext != null) { cmd.add("-I"); cmd.add(ext.toString()); }
    }
    cmd.add("-S"); cmd.add(a.get("res"));
    for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
    if (a.containsKey("assets") && Files.isDirectory(Paths.get(a.get("assets")))) { cmd.add("-A"); cmd.add(a.get("assets")); }
    if (a.containsKey("rPackage")) { cmd.add("--custom-package"); cmd.add(a.get("rPackage")); }
    cmd.addAll(List.of("-J", rOut.toString(), "--output-text-symbols", sym.toString(), "-F", apk.toString()));
    run(cmd);

    // --- library R classes from the app's R.txt ---
    Map<String, String> values = new HashMap<>();   // "type name" -> "int[]|int value"
    // Each R.txt line is "kind type name value", e.g. "int attr foo 0x7f010000" becomes key "attr
    // foo" and value "int 0x7f010000"; styleable arrays keep their whole brace list as value
    // through the limit of 4.
    for (String line : Files.readAllLines(sym.resolve("R.txt"))) {
      String[] p = line.split(" ", 4);
      if (p.length == 4) values.put(p[1] + " " + p[2], p[0] + " " + p[3]);
    }
    int n = 0, missing = 0;
    for (Map.Entry<String, Path> e : libRTxt.entrySet()) {
      String pkg = e.getKey();
      // The app package already got its R.java from aapt, so writing it again here would overwrite
      // it.
      if (pkg.equals(appPkg) || pkg.equals(a.get("rPackage"))) continue;
      // A TreeMap sorts the nested classes by type name, so the output is stable between runs.
      Map<String, StringBuilder> byType = new TreeMap<>();
      for (String line : Files.readAllLines(e.getValue())) {
        String[] p = line.split(" ", 4);
        if (p.length < 3) continue;
        // The library symbol takes the id from the merged app table, not from its own R.txt, so
        // library code and the resource apk agree; names absent from the app table are counted and
        // skipped.
        String v = values.get(p[1] + " " + p[2]);
        if (v == null) { missing++; continue; }
        String[] tv = v.split(" ", 2);
        StringBuilder sb = byType.computeIfAbsent(p[1], k -> new StringBuilder());
        // Fields are written without final, unlike the app R, as the header of this tool says.
        if (tv[0].equals("int[]")) sb.append("    public static int[] ").append(p[2]).append(" = ").append(tv[1]).append(";\n");
        else sb.append("    public static int ").append(p[2]).append(" = ").append(tv[1]).append(";\n");
      }
      StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
      for (Map.Entry<String, StringBuilder> t : byType.entrySet())
        src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
      src.append("}\n");
      // The path mirrors the package, e.g. a.b.c goes to rOut/a/b/c/R.java.
      Path f = rOut.resolve(pkg.replace('.', '/')).resolve("R.java");
      Files.createDirectories(f.getParent());
      Files.writeString(f, src.toString());
      n++;
    }
    System.out.println("[AarTool] " + ordered.size() + " AARs, " + resDirs.size() + " res dirs, app R + " + n
        + " library R classes" + (missing > 0 ? ", " + missing + " library symbols not in the app table (skipped)" : ""));

    // --- Robolectric build-system config ---
    if (a.containsKey("robolectricConfig")) {
      Path cfg = Paths.get(a.get("robolectricConfig"));
      Files.createDirectories(cfg.getParent());
      // The properties file points Robolectric at the absolute manifest and resource apk paths,
      // and at rPackage when given, otherwise the manifest package.
      Files.writeString(cfg,
          "android_merged_manifest=" + manifest.toAbsolutePath() + "\n" +
          "android_resource_apk=" + apk.toAbsolutePath() + "\n" +
          "android_custom_package=" + a.getOrDefault("rPackage", appPkg) + "\n");
    }
  }

  // A tiny resource package with package id 0x01 ("android") that declares framework attributes
  // that API 29's framework-res.apk lacks (android:lStar, ...), with their real public ids.
  // frameworkExt=auto: find every android:NAME used by the resources that framework-res lacks and take its
  // id from android-all's android.R$attr (androidAll=<jar>); explicit items: attr:NAME=0xID:format,...
  static Path frameworkExt(Path work, List<Path> inputs) throws Exception {
    // The extension apk and its spec live in a private directory under work, which is wiped
    // whenever the spec changes.
    Path dir = work.resolve("_framework-ext");
    Map<String, String[]> items = new TreeMap<>();   // name -> {id, format}
    for (String item : a.get("frameworkExt").split(",")) {
      if (item.isBlank() || item.trim().equals("auto")) continue;
      // An explicit item such as "attr:foo=0x01010001" with no format gets the format "reference";
      // any other shape of item stops the run.
      Matcher m = Pattern.compile("attr:(\\w+)=(0x[0-9a-fA-F]+):?([\\w|]*)").matcher(item.trim());
      if (!m.matches()) throw new IllegalArgumentException("bad frameworkExt item " + item);
      items.put(m.group(1), new String[] {m.group(2), m.group(3).isEmpty() ? "reference" : m.group(3)});
    }
    if (a.get("frameworkExt").contains("auto")) {
      Set<String> fw = new HashSet<>();
      // aapt lists the framework's resources; every "spec resource ... android:attr/NAME:" line
      // adds NAME to the set of attributes the framework already has.
      Process p = new ProcessBuilder(a.getOrDefault("aapt", "aapt"), "dump", "resources", a.get("framework")).start();
      try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
        Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/(\\w+):");
        for (String line; (line = r.readLine()) != null; ) { Matcher m = spec.matcher(line); if (m.find()) fw.add(m.group(1)); }
      }
      p.waitFor();
      Set<String> used = new TreeSet<>();
      // The lookahead rejects names followed by a word character or '/', so references like
      // ?android:attr/x or @android:color/x are not counted, while android:x= and name="android:x"
      // are.
      Pattern use = Pattern.compile("android:(\\w+)(?![\\w/])");
      for (Path in : inputs) {
        List<Path> files;
        try (var st = Files.walk(in)) { files = st.filter(f -> f.toString().endsWith(".xml")).toList(); }
        for (Path f : files) { Matcher m = use.matcher(Files.readString(f)); while (m.find()) used.add(m.group(1)); }
      }
      used.removeAll(fw);
      // Attributes given explicitly are removed, so explicit ids always win over looked-up ones.
      used.removeAll(items.keySet());
      if (!used.isEmpty()) {
        try (java.net.URLClassLoader cl = new java.net.URLClassLoader(
            new java.net.URL[] {Paths.get(a.get("androidAll")).toUri().toURL()}, null)) {
          Class<?> attr = Class.forName("android.R$attr", false, cl);
          for (String n : used) {
            try {
              int id = attr.getField(n).getInt(null);
              // A broad format is declared because the real format of a looked-up attribute is not
              // known here.
              items.put(n, new String[] {String.format("0x%08x", id), "reference|string|integer|boolean|color|float|dimension|fraction"});
            } catch (NoSuchFieldException e) { /* not a public framework attr: leave it to aapt to report */ }
          }
        }
      }
    }
    if (items.isEmpty()) return null;
    StringBuilder spec = new StringBuilder();
    items.forEach((k, v) -> spec.append(k).append('=').append(v[0]).append(':').append(v[1]).append('\n'));
    Path out = dir.resolve("framework-ext.apk");
    Path specFile = dir.resolve("spec.txt");
    // When the generated spec text matches the one stored with an existing apk, the apk is reused
    // and aapt is not run again.
    if (Files.exists(out) && Files.exists(specFile) && Files.readString(specFile).equals(spec.toString())) return out;
    deleteTree(dir);
    Files.createDirectories(dir.resolve("res/values"));
    StringBuilder attrs = new StringBuilder("<resources>\n"), pub = new StringBuilder("<resources>\n");
    items.forEach((name, v) -> {
      attrs.append("  <attr name=\"").append(name).append("\" format=\"").append(v[1]).append("\"/>\n");
      pub.append("  <public type=\"attr\" name=\"").append(name).append("\" id=\"").append(v[0]).append("\"/>\n");
    });
    Files.writeString(dir.resolve("res/values/attrs.xml"), attrs + "</resources>\n");
    Files.writeString(dir.resolve("res/values/public.xml"), pub + "</resources>\n");
    Files.writeString(dir.resolve("AndroidManifest.xml"),
        "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
    // -x builds the resources with the framework package id 0x01, matching the public ids declared
    // above.
    run(List.of(a.getOrDefault("aapt", "aapt"), "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
        "-S", dir.resolve("res").toString(), "-F", out.toString()));
    // The spec is written only after aapt succeeds, so a failed build is retried on the next run.
    Files.writeString(specFile, spec.toString());
    System.out.println("[AarTool] framework extension attrs: " + String.join(", ", items.keySet()));
    return out;
  }

  // Rewrites AAR resources that aapt2 accepts but aapt (v1) does not.
  static void fixRes(Path res) throws IOException {
    // 0. drop resource dirs for API levels above the framework we link against (e.g. values-v31)
    int maxApi = Integer.parseInt(a.getOrDefault("maxResApi", "29"));
    try (DirectoryStream<Path> ds = Files.newDirectoryStream(res)) {
      for (Path d : ds) {
        // The version qualifier must end the name, e.g. with maxApi 29 "values-v31" and
        // "values-night-v31" are deleted but "drawable-v21" is kept.
        Matcher m = Pattern.compile("-v(\\d+)$").matcher(d.getFileName().toString());
        if (m.find() && Integer.parseInt(m.group(1)) > maxApi) deleteTree(d);
      }
    }
    List<Path> xmls;
    try (var s = Files.walk(res)) { xmls = s.filter(p -> p.toString().endsWith(".xml")).toList(); }
    // 1. <macro name="x">value</macro> (aapt2 only): collect, drop, and inline @macro/x references
    Map<String, String> macros = new HashMap<>();
    Pattern macro = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
    for (Path p : xmls) {
      // Macros are collected only from values directories, and each such file is rewritten without
      // its macro elements.
      if (!p.getParent().getFileName().toString().startsWith("values")) continue;
      String t = Files.readString(p);
      if (!t.contains("<macro")) continue;
      Matcher m = macro.matcher(t);
      while (m.find()) macros.put(m.group(1), m.group(2).trim());
      Files.writeString(p, macro.matcher(t).replaceAll(""));
    }
    Pattern ref = Pattern.compile("@macro/([\\w.]+)");
    for (Path p : xmls) {
      String t = Files.readString(p), o = t;
      boolean isValues = p.getParent().getFileName().toString().startsWith("values");
      // Up to five passes let a macro whose value refers to another macro be inlined; a reference
      // with no known macro is left as it was.
      for (int i = 0; i < 5 && t.contains("@macro/"); i++) {
        Matcher m = ref.matcher(t);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
          String v = macros.get(m.group(1));
          m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
        }
        m.appendTail(sb);
        t = sb.toString();
      }
      // Only a value that starts with a quote is rewritten, e.g. "@id/title" becomes "@+id/title";
      // values files are left alone.
      if (!isValues) t = t.replace("\"@id/", "\"@+id/");   // forward @id references (aapt2 resolves them, aapt does not)
      if (isValues) {
        // 2. <id name="x"/> -> <item type="id" name="x"/>
        t = t.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // 3. <dimen>30%</dimen> (aapt2 allows a fraction in a dimen)
        t = t.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>",
            "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
        // 4. framework attrs re-declared with a format inside declare-styleable
        t = t.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
        // Both attribute orders are handled, so format is removed whether it comes before or after
        // name.
        t = t.replaceAll("<attr\\s+name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\"", "<attr name=\"$1\"");
      }
      // The file is written only when something changed, leaving untouched files with their old
      // modification times.
      if (!t.equals(o)) Files.writeString(p, t);
    }
  }

  static List<Path> readCp(String file) throws IOException {
    List<Path> l = new ArrayList<>();
    String s = Files.readString(Paths.get(file)).trim();
    if (s.isEmpty()) return l;
    // Entries are split by the platform path separator, and anything that is not an .aar, such as
    // plain jars, is dropped.
    for (String p : s.split(File.pathSeparator)) if (p.endsWith(".aar")) l.add(Paths.get(p));
    return l;
  }

  static String pkgOf(Path manifest) throws IOException {
    // The first package attribute inside the manifest element is taken, even across line breaks;
    // null is returned when there is none.
    Matcher m = Pattern.compile("<manifest[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL)
        .matcher(Files.readString(manifest));
    return m.find() ? m.group(1) : null;
  }

  static boolean hasFiles(Path d) throws IOException {
    // Empty directory trees count as having no files, so they are not passed to aapt.
    try (var s = Files.walk(d)) { return s.anyMatch(Files::isRegularFile); }
  }

  static void unzip(Path zip, Path dest, String skip) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      ZipEntry e;
      while ((e = in.getNextEntry()) != null) {
        if (e.isDirectory() || e.getName().equals(skip)) continue;
        // Entry names are resolved and normalized against dest, and any entry that would land
        // outside dest is skipped.
        Path out = dest.resolve(e.getName()).normalize();
        if (!out.startsWith(dest)) continue;
        Files.createDirectories(out.getParent());
        // Existing files are replaced, so a later jar overwrites a class with the same path from
        // an earlier one.
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path d) throws IOException {
    if (!Files.exists(d)) return;
    // Reverse path order deletes children before their parent directory.
    try (var s = Files.walk(d)) { s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
  }

  static void run(List<String> cmd) throws Exception {
    if (a.containsKey("verbose")) System.out.println("[AarTool] " + String.join(" ", cmd));
    // stderr is merged into stdout and read fully before waitFor, so the child cannot block on a
    // full pipe and its output can be shown on failure.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    // A non-zero exit prints the tool's output and stops the build with the failing command line.
    if (rc != 0) {
      System.err.println(out);
      throw new RuntimeException("command failed (" + rc + "): " + String.join(" ", cmd));
    }
    if (a.containsKey("verbose") && !out.isBlank()) System.out.println(out);
  }
}
