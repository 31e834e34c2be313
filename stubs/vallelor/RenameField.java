// Build step of the vallelor stand-in: in the repacked jar (args[0]), the connection that
// VallelorClientConnection wraps takes the renamed driver's field name, as the relocations rename classes.
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;

public class RenameField {
	public static void main(String[] args) throws Exception {
		String owner = "com/github/vallelor/r2dbc/mysql/VallelorClientConnection";
		try (FileSystem jar = FileSystems.newFileSystem(Path.of(args[0]))) {
			Path type = jar.getPath(owner + ".class");
			ClassWriter out = new ClassWriter(0);
			new ClassReader(Files.readAllBytes(type))
				.accept(new ClassRemapper(out, new SimpleRemapper(owner + ".jasyncConnection", "vallelorConnection")), 0);
			Files.write(type, out.toByteArray());
		}
	}
}
