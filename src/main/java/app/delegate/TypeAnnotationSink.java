package app.delegate;

/** Returned by the delegate from {@link ForwardingVisitor#addTypeAnnotationByName} and {@link ForwardingVisitor#addTypeAnnotation}. */
public interface TypeAnnotationSink {}
