/* Stand-in for the Valvadex agent's weaver: merges one weave class into its target class. */
package valvadex.agent.weaver;

import static org.objectweb.asm.Opcodes.*;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import valvadex.agent.Logger;

class Merger {
	static final String ORIGIN = "valvadex/agent/api/weaving/OriginMethod";
	static final String[] BOXES = { null, "java/lang/Boolean", "java/lang/Character", "java/lang/Byte",
			"java/lang/Short", "java/lang/Integer", "java/lang/Float", "java/lang/Long", "java/lang/Double" };

	private final ClassLoader loader;

	Merger(ClassLoader loader) {
		this.loader = loader != null ? loader : ClassLoader.getSystemClassLoader();
	}

	/** The merged class; a weave method that runs an original absent from the target is left out. */
	byte[] merge(byte[] targetBytes, byte[] weaveBytes) {
		ClassNode t = new ClassNode();
		new ClassReader(targetBytes).accept(t, 0);
		ClassNode w = new ClassNode();
		new ClassReader(weaveBytes).accept(w, 0);
		for (FieldNode f : w.fields) {
			FieldNode own = t.fields.stream().filter(x -> x.name.equals(f.name)).findFirst().orElse(null);
			if (own == null) {
				f.access &= ~ACC_PRIVATE;
				t.fields.add(f);
			} else {
				own.access &= ~(ACC_PRIVATE | ACC_FINAL);
			}
		}
		for (MethodNode m : w.methods) {
			if ((m.access & (ACC_ABSTRACT | ACC_BRIDGE)) != 0) {
				continue;
			}
			MethodNode own = find(t, m.name, m.desc);
			if (m.name.equals("<init>")) {
				if (own != null) {
					own.access &= ~ACC_PRIVATE;
					append(own, m, afterSuperCall(m));
				}
			} else if (m.name.equals("<clinit>")) {
				if (own == null) {
					t.methods.add(m);
				} else {
					append(own, m, m.instructions.getFirst());
				}
			} else if (own == null && callsOrigin(m)) {
				Logger.println("weaver", t.name + "." + m.name + m.desc + " not in this version, left out");
			} else if (own == null) {
				if ((m.access & ACC_SYNTHETIC) == 0) {
					m.access &= ~ACC_PRIVATE;
				}
				t.methods.add(m);
			} else {
				replace(t, own, m);
			}
		}
		if ((t.version & 0xFFFF) < V1_8) {
			t.version = V1_8;
		}
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
			protected String getCommonSuperClass(String a, String b) {
				return commonSuperClass(a, b);
			}
		};
		t.accept(cw);
		return cw.toByteArray();
	}

	/** The weave method takes the target method's place; the original stays under another name. */
	void replace(ClassNode t, MethodNode own, MethodNode m) {
		int access = own.access;
		own.name = own.name + "$vvdx$origin";
		own.access = (own.access & ~(ACC_PUBLIC | ACC_PROTECTED)) | ACC_PRIVATE;
		m.access = access & ~ACC_PRIVATE;
		m.signature = own.signature;
		m.exceptions = own.exceptions;
		m.visibleAnnotations = own.visibleAnnotations;
		m.visibleParameterAnnotations = own.visibleParameterAnnotations;
		m.visibleAnnotableParameterCount = own.visibleAnnotableParameterCount;
		own.visibleAnnotations = null;
		own.visibleParameterAnnotations = null;
		boolean isStatic = (access & ACC_STATIC) != 0;
		for (AbstractInsnNode in : m.instructions.toArray()) {
			if (in instanceof MethodInsnNode && ((MethodInsnNode) in).owner.equals(ORIGIN)) {
				// run the original with the current values of the parameters
				InsnList call = new InsnList();
				int slot = 0;
				if (!isStatic) {
					call.add(new VarInsnNode(ALOAD, 0));
					slot = 1;
				}
				for (Type a : Type.getArgumentTypes(own.desc)) {
					call.add(new VarInsnNode(a.getOpcode(ILOAD), slot));
					slot += a.getSize();
				}
				call.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, t.name, own.name, own.desc,
						(t.access & ACC_INTERFACE) != 0));
				Type r = Type.getReturnType(own.desc);
				if (r.getSort() == Type.VOID) {
					call.add(new InsnNode(ACONST_NULL));
				} else if (r.getSort() < Type.ARRAY) {
					call.add(new MethodInsnNode(INVOKESTATIC, BOXES[r.getSort()], "valueOf",
							"(" + r.getDescriptor() + ")L" + BOXES[r.getSort()] + ";", false));
				}
				m.instructions.insert(in, call);
				m.instructions.remove(in);
			}
		}
		t.methods.add(m);
	}

	/** Copies the weave body from start on to the end of the target body, before each return. */
	static void append(MethodNode own, MethodNode weave, AbstractInsnNode start) {
		for (AbstractInsnNode ret : own.instructions.toArray()) {
			if (ret.getOpcode() != RETURN) {
				continue;
			}
			Map<LabelNode, LabelNode> labels = new HashMap<>();
			for (AbstractInsnNode in : weave.instructions) {
				if (in instanceof LabelNode) {
					labels.put((LabelNode) in, new LabelNode());
				}
			}
			LabelNode end = new LabelNode();
			InsnList body = new InsnList();
			for (AbstractInsnNode in = start; in != null; in = in.getNext()) {
				body.add(in.getOpcode() == RETURN ? new JumpInsnNode(GOTO, end) : in.clone(labels));
			}
			body.add(end);
			own.instructions.insertBefore(ret, body);
			for (TryCatchBlockNode tc : weave.tryCatchBlocks) {
				own.tryCatchBlocks.add(new TryCatchBlockNode(labels.get(tc.start), labels.get(tc.end),
						labels.get(tc.handler), tc.type));
			}
		}
	}

	/** The instruction after the constructor's own super() or this() call. */
	static AbstractInsnNode afterSuperCall(MethodNode ctor) {
		Deque<String> created = new ArrayDeque<>();
		for (AbstractInsnNode in : ctor.instructions) {
			if (in.getOpcode() == NEW) {
				created.push(((TypeInsnNode) in).desc);
			} else if (in.getOpcode() == INVOKESPECIAL && ((MethodInsnNode) in).name.equals("<init>")) {
				if (created.isEmpty()) {
					return in.getNext();
				}
				created.pop();
			}
		}
		return null;
	}

	static boolean callsOrigin(MethodNode m) {
		for (AbstractInsnNode in : m.instructions) {
			if (in instanceof MethodInsnNode && ((MethodInsnNode) in).owner.equals(ORIGIN)) {
				return true;
			}
		}
		return false;
	}

	static MethodNode find(ClassNode c, String name, String desc) {
		return c.methods.stream().filter(m -> m.name.equals(name) && m.desc.equals(desc)).findFirst().orElse(null);
	}

	/** Reads class files rather than loading classes, as a class is being defined meanwhile. */
	String commonSuperClass(String a, String b) {
		List<String> supersOfA = supers(a);
		if (supersOfA == null) {
			return "java/lang/Object";
		}
		List<String> supersOfB = supers(b);
		for (String s : supersOfB == null ? List.<String>of() : supersOfB) {
			if (supersOfA.contains(s)) {
				return s;
			}
		}
		return "java/lang/Object";
	}

	/** The class and its superclasses, or null for an interface or an unreadable class. */
	List<String> supers(String name) {
		List<String> chain = new ArrayList<>();
		while (name != null) {
			chain.add(name);
			try (InputStream in = loader.getResourceAsStream(name + ".class")) {
				if (in == null) {
					return name.equals("java/lang/Object") ? chain : null;
				}
				ClassReader r = new ClassReader(in);
				if ((r.getAccess() & ACC_INTERFACE) != 0) {
					return null;
				}
				name = r.getSuperName();
			} catch (Exception e) {
				return null;
			}
		}
		return chain;
	}
}
