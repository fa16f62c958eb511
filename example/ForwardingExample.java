/*
 * Builds a two-step chain, a Front with no behaviour of its own in front of a Printer, and drives
 * it with the calls a class description would make, so each call shows up on standard output once
 * it has passed through. Printer is built without a delegate, so it ends the chain, and its
 * sink-returning methods give back null, which main ignores. A last call at level 262144 shows a
 * method being refused below the level it needs.
 */
import app.delegate.AnnotationSink;
import app.delegate.FieldValueSink;
import app.delegate.ForwardingVisitor;
import app.delegate.RuntimeFlags;
import java.util.Arrays;

/** Sends a class through a plain forwarding visitor to one that prints each call it receives. */
public class ForwardingExample {
  /** Adds nothing of its own: every call goes on to its delegate. */
  static class Front extends ForwardingVisitor {
    Front(int apiLevel, ForwardingVisitor delegate) throws Throwable {
      super(apiLevel, delegate);
    }
  }

  /** Prints each call that arrives, with its arguments. */
  static class Printer extends ForwardingVisitor {
    Printer() throws Throwable {
      // With no delegate passed, Printer is the last visitor in the chain, and nothing it
      // overrides calls super.
      super(589824);
    }

    @Override
    public void declareClass(
        int version, int access, String name, String signature, String superName, String[] interfaces) {
      print("declareClass", version, access, name, signature, superName, interfaces);
    }

    @Override
    public void setSource(String file, String debug) {
      print("setSource", file, debug);
    }

    @Override
    public FieldValueSink addFieldValue(
        int access, String name, String descriptor, String signature, Object constant) {
      print("addFieldValue", access, name, descriptor, signature, constant);
      // The returned value travels back through Front to main, so main sees null here as well.
      return null;
    }

    @Override
    public RuntimeFlags addMethod(
        int access, String name, String descriptor, String signature, String[] exceptions) {
      print("addMethod", access, name, descriptor, signature, exceptions);
      return null;
    }

    @Override
    public AnnotationSink addAnnotation(String type, int visibility, String param) {
      print("addAnnotation", type, visibility, param);
      return null;
    }

    @Override
    public void finish() {
      print("finish");
    }

    private static void print(String call, Object... arguments) {
      // Arrays.deepToString also expands nested arrays, so the first call in main prints "arrived:
      // declareClass [61, 33, demo/Point, null, java/lang/Object, []]", with 0x21 shown as 33.
      System.out.println("arrived: " + call + " " + Arrays.deepToString(arguments));
    }
  }

  public static void main(String[] args) throws Throwable {
    ForwardingVisitor front = new Front(589824, new Printer());
    front.declareClass(61, 0x21, "demo/Point", null, "java/lang/Object", new String[0]);
    front.setSource("Point.java", null);
    front.addFieldValue(0x12, "x", "I", null, null);
    front.addFieldValue(0x1a, "ORIGIN", "Ljava/lang/String;", null, "0,0");
    front.addMethod(0x1, "<init>", "(II)V", null, null);
    front.addMethod(0x1, "length", "()D", null, new String[0]);
    front.addAnnotation("Ldemo/Immutable;", 1, null);
    front.finish();

    try {
      // The tests require at least 589824 for addNestMember, so this throws
      // UnsupportedOperationException; catching it lets main end normally.
      new Front(262144, null).addNestMember("demo/Point$Cache");
    } catch (UnsupportedOperationException e) {
      System.out.println("refused at 262144: " + e.getClass().getName());
    }
  }
}
