package app.delegate;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Checks a visitor that asks for the experimental API level: its own class must be compiled with
 * Java's preview features, which javac marks by the class file's minor_version 0xFFFF.
 */
final class ApiValidator {
  private static final int PREVIEW_MINOR_VERSION = 0xFFFF;

  private ApiValidator() {}

  static void validate(ForwardingVisitor visitor) {
    Class<?> type = visitor.getClass();
    String resource = type.getName().replace('.', '/') + ".class";
    int minorVersion = -1;
    try (InputStream in = type.getClassLoader().getResourceAsStream(resource)) {
      if (in != null) {
        DataInputStream classFile = new DataInputStream(in);
        classFile.readInt(); // magic
        minorVersion = classFile.readUnsignedShort();
      }
    } catch (IOException e) {
      // an unreadable class file is refused below
    }
    if (minorVersion != PREVIEW_MINOR_VERSION) {
      throw new IllegalStateException(
          type.getName()
              + ": the experimental API level needs a class compiled with preview features");
    }
  }
}
