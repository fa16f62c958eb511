/*
 * Tests ForwardingVisitor through a plain subclass, Front, and a terminal Recorder that logs each
 * call. Construction must accept every level in SUPPORTED and refuse others. A chain of Fronts
 * must deliver each call, in order and with its arguments, to the Recorder and hand back the
 * Recorder's own sinks. A visitor without a delegate must return null sinks and throw nothing.
 * Each gated call must throw below its minimum level, before reaching the delegate, and forward at
 * that level.
 */
package app.delegate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class ForwardingVisitorTest {
  /**
   * Must stay sorted ascending, because the gate test binary-searches it and steps back one entry
   * to find the level just below a minimum.
   */
  private static final int[] SUPPORTED = {262144, 327680, 393216, 458752, 524288, 589824};

  /** A caller's plain subclass: all it does comes from ForwardingVisitor. */
  static class Front extends ForwardingVisitor {
    Front(int apiLevel) throws Throwable {
      super(apiLevel);
    }

    Front(int apiLevel, ForwardingVisitor delegate) throws Throwable {
      super(apiLevel, delegate);
    }
  }

  /** Last of a chain: records each call with its arguments and returns its own sinks. */
  static class Recorder extends ForwardingVisitor {
    /**
     * Each entry is the method name followed directly by Arrays.deepToString of its arguments, for
     * example "setSource[B.java, dbg]"; the chain test compares these exact strings.
     */
    final List<String> calls = new ArrayList<>();
    /**
     * Each recorder keeps one fixed instance per sink type, so assertSame can prove that a value
     * returned through the chain is this recorder's own object.
     */
    final AnnotationSink annotation = new AnnotationSink() {};
    final TypeAnnotationSink typeAnnotation = new TypeAnnotationSink() {};
    final FieldSink field = new FieldSink() {};
    final FieldValueSink fieldValue = new FieldValueSink() {};
    final RuntimeFlags method = new RuntimeFlags() {};

    Recorder() throws Throwable {
      // 589824 is the highest level in SUPPORTED, so constructing a Recorder passes the level
      // check.
      super(589824);
    }

    private void record(String call, Object... arguments) {
      calls.add(call + Arrays.deepToString(arguments));
    }

    @Override
    public void declareClass(
        int version,
        int access,
        String name,
        String signature,
        String superName,
        String[] interfaces) {
      record("declareClass", version, access, name, signature, superName, interfaces);
    }

    @Override
    public void setSource(String file, String debug) {
      record("setSource", file, debug);
    }

    @Override
    public AnnotationSink addAnnotation(String type, int visibility, String param) {
      record("addAnnotation", type, visibility, param);
      return annotation;
    }

    @Override
    public TypeAnnotationSink addTypeAnnotationByName(String type, boolean visible) {
      record("addTypeAnnotationByName", type, visible);
      return typeAnnotation;
    }

    @Override
    public TypeAnnotationSink addTypeAnnotation(
        int reference, TypePath path, String type, boolean visible) {
      record("addTypeAnnotation", reference, path, type, visible);
      return typeAnnotation;
    }

    @Override
    public void setOuterClass(String owner) {
      record("setOuterClass", owner);
    }

    @Override
    public void addInnerClass(String inner, String outer, String innerName) {
      record("addInnerClass", inner, outer, innerName);
    }

    @Override
    public void addInnerType(String name, String outer, String simpleName, int access) {
      record("addInnerType", name, outer, simpleName, access);
    }

    @Override
    public FieldSink addFieldInfo(String name, String descriptor, String signature) {
      record("addFieldInfo", name, descriptor, signature);
      return field;
    }

    @Override
    public FieldValueSink addFieldValue(
        int access, String name, String descriptor, String signature, Object constant) {
      record("addFieldValue", access, name, descriptor, signature, constant);
      return fieldValue;
    }

    @Override
    public RuntimeFlags addMethod(
        int access, String name, String descriptor, String signature, String[] exceptions) {
      record("addMethod", access, name, descriptor, signature, exceptions);
      return method;
    }

    @Override
    public void addAttribute(AttributeNode attribute) {
      record("addAttribute", attribute);
    }

    @Override
    public void setNestHost(String host) {
      record("setNestHost", host);
    }

    @Override
    public void addNestMember(String type) {
      record("addNestMember", type);
    }

    @Override
    public void finish() {
      record("finish");
    }
  }

  /**
   * Unlike Runnable, this may throw Throwable, which the Front constructor declares. It therefore
   * fits inside assertThrows and the gate table's lambdas.
   */
  interface Call {
    void on(ForwardingVisitor visitor) throws Throwable;
  }

  @Test
  void supportedLevelsConstructAndOthersAreRefused() throws Throwable {
    // Every supported level must construct both alone and with a delegate built at the same level.
    for (int level : SUPPORTED) {
      new Front(level);
      new Front(level, new Front(level));
    }
    // 327681 sits one above the supported 327680, so even a near miss is refused, and the message
    // must end with the rejected number.
    IllegalArgumentException refused =
        assertThrows(IllegalArgumentException.class, () -> new Front(327681));
    assertTrue(refused.getMessage().endsWith("327681"));
  }

  @Test
  void experimentalLevelRefusesAnOrdinaryVisitor() {
    // The test expects an IllegalStateException naming Front. That is the kind ApiValidator throws
    // when a visitor's class file lacks the preview minor version 0xFFFF.
    IllegalStateException refused =
        assertThrows(IllegalStateException.class, () -> new Front(17432576));
    assertTrue(refused.getMessage().contains(Front.class.getName()));
  }

  @Test
  void chainForwardsEveryCallInOrderAndReturnsTheLastSinks() throws Throwable {
    Recorder last = new Recorder();
    // Two forwarding hops sit in front of the recorder, so every assertSame below shows a sink
    // surviving both hops unchanged.
    ForwardingVisitor first = new Front(589824, new Front(589824, last));
    TypePath path = new TypePath() {};
    AttributeNode attribute = new AttributeNode() {};
    first.declareClass(61, 0x21, "a/B", null, "java/lang/Object", new String[] {"a/I"});
    first.setSource("B.java", "dbg");
    assertSame(last.annotation, first.addAnnotation("La/A;", 1, "p"));
    assertSame(last.typeAnnotation, first.addTypeAnnotationByName("La/T;", true));
    assertSame(last.typeAnnotation, first.addTypeAnnotation(7, path, "La/T;", false));
    first.setOuterClass("a/O");
    first.addInnerClass("a/B$C", "a/B", "C");
    first.addInnerType("a/B$D", "a/B", "D", 8);
    assertSame(last.field, first.addFieldInfo("f", "I", null));
    assertSame(last.fieldValue, first.addFieldValue(2, "g", "J", null, 5L));
    assertSame(last.method, first.addMethod(1, "m", "()V", null, new String[] {"a/E"}));
    first.addAttribute(attribute);
    first.setNestHost("a/H");
    first.addNestMember("a/B$C");
    first.finish();
    // The list pins the order as well as the content. The path and attribute entries are built
    // with their own toString, matching what record produced, and 0x21 and 5L appear as 33 and 5.
    assertEquals(
        List.of(
            "declareClass[61, 33, a/B, null, java/lang/Object, [a/I]]",
            "setSource[B.java, dbg]",
            "addAnnotation[La/A;, 1, p]",
            "addTypeAnnotationByName[La/T;, true]",
            "addTypeAnnotation[7, " + path + ", La/T;, false]",
            "setOuterClass[a/O]",
            "addInnerClass[a/B$C, a/B, C]",
            "addInnerType[a/B$D, a/B, D, 8]",
            "addFieldInfo[f, I, null]",
            "addFieldValue[2, g, J, null, 5]",
            "addMethod[1, m, ()V, null, [a/E]]",
            "addAttribute[" + attribute + "]",
            "setNestHost[a/H]",
            "addNestMember[a/B$C]",
            "finish[]"),
        last.calls);
  }

  @Test
  void visitorWithoutDelegateReturnsNoSinksAndThrowsNothing() throws Throwable {
    // Null arguments such as interfaces, attribute and path must also pass without error. Access
    // 0x10021 is accepted here because 589824 is at or above the 524288 the gate table demands for
    // declareClass with 0x10000.
    ForwardingVisitor alone = new Front(589824);
    alone.declareClass(61, 0x10021, "a/B", null, null, null);
    alone.setSource("B.java", null);
    alone.setOuterClass("a/O");
    alone.addInnerClass("a/B$C", "a/B", "C");
    alone.addInnerType("a/B$C", "a/B", "C", 0);
    alone.addAttribute(null);
    alone.setNestHost("a/H");
    alone.addNestMember("a/B$C");
    alone.finish();
    assertNull(alone.addAnnotation("La/A;", 1, null));
    assertNull(alone.addTypeAnnotationByName("La/T;", true));
    assertNull(alone.addTypeAnnotation(0, null, "La/T;", true));
    assertNull(alone.addFieldInfo("f", "I", null));
    assertNull(alone.addFieldValue(0, "f", "I", null, null));
    assertNull(alone.addMethod(0, "m", "()V", null, null));
  }

  /**
   * Each row holds the method name, the lowest level that accepts the call, and the call itself.
   * Every minimum must appear in SUPPORTED and must not be its first entry, or the index lookup in
   * the gate test fails.
   */
  static List<Arguments> gates() {
    return List.of(
        Arguments.of(
            "addTypeAnnotation", 327680, (Call) v -> v.addTypeAnnotation(0, null, "T", true)),
        Arguments.of("addAnnotation", 393216, (Call) v -> v.addAnnotation("A", 1, null)),
        Arguments.of("setOuterClass", 458752, (Call) v -> v.setOuterClass("O")),
        Arguments.of("setNestHost", 458752, (Call) v -> v.setNestHost("H")),
        Arguments.of("addFieldInfo", 524288, (Call) v -> v.addFieldInfo("f", "I", null)),
        Arguments.of("addNestMember", 589824, (Call) v -> v.addNestMember("M")),
        Arguments.of(
            "declareClass",
            524288,
            (Call) v -> v.declareClass(61, 0x10000, "C", null, null, null)));
  }

  @ParameterizedTest(name = "{0} needs {1}")
  @MethodSource("gates")
  void gatedCallThrowsBelowItsLevelAndForwardsAtIt(String name, int minimum, Call call)
      throws Throwable {
    // For example, minimum 458752 is found at index 3, so below is SUPPORTED[2], which is 393216.
    int below = SUPPORTED[Arrays.binarySearch(SUPPORTED, minimum) - 1];
    Recorder refusedRecorder = new Recorder();
    assertThrows(
        UnsupportedOperationException.class, () -> call.on(new Front(below, refusedRecorder)));
    // An empty log shows the refusal happens before anything reaches the delegate.
    assertTrue(refusedRecorder.calls.isEmpty());
    Recorder last = new Recorder();
    call.on(new Front(minimum, last));
    // At the minimum, exactly one call must arrive, recorded under the row's method name.
    assertEquals(1, last.calls.size());
    assertTrue(last.calls.get(0).startsWith(name + "["));
  }

  @Test
  void declareClassWithoutTheFlagForwardsAtTheLowestLevel() throws Throwable {
    Recorder last = new Recorder();
    // With access 0x21, declareClass forwards even at the lowest level, 262144. The gate table
    // shows that with 0x10000 it is refused below 524288.
    new Front(262144, last).declareClass(52, 0x21, "C", null, null, null);
    assertEquals(List.of("declareClass[52, 33, C, null, null, null]"), last.calls);
  }
}
