package app.delegate;

/** Returned by the delegate from {@link ForwardingVisitor#addAnnotation}. */
public interface AnnotationSink {}
