// What plain Maven cannot do for an Android app (see shared notes): resolve the AndroidX closure
// Gradle-style, unpack the AARs, run aapt, make the libraries' R classes, merge the manifests and
// write Robolectric's test_config.properties. Everything goes under ${build.dir}/android.
import org.apache.maven.artifact.DefaultArtifact as MavenArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import java.util.zip.ZipFile

def FW = '/usr/share/android-framework-res/framework-res.apk', APP_ID = 'com.example.now', R_PKG = 'com.taldenix.now'
def A = 'http://schemas.android.com/apk/res/android', T = 'http://schemas.android.com/tools'
def out = new File(project.build.directory, 'android'); out.mkdirs()
def sys = session.container.lookup(RepositorySystem), rs = session.repositorySession, repos = project.remoteProjectRepositories
def t0 = System.currentTimeMillis(), script = new File(project.basedir, 'build/android.groovy')
def stubs = new File(project.basedir, 'stubs')   // second main source root (stand-ins), for kotlinc and javac
if (stubs.directory) project.addCompileSourceRoot(stubs.path)
def sh = { List cmd -> def p = cmd.execute(); def o = new StringBuilder(); p.consumeProcessErrorStream(o); p.consumeProcessOutputStream(o)
  if (p.waitFor()) throw new RuntimeException("${cmd.take(3).join(' ')} failed:\n$o"); o.toString() }
def roots = { String name -> project.properties[name].trim().split(/\s+/) as List }
def newer = { a, b -> !a ? b : !b ? a : new ComparableVersion(a) > new ComparableVersion(b) ? a : b }

// 1. Gradle-style closure: highest version wins, POM dependencyManagement acts as constraints, [x] means x.
def descs = [:]
def describe = { String ga, String v -> descs.computeIfAbsent("$ga:$v".toString()) { try {
  def r = sys.readArtifactDescriptor(rs, new ArtifactDescriptorRequest(new DefaultArtifact("$ga:$v"), repos, null))
  def pom = sys.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact("$ga:pom:$v"), repos, null)).artifact.file
  [deps: r.dependencies.findAll { !it.optional && it.scope in ['compile', 'runtime', ''] }
           .collect { ["${it.artifact.groupId}:${it.artifact.artifactId}".toString(), it.artifact.version] },
   managed: r.managedDependencies.collect { ["${it.artifact.groupId}:${it.artifact.artifactId}".toString(), it.artifact.version] },
   packaging: (pom.text =~ /<packaging>\s*(\w+)\s*</).with { it.find() ? it.group(1) : 'jar' }]
} catch (e) { [deps: [], managed: [], packaging: null, error: e] } } }  // a version that loses may be missing
def clean = { String v -> v.replaceAll(/^\[([^,\]]+)[,\]].*$/, '$1') }
def closure = { List<String> gavs ->
  def sel = [:]
  for (round in 1..20) {
    def req = [:], cons = [:], seen = new LinkedHashSet(), q = new ArrayDeque()
    gavs.each { def p = it.split(':'); def ga = "${p[0]}:${p[1]}".toString(); req[ga] = newer(req[ga], p[2]); q << ga }
    while (q) {
      def ga = q.poll(); if (!seen.add(ga)) continue
      def d = describe(ga, sel[ga] ?: req[ga])
      d.managed.each { mga, mv -> cons[mga] = newer(cons[mga], clean(mv)) }
      d.deps.each { dga, dv -> if (dga.startsWith('org.jetbrains.kotlin:kotlin-stdlib')) return
        req[dga] = newer(req[dga], clean(dv)); q << dga }
    }
    def next = seen.collectEntries { ga -> def v = newer(req[ga], cons[ga]); [ga, describe(ga, v).error ? req[ga] : v] }
    if (next == sel) { sel.each { ga, v -> if (describe(ga, v).error) throw describe(ga, v).error }; return sel }
    sel = next
  }
  throw new RuntimeException('dependency versions do not settle')
}
def deps = []   // [scope, ga, version, packaging]
def depsFile = new File(out, 'deps.txt'), depsKey = (roots('android.main') + ['--'] + roots('android.test')).join(' ')
if (depsFile.exists() && depsFile.readLines()[0] == depsKey) {
  deps = depsFile.readLines().drop(1).collect { it.split(' ') as List }
} else {
  def main = closure(roots('android.main')), all = closure(roots('android.main') + roots('android.test'))
  deps = all.collect { ga, v -> [main.containsKey(ga) ? 'compile' : 'test', ga, v, describe(ga, v).packaging] }
  depsFile.text = ([depsKey] + deps*.join(' ')).join('\n')
}

// 2. Fetch and unpack; AAR resources are made readable for aapt v1 (API 29 framework) once, when unpacked.
def fw = null, fwAttrs = null   // framework resources aapt knows, as "type/name", and its attributes
def known = { fw = fw ?: (sh(['aapt', 'dump', 'resources', FW]) =~ /spec resource 0x\w+ android:([\w-]+\/\w+)/).collect { it[1] } as Set }
def knownAttrs = { fwAttrs = fwAttrs ?: known().findAll { it.startsWith('attr/') }.collect { it - 'attr/' } as Set }
def fixXml = { String s, boolean values ->
  def ok = knownAttrs()
  s = s.replaceAll(/\sandroid:(\w+)\s*=\s*"[^"]*"/) { m, n -> n in ok ? m : '' }
  if (!values) return s
  s.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
   .replaceAll(/(?s)<(item|attr) name="android:(\w+)"[^>]*?(\/>|>.*?<\/\1>)/) { m, tag, n, rest -> n in ok ? m : '' }
}
def jars = [], aars = []   // jars: [scope, ga, v, classifier, file]; aars: unpacked dirs, closest first
deps.each { scope, ga, v, packaging ->
  if (packaging == 'pom') return
  def (g, a) = ga.split(':')
  def ext = packaging == 'aar' ? 'aar' : 'jar'
  def f = sys.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact(g, a, ext, v), repos, null)).artifact.file
  if (ext == 'jar') { jars << [scope, ga, v, null, f]; return }
  def dir = new File(out, "aar/$g-$a-$v")
  if (!dir.exists() || dir.lastModified() < script.lastModified()) {   // unpacked again after this file changes
    def tmp = new File(out, "aar/tmp-$a"); tmp.deleteDir()
    new ZipFile(f).withCloseable { z -> z.entries().findAll { !it.directory }.each { e ->
      def to = new File(tmp, e.name); to.parentFile.mkdirs(); to.bytes = z.getInputStream(e).bytes } }
    new File(tmp, 'res').listFiles()?.each { d ->
      def api = (d.name =~ /-v(\d+)/).with { it.find() ? it.group(1) as int : 0 }
      d.eachFileMatch(~/.*\.xml/) { x ->   // newer-API files that name framework resources API 29 lacks go
        if (api > 29 && (x.text =~ /[@?]android:([\w-]+\/)?\w+/).any { !(it[0].substring(9).with { it.contains('/') ? it : 'attr/' + it } in known()) }) x.delete()
        else x.text = fixXml(x.text, d.name.startsWith('values')) }
    }
    dir.deleteDir(); tmp.renameTo(dir)
  }
  aars << dir
  if (new File(dir, 'classes.jar').exists()) jars << [scope, ga, v, null, new File(dir, 'classes.jar')]
  new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { jars << [scope, ga, v, it.name - '.jar', it] }
}

// 3. Merged manifest, aapt, library R classes: only when an input changed.
def res = new File(project.basedir, 'src/main/res'), manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def stamp = new File(out, 'stamp'), rDir = new File(out, 'r-classes')
def inputs = [depsKey, manifest.lastModified(), script.lastModified()] + (res.exists() ? res.listFiles().collectMany { it.listFiles().collect { "${it.name}${it.lastModified()}" } } : [])
def key = inputs.join(',').hashCode().toString()
if (!stamp.exists() || stamp.text != key) {
  def dbf = DocumentBuilderFactory.newInstance(); dbf.namespaceAware = true
  def parse = { File f -> dbf.newDocumentBuilder().parse(new ByteArrayInputStream(f.text.replace('${applicationId}', APP_ID).bytes)) }
  def kids = { n -> (0..<n.childNodes.length).collect { n.childNodes.item(it) }.findAll { it.nodeType == 1 } }
  def id = { n -> n.tagName + ':' + (n.getAttributeNS(A, 'name') ?: n.getAttributeNS(A, 'authorities')) }
  def doc = parse(manifest), top = doc.documentElement, app = kids(top).find { it.tagName == 'application' }
  def removed = [] as Set
  def merge  // copies lib element e into parent p unless p has it; merges children of twins (e.g. startup meta-data)
  merge = { p, e ->
    if (e.getAttributeNS(T, 'node') == 'remove') { removed << id(e); return }
    def twin = kids(p).find { id(it) == id(e) && it.tagName != 'queries' }
    if (twin) { kids(e).each { merge(twin, it) }; return }
    def n = doc.importNode(e, true)
    ([n] + (n.getElementsByTagName('*').with { l -> (0..<l.length).collect { l.item(it) } })).each { el ->
      (0..<el.attributes.length).collect { el.attributes.item(it) }.findAll {
        it.namespaceURI == T || (it.namespaceURI == A && !(it.localName in knownAttrs())) || it.name == 'xmlns:tools'
      }.each { el.removeAttributeNode(it) } }
    p.appendChild(n)
  }
  aars.each { d -> def f = new File(d, 'AndroidManifest.xml'); if (!f.exists()) return
    kids(parse(f).documentElement).each { e ->
      if (e.tagName == 'application') kids(e).each { merge(app, it) }
      else if (e.tagName in ['uses-permission', 'permission', 'queries', 'uses-feature']) merge(top, e)
    } }
  [top, app].each { p -> kids(p).findAll { id(it) in removed }.each { p.removeChild(it) } }
  TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(new File(out, 'AndroidManifest.xml')))

  new File(out, 'gen').mkdirs()
  sh(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', "$out/AndroidManifest.xml", '-I', FW,
      '-J', "$out/gen", '-F', "$out/resources.ap_", '--custom-package', R_PKG, '--output-text-symbols', "$out"] +
     ([res] + aars.collect { new File(it, 'res') }).findAll { it.exists() }.collectMany { ['-S', it.path] })

  // Each library's R: the names in its R.txt, the ids aapt gave the app (as the Android Gradle plugin does).
  def ids = [:]
  new File(out, 'R.txt').eachLine { l -> def p = l.split(' ', 4); ids["${p[1]} ${p[2]}"] = p[3] }
  def byPkg = [:].withDefault { new TreeMap().withDefault { new TreeMap() } }
  aars.each { d -> def txt = new File(d, 'R.txt'); if (!txt.exists()) return
    def pkg = (new File(d, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    if (pkg == R_PKG) return
    txt.eachLine { l -> def p = l.split(' ', 4); if (p.length == 4) byPkg[pkg][p[1]][p[2]] = [p[0], ids["${p[1]} ${p[2]}"] ?: p[3]] }
  }
  def src = new File(out, 'r-src'); src.deleteDir(); rDir.deleteDir(); rDir.mkdirs()
  def files = byPkg.collect { pkg, types ->
    def f = new File(src, pkg.replace('.', '/') + '/R.java'); f.parentFile.mkdirs()
    f.withWriter { w ->
      w << "package $pkg;\npublic final class R {\n"
      types.each { type, fields -> w << "public static final class $type {\n"
        fields.each { name, tv -> w << "public static ${tv[0]} $name=${tv[1]};\n" }; w << "}\n" }
      w << "}\n" }
    f.path }
  sh(['javac', '-nowarn', '-g:none', '-d', rDir.path] + files)
  stamp.text = key
}
// Robolectric finds the merged manifest and resources through com/android/tools/test_config.properties (test class path).
def cfg = new File(project.build.directory, 'test-config/com/android/tools/test_config.properties'); cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=$out/AndroidManifest.xml\nandroid_resource_apk=$out/resources.ap_\nandroid_custom_package=$R_PKG\n"

// 4. The AARs' jars (and the library R classes) join the class paths; the closure's version of a library wins.
def handler = new DefaultArtifactHandler('jar'); handler.addedToClasspath = true
def gas = deps.collect { it[1] } as Set
def arts = new LinkedHashSet(project.artifacts.findAll { !("$it.groupId:$it.artifactId".toString() in gas) })
arts << new MavenArtifact('android', 'library-r', '1', 'compile', 'jar', null, handler).with { it.file = rDir; it }
jars.each { scope, ga, v, cls, f -> def (g, a) = ga.split(':')
  arts << new MavenArtifact(g, a, v, scope, 'jar', cls, handler).with { it.file = f; it } }
project.resolvedArtifacts = arts
log.info("android: ${deps.size()} libraries, ${aars.size()} AARs, ${System.currentTimeMillis() - t0} ms")
