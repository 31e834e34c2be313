/*
 * Stand-in for the Valvadex agent's weaver (the host's part): -javaagent:valvadex.agent.jar=PLUGIN,
 * PLUGIN being the plug-in jar or a classes folder. The plug-in's helper classes become loadable from
 * the system class loader, and each @Weaving class is merged into the library class of the same name
 * when that class loads.
 */
package valvadex.agent.weaver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

import valvadex.agent.Logger;

public class Premain implements ClassFileTransformer {
	static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
	static final String SKIP_LOAD = "Lvalvadex/agent/api/weaving/SkipLoad;";

	/** Weave classes by the internal name of their target, already renamed as below. */
	final Map<String, byte[]> weaves = new HashMap<>();

	public static void premain(String plugin, Instrumentation inst) {
		try {
			Premain weaver = new Premain();
			File helpers = weaver.load(new File(plugin));
			inst.appendToSystemClassLoaderSearch(new JarFile(helpers));
			inst.addTransformer(weaver);
			Logger.println("weaver", weaver.weaves.size() + " weave classes from " + plugin);
		} catch (Throwable t) {
			Logger.println("weaver", "cannot load plug-in " + plugin, t);
		}
	}

	/**
	 * Reads the plug-in, keeps its weave classes and writes every other class into a jar of helpers.
	 * Nested classes of a weave that are no weave themselves (anonymous classes among them) get a
	 * name of their own, and the weaves' lambda methods too, so that neither clashes with the
	 * target's own.
	 */
	File load(File plugin) throws Exception {
		Map<String, byte[]> classes = read(plugin);
		Set<String> holders = new HashSet<>();
		Map<String, ClassNode> nodes = new HashMap<>();
		Map<String, byte[]> bytes = new HashMap<>();
		for (byte[] b : classes.values()) {
			ClassNode cn = new ClassNode();
			new ClassReader(b).accept(cn, ClassReader.SKIP_CODE);
			nodes.put(cn.name, cn);
			bytes.put(cn.name, b);
			if (has(cn, WEAVING) || has(cn, SKIP_LOAD)) {
				holders.add(cn.name);
			}
		}
		Map<String, String> renamed = new HashMap<>();
		for (String name : nodes.keySet()) {
			String holder = null;
			for (String h : holders) {
				if (name.startsWith(h + "$") && (holder == null || h.length() > holder.length())) {
					holder = h;
				}
			}
			if (holder != null && !holders.contains(name)) {
				renamed.put(name, holder + "$vvdx" + name.substring(holder.length()));
			}
		}
		Remapper remapper = new Remapper() {
			public String map(String internalName) {
				return renamed.getOrDefault(internalName, internalName);
			}

			public String mapMethodName(String owner, String name, String descriptor) {
				return holders.contains(owner) && name.startsWith("lambda$") ? name + "$vvdx" : name;
			}
		};
		File jar = Files.createTempFile("valvadex-helpers", ".jar").toFile();
		jar.deleteOnExit();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for (Map.Entry<String, ClassNode> e : nodes.entrySet()) {
				ClassNode cn = new ClassNode();
				new ClassReader(bytes.get(e.getKey())).accept(new ClassRemapper(cn, remapper), 0);
				if (has(e.getValue(), SKIP_LOAD)) {
					continue;
				}
				if (renamed.containsKey(e.getKey())) {
					// cut loose from the weave: its nest and inner-class records name classes it is no longer part of
					cn.nestHostClass = null;
					cn.nestMembers = null;
					cn.innerClasses.clear();
					cn.outerClass = null;
					cn.outerMethod = null;
					cn.outerMethodDesc = null;
				}
				ClassWriter cw = new ClassWriter(0);
				cn.accept(cw);
				if (has(e.getValue(), WEAVING)) {
					weaves.put(cn.name, cw.toByteArray());
				} else {
					out.putNextEntry(new JarEntry(cn.name + ".class"));
					out.write(cw.toByteArray());
				}
			}
		}
		return jar;
	}

	static boolean has(ClassNode cn, String annotation) {
		List<AnnotationNode> all = new ArrayList<>();
		if (cn.invisibleAnnotations != null) {
			all.addAll(cn.invisibleAnnotations);
		}
		if (cn.visibleAnnotations != null) {
			all.addAll(cn.visibleAnnotations);
		}
		return all.stream().anyMatch(a -> a.desc.equals(annotation));
	}

	static Map<String, byte[]> read(File plugin) throws Exception {
		Map<String, byte[]> classes = new HashMap<>();
		if (plugin.isDirectory()) {
			Path root = plugin.toPath();
			try (Stream<Path> files = Files.walk(root)) {
				for (Path p : (Iterable<Path>) files::iterator) {
					if (p.toString().endsWith(".class")) {
						classes.put(root.relativize(p).toString(), Files.readAllBytes(p));
					}
				}
			}
		} else {
			try (JarFile jar = new JarFile(plugin)) {
				for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
					JarEntry e = en.nextElement();
					if (e.getName().endsWith(".class") && !e.getName().startsWith("META-INF/")) {
						try (InputStream in = jar.getInputStream(e)) {
							classes.put(e.getName(), in.readAllBytes());
						}
					}
				}
			}
		}
		return classes;
	}

	public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
		byte[] weave = className == null || redefined != null ? null : weaves.get(className);
		if (weave == null) {
			return null;
		}
		try {
			byte[] merged = new Merger(loader).merge(bytes, weave);
			Logger.println("weaver", "woven " + className.replace('/', '.'));
			return merged;
		} catch (Throwable t) {
			Logger.println("weaver", "cannot weave " + className + ", left as it was", t);
			return null;
		}
	}
}
