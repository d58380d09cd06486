/*
 * Writes sample install packages to disk. p2 metadata XML is concatenated from small string
 * builders and zipped as content.xml, with an optional plugin jar built in memory. For encrypted
 * packages, the zip bytes get a header and key in front and are RC4-encrypted. The feature unit
 * requires the bundle unit at exactly its own version, so each major version yields a
 * self-consistent package.
 */
package com.obvelin.huawei.platform.ui.internal;

import com.obvelin.huawei.platform.ui.PlatformUIActivator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.ui.WorkbenchEncoding;

/**
 * Builds the sample tool packages the tests install: a zip holding a p2 repository (content.xml
 * and plugins/) with one feature-group unit that carries the tool's properties and requires one
 * bundle. The bundle contributes a perspective (its factory is the platform's), TOOL.PNG and
 * TOOL.PROPERTIES. An encrypted package is the same zip behind EncryptZipUtil's header.
 */
public final class SamplePackages {
	public static final String TOOL_NAME = "Sample Tool";
	public static final String BUILD_ID = "sample.tool";
	public static final String BUNDLE = "sample.tool.ui";
	public static final String PERSPECTIVE = "sample.tool.perspective";
	public static final String PATCH_UNIT = "com.obvelin.huawei.platform.update.feature.feature.group";

	private SamplePackages() {
	}

	/** The sample tool in version major.0.0 (release qualifier 2026120<major>_1). */
	public static File tool(File dir, int major, boolean encrypted) throws IOException {
		// Major 2 gives "2.0.0", which is used for both units, the exact require range and the jar
		// name.
		String version = major + ".0.0";
		String props = prop("org.eclipse.equinox.p2.type.group", "true") + prop("tool.name", TOOL_NAME)
				+ prop("build.id", BUILD_ID) + prop("Chips", "A100,B200") + prop("provider", "Sample Provider")
				+ prop("version", "2026120" + major + "_1") + prop("license.type", "trial") + prop("license.trialDays", "30");
		// The bundle unit provides itself both as an installable unit and as an osgi.bundle, and
		// names one osgi.bundle artifact, which p2 keeps as plugins/<id>_<version>.jar, the entry
		// that zip() writes.
		String bundleUnit = "<unit id='" + BUNDLE + "' version='" + version + "'><properties size='2'>"
				+ prop("org.eclipse.equinox.p2.name", "Sample Tool UI") + prop("org.eclipse.equinox.p2.provider", "Sample Provider")
				+ "</properties><provides size='2'>" + provided("org.eclipse.equinox.p2.iu", BUNDLE, version)
				+ provided("osgi.bundle", BUNDLE, version) + "</provides><artifacts size='1'><artifact classifier='osgi.bundle' id='"
				+ BUNDLE + "' version='" + version + "'/></artifacts></unit>";
		// The range [v,v] pins the bundle to the feature's own version; the count 2 covers the
		// feature unit plus bundleUnit.
		String content = repository(unit("sample.tool.feature.group", version, props,
				"<requires size='1'><required namespace='org.eclipse.equinox.p2.iu' name='" + BUNDLE + "' range='[" + version + ","
						+ version + "]'/></requires><licenses size='1'><license>Sample licence, version " + version
						+ ".</license></licenses>") + bundleUnit, 2);
		// The version in the file name keeps packages of different majors apart in one folder;
		// .upd marks the encrypted form.
		File zip = new File(dir, "sample-tool-" + version + (encrypted ? ".upd" : ".zip"));
		byte[] bytes = zip(content, "plugins/" + BUNDLE + "_" + version + ".jar", bundleJar(version));
		// The key grows with major: major 1 encrypts with 1234568.
		Files.write(zip.toPath(), encrypted ? encrypt(bytes, 1234567L + major) : bytes);
		return zip;
	}

	/** A platform patch package: the patch unit alone. */
	public static File patch(File dir) throws IOException {
		File zip = new File(dir, "platform-patch.zip");
		// Passing null for the jar leaves content.xml as the only entry, so the repository lists
		// one unit and has no plugins folder.
		Files.write(zip.toPath(), zip(repository(unit(PATCH_UNIT, "1.0.1", prop("org.eclipse.equinox.p2.type.group", "true"), ""), 1), null, null));
		return zip;
	}

	/** EncryptZipUtil's format: magic header, 8-byte key, then the RC4 stream. */
	public static byte[] encrypt(byte[] plain, long key) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(EncryptZipUtil.magicFlag);
		out.write(EncryptZipUtil.toBytes(key));
		// The cipher key is the key's decimal text in the workbench default encoding: key 1234568
		// uses the bytes of "1234568", while the 8-byte form goes in the header.
		out.write(new RC4(String.valueOf(key).getBytes(WorkbenchEncoding.getWorkbenchDefaultEncoding())).rc4(plain));
		return out.toByteArray();
	}

	/**
	 * Values go in unescaped between single quotes, so callers pass text without quotes, angle
	 * brackets or ampersands.
	 */
	private static String prop(String name, String value) {
		return "<property name='" + name + "' value='" + value + "'/>";
	}

	private static String provided(String namespace, String name, String version) {
		return "<provided namespace='" + namespace + "' name='" + name + "' version='" + version + "'/>";
	}

	/**
	 * Each unit provides its own id in the org.eclipse.equinox.p2.iu namespace; rest, such as
	 * requires and licenses, is appended as given.
	 */
	private static String unit(String id, String version, String props, String rest) {
		return "<unit id='" + id + "' version='" + version + "'><properties size='" + props.split("<property").length + "'>"
				+ props + "</properties><provides size='1'>" + provided("org.eclipse.equinox.p2.iu", id, version) + "</provides>"
				+ rest + "</unit>";
	}

	private static String repository(String units, int count) {
		return "<?xml version='1.0' encoding='UTF-8'?>\n<?metadataRepository version='1.2.0'?>\n"
				+ "<repository name='Sample' type='org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository' version='1'>"
				+ "<units size='" + count + "'>" + units + "</units></repository>";
	}

	private static byte[] bundleJar(String version) throws IOException {
		// The symbolic name and version repeat the bundle unit's id and version.
		String manifest = "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-Name: Sample Tool UI\nBundle-SymbolicName: " + BUNDLE
				+ ";singleton:=true\nBundle-Version: " + version + "\nBundle-Vendor: Sample Provider\nRequire-Bundle: org.eclipse.ui\n";
		// The class attribute names the platform UI bundle before the slash, so the perspective
		// factory is loaded from there; the sample jar carries no classes.
		String pluginXml = "<?xml version='1.0' encoding='UTF-8'?>\n<?eclipse version='3.4'?>\n<plugin><extension point='org.eclipse.ui.perspectives'>"
				+ "<perspective id='" + PERSPECTIVE + "' name='Sample Tool' icon='TOOL.PNG'"
				+ " class='com.obvelin.huawei.platform.ui/com.obvelin.huawei.platform.ui.Perspective'/></extension></plugin>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The icon is copied from this test bundle's own icons folder; the try closes both the
		// stream and the jar.
		try (ZipOutputStream jar = new ZipOutputStream(out); InputStream png = PlatformUIActivator.getDefault().getBundle()
				.getEntry("icons/TOOL.PNG").openStream()) {
			entry(jar, "META-INF/MANIFEST.MF", manifest.getBytes(StandardCharsets.UTF_8));
			entry(jar, "plugin.xml", pluginXml.getBytes(StandardCharsets.UTF_8));
			entry(jar, "TOOL.PNG", png.readAllBytes());
			// ISO-8859-1 is the encoding java.util.Properties assumes when loading from a byte
			// stream.
			entry(jar, "TOOL.PROPERTIES", ("DESCRIPTION_EN=Sample tool " + version + "\nDESCRIPTION_CN=Sample\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		// Taken only after the try closed the stream, since the zip's central directory is written
		// on close.
		return out.toByteArray();
	}

	private static byte[] zip(String content, String jarName, byte[] jar) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			// content.xml sits at the archive root, beside the plugins folder.
			entry(zip, "content.xml", content.getBytes(StandardCharsets.UTF_8));
			if (jarName != null) {
				entry(zip, jarName, jar);
			}
		}
		// As in bundleJar, the bytes are read only after close has finished the archive.
		return out.toByteArray();
	}

	private static void entry(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}
}
